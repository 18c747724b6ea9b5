/*
 * Tests AutoSyncManager's timer settings, one sync pass through its private performSyncOperation,
 * ClearQueue's emptying of the master queue, and how TokenValidator takes queue names from a
 * portal config. Each test first calls StandIns.behindTheDashboard. The preferences the tests
 * change are read when the class loads and written back after all tests, and reflection reaches
 * AutoSyncManager's private timer field and sync method.
 */
package com.TalveLia.desktopapp.AutoSync;

import com.TalveLia.desktopapp.FA.ClearQueue;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.TokenValidator;
import com.TalveLia.desktopapp.StandIns;
import com.TalveLia.desktopapp.lic.MyPreferences;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** File > AutoSync Settings, one AutoSync run, and Help > Clear Queue Master. */
class AutoSyncTest {
    static final String[] PREFS = {"autosync_enabled", "autosync_interval", "autosync_company", "vch_alter_id"};
    static final MyPreferences prefs = new MyPreferences();
    /**
     * Read at class initialisation, before any test writes these preferences.
     */
    static final String[] saved = Arrays.stream(PREFS).map(prefs::getPrefs).toArray(String[]::new);

    @AfterAll
    static void restore() {
        for (int i = 0; i < PREFS.length; i++) {
            prefs.setPrefs(PREFS[i], saved[i]);
        }
    }

    /**
     * The private autoSyncTimer; null once auto sync has been turned off.
     */
    static Timer timer(AutoSyncManager manager) throws Exception {
        Field f = AutoSyncManager.class.getDeclaredField("autoSyncTimer");
        f.setAccessible(true);
        return (Timer) f.get(manager);
    }

    /**
     * Each call uses a new AutoSyncManager, so whatever one run leaves for the next has to be kept
     * outside the instance.
     */
    static void sync() throws Exception {
        Method m = AutoSyncManager.class.getDeclaredMethod("performSyncOperation");
        m.setAccessible(true);
        m.invoke(new AutoSyncManager());
    }

    /**
     * Counts the messages StandIns.drain returns for the tally listener queue whose
     * /data/invoiceNo equals number.
     */
    static long sentWithNumber(String number) {
        return StandIns.drain(FAGlobal.queueName_tallyListener).stream().filter(m -> number.equals(m.optQuery("/data/invoiceNo"))).count();
    }

    @Test
    void settingsStartAndStopTheTimerAndSurviveARestart() throws Exception {
        StandIns.behindTheDashboard();
        AutoSyncManager manager = new AutoSyncManager();
        // Enabling with 45 minutes starts the timer; the second manager reads the same settings
        // from preferences, giving a delay of 45 * 60_000 = 2,700,000 ms.
        manager.updateSettings(true, 45);
        assertTrue(timer(manager).isRunning());

        AutoSyncManager restarted = new AutoSyncManager();
        restarted.initializeFromPreferences();
        assertEquals(45 * 60_000, timer(restarted).getDelay());
        // Stopping the restarted manager first keeps no timer running; disabling then clears the
        // timer field and the enabled preference.
        restarted.stopAutoSync();
        manager.updateSettings(false, 45);
        assertNull(timer(manager));
        assertFalse(new AutoSyncManager().isAutoSyncEnabledInPrefs());
    }

    /** Imports a Sales voucher of Rice Bag to Kumar Stores into Tally. */
    static void sale(String number, String date) {
        StandIns.tally("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC><REPORTNAME>"
                + "Vouchers</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + StandIns.COMPANY + "</SVCURRENTCOMPANY></STATICVARIABLES>"
                + "</REQUESTDESC><REQUESTDATA><TALLYMESSAGE><VOUCHER VCHTYPE=\"Sales\"><DATE>" + date
                + "</DATE><VOUCHERNUMBER>" + number + "</VOUCHERNUMBER><PARTYLEDGERNAME>Kumar Stores</PARTYLEDGERNAME><ISCANCELLED>No"
                + "</ISCANCELLED><PLACEOFSUPPLY>Karnataka</PLACEOFSUPPLY><ALLLEDGERENTRIES.LIST><LEDGERNAME>Kumar Stores</LEDGERNAME>"
                + "<ISPARTYLEDGER>Yes</ISPARTYLEDGER><AMOUNT>-500.00</AMOUNT></ALLLEDGERENTRIES.LIST><ALLINVENTORYENTRIES.LIST>"
                + "<STOCKITEMNAME>Rice Bag</STOCKITEMNAME><RATE>50.00/Kg</RATE><AMOUNT>500.00</AMOUNT><ACTUALQTY> 10 Kg</ACTUALQTY>"
                + "<ACCOUNTINGALLOCATIONS.LIST><LEDGERNAME>Sales</LEDGERNAME><AMOUNT>500.00</AMOUNT></ACCOUNTINGALLOCATIONS.LIST>"
                + "</ALLINVENTORYENTRIES.LIST></VOUCHER></TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>");
    }

    @Test
    void oneRunUploadsAlteredVouchersOncePostsQueuedTransactionsAndAppliesCancellations() throws Exception {
        StandIns.behindTheDashboard();
        // A voucher of this financial year altered in Tally after the stored alter id, and one of an
        // earlier year that an alterations message cancels.
        String number = "AS-" + System.currentTimeMillis(), cancelled = "AC-" + System.currentTimeMillis();
        // Today's date as yyyyMMdd, e.g. 2024-05-01 becomes "20240501".
        sale(number, LocalDate.now().toString().replace("-", ""));
        sale(cancelled, "20250110");
        // The new voucher's AlterID is taken from the first COL, and one less is stored as
        // vch_alter_id so this voucher counts as altered since the last sync.
        Matcher alterId = Pattern.compile("<COL>(\\d+)</COL>").matcher(
                StandIns.rows("select $AlterID from Voucher where $VoucherNumber = '" + number + "'"));
        assertTrue(alterId.find());
        new MyPreferences().setPrefs("vch_alter_id", String.valueOf(Integer.parseInt(alterId.group(1)) - 1));
        // Sales order 9102 waits on the transaction queue (removed from Tally first); the earlier one has a cancel notice.
        StandIns.tally(new RequestXMLServiceImpl().get("delete_voucher", new HashMap<>(Map.of("date", "20240422", "vch_no", "SO-2404-002", "vch_type", "Sales Order"))));
        // Emptying the three queues keeps earlier messages out of the counts and checks below.
        StandIns.drain(FAGlobal.transactionQueueName);
        StandIns.drain(FAGlobal.alterationQueueName);
        StandIns.drain(FAGlobal.queueName_tallyListener);
        StandIns.send(FAGlobal.transactionQueueName, new JSONObject().put("entityId", "9102").put("entityType", "sales_order").put("dataType", "transaction"));
        StandIns.send(FAGlobal.alterationQueueName, new JSONObject().put("entityType", "invoice").put("data", new JSONObject()
                .put("status", "cancelled").put("creationDate", "2025-01-10T10:00:00+05:30").put("voucherNo", cancelled)));

        sync();
        // One run must upload the altered voucher exactly once, bring SO-2404-002 back into Tally
        // from the queued transaction, leave the transaction queue empty and mark the earlier-year
        // voucher cancelled.
        assertEquals(1, sentWithNumber(number));
        assertTrue(StandIns.rows("select $VoucherNumber from Voucher where $VoucherNumber = 'SO-2404-002'").contains("SO-2404-002"));
        assertTrue(StandIns.drain(FAGlobal.transactionQueueName).isEmpty());
        assertTrue(StandIns.rows("select $IsCancelled from Voucher where $VoucherNumber = '" + cancelled + "'")
                .contains("<COL>Yes</COL>"));

        // A second run must not upload the same voucher again.
        sync();
        assertEquals(0, sentWithNumber(number));
    }

    @Test
    void clearQueueMasterEmptiesTheMasterQueue() {
        StandIns.behindTheDashboard();
        StandIns.master("warehouse", new JSONObject().put("id", 1));
        // The timer runs while ClearQueue.clear shows its messages and is stopped right after it.
        Timer dismiss = StandIns.dismissMessages();
        ClearQueue.clear();
        dismiss.stop();
        assertTrue(StandIns.drain(FAGlobal.masterQueueName).isEmpty());
    }

    @Test
    void aConfigWithoutATransactionQueueStillSetsThePushQueueAndSyncingType() throws Exception {
        StandIns.behindTheDashboard();
        // The globals TokenValidator changes are saved here and restored in finally, so later
        // tests see the old values.
        String[] saved = {FAGlobal.base_url, FAGlobal.pushQueueName, FAGlobal.queueName_tallyListener, FAGlobal.syncingType};
        byte[] config = new JSONObject().put("pushQueueName", "other-tallydatalistener").put("syncingType", "api").toString().getBytes();
        // Port 0 lets the system pick a free port; every path gets the same config, which names no
        // transaction queue.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", ex -> {
            ex.sendResponseHeaders(200, config.length);
            ex.getResponseBody().write(config);
            ex.close();
        });
        portal.start();
        try {
            FAGlobal.base_url = "http://127.0.0.1:" + portal.getAddress().getPort();
            TokenValidator.main(new String[0]);
            // The single pushQueueName fills both the push queue and the tally listener queue, and
            // syncingType is taken as given.
            assertEquals("other-tallydatalistener|other-tallydatalistener|api",
                    FAGlobal.pushQueueName + "|" + FAGlobal.queueName_tallyListener + "|" + FAGlobal.syncingType);
        } finally {
            portal.stop(0);
            FAGlobal.base_url = saved[0];
            FAGlobal.pushQueueName = saved[1];
            FAGlobal.queueName_tallyListener = saved[2];
            FAGlobal.syncingType = saved[3];
        }
    }
}
