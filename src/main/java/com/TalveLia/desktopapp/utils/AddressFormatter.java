package com.TalveLia.desktopapp.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one address text into the three address lines of a Tally ledger.
 */
public class AddressFormatter {

    public static class FormattedAddress {
        public String line1 = "";
        public String line2 = "";
        public String line3 = "";
    }

    /**
     * The comma-separated parts (trimmed, empty ones dropped) are spread over the three lines in
     * order, earlier lines taking the extra parts: "a,b,c,d" gives "a, b" / "c" / "d". Unused lines
     * stay "".
     */
    public static FormattedAddress formatAddress(String address) {
        FormattedAddress formatted = new FormattedAddress();
        if (address == null) {
            return formatted;
        }
        List<String> parts = new ArrayList<>();
        for (String part : address.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        int n = parts.size();
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            lines[i] = String.join(", ", parts.subList((i * n + 2) / 3, ((i + 1) * n + 2) / 3));
        }
        formatted.line1 = lines[0];
        formatted.line2 = lines[1];
        formatted.line3 = lines[2];
        return formatted;
    }
}
