package com.TalveLia.desktopapp.tally.utils;

import java.util.Map;

public class TallyResponseUtils {

    /**
     * Prints the details of a refused voucher import (its type, number and Tally's line error) and
     * hands Tally's reply back unchanged, so a voucher whose number already exists stays as it is.
     */
    public static String detail_response(Map<String, Object> value, String response, String requestXml) {
        System.out.println("Tally error for " + value.get("voucher_type") + " " + value.get("invoice_no") + ": "
                + new TallyResponseXML(response).getLineError());
        return response;
    }
}
