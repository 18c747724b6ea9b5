/*
 * Updates the address, GSTIN, GST type, state, country and pincode of Tally ledgers from buyer and
 * seller data, for names found both in Tally and in that data. updateIntoTally first clears its
 * maps and reads Tally's ledger names and GSTINs through getLedgersWithGST. It then asks the
 * server to queue buyers and then sellers, and drains the master queue until the first message id
 * repeats or two batches in a row come back empty. The last message for each entity type and id
 * becomes one field map keyed by ledger name. Each name that also appears in Tally is sent through
 * the "update_ledger_gst" request. The return value counts replies with <ALTERED>1</ALTERED>.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.TallyResponseXML;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.AddressFormatter;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.azure.storage.queue.models.QueueProperties;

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

//Update Address in Tally for ledgers whose names exist both in Tally and FA.
public class UpdateLedgerDetails {

    /**
     * Tally ledger name to GSTIN, filled by getLedgersWithGST. The three maps are cleared at the
     * start of each updateIntoTally.
     */
    static HashMap<String, String> tally_ledger_gst_map = new HashMap<>();
    /**
     * Ledger name to GSTIN from the queued data. Only its keys are read, to match names and to
     * check that it is not empty.
     */
    static HashMap<String, String> fa_ledger_gst_map = new HashMap<>();
    /**
     * Ledger name to the fields that fill the "update_ledger_gst" request.
     */
    static HashMap<String, HashMap<String, String>> fa_ledger_object_map = new HashMap<>();

    static final int batchSize = 32;
    static final int maxWaitTime = 300;

    public static int updateIntoTally() {
        // Clearing is needed because getLedgersWithGST uses putIfAbsent; without it, names and
        // GSTINs from an earlier call would stay and could be matched again.
        tally_ledger_gst_map.clear();
        fa_ledger_gst_map.clear();
        fa_ledger_object_map.clear();
        // Tally's ledgers are read before anything is queued, so the match uses Tally's state from
        // the start of the call.
        getLedgersWithGST();

        FARestAPI.load_master_data_into_queue(FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=buyer");

        // Both entity types go into the same master queue and are split apart later by entityType.
        FARestAPI.load_master_data_into_queue(FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=seller");


        String connectionString = FAGlobal.pullQueueConnectionString;
        String queueName = FAGlobal.masterQueueName;
        QueueClient queueClient = new QueueClientBuilder()
                .connectionString(connectionString)
                .queueName(queueName)
                .buildClient();

        QueueProperties properties = queueClient.getProperties();
        int messageCount = properties.getApproximateMessagesCount();
        // Waits only once, for 5 seconds, and then reads regardless of the count.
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
        while (true) {

            PagedIterable<QueueMessageItem> pagedMessages = queueClient.receiveMessages(
                    batchSize,
                    Duration.ofSeconds(maxWaitTime),
                    null, // Default timeout
                    null
            );
            List<QueueMessageItem> messageList = new ArrayList<>();
            pagedMessages.forEach(messageList::add);

            if (!messageList.isEmpty()) {
                // Check for loop by comparing message IDs
                for (QueueMessageItem message : messageList) {
                    // Only the very first message id is tracked; seeing it again means redelivery
                    // has started.
                    if (firstMessageId == null) {
                        firstMessageId = message.getMessageId();
                    } else if (message.getMessageId().equals(firstMessageId)) {
                        // We've seen this message before, break the loop
                        queueClient.clearMessages();
                        // clearMessages has just deleted every message still in the queue, so this
                        // is the last batch read.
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
                // Two empty receive calls in a row end the loop and clear the queue. A non-empty
                // batch in between resets the count.
                if (emptyQueueCount > 1) {  // Try twice before giving up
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

        // Keyed by entity type and id, as buyers and sellers come from separate tables whose ids
        // may be the same.
        HashMap<String, JSONObject> ledgerMessageMap = new HashMap<>();

        for (QueueMessageItem message : allMessages) {
            try {
                String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);

                JSONObject jsonObject = new JSONObject(decodedMessage);
                JSONObject data = jsonObject.getJSONObject("data");

                String entityType = jsonObject.getString("entityType");

                switch (entityType) {
                    case "buyer":
                        // A repeated buyer id, or a repeated seller id, replaces the earlier entry.
                        ledgerMessageMap.put(entityType + data.getInt("id"), jsonObject);
                        break;
                    case "seller":
                        ledgerMessageMap.put(entityType + data.getInt("id"), jsonObject);
                        break;
                    default:

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        System.out.println("Total distinct ledgers: " + ledgerMessageMap.size());

        // HashMap order, so when a buyer and a seller share a name, either one's fields can end up
        // in the maps.
        for (Map.Entry<String, JSONObject> entry : ledgerMessageMap.entrySet()) {
            JSONObject jsonObject = entry.getValue();

            JSONObject data = jsonObject.getJSONObject("data");

            // getString throws if "name" is missing, and nothing in this loop catches it.
            String name = data.getString("name");
            // optString returns the default both for a missing key and for JSON null.
            String gstin = data.optString("gstin", ""); // Use optString for optional fields
            // The billing address comes first; the plain address is used only when it is missing,
            // null or empty.
            String address = data.optString("billingAddress", "");
            if(address.isEmpty()){
               address = data.optString("address", "");
            }


            AddressFormatter.FormattedAddress formatted = AddressFormatter.formatAddress(address);

            // The array always has three elements, so all three checks below pass and each address
            // line takes its formatted value.
            String[] lines = new String[]{
                    formatted.line1,
                    formatted.line2,
                    formatted.line3
            };
            String address1 = "";
            String address2 = "";
            String address3 = "";
            if (lines.length > 0) {
                address1 = lines[0];
            }
            if (lines.length > 1) {
                address2 = lines[1];
            }
            if (lines.length > 2) {
                address3 = lines[2];
            }
            String pincode = "";
            // "pincode" comes first; "pinCode" is used only when that is empty or missing.
            pincode = data.optString("pincode", "");
            if(pincode.isEmpty()){
                pincode = data.optString("pinCode", "");
            }

            HashMap<String, String> ledger_details = new HashMap<>();

            ledger_details.put("ledger_name", name);
            ledger_details.put("Address1", address1);
            ledger_details.put("Address2", address2);
            ledger_details.put("Address3", address3);
            ledger_details.put("GSTNo", gstin);
            // An empty GSTIN marks the ledger as unregistered; any non-empty value marks it as
            // regular.
            if(gstin.isEmpty()){
                ledger_details.put("GSTType", "Unregistered/Consumer");
            }else{
                ledger_details.put("GSTType", "Regular");
            }
            ledger_details.put("State", data.optString("state", ""));
            // Country is "India" when the field is missing or JSON null.
            ledger_details.put("Country", data.optString("country", "India"));
            ledger_details.put("Pincode", pincode);

            fa_ledger_gst_map.put(name, gstin);
            fa_ledger_object_map.put(name, ledger_details);
        }

        int alter_count = 0;
        // If either map is empty, nothing is sent, no total is printed and 0 is returned.
        if (!tally_ledger_gst_map.isEmpty() && !fa_ledger_gst_map.isEmpty()) {
            for (Map.Entry<String, String> entry : tally_ledger_gst_map.entrySet()) {
                String ledgerName = entry.getKey();
                // Names must match exactly, including case and spacing, after any trimming done
                // elsewhere.
                if (fa_ledger_gst_map.containsKey(ledgerName)) {
                    System.out.println("\nLedger: " + ledgerName + ", Update Values: " + fa_ledger_object_map.get(ledgerName));
                    String requestxml = new RequestXMLServiceImpl().get("update_ledger_gst", fa_ledger_object_map.get(ledgerName));

                    String response = TallyIOUtils.getTallyResponseAsString(requestxml);

                    // Only a reply reporting exactly one altered ledger is counted.
                    if (response.contains("<ALTERED>1</ALTERED>")) {
                        alter_count++;
                    }

                    System.out.println(response);
                    TallyResponseXML tallyResponseXML = new TallyResponseXML(response);
                    String lineError = tallyResponseXML.getLineError();
                    if (lineError.length() > 0) {
                        System.out.println(lineError);
                    }
                }
            }
            System.out.println("\nTotal Ledgers Updated(Altered): " + alter_count);
        }
        return alter_count;
    }

    /**
     * Reads Tally's ledger names and GSTINs from the "Live Ledger Gst" report's RESULTDATA COL
     * values. A COL value can be a list with the name and possibly a GSTIN, or a lone name string.
     * putIfAbsent keeps the first value for a name: for example, ["Acme", "G1"] and then ["Acme"]
     * leaves "G1".
     */
    public static void getLedgersWithGST() {
        String request_xml = (new RequestXMLServiceImpl()).get("Live Ledger Gst", new XMLParam());
        String ledger_response = TallyIOUtils.getTallyResponseAsString(request_xml);
        List<Object> ledger_cols_values = ToObject.super_search(ToObject.super_search(ToObject.toObject(ledger_response), "RESULTDATA"), "COL");
        for (Object selected_col_values : ledger_cols_values) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                // The first list element is taken as the ledger name and the second, if present,
                // as its GSTIN.
                String ledger_name = (String) values.get(0);
                if (values.size() > 1) {
                    String gst_no = (String) values.get(1);
                    tally_ledger_gst_map.putIfAbsent(ledger_name, gst_no);
                } else {
                    tally_ledger_gst_map.putIfAbsent(ledger_name, "");
                }

            } else if (selected_col_values instanceof String) {
                // A lone string is a name with no GSTIN, stored as "".
                tally_ledger_gst_map.putIfAbsent((String) selected_col_values, "");
            }
        }

    }


}
