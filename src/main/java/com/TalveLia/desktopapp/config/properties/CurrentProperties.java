package com.TalveLia.desktopapp.config.properties;

import java.time.LocalDate;

/**
 * Process-wide run settings. Settings.setSettings() loads the connection values; the Dashboard sets
 * the company, the dates and the sync flags before each run.
 */
public class CurrentProperties {
    public static String selected_company = "";
    /** "on" prints every rendered request XML. */
    public static String logxml = "off";
    public static boolean is_tally_educational = false;
    public static boolean is_demo_version = false;
    /** true deletes and posts again every voucher. */
    public static boolean force_alter_voucher = false;
    /** true posts nothing (several vouchers per TALLYMESSAGE is not used). */
    public static boolean multiple_tallymessage = false;
    /** true names GST ledgers with Input/Output prefixes. */
    public static boolean prefix_input_output = false;
    /** true joins lines of a Tally reply with "\n". */
    public static boolean export_append_newline = false;
    public static String map_url = "";

    public static LocalDate from_date_localdate;
    public static LocalDate to_date_localdate;
    /** yyyy/M/d */
    public static String from_date = "";
    public static String to_date = "";
    /** yyyyMMdd */
    public static String from_date_tallyformat = "";
    public static String to_date_tallyformat = "";

    public static String masters = "off";
    public static String sales_vouchers = "off";
    public static String sales_return = "off";
    public static String sales_rate_difference_gain = "off";
    public static String purchase_vouchers = "off";
    public static String purchase_return = "off";
    public static String purchase_rate_difference_gain = "off";
    public static String debit_note = "off";
    public static String credit_note = "off";
    public static String payment = "off";
    public static String receipt = "off";
    public static String contra = "off";
    public static String journal_voucher = "off";
    public static String payroll_voucher = "off";
    public static String e_invoice = "off";
    public static String sales_and_purchase = "off";
    public static String wholesale = "off";
    public static String wholesale_return = "off";

    /** State of the selected company; null until UploadVoucher looks it up. */
    public static String company_state;

    public static String tally_ip = "localhost";
    public static String tally_port = "9000";
    /** Port of the local token server. */
    public static String vt_port = "8080";
    /** Highest voucher ALTERID already uploaded. */
    public static int vch_alter_id = 0;
}
