/*
 * Holds process-wide settings and shared state as public static fields: the auth token, queue
 * connection strings and names, API base URL and paths, feature flags, and the message maps that
 * DownloadMaster.fetch refills. Nothing is synchronized, and any class may reassign a field, so a
 * later read sees the last write.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.excel.TallyLedger;
import com.TalveLia.desktopapp.excel.TallyProduct;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FAGlobal {
    /**
     * Empty means no token yet; DownloadMaster.fetch asks Token for one when it finds this empty.
     */
    public static String token = "";

    public static int distributor_id = 78642;
    public static int companyId = 10535;

    public static String queueConString_tallyListener = "DefaultEndpointsProtocol=https;AccountName=<PULL_ACCOUNT_NAME>;AccountKey=<PULL_ACCOUNT_KEY>;EndpointSuffix=core.windows.net";
    public static String queueName_tallyListener = "tallydatalistener";

    public static ArrayList<gstrInvoicesDao> gstrInvoicesDaos = new ArrayList<>();
    public static ArrayList<daoAllLedgers> daoAllLedgers = new ArrayList<>();
    public static ArrayList<String> allowedVoucherType = new ArrayList<>();
    /**
     * Double-brace initialization builds an anonymous HashMap subclass whose instance initializer
     * adds these seven pairs, each mapping a voucher type name to a snake_case name.
     */
    public static HashMap<String, String> VoucherTypeDMSNameMap = new HashMap<String, String>() {{
        put("Sales","invoice" );
        put("Sales Order","sales_order" );
        put("Purchase", "purchase_invoice");
        put("Purchase Order", "purchase_order");
        put("Credit Note", "credit_note");
        put("Debit Note", "debit_note");
        put("Receipt", "payment_collection" );
    }};

    /**
     * TOKEN_URL and VT_URL hold the same address.
     */
    public static final String TOKEN_URL = "http://localhost:8080/get_token";
    public static final String VT_URL="http://localhost:8080/get_token";

    /**
     * DownloadMaster opens the master queue with this connection string together with
     * masterQueueName.
     */
    public static String pullQueueConnectionString = "DefaultEndpointsProtocol=https;AccountName=<PULL_ACCOUNT_NAME>;AccountKey=<PULL_ACCOUNT_KEY>;EndpointSuffix=core.windows.net";
    /**
     * The transaction, alteration and master queue names begin with the same number as
     * distributor_id; each is a separate literal, so changing one changes none of the others.
     */
    public static String transactionQueueName = "78642-transaction";

    public static String alterationQueueName = "78642-alterations";

    public static String syncingType = "";

    public static String masterQueueName = "78642-master";


    public static String pushQueueConnectionString = "DefaultEndpointsProtocol=https;AccountName=<PUSH_ACCOUNT_NAME>;AccountKey=<PUSH_ACCOUNT_KEY>;EndpointSuffix=core.windows.net";

    public static String pushQueueName = "";
    public static String syncResponseQueueName = "";
    public static int time_interval = 300;

    public static boolean LOG_ENABLED = true;

    public static String domain = "https://company-site.example";
    public static boolean delete_message_after_consume = true;

    public static String haldiram_url = "https://portal-partner.example";
    public static String main_prod_url = "https://portal.example";
    /**
     * fetch builds request URLs by appending adhoc_request_url or adhoc_request_sync_mapped_url to
     * base_url, so reassigning it moves every adhoc request.
     */
    public static String base_url = main_prod_url;
    public static String adhoc_request_url = "/api/v1/tally/adhoc-data-request";
    public static String get_transaction_by_enityid_request_url = "/api/v1/tally/get-transaction-data-by-id";
    public static String adhoc_request_sync_mapped_url = "/api/v1/tally/sync-mapped-master-data"; // all in one data request
    /**
     * When true, fetch sends the single sync-mapped request and ignores type when choosing which
     * request to send.
     */
    public static boolean is_sync_mapped_url = false;

    /**
     * When true, processWarehouse prints each request XML before sending it.
     */
    public static boolean print_xml  = false;

    public static final String DOMESTIC_DEBUG = "domestic-debug";
    public static final String INTERNATIONAL_DEBUG = "international-debug";
    public static final String BETA = "beta";
    public static final String PROD = "prod";
    public static final String HSFPL = "hsfpl";
    public static final String LOCALHOST = "localhost:3000";

    /**
     * Filled by DownloadMaster.fetch: the ledger and warehouse maps are keyed by data.id and the
     * item map by data.productId. Each fetch replaces these three, while
     * warehouseMessageMap_warehouseErpid keeps growing.
     */
    public static HashMap<Integer, JSONObject> ledgerMessageMap = new HashMap<>();
    public static HashMap<Integer, JSONObject> itemMessageMap = new HashMap<>();
    public static HashMap<Integer, JSONObject> warehouseMessageMap = new HashMap<>();
    public static HashMap<String, JSONObject> warehouseMessageMap_warehouseErpid = new HashMap<>();

    public static HashMap<String, TallyLedger> ledgerTallyMap = new HashMap<>();
    public static HashMap<String, TallyProduct> stockitemTallyMap = new HashMap<>();

    public static ArrayList<String> selected_items_groups = new ArrayList<>();
    public static ArrayList<String> selected_ledgers_groups = new ArrayList<>();
    public static boolean round_off  = false;
    public static boolean separate_gst_ledger  = true;
    public static boolean item_erpid_concat  = false;
    public static boolean item_variant_concat  = false;
    public static boolean prefix_gst_ledgers  = true;
}
