/*
 * Pulls sales, purchase, credit and debit note and payment-collection transactions, one message at
 * a time from an Azure storage queue or in bulk for the configured date range, and turns each into
 * a voucher JSON handed to Main for posting. fetch fills the shared ledger, item, alias and unit
 * caches in Main before the first transaction. It then passes each envelope of entityType,
 * dataType and data to processVchJSON, which normalises the type name and calls generateTallyJSON.
 * That method unwraps note payloads, resolves party and godown aliases, and builds the debit and
 * credit ledger arrays, tax totals and party details. extractItems converts each line item and
 * derives its GST labels, while the getter helpers read loosely typed JSON values with zero or
 * empty defaults. Payment collections end in Main.process_transaction and the other built vouchers
 * in Main.process_sales_and_purchase_new2.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.Main;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.config.properties.ProfileProperties;
import com.TalveLia.desktopapp.tally.dto.master.BuyerSeller;
import com.TalveLia.desktopapp.tally.dto.master.Godown;
import com.TalveLia.desktopapp.tally.dto.master.Item;
import com.TalveLia.desktopapp.tally.dto.master.Unit;
import com.TalveLia.desktopapp.tally.dto.master.VoucherType;
import com.TalveLia.desktopapp.utils.DateFormatConverter;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.azure.storage.queue.models.QueueProperties;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; every cache it reads or fills lives in Main, so two
 * calls share whatever an earlier call loaded.
 */
public class DownloadVoucher {

    
    /**
     * With adhoc_request false the transaction queue is drained, and with it true each entity type
     * in entity_type_al is requested for the date range held in CurrentProperties. entity_type_al
     * is read only on the date-range path. Both paths end in processVchJSON, one envelope at a
     * time, and the ledger list is loaded here before the two fixed ledger names are registered
     * with Main.
     */
    public static void fetch(ArrayList<String> entity_type_al, boolean adhoc_request) {
        
        if (Main.ledger_al.isEmpty()) {
            Main.ledger_al = BuyerSeller.getAllLedgers();
        }
        // Registers the Sales ledger under Sales Accounts and the Purchase ledger under Purchase
        // Accounts, the same names and groups that generateTallyJSON writes as the fixed
        // sales-side credit ledger and purchase-side debit ledger.
        Main.addLedger("Sales", "Sales Accounts");
        Main.addLedger("Purchase", "Purchase Accounts");

        if (!adhoc_request) {

            // Voucher types are refreshed on both paths before any transaction is turned into a
            // voucher.
            VoucherType.fetchAndUpdateVoucherTypes();
            
            String connectionString = FAGlobal.pullQueueConnectionString;

            String queueName = FAGlobal.transactionQueueName;

            // A new queue client is built on each call from the connection string and queue name
            // held in FAGlobal.
            QueueClient queueClient = new QueueClientBuilder().connectionString(connectionString).queueName(queueName).buildClient();

            QueueProperties properties = queueClient.getProperties();
            // The count is approximate and taken once as a snapshot. totalMessages keeps the
            // starting figure for the progress line, while messageCount is decremented as messages
            // are processed and stops the loop when it reaches zero.
            int messageCount = properties.getApproximateMessagesCount();
            int totalMessages = messageCount;
            System.out.println("Number of messages in the queue: " + messageCount);
            // As in the date-range path, the caches are loaded only when there is something to post.
            if (messageCount > 0) {
                loadMasters();
            }

            int counter = 0;
            while (true) {

                // receiveMessage returns null when no message is visible. Receiving only hides a
                // message for its visibility timeout; it leaves the queue only through the
                // deleteMessage call below.
                QueueMessageItem message = queueClient.receiveMessage();

                // The loop stops on the first null receive or once the snapshot count has run down
                // to zero. With a snapshot of 2 and both messages processed, messageCount is 0, so
                // the next pass breaks even when a third message was received, and that message is
                // neither processed nor deleted.
                if (message != null && messageCount != 0) {
                    counter++;
                } else {
                    if (counter == 0 && adhoc_request) {
                        System.out.println("No data in queue");
                        System.out.println("Queue Empty");
                    }
                    break;
                }

                try {

                    // The message text is Base64 of a small JSON holding entityId, entityType and
                    // dataType, and the transaction itself is fetched by id below. A decode, fetch
                    // or parse failure is caught further down, and the message is then left in the
                    // queue like a skipped one.
                    String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()));

                    JSONObject jsonObject = new JSONObject(decodedMessage);

                    // The transaction body is not in the message; it is fetched from the REST
                    // service using the entityId and entityType that the message names.
                    String url = FAGlobal.base_url + FAGlobal.get_transaction_by_enityid_request_url + "?entity-id=" + jsonObject.getString("entityId") + "&tally-entity-type=" + jsonObject.getString("entityType");

                    JSONObject transactionJSON = FARestAPI.get_transaction_by_entity_id(url);

                    // The envelope is rebuilt in the same shape the date-range path produces, so
                    // processVchJSON handles both sources the same way; only entityType and
                    // dataType are taken from the message.
                    JSONObject final_jsonObject = new JSONObject();

                    final_jsonObject.put("entityType", jsonObject.getString("entityType"));
                    final_jsonObject.put("dataType", jsonObject.getString("dataType"));
                    final_jsonObject.put("data", transactionJSON);

                    // Skipped messages are left in the queue
                    if (processVchJSON(final_jsonObject, counter, totalMessages)) {
                        continue;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Failed to decode message: " + e.getMessage());
                    continue;
                }

                // Processed messages are deleted only when delete_message_after_consume is set.
                // Deleting needs the id together with the pop receipt from this receive.
                if (FAGlobal.delete_message_after_consume) {
                    queueClient.deleteMessage(message.getMessageId(), message.getPopReceipt());
                }

                // Only messages that are neither skipped nor failed count down the snapshot, so a run
                // of those keeps the loop going until receiveMessage returns null.
                messageCount--;

            }

        } else {

            // Date-range path: each requested entity type is fetched separately and handled to
            // completion before the next type is requested.
            VoucherType.fetchAndUpdateVoucherTypes();

            for (int i = 0; i < entity_type_al.size(); i++) {

                // Both range ends are written as yyyy-MM-dd; they come from CurrentProperties and
                // are the same for every entity type in the list.
                String from_date = CurrentProperties.from_date_localdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

                String to_date = CurrentProperties.to_date_localdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

                // The offset parameter is the local zone offset in minutes from getTimeZoneOffset,
                // for example 330 for a +05:30 zone.
                String url = FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-entity-type=" + entity_type_al.get(i) + "&tally-data-type=transaction&from-date=" + from_date + "&to-date=" + to_date + "&offset=" + getTimeZoneOffset();

                JSONArray response_jsonArray = FARestAPI.load_data_into_queue(url);

                // A null response returns from fetch altogether, so entity types later in
                // entity_type_al are not requested at all in this call.
                if (response_jsonArray == null) {
                    return;
                }

                if (response_jsonArray != null && response_jsonArray.length() == 0) {
                    System.out.println("No data in queue");
                    System.out.println("Queue Empty");
                }

                // The master caches are loaded only when this entity type returned at least one
                // transaction.
                if (response_jsonArray != null && response_jsonArray.length() > 0) {
                    loadMasters();
                }

                // The counter restarts for each entity type, so the progress line reads n of total
                // within one type rather than across the whole run.
                int counter = 0;

                // Text-file mode: each line must already be a full envelope with entityType,
                // dataType and data, because it is passed to processVchJSON unchanged. The
                // progress total still uses the server response length. A line that is not JSON is
                // skipped with a stack trace, and any other exception ends the reading through the
                // outer catch.
                if (TestGlobal.import_from_text_file) {

                    File file = new File("C:\\TallyWork\\FA\\allled.txt");

                    try (Scanner scanner = new Scanner(file)) {

                        while (scanner.hasNextLine()) {

                            try {

                                String line = scanner.nextLine();

                                JSONObject jsonObject = new JSONObject(line);

                                counter++;

                                processVchJSON(jsonObject, counter, response_jsonArray.length());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // Each array element is a bare transaction, wrapped in an envelope carrying
                    // the requested entity type and the data type transaction. Only JSONException
                    // is caught per element, so any other exception from processing leaves fetch.
                    for (int j = 0; j < response_jsonArray.length(); j++) {

                        try {

                            JSONObject current_jsonObject = response_jsonArray.getJSONObject(j);

                            counter++;

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("entityType", entity_type_al.get(i));
                            jsonObject.put("dataType", "transaction");
                            jsonObject.put("data", current_jsonObject);

                            processVchJSON(jsonObject, counter, response_jsonArray.length());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            System.out.println("Failed to decode message: " + e.getMessage());
                        }

                    }

                }

            }

        }

    }

    /** Loads each of the ledger, item, item alias and unit caches that is still empty. */
    private static void loadMasters() {
        if (Main.ledger_al.isEmpty()) {
            Main.ledger_al = BuyerSeller.getAllLedgers();
        }

        if (Main.item_al.isEmpty()) {
            Main.item_al = Item.getAllItems();
        }

        if (Main.alias_item_map.isEmpty()) {
            Main.alias_item_map = Item.getAllItemsAlias();
        }

        if (Main.unit_al.isEmpty()) {
            Main.unit_al = Unit.getAllUnits();
        }
    }

    /**
     * Returns the default zone's offset in minutes: 19,800,000 ms for a +05:30 zone gives 330. The
     * offset is taken for the current instant.
     */
    private static int getTimeZoneOffset() {
        // Get the default time zone
        TimeZone timeZone = TimeZone.getDefault();

        int offsetInMillis = timeZone.getOffset(System.currentTimeMillis());

        // Convert offset to minutes
        return offsetInMillis / 1000 / 60;

    }

    /**
     * Returns true when the envelope is skipped because its type is missing or unsupported, and
     * false once generateTallyJSON has run; in the queue loop a true result leaves the message
     * undeleted. A cancelled record also returns false, because generateTallyJSON returns early
     * without reporting it, so its queue message is counted and deleted like a posted one.
     */
    private static boolean processVchJSON(JSONObject jsonObject, int counter, int totalMessages) {

        String entityType = getStringValue(jsonObject, "entityType");

        System.out.printf("\nMessage count: %d/%d (%s)%n", counter, totalMessages, entityType);

        System.out.println("Message: " + jsonObject);

        // getStringValue gives an empty string for a missing key and null for a JSON null value;
        // both end up in this branch.
        if (entityType == null || entityType.isEmpty()) {
            System.out.println("Voucher type not present or empty in JSON");
            return true;
        }

        // The type is rewritten in place: invoice becomes sales, and return or credit_note becomes
        // credit note. sales_order, purchase_invoice and payment_collection keep their names. A
        // name already in target form, such as sales, reaches the default branch and is skipped.
        switch (entityType) {
            case "invoice" ->
                jsonObject.put("entityType", "sales");
            case "sales_order", "purchase_invoice", "payment_collection" -> {
            }
            case "return", "credit_note" ->
                jsonObject.put("entityType", "credit note");
            case "debit_note" ->
                jsonObject.put("entityType", "debit note");
            default -> {
                System.out.println("Skipping unsupported entity voucher type: " + entityType);
                return true;  // Skip processing for unrecognized types
            }
        }

        // The type is read back from the envelope so generateTallyJSON receives the rewritten
        // name.
        generateTallyJSON(jsonObject, jsonObject.getString("entityType"));

        return false;
    }

    /**
     * Accepts either an envelope with a data key or a bare transaction, with entityType already
     * normalised by processVchJSON. The transaction object is changed along the way: alias names
     * replace firm names, poCode may be blanked and totalTCS is written. totalValue must be
     * present, and the party firm name for the chosen side must be a string, or a JSONException
     * leaves this method.
     */
    public static void generateTallyJSON(JSONObject jsonObject, String entityType) {

        // From here on jsonObject is the transaction itself, and the envelope is no longer read.
        if (jsonObject.has("data")) {
            jsonObject = jsonObject.getJSONObject("data");
        }

        // cn_items is filled only for note payloads, and for every other transaction it stays an
        // empty array. The credit-note branch below reads its items from this array.
        JSONArray cn_items = new JSONArray();

        // Two note shapes are handled: data carrying cnData, with its items in data.items, and
        // data carrying note, with its items and buyer details under goodReturn. After this block
        // jsonObject points at the inner note object, so every later lookup reads the note's own
        // fields.
        if (jsonObject.has("cnData") || jsonObject.has("note")) {

            String buyerBillingAddress = "";
            String buyerState = "";
            String place_of_supply = "";
            String buyerPinCode = "";
            String buyerGstin = "";

            if (jsonObject.has("items")) {
                cn_items = jsonObject.getJSONArray("items");
            } else if (jsonObject.has("goodReturn")) {

                // When goodReturn is not an object, cn_items stays empty and the five buyer
                // strings stay empty.
                if (jsonObject.get("goodReturn") instanceof JSONObject) {
                    JSONObject goodReturn = jsonObject.getJSONObject("goodReturn");
                    cn_items = goodReturn.getJSONArray("goodReturnItems");

                    buyerBillingAddress = getStringValue(goodReturn, "buyerBillingAddress");
                    buyerState = getStringValue(goodReturn, "buyerState");
                    place_of_supply = getStringValue(goodReturn, "place_of_supply");
                    buyerPinCode = getStringValue(goodReturn, "buyerPinCode");
                    buyerGstin = getStringValue(goodReturn, "buyerGstin");

                }

                if (cn_items == null || cn_items == JSONObject.NULL) {
                    System.out.println("No items found in goodReturnItems");
                    System.out.println("Incomplete json object");
                }

            }

            // cnData takes precedence when both cnData and note are present, and in that case the
            // goodReturn buyer details are not copied.
            if (jsonObject.has("cnData")) {
                jsonObject = jsonObject.getJSONObject("cnData");
            } else {

                // The buyer details gathered from goodReturn are written onto the note object,
                // replacing any values the note already held, so the party and address steps
                // further down read them.
                jsonObject = jsonObject.getJSONObject("note");

                jsonObject.put("buyerBillingAddress", buyerBillingAddress);
                jsonObject.put("buyerState", buyerState);
                jsonObject.put("place_of_supply", buyerState);
                jsonObject.put("buyerPinCode", buyerPinCode);
                jsonObject.put("buyerGstin", buyerGstin);

            }

        }

        // Skip cancelled records
        if ("cancelled".equalsIgnoreCase(getStringValue(jsonObject, "status"))
                || "cancelled".equalsIgnoreCase(getStringValue(jsonObject, "invoiceStatus"))) {
            // Either status field matches without regard to case, so CANCELLED counts too. Nothing
            // is built or posted for such a record.
            System.out.println("Skipping cancel record");
            return;
        }

        // Only four names are mapped to display names. Other types keep their normalised spelling,
        // so sales, debit note and payment_collection pass through in lower case, and the later
        // voucher_type checks still match them because those checks ignore case.
        String type = entityType;

        switch (entityType) {
            case "sales_order":
                type = "Sales Order";
                break;
            case "credit_note":
            case "credit note":
                type = "Credit Note";
                break;
            case "debit_note":
                type = "Debit Note";
                break;
            case "purchase_invoice":
                type = "Purchase";
                break;
        }

        // The ledger and godown alias maps are loaded only when empty, on the first transaction
        // that needs them, and are then reused by every later call.
        if (Main.ledger_alias_map.isEmpty()) {
            Main.ledger_alias_map = BuyerSeller.getLedgerAliasMap();
        }

        if (Main.godown_alias_map.isEmpty()) {
            Main.godown_alias_map = Godown.getGodownAliasMap();
        }

        try {
            // ledger_alias_map maps a ledger name to its id. When sellerFirmName is non-empty and
            // sellerId is an Integer, the first entry whose id equals sellerId supplies the name:
            // an entry K mapped to 42 turns a sellerId of 42 into the name K. A JSONException
            // inside this block is dropped, and any name already replaced stays replaced.
            if (jsonObject.has("sellerFirmName")
                    && !jsonObject.getString("sellerFirmName").isEmpty()
                    && jsonObject.has("sellerId")
                    && jsonObject.get("sellerId") instanceof Integer) {
                for (Map.Entry<String, Integer> entry : Main.ledger_alias_map.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(String.valueOf(jsonObject.getInt("sellerId")))) {
                        jsonObject.put("sellerFirmName", entry.getKey());
                        break;
                    }
                }
            }

            // Same lookup for the buyer: a non-empty buyerFirmName is replaced by the first ledger
            // name whose id equals an Integer buyerId, and is kept unchanged when no entry
            // matches.
            if (jsonObject.has("buyerFirmName")
                    && !jsonObject.getString("buyerFirmName").isEmpty()
                    && jsonObject.has("buyerId")
                    && jsonObject.get("buyerId") instanceof Integer) {
                for (Map.Entry<String, Integer> entry : Main.ledger_alias_map.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(String.valueOf(jsonObject.getInt("buyerId")))) {
                        jsonObject.put("buyerFirmName", entry.getKey());
                        break;
                    }
                }
            }

        } catch (JSONException e) {
        }

        // tallyJSON collects the voucher handed to Main at the end; the fields read from
        // jsonObject are copied or derived into it step by step.
        JSONObject tallyJSON = new JSONObject();

        // fa_id is the transaction id, or an empty string when the transaction has no id.
        tallyJSON.put("fa_id", jsonObject.has("id") ? jsonObject.get("id") : "");

        // The invoice number key depends on the type: soCode for sales orders, cnCode for credit
        // notes, dnCode for debit notes, erpInvoiceNo for purchases and invoiceNo otherwise, each
        // falling back to id and then to an empty string.
        if (entityType.equals("sales_order")) {
            tallyJSON.put("invoice_no", jsonObject.has("soCode") ? jsonObject.get("soCode") : (jsonObject.has("id") ? jsonObject.get("id") : ""));

        } else if (entityType.equals("credit note") || entityType.equals("credit_note")) {
            tallyJSON.put("invoice_no", jsonObject.has("cnCode") ? jsonObject.get("cnCode") : (jsonObject.has("id") ? jsonObject.get("id") : ""));

        } else if (entityType.equals("debit note")) {
            tallyJSON.put("invoice_no", jsonObject.has("dnCode") ? jsonObject.get("dnCode") : (jsonObject.has("id") ? jsonObject.get("id") : ""));

        } else if (entityType.equals("purchase_invoice")) {
            tallyJSON.put("invoice_no", jsonObject.has("erpInvoiceNo") ? jsonObject.get("erpInvoiceNo") : (jsonObject.has("id") ? jsonObject.get("id") : ""));

        } else {
            tallyJSON.put("invoice_no", jsonObject.has("invoiceNo") ? jsonObject.get("invoiceNo") : (jsonObject.has("id") ? jsonObject.get("id") : ""));

        }

        // A chosen key that holds JSON null prints as null. For example, a sales order whose
        // soCode is null then takes invoiceNo instead, or an empty string when there is no
        // invoiceNo.
        if (tallyJSON.get("invoice_no").toString().equals("null")) {
            tallyJSON.put("invoice_no", jsonObject.has("invoiceNo") ? jsonObject.get("invoiceNo") : "");
        }

        System.out.println("invoice_no " + tallyJSON.get("invoice_no"));

        // invoiceDate is used only when it is a non-empty string other than the word null;
        // otherwise createdAt is used, or an empty string when createdAt is missing too.
        if (jsonObject.has("invoiceDate")
                && jsonObject.get("invoiceDate") != null
                && jsonObject.get("invoiceDate") != JSONObject.NULL
                && jsonObject.get("invoiceDate") instanceof String
                && !jsonObject.getString("invoiceDate").isEmpty()
                && !jsonObject.getString("invoiceDate").equalsIgnoreCase("null")) {

            tallyJSON.put("invoice_date", jsonObject.has("invoiceDate") ? jsonObject.get("invoiceDate") : "");
        } else {
            tallyJSON.put("invoice_date", jsonObject.has("createdAt") ? jsonObject.get("createdAt") : "");
        }

        // Credit notes override the date with the latest of the three keys that parses as a zoned
        // date-time. A key that is missing, empty, null or unparseable is passed over, and when
        // none parse, the date chosen above stays. The winning key's original string is stored
        // unchanged.
        if (entityType.equals("credit note") || entityType.equals("credit_note")) {

            // Use the latest of goodReturnDate, createdAt and updatedAt
            String[] dateKeys = {"goodReturnDate", "createdAt", "updatedAt"};
            ZonedDateTime latestDate = null;
            String latestKey = "";

            for (String key : dateKeys) {
                if (jsonObject.has(key)) {
                    String dateStr = jsonObject.optString(key, "");
                    if (dateStr != null && !dateStr.isEmpty() && !"null".equalsIgnoreCase(dateStr)) {
                        try {
                            ZonedDateTime zdt = ZonedDateTime.parse(dateStr);
                            if (latestDate == null || zdt.isAfter(latestDate)) {
                                latestDate = zdt;
                                latestKey = key;
                            }
                        } catch (Exception e) {
                            // Ignore parse errors for this field
                        }
                    }
                }
            }

            if (latestDate != null) {
                tallyJSON.put("invoice_date", jsonObject.getString(latestKey));
            }

        }

        // A missing editStatus key is passed on as an empty string.
        String editStatus = getStringValue(jsonObject, "editStatus");
        tallyJSON.put("editStatus", editStatus);

        // The warehouse starts as Main Location and becomes the godown name whose mapped ERP id
        // equals warehouseErpId, ignoring case. The resolved name is also passed to extractItems
        // and copied onto every item, while each item's godown field stays Main Location.
        String warehouse = "Main Location";
        tallyJSON.put("warehouse", warehouse);

        if (jsonObject.has("warehouseErpId") && jsonObject.get("warehouseErpId") instanceof String) {

            String warehouseErpId = jsonObject.getString("warehouseErpId");

            System.out.println("Found warehouseErpId: " + warehouseErpId);

            if (warehouseErpId != null && !warehouseErpId.isEmpty()) {
                for (Map.Entry<String, String> entry : Main.godown_alias_map.entrySet()) {
                    System.out.println("Checking godown alias map entry: Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    if (entry.getValue() != null && !entry.getValue().isEmpty() && entry.getValue().equalsIgnoreCase(warehouseErpId)) {
                        tallyJSON.put("warehouse", entry.getKey());
                        warehouse = entry.getKey();
                        System.out.println("Match found. Updated warehouse to: " + warehouse);
                        break;
                    }
                }
            } else {
                System.out.println("warehouseErpId is null or empty.");
            }
        } else {
            System.out.println("warehouseErpId not found or is not a String.");
        }

        // Sets reference and referencedate for each type. Only a JSONException is caught here.
        try {
            String date = tallyJSON.getString("invoice_date");

            // invoice_date must parse as an ISO date-time with an offset or zone. An empty or
            // plain date string throws DateTimeParseException, which this catch does not handle,
            // so it leaves generateTallyJSON.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(date);

            LocalDate localDate = zonedDateTime.toLocalDate();

            // Only the calendar date in the string's own zone is kept, written as yyyyMMdd.
            String formattedDate = localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

            if (entityType.equals("purchase_invoice")
                    || entityType.equals("credit note")
                    || entityType.equals("credit_note")) {

                // Purchases and credit notes refer to invoiceNo, or to id when there is no
                // invoiceNo, with the voucher date as the first referencedate.
                tallyJSON.put("reference", jsonObject.has("invoiceNo") ? jsonObject.get("invoiceNo") : (jsonObject.has("id") ? jsonObject.get("id") : ""));
                tallyJSON.put("referencedate", formattedDate);

                // For credit notes the reference date is then taken from invoiceDate, the date of
                // the invoice being credited, or left empty when there is no invoiceDate.
                if (entityType.equals("credit note") || entityType.equals("credit_note")) {
                    String invoiceDate = getStringValue(jsonObject, "invoiceDate");
                    if (invoiceDate != null && !invoiceDate.isEmpty()) {
                        formattedDate = ZonedDateTime.parse(jsonObject.getString("invoiceDate"))
                                .toLocalDate()
                                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                        tallyJSON.put("referencedate", formattedDate);
                    } else {
                        tallyJSON.put("referencedate", "");
                    }
                }

            } else if (entityType.equals("sales")) {
                // Sales refer to their own invoiceNo, which is an empty string when absent, dated
                // with the voucher date.
                tallyJSON.put("reference", jsonObject.has("invoiceNo") ? jsonObject.get("invoiceNo") : "");
                tallyJSON.put("referencedate", formattedDate);

            } else {
                // Every other type refers to poCode. A JSON-null poCode is blanked first so the
                // reference becomes an empty string, while a missing poCode falls back to id.
                if (jsonObject.has("poCode") && (jsonObject.get("poCode") == null || jsonObject.get("poCode") == JSONObject.NULL)) {
                    jsonObject.put("poCode", "");
                }
                tallyJSON.put("reference", jsonObject.has("poCode") ? jsonObject.get("poCode") : (jsonObject.has("id") ? jsonObject.get("id") : ""));
                tallyJSON.put("referencedate", formattedDate);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Common processing for sales and purchases
        tallyJSON.put("OrderDate", jsonObject.has("orderDateTime") ? jsonObject.get("orderDateTime") : "");
        // voucher_type holds the mapped type. The side checks below compare it without regard to
        // case.
        tallyJSON.put("voucher_type", type);

        // Purchase and debit note vouchers, in any case, take the seller as the party; every other
        // type takes the buyer.
        if (tallyJSON.get("voucher_type").toString().equalsIgnoreCase("purchase") || tallyJSON.get("voucher_type").toString().equalsIgnoreCase("debit note")) {

            // When the seller name is empty, no party_ledger key is written at all.
            String sellerFirmName = jsonObject.optString("sellerFirmName", "");

            if (!sellerFirmName.isEmpty()) {
                tallyJSON.put("party_ledger", sellerFirmName);
            } else {
                System.out.println("sellerFirmName is empty");
            }
        } else {
            if (jsonObject.has("buyerFirmName") && !jsonObject.getString("buyerFirmName").isEmpty()) {
                tallyJSON.put("party_ledger", jsonObject.getString("buyerFirmName"));
            } else {
                System.out.println("BuyerFirmName is empty");
            }
        }

        // totalValue must exist; get throws a JSONException for a missing key.
        tallyJSON.put("total_amount", jsonObject.get("totalValue"));

        // In every branch a debit amount carries a leading minus and a credit amount stays
        // positive. Where the minus is added by concatenation the amount becomes a string, so a
        // totalValue of 1180 gives -1180 as text.
        JSONArray debit_ledgers = new JSONArray();
        JSONArray credit_ledgers = new JSONArray();

        // Debit and Credit Ledgers
        if (!tallyJSON.get("voucher_type").toString().equalsIgnoreCase("purchase") && !tallyJSON.get("voucher_type").toString().equalsIgnoreCase("debit note")) {

            // Sales side, covering sales, sales orders, credit notes and payment collections: the
            // buyer is the party ledger and is debited the full totalValue. getString requires
            // buyerFirmName to be present and a string.
            JSONObject debit_ledger = new JSONObject();
            debit_ledger.put("ledger_name", jsonObject.getString("buyerFirmName"));
            debit_ledger.put("party_ledger_name", jsonObject.getString("buyerFirmName"));
            debit_ledger.put("is_party_ledger", true);

            debit_ledger.put("amount", "-" + jsonObject.get("totalValue")); // Total amount

            debit_ledgers.put(debit_ledger);

            // =================================================================================================================
            JSONObject credit_ledger = new JSONObject();

            // The credit ledger is always the fixed Sales ledger under Sales Accounts, for credit
            // notes and sales orders as well as for sales.
            credit_ledger.put("ledger_name", "Sales");
            credit_ledger.put("primary_group", "Sales Accounts"); // Primary group

            // Credit notes credit the full totalValue and take their items from cn_items, which is
            // empty unless the payload came through the cnData or note shape.
            if (type.equalsIgnoreCase("Credit Note")) {
                credit_ledger.put("amount", jsonObject.get("totalValue"));

                // Extracting tax values and discounts from items in credit note
                JSONArray items_for_tally = extractItems(cn_items, entityType, warehouse);
                credit_ledger.put("items", items_for_tally);

                JSONObject tax_list = new JSONObject();

                // Each item's tax_list is an array of one-key objects, so the totals are summed
                // per label. Two items each holding a CGST - 9% entry of 45 give one CGST - 9%
                // total of 90.
                for (int i = 0; i < items_for_tally.length(); i++) {
                    JSONObject item = items_for_tally.getJSONObject(i);
                    if (item.has("tax_list")) {
                        JSONArray tax_list_array = item.getJSONArray("tax_list");
                        for (int j = 0; j < tax_list_array.length(); j++) {
                            JSONObject tax = tax_list_array.getJSONObject(j);
                            String tax_name = tax.keys().next();
                            BigDecimal tax_value = tax.getBigDecimal(tax_name);
                            if (tax_list.has(tax_name)) {
                                // Adding to existing tax value
                                tax_value = tax_list.getBigDecimal(tax_name).add(tax_value);
                            }
                            // Put updated tax value
                            tax_list.put(tax_name, tax_value);
                        }
                    }
                }

                tallyJSON.put("tax_list", tax_list);

                // totalTaxValue is the sum of all label totals, and it is zero when no item has a
                // tax entry.
                BigDecimal totalTaxValue = BigDecimal.ZERO;

                for (String key : tax_list.keySet()) {
                    totalTaxValue = totalTaxValue.add(tax_list.getBigDecimal(key));
                }

                tallyJSON.put("totalTaxValue", totalTaxValue);

                // Each discount kind summed over the note items becomes its own negated ledger
                // named after the JSON key. Items with cashDiscountValue 10 and 5 give a ledger
                // named cashDiscountValue with an amount of -15, as a BigDecimal. Kinds that sum
                // to zero add no ledger, and these ledgers are placed ahead of the Sales ledger.
                BigDecimal secondaryDiscountValue = extractItemsDiscount(cn_items, "secondaryDiscountValue");
                if (secondaryDiscountValue.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject ledger_json = new JSONObject();
                    ledger_json.put("ledger_name", "secondaryDiscountValue");
                    ledger_json.put("primary_group", "Indirect Expenses");
                    ledger_json.put("amount", secondaryDiscountValue.negate());
                    credit_ledgers.put(ledger_json);
                }
                BigDecimal cashDiscountValue = extractItemsDiscount(cn_items, "cashDiscountValue");
                if (cashDiscountValue.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject ledger_json = new JSONObject();
                    ledger_json.put("ledger_name", "cashDiscountValue");
                    ledger_json.put("primary_group", "Indirect Expenses");
                    ledger_json.put("amount", cashDiscountValue.negate());
                    credit_ledgers.put(ledger_json);
                }
                BigDecimal primaryDiscountValue = extractItemsDiscount(cn_items, "primaryDiscountValue");
                if (primaryDiscountValue.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject ledger_json = new JSONObject();
                    ledger_json.put("ledger_name", "primaryDiscountValue");
                    ledger_json.put("primary_group", "Indirect Expenses");
                    ledger_json.put("amount", primaryDiscountValue.negate());
                    credit_ledgers.put(ledger_json);
                }
                BigDecimal tradeDiscountValue = extractItemsDiscount(cn_items, "tradeDiscountValue");
                if (tradeDiscountValue.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject ledger_json = new JSONObject();
                    ledger_json.put("ledger_name", "tradeDiscountValue");
                    ledger_json.put("primary_group", "Indirect Expenses");
                    ledger_json.put("amount", tradeDiscountValue.negate());
                    credit_ledgers.put(ledger_json);
                }

            } else {
                // Setting the credit ledger amount for non-credit note
                if (jsonObject.has("totalGrossValue")) {
                    // totalGrossValue is preferred over totalValue. With neither key, the Sales
                    // ledger gets no amount key at all.
                    credit_ledger.put("amount", jsonObject.get("totalGrossValue"));
                } else if (jsonObject.has("totalValue")) {
                    credit_ledger.put("amount", jsonObject.get("totalValue"));
                }

                // Extracting items and tax values for non-credit note
                if (jsonObject.has("items")) {
                    // Without an items array, the Sales ledger carries no items and the voucher
                    // gets no tax_list or totalTaxValue.
                    JSONArray items = jsonObject.getJSONArray("items");
                    JSONArray items_for_tally = extractItems(items, entityType, warehouse);
                    credit_ledger.put("items", items_for_tally);

                    JSONObject tax_list = new JSONObject();

                    for (int i = 0; i < items_for_tally.length(); i++) {
                        JSONObject item = items_for_tally.getJSONObject(i);
                        if (item.has("tax_list")) {
                            JSONArray tax_list_array = item.getJSONArray("tax_list");
                            for (int j = 0; j < tax_list_array.length(); j++) {
                                JSONObject tax = tax_list_array.getJSONObject(j);
                                String tax_name = tax.keys().next();
                                BigDecimal tax_value = tax.getBigDecimal(tax_name);
                                if (tax_list.has(tax_name)) {
                                    // Adding to existing tax value
                                    tax_value = tax_list.getBigDecimal(tax_name).add(tax_value);
                                }
                                // Put updated tax value
                                tax_list.put(tax_name, tax_value);
                            }
                        }

                    }

                    tallyJSON.put("tax_list", tax_list);

                    BigDecimal totalTaxValue = BigDecimal.ZERO;

                    for (String key : tax_list.keySet()) {
                        totalTaxValue = totalTaxValue.add(tax_list.getBigDecimal(key));
                    }

                    tallyJSON.put("totalTaxValue", totalTaxValue);

                }
            }

            // The Sales ledger follows any credit-note discount ledgers already in credit_ledgers.
            credit_ledgers.put(credit_ledger);

            // =================================================================================================================
            JSONObject ledger = null;

            // Tax ledgers
            if (FAGlobal.separate_gst_ledger) {

                // With separate GST ledgers, each aggregated rate label such as CGST - 9% becomes
                // its own Duties & Taxes ledger. When there is no tax_list, no tax ledger is
                // added.
                if (tallyJSON.has("tax_list")) {

                    JSONObject tax_list = tallyJSON.getJSONObject("tax_list");

                    for (String key : tax_list.keySet()) {
                        ledger = new JSONObject();
                        ledger.put("ledger_name", key);
                        ledger.put("primary_group", "Duties & Taxes");
                        ledger.put("amount", tax_list.getBigDecimal(key));
                        credit_ledgers.put(ledger);
                    }

                }

            } else {

                // Otherwise the transaction's own totals become ledgers named after their keys,
                // such as totalCGST. getLedgerJSONObject returns null for a missing or zero total,
                // so those are left out.
                ledger = getLedgerJSONObject(jsonObject, "totalCGST", "Duties & Taxes");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalSGST", "Duties & Taxes");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalIGST", "Duties & Taxes");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalCESS", "Duties & Taxes");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalUTGST", "Duties & Taxes");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            }

            // Only the Sales ledger carries items here. extractItems writes an empty string for a
            // missing tcsValue, so every item passes the has check, and getBigDecimalValue reads
            // the empty string as zero: item values 2.5 and empty give 2.5.
            BigDecimal totalTCS = BigDecimal.ZERO;

            for (int i = 0; i < credit_ledgers.length(); i++) {

                JSONObject ledger_json = credit_ledgers.getJSONObject(i);

                if (ledger_json.has("items")) {

                    JSONArray items = ledger_json.getJSONArray("items");

                    for (int j = 0; j < items.length(); j++) {

                        JSONObject item = items.getJSONObject(j);

                        if (item.has("tcsValue")) {
                            BigDecimal tcsValue = getBigDecimalValue(item, "tcsValue");
                            totalTCS = totalTCS.add(tcsValue);
                        }

                    }

                }

            }

            // The sum is written into the transaction so getLedgerJSONObject can read it under the
            // name totalTCS; a zero sum adds no ledger.
            jsonObject.put("totalTCS", totalTCS);
            ledger = getLedgerJSONObject(jsonObject, "totalTCS", "Duties & Taxes");

            if (ledger != null) {
                credit_ledgers.put(ledger);
            }

            // =================================================================================================================
            // Primary Discount
            if (jsonObject.has("totalPrimaryDiscountValue")) {
                // For each discount kind the total key wins over the plain key. The ledger's
                // amount is made negative as a string, and a zero or missing value adds no ledger.
                ledger = getLedgerJSONObject(jsonObject, "totalPrimaryDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            } else if (jsonObject.has("primaryDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "primaryDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            }

            // Secondary Discount
            if (jsonObject.has("totalSecondaryDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "totalSecondaryDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            } else if (jsonObject.has("secondaryDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "secondaryDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            }

            // Cash Discount
            if (jsonObject.has("totalCashDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "totalCashDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            } else if (jsonObject.has("cashDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "cashDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            }

            // Trade Discount
            if (jsonObject.has("totalTradeDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "totalTradeDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            } else if (jsonObject.has("tradeDiscountValue")) {
                ledger = getLedgerJSONObject(jsonObject, "tradeDiscountValue", "Indirect Expenses");
                if (ledger != null) {
                    credit_ledgers.put(ledger);
                }
            }

            // ====================== Purchase =================================================
        } else {

            // Debit and Credit Ledgers
            JSONObject debit_ledger = new JSONObject();

            // Purchase side, covering purchases and debit notes: the fixed Purchase ledger is
            // debited, negated, with totalNetValue when present or else totalValue. With neither
            // key it gets no amount.
            debit_ledger.put("ledger_name", "Purchase");
            debit_ledger.put("primary_group", "Purchase Accounts"); // Primary group

            // Purchase amount
            if (jsonObject.has("totalNetValue")) {
                debit_ledger.put("amount", "-" + jsonObject.get("totalNetValue"));
            } else if (jsonObject.has("totalValue")) {
                debit_ledger.put("amount", "-" + jsonObject.get("totalValue"));
            }

            // Item handling matches the sales side, but the item list and the tax totals hang off
            // the Purchase debit ledger.
            if (jsonObject.has("items")) {

                JSONArray items = jsonObject.getJSONArray("items");
                JSONArray items_for_tally = extractItems(items, entityType, warehouse);
                debit_ledger.put("items", items_for_tally);

                JSONObject tax_list = new JSONObject();

                for (int i = 0; i < items_for_tally.length(); i++) {
                    JSONObject item = items_for_tally.getJSONObject(i);
                    if (item.has("tax_list")) {
                        JSONArray tax_list_array = item.getJSONArray("tax_list");
                        for (int j = 0; j < tax_list_array.length(); j++) {
                            JSONObject tax = tax_list_array.getJSONObject(j);
                            String tax_name = tax.keys().next();
                            BigDecimal tax_value = tax.getBigDecimal(tax_name);
                            if (tax_list.has(tax_name)) {
                                // Adding to existing tax value
                                tax_value = tax_list.getBigDecimal(tax_name).add(tax_value);
                            }
                            // Put updated tax value
                            tax_list.put(tax_name, tax_value);
                        }
                    }
                }

                tallyJSON.put("tax_list", tax_list);

                BigDecimal totalTaxValue = BigDecimal.ZERO;

                for (String key : tax_list.keySet()) {
                    totalTaxValue = totalTaxValue.add(tax_list.getBigDecimal(key));
                }

                tallyJSON.put("totalTaxValue", totalTaxValue);

            }

            debit_ledgers.put(debit_ledger);

            JSONObject credit_ledger = new JSONObject();

            // The seller is the party and is credited the full totalValue. getString requires
            // sellerFirmName to be present and a string.
            credit_ledger.put("ledger_name", jsonObject.getString("sellerFirmName"));
            credit_ledger.put("party_ledger_name", jsonObject.getString("sellerFirmName"));
            credit_ledger.put("is_party_ledger", true);
            credit_ledger.put("amount", jsonObject.get("totalValue")); // Total amount

            credit_ledgers.put(credit_ledger);

            // =================================================================================================================
            JSONObject ledger = null;

            // Tax ledgers are built as on the sales side but go to the debit side, next to the
            // Purchase ledger.
            if (FAGlobal.separate_gst_ledger) {

                if (tallyJSON.has("tax_list")) {

                    JSONObject tax_list = tallyJSON.getJSONObject("tax_list");

                    for (String key : tax_list.keySet()) {
                        ledger = new JSONObject();
                        ledger.put("ledger_name", key);
                        ledger.put("primary_group", "Duties & Taxes");
                        ledger.put("amount", tax_list.getBigDecimal(key));
                        debit_ledgers.put(ledger);
                    }

                }

            } else {

                ledger = getLedgerJSONObject(jsonObject, "totalCGST", "Duties & Taxes");
                if (ledger != null) {
                    debit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalSGST", "Duties & Taxes");
                if (ledger != null) {
                    debit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalIGST", "Duties & Taxes");
                if (ledger != null) {
                    debit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalCESS", "Duties & Taxes");
                if (ledger != null) {
                    debit_ledgers.put(ledger);
                }

                ledger = getLedgerJSONObject(jsonObject, "totalUTGST", "Duties & Taxes");
                if (ledger != null) {
                    debit_ledgers.put(ledger);
                }

            }

            BigDecimal totalTCS = BigDecimal.ZERO;

            // Item TCS is summed from the Purchase ledger's items, with empty values read as zero.
            for (int i = 0; i < debit_ledgers.length(); i++) {

                JSONObject ledger_json = debit_ledgers.getJSONObject(i);

                if (ledger_json.has("items")) {

                    JSONArray items = ledger_json.getJSONArray("items");

                    for (int j = 0; j < items.length(); j++) {

                        JSONObject item = items.getJSONObject(j);

                        if (item.has("tcsValue")) {
                            totalTCS = totalTCS.add(getBigDecimalValue(item, "tcsValue"));
                        }

                    }

                }

            }

            // A non-zero document-level tcsValue wins over the item sum: a summary of 12 with
            // items summing to 11.9 gives 12. getBigDecimal throws when tcsValue is not numeric.
            if (jsonObject.has("tcsValue")) {

                BigDecimal summary_tcsValue = jsonObject.getBigDecimal("tcsValue");

                if (summary_tcsValue.compareTo(BigDecimal.ZERO) != 0) {
                    jsonObject.put("totalTCS", summary_tcsValue);
                } else {
                    jsonObject.put("totalTCS", totalTCS);
                }

            } else {
                jsonObject.put("totalTCS", totalTCS);
            }

            ledger = getLedgerJSONObject(jsonObject, "totalTCS", "Duties & Taxes");

            if (ledger != null) {
                debit_ledgers.put(ledger);
            }

            // =================================================================================================================
            // Discounts
            boolean discount_found = false;

            // A non-zero totalDiscount becomes one ledger whose leading minus is stripped, so -40
            // turns into 40. It goes to the credit side for purchases and the debit side for debit
            // notes, and the per-kind discounts below are then not added.
            if (jsonObject.has("totalDiscount") && jsonObject.getBigDecimal("totalDiscount").compareTo(BigDecimal.ZERO) != 0) {
                discount_found = true;

                ledger = getLedgerJSONObject(jsonObject, "totalDiscount", "Indirect Expenses");
                if (ledger != null) {
                    if (tallyJSON.getString("voucher_type").equalsIgnoreCase("purchase")) {
                        credit_ledgers.put(ledger);
                    } else {
                        debit_ledgers.put(ledger);
                    }
                }

            }

            // Without a usable totalDiscount, each discount kind prefers its total key and becomes
            // a negated debit ledger; zero or missing kinds add nothing.
            if (!discount_found) {

                // Primary Discount
                if (jsonObject.has("totalPrimaryDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "totalPrimaryDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                } else if (jsonObject.has("primaryDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "primaryDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                }

                // Secondary Discount
                if (jsonObject.has("totalSecondaryDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "totalSecondaryDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                } else if (jsonObject.has("secondaryDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "secondaryDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                }

                // Cash Discount
                if (jsonObject.has("totalCashDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "totalCashDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                } else if (jsonObject.has("cashDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "cashDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                }

                // Trade Discount
                if (jsonObject.has("totalTradeDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "totalTradeDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                } else if (jsonObject.has("tradeDiscountValue")) {
                    ledger = getLedgerJSONObject(jsonObject, "tradeDiscountValue", "Indirect Expenses");
                    if (ledger != null) {
                        debit_ledgers.put(ledger);
                    }
                }

            }

        }

        // Put debit_ledgers and credit_ledgers in tallyJSON 
        tallyJSON.put("debit_ledgers", debit_ledgers);
        // These arrays are the ones posted for sales and purchase types; the payment branch below
        // replaces them.
        tallyJSON.put("credit_ledgers", credit_ledgers);

        // ==================================================================
        if (jsonObject.has("buyerGstin")
                && jsonObject.get("buyerGstin") != null
                && jsonObject.get("buyerGstin") != JSONObject.NULL
                && jsonObject.get("buyerGstin") instanceof String
                && !jsonObject.getString("buyerGstin").equalsIgnoreCase("null")
                && !jsonObject.getString("buyerGstin").isEmpty()) {

            // A GSTIN shorter than the standard 15 characters is treated as Unregistered/Consumer
            // and a longer one as Regular, so a 14-character value counts as unregistered. Any
            // non-empty value is still stored.
            tallyJSON.put("buyerGstin", jsonObject.get("buyerGstin").toString());

            if (jsonObject.get("buyerGstin").toString().length() < 15) {
                tallyJSON.put("gst_registration_type", "Unregistered/Consumer");
            } else {
                tallyJSON.put("gst_registration_type", "Regular");
            }

            tallyJSON.put("GSTN", jsonObject.get("buyerGstin"));

        } else {

            tallyJSON.put("buyerGstin", "");
            tallyJSON.put("gst_registration_type", "Unregistered/Consumer");
            tallyJSON.put("GSTN", "");

        }

        // The ids are passed on as strings only when the JSON holds an Integer: 42 becomes the
        // text 42, while a string or long id becomes an empty string.
        if (jsonObject.has("buyerId") && jsonObject.get("buyerId") instanceof Integer) {

            int buyerId = jsonObject.optInt("buyerId");

            tallyJSON.put("buyerId", "" + buyerId);
        } else {
            tallyJSON.put("buyerId", "");
        }

        if (jsonObject.has("sellerId") && jsonObject.get("sellerId") instanceof Integer) {

            int sellerId = jsonObject.optInt("sellerId");

            tallyJSON.put("sellerId", "" + sellerId);

        } else {
            tallyJSON.put("sellerId", "");
        }

        // The seller's GSTIN replaces the buyer's GSTN and gst_registration_type only for the
        // purchase-side types, whose party is the seller.
        JSONObject seller_gst = type.equalsIgnoreCase("purchase") || type.equalsIgnoreCase("debit note") ? tallyJSON : new JSONObject();
        // sellerGstin itself is always recorded. The GSTN and registration type derived from it
        // land on tallyJSON only for purchases and debit notes; for other types they go into the
        // discarded seller_gst object, so the buyer values set above stay.
        if (jsonObject.has("sellerGstin")
                && jsonObject.get("sellerGstin") != null
                && jsonObject.get("sellerGstin") != JSONObject.NULL
                && jsonObject.get("sellerGstin") instanceof String
                && !jsonObject.getString("sellerGstin").equalsIgnoreCase("null")
                && !jsonObject.getString("sellerGstin").isEmpty()) {

            tallyJSON.put("sellerGstin", jsonObject.get("sellerGstin").toString());

            if (jsonObject.get("sellerGstin").toString().length() < 15) {
                seller_gst.put("gst_registration_type", "Unregistered/Consumer");
            } else {
                seller_gst.put("gst_registration_type", "Regular");
            }

            seller_gst.put("GSTN", jsonObject.get("sellerGstin"));

        } else {

            tallyJSON.put("sellerGstin", "");
            seller_gst.put("gst_registration_type", "Unregistered/Consumer");
            seller_gst.put("GSTN", "");

        }

        // Purchase-side vouchers take the address, state, place of supply and PIN code from the
        // seller fields, and every other voucher takes them from the buyer fields. place_of_supply
        // holds the state name.
        if (tallyJSON.get("voucher_type").toString().equalsIgnoreCase("purchase") || tallyJSON.get("voucher_type").toString().equalsIgnoreCase("purchase order") || tallyJSON.get("voucher_type").toString().equalsIgnoreCase("debit note")) {
            tallyJSON.put("seller_address", jsonObject.optString("sellerAddress", ""));
            tallyJSON.put("state", jsonObject.optString("sellerState", ""));
            tallyJSON.put("place_of_supply", jsonObject.optString("sellerState", ""));
            tallyJSON.put("sellerPinCode", jsonObject.optString("sellerPinCode", ""));
        } else {
            tallyJSON.put("buyerBillingAddress", jsonObject.optString("buyerBillingAddress", ""));
            tallyJSON.put("state", jsonObject.optString("buyerState", ""));
            tallyJSON.put("place_of_supply", jsonObject.optString("buyerState", ""));
            tallyJSON.put("buyerPinCode", jsonObject.optString("buyerPinCode", ""));
        }

        String shipping_name = "";
        // buyerShippingAddress may pack up to five underscore-separated parts: name, address,
        // consignee GSTIN, state and country. N_A_G_S_C fills all five, a value without an
        // underscore is kept whole as the address, and split drops trailing empty parts, so N_A__
        // yields only the name and address.
        String buyerShippingAddress = jsonObject.optString("buyerShippingAddress", "");

        String consignee_gstn = "";
        String consignee_state = "";
        String consignee_country = "";

        if (buyerShippingAddress.contains("_")) {

            String[] buyerShippingAddressArray = buyerShippingAddress.split("_");

            shipping_name = buyerShippingAddressArray[0];

            if (buyerShippingAddressArray.length > 1) {
                buyerShippingAddress = buyerShippingAddressArray[1];
            }

            if (buyerShippingAddressArray.length > 2) {
                consignee_gstn = buyerShippingAddressArray[2];
            }
            if (buyerShippingAddressArray.length > 3) {
                consignee_state = buyerShippingAddressArray[3];
            }
            if (buyerShippingAddressArray.length > 4) {
                consignee_country = buyerShippingAddressArray[4];
            }

        }

        tallyJSON.put("shipping_name", shipping_name);
        tallyJSON.put("buyerShippingAddress", buyerShippingAddress);
        tallyJSON.put("consignee_gstn", consignee_gstn);
        tallyJSON.put("consignee_state", consignee_state);
        tallyJSON.put("consignee_country", consignee_country);

        // externalSourceGuid is passed through only when the transaction has one.
        if (jsonObject.has("externalSourceGuid")) {
            tallyJSON.put("externalSourceGuid", jsonObject.get("externalSourceGuid"));
        }
        // =====================================================================================================================
        if (entityType.equalsIgnoreCase("payment_collection")) {

            // 1. Determine the normalized payment type
            String rawPymtType = jsonObject.optString("paymentType", "").trim();
            // The match ignores case and surrounding spaces: neft maps to e-Fund Transfer and
            // Cheque to Cheque/DD, while an empty or unlisted value such as card maps to Others.
            String mode;

            switch (rawPymtType.toUpperCase(Locale.ROOT)) {

                case "CASH" -> mode = "Cash";
                case "ONLINE",
                        "NEFT",
                        "DD",
                        "RTGS",
                        "BANK" ->
                    mode = "e-Fund Transfer";
                case "CHEQUE" ->
                    mode = "Cheque/DD";
                case "UPI" ->
                    mode = "UPI";
                default ->
                    mode = "Others";
            }

            tallyJSON.put("paymentType", mode);
            // getString requires collectionDate and collectionCode; a missing key throws a
            // JSONException out of this method.
            tallyJSON.put("date", jsonObject.getString("collectionDate"));
            tallyJSON.put("voucher_number", jsonObject.getString("collectionCode"));

            // 2. Credit ledger (party)
            tallyJSON.put("voucher_type", "Receipt");
            // voucher_type becomes Receipt only now. The party, address and GST choices above were
            // made with the original payment_collection type, which takes the buyer side.
            tallyJSON.put("narration", jsonObject.optString("remark", ""));

            // The sales-side ledgers built above are dropped, and the receipt's ledgers are
            // rebuilt from scratch below.
            credit_ledgers.clear();
            debit_ledgers.clear();
            credit_ledgers = new JSONArray();

            JSONObject credit_ledger = new JSONObject();
            credit_ledger.put("ledger_name", jsonObject.getString("buyerFirmName"));
            credit_ledger.put("party_ledger_name", jsonObject.getString("buyerFirmName"));
            credit_ledger.put("primary_group", "Sundry Debtors");
            credit_ledger.put("is_party_ledger", true);
            credit_ledger.put("amount", jsonObject.get("collectedAmount"));

            JSONArray billallocations_list = new JSONArray();
            JSONObject billallocation = new JSONObject();
            // The collected amount is allocated in full against the invoice named by invoiceNo,
            // which must be present.
            billallocation.put("bill_type", "Agst Ref");
            billallocation.put("bill_name", jsonObject.getString("invoiceNo"));
            billallocation.put("amount", jsonObject.get("collectedAmount"));

            billallocations_list.put(billallocation);

            credit_ledger.put("bill_allocations", billallocations_list);

            credit_ledgers.put(credit_ledger);

            debit_ledgers = new JSONArray();

            // 3. Debit ledger (Bank or Cash)
            JSONObject debit_ledger = new JSONObject();

            String transaction_type = "";
            String instrument_number = "";
            String instrument_date = "";
            String bank_name = "";
            String payment_favouring = "";
            String bank_party_name = "";
            String amount = "";

            // mode is Cash for cash payments, and the comparison ignores case. Cash receipts debit
            // the Cash ledger and get no bank allocation.
            if (mode.equalsIgnoreCase("cash")) {
                debit_ledger.put("ledger_name", "Cash");
                debit_ledger.put("primary_group", "Cash-in-hand");
            } else {

                transaction_type = mode;

                // 1) bank_name from the remark
                bank_name = jsonObject.optString("remark", "");

                // 2) Payment favouring
                payment_favouring = jsonObject.getString("buyerFirmName");

                // 3) Bank party name
                bank_party_name = jsonObject.getString("buyerFirmName");

                // 4) Amount
                amount = jsonObject.get("collectedAmount").toString();

                // The bank ledger is named after the remark, which is also the narration, or
                // Suspense Bank Account when the remark is empty.
                if (!bank_name.isEmpty()) {
                    debit_ledger.put("ledger_name", bank_name);
                } else {
                    debit_ledger.put("ledger_name", "Suspense Bank Account");
                }
                debit_ledger.put("primary_group", "Bank Accounts");

                // 1) instrument number (cheque number)
                if (mode.equalsIgnoreCase("Cheque/DD")) {
                    instrument_number = jsonObject.optString("chequeNo", "");
                    // 2) instrument_date: from chequeSubmissionDate
                    instrument_date = jsonObject.optString("chequeSubmissionDate", "");
                } else {
                    // 2) instrument_date: from collectionDate
                    instrument_date = jsonObject.optString("collectionDate", "");
                }

                // An ISO date-time is tried first, then the pattern from voucher.date.format in
                // the profile; either way the result is yyyyMMdd. If both parses fail, the
                // exception from the second one leaves this method.
                try {
                    // parse ISO timestamp
                    ZonedDateTime zonedDateTime = ZonedDateTime.parse(instrument_date, DateTimeFormatter.ISO_DATE_TIME);
                    // get date part
                    LocalDate localDate = zonedDateTime.toLocalDate();
                    // format as yyyyMMdd
                    instrument_date = localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                } catch (Exception e) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(ProfileProperties.getProperty("voucher.date.format"));
                    LocalDate localDate = LocalDate.parse(instrument_date, formatter);
                    instrument_date = localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                }

                // build the bank allocations list
                HashMap<String, Object> bankallocation = new HashMap<>();
                bankallocation.put("transaction_type", transaction_type);
                bankallocation.put("instrument_date", instrument_date);
                bankallocation.put("instrument_number", instrument_number);
                bankallocation.put("bank_name", bank_name);
                bankallocation.put("payment_favouring", payment_favouring);
                bankallocation.put("bank_party_name", bank_party_name);
                bankallocation.put("amount", amount);
                JSONArray bankallocations_list = new JSONArray();
                bankallocations_list.put(new JSONObject(bankallocation));

                // then put this into debit_ledger:
                debit_ledger.put("bank_allocations", bankallocations_list);

            }

            // The bank or cash ledger is debited the collected amount, as a negative string.
            debit_ledger.put("amount", "-" + jsonObject.get("collectedAmount"));

            // 3e. add to ledger list
            debit_ledgers.put(debit_ledger);

            // 6. Finalize and process
            tallyJSON.put("debit_ledgers", debit_ledgers);
            tallyJSON.put("credit_ledgers", credit_ledgers);

            // Receipts go to process_transaction with the payment_collection entity type, and
            // every other voucher goes to process_sales_and_purchase_new2 with its mapped type.
            Main.process_transaction(tallyJSON, entityType);
        } // =====================================================================================================================
        else {
            // Process JSON item for entityType
            Main.process_sales_and_purchase_new2(tallyJSON, type);
        }

    }

    /**
     * Sums one discount kind over the items that carry a name. A missing or non-numeric value
     * counts as zero, and an empty array gives zero.
     */
    private static BigDecimal extractItemsDiscount(JSONArray items, String discount_type) {

        BigDecimal total_discount = BigDecimal.ZERO;

        for (int i = 0; i < items.length(); i++) {

            JSONObject item = items.getJSONObject(i);

            Iterator<String> it = item.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (item.get(key) == null) {
                    it.remove();
                }

            }

            // Items without a name are left out of the sum, although extractItems still converts
            // them. Items with cashDiscountValue 10 and 5.5 give 15.5.
            if (item.has("name")) {
                total_discount = total_discount.add(getBigDecimalValue(item, discount_type));
            }

        }

        return total_discount;

    }

    /**
     * Builds one entry per raw item, in input order. entityType chooses the quantity key, the rate
     * keys and the tax label prefix, and warehouse is copied onto every entry. Each item must
     * carry quantity and productId, and JSONException from a missing key leaves the method.
     */
    private static JSONArray extractItems(JSONArray items, String entityType, String warehouse) {

        JSONArray items_for_tally = new JSONArray();

        for (int i = 0; i < items.length(); i++) {

            JSONObject tally_item = new JSONObject();

            JSONObject item = items.getJSONObject(i);

            Iterator<String> it = item.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (item.get(key) == null) {
                    it.remove();
                }

            }

            String product_id = "";

            // productId must be an integer, because getInt throws otherwise; the raw value also
            // becomes item_description1.
            if (item.has("productId")) {

                product_id = String.valueOf(item.getInt("productId"));

                tally_item.put("item_description1", item.get("productId"));

            }

            if (item.has("name")) {

                String itemName = item.getString("name");

                // alias_item_map is keyed by product id, and a hit replaces the name outright and
                // skips both suffixes. An item that has a name must therefore also have a
                // productId, since an empty id does not parse as an integer.
                if (Main.alias_item_map.containsKey(Integer.parseInt(product_id))) {

                    itemName = Main.alias_item_map.get(Integer.parseInt(product_id));

                } else {

                    if (FAGlobal.item_variant_concat && item.has("variantName")
                            && item.get("variantName") != null
                            && item.get("variantName") != JSONObject.NULL
                            && item.get("variantName") instanceof String
                            && !item.getString("variantName").equalsIgnoreCase("null")
                            && !item.getString("variantName").isEmpty()) {

                        String variantName = item.getString("variantName").trim();

                        // The variant is appended once: with name Soap and variant Red the result
                        // is Soap - Red, and a name already ending in - Red stays as it is.
                        if (!itemName.endsWith(" - " + variantName)) {
                            itemName = itemName.trim() + " - " + variantName;
                        }

                    }

                    if (FAGlobal.item_erpid_concat && item.has("productErpId")
                            && item.get("productErpId") != null
                            && item.get("productErpId") != JSONObject.NULL
                            && item.get("productErpId") instanceof String
                            && !item.getString("productErpId").equalsIgnoreCase("null")
                            && !item.getString("productErpId").isEmpty()) {

                        String productErpId = item.getString("productErpId").trim();

                        // The ERP id is appended without a suffix check, so with both options on,
                        // Soap, Red and P7 give Soap - Red - P7.
                        itemName = itemName.trim() + " - " + productErpId;
                    }

                }

                tally_item.put("item_name", itemName);

            }

            // The HSN code is copied only as a non-empty string other than the word null; anything
            // else gives an empty string.
            if (item.has("hsnCode")
                    && item.get("hsnCode") != null
                    && item.get("hsnCode") != JSONObject.NULL
                    && item.get("hsnCode") instanceof String
                    && !item.getString("hsnCode").equalsIgnoreCase("null")
                    && !item.getString("hsnCode").isEmpty()) {
                tally_item.put("hsn_code", item.get("hsnCode"));
            } else {
                tally_item.put("hsn_code", "");
            }

            tally_item.put("productId", item.get("productId"));

            // Rate fields are copied raw or as an empty string, and value fields raw or as 0.
            // getBigDecimalValue below reads an empty or non-numeric rate as zero.
            if (item.has("sgst")) {
                tally_item.put("sgst", item.get("sgst"));
            } else {
                tally_item.put("sgst", "");
            }

            if (item.has("cgst")) {
                tally_item.put("cgst", item.get("cgst"));
            } else {
                tally_item.put("cgst", "");
            }

            if (item.has("igst")) {
                tally_item.put("igst", item.get("igst"));
            } else {
                tally_item.put("igst", "");
            }

            if (item.has("cess")) {
                tally_item.put("cess", item.get("cess"));
            } else {
                tally_item.put("cess", "");
            }

            if (item.has("utgst")) {
                tally_item.put("utgst", item.get("utgst"));
            } else {
                tally_item.put("utgst", "");
            }

            if (item.has("sgstValue")) {
                tally_item.put("sgstValue", item.get("sgstValue"));
            } else {
                tally_item.put("sgstValue", 0);
            }

            if (item.has("cgstValue")) {
                tally_item.put("cgstValue", item.get("cgstValue"));
            } else {
                tally_item.put("cgstValue", 0);
            }

            if (item.has("igstValue")) {
                tally_item.put("igstValue", item.get("igstValue"));
            } else {
                tally_item.put("igstValue", 0);
            }

            if (item.has("cessValue")) {
                tally_item.put("cessValue", item.get("cessValue"));
            } else {
                tally_item.put("cessValue", 0);
            }

            if (item.has("utgstValue")) {
                tally_item.put("utgstValue", item.get("utgstValue"));
            } else {
                tally_item.put("utgstValue", 0);
            }

            JSONArray tax_list = new JSONArray();

            BigDecimal cgst_percent = getBigDecimalValue(item, "cgst");
            BigDecimal cgst_value = getBigDecimalValue(item, "cgstValue");
            BigDecimal sgst_percent = getBigDecimalValue(item, "sgst");
            BigDecimal sgst_value = getBigDecimalValue(item, "sgstValue");
            BigDecimal igst_percent = getBigDecimalValue(item, "igst");
            BigDecimal igst_value = getBigDecimalValue(item, "igstValue");
            BigDecimal utgst_percent = getBigDecimalValue(item, "utgst");
            BigDecimal utgst_value = getBigDecimalValue(item, "utgstValue");

            BigDecimal cess_percent = getBigDecimalValue(item, "cess");
            BigDecimal cess_value = getBigDecimalValue(item, "cessValue");

            // Derive the percents from gstPercent when none are given
            if (cgst_percent.compareTo(BigDecimal.ZERO) == 0
                    && sgst_percent.compareTo(BigDecimal.ZERO) == 0
                    && igst_percent.compareTo(BigDecimal.ZERO) == 0) {

                // With no CGST, SGST or IGST percent given, gstPercent supplies all three: 18
                // gives 9.00, shortened to 9, for CGST and SGST and 18 for IGST, and 5 gives 2.5
                // and 5. Because both split and combined percents are then non-zero, CGST, SGST
                // and IGST entries are all added below, each with its own value, which may be
                // zero.
                BigDecimal gstPercent = getBigDecimalValue(item, "gstPercent");

                sgst_percent = gstPercent.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
                cgst_percent = gstPercent.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
                igst_percent = gstPercent;

                // Each half is rewritten to its shortest form: 9.00 becomes 9, and 2.50 becomes
                // 2.5.
                if (sgst_percent.compareTo(new BigDecimal(sgst_percent.intValue())) == 0) {
                    sgst_percent = new BigDecimal(sgst_percent.intValue());  // Keep as integer
                } else {
                    sgst_percent = sgst_percent.stripTrailingZeros();  // Remove trailing zeros
                }

                if (cgst_percent.compareTo(new BigDecimal(cgst_percent.intValue())) == 0) {
                    cgst_percent = new BigDecimal(cgst_percent.intValue());  // Keep as integer
                } else {
                    cgst_percent = cgst_percent.stripTrailingZeros();  // Remove trailing zeros
                }

                if (igst_percent.compareTo(new BigDecimal(igst_percent.intValue())) == 0) {
                    igst_percent = new BigDecimal(igst_percent.intValue());  // Keep as integer
                } else {
                    igst_percent = igst_percent.stripTrailingZeros();  // Remove trailing zeros
                }

                tally_item.put("sgst", sgst_percent);
                tally_item.put("cgst", cgst_percent);
                tally_item.put("igst", igst_percent);
            }

            // Set of valid gst values
            boolean validGstPercent = true;
            // The allowed sets are matched by value (TreeSet uses compareTo), so a percent that
            // arrives as 9.0 passes like 9.
            Set<BigDecimal> allowedGstPercent = new TreeSet<>(Arrays.asList(
                    BigDecimal.ZERO, new BigDecimal("0.125"), new BigDecimal("1.5"), new BigDecimal("2.5"),
                    new BigDecimal("6"), new BigDecimal("9"), new BigDecimal("14")
            ));

            // Each check only logs and clears the flag, so every invalid percent in the item is
            // reported before anything is corrected.
            if (!allowedGstPercent.contains(cgst_percent)) {
                System.out.println("Invalid cgst_percent value: " + cgst_percent + "\texpected values[" + allowedGstPercent + "]");
                validGstPercent = false;
            }
            if (!allowedGstPercent.contains(sgst_percent)) {
                System.out.println("Invalid sgst_percent value: " + sgst_percent + "\texpected values[" + allowedGstPercent + "]");
                validGstPercent = false;
            }

            Set<BigDecimal> allowedGstPercent_Combine = new TreeSet<>(Arrays.asList(
                    BigDecimal.ZERO, new BigDecimal("5"), new BigDecimal("12"), new BigDecimal("18"), new BigDecimal("28")
            ));

            // IGST is checked against the combined rates, while CGST, SGST and UTGST, which is
            // levied in place of SGST, are checked against the half rates.
            if (!allowedGstPercent_Combine.contains(igst_percent)) {
                System.out.println("Invalid igst_percent value: " + igst_percent + "\texpected values[" + allowedGstPercent_Combine + "]");
                validGstPercent = false;
            }
            if (!allowedGstPercent.contains(utgst_percent)) {
                System.out.println("Invalid utgst_percent value: " + utgst_percent + "\texpected values[" + allowedGstPercent + "]");
                validGstPercent = false;
            }

            // When a percent is invalid, a non-zero sgstValue makes CGST and SGST half of
            // gstPercent, so 12 gives 6.00 each; otherwise gstPercent replaces IGST. Only these
            // local percents, which build the tax labels, change, and the sgst, cgst and igst
            // fields already on tally_item keep their earlier values.
            if (!validGstPercent) {
                System.out.println("Invalid GST Percent value found in item: " + item);
                BigDecimal gstPercent = getBigDecimalValue(item, "gstPercent");

                if (sgst_value.compareTo(BigDecimal.ZERO) != 0) {
                    sgst_percent = gstPercent.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
                    cgst_percent = gstPercent.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
                } else {
                    igst_percent = gstPercent;
                }
                System.out.println("Fixed values: sgst_percent: " + sgst_percent + "\tcgst_percent: " + cgst_percent + "\tigst_percent: " + igst_percent);
            }

            String concat_str = "";

            String cgst_str = "CGST";
            String sgst_str = "SGST";
            String igst_str = "IGST";
            String utgst_str = "UTGST";
            String cess_str = "CESS";

            // With both options on, sales-side types get Output and purchase-side types get Input
            // labels, such as Output CGST - 9%. Other combinations, and types matched by neither
            // case such as payment_collection, keep the plain labels.
            if (CurrentProperties.prefix_input_output) {

                switch (entityType.toLowerCase()) {
                    case "sales", "sales order", "sales_order", "credit note":
                        if (FAGlobal.prefix_gst_ledgers) {
                            cgst_str = "Output CGST";
                            sgst_str = "Output SGST";
                            igst_str = "Output IGST";
                            utgst_str = "Output UTGST";
                            cess_str = "Output CESS";
                        } else {
                            cgst_str = "CGST";
                            sgst_str = "SGST";
                            igst_str = "IGST";
                            utgst_str = "UTGST";
                            cess_str = "CESS";

                        }
                        break;
                    case "purchase_invoice", "purchase", "debit note":
                        if (FAGlobal.prefix_gst_ledgers) {
                            cgst_str = "Input CGST";
                            sgst_str = "Input SGST";
                            igst_str = "Input IGST";
                            utgst_str = "Input UTGST";
                            cess_str = "Input CESS";

                        } else {
                            cgst_str = "CGST";
                            sgst_str = "SGST";
                            igst_str = "IGST";
                            utgst_str = "UTGST";
                            cess_str = "CESS";

                        }
                        break;
                }

            }

            // A tax entry is added when either the percent or the value is non-zero. A percent of
            // 9 with a value of 45 gives a CGST - 9% entry of 45, and a percent of 0 with a value
            // of 12 gives a plain CGST entry. Under separate GST ledgers these labels become the
            // ledger names.
            if ((cgst_percent.compareTo(BigDecimal.ZERO) != 0 || cgst_value.compareTo(BigDecimal.ZERO) != 0)) {

                if (cgst_percent.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(cgst_str + " - " + cgst_percent.stripTrailingZeros().toPlainString() + "%" + concat_str, cgst_value);
                    tax_list.put(tax);
                } else if (cgst_value.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(cgst_str, cgst_value);
                    tax_list.put(tax);
                }

            }

            if ((sgst_percent.compareTo(BigDecimal.ZERO) != 0 || sgst_value.compareTo(BigDecimal.ZERO) != 0)) {

                if (sgst_percent.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(sgst_str + " - " + sgst_percent.stripTrailingZeros().toPlainString() + "%" + concat_str, sgst_value);
                    tax_list.put(tax);
                } else if (sgst_value.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(sgst_str, sgst_value);
                    tax_list.put(tax);
                }

            }

            if ((igst_percent.compareTo(BigDecimal.ZERO) != 0 || igst_value.compareTo(BigDecimal.ZERO) != 0)) {

                if (igst_percent.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(igst_str + " - " + igst_percent.stripTrailingZeros().toPlainString() + "%" + concat_str, igst_value);
                    tax_list.put(tax);
                } else if (igst_value.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(igst_str, igst_value);
                    tax_list.put(tax);
                }

            }

            if ((utgst_percent.compareTo(BigDecimal.ZERO) != 0 || utgst_value.compareTo(BigDecimal.ZERO) != 0)) {

                if (utgst_percent.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(utgst_str + " - " + utgst_percent.stripTrailingZeros().toPlainString() + "%" + concat_str, utgst_value);
                    tax_list.put(tax);
                } else if (utgst_value.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(utgst_str, utgst_value);
                    tax_list.put(tax);
                }

            }

            if ((cess_percent.compareTo(BigDecimal.ZERO) != 0 || cess_value.compareTo(BigDecimal.ZERO) != 0)) {

                if (cess_percent.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(cess_str + " - " + cess_percent.stripTrailingZeros().toPlainString() + "%" + concat_str, cess_value);
                    tax_list.put(tax);
                } else if (cess_value.compareTo(BigDecimal.ZERO) != 0) {
                    JSONObject tax = new JSONObject();
                    tax.put(cess_str, cess_value);
                    tax_list.put(tax);
                }

            }

            tally_item.put("tax_list", tax_list);

            // A missing or null tcsValue is stored as an empty string, which the TCS totals later
            // read as zero.
            if (item.has("tcsValue")
                    && item.get("tcsValue") != null
                    && item.get("tcsValue") != JSONObject.NULL) {

                tally_item.put("tcsValue", item.get("tcsValue"));

            } else {
                tally_item.put("tcsValue", "");
            }

            // The godown is fixed per item, while the resolved warehouse name is carried
            // separately below.
            tally_item.put("godown", "Main Location");

            if (item.has("mrpBatch")) {
                tally_item.put("batch_no", item.optString("mrpBatch", ""));
            }

            // quantity must exist, because get throws otherwise. For sales and purchase invoices
            // it is then replaced by invoicedQuantity when present.
            tally_item.put("qty", item.get("quantity"));

            switch (entityType) {
                case "sales":
                case "purchase":
                case "Purchase":
                case "purchase_invoice":
                    if (item.has("invoicedQuantity")) {
                        tally_item.put("qty", item.get("invoicedQuantity"));
                    }
                    break;
                default:

                    if (item.has("quantity")) {
                        tally_item.put("qty", item.get("quantity"));
                    }
                    break;
            }

            String batchNo = item.optString("batchNo", "").trim();

            // An empty batchNo, or the word null, becomes Primary Batch.
            if (!batchNo.isEmpty() && !"null".equalsIgnoreCase(batchNo)) {
                tally_item.put("batchNo", batchNo);
            } else {
                tally_item.put("batchNo", "Primary Batch");
            }

            String mfgDate = item.optString("mfgDate", "").trim();

            // mfgDate is written as yyyyMMdd and expiryDate as d-MMM-yy; a null result from the
            // converter is stored as an empty string.
            if (mfgDate != null && !mfgDate.isEmpty() && !"null".equalsIgnoreCase(mfgDate)) {
                String outputFormat = "yyyyMMdd";
                String formattedDate = DateFormatConverter.convertISOToCustom(mfgDate, outputFormat);
                tally_item.put("mfgDate", formattedDate != null ? formattedDate : "");
            } else {
                tally_item.put("mfgDate", "");
            }

            String expiryDate = item.optString("expiryDate", "").trim();

            if (expiryDate != null && !expiryDate.isEmpty() && !"null".equalsIgnoreCase(expiryDate)) {
                String outputFormat = "d-MMM-yy";
                String formattedDate = DateFormatConverter.convertISOToCustom(expiryDate, outputFormat);
                tally_item.put("expiryDate", formattedDate != null ? formattedDate : "");
            } else {
                tally_item.put("expiryDate", "");
            }

            // uom is set only when unit is present, and getString then requires unit to be a
            // string.
            if (item.has("unit")) {
                tally_item.put("uom", item.getString("unit"));
            }

            if (item.has("mrp")) {
                tally_item.put("mrp", item.get("mrp"));
            }

            // The rate is the first non-zero value in key order: ptd, price, revisedPrice,
            // sfaPrice for purchase invoices, and price, ptr, revisedPrice, sfaPrice otherwise. A
            // price of 0 with a ptr of 95.5 gives 95.5, and all zero gives 0.
            if (entityType.equalsIgnoreCase("purchase_invoice")) {
                BigDecimal itemRate = Stream.of("ptd", "price", "revisedPrice", "sfaPrice")
                        .map(key -> getBigDecimalValue(item, key))
                        .filter(rate -> rate.compareTo(BigDecimal.ZERO) != 0)
                        .findFirst()
                        .orElse(BigDecimal.ZERO);

                tally_item.put("item_rate", itemRate);
            } else {
                BigDecimal itemRate = Stream.of("price", "ptr", "revisedPrice", "sfaPrice")
                        .map(key -> getBigDecimalValue(item, key))
                        .filter(rate -> rate.compareTo(BigDecimal.ZERO) != 0)
                        .findFirst()
                        .orElse(BigDecimal.ZERO);

                tally_item.put("item_rate", itemRate);
            }

            // The discount fields are always written, as numbers, with zero for any key that is
            // missing or not numeric.
            tally_item.put("primaryDiscountPercent", getBigDecimalValue(item, "primaryDiscountPercent"));
            tally_item.put("primaryDiscountValue", getBigDecimalValue(item, "primaryDiscountValue"));
            tally_item.put("secondaryDiscountPercent", getBigDecimalValue(item, "secondaryDiscountPercent"));
            tally_item.put("secondaryDiscountValue", getBigDecimalValue(item, "secondaryDiscountValue"));
            tally_item.put("tradeDiscountPercent", getBigDecimalValue(item, "tradeDiscountPercent"));
            tally_item.put("tradeDiscountValue", getBigDecimalValue(item, "tradeDiscountValue"));
            tally_item.put("cashDiscountPercent", getBigDecimalValue(item, "cashDiscountPercent"));
            tally_item.put("cashDiscountValue", getBigDecimalValue(item, "cashDiscountValue"));

            tally_item.put("gst_rate", getBigDecimalValue(item, "gstPercent"));

            // Item amount: grossValue if present, else totalValue
            BigDecimal amount = BigDecimal.ZERO;
            // For every entity type grossValue, when present, replaces totalValue, so totalValue
            // 118 with grossValue 100 gives 100. With neither key the amount is zero, and
            // getBigDecimal throws when the chosen value is not numeric.
            if (item.has("totalValue")) {
                amount = item.getBigDecimal("totalValue");
            }
            tally_item.put("amount", amount);

            switch (entityType) {
                case "sales":
                case "sales_order":
                case "credit note":

                case "debit note":
                    if (item.has("grossValue")) {
                        amount = item.getBigDecimal("grossValue");
                    }
                    tally_item.put("amount", amount);
                    break;
                default:

                    if (item.has("grossValue")) {
                        amount = item.getBigDecimal("grossValue");
                    }
                    tally_item.put("amount", amount);

                    break;
            }

            // item_discount is totalDiscount as given, or the sum of the four discount values: 5,
            // 2, 0 and 1 give 8.
            if (item.has("totalDiscount")) {
                tally_item.put("item_discount", item.get("totalDiscount"));
            } else {
                BigDecimal totalDiscount = BigDecimal.ZERO;
                totalDiscount = totalDiscount.add(getBigDecimalValue(item, "primaryDiscountValue"));
                totalDiscount = totalDiscount.add(getBigDecimalValue(item, "secondaryDiscountValue"));
                totalDiscount = totalDiscount.add(getBigDecimalValue(item, "tradeDiscountValue"));
                totalDiscount = totalDiscount.add(getBigDecimalValue(item, "cashDiscountValue"));
                tally_item.put("item_discount", totalDiscount);
            }

            if (item.has("")) {
                tally_item.put("expiry_date", "");
            }

            // Every item carries the warehouse resolved from warehouseErpId in generateTallyJSON.
            tally_item.put("warehouse", warehouse);

            // ============================================================
            items_for_tally.put(tally_item);
        }

        return items_for_tally;

    }

    /**
     * Returns null when the value under ledger_name is missing, zero or not numeric, so callers
     * add only non-zero ledgers. The ledger is named after the JSON key itself, and any exception
     * while building it also yields null after a message on standard error.
     */
    public static JSONObject getLedgerJSONObject(JSONObject jsonObject, String ledger_name, String primary_group) {

        try {

            // Check if the value exists for the ledger
            if (jsonObject.optBigDecimal(ledger_name, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
                return null;
            }

            // JSONObject for the ledger
            JSONObject leger_json = new JSONObject();
            leger_json.put("ledger_name", ledger_name);
            leger_json.put("primary_group", primary_group);
            leger_json.put("amount", jsonObject.get(ledger_name));

            // Discount keys are posted as negatives: 25 becomes the string -25, while -25 is kept
            // as it is. Their group is always Indirect Expenses, whatever the caller passed.
            if (ledger_name.equals("totalPrimaryDiscountValue")
                    || ledger_name.equals("primaryDiscountValue")
                    || ledger_name.equals("totalCashDiscountValue")
                    || ledger_name.equals("cashDiscountValue")
                    || ledger_name.equals("totalSecondaryDiscountValue")
                    || ledger_name.equals("secondaryDiscountValue")
                    || ledger_name.equals("tradeDiscountValue")
                    || ledger_name.equals("totalTradeDiscountValue")) {

                leger_json.put("ledger_name", ledger_name);

                if (!jsonObject.get(ledger_name).toString().startsWith("-")) {
                    leger_json.put("amount", "-" + jsonObject.get(ledger_name));
                }

                leger_json.put("primary_group", "Indirect Expenses");  // Override primary_group for discounts

            }            // Handling totalDiscount and totalDiscountValue
            else if (ledger_name.equals("totalDiscount") || ledger_name.equals("totalDiscountValue")) {

                // Total-discount keys are posted as positives: -40 becomes the string 40, and a
                // positive value keeps its original type.
                leger_json.put("ledger_name", ledger_name);

                if (jsonObject.get(ledger_name).toString().startsWith("-")) {
                    leger_json.put("amount", jsonObject.get(ledger_name).toString().substring(1));  // Remove the negative sign
                }

                leger_json.put("primary_group", "Indirect Expenses");  // Override primary_group for discounts

            }

            return leger_json;

        } catch (Exception e) {
            System.err.println("Error creating ledger: " + e.getMessage());
            return null;
        }

    }

    /**
     * Returns zero for a missing key and for any value that is not numeric, including JSON null,
     * whose text null does not parse. Numbers other than Integer go through their text, so a
     * double 0.1 becomes exactly 0.1 rather than its binary expansion.
     */
    public static BigDecimal getBigDecimalValue(JSONObject jsonObject, String key) {

        BigDecimal value = BigDecimal.ZERO;

        if (jsonObject.has(key)) {
            try {

                Object obj = jsonObject.get(key);
                if (obj instanceof BigDecimal) {
                    value = (BigDecimal) obj;
                } else if (obj instanceof Integer) {
                    value = BigDecimal.valueOf((Integer) obj);
                } else if (obj instanceof Number) {
                    value = new BigDecimal(obj.toString());
                } else if (obj instanceof String) {
                    value = new BigDecimal((String) obj);
                } else {
                    // fallback for other objects
                    value = new BigDecimal(obj.toString());
                }

            } catch (NumberFormatException | JSONException e) {

            }
        }

        return value;

    }

    /**
     * Gives defaultValue for a null item or key, for a missing key and on a JSONException, but
     * null for a key holding JSON null. Callers therefore test for both null and empty. Every
     * other value is returned through toString, so 42 gives the text 42 and a nested object gives
     * its JSON text.
     */
    public static String getStringValue(JSONObject item, String key, String defaultValue) {
        if (item == null || key == null) {
            return defaultValue;
        }
        if (!item.has(key)) {
            return defaultValue;
        }
        try {
            Object obj = item.get(key);
            if (obj == JSONObject.NULL) {
                return null;
            }
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Number || obj instanceof Boolean) {
                return obj.toString();
            } else if (obj instanceof JSONObject || obj instanceof JSONArray) {
                return obj.toString();
            } else {
                // fallback for other types
                return obj.toString();
            }
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Missing keys give an empty string, while JSON-null values still give null.
     */
    public static String getStringValue(JSONObject item, String key) {
        return getStringValue(item, key, "");
    }

}
