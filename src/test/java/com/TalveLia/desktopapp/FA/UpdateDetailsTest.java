/*
 * Puts chosen masters into a stale state in Tally, registers matching DMS masters through
 * StandIns, runs UpdateLedgerDetails or UpdateHSNDetails, and reads the fields back. Each test
 * also compares the names of some other masters before and after, so an update must change details
 * but leave names alone. The last test reruns the item update in a child JVM whose default charset
 * is ISO-8859-1, entering through main.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.StandIns;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Run > Update Ledger Details and Run > Update Item Details against the seeded company. */
class UpdateDetailsTest {

    /**
     * The same three names are queried in either the Ledger or the StockItem table; only the names
     * present in that table return rows.
     */
    static final String NAMES = "select $Name from %s where $Name = 'Joshi Mart' or $Name = 'Gadget C' or $Name = 'Sharma Retail'";

    /** Makes a master stale in Tally so the job has something to put back. */
    static void alter(String tag, String name, String children) {
        // ACTION="Alter" changes only the children given, on the master with this name, in the
        // default company.
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC>"
                + "<REPORTNAME>All Masters</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + StandIns.COMPANY
                + "</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC><REQUESTDATA><TALLYMESSAGE><" + tag + " NAME=\"" + name
                + "\" ACTION=\"Alter\">" + children + "</" + tag + "></TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
    }

    @Test
    void ledgersTakeTheDmsAddressStateAndGstin() {
        StandIns.behindTheDashboard();
        StandIns.drain(FAGlobal.masterQueueName);
        alter("LEDGER", "Mehta Distributors", "<ADDRESS.LIST><ADDRESS>old</ADDRESS></ADDRESS.LIST><LEDSTATENAME>Goa</LEDSTATENAME>"
                + "<PINCODE>1</PINCODE><PARTYGSTIN></PARTYGSTIN>");
        // a buyer whose id is also a seller's (Patel Suppliers, 201): both are updated
        alter("LEDGER", "Walk-in Customer", "<LEDSTATENAME>Goa</LEDSTATENAME>");
        // Id 201 is also Patel Suppliers' seller id, so the update changes both ledgers.
        StandIns.master("buyer", new JSONObject().put("id", 201).put("name", "Walk-in Customer").put("address", "Shop counter")
                .put("state", "Maharashtra").put("pinCode", "411001"));
        String before = StandIns.rows(String.format(NAMES, "Ledger"));

        // Only a lower bound, since the company may hold more masters that need updating.
        assertTrue(UpdateLedgerDetails.updateIntoTally() >= 4);
        assertTrue(StandIns.rows("select $_State from Ledger where $Name = 'Walk-in Customer'").contains("<COL>Maharashtra</COL>"));
        String row = StandIns.rows("select $_Address1, $_Address2, $_State, $PinCode, $_GSTIN, $GSTRegistrationType from Ledger"
                + " where $Name = 'Mehta Distributors'");
        assertTrue(row.contains("<COL>22 FC Road</COL><COL>Shivajinagar</COL><COL>Maharashtra</COL><COL>411005</COL>"
                + "<COL>27AAGFM9012R1Z8</COL><COL>Regular</COL>"), row);
        // Names are untouched, so ledgers were updated in place and not renamed or duplicated.
        assertEquals(before, StandIns.rows(String.format(NAMES, "Ledger")));
    }

    @Test
    void itemsTakeTheDmsHsnAndRates() {
        StandIns.behindTheDashboard();
        StandIns.drain(FAGlobal.masterQueueName);
        // This sets a wrong HSN that the update must replace with the DMS value.
        alter("STOCKITEM", "Rice Bag", "<GSTDETAILS.LIST><HSNCODE>1</HSNCODE></GSTDETAILS.LIST>");
        String before = StandIns.rows(String.format(NAMES, "StockItem"));

        assertTrue(UpdateHSNDetails.updateIntoTally() >= 3);
        String row = StandIns.rows("select $_HSN, $_IGST, $BaseUnits from StockItem where $Name = 'Rice Bag'");
        assertTrue(row.contains("<COL>10063020</COL><COL>5</COL><COL>Kg</COL>"), row);
        assertEquals(before, StandIns.rows(String.format(NAMES, "StockItem")));
    }

    /** On a desktop whose default charset is not UTF-8 (a JVM started with ISO-8859-1), a name outside ASCII still matches. */
    @Test
    void itemNameOutsideAsciiOnAnotherCharset() throws Exception {
        StandIns.behindTheDashboard();
        StandIns.drain(FAGlobal.masterQueueName);
        MasterUploadTest.masters("<STOCKITEM NAME=\"Café Mug\"><BASEUNITS>Nos</BASEUNITS></STOCKITEM>");
        StandIns.master("product", new JSONObject().put("productId", 599).put("name", "Café Mug").put("hsnCode", "69111011").put("unit", "Nos"));
        // The child JVM uses the same java binary and classpath with ISO-8859-1 as its default
        // charset, and runs this class's main; inheritIO shows its output here.
        Process job = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-cp", System.getProperty("java.class.path"), UpdateDetailsTest.class.getName()).inheritIO().start();
        assertEquals(0, job.waitFor());
        String row = StandIns.rows("select $_HSN from StockItem where $Name = 'Café Mug'");
        // The item is deleted before the assertion, so it is removed even when the match fails.
        MasterUploadTest.masters("<STOCKITEM NAME=\"Café Mug\" ACTION=\"Delete\"/>");
        assertTrue(row.contains("<COL>69111011</COL>"), row);
    }

    /** Run > Update Item Details, in the JVM started above. */
    public static void main(String[] args) {
        // A fresh JVM shares none of the parent's state, so it repeats the setup before running
        // the update.
        StandIns.behindTheDashboard();
        UpdateHSNDetails.updateIntoTally();
        // System.exit ends the child even if threads started by the job are still running.
        // Reaching it only after updateIntoTally returns is what makes exit code 0 mean success.
        System.exit(0);
    }
}
