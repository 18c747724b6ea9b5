package com.TalveLia.desktopapp.tally.dto.master;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Godowns (warehouses) of the selected company.
 */
public class Godown {

    /**
     * Godown name -> alias (the DMS warehouseErpId), "" when it has none. Names and alias are the
     * first and second NAME of the godown's LANGUAGENAME.LIST.
     */
    public static HashMap<String, String> getGodownAliasMap() {
        HashMap<String, String> map = new HashMap<>();
        String reply = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Godown Alias", new XMLParam()));
        List<Object> found = ToObject.super_search(ToObject.super_search(ToObject.toObject(reply), "COLLECTION"), "GODOWN");
        if (found.isEmpty()) {
            return map;
        }
        // Several godowns come as one list, a single one as a map.
        List<Object> godowns = found.get(0) instanceof List ? (List<Object>) found.get(0) : List.of(found.get(0));
        for (Object godown : godowns) {
            if (godown instanceof Map) {
                List<Object> names = ToObject.hashMapper_search_map((Map<String, Object>) godown, "NAME", new ArrayList<>());
                if (names.isEmpty()) {
                    continue;
                }
                if (names.get(0) instanceof List) {
                    List<Object> list = (List<Object>) names.get(0);
                    map.put(list.get(0).toString(), list.get(1).toString());
                } else {
                    map.put(names.get(0).toString(), "");
                }
            }
        }
        return map;
    }
}
