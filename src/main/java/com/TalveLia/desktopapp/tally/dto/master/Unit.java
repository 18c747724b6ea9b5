package com.TalveLia.desktopapp.tally.dto.master;

import com.TalveLia.desktopapp.Main;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Units of measure of the selected company.
 */
public class Unit {

    /** Each unit name as Tally spells it and in lower case (callers probe both ways). */
    public static ArrayList<String> getAllUnits() {
        ArrayList<String> units = new ArrayList<>();
        for (List<String> row : Item.rows("Live Unit")) {
            units.add(row.get(0));
            units.add(row.get(0).toLowerCase());
        }
        return units;
    }

    /** Creates a simple unit and records it in Main.unit_al; a refusal (e.g. it already exists) is printed. */
    public static void addUnit(String name) {
        HashMap<String, String> unit = new HashMap<>();
        unit.put("name", name);
        String response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("add_new_unit", unit));
        if (!response.contains("<CREATED>1</CREATED>")) {
            System.out.println("Unit not created: " + name + " " + response);
        }
        Main.unit_al.add(name.toLowerCase());
    }
}
