/*
 * Checks the voucher upload job end to end: each test sets the Dashboard's context through
 * StandIns, limits FAGlobal.allowedVoucherType, runs UploadVoucher over the April 2024 range, then
 * drains the tally-listener queue and asserts on the decoded message data. The upload helper
 * empties the queue before and after the run, so only this run's messages are counted. It keys
 * each message by entity type and invoice number. pick flattens chosen fields into one pipe-joined
 * string so a whole record is compared in one assertion. The tests share static FAGlobal state and
 * one queue, so each resets what it relies on.
 */
package com.TalveLia.desktopapp.FA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Sales, Credit Note and Other Upload over the seeded April 2024 vouchers, read back from the tally-listener queue. */
class UploadVoucherTest {

    /** As the Dashboard's upload boxes do: the allowed voucher types, then the date range. Messages by "entityType invoiceNo". */
    static Map<String, JSONObject> upload(String... types) {
        // This must come first: the token call fills FAGlobal's queue names and connection string
        // (as StandInsTest checks), and the drain below needs them.
        StandIns.behindTheDashboard();
        // Empties the queue first, so messages left by earlier tests or runs don't end up in the
        // result.
        StandIns.drain(FAGlobal.queueName_tallyListener);
        // Cleared before adding, so types from a previous call can't widen the filter.
        FAGlobal.allowedVoucherType.clear();
        FAGlobal.allowedVoucherType.addAll(List.of(types));
        // "date_range" uses the range behindTheDashboard just set, 1 to 30 April 2024.
        UploadVoucher.retriveVouchers("date_range");
        Map<String, JSONObject> sent = new HashMap<>();
        for (JSONObject m : StandIns.drain(FAGlobal.queueName_tallyListener)) {
            // Key example: entityType "invoice" with invoiceNo "2" gives "invoice 2". Two messages
            // with the same key keep only the one drained last.
            sent.put(m.getString("entityType") + " " + m.getJSONObject("data").getString("invoiceNo"), m.getJSONObject("data"));
        }
        return sent;
    }

    /** The values of the keys, numbers without trailing zeros, joined by "|". */
    static String pick(JSONObject o, String... keys) {
        // Numbers go through BigDecimal so 1740.00 and 1740 both print "1740". toPlainString
        // avoids the "1.74E+3" that toString would give after stripping. A missing key or a JSON
        // null prints "null".
        return Stream.of(keys).map(k -> o.opt(k) instanceof Number n ? new BigDecimal(n.toString()).stripTrailingZeros().toPlainString()
                : String.valueOf(o.opt(k))).collect(Collectors.joining("|"));
    }

    /**
     * Item i of the message's "item" array. getJSONArray throws if the key is absent, so the test
     * fails there.
     */
    static JSONObject item(JSONObject data, int i) {
        return data.getJSONArray("item").getJSONObject(i);
    }

    /** Imports a Sales voucher of 100 to that party (XML-escaped) into Tally. */
    static void sale(String date, String number, String party) {
        // The party goes into the XML verbatim, so callers pass it already escaped, as the comma
        // test does with &amp;. The two ledger entries, -100.00 and 100.00, balance to zero.
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC><REPORTNAME>Vouchers"
                + "</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + StandIns.COMPANY + "</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC>"
                + "<REQUESTDATA><TALLYMESSAGE><VOUCHER VCHTYPE=\"Sales\"><DATE>" + date + "</DATE><VOUCHERNUMBER>" + number + "</VOUCHERNUMBER>"
                + "<PARTYLEDGERNAME>" + party + "</PARTYLEDGERNAME><ALLLEDGERENTRIES.LIST><LEDGERNAME>" + party + "</LEDGERNAME><AMOUNT>-100.00"
                + "</AMOUNT></ALLLEDGERENTRIES.LIST><ALLLEDGERENTRIES.LIST><LEDGERNAME>Sales</LEDGERNAME><AMOUNT>100.00</AMOUNT>"
                + "</ALLLEDGERENTRIES.LIST></VOUCHER></TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
    }

    @Test
    void salesUploadSendsEachSalesVoucherOfTheRange() {
        // a Sales voucher in May, outside the range
        StandIns.behindTheDashboard();
        // 2 May falls after the range's 30 April end, so this voucher must not be sent.
        sale("20240502", "May-1", "Sharma Retail");
        Map<String, JSONObject> sent = upload("Sales");

        // Sales vouchers go out only as entity type "invoice"; the supplier prints the key set if
        // this fails.
        assertTrue(sent.keySet().stream().allMatch(k -> k.startsWith("invoice ")), sent.keySet()::toString);
        assertFalse(sent.containsKey("invoice May-1"));
        JSONObject one = sent.get("invoice 1"), two = sent.get("invoice 2");
        // "null" for faId means the field is absent or null.
        assertEquals("No|Sharma Retail|101|1740|240|null", pick(one, "isCancelled", "buyerFirmName", "buyerId", "totalValue", "totalGST", "faId"));
        // each item with its own GST rate: 18% and 12%
        assertEquals("501|2|500|9|18|1180|0", pick(item(one, 0), "productId", "quantity", "ptr", "cgst", "gstPercent", "totalValue", "secondaryDiscountValue"));
        // 5 × 100 = 500, plus 12% of 60, gives 560. cgst 6 is half of 12.
        assertEquals("502|5|100|6|12|560", pick(item(one, 1), "productId", "quantity", "ptr", "cgst", "gstPercent", "totalValue"));
        // This buyer is charged IGST, not CGST, so the invoice carries totalIGST.
        assertEquals("Kumar Stores|Karnataka|25", pick(two, "buyerFirmName", "buyerState", "totalIGST"));
        assertEquals("503|10|5|301", pick(item(two, 0), "productId", "quantity", "igst", "warehouseErpId"));
        // A cancelled voucher is still sent, with isCancelled "Yes" instead of "No".
        assertEquals("Yes", sent.get("invoice 3").getString("isCancelled"));
    }

    @Test
    void salesUploadReadsAPartyWithACommaFromTheDayBook() {
        StandIns.behindTheDashboard();
        // The ledger has to exist in Tally before a voucher can name it as party.
        StandIns.tally(new RequestXMLServiceImpl().get("add_new_ledger", new HashMap<>(Map.of("ledger_name", "Rao, Sons & Co", "ledger_parent", "Sundry Debtors", "alias", ""))));
        sale("20240430", "COMMA-1", "Rao, Sons &amp; Co");
        Map<String, JSONObject> sent = upload("Sales");

        // The name comes back unescaped with its comma intact. The day book is comma-separated
        // text (see the last test), so this checks that a quoted comma does not split the field.
        assertEquals("Rao, Sons & Co|100", pick(sent.get("invoice COMMA-1"), "buyerFirmName", "totalValue"));
        // The seeded voucher still arrives, so the comma line didn't break parsing of the other
        // lines.
        assertTrue(sent.containsKey("invoice 1"), sent.keySet()::toString);
    }

    @Test
    void creditNoteUploadSendsTheCreditNotes() {
        Map<String, JSONObject> sent = upload("Credit Note");

        // Credit notes go out only as "credit_note".
        assertTrue(sent.keySet().stream().allMatch(k -> k.startsWith("credit_note ")), sent.keySet()::toString);
        JSONObject note = sent.get("credit_note 1");
        // Here the party is in sellerFirmName and buyerFirmName is null. 500 plus 18% (90) gives
        // 590.
        assertEquals("Sharma Retail|1|101|590|90|null", pick(note, "sellerFirmName", "creditNoteIds", "buyerId", "totalValue", "totalGST", "buyerFirmName"));
        assertEquals("501|1|500|18", pick(item(note, 0), "productId", "quantity", "ptr", "gstPercent"));
    }

    @Test
    void otherUploadSendsOrdersPurchasesDebitNotesAndReceipts() {
        // One run with five allowed types, as the Other Upload box sends them.
        Map<String, JSONObject> sent = upload("Sales Order", "Purchase", "Purchase Order", "Debit Note", "Receipt");

        // Expected mapping: Sales Order → sales_order, Purchase → purchase_invoice, Purchase Order
        // → purchase_order, Debit Note → debit_note, Receipt → payment_collection.
        assertTrue(sent.keySet().stream().allMatch(k -> k.matches("(sales_order|purchase_invoice|purchase_order|debit_note|payment_collection) .*")),
                sent.keySet()::toString);
        // 10 × 100 = 1000, plus 12% of 120, gives 1120.
        assertEquals("Sharma Retail|1|1120", pick(sent.get("sales_order 1"), "buyerFirmName", "soCode", "totalValue"));
        assertEquals("502|10|100|12", pick(item(sent.get("sales_order 1"), 0), "productId", "quantity", "ptr", "gstPercent"));
        assertEquals("Patel Suppliers|201|4720", pick(sent.get("purchase_invoice 1"), "buyerFirmName", "buyerId", "totalValue"));
        // poDate comes in Tally's yyyyMMdd form.
        assertEquals("Mehta Distributors|1|20240412|2360", pick(sent.get("purchase_order 1"), "sellerFirmName", "poCode", "poDate", "totalValue"));
        assertEquals("Patel Suppliers|1|472", pick(sent.get("debit_note 1"), "buyerFirmName", "debitNoteIds", "totalValue"));
        assertEquals("Sharma Retail|101|1740", pick(sent.get("payment_collection 1"), "buyerFirmName", "buyerId", "totalValue"));
    }

    @Test
    void dayBookLinesThatAreNoEntryArePassedOver() {
        // Sets up by hand instead of calling upload(), because extractData is fed the day-book
        // text directly and retriveVouchers is not run.
        StandIns.behindTheDashboard();
        StandIns.drain(FAGlobal.queueName_tallyListener);
        FAGlobal.allowedVoucherType.clear();
        FAGlobal.allowedVoucherType.add("Sales");
        // the two April sales as extractData gets the day book, with a blank line and a second number line between them
        new UploadVoucher().extractData("1-Apr-24,\"Sharma Retail\",\"Sale\",1740.00,\"(No. :1)\",\n\n\"(No. :1)\",\n"
                + "5-Apr-24,\"Kumar Stores\",\"Sale\",525.00,\"(No. :2)\",");

        // Exactly "1" and "2" must come out. The blank line and the repeated "(No. :1)" line add
        // nothing; a repeat would show as "[1, 1, 2]". Sorting makes the check independent of
        // queue order.
        assertEquals("[1, 2]", StandIns.drain(FAGlobal.queueName_tallyListener).stream()
                .map(m -> m.getJSONObject("data").getString("invoiceNo")).sorted().toList().toString());
    }
}
