package com.TalveLia.desktopapp.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * Converts the portal's ISO-8601 dates.
 */
public class DateFormatConverter {
    private static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");

    /**
     * An ISO instant with offset or zone (e.g. "2024-04-05T20:00:00.000Z") as the same instant in
     * India time ("2024-04-06T01:30:00+05:30"). Text that does not parse is returned unchanged.
     */
    public static String convertToIndianDate(String iso) {
        try {
            Instant instant = DateTimeFormatter.ISO_DATE_TIME.parse(iso, Instant::from);
            return instant.atZone(INDIA).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (Exception e) {
            System.out.println("Invalid ISO date: " + iso);
            return iso;
        }
    }

    /**
     * An ISO date or date-time in the given pattern (English month names), e.g. "d-MMM-yy".
     * A date-time with an offset is taken in India time. null when the text does not parse.
     */
    public static String convertISOToCustom(String iso, String pattern) {
        try {
            TemporalAccessor parsed = iso.contains("T")
                    ? DateTimeFormatter.ISO_DATE_TIME.parseBest(iso, Instant::from, LocalDate::from)
                    : LocalDate.parse(iso);
            LocalDate date = parsed instanceof Instant ? ((Instant) parsed).atZone(INDIA).toLocalDate() : (LocalDate) parsed;
            return date.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
        } catch (Exception e) {
            System.out.println("Invalid ISO date: " + iso);
            return null;
        }
    }
}
