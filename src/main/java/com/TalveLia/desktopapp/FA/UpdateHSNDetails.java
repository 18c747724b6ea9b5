/*
 * Updates the HSN code, GST rates, unit and MRP of Tally stock items from product data.
 * updateIntoTally asks the server to put products into the master queue, then drains that queue
 * until it sees the first message id again or gets two empty batches in a row. It keeps the last
 * message for each productId in FAGlobal.itemMessageMap and turns each one into a field map keyed
 * by item name. Each map is sent to Tally through an ERP or Prime report, chosen by checkERP. The
 * return value is the number of replies that contain <ALTERED>1</ALTERED>. is_tally_erp lives
 * across calls and is only ever set to true.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.TallyResponseXML;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.azure.storage.queue.models.QueueProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UpdateHSNDetails {
    /**
     * fa_item_object_map is rebuilt on each call, so items of an earlier call are not sent again.
     */
    static HashMap<String, String> fa_ledger_gst_map = new HashMap<>();
    static HashMap<String, HashMap<String, String>> fa_item_object_map = new HashMap<>();

    /**
     * Largest number of messages one receive call returns; the storage queue service allows at
     * most 32.
     */
    static final int batchSize = 32;
    /**
     * Visibility timeout in seconds. A received message stays hidden for five minutes and can then
     * be delivered again, which the first-id check in the loop catches.
     */
    static final int maxWaitTime = 300;
    /**
     * Set only by checkERP and never set back to false here, so once it is true the ERP report is
     * used for the rest of the process.
     */
    static boolean is_tally_erp = false;

    public static int updateIntoTally() {
        // Reading starts right after this request. The only pause for the queue to fill is the
        // single 5-second wait below, taken when the count is zero.
        FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=product");


        String connectionString = FAGlobal.pullQueueConnectionString;
        String queueName = FAGlobal.masterQueueName;
        QueueClient queueClient = new QueueClientBuilder()
                .connectionString(connectionString)
                .queueName(queueName)
                .buildClient();

        QueueProperties properties = queueClient.getProperties();
        // The count is approximate and is read before the wait, so a queue that fills during the
        // wait is still logged as 0.
        int messageCount = properties.getApproximateMessagesCount();
        if (messageCount == 0) {
            System.out.println("Still no data in queue after 5 seconds wait");
            try {
                System.out.println("Waiting for another 5 seconds for queue to populate...");
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                System.err.println("Sleep was interrupted");
            }
        }
        System.out.println("Fetching Master Messages from Queue: " + messageCount + " messages");

        Set<Long> processedMessageIds = new HashSet<>();
        int emptyQueueCount = 0;
        List<QueueMessageItem> allMessages = new LinkedList<>();
        Set<String> processedMessageTexts = new HashSet<>();

        Instant start = Instant.now();
        String firstMessageId = null; // Track the first message ID to detect loop
        Set<String> fetchedMessageIds = new HashSet<>();
        boolean shouldBreak = false;
        // The loop ends only when the first message id comes back or when two receive calls in a
        // row return nothing. A non-empty batch resets the empty counter. For example, batches of
        // 32, 32, 0 and 0 end on the fourth call after one 5-second sleep.
        while (true) {

            PagedIterable<QueueMessageItem> pagedMessages = queueClient.receiveMessages(
                    batchSize,
                    Duration.ofSeconds(maxWaitTime),
                    null, // Default timeout
                    null
            );
            List<QueueMessageItem> messageList = new ArrayList<>();
            // Pulls every page of the result into a list so the batch can be checked and filtered.
            pagedMessages.forEach(messageList::add);

            if (!messageList.isEmpty()) {
                // Check for loop by comparing message IDs
                for (QueueMessageItem message : messageList) {
                    // Only the very first message ID is tracked. Seeing it again means redelivery
                    // has started.
                    if (firstMessageId == null) {
                        firstMessageId = message.getMessageId();
                    } else if (message.getMessageId().equals(firstMessageId)) {
                        // We've seen this message before, break the loop
                        queueClient.clearMessages();
                        // clearMessages has just deleted every message still in the queue, so
                        // after this batch nothing more can be received.
                        shouldBreak = true;
                        break;
                    }

                }
                // Messages not fetched before are kept, also those in the batch holding the
                // repeated first ID.
                messageList.removeIf(message -> !fetchedMessageIds.add(message.getMessageId()));
                allMessages.addAll(messageList);
                if (shouldBreak) {
                    break;
                }

                emptyQueueCount = 0;
            } else {
                emptyQueueCount++;
                if (emptyQueueCount > 1) {  // Try twice before giving up
                    // Also clears the queue on the way out, removing anything that arrived after
                    // the last read.
                    queueClient.clearMessages();
                    break;
                }
                // Wait a bit before trying again
                try {
                    System.out.println("Total Fetched(Master): " + allMessages.size() );
                    System.out.println("Queue is empty. Waiting for 5 seconds before discontinuing further queue polling...");
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Instant end = Instant.now();
        System.out.println("Queue Fetch Time(including last 5 seconds): " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
        System.out.println("Total messages fetched from queue: " + allMessages.size());

        // Both maps are replaced, so a call works only on the messages it fetched itself. The
        // product JSON in the global map is later changed in place.
        FAGlobal.itemMessageMap = new HashMap<>();
        fa_item_object_map = new HashMap<>();

        for (QueueMessageItem message : allMessages) {
            try {
                // Each message body is Base64 text of UTF-8 JSON with "entityType" and "data". A
                // message that fails to decode or parse is logged and skipped.
                String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);

                JSONObject jsonObject = new JSONObject(decodedMessage);
                JSONObject data = jsonObject.getJSONObject("data");

                String entityType = jsonObject.getString("entityType");

                switch (entityType) {
                    case "product":
                        // A repeated productId is only logged; the message received later replaces
                        // the earlier one.
                        if(FAGlobal.itemMessageMap.containsKey(data.getInt("productId"))){
                            System.out.println("Duplicate productId: " + data.getInt("productId"));
                        }
                        FAGlobal.itemMessageMap.put(data.getInt("productId"), jsonObject);
                        break;
                    // Messages of any other entity type are dropped.
                    default:

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        System.out.println("Total distinct items: " + FAGlobal.itemMessageMap.size());
        if (FAGlobal.itemMessageMap.isEmpty()) {
            System.out.println("No items to update");
            return 0;
        }
        // Runs only when there is at least one item, and it contacts Tally on every such call.
        checkERP();

        for (Map.Entry<Integer, JSONObject> entry : FAGlobal.itemMessageMap.entrySet()) {
            JSONObject jsonObject = entry.getValue();

            JSONObject data = jsonObject.getJSONObject("data");
            // Adds the variant only when it is a non-empty string that is neither JSON null nor
            // the text "null". For example, name "Soap " with variant " Red" becomes "Soap - Red".
            if (FAGlobal.item_variant_concat &&data.has("variantName") && data.get("variantName") != null && !data.get("variantName").equals(JSONObject.NULL)
                    && data.get("variantName") instanceof String  && !data.getString("variantName").equalsIgnoreCase("null") && !data.getString("variantName").isEmpty()) {
                data.put("name", data.getString("name").trim() + " - " + data.getString("variantName").trim());

            }
            // Runs after the variant suffix, so both can apply. For example, "Soap - Red" with ERP
            // id "P100" becomes "Soap - Red - P100".
            if (FAGlobal.item_erpid_concat &&data.has("productErpId") && data.get("productErpId") != null && !data.get("productErpId").equals(JSONObject.NULL)
                    && data.get("productErpId") instanceof String && !data.getString("productErpId").equalsIgnoreCase("null") && !data.getString("productErpId").isEmpty()) {
                data.put("name", data.getString("name").trim() + " - " + data.getString("productErpId").trim());

            }
            // getString throws if "name" is missing, and nothing in this loop catches it, so the
            // exception leaves updateIntoTally.
            String name = data.getString("name");
            String alias = "";
            if (data.has("productId")) {
                // Every entry here was stored under its int productId, so the alias is that id as
                // text.
                alias = data.get("productId").toString();
            }

            // A missing or JSON-null field becomes "". Any other value is sent as its toString
            // text.
            String hsn = data.has("hsnCode") && !data.isNull("hsnCode") ? data.get("hsnCode").toString() : "";
            String igst = data.has("igst") && !data.isNull("igst") ? data.get("igst").toString() : "";
            String cgst = data.has("cgst") && !data.isNull("cgst") ? data.get("cgst").toString() : "";
            String sgst = data.has("sgst") && !data.isNull("sgst") ? data.get("sgst").toString() : "";
            String unit = data.has("unit") && !data.isNull("unit") ? data.get("unit").toString() : "";
            String mrp = data.has("mrp") && !data.isNull("mrp") ? data.get("mrp").toString() : "";


            HashMap<String, String> item_details = new HashMap<>();


            item_details.put("name", name);
            item_details.put("alias", alias);
            item_details.put("hsn", hsn);
            item_details.put("cgst", cgst);
            item_details.put("sgst", sgst);
            item_details.put("igst", igst);
            item_details.put("unit", unit);
            item_details.put("mrp", mrp);


            // Keyed by the final name, so two products with the same resulting name give one Tally
            // request, using whichever map is put last.
            fa_item_object_map.put(name, item_details);
        }

        int alter_count = 0;

        int count = 0;

        // HashMap order, so items are sent to Tally in no fixed order.
        for (Map.Entry<String, HashMap<String, String>> entry : fa_item_object_map.entrySet()) {
            count = count + 1;
            String item_name = entry.getKey();

            System.out.print("\r" + count + "/" + fa_item_object_map.size() + " items processed");
            System.out.println("\nitem Name: " + item_name + ", Update Values: " + fa_item_object_map.get(item_name));
            String report_name = "";
            if(is_tally_erp){
                report_name = "update_item_hsn_erp";
            }else{
                report_name = "update_item_hsn_prime";
            }
            // The report name picks the request template, and the item's field map fills it.
            String requestxml = new RequestXMLServiceImpl().get(report_name, fa_item_object_map.get(item_name));
            String response = TallyIOUtils.getTallyResponseAsString(requestxml);

            // Only a reply reporting exactly one altered item is counted.
            if (response.contains("<ALTERED>1</ALTERED>")) {
                alter_count++;
            }
            System.out.println(response);
            TallyResponseXML tallyResponseXML = new TallyResponseXML(response);
            String lineError = tallyResponseXML.getLineError();
            // An empty line error means Tally reported no line error for this item.
            if (lineError.length() > 0) {
                System.out.println(lineError);
            }
        }
        System.out.println("\nTotal Items Updated(Altered): " + alter_count);
        return alter_count;
    }

    /**
     * Sends a GET to the root of Tally's HTTP port and sets is_tally_erp when the body contains
     * "erp" in any case. If the request fails, including a status of 400 or above, where
     * getInputStream throws, the error is printed and the flag keeps its value.
     */
    public static void checkERP(){
        try {
            // URL to fetch content from
            URL url = new URL("http://" + CurrentProperties.tally_ip + ":"+ CurrentProperties.tally_port + "/");

            // Open a connection to the URL
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Set request method to GET
            connection.setRequestMethod("GET");

            // Get the response code
            int status = connection.getResponseCode();

            // Read the content from the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder responseContent = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Puts back the line breaks that readLine removes, so the printed content keeps
                // its lines.
                responseContent.append(line).append("\n");
            }

            reader.close();
            connection.disconnect();

            // Print the response code and content
            System.out.println("Response Code: " + status);
            System.out.println("Content:\n" + responseContent.toString());
            if (responseContent.toString().toLowerCase().contains("erp")) {
                is_tally_erp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
