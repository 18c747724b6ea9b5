package com.TalveLia.desktopapp.utils;

public class FileNameSanitizer {
    /** Replaces characters that Windows forbids in file names (and control characters) with "_". */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }
}
