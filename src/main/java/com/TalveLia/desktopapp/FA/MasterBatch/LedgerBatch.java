/*
 * Runs the same classify, batch-send and retry flow on ledger messages. The alias lookup comes
 * from Item.getItemAliasMap, and the requests use the add_new_item_multi and alter_item_multi
 * templates, so the payloads have the same item shape. No name suffixes are added and no units are
 * registered. Renaming by external source id happens inside getTallyJSONItem through the public
 * item_guid_map, which process() itself loads only after all requests are sent.
 */
package com.TalveLia.desktopapp.FA.MasterBatch;

import com.TalveLia.desktopapp.tally.dto.master.Item;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.utils.OtherUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LedgerBatch {
    /**
     * Whole messages; process() reads only each one's nested "data" object.
     */
    ArrayList<JSONObject> messages_json = new ArrayList<>();
    /**
     * Flat create payloads built by getTallyJSONItem, sent in slices of batch_size.
     */
    ArrayList<HashMap<String, String>> tallyHashMap_for_new = new ArrayList<>();
    /**
     * Name/alias pairs for entries whose name already exists under a different alias.
     */
    ArrayList<HashMap<String, String>> tallyHashMap_for_alter = new ArrayList<>();
    int totalMessages = 0;
    /**
     * Name to alias; this lookup decides whether a message is skipped, altered or created.
     */
    private HashMap<String, String> ledger_alias_map = new HashMap<>();
    /**
     * Read by getTallyJSONItem to replace a name by external source id.
     */
    public HashMap<String, String> item_guid_map = new HashMap<>();
    /**
     * Entries per request: 1500 new entries go out as the slices 0-1000 and 1000-1500.
     */
    private final int batch_size = 1000;

    /**
     * With a null or empty map nothing is loaded, so process() finds no messages and sends no
     * requests.
     */
    public LedgerBatch(HashMap<Integer, JSONObject> ledgerMessageMap){
        if(ledgerMessageMap != null && !ledgerMessageMap.isEmpty()){
            this.messages_json.addAll(ledgerMessageMap.values());
            this.totalMessages = messages_json.size();
            this.ledger_alias_map = Item.getItemAliasMap();
        }
    }

    /**
     * Classifies every message before sending anything. A JSONException on one message, including
     * a missing name, unit or ptr field, skips only that message.
     */
    public void process(){
        System.out.println("Processing messages (" + totalMessages + ")");

        int already_present_in_tally = 0;
        for(JSONObject message_json : messages_json){
            try{
                message_json = message_json.getJSONObject("data");
                String name =  message_json.getString("name");  //ledger name
                // Reading unit here makes a message without it fail before classification.
                String unit = message_json.getString("unit"); //ledger unit
                var alias = "";

                // Without productId the alias stays empty and can never match, so an existing name
                // goes to the alter list with an empty alias.
                if(message_json.has("productId")){      //if ledger id is present
                    alias = message_json.get("productId").toString();
                }

                // Example with alias map "Acme"->"9": an "Acme" message with productId 9 is
                // skipped, one with productId 3 is queued for alter, and any other name is queued
                // for creation.
                if(!alias.isEmpty() && ledger_alias_map.containsKey(name) && ledger_alias_map.get(name).equals(alias)) {    //if ledger already present with same id
                    already_present_in_tally++; //do nothing
                }else if(ledger_alias_map.containsKey(name)){     //if ledger present with different id
                    var finalAlias = alias;
                    HashMap<String, String> alt_param = new HashMap<>() {{
                        put("name", name);
                        put("alias", finalAlias);
                    }};
                    tallyHashMap_for_alter.add(alt_param);
                }else{     //if ledger not present
                    tallyHashMap_for_new.add(getTallyJSONItem(message_json));
                }
            }catch (JSONException e){
                System.out.println(e.getMessage() + " for message: " + message_json);
            }
        }
        System.out.println("Total ledgers already present with correct FA id: " + already_present_in_tally); //ledgers already present
        System.out.println("Total new ledgers to import: " + tallyHashMap_for_new.size());
        System.out.println("Total ledgers to alter: " + tallyHashMap_for_alter.size());

        ResponseParser parser = new ResponseParser();

        Instant start_total = Instant.now();

        for(int i = 0 ; i < tallyHashMap_for_new.size() ; i += batch_size) {
            int end_of_batch = Math.min(i + batch_size, tallyHashMap_for_new.size());
            // The slice is copied because clearing a subList view would remove those entries from
            // tallyHashMap_for_new and shift the later slices under index i.
            var sublist = new LinkedList<>(tallyHashMap_for_new.subList(i, end_of_batch));
            var failedItems = new LinkedList<HashMap<String, String>>();
            // Each pass resends only the entries Tally did not confirm, and the loop ends when a
            // pass produces none.
            while(!sublist.isEmpty()) {

                System.out.println("\nImporting new items batch: " + i + " to " + end_of_batch + " (" + sublist.size() + ")");

                Map<String, LinkedList<HashMap<String, String>>> master_map = new HashMap<>();
                master_map.putIfAbsent("tallymessage", new LinkedList<>());
                master_map.get("tallymessage").addAll(sublist);

                Instant start = Instant.now();

                try {
                    String requestxml = new RequestXMLServiceImpl().get("add_new_item_multi", master_map);
                    String response = TallyIOUtils.getTallyResponseAsString(requestxml);
                    var responseCounts = parser.parseResponse(response);
                    System.out.println("CREATED: " + responseCounts.get("CREATED"));
                    if (responseCounts.get("ERRORS") > 0) {
                        System.out.println("ERRORS: " + responseCounts.get("ERRORS") + "\n" + response);
                    }
                    if (responseCounts.get("IGNORED") > 0) {
                        System.out.println("IGNORED: " + responseCounts.get("IGNORED"));
                        // When every entry is ignored, the continue still runs the finally block
                        // and skips the swap below, so the cleared list ends the loop.
                        if(responseCounts.get("IGNORED") == sublist.size()) {
                            sublist.clear();
                            continue;
                        }
                    }
                    // Unconfirmed entries are copied into failedItems before the finally block
                    // clears sublist.
                    if(responseCounts.get("CREATED") < sublist.size()){
                        failedItems.addAll(sublist.subList(responseCounts.get("CREATED") + 1, sublist.size()));
                    }
                } catch (Exception e) {
                    System.out.println("Error occurred while processing items: " + e.getMessage());
                } finally{
                    Instant end = Instant.now();
                    System.out.println("Time: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
                    sublist.clear();
                }
                // A fresh failedItems list stops the next pass from adding entries to the list it
                // is sending.
                sublist = failedItems;
                failedItems = new LinkedList<>();
            }
        }

        // Starts only after every create batch has finished. It retries on the ALTERED count
        // alone, with no early exit when every entry is ignored.
        for(int i = 0 ; i < tallyHashMap_for_alter.size() ; i += batch_size) {
            int end_of_batch = Math.min(i + batch_size, tallyHashMap_for_alter.size());
            var sublist = new LinkedList<>(tallyHashMap_for_alter.subList(i, end_of_batch));
            var failedItems = new LinkedList<HashMap<String, String>>();

            while(!sublist.isEmpty()) {
                System.out.println("\nAltering existing items batch: " + i + " to " + end_of_batch + " (" + sublist.size() + ")");

                Map<String, LinkedList<HashMap<String, String>>> master_map = new HashMap<>();
                master_map.putIfAbsent("tallymessage", new LinkedList<>());
                master_map.get("tallymessage").addAll(sublist);

                Instant start = Instant.now();

                try {

                    String requestxml = new RequestXMLServiceImpl().get("alter_item_multi", master_map);
                    String response = TallyIOUtils.getTallyResponseAsString(requestxml);
                    var responseCounts = parser.parseResponse(response);

                    System.out.println("ALTERED: " + responseCounts.get("ALTERED"));
                    if (responseCounts.get("ERRORS") > 0) {
                        System.out.println("ERRORS: " + responseCounts.get("ERRORS") + "\n" + response);
                    }
                    if (responseCounts.get("IGNORED") > 0) {
                        System.out.println("IGNORED: " + responseCounts.get("IGNORED") + "\n" + response);
                    }
                    if(responseCounts.get("ALTERED") < sublist.size()){
                        failedItems.addAll(sublist.subList(responseCounts.get("ALTERED") + 1, sublist.size()));
                    }
                } catch (Exception e) {
                    System.out.println("Error occurred while processing items: " + e.getMessage());
                } finally{
                    Instant end = Instant.now();
                    System.out.println("Time: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
                    sublist.clear();
                }
                sublist = failedItems;
                failedItems = new LinkedList<>();
            }
        }

        Instant end_total = Instant.now();

        System.out.println("\nTotal Import into Tally Time (Items) : " + OtherUtils.printTime(Duration.between(start_total, end_total).toMillis()));


        Instant start_sync_res = Instant.now();
        System.out.println("Uploading response to queue...");
        // Loaded after both phases; the getTallyJSONItem calls during classification read whatever
        // the field held before this line.
        item_guid_map = Item.getItemGuidMap(); // Get all entries
        Instant end_sync_res = Instant.now();
        System.out.println("Total Time to upload response to queue: " + OtherUtils.printTime(Duration.between(start_sync_res, end_sync_res).toMillis()));
    }

    //returns new item
    private HashMap<String,String> getTallyJSONItem(JSONObject jsonObject) {
        // Applies the external-id rename before any field is read, then builds the same eight-key
        // string map as the item flow. name, unit and ptr are read with get and throw
        // JSONException when missing.
        JSONObject tallyJSON = new JSONObject();
        // change name if come from external source
        if(jsonObject.has("externalSourceId") && jsonObject.get("externalSourceId") instanceof String && !jsonObject.getString("externalSourceId").isEmpty()){
            // A failed lookup only logs a message and keeps the incoming name.
            var party_name = item_guid_map.get(jsonObject.get("externalSourceId").toString());
            if(party_name == null) System.out.println("Already mapped with different tally company");
            if(party_name != null) jsonObject.put("name", party_name);
        }

        tallyJSON.put("type", jsonObject.get("name"));
        tallyJSON.put("item_name",jsonObject.get("name"));
        tallyJSON.put("unit_of_measurement", jsonObject.get("unit"));
        tallyJSON.put("alias_1", jsonObject.optString("productId"));
        tallyJSON.put("item_description", jsonObject.optString("description"));
        tallyJSON.put("mrp",jsonObject.optString("mrp"));
        tallyJSON.put("hsn_code", jsonObject.optString("hsnCode"));
        tallyJSON.put("taxability", "taxable");
        tallyJSON.put("gst_rate", jsonObject.optString("igst"));
        tallyJSON.put("cgst_rate", jsonObject.optString("cgst"));
        tallyJSON.put("sgst_rate", jsonObject.optString("sgst"));
        tallyJSON.put("igst_rate", jsonObject.optString("igst"));
        tallyJSON.put("gst_type_of_supply","Goods");
        tallyJSON.put("opening_qty", "0");
        tallyJSON.put("rate", jsonObject.get("ptr"));
        tallyJSON.put("godown","Main Location");
        // A batch name is used only when the key is present and its text is non-empty.
        if(jsonObject.has("batch_name") && jsonObject.get("batch_name") != null && !jsonObject.get("batch_name").toString().isEmpty()) {
            tallyJSON.put("batch_yes_no", "yes");
            tallyJSON.put("batch_name",jsonObject.get("batch_name"));
        }
        else {
            tallyJSON.put("batch_yes_no", "no");
            tallyJSON.put("batch_name","");
        }


        JSONObject item = tallyJSON;
        String itemName = item.getString("item_name");
        String itemUnit = item.getString("unit_of_measurement");
        // Concatenating with "" turns any JSON value into text, so a numeric ptr of 12.5 becomes
        // "12.5".
        String alias = "" + item.get("alias_1");
        String rate = ""+ item.get("rate");
        String cgst_rate = "" + item.get("cgst_rate");
        String sgst_rate = "" + item.get("sgst_rate");
        String igst_rate = "" + item.get("igst_rate");
        String hsn = "" + item.get("hsn_code");

        // Only these eight keys reach the request; the other fields set on tallyJSON are not
        // copied.
        return new HashMap<>() {{
            put("Description", itemName);
            put("unit", itemUnit);
            put("alias_1", alias);
            put("rate", rate);
            put("cgst", cgst_rate);
            put("sgst", sgst_rate);
            put("igst", igst_rate);
            put("hsn", hsn);
        }};

    }

}
