package com.TalveLia.desktopapp.tally.dto.master;

import com.TalveLia.desktopapp.Main;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stock items of the selected company. Each getter asks Tally afresh; when Tally does not answer
 * the result is empty.
 */
public class Item {

    /**
     * The rows of a row report ("Live ..." names), each as its columns' text; a one-column row is
     * a one-element list.
     */
    public static List<List<String>> rows(String report_name) {
        String reply = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get(report_name, new XMLParam()));
        List<List<String>> rows = new ArrayList<>();
        for (Object row : ToObject.super_search(ToObject.super_search(ToObject.toObject(reply), "RESULTDATA"), "COL")) {
            rows.add(row instanceof List ? (List<String>) row : List.of(row.toString()));
        }
        return rows;
    }

    /** Item names in lower case, as Main looks them up. */
    public static ArrayList<String> getAllItems() {
        ArrayList<String> items = new ArrayList<>();
        for (List<String> row : rows("Live Item Name")) {
            items.add(row.get(0).toLowerCase());
        }
        return items;
    }

    /** Numeric alias (the DMS productId) -> item name; items without one are left out. */
    public static HashMap<Integer, String> getAllItemsAlias() {
        HashMap<Integer, String> map = new HashMap<>();
        getItemAliasMap().forEach((name, alias) -> {
            if (alias.matches("\\d{1,9}")) {
                map.put(Integer.valueOf(alias), name);
            }
        });
        return map;
    }

    /** Item name -> alias text, "" when the item has none. */
    public static HashMap<String, String> getItemAliasMap() {
        HashMap<String, String> map = new HashMap<>();
        for (List<String> row : rows("Live Item Alias")) {
            map.put(row.get(0), row.size() > 1 ? row.get(1) : "");
        }
        return map;
    }

    /** GUID -> item name (keyed by GUID, like DownloadMaster's item_guid_map). */
    public static HashMap<String, String> getItemGuidMap() {
        return getGuidItemMap();
    }

    /** GUID -> item name; the GUID is what the DMS keeps as externalSourceId. */
    public static HashMap<String, String> getGuidItemMap() {
        HashMap<String, String> map = new HashMap<>();
        for (List<String> row : rows("Live Item Guid")) {
            if (row.size() > 1) {
                map.put(row.get(1), row.get(0));
            }
        }
        return map;
    }

    /**
     * Creates the item with its unit, HSN, IGST rate and the productId as alias ("" values are
     * left out), and records it in Main.item_al. A refusal is printed.
     */
    public static void addItem(String name, String uom, String hsn, String igst, String productId) {
        HashMap<String, String> item = new HashMap<>();
        item.put("Description", name);
        item.put("unit", uom);
        item.put("hsn", hsn);
        item.put("igst", igst);
        item.put("alias_1", productId);
        String response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("add_new_item", item));
        if (!response.contains("<CREATED>1</CREATED>")) {
            System.out.println("Item not created: " + name + " " + response);
        }
        Main.item_al.add(name.toLowerCase());
    }
}
