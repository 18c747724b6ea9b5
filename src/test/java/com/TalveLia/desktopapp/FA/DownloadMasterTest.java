package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.FA.MasterBatch.LedgerBatch;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Ledgers / Products / Warehouse Download as Start runs them, read back from the Tally stand-in. */
class DownloadMasterTest {

    /**
     * Runs the download twice: the second run must leave the rows as the first left them, and the
     * queue empty. Then each expected row ("a|b|..") must be there once, in any order, and no other.
     */
    static void downloadTwice(String type, String sql, String... expected) {
        DownloadMaster.fetch(type, true, true);
        String rows = StandIns.rows(sql);
        DownloadMaster.fetch(type, true, true);
        assertEquals(rows, StandIns.rows(sql));
        assertTrue(StandIns.drain(FAGlobal.masterQueueName).isEmpty());
        for (String row : expected) {
            assertTrue(rows.contains("<ROW><COL>" + row.replace("|", "</COL><COL>") + "</COL></ROW>"), row + " in " + rows);
        }
        assertEquals(expected.length, rows.split("<ROW>").length - 1, rows);
    }

    static void tally(String template, Map<String, String> params) {
        StandIns.tally(new RequestXMLServiceImpl().get(template, new HashMap<>(params)));
    }

    @Test
    void ledgersDownload() {
        StandIns.behindTheDashboard();
        // a Tally ledger that a DMS buyer (without city, state, contactNo, panNumber) points at by GUID
        tally("add_new_ledger", Map.of("ledger_name", "Desai Traders", "ledger_parent", "Sundry Debtors"));
        String guid = StandIns.rows("select $GUID from Ledger where $Name = 'Desai Traders'").replaceAll(".*<COL>(.*)</COL>.*", "$1");
        JSONObject buyer = new JSONObject().put("id", 109).put("name", "Desai Trading Co").put("externalSourceId", guid);
        StandIns.master("buyer", buyer);

        downloadTwice("ledger", "select $Name, $_Alias, $_PrimaryGroup, $_Address1, $_Address2, $_State, $PinCode, $_GSTIN from Ledger"
                        + " where $Name = 'Joshi Mart' or $Name = 'Rao Wholesale' or $Name = 'Desai Traders' or $Name = 'Desai Trading Co'",
                "Joshi Mart|103|Sundry Debtors|8 College Road|Nashik|Maharashtra|422005|27AAFCJ4321K1Z9",
                "Rao Wholesale|203|Sundry Creditors|3 Abids Road|Hyderabad|Telangana|500001|36AAHFR2468M1Z4",
                "Desai Traders|109|Sundry Debtors|||||");
    }

    /** A new master without productId, description, mrp or hsnCode is still created by the batch (and removed after). */
    @Test
    void batchWithoutOptionalFields() {
        StandIns.behindTheDashboard();
        JSONObject data = new JSONObject().put("name", "Batch Entry").put("unit", "Nos").put("igst", 18).put("cgst", 9).put("sgst", 9).put("ptr", 10);
        new LedgerBatch(new HashMap<>(Map.of(1, new JSONObject().put("entityType", "buyer").put("data", data)))).process();
        String row = StandIns.rows("select $Name, $BaseUnits, $_IGST from StockItem where $Name = 'Batch Entry'");
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC><STATICVARIABLES>"
                + "<SVCURRENTCOMPANY>" + StandIns.COMPANY + "</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC><REQUESTDATA><TALLYMESSAGE>"
                + "<STOCKITEM NAME=\"Batch Entry\" ACTION=\"Delete\"/></TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
        assertTrue(row.contains("<ROW><COL>Batch Entry</COL><COL>Nos</COL><COL>18</COL></ROW>"), row);
    }

    @Test
    void productsDownload() {
        StandIns.behindTheDashboard();
        tally("alt_item", Map.of("name", "Widget B", "alias", "9502")); // an item already there, with another id
        downloadTwice("product", "select $Name, $_Alias, $BaseUnits, $_HSN, $_IGST from StockItem where $Name = 'Gadget C' or $Name = 'Widget B'",
                "Widget B|502|Nos|39269099|12", "Gadget C|504|Pcs|85176290|18");
    }

    @Test
    void warehouseDownload() {
        StandIns.behindTheDashboard();
        downloadTwice("warehouse", "select $Name, $_Alias from Godown where $Name = 'Pune Warehouse' or $Name = 'Nashik Depot'",
                "Pune Warehouse|301", "Nashik Depot|303");
    }
}
