/*
 * Pins down how addresses are split over three lines, how ISO dates convert to the +05:30 offset
 * and to custom patterns, and that the financial year starts in April.
 */
package com.TalveLia.desktopapp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class UtilsTest {

    private static String lines(String address) {
        AddressFormatter.FormattedAddress f = AddressFormatter.formatAddress(address);
        return f.line1 + "|" + f.line2 + "|" + f.line3;
    }

    @Test
    void addressPartsSpreadOverThreeLines() {
        assertEquals("||", lines(""));
        assertEquals("12 MG Road|Pune|", lines("12 MG Road, Pune,"));
        // Four parts go over three lines, and here the first line takes two of them, joined with a
        // comma and a space.
        assertEquals("a, b|c|d", lines("a,b,c,d"));
        // The blank part is dropped, leaving five parts, spread as two, two and one.
        assertEquals("a, b|c, d|e", lines("a, b, ,c,d,e"));
    }

    @Test
    void isoDatesConvert() {
        String iso = "2024-03-31T20:00:00.000Z";
        String indian = DateFormatConverter.convertToIndianDate(iso);
        // 20:00 UTC plus 5 h 30 min is 01:30 on the next day; the second assert shows the instant
        // itself is unchanged.
        assertEquals("2024-04-01T01:30:00+05:30", indian);
        assertEquals(ZonedDateTime.parse(iso).toInstant(), ZonedDateTime.parse(indian).toInstant());

        // The pattern is applied to the +05:30 date, 1 April, not to the UTC date, 31 March.
        assertEquals("20240401", DateFormatConverter.convertISOToCustom(iso, "yyyyMMdd"));
        assertEquals("5-Apr-25", DateFormatConverter.convertISOToCustom("2025-04-05", "d-MMM-yy"));
        assertNull(DateFormatConverter.convertISOToCustom("05/04/2025", "yyyyMMdd"));
    }

    @Test
    void financialYearStartsFirstApril() {
        assertEquals(LocalDate.of(2023, 4, 1), OtherUtils.getFirstDateOfFinancialYear(LocalDate.of(2024, 3, 31)));
        assertEquals(LocalDate.of(2023, 4, 1), OtherUtils.getFirstDateOfFinancialYear(LocalDate.of(2024, 1, 1)));
        assertEquals(LocalDate.of(2024, 4, 1), OtherUtils.getFirstDateOfFinancialYear(LocalDate.of(2024, 4, 1)));
        assertEquals(LocalDate.of(2024, 4, 1), OtherUtils.getFirstDateOfFinancialYear(LocalDate.of(2024, 12, 31)));
    }
}
