/*
 * Builds display text for an item's four discounts, in the fixed order primary, secondary, trade
 * and cash. getDescriptions reads a percent and a value for each kind from the JSONObject and
 * passes them to addDiscountDescription, which appends one map per kind. The list therefore always
 * has four entries whose positions match the discount kinds. getBigDecimal throws JSONException
 * when a key is missing or not numeric.
 */
package com.TalveLia.desktopapp.FA;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class ItemDescription {

    public static LinkedList<HashMap<String, String>> getDescriptions(JSONObject item) {
        LinkedList<HashMap<String, String>> descriptions = new LinkedList<>();


        // Primary Discount
        BigDecimal primaryDiscountPercent = item.getBigDecimal("primaryDiscountPercent");
        BigDecimal primaryDiscountValue = item.getBigDecimal("primaryDiscountValue");
        addDiscountDescription(descriptions, primaryDiscountPercent, primaryDiscountValue, "Primary");

        // Secondary Discount
        BigDecimal secondaryDiscountPercent = item.getBigDecimal("secondaryDiscountPercent");
        BigDecimal secondaryDiscountValue = item.getBigDecimal("secondaryDiscountValue");
        addDiscountDescription(descriptions, secondaryDiscountPercent, secondaryDiscountValue, "Secondary");

        // Trade Discount
        BigDecimal tradeDiscountPercent = item.getBigDecimal("tradeDiscountPercent");
        BigDecimal tradeDiscountValue = item.getBigDecimal("tradeDiscountValue");
        addDiscountDescription(descriptions, tradeDiscountPercent, tradeDiscountValue, "Trade");

        // Cash Discount
        BigDecimal cashDiscountPercent = item.getBigDecimal("cashDiscountPercent");
        BigDecimal cashDiscountValue = item.getBigDecimal("cashDiscountValue");
        addDiscountDescription(descriptions, cashDiscountPercent, cashDiscountValue, "Cash");

        return descriptions;
    }

    /**
     * The percent takes precedence when it is positive. For example, percent 5 with value 50 gives
     * "Primary Discount: 5% (50)", while percent 0 with value 50 gives "Trade Discount: 50". When
     * neither is positive, an empty map is still added, which keeps the list length at four.
     */
    private static void addDiscountDescription(LinkedList<HashMap<String, String>> descriptions,
                                               BigDecimal discountPercent,
                                               BigDecimal discountValue,
                                               String discountType) {
        HashMap<String, String> description = new HashMap<>();
        if (discountPercent.compareTo(BigDecimal.ZERO) > 0) {
            // %% in the format string prints a literal percent sign.
            description.put("desc", String.format("%s Discount: %s%% (%s)", discountType, discountPercent, discountValue));
        } else if (discountValue.compareTo(BigDecimal.ZERO) > 0) {
            description.put("desc", String.format("%s Discount: %s", discountType, discountValue));
        }
        descriptions.add(description);
    }
}
