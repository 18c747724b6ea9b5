package com.TalveLia.desktopapp.tally.dto.master;

import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Voucher types of the selected company.
 */
public class VoucherType {

    /** The types DownloadVoucher posts into (Tally matches names ignoring case). */
    static final String[] USED = {"Sales", "Sales Order", "Credit Note", "Debit Note", "Purchase", "Receipt"};

    /**
     * Creates any used type the company lacks, as the reserved type of that name (a reserved name
     * also ends FAVoucherType's walk up the parents, which would loop on parent = name). Does
     * nothing when Tally lists no types (e.g. it is not running); errors are only printed.
     */
    public static void fetchAndUpdateVoucherTypes() {
        try {
            List<List<String>> rows = Item.rows("Live Voucher Type");
            if (rows.isEmpty()) {
                System.out.println("No voucher types read from Tally");
                return;
            }
            for (String type : USED) {
                if (rows.stream().noneMatch(row -> row.get(0).equalsIgnoreCase(type))) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("name", type);
                    param.put("parent", type);
                    param.put("reserved_name", type);
                    System.out.println("Create voucher type " + type + ": " + TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("add_new_voucher_type", param)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
