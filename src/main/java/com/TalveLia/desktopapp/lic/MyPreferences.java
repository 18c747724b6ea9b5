package com.TalveLia.desktopapp.lic;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Saved user settings (java.util.prefs, one node for the app). A missing key reads as "".
 */
public class MyPreferences {
    private final Preferences prefs = Preferences.userRoot().node("com/TalveLia/desktopapp");

    public String getPrefs(String key) {
        return prefs.get(key, "");
    }

    /** Stores and writes through at once. */
    public void setPrefs(String key, String value) {
        prefs.put(key, value);
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
