package com.TalveLia.desktopapp.tally.dto.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ledgers (parties and others) of the selected company.
 */
public class BuyerSeller {

    /** Every ledger name as Tally spells it, in a new list the caller may add to. */
    public static ArrayList<String> getAllLedgers() {
        ArrayList<String> ledgers = new ArrayList<>();
        for (List<String> row : Item.rows("Live Ledger")) {
            ledgers.add(row.get(0));
        }
        return ledgers;
    }

    /** Ledger name -> numeric alias (the DMS party id), null when the alias is empty or not a number. */
    public static HashMap<String, Integer> getLedgerAliasMap() {
        HashMap<String, Integer> map = new HashMap<>();
        for (List<String> row : Item.rows("Live Ledger Alias")) {
            String alias = row.size() > 1 ? row.get(1) : "";
            map.put(row.get(0), alias.matches("\\d{1,9}") ? Integer.valueOf(alias) : null);
        }
        return map;
    }
}
