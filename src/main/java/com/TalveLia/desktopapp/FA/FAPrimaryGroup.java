/*
 * Loads each ledger row from the Tally "ledger_primary_group" report into a shared static list and
 * answers lookups against it by ledger name. fetch must run before getPrimaryGroup or getRateOfTax
 * can return anything but their defaults, because both scan the list that fetch replaces, and
 * until then that list is empty.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FAPrimaryGroup {
    public static void fetch() {

        String xmlString = new RequestXMLServiceImpl().get("ledger_primary_group", new XMLParam());
        String primary_group_response = TallyIOUtils.getTallyResponseAsString(xmlString);

        // Each COL entry under RESULTDATA is one ledger row, held as a LinkedList of column
        // values: name, primary group, then optional tax type, GST duty head and rate of tax.
        List<Object> ledger_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(primary_group_response), "RESULTDATA"), "COL");
        ArrayList<daoAllLedgers> daoAllLedgers_al = new ArrayList<>();

        for (int i = 0; i < ledger_cols_values.size(); i++) {
            daoAllLedgers ledger_entry = new daoAllLedgers();
            LinkedList ledger = (LinkedList) ledger_cols_values.get(i);//leder,primary_group

            ledger_entry.setName(ledger.get(0).toString());
            ledger_entry.setPrimary_group(ledger.get(1).toString());
            // Columns past the second are optional, so these size checks leave the remaining
            // fields unset on short rows; for example, a two-value row sets only name and primary
            // group.
            if (ledger.size() > 2) {
                ledger_entry.setTax_type(ledger.get(2).toString());
            }
            if (ledger.size() > 3) {
                ledger_entry.setGst_duty_head(ledger.get(3).toString());
            }
            if (ledger.size() > 4) {
                ledger_entry.setRate_of_tax(ledger.get(4).toString());
            }
            daoAllLedgers_al.add(ledger_entry);
        }
        // The finished list replaces the shared one in a single assignment rather than being
        // filled in place.
        daoAllLedgers = daoAllLedgers_al;

    }

    public static ArrayList<daoAllLedgers> daoAllLedgers = new ArrayList<>();

    /**
     * Linear scan by exact, case-sensitive name where the first match wins, and "" comes back when
     * no ledger matches.
     */
    public static String getPrimaryGroup(String ledger) {
        for (int i = 0; i < daoAllLedgers.size(); i++) {
            if (ledger.equals(daoAllLedgers.get(i).getName())) {
                return daoAllLedgers.get(i).getPrimary_group();
            }
        }
        return "";
    }
    /**
     * Same scan as getPrimaryGroup but falls back to "0"; a matched ledger returns its stored
     * rate, which fetch sets only for rows with a fifth column.
     */
    public static String getRateOfTax(String ledger) {
        for (int i = 0; i < daoAllLedgers.size(); i++) {
            if (ledger.equals(daoAllLedgers.get(i).getName())) {
                return daoAllLedgers.get(i).getRate_of_tax();
            }
        }
        return "0";
    }

    public static void main(String[] args) {
        getPrimaryGroup("");

    }
}
