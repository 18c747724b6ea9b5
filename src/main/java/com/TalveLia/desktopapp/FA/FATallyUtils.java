package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;

import java.util.HashMap;

public class FATallyUtils {
    /**
     * The GUID is read as the text between the last two double quotes in Tally's response. With
     * fewer than two quotes, the method logs the response and returns "".
     */
    public static String getGUID(String table_name, String name) {
        HashMap<String, String> guid_params = new HashMap<String, String>() {{
            put("formattype", "ASCII");
            put("table_name", table_name);
            put("name", name);
        }};
        String requestxml = new RequestXMLServiceImpl().get("GUID", guid_params);
        String response = TallyIOUtils.getTallyResponseAsString(requestxml);
        String result = extractStringBetweenLastQuotes(response);
        if (result != null) {
            return result;
        } else {
            System.out.println("Unable to extract GUID from response: " + response);
            return "";
        }
    }

    /**
     * Example: for x "a" "b" this returns b. Adjacent quotes return "". A null input throws
     * NullPointerException.
     */
    private static String extractStringBetweenLastQuotes(String input) {
        // Find the index of the last double quote
        int lastIndex = input.lastIndexOf("\"");
        if (lastIndex == -1) {
            return null; // No quotes found
        }
        // Find the index of the second last double quote
        int secondLastIndex = input.lastIndexOf("\"", lastIndex - 1);
        if (secondLastIndex == -1) {
            return null; // Only one quote found
        }
        // Return the substring between the last and second last quotes
        return input.substring(secondLastIndex + 1, lastIndex);
    }
}
