/*
 * Runs a repeating background voucher sync on a Swing Timer, configured by three saved
 * preferences: enabled flag, interval in minutes and company. initializeFromPreferences and
 * updateSettings choose between startAutoSync and stopAutoSync. Each tick calls
 * runSyncInBackground, which hands performSyncOperation to a SwingWorker. The isSyncing flag is
 * set at a tick and cleared in done(), so ticks that arrive during a running sync skip instead of
 * starting a second one. Each sync fetches a token, then uploads, downloads and fetches
 * alternations through shared FAGlobal state.
 */
package com.TalveLia.desktopapp.AutoSync;

import com.TalveLia.desktopapp.FA.DownloadVoucher;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.FetchAlternation;
import com.TalveLia.desktopapp.FA.Token;
import com.TalveLia.desktopapp.FA.UploadVoucher;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.lic.MyPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.Timer;

public class AutoSyncManager 
{
    private static final String PREF_KEY_ENABLED  = "autosync_enabled";
    private static final String PREF_KEY_INTERVAL = "autosync_interval";
    private static final String PREF_KEY_COMPANY  = "autosync_company";
    private static final int DEFAULT_INTERVAL_MINUTES = 30;

    private Timer autoSyncTimer;
    private volatile boolean isSyncing = false;  // to prevent overlapping syncs
    private MyPreferences preferences;

    public AutoSyncManager() {
        preferences = new MyPreferences();
    }

    /**
     * When auto sync is enabled but no company was saved, neither start nor stop is called, so any
     * Timer already running keeps its state.
     */
    public void initializeFromPreferences() {
        boolean enabled = isAutoSyncEnabledInPrefs();
        int interval = getIntervalFromPrefs();
        String company = preferences.getPrefs(PREF_KEY_COMPANY);
        
        if (enabled) {
            if (company != null) {
                // A saved company only fills an empty selection; a company already chosen in this
                // session is kept.
                if(CurrentProperties.selected_company.isEmpty()) {
                    CurrentProperties.selected_company = company;
                }
                startAutoSync(interval); 
            }
        } else {
            stopAutoSync();
        }
    }

    public void startAutoSync(int intervalMinutes) {

        // If there's already a Timer, reconfigure it only if needed
        if (autoSyncTimer != null && autoSyncTimer.isRunning()) {
            // If the new interval is different from the current delay, update it.
            int newDelay = intervalMinutes * 60_000;
            // Example: a running 30-minute Timer asked for 45 minutes gets its delay changed from
            // 1,800,000 to 2,700,000 ms without being replaced.
            if (autoSyncTimer.getDelay() != newDelay) {
                autoSyncTimer.setDelay(newDelay);
                System.out.println("AutoSync interval updated to " + intervalMinutes + " minutes.");
            } else {
                System.out.println("AutoSync already running with same interval.");
            }
            return;
        }
        
        
        int delayMillis = intervalMinutes * 60_000;
        // The Timer's first tick comes after one full interval, because its initial delay equals
        // the delay, so no sync runs at start.
        autoSyncTimer = new Timer(delayMillis, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Offload the work to a SwingWorker thread
                runSyncInBackground();
            }
        });
        autoSyncTimer.start();
        System.out.println("AutoSync started with interval of " + intervalMinutes + " minutes.");
    }

    public void stopAutoSync() {
        if (autoSyncTimer != null && autoSyncTimer.isRunning()) {
            autoSyncTimer.stop();
            autoSyncTimer = null;
            System.out.println("AutoSync stopped.");
        }
    }
    /**
     * Called on the Event Dispatch Thread by each Timer tick, so the check and set of isSyncing
     * happen on that one thread and cannot interleave with done().
     */
    private void runSyncInBackground() {
        // If a sync is already in progress, skip this run
        if (isSyncing) {
            System.out.println("A sync is already in progress; skipping.");
            return;
        }
        isSyncing = true;
        System.out.println("Starting sync in background...");
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Perform the heavy job off the EDT
                performSyncOperation();
                return null;
            }

            @Override
            protected void done() {
                // Called on the Event Dispatch Thread after doInBackground() completes
                isSyncing = false;
                System.out.println("Sync completed.");
            }
        };
        worker.execute();
    }

    private void performSyncOperation() {
        try {
            System.out.println("Auto Sync Started");
            // A new token is requested on every run; an empty one ends the run before any upload
            // or download.
            FAGlobal.token = new Token().getToken();
            if (FAGlobal.token.isEmpty()) {
                System.out.println("Token not found");                    
                return;
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SSS");
            String formattedDateTime = LocalDateTime.now().format(formatter);
            System.out.println(formattedDateTime);
            // The voucher types the Dashboard's Sales, Credit Note and Other uploads send.
            FAGlobal.allowedVoucherType.clear();
            FAGlobal.allowedVoucherType.addAll(List.of("Sales", "Credit Note", "Sales Order", "Purchase", "Purchase Order", "Debit Note", "Receipt"));
            // The three steps run one after another on the worker thread; an exception in any of
            // them is printed by the catch below and skips the steps after it.
            UploadVoucher.retriveVouchers("alterid");
            ArrayList<String> entity_type_al = new ArrayList<>();
            DownloadVoucher.fetch(entity_type_al, false);
            FetchAlternation.fetch();
            
                    
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.out.println("Sync logic finished in background thread.");
    }

    public boolean isAutoSyncEnabledInPrefs() {
        String val = preferences.getPrefs(PREF_KEY_ENABLED);
        return "true".equalsIgnoreCase(val);
    }

    /**
     * A missing or non-numeric value makes Integer.parseInt throw NumberFormatException, which
     * falls back to 30 minutes; any parsed number is returned as it is.
     */
    public int getIntervalFromPrefs() {
        String val = preferences.getPrefs(PREF_KEY_INTERVAL);
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return DEFAULT_INTERVAL_MINUTES;
        }
    }

    /**
     * Saves the enabled flag, the interval and the currently selected company, then applies them
     * at once; a running Timer only gets its delay changed.
     */
    public void updateSettings(boolean enabled, int intervalMinutes) {
        preferences.setPrefs(PREF_KEY_ENABLED, enabled ? "true" : "false");
        preferences.setPrefs(PREF_KEY_INTERVAL, String.valueOf(intervalMinutes));
        preferences.setPrefs(PREF_KEY_COMPANY, CurrentProperties.selected_company);

        if (enabled) {
            startAutoSync(intervalMinutes);
        } else {
            stopAutoSync();
        }
    }
}
