package com.TalveLia.desktopapp.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An accounting voucher (a Receipt) as rendered by the add_new_transaction_voucher template. Dates
 * are yyyyMMdd; amounts are signed text, negative for debits.
 */
@Data
public class Voucher {
    private String company_name;
    private String voucher_type;
    private String voucher_number;
    private String date;
    private String party_ledger_name;
    private String narration;
    private List<LedgerEntry> ledgers = new ArrayList<>();

    /** One ledger line; is_deemed_positive and is_party_ledger are "Yes" or "No". */
    @Data
    public static class LedgerEntry {
        private String ledger_name;
        private String amount;
        private String is_deemed_positive;
        private String is_party_ledger;
        private List<BillAllocation> bill_allocations = new ArrayList<>();
        private List<BankAllocation> bank_allocations = new ArrayList<>();
    }

    @Data
    public static class BillAllocation {
        private String bill_type;
        private String bill_name;
        private String amount;
    }

    @Data
    public static class BankAllocation {
        private String transaction_type;
        private String instrument_date;
        private String instrument_number;
        private String bank_name;
        private String payment_favouring;
        private String bank_party_name;
        private String amount;
    }
}
