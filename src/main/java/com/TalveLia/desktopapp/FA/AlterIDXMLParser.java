package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** Reads the vouchers of the "Vouchers By Alter Id" collection export. */
public class AlterIDXMLParser {

    /**
     * Number, type name and alter id of each VOUCHER in the reply's COLLECTION, or null when there
     * is none. A voucher without a numeric ALTERID is skipped.
     */
    public static ArrayList<Voucher> getVoucherSummary(String xml) {
        ArrayList<Voucher> vouchers = new ArrayList<>();
        for (Object found : ToObject.super_search(ToObject.super_search(ToObject.toObject(xml), "COLLECTION"), "VOUCHER")) {
            // One voucher is a Map, several are a List of Maps.
            for (Object entry : found instanceof List ? (List<?>) found : List.of(found)) {
                if (entry instanceof Map) {
                    Map<?, ?> voucher = (Map<?, ?>) entry;
                    try {
                        vouchers.add(new Voucher(text(voucher.get("VOUCHERNUMBER")), text(voucher.get("VOUCHERTYPENAME")),
                                Integer.parseInt(text(voucher.get("ALTERID")))));
                    } catch (NumberFormatException e) {
                        System.out.println("Voucher without ALTERID skipped: " + voucher.get("VOUCHERNUMBER"));
                    }
                }
            }
        }
        return vouchers.isEmpty() ? null : vouchers;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    @Getter
    @AllArgsConstructor
    @ToString
    public static class Voucher {
        private final String voucherNumber;
        private final String voucherTypeName;
        private final int alterId;
    }
}
