/*
 * Drives DownloadVoucher in three ways: fetch with a list of entity types, as a checkbox run does;
 * fetch with an empty list and false, which takes notices from the transaction queue; and
 * generateTallyJSON fed one transaction directly. After each run the tests export vouchers by
 * number from Tally and look for fragments of their XML, and they read back the ledger rows of the
 * parties involved. Setup runs once for the class, so the company, the static fields and any
 * voucher posted by one test are seen by every later test. post() loads Main's static master lists
 * before handing a transaction on.
 */
package com.TalveLia.desktopapp.FA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.Main;
import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.tally.dto.master.BuyerSeller;
import com.TalveLia.desktopapp.tally.dto.master.Item;
import com.TalveLia.desktopapp.tally.dto.master.Unit;
import com.azure.storage.queue.QueueClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The voucher downloads as the Dashboard's Start runs them for April 2024 (the transactions of
 * stubs/dms-data.json), read back from the Tally stand-in. Tally refuses unbalanced vouchers, so a
 * stored one balances.
 */
class DownloadVoucherTest {

    @BeforeAll
    static void dashboard() {
        // Runs once before all tests, not before each, so every test works against the same
        // company and the same stored vouchers.
        StandIns.behindTheDashboard();
    }

    /** Runs one checkbox's download and returns what it logged. */
    static String start(String type) {
        // System.out is swapped for a buffer so that what the download prints can be returned and
        // searched.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // The list is copied into an ArrayList, so fetch receives a modifiable list rather
            // than the immutable one List.of returns.
            DownloadVoucher.fetch(new ArrayList<>(List.of(type)), true);
        } finally {
            // This restores the console in finally even when fetch throws; otherwise the output of
            // every later test would go into this buffer.
            System.setOut(out);
        }
        return log.toString();
    }

    /** The stored vouchers with this number, as a collection export. */
    static String vouchers(String number) {
        // Exports a collection of type Voucher filtered by a formula on $VoucherNumber, so only
        // exact matches come back. When nothing matches, the XML holds no voucher element and
        // count() reads it as 0.
        return StandIns.tally("<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE>"
                + "<ID>V</ID></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + StandIns.COMPANY + "</SVCURRENTCOMPANY>"
                + "</STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME=\"V\"><TYPE>Voucher</TYPE><FILTER>F</FILTER></COLLECTION>"
                + "<SYSTEM TYPE=\"Formulae\" NAME=\"F\">$VoucherNumber = \"" + number + "\"</SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>");
    }

    static int count(String xml) {
        // Splitting on "<VOUCHER " with its trailing space counts only opening voucher tags that
        // carry attributes, not tags such as VOUCHERNUMBER. Two vouchers give three pieces, so the
        // result is 2.
        return xml.split("<VOUCHER ").length - 1;
    }

    static void has(String xml, String... parts) {
        // Each fragment is checked on its own, so the order of the parts is not tested. A trailing
        // "<" pins where a value ends: "<ACTUALQTY> 10 Nos<" would not match " 10 Nos 5".
        for (String part : parts) assertTrue(xml.contains(part), part + " missing in " + xml);
    }

    /** GSTIN, group and first address line of a ledger. */
    static String party(String name) {
        // Returns the select's XML with one ROW of three COL values when the ledger exists, and no
        // row when it does not.
        return StandIns.rows("select $_GSTIN, $Parent, $_Address1 from Ledger where $Name = '" + name + "'");
    }

    @Test
    void salesOrdersCreateNewPartiesAndReportUnbalancedOnes() {
        String log = start("sales_order");
        String so = vouchers("SO-2404-001");
        // Exactly one stored voucher, so the order is posted once under its number.
        assertEquals(1, count(so));
        has(so, "VCHTYPE=\"Sales Order\"", "<PARTYLEDGERNAME>Joshi Mart<", "<STOCKITEMNAME>Widget B<", "<ACTUALQTY> 10 Nos<",
                "<RATE>100/Nos<", "<GSTHSNNAME>39269099<", "<GODOWNNAME>", "<LEDGERNAME>CGST - 6%<", "<PARTYGSTIN>27AAFCJ4321K1Z9<");
        // The ledger that the order names now carries the GSTIN, the group and the address from
        // the order's party data.
        has(party("Joshi Mart"), "<COL>27AAFCJ4321K1Z9</COL><COL>Sundry Debtors</COL><COL>8 College Road</COL>");
        // The unbalanced order is never stored; the log line below is the only trace it leaves.
        assertEquals(0, count(vouchers("SO-2404-003")));
        has(log, "Voucher totals do not match!");
    }

    @Test
    void invoicesReplaceEditedOnesAndSkipCancelledAndLaterOnes() {
        // This is counted before any invoice run, so the last assertion shows that the run added
        // no voucher for this later invoice.
        int later = count(vouchers("INV-2405-001"));
        start("invoice");
        String first = vouchers("INV-2404-001");
        start("invoice");
        String inv = vouchers("INV-2404-001");
        assertEquals(1, count(inv));
        // The regex keeps only the text between MASTERID tags. The count is still 1, but the id
        // differs, so the second run replaced the voucher instead of adding a copy or leaving the
        // first one untouched.
        assertNotEquals(first.replaceAll("(?s).*<MASTERID>|</MASTERID>.*", ""), inv.replaceAll("(?s).*<MASTERID>|</MASTERID>.*", ""));
        has(inv, "<PARTYLEDGERNAME>Sharma Retail<", "<STOCKITEMNAME>Gadget C<", "<ACTUALQTY> 2 Nos<", "<RATE>500/Nos<",
                "<GODOWNNAME>Pune Warehouse<", "<LEDGERNAME>SGST - 9%</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><ISPARTYLEDGER>No</ISPARTYLEDGER><AMOUNT>180.00<");
        assertEquals(later, count(vouchers("INV-2405-001")));
    }

    @Test
    void creditNotesDebitSalesAndCreditTheBuyer() {
        start("credit_note");
        // The reference ties the note to the invoice it corrects. The party line is positive while
        // the sales and tax lines are negative, opposite to the invoice.
        has(vouchers("CN-2404-001"), "VCHTYPE=\"Credit Note\"", "<REFERENCE>INV-2404-001<", "<AMOUNT>590.00<", "<AMOUNT>-45.00<", "<AMOUNT>-500<");
        has(vouchers("CN-2404-002"), "<PARTYLEDGERNAME>Joshi Mart<", "<STOCKITEMNAME>Widget B<", "<ACTUALQTY> 2 Nos<");
    }

    @Test
    void purchasesCreditTheSellerAndSkipCancelledOnes() {
        start("purchase_invoice");
        has(vouchers("PI-2404-001"), "<PARTYLEDGERNAME>Patel Suppliers<", "<PARTYGSTIN>24AAACP5678Q1Z2<", "<LEDGERNAME>IGST - 18%<", "<AMOUNT>-2000<");
        has(vouchers("PI-2404-002"), "<PARTYLEDGERNAME>Rao Wholesale<", "<STOCKITEMNAME>Gadget C<", "<ACTUALQTY> 2 Pcs<");
        has(party("Rao Wholesale"), "<COL>36AAHFR2468M1Z4</COL><COL>Sundry Creditors</COL><COL>3 Abids Road</COL>");
        // The purchase that the test name calls cancelled is never stored.
        assertEquals(0, count(vouchers("PI-2404-003")));
    }

    @Test
    void queuedDebitNotesCreditTheSeller() {
        // The queue is emptied first so the run sees only the two notices sent below. Each notice
        // carries only an id, an entityType and a dataType.
        StandIns.drain(FAGlobal.transactionQueueName);
        for (String id : List.of("9501", "9502"))
            StandIns.send(FAGlobal.transactionQueueName, new JSONObject().put("entityId", id).put("entityType", "debit_note").put("dataType", "transaction"));
        // The empty list with false makes fetch take its work from the queue instead of from
        // checkbox types.
        DownloadVoucher.fetch(new ArrayList<>(), false);
        has(vouchers("DN-2404-001"), "VCHTYPE=\"Debit Note\"", "<PARTYLEDGERNAME>Patel Suppliers<", "<PLACEOFSUPPLY>Gujarat<");
        has(vouchers("DN-2404-002"), "VCHTYPE=\"Debit Note\"", "<PARTYLEDGERNAME>Mehta Distributors<");
    }

    /** A notice whose transaction cannot be fetched (here with an expired token) stays for the next run. */
    @Test
    void queuedNoticesWhoseTransactionCannotBeFetchedStayQueued() {
        StandIns.drain(FAGlobal.transactionQueueName);
        StandIns.send(FAGlobal.transactionQueueName, new JSONObject().put("entityId", "9501").put("entityType", "debit_note").put("dataType", "transaction"));
        // The real token is saved and put back in finally, so later tests can still fetch after
        // this one fails its fetch on purpose.
        String token = FAGlobal.token;
        FAGlobal.token = "expired";
        try {
            DownloadVoucher.fetch(new ArrayList<>(), false);
        } finally {
            FAGlobal.token = token;
        }
        // The transaction queue is reached through the pull connection string. One message left
        // after the run means the notice was not removed when its fetch failed.
        QueueClient queue = AzureQueue.getQueue(FAGlobal.pullQueueConnectionString, FAGlobal.transactionQueueName);
        assertEquals(1, queue.getProperties().getApproximateMessagesCount());
        // This clears the notice so it does not leak into later queue tests.
        queue.clearMessages();
    }

    /** Hands one transaction on as processVchJSON does, after loading the masters as a fetch does. */
    static void post(String entityType, String data) {
        // These fill Main's static lists of ledgers, items, item aliases and units from Tally,
        // which generateTallyJSON then matches the transaction's names and ids against.
        Main.ledger_al = BuyerSeller.getAllLedgers();
        Main.item_al = Item.getAllItems();
        Main.alias_item_map = Item.getAllItemsAlias();
        Main.unit_al = Unit.getAllUnits();
        DownloadVoucher.generateTallyJSON(new JSONObject().put("entityType", entityType).put("data", new JSONObject(data)), entityType);
    }

    @Test
    void invoicesWithAHeaderCashDiscountAndRatesLike9Point0Balance() {
        post("sales", """
                {"id": 9090, "invoiceNo": "INV-2404-090", "invoiceDate": "2024-04-10T10:00:00+05:30", "buyerFirmName": "Sharma Retail",
                 "buyerId": 101, "buyerGstin": "27ABCDE1234F1Z5", "buyerState": "Maharashtra", "totalGrossValue": 500,
                 "totalCGST": 45, "totalSGST": 45, "cashDiscountValue": 10, "tcsValue": 0, "totalValue": 580,
                 "items": [{"productId": 501, "name": "Widget A", "unit": "Nos", "mrp": 600, "hsnCode": "84713010", "quantity": 1,
                  "price": 500, "cgst": 9.0, "sgst": 9.0, "igst": 0, "cgstValue": 45, "sgstValue": 45,
                  "grossValue": 500, "totalValue": 590, "tcsValue": 0, "totalDiscount": 0}]}""");
        // The party total is 500 + 45 + 45 - 10 = 580. The discount gets a ledger of its own, and
        // the rate 9.0 is posted as "CGST - 9%".
        has(vouchers("INV-2404-090"), "<LEDGERNAME>CGST - 9%<", "<LEDGERNAME>cashDiscountValue<", "<AMOUNT>-580");
    }

    @Test
    void creditNotesWhoseItemsCarryNoDiscountsPost() {
        // The entity type here is "credit note" with a space, and the header sits under cnData
        // beside the items. The items carry no discount keys at all.
        post("credit note", """
                {"cnData": {"id": 9290, "cnCode": "CN-2404-090", "invoiceNo": "INV-2404-001", "createdAt": "2024-04-17T10:00:00+05:30",
                  "buyerFirmName": "Sharma Retail", "buyerId": 101, "buyerState": "Maharashtra", "totalGrossValue": 500,
                  "totalCGST": 45, "totalSGST": 45, "tcsValue": 0, "totalValue": 590},
                 "items": [{"productId": 501, "name": "Widget A", "unit": "Nos", "mrp": 600, "hsnCode": "84713010", "quantity": 1,
                  "price": 500, "cgst": 9, "sgst": 9, "igst": 0, "cgstValue": 45, "sgstValue": 45, "grossValue": 500, "totalValue": 590}]}""");
        // 500 + 45 + 45 = 590 on the buyer's line.
        has(vouchers("CN-2404-090"), "VCHTYPE=\"Credit Note\"", "<AMOUNT>590.00<");
    }

    @Test
    void paymentCollectionsBecomeReceiptsWithBillAndBankAllocations() {
        start("payment_collection");
        // A collection becomes a Receipt with a bill allocation against the invoice it settles.
        has(vouchers("COL-2404-001"), "VCHTYPE=\"Receipt\"", "<LEDGERNAME>Cash<", "<NAME>INV-2404-001</NAME><BILLTYPE>Agst Ref</BILLTYPE><AMOUNT>1360<");
        // A cheque collection posts to the bank ledger, with the instrument details on its bank
        // allocation.
        has(vouchers("COL-2404-002"), "<LEDGERNAME>HDFC Bank<", "<TRANSACTIONTYPE>Cheque/DD<", "<INSTRUMENTNUMBER>004512<", "<BILLTYPE>Agst Ref<");
    }

    /**
     * A debit note whose IGST is 0.40 over its total, as tax rounding leaves it: posted in the
     * purchase form, the seller's line takes the gap and its tax line is a debit, as on a purchase.
     */
    @Test
    void debitNotesWithASmallTaxGapBalanceOnTheSellersLine() {
        // Gross 400 plus IGST 72.40 is 472.40, but totalValue says 472.
        JSONObject dn = new JSONObject("""
                {"id": 9591, "dnCode": "DN-2404-091", "status": "approved", "createdAt": "2024-04-26T10:00:00+05:30",
                 "sellerFirmName": "Patel Suppliers", "sellerId": 201, "sellerGstin": "24AAACP5678Q1Z2", "sellerAddress": "7 Ring Road, Surat",
                 "sellerState": "Gujarat", "sellerPinCode": "395002", "totalGrossValue": 400, "totalNetValue": 400, "totalIGST": 72.40,
                 "totalValue": 472, "items": [{"productId": 501, "name": "Widget A", "unit": "Nos", "mrp": 600, "hsnCode": "84713010",
                 "quantity": 1, "gstPercent": 18, "price": 400, "igst": 18, "igstValue": 72.40, "grossValue": 400, "totalValue": 472.40, "batchNo": ""}]}""");
        // This is posted straight through generateTallyJSON, without the master reload that post()
        // does.
        DownloadVoucher.generateTallyJSON(new JSONObject().put("entityType", "debit note").put("data", dn), "debit note");
        // The seller's line is 472.40 = 400 + 72.40, not the stated 472. The IGST line is deemed
        // positive with -72.40, a debit as on a purchase.
        has(vouchers("DN-2404-091"), "<PARTYLEDGERNAME>Patel Suppliers<", "<AMOUNT>472.40<",
                "<LEDGERNAME>IGST - 18%</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><ISPARTYLEDGER>No</ISPARTYLEDGER><AMOUNT>-72.40<");
    }
}
