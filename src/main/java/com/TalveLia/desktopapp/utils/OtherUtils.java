package com.TalveLia.desktopapp.utils;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;

public class OtherUtils {

    /** A duration in milliseconds as "850 ms", "12.345 sec" or "3 min 5 sec". */
    public static String printTime(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60_000) {
            return String.format("%.3f sec", millis / 1000.0);
        }
        return (millis / 60_000) + " min " + (millis % 60_000) / 1000 + " sec";
    }

    public static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** 1 April of the Indian financial year (April to March) that contains the date. */
    public static LocalDate getFirstDateOfFinancialYear(LocalDate date) {
        int year = date.getMonthValue() >= 4 ? date.getYear() : date.getYear() - 1;
        return LocalDate.of(year, 4, 1);
    }

    /** Cuts a name longer than max to max characters ending in "...". */
    public static String truncateStringForCombobox(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 3) + "...";
    }

    /** The selected from date is set and not after the to date. */
    public static boolean isValidSqlDateRange() {
        LocalDate from = CurrentProperties.from_date_localdate;
        LocalDate to = CurrentProperties.to_date_localdate;
        if (from == null || to == null || from.isAfter(to)) {
            System.out.println("Invalid date range: " + from + " to " + to);
            return false;
        }
        return true;
    }

    /** true only when the text is a JSON array. */
    public static boolean isJSONValid(String s) {
        try {
            new JSONArray(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
