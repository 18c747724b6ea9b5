package com.TalveLia.desktopapp.tally.utils;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class TallyCompanyUtils {

    /** Names of the companies open in Tally, as Tally spells them; empty when Tally is not reached. */
    public static String[] getCompanies() {
        String response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Company", new XMLParam()));
        List<String> companies = new ArrayList<>();
        for (Object row : ToObject.super_search(ToObject.super_search(ToObject.toObject(response), "RESULTDATA"), "COL")) {
            // A row is one COL (a String); a row with more columns gives its first.
            Object name = row instanceof List ? ((List<?>) row).get(0) : row;
            if (!name.toString().isEmpty()) {
                companies.add(name.toString());
            }
        }
        return companies.toArray(new String[0]);
    }
}
