/*
 * Builds a Voucher by copying the header fields, then reading credit_ledgers before debit_ledgers,
 * so the ledger lines keep that order, each with its bill and bank allocations. required() turns
 * an absent or JSON-null key into MissingJsonFieldException. toTallyDate normalises the date to
 * yyyyMMdd. Optional fields default to empty text.
 */
package com.TalveLia.desktopapp.json.parser;

import com.TalveLia.desktopapp.config.properties.ProfileProperties;
import com.TalveLia.desktopapp.json.utils.MissingJsonFieldException;
import com.TalveLia.desktopapp.models.Voucher;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the voucher JSON that DownloadVoucher builds for a payment collection (credit_ledgers,
 * then debit_ledgers, with bill and bank allocations) into a Voucher.
 */
public class VoucherExtractor {

    /**
     * Throws MissingJsonFieldException when date, voucher_type, voucher_number, either ledger list,
     * or a ledger's ledger_name or amount is absent. Bank allocations take their ledger's signed
     * amount, as Tally expects.
     */
    public static Voucher extractTransaction(JSONObject json) throws MissingJsonFieldException {
        Voucher voucher = new Voucher();
        // The date is converted first; text that is present but unparsable throws
        // DateTimeParseException instead of MissingJsonFieldException.
        voucher.setDate(toTallyDate(required(json, "date")));
        voucher.setVoucher_type(required(json, "voucher_type"));
        voucher.setVoucher_number(required(json, "voucher_number"));
        voucher.setNarration(json.optString("narration", ""));
        for (String side : new String[]{"credit_ledgers", "debit_ledgers"}) {
            // optJSONArray returns null both when the key is absent and when it holds a non-array,
            // so both cases report the side's name.
            if (json.optJSONArray(side) == null) {
                throw new MissingJsonFieldException(side);
            }
            JSONArray ledgers = json.getJSONArray(side);
            for (int i = 0; i < ledgers.length(); i++) {
                JSONObject ledger = ledgers.getJSONObject(i);
                Voucher.LedgerEntry entry = new Voucher.LedgerEntry();
                entry.setLedger_name(required(ledger, "ledger_name"));
                entry.setAmount(required(ledger, "amount"));
                // The sign decides the flag: "-1500" gives Yes (a debit) and "1500" gives No.
                entry.setIs_deemed_positive(entry.getAmount().startsWith("-") ? "Yes" : "No");
                boolean party = ledger.optBoolean("is_party_ledger");
                entry.setIs_party_ledger(party ? "Yes" : "No");
                // When several ledgers are marked as party, the last one read wins, and debit
                // ledgers are read after credit ones.
                if (party) {
                    voucher.setParty_ledger_name(entry.getLedger_name());
                }
                JSONArray bills = ledger.optJSONArray("bill_allocations");
                for (int j = 0; bills != null && j < bills.length(); j++) {
                    JSONObject bill = bills.getJSONObject(j);
                    Voucher.BillAllocation allocation = new Voucher.BillAllocation();
                    allocation.setBill_type(bill.optString("bill_type"));
                    allocation.setBill_name(bill.optString("bill_name"));
                    // A bill without its own amount takes the ledger's signed amount.
                    allocation.setAmount(bill.optString("amount", entry.getAmount()));
                    entry.getBill_allocations().add(allocation);
                }
                JSONArray banks = ledger.optJSONArray("bank_allocations");
                for (int j = 0; banks != null && j < banks.length(); j++) {
                    JSONObject bank = banks.getJSONObject(j);
                    Voucher.BankAllocation allocation = new Voucher.BankAllocation();
                    allocation.setTransaction_type(bank.optString("transaction_type"));
                    allocation.setInstrument_date(bank.optString("instrument_date"));
                    allocation.setInstrument_number(bank.optString("instrument_number"));
                    allocation.setBank_name(bank.optString("bank_name"));
                    allocation.setPayment_favouring(bank.optString("payment_favouring"));
                    allocation.setBank_party_name(bank.optString("bank_party_name"));
                    // The bank allocation always copies the ledger's amount; any amount in the
                    // bank object is ignored.
                    allocation.setAmount(entry.getAmount());
                    entry.getBank_allocations().add(allocation);
                }
                voucher.getLedgers().add(entry);
            }
        }
        return voucher;
    }

    private static String required(JSONObject json, String key) throws MissingJsonFieldException {
        // isNull catches a JSON null, which has() alone would accept.
        if (!json.has(key) || json.isNull(key)) {
            throw new MissingJsonFieldException(key);
        }
        // toString lets a numeric amount such as -1500.5 arrive as the text "-1500.5".
        return json.get(key).toString();
    }

    /**
     * The FA date as yyyyMMdd: an ISO date-time keeps its own calendar day (as DownloadVoucher does
     * for the instrument date); other text is read with the profile's voucher.date.format.
     */
    static String toTallyDate(String date) {
        LocalDate day;
        try {
            // An ISO date-time with an offset keeps the local day written in it, with no
            // conversion to another zone.
            day = ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME).toLocalDate();
        } catch (Exception e) {
            // Any failure of the ISO parse lands here; if the profile lacks voucher.date.format,
            // ofPattern(null) throws NullPointerException.
            day = LocalDate.parse(date, DateTimeFormatter.ofPattern(ProfileProperties.getProperty("voucher.date.format")));
        }
        return day.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }
}
