package com.TalveLia.desktopapp.lic;

import com.TalveLia.desktopapp.config.Settings;
import com.TalveLia.desktopapp.gui.Dashboard;
import com.TalveLia.desktopapp.lic.ui.Registration;
import com.TalveLia.desktopapp.utils.GETID;

import java.awt.EventQueue;

/**
 * Program start. A machine whose stored id matches its own id opens the Dashboard; any other
 * machine gets the Registration window.
 */
public class Application {
    /** The open Dashboard, null until openDashboard runs. */
    public static Dashboard dashboard;

    public static void main(String[] args) {
        // The profile's domain, so that Registration's licence calls go to its licence API.
        new Settings().setSettings();
        EventQueue.invokeLater(() -> {
            if (new MyPreferences().getPrefs("id").equals(GETID.get())) {
                openDashboard();
            } else {
                new Registration().setVisible(true);
            }
        });
    }

    /** The Dashboard shows itself at the end of its constructor. */
    public static void openDashboard() {
        dashboard = new Dashboard();
    }
}
