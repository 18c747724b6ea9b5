/*
 * Runs the UploadWarehouse, UploadLedgers and UploadItems jobs, drains the listener queue and
 * compares the data of the messages with what Tally holds. Both sides are turned into maps from
 * name to fields joined by "|", so a missing, extra or changed master fails the equality. upload()
 * also checks the envelope of each message against FAGlobal. The Custom Master test ticks groups
 * in a real CheckboxListFrame and presses Submit, and noPick clears the group picks after every
 * test so one pick cannot limit another test's upload.
 */
package com.TalveLia.desktopapp.FA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.gui.CheckboxListFrame;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.azure.storage.queue.QueueClient;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Master Upload (as the Dashboard runs it) and the Custom Master group filter, read back from the listener queue. */
class MasterUploadTest {

    @BeforeAll
    static void start() {
        // Runs once for the class, so all tests share one company and the same queues.
        StandIns.behindTheDashboard();
    }

    @AfterEach
    void noPick() {
        // These reset to empty lists after each test, so the groups ticked in
        // customMasterPickLimitsTheUpload do not filter uploads run by other tests.
        FAGlobal.selected_items_groups = new ArrayList<>();
        FAGlobal.selected_ledgers_groups = new ArrayList<>();
    }

    /** Runs the upload and returns the `data` of its messages. */
    static List<JSONObject> upload(Runnable job) {
        // Drained before the job runs, so only this job's messages are collected.
        StandIns.drain(FAGlobal.queueName_tallyListener);
        job.run();
        List<JSONObject> sent = new ArrayList<>();
        for (JSONObject m : StandIns.drain(FAGlobal.queueName_tallyListener)) {
            assertEquals("master", m.getString("dataType"));
            assertEquals(FAGlobal.token, m.getString("token"));
            assertEquals(FAGlobal.companyId, m.getInt("companyId"));
            assertEquals(FAGlobal.distributor_id, m.getInt("distributorId"));
            // A message's entityType must appear again inside its data, and byName filters on that
            // inner copy.
            assertEquals(m.getString("entityType"), m.getJSONObject("data").getString("entityType"));
            sent.add(m.getJSONObject("data"));
        }
        return sent;
    }

    /** The messages of one entity type, name field -> the given fields joined by "|"; one per name. */
    static Map<String, String> byName(List<JSONObject> sent, String entityType, String... keys) {
        Map<String, String> byName = new HashMap<>();
        for (JSONObject data : sent) {
            if (!data.getString("entityType").equals(entityType)) continue;
            List<String> values = new ArrayList<>();
            for (String key : keys) values.add(data.getString(key));
            // The value for the first key is the map key, so keys[0] must be the name field. put
            // returns the earlier value for a repeated name, which fails this check. Warehouses
            // give "Pune Warehouse" -> "Pune Warehouse|guid-gdn-0002|301".
            assertEquals(null, byName.put(values.get(0), String.join("|", values)), "one message per master");
        }
        return byName;
    }

    /** What Tally holds: the rows of a select, column 0 -> all columns joined by "|". */
    static Map<String, String> tally(String sql) {
        Map<String, String> rows = new HashMap<>();
        for (Object row : ToObject.super_search(ToObject.toObject(StandIns.rows(sql)), "COL")) {
            // A row may come back as a list of columns or, as the instanceof check allows, as one
            // string; both are joined the same way.
            List<String> cols = row instanceof List ? (List<String>) row : List.of((String) row);
            // If two rows share the first column, the later row overwrites the earlier one.
            rows.put(cols.get(0), String.join("|", cols));
        }
        return rows;
    }

    /**
     * Its ten columns line up one for one with LEDGER_KEYS. It ends at "= " so the caller appends
     * a quoted primary group.
     */
    static final String LEDGER_COLS = "select $Name, $GUID, $Parent, $_Address1, $_Address2, $_Address3, $_Address4, $_Address5, "
            + "$_GSTIN, $LedgerMobile from Ledger where $_PrimaryGroup = ";
    /**
     * The leading comma lets "buyerName" or "sellerName" be prefixed as the first key before
     * splitting, giving ten keys.
     */
    static final String LEDGER_KEYS = ",tallyCode,group_name,address_1,address_2,address_3,address_4,address_5,gstin,contactNo";

    @Test
    void warehouses() {
        List<JSONObject> sent = upload(() -> UploadWarehouse.main(null));
        // Map equality means every godown is sent exactly once and nothing else is sent.
        assertEquals(tally("select $Name, $GUID, $_Alias from Godown"),
                byName(sent, "warehouse", "warehouseName", "tallyCode", "warehouseErpId"));
        assertEquals("Pune Warehouse|guid-gdn-0002|301", byName(sent, "warehouse", "warehouseName", "tallyCode", "warehouseErpId").get("Pune Warehouse"));
    }

    /** A company without godowns: nothing is sent and the upload goes on (here: Second Traders, its godowns put back after). */
    @Test
    void companyWithoutGodowns() {
        // masters() imports into whichever company is selected here, so this line must come before
        // the deletions.
        CurrentProperties.selected_company = "Second Traders";
        try {
            masters("<GODOWN NAME=\"Main Location\" ACTION=\"Delete\"/><GODOWN NAME=\"Mysuru Depot\" ACTION=\"Delete\"/>");
            assertEquals(List.of(), upload(() -> UploadWarehouse.main(null)));
        } finally {
            // Puts back both godowns with their GUIDs and alias and selects the default company
            // again, even when the assertion fails.
            masters("<GODOWN NAME=\"Main Location\"><LANGUAGENAME.LIST><NAME.LIST TYPE=\"String\"><NAME>Main Location</NAME></NAME.LIST>"
                    + "</LANGUAGENAME.LIST><GUID>guid2-gdn-0001</GUID><PARENT></PARENT></GODOWN><GODOWN NAME=\"Mysuru Depot\"><LANGUAGENAME.LIST>"
                    + "<NAME.LIST TYPE=\"String\"><NAME>Mysuru Depot</NAME><NAME>302</NAME></NAME.LIST></LANGUAGENAME.LIST>"
                    + "<GUID>guid2-gdn-0002</GUID><PARENT></PARENT></GODOWN>");
            CurrentProperties.selected_company = StandIns.COMPANY;
        }
    }

    /** Imports masters into the selected company. */
    static void masters(String objects) {
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC>"
                + "<REPORTNAME>All Masters</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + CurrentProperties.selected_company
                + "</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC><REQUESTDATA><TALLYMESSAGE>" + objects
                + "</TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
    }

    /** A send that fails (here: the listener queue is gone) is shown in the log. */
    @Test
    void failedSendIsShown() {
        // Deleting the listener queue makes every send by the job fail.
        QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);
        queue.delete();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            UploadItems.main(null);
        } finally {
            System.setOut(out);
            // The queue is recreated in finally so the later tests can send again.
            queue.createIfNotExists();
        }
        assertTrue(log.toString().contains("QueueNotFound"), log.toString());
    }

    @Test
    void buyersAndSellers() {
        List<JSONObject> sent = upload(() -> UploadLedgers.main(null));
        Map<String, String> buyers = byName(sent, "buyer", ("buyerName" + LEDGER_KEYS).split(","));
        Map<String, String> sellers = byName(sent, "seller", ("sellerName" + LEDGER_KEYS).split(","));
        assertEquals(tally(LEDGER_COLS + "'Sundry Debtors'"), buyers);
        assertEquals(tally(LEDGER_COLS + "'Sundry Creditors'"), sellers);
        // Every message is a buyer or a seller; the map sizes add up to all the messages.
        assertEquals(buyers.size() + sellers.size(), sent.size());
        assertTrue(buyers.keySet().containsAll(Set.of("Sharma Retail", "Kumar Stores", "Walk-in Customer")));
        assertTrue(sellers.get("Mehta Distributors").startsWith("Mehta Distributors|guid-led-0005|Sundry Creditors|"));
    }

    @Test
    void products() {
        List<JSONObject> sent = upload(() -> UploadItems.main(null));
        assertEquals(tally("select $Name, $GUID, $_Alias, $_HSN, $BaseUnits, $_IGST, $Description from StockItem"),
                byName(sent, "product", "productName", "tallyCode", "productId", "hsnCode", "unit", "igst", "description"));
        for (JSONObject p : sent) {
            // cgst, sgst and utgst must each be half of igst, computed exactly with BigDecimal:
            // "18" gives 9 and "5" gives 2.5. An empty igst must leave all three empty.
            String half = p.getString("igst").isEmpty() ? "" : new BigDecimal(p.getString("igst")).divide(BigDecimal.valueOf(2)).toString();
            assertEquals(half + "|" + half + "|" + half, p.getString("cgst") + "|" + p.getString("sgst") + "|" + p.getString("utgst"));
        }
        assertEquals("guid-itm-0001", byName(sent, "product", "productName", "tallyCode").get("Widget A").split("\\|")[1]);
    }

    @Test
    void customMasterPickLimitsTheUpload() {
        // Adds a new stock group holding a single item, so the item group pick has a known,
        // one-item result.
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC>"
                + "<REPORTNAME>All Masters</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + StandIns.COMPANY
                + "</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC><REQUESTDATA><TALLYMESSAGE>"
                + "<STOCKGROUP NAME=\"Spare Parts\"><PARENT></PARENT></STOCKGROUP>"
                + "<STOCKITEM NAME=\"Spare Gear\"><PARENT>Spare Parts</PARENT><BASEUNITS>Nos</BASEUNITS></STOCKITEM>"
                + "</TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
        // The frames list group names in lowercase, and pick matches the label text exactly.
        pick(new CheckboxListFrame("stockitem", TallyGroupFetch.getItemGroups()), "spare parts");
        pick(new CheckboxListFrame("ledger", TallyGroupFetch.getLedgerGroups()), "sundry debtors");

        assertEquals(Set.of("Spare Gear"), byName(upload(() -> UploadItems.main(null)), "product", "productName").keySet());
        List<JSONObject> ledgers = upload(() -> UploadLedgers.main(null));
        assertEquals(tally("select $Name from Ledger where $Parent = 'Sundry Debtors'"), byName(ledgers, "buyer", "buyerName"));
        // Equal sizes mean the ledger upload sent buyers only, none of the sellers.
        assertEquals(ledgers.size(), byName(ledgers, "buyer", "buyerName").size());
    }

    /** Ticks the group in the Custom Master frame and presses Submit. */
    static void pick(CheckboxListFrame frame, String group) {
        List<AbstractButton> buttons = new ArrayList<>();
        collect(frame.getContentPane(), buttons);
        // orElseThrow fails the test when no checkbox carries that label. doClick fires Submit's
        // listeners even though the frame is never shown.
        buttons.stream().filter(b -> b.getText().equals(group)).findFirst().orElseThrow().setSelected(true);
        buttons.stream().filter(b -> b.getText().equals("Submit")).findFirst().orElseThrow().doClick();
    }

    static void collect(Container c, List<AbstractButton> buttons) {
        // The walk is recursive. A button is itself a Container, so both checks can apply and its
        // children are searched too.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) buttons.add((AbstractButton) k);
            if (k instanceof Container) collect((Container) k, buttons);
        }
    }
}
