package com.TalveLia.desktopapp.tally.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the LINEERROR and EXCEPTIONS parts of a Tally import reply. Both are "" when absent,
 * including for "", null or non-XML replies.
 */
public class TallyResponseXML {

    private final String lineError;
    private final String exception;

    public TallyResponseXML(String response) {
        Map<String, Object> reply = ToObject.toObject(response);
        lineError = text(ToObject.super_search(reply, "LINEERROR"));
        exception = text(ToObject.super_search(reply, "EXCEPTIONS"));
    }

    /** Several values (repeated tags) are joined with "\n". */
    private static String text(List<Object> found) {
        List<String> parts = new ArrayList<>();
        for (Object value : found) {
            if (value instanceof List) {
                ((List<?>) value).forEach(v -> parts.add(String.valueOf(v)));
            } else {
                parts.add(String.valueOf(value));
            }
        }
        return String.join("\n", parts);
    }

    /** The LINEERROR text, "" when there is none. */
    public String getLineError() {
        return lineError;
    }

    /** The EXCEPTIONS count as text, "" when absent. */
    public String getException() {
        return exception;
    }
}
