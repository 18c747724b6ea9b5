/*
 * Prints every credit ledger and then every debit ledger in the given map, one line each with its
 * name and amount. Both keys must map to a JSONArray: a missing key gives null and the loop throws
 * NullPointerException, and any other type throws ClassCastException at the cast.
 */
package com.TalveLia.desktopapp.FA;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TotalMismatchMessage {
    public static  void printMessage(Map<String , Object> value){
        JSONArray credit_ledgers = (JSONArray) value.get("credit_ledgers");
        JSONArray debit_ledgers = (JSONArray) value.get("debit_ledgers");

        for (int i = 0; i < credit_ledgers.length(); i++) {
            JSONObject credit_ledger_json = credit_ledgers.getJSONObject(i);
            String ledgerName = credit_ledger_json.getString("ledger_name");
            // getBigDecimal throws if "amount" is missing or not numeric, and that stops printing
            // the rest of the ledgers.
            BigDecimal amount = credit_ledger_json.getBigDecimal("amount");
            System.out.println("Credit Ledger - > " + ledgerName + " : " + amount);
        }

        for (int i = 0; i < debit_ledgers.length(); i++) {
            JSONObject debit_ledger_json = debit_ledgers.getJSONObject(i);
            String ledgerName = debit_ledger_json.getString("ledger_name");
            BigDecimal amount = debit_ledger_json.getBigDecimal("amount");
            System.out.println("Debit  Ledger - > " + ledgerName + " : " + amount);
        }
    }
}
