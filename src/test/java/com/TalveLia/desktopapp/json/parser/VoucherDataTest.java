/*
 * Checks that VoucherExtractor turns a receipt's JSON into a Voucher and refuses it when
 * voucher_number is missing, and that gstrInvoicesDao sums its ledger amounts by ledger name.
 */
package com.TalveLia.desktopapp.json.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.TalveLia.desktopapp.FA.gstrInvoicesDao;
import com.TalveLia.desktopapp.json.utils.MissingJsonFieldException;
import com.TalveLia.desktopapp.models.Voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Receipt conversion and the upload totals of a Tally voucher. */
class VoucherDataTest {

    @Test
    void receiptDateAndSignsAndMissingField() throws Exception {
        // Written in org.json's lenient syntax, with unquoted keys and single quotes; the credit
        // amount is a number and the debit amount a string.
        JSONObject json = new JSONObject("{date:'2024-04-05T10:00:00.000Z', voucher_number:'R1', voucher_type:'Receipt',"
                + "credit_ledgers:[{ledger_name:'Buyer', is_party_ledger:true, amount:500.50}],"
                + "debit_ledgers:[{ledger_name:'Cash', amount:'-500.50'}]}");
        Voucher voucher = VoucherExtractor.extractTransaction(json);
        assertEquals("20240405", voucher.getDate());
        assertEquals("Buyer", voucher.getParty_ledger_name());
        assertEquals("No", voucher.getLedgers().get(0).getIs_deemed_positive());
        assertEquals("Yes", voucher.getLedgers().get(1).getIs_deemed_positive());
        json.remove("voucher_number");
        assertThrows(MissingJsonFieldException.class, () -> VoucherExtractor.extractTransaction(json));
    }

    @Test
    void invoiceTotalsByLedger() {
        gstrInvoicesDao invoice = new gstrInvoicesDao();
        invoice.setLedger_amount_map(new HashMap<>(Map.of("Party", "1180.00", "CGST 9%", "90.00", "SGST 9%", "90.00", "Discount", "10.50")));
        // Only listed ledgers that are present in the map count, so IGST 18% adds nothing: 90.00 +
        // 90.00 = 180.00. BigDecimal equality also requires the two-decimal scale.
        assertEquals(new BigDecimal("180.00"), invoice.getTotalTaxAmount(new ArrayList<>(List.of("CGST 9%", "SGST 9%", "IGST 18%"))));
        assertEquals(new BigDecimal("10.50"), invoice.getTotalDiscountAmount(new ArrayList<>(List.of("Discount"))));
        // A ledger absent from the map gives BigDecimal.ZERO rather than null.
        assertEquals(BigDecimal.ZERO, invoice.getAmountByLedgerName("tcsValue"));
        assertEquals("Party", invoice.getLedgerWithProperAlias(new HashMap<>(Map.of("Party", 42, "Discount", 0))));
    }
}
