/*
 * Holds one JSON object for an e-invoice voucher and lets callers read or replace it; the
 * constructor and setter store the reference they receive.
 */
package com.TalveLia.desktopapp.tally.dto.payroll;

import org.json.JSONObject;

public class EinvoiceVoucher {

    JSONObject einvoiceJSONObject;

    public EinvoiceVoucher (JSONObject einvoiceJSONObject) {
        this.einvoiceJSONObject = einvoiceJSONObject;
    }

    public JSONObject getEinvoiceJSONObject() {
        return einvoiceJSONObject;
    }

    public void setEinvoiceJSONObject(JSONObject einvoiceJSONObject) {
        this.einvoiceJSONObject = einvoiceJSONObject;
    }
}
