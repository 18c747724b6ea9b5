/*
 * Builds the in-memory ledger list from two report requests and answers lookups against it.
 * fetch() turns each COL row of the "ledger_primary_group" response into a daoAllLedgers entry,
 * then fills in GST numbers from the "ledger_gst_number" response by matching ledger names. It
 * then replaces FAGlobal.daoAllLedgers with the new list. The static lookups scan whatever list
 * fetch() last stored, so they only see ledgers after fetch() has run.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FetchLedgerPrimaryGroup {

    public void fetch() {

        String primary_group_response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("ledger_primary_group", new XMLParam()));
        // Each COL row is a LinkedList: position 0 is the ledger name and 1 is the primary group,
        // and positions 2 to 4 are optional.
        List<Object> ledger_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(primary_group_response), "RESULTDATA"), "COL");

        ArrayList<daoAllLedgers> daoAllLedgers_al = new ArrayList<daoAllLedgers>();

        for (int i = 0; i < ledger_cols_values.size(); i++) {

            daoAllLedgers ledger_entry = new daoAllLedgers();
            LinkedList ledger = (LinkedList) ledger_cols_values.get(i);
            ledger_entry.setName(ledger.get(0).toString());
            ledger_entry.setPrimary_group(ledger.get(1).toString());
            // Short rows leave the later fields unset; a 3-value row, for example, sets the tax
            // type but no duty head or rate.
            if (ledger.size() > 2)
                ledger_entry.setTax_type(ledger.get(2).toString());
            if (ledger.size() > 3)
                ledger_entry.setGst_duty_head(ledger.get(3).toString());
            if (ledger.size() > 4)
                ledger_entry.setRate_of_tax(ledger.get(4).toString());

            daoAllLedgers_al.add(ledger_entry);
        }


        String ledger_gstno_response = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("ledger_gst_number", new XMLParam()));
        List<Object> ledgergst_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(ledger_gstno_response), "RESULTDATA"), "COL");

        // Only this second response is null-checked.
        if (ledgergst_cols_values != null) {
            for (int i = 0; i < ledgergst_cols_values.size(); i++) {

                LinkedList record = (LinkedList) ledgergst_cols_values.get(i);
                // Only rows of exactly two values, a name and a GST number, are used.
                if (record.size() != 2)
                    continue;
                String ledgename = record.get(0).toString();

                // Every entry with an equal name gets the number, so duplicate ledger names are
                // all updated.
                for (int j = 0; j < daoAllLedgers_al.size(); j++) {
                    if (ledgename.equals(daoAllLedgers_al.get(j).getName())) {
                        daoAllLedgers_al.get(j).setGst_number(record.get(1).toString());
                    }
                }
            }
        }


        // The shared list is swapped in only once fully built, so lookups keep the previous list
        // until then.
        FAGlobal.daoAllLedgers = daoAllLedgers_al;
    }

    /**
     * Returns the primary group of the first entry whose name equals the argument, or "" when none
     * matches.
     */
    public static String getPrimaryGroup(String ledger) {

        for (int i = 0; i < FAGlobal.daoAllLedgers.size(); i++) {
            if (ledger.equals(FAGlobal.daoAllLedgers.get(i).getName()))
                return FAGlobal.daoAllLedgers.get(i).getPrimary_group();
        }
        return "";
    }

    public static String getRateOfTax(String ledger) {

        for (int i = 0; i < FAGlobal.daoAllLedgers.size(); i++) {
            if (ledger.equals(FAGlobal.daoAllLedgers.get(i).getName()))
                return FAGlobal.daoAllLedgers.get(i).getRate_of_tax();
        }
        // "0" is returned when no ledger matches.
        return "0";
    }
}
