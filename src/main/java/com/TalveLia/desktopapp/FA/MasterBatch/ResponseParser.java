package com.TalveLia.desktopapp.FA.MasterBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the counters of a Tally import reply. */
public class ResponseParser {

    /** CREATED, ALTERED, ERRORS and IGNORED, each 0 when the reply lacks it. */
    public Map<String, Integer> parseResponse(String reply) {
        Map<String, Integer> counts = new HashMap<>();
        for (String key : new String[]{"CREATED", "ALTERED", "ERRORS", "IGNORED"}) {
            Matcher matcher = Pattern.compile("<" + key + ">\\s*(\\d+)\\s*</" + key + ">").matcher(reply == null ? "" : reply);
            counts.put(key, matcher.find() ? Integer.parseInt(matcher.group(1)) : 0);
        }
        return counts;
    }
}
