/*
 * Turns incoming item JSON messages into Tally create and alter requests and sends them in
 * batches. The constructor keeps the messages and loads the known units and item lookup maps.
 * process() first sorts each message into skip, alter or create by comparing its final name and
 * productId with item_alias_map. It then sends all create batches, then all alter batches,
 * retrying each batch with the entries Tally did not confirm. getTallyJSONItem flattens one
 * message into the string map used by the create request and registers any unit not seen before.
 */
package com.TalveLia.desktopapp.FA.MasterBatch;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.tally.dto.master.Item;
import com.TalveLia.desktopapp.tally.dto.master.Unit;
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

public class ItemBatch {

    /**
     * Whole messages; process() reads only each one's nested "data" object.
     */
    ArrayList<JSONObject> messages_json = new ArrayList<>();
    /**
     * Flat create payloads built by getTallyJSONItem, sent in slices of batch_size.
     */
    ArrayList<HashMap<String, String>> tallyHashMap_for_new = new ArrayList<>();
    /**
     * Name/alias pairs for items whose name already exists in Tally under a different alias.
     */
    ArrayList<HashMap<String, String>> tallyHashMap_for_alter = new ArrayList<>();
    int totalMessages = 0;
    /**
     * Unit names loaded at construction; a new item whose unit is not in this list triggers
     * Unit.addUnit.
     */
    public ArrayList<String> unit_al = new ArrayList<>();
    /**
     * Tally item name to alias; this lookup decides whether a message is skipped, altered or
     * created.
     */
    private HashMap<String, String> item_alias_map = new HashMap<>();
    /**
     * Loaded at construction and loaded again after all requests are sent.
     */
    public HashMap<String, String> item_guid_map = new HashMap<>();
    /**
     * External source id to the item name as Tally stores it, used to give incoming items that
     * exact name.
     */
    public HashMap<String, String> guid_item_map = new HashMap<>();
    /**
     * Entries per request: 2500 new items go out as the slices 0-1000, 1000-2000 and 2000-2500.
     */
    private final int batch_size = 1000;


    /**
     * With a null or empty map nothing is loaded, so every list stays empty and process() sends no
     * requests.
     */
    public ItemBatch(HashMap<Integer, JSONObject> itemMessageMap){
        if(itemMessageMap != null && !itemMessageMap.isEmpty()){
            this.messages_json.addAll(itemMessageMap.values());
            this.totalMessages = messages_json.size();
            this.unit_al = Unit.getAllUnits();
            this.item_alias_map = Item.getItemAliasMap();
            this.item_guid_map = Item.getItemGuidMap();
            this.guid_item_map = Item.getGuidItemMap();
        }
    }

    /**
     * Classifies every message first, then sends requests, so the create and alter lists are
     * complete before any batch goes out. A JSONException on one message skips only that message;
     * this includes a missing name, unit or ptr field thrown from getTallyJSONItem.
     */
    public void process(){
        System.out.println("\nProcessing item messages (" + totalMessages + ")");

        int already_present_in_tally = 0, already_mapped_count = 0;
        for(JSONObject message_json : messages_json){
            try{
                 // The loop variable now holds the inner payload, so the error log below prints
                 // that payload once this line has succeeded.
                 message_json = message_json.getJSONObject("data");

                // Suffixes are added variant first, then ERP id: name "Soap", variant "Red" and
                // productErpId "E1" give "Soap - Red - E1". A value that is absent, JSON null, the
                // text "null" or empty leaves the name unchanged.
                if(FAGlobal.item_variant_concat){
                    if(message_json.has("variantName") && message_json.get("variantName") != null && message_json.get("variantName") != JSONObject.NULL && message_json.get("variantName") instanceof String && !message_json.getString("variantName").equalsIgnoreCase("null") && !message_json.getString("variantName").isEmpty()){
                        message_json.put("name", message_json.getString("name").trim() + " - " + message_json.getString("variantName").trim());
                    }
                }
                if(FAGlobal.item_erpid_concat){
                    if(message_json.has("productErpId") && message_json.get("productErpId") != null && message_json.get("productErpId") != JSONObject.NULL && message_json.get("productErpId") instanceof String && !message_json.getString("productErpId").equalsIgnoreCase("null") && !message_json.getString("productErpId").isEmpty()){
                        message_json.put("name", message_json.getString("name").trim() + " - " + message_json.getString("productErpId").trim());
                    }
                }
                //check if present in map, if empty keep name
                if(message_json.has("externalSourceId") && message_json.get("externalSourceId") instanceof String && !message_json.getString("externalSourceId").isEmpty()){
                    // A known external id replaces the built name with the name Tally stores,
                    // which overrides the suffixes added above. An unknown id keeps the built name
                    // and is counted for the alert printed after the loop.
                    var item_name = guid_item_map.get(message_json.get("externalSourceId").toString());    //item name in tally
                    if(item_name == null) already_mapped_count++;
                    if(item_name != null) message_json.put("name", item_name);     //make sure mapped case same
                }

                String name =  message_json.getString("name");  //item name
                String unit = message_json.getString("unit"); //item unit
                var alias = "";

                // Without productId the alias stays empty and can never match, so an item whose
                // name already exists goes to the alter list with an empty alias.
                if(message_json.has("productId")){      //if item id is present
                    alias = message_json.get("productId").toString();
                }

                // Example with alias map "Soap"->"42": a "Soap" message with productId 42 is
                // skipped, one with productId 7 is queued for alter, and a "Shampoo" message is
                // queued for creation.
                if(!alias.isEmpty() && item_alias_map.containsKey(name) && item_alias_map.get(name).equals(alias)) {    //if item already present with same id
                    already_present_in_tally++; //do nothing
                }else if(item_alias_map.containsKey(name)){     //if item present with different id
                    var finalAlias = alias;
                    HashMap<String, String> alt_param = new HashMap<>() {{
                        put("name", name);
                        put("alias", finalAlias);
                    }};
                    tallyHashMap_for_alter.add(alt_param);
                }else{     //if item not present
                    tallyHashMap_for_new.add(getTallyJSONItem(message_json));
                }
            }catch (JSONException e){
                System.out.println(e.getMessage() + " for message: " + message_json);
            }
        }

        if(already_mapped_count > 0) System.out.println("ALERT -> " + already_mapped_count + " items already mapped with different tally company");
        System.out.println("Total items already present with correct FA id: " + already_present_in_tally); //Items already present
        System.out.println("Total new items to import: " + tallyHashMap_for_new.size());
        System.out.println("Total items to alter: " + tallyHashMap_for_alter.size());

        // One parser is reused for every response in both phases.
        ResponseParser parser = new ResponseParser();

        Instant start_total = Instant.now();

        for(int i = 0 ; i < tallyHashMap_for_new.size() ; i += batch_size) {
            int end_of_batch = Math.min(i + batch_size, tallyHashMap_for_new.size());
            // The slice is copied because clearing a subList view would also remove those entries
            // from tallyHashMap_for_new and shift the later slices under index i.
            var sublist = new LinkedList<>(tallyHashMap_for_new.subList(i, end_of_batch));
            var failedItems = new LinkedList<HashMap<String, String>>();
            // Each pass sends the current list, and the entries Tally did not confirm become the
            // list for the next pass. The loop ends when a pass produces no such entries.
            while(!sublist.isEmpty()) {

                System.out.println("\nImporting new items batch: " + i + " to " + end_of_batch + " (" + sublist.size() + ")");

                Map<String, LinkedList<HashMap<String, String>>> master_map = new HashMap<>();
                // The request template receives the whole batch under the single key tallymessage.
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
                        // When every entry is ignored, the batch is dropped. The continue still
                        // runs the finally block but skips the swap below, so the empty list ends
                        // the loop.
                        if(responseCounts.get("IGNORED") == sublist.size()) {
                            sublist.clear();
                            continue;
                        }
                    }
                    // Entries not confirmed as created are copied into failedItems before the
                    // finally block clears sublist, so they are kept for the next pass.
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

        // The alter phase starts only after every create batch has finished. It uses the same
        // slicing and retry flow, but it does not stop early when every entry is ignored; retries
        // depend on the ALTERED count alone.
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

                    // alter_item_multi receives the name/alias pairs built in the classification
                    // loop.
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
        // Reloaded only after both phases have sent their requests.
        item_guid_map = Item.getItemGuidMap(); // Get all entries
        for(HashMap map : tallyHashMap_for_new){

        }
        for(HashMap map : tallyHashMap_for_alter){

        }
        Instant end_sync_res = Instant.now();
        System.out.println("Total Time to upload response to queue: " + OtherUtils.printTime(Duration.between(start_sync_res, end_sync_res).toMillis()));
    }

    //returns new item
    private HashMap<String,String> getTallyJSONItem(JSONObject jsonObject) {
        // Fills an intermediate JSONObject and then copies eight of its fields, as strings, into
        // the returned map. name, unit and ptr are read with get and throw JSONException when
        // missing; the other fields use optString and become empty strings when absent.
        JSONObject tallyJSON = new JSONObject();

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
        // A batch name is used only when the key is present and its text is non-empty; otherwise
        // batch_name is set to an empty string.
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

        // The unit is registered only if it is non-blank and missing from the list loaded in the
        // constructor.
        if(!(itemUnit.isEmpty()) && !(itemUnit.isBlank()) && !unit_al.contains(itemUnit)){
            Unit.addUnit(itemUnit);
        }

        // The map keys (Description, unit, alias_1, rate, cgst, sgst, igst, hsn) are the names the
        // add_new_item_multi template receives for each entry.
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
