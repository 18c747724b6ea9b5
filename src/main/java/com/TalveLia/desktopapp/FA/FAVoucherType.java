/*
 * Reads voucher types from the Tally "Voucher Type With Parent" report and resolves, for each
 * type, the reserved name it inherits through its parent chain. getVoucherTypesWithReservedNames
 * builds a name-to-info map, resolveReservedNames walks each entry up that map through
 * findReservedNameInHierarchy, and getCompleteVoucherTypeReservedNames chains the two.
 * with_parents issues the same report request but keeps only name-to-parent pairs.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FAVoucherType {

    /**
     * Holds one report row: the type's name, its parent type name and its reserved name. Parent
     * and reserved name are null when the row lacks those columns.
     */
    public static class VoucherTypeInfo {
        private String name;
        private String parent;
        private String reservedName;

        public VoucherTypeInfo(String name, String parent, String reservedName) {
            this.name = name;
            this.parent = parent;
            this.reservedName = reservedName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getReservedName() {
            return reservedName;
        }

        public void setReservedName(String reservedName) {
            this.reservedName = reservedName;
        }

        @Override
        public String toString() {
            return "VoucherTypeInfo{" +
                    "name='" + name + '\'' +
                    ", parent='" + parent + '\'' +
                    ", reservedName='" + reservedName + '\'' +
                    '}';
        }
    }

    /**
     * Returns a map from type name to parent name. Rows that are not LinkedLists are skipped, rows
     * with a single value get no entry, and a name repeated in a later row overwrites the earlier
     * parent. Values are cast to String, so a non-string column throws ClassCastException.
     */
    public static HashMap<String, String> with_parents() {
        HashMap<String, String> vch_type_parent_map = new HashMap<>();

        String xmlString = new RequestXMLServiceImpl().get("Voucher Type With Parent", new XMLParam());
        String tResponse = TallyIOUtils.getTallyResponseAsString(xmlString);

        List<Object> vch_type_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(tResponse), "RESULTDATA"), "COL");
        for (Object selected_col_values : vch_type_cols_values) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String type = (String) values.get(0);
                if (values.size() > 1) {
                    String parent = (String) values.get(1);
                    vch_type_parent_map.put(type, parent);
                }
            }
        }

        return vch_type_parent_map;
    }

    public static HashMap<String, VoucherTypeInfo> getVoucherTypesWithReservedNames() {
        HashMap<String, VoucherTypeInfo> voucherTypeMap = new HashMap<>();

        String xmlString = new RequestXMLServiceImpl().get("Voucher Type With Parent", new XMLParam());
        String tResponse = TallyIOUtils.getTallyResponseAsString(xmlString);

        List<Object> vch_type_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(tResponse), "RESULTDATA"), "COL");

        for (Object selected_col_values : vch_type_cols_values) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String name = (String) values.get(0);
                // Missing columns become null instead of being skipped, so every LinkedList row
                // gets an entry, even one holding just a name.
                String parent = values.size() > 1 ? (String) values.get(1) : null;
                String reservedName = values.size() > 2 ? (String) values.get(2) : null;

                voucherTypeMap.put(name, new VoucherTypeInfo(name, parent, reservedName));
            }
        }

        return voucherTypeMap;
    }

    /**
     * Keeps only types whose resolved name is non-blank, so a type with no reserved name anywhere
     * up its chain is absent from the result rather than mapped to null.
     */
    public static HashMap<String, String> resolveReservedNames(HashMap<String, VoucherTypeInfo> voucherTypeMap) {
        HashMap<String, String> resolvedReservedNames = new HashMap<>();

        for (String voucherTypeName : voucherTypeMap.keySet()) {
            String resolvedReservedName = findReservedNameInHierarchy(voucherTypeName, voucherTypeMap);
            if (resolvedReservedName != null && !resolvedReservedName.trim().isEmpty()) {
                resolvedReservedNames.put(voucherTypeName, resolvedReservedName);
            }
        }

        return resolvedReservedNames;
    }

    /**
     * Recursive walk: a blank or whitespace-only reserved name counts as absent and the parent is
     * tried next. For example, "Sales GST" with reserved "" and parent "Sales", plus "Sales" with
     * reserved "Sales", resolve to "Sales". A parent missing from the map ends the walk with null.
     * Parent chains must not loop, since a cycle with no reserved name recurses until the stack
     * overflows.
     */
    private static String findReservedNameInHierarchy(String voucherTypeName, HashMap<String, VoucherTypeInfo> voucherTypeMap) {
        VoucherTypeInfo currentType = voucherTypeMap.get(voucherTypeName);
        if (currentType == null) {
            return null;
        }

        if (currentType.getReservedName() != null && !currentType.getReservedName().trim().isEmpty()) {
            return currentType.getReservedName();
        }

        if (currentType.getParent() != null && !currentType.getParent().trim().isEmpty()) {
            return findReservedNameInHierarchy(currentType.getParent(), voucherTypeMap);
        }

        return null;
    }

    public static HashMap<String, String> getCompleteVoucherTypeReservedNames() {
        HashMap<String, VoucherTypeInfo> voucherTypeMap = getVoucherTypesWithReservedNames();
        return resolveReservedNames(voucherTypeMap);
    }

    public static void printHierarchy(HashMap<String, VoucherTypeInfo> voucherTypeMap) {
        System.out.println("=== Voucher Type Hierarchy ===");
        for (VoucherTypeInfo info : voucherTypeMap.values()) {
            System.out.println(info);
        }
        System.out.println("===============================");
    }

    public static void main(String[] args) {
        with_parents();

        try {
            // Get voucher types with their parent and reserved name information
            HashMap<String, VoucherTypeInfo> voucherTypeMap = getVoucherTypesWithReservedNames();

            // Resolve reserved names through hierarchy
            HashMap<String, String> resolvedReservedNames = resolveReservedNames(voucherTypeMap);

            // Reports each type that resolveReservedNames left out; the header is printed again
            // for every such type.
            for (String voucherType : voucherTypeMap.keySet()) {
                if (!resolvedReservedNames.containsKey(voucherType)) {
                    System.out.println("\n=== Missing Reserved Names ===");
                    System.out.println("No reserved name found for voucher type: " + voucherType);
                }
            }

        } catch (Exception e) {
            System.err.println("Error processing voucher types: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
