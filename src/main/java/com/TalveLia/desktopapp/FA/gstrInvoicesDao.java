package com.TalveLia.desktopapp.FA;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * One Tally voucher as FetchTallyVouchers reads it, for UploadVoucher to send. Ledger amounts are
 * kept unsigned, as text, by ledger name.
 */
@Getter
@Setter
public class gstrInvoicesDao {
    String is_cancelled = "No";
    String voucher_type;
    String voucher_type_FA_name;
    String voucher_type_actual_name;
    String alterid;
    String party_ledger_name;
    String party_party_gstin;
    String voucher_number;
    String date;
    String guid;
    boolean is_same_state;
    String place_of_supply;
    ArrayList<daoInvoiceItem> items_in_invoice = new ArrayList<>();
    String shipping_bill_date;
    String shipping_bill_number;
    String port_code;
    String country_of_reisidence;
    HashMap<String, String> ledger_amount_map = new HashMap<>();

    /**
     * The voucher's amount for that ledger, 0 when the voucher does not name it.
     */
    public BigDecimal getAmountByLedgerName(String ledger_name) {
        String amount = ledger_amount_map.get(ledger_name);
        return amount == null ? BigDecimal.ZERO : new BigDecimal(amount);
    }

    /**
     * Sum of the voucher's amounts for the listed discount ledgers.
     */
    public BigDecimal getTotalDiscountAmount(ArrayList<String> discount_ledgers) {
        return sum(discount_ledgers);
    }

    /**
     * Sum of the voucher's amounts for the listed tax ledgers.
     */
    public BigDecimal getTotalTaxAmount(ArrayList<String> tax_ledgers) {
        return sum(tax_ledgers);
    }

    private BigDecimal sum(ArrayList<String> ledgers) {
        BigDecimal total = BigDecimal.ZERO;
        for (String ledger : ledgers) {
            total = total.add(getAmountByLedgerName(ledger));
        }
        return total;
    }

    /**
     * A ledger of this voucher whose alias (the DMS party id) is set and not 0, or null when there
     * is none. Used for receipts, where the party is whichever ledger is mapped.
     */
    public String getLedgerWithProperAlias(HashMap<String, Integer> ledgers_alias_map) {
        for (String ledger : ledger_amount_map.keySet()) {
            Integer alias = ledgers_alias_map.get(ledger);
            if (alias != null && alias != 0) {
                return ledger;
            }
        }
        return null;
    }
}
