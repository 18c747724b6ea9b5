/*
 * Reads Tally's licence report and copies it into a LicenseInfo by reflection. The request XML
 * comes from RequestXMLServiceImpl and is posted by TallyIOUtils, ToObject parses the reply, and
 * the first LICENSEINFO map's tags are matched against the fields LicenseInfo declares.
 */
package com.TalveLia.desktopapp.tally.utils;

import com.TalveLia.desktopapp.tally.dto.LicenseInfo;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TallyLicenseInfo {

    /**
     * Asks Tally for its licence information (template "LIC") and fills a LicenseInfo from the
     * LICENSEINFO block: each tag fills the field of the same name, ignoring case and "_" (DATAPATH
     * -> dataPath). Flags are Yes/No, dates yyyyMMdd. Returns null when there is no such block.
     */
    public static LicenseInfo get() {
        String response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("LIC", new XMLParam()));
        // super_search finds LICENSEINFO at any depth and only the first match is used; a
        // LICENSEINFO holding only text is a String, not a Map, so it also gives null.
        List<Object> found = ToObject.super_search(ToObject.toObject(response), "LICENSEINFO");
        if (found.isEmpty() || !(found.get(0) instanceof Map)) {
            return null;
        }
        // Tag keys lose "_" and are upper-cased, so DATA_PATH and DataPath both become DATAPATH
        // and match the field dataPath once its name is upper-cased; if two tags end up with the
        // same key, the later one in the document wins.
        Map<String, Object> tags = new HashMap<>();
        ((Map<String, Object>) found.get(0)).forEach((tag, value) -> tags.put(tag.replace("_", "").toUpperCase(), value));
        LicenseInfo info = new LicenseInfo();
        for (Field field : LicenseInfo.class.getDeclaredFields()) {
            Object value = tags.get(field.getName().toUpperCase());
            // Repeated tags (LinkedLists), nested blocks (Maps) and empty texts are skipped, so
            // such a field keeps its LicenseInfo default.
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                continue;
            }
            String text = (String) value;
            try {
                field.setAccessible(true);
                if (field.getType() == String.class) {
                    field.set(info, text);
                } else if (field.getType() == Integer.class) {
                    field.set(info, Integer.valueOf(text));
                } else if (field.getType() == Boolean.class) {
                    // Any other text, such as "No", gives false.
                    field.set(info, text.equalsIgnoreCase("Yes") || text.equalsIgnoreCase("true"));
                } else if (field.getType() == LocalDate.class) {
                    // BASIC_ISO_DATE reads yyyyMMdd, e.g. "20240401" becomes 2024-04-01.
                    field.set(info, LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE));
                }
            } catch (Exception e) {
                // A bad number or date leaves only this field unset; the loop goes on with the
                // rest, and fields of other types are never touched.
                System.out.println("LICENSEINFO " + field.getName() + ": " + e.getMessage());
            }
        }
        return info;
    }
}
