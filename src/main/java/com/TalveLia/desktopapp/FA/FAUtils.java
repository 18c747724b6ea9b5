package com.TalveLia.desktopapp.FA;

public class FAUtils {
    /**
     * The whole string must match, so "+1", ".5", "1." and "1e3" are rejected. A null input throws
     * NullPointerException.
     */
    public static boolean isValidNumberUsingRegex(String str) {
        // Regular expression for numbers (supports both integers and decimals)
        String regex = "-?\\d+(\\.\\d+)?";
        return str.matches(regex);
    }
}
