package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.dto.master.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Groups offered for the Custom Master filters. Names are lower case and sorted, because
 * UploadItems and UploadLedgers compare the ticked names with the lower-cased parent.
 */
public class TallyGroupFetch {

    /** Stock groups, the parents of stock items. */
    public static ArrayList<String> getItemGroups() {
        return groups("Live Item Group");
    }

    /** Account groups, the parents of ledgers. */
    public static ArrayList<String> getLedgerGroups() {
        return groups("Live Ledger Group");
    }

    private static ArrayList<String> groups(String report_name) {
        TreeSet<String> groups = new TreeSet<>();
        for (List<String> row : Item.rows(report_name)) {
            groups.add(row.get(0).toLowerCase());
        }
        return new ArrayList<>(groups);
    }
}
