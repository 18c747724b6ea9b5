/*
 * Sets the portal URLs from the build profile, then copies the stored Tally connection into
 * CurrentProperties, filling blank values with defaults. SettingsForm calls it again after a save,
 * and each call overwrites the same static fields with the current values.
 */
package com.TalveLia.desktopapp.config;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.config.properties.ProfileProperties;
import com.TalveLia.desktopapp.lic.MyPreferences;

/**
 * Loads the saved settings at start: the portal URLs of the build profile and the Tally
 * connection from the preferences.
 */
public class Settings {

    public void setSettings() {
        String profile = ProfileProperties.getProperty("profile.name");
        // A profile other than these three, or none at all (null, which equals() handles), leaves
        // base_url and domain as they were.
        if (FAGlobal.PROD.equals(profile)) {
            FAGlobal.base_url = FAGlobal.main_prod_url;
            FAGlobal.domain = FAGlobal.main_prod_url;
        } else if (FAGlobal.HSFPL.equals(profile)) {
            FAGlobal.base_url = FAGlobal.haldiram_url;
            FAGlobal.domain = FAGlobal.haldiram_url;
        } else if (FAGlobal.LOCALHOST.equals(profile)) {
            FAGlobal.base_url = "http://" + FAGlobal.LOCALHOST;
            FAGlobal.domain = "http://" + FAGlobal.LOCALHOST;
        }
        System.out.println("base_url: " + FAGlobal.base_url);

        MyPreferences prefs = new MyPreferences();
        // A missing preference reads as "", and orDefault replaces it; for example, no stored port
        // gives "9000".
        CurrentProperties.tally_ip = orDefault(prefs.getPrefs("local_server"), "localhost");
        CurrentProperties.tally_port = orDefault(prefs.getPrefs("port"), "9000");
        CurrentProperties.vt_port = orDefault(prefs.getPrefs("vtport"), "8080");
        try {
            // An empty or non-numeric stored value throws NumberFormatException, and the counter
            // restarts from 0.
            CurrentProperties.vch_alter_id = Integer.parseInt(prefs.getPrefs("vch_alter_id"));
        } catch (NumberFormatException e) {
            CurrentProperties.vch_alter_id = 0;
        }
        System.out.println("Tally: " + CurrentProperties.tally_ip + ":" + CurrentProperties.tally_port + ", vt port: " + CurrentProperties.vt_port);
    }

    private static String orDefault(String value, String def) {
        // Only the empty string falls back to the default; a value of spaces is kept as it is.
        return value.isEmpty() ? def : value;
    }
}
