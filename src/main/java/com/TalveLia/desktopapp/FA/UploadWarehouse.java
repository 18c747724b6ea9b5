/*
 * Pulls the godown (warehouse) masters from Tally, turns each into a small JSON record, and pushes
 * one Base64-encoded message per warehouse onto an Azure Storage queue. upload works in two
 * phases. First it parses the Tally XML response into nested maps and lists and gathers name, GUID
 * and alias into an insertion-ordered map keyed by name. Then it builds the outgoing payloads from
 * that map. The token, company, distributor and queue settings come from shared static FAGlobal
 * fields, and the token is fetched only while it is still empty.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.models.QueueStorageException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadWarehouse {
    /**
     * Holds the fields read for one godown; as a non-static inner class it can only be created
     * through an UploadWarehouse instance, which upload provides.
     */
    @NoArgsConstructor
    @Data
    public class GodownDetails{
        String name = "";
        String guid = "";
        String alterid = "";
        String alias;

        public GodownDetails(String name) {
            this.name = name;
        }
    }
    public static void main(String[] args) {
        new UploadWarehouse().upload();
    }
    public void upload(){
        // Sets a shared global flag before the Tally request and does not restore it, so later
        // exports in the same process also see false.
        CurrentProperties.export_append_newline = false;
        new XMLParam();
        LinkedHashMap<String , GodownDetails> godown_map = new LinkedHashMap<>();
        System.out.println("Fetching Warehouse from Tally....");

        Instant start1 = Instant.now();
        String godown_xml = TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Godown",new XMLParam()));
        Map<String, Object> godown_data = ToObject.toObject(godown_xml);
		// Narrows the parsed response to the COLLECTION node and then to its GODOWN entries.
		List<Object> godown_matches = ToObject.super_search(ToObject.super_search(godown_data,"COLLECTION"),"GODOWN");
        Instant end1 = Instant.now();
        System.out.println("Tally Fetch Time (Warehouse): " + OtherUtils.printTime(Duration.between(start1, end1).toMillis()));
        List<Object> godowns = new ArrayList<>();
        // Only the first match is used: a List means several godowns and a single Map means one,
        // while anything else leaves godowns empty so no messages are sent.
        Object firstItem = godown_matches.isEmpty() ? null : godown_matches.get(0);
        if (firstItem instanceof List) {
            godowns = (List<Object>) firstItem;
        } else if (firstItem instanceof Map) {
            godowns.add(firstItem);
        }
        for (Object selected_item:godowns) {
            try {
                // A LinkedHashMap also passes this test, but other Map types are skipped without
                // any message.
                if(selected_item instanceof HashMap){
                List<Object> name_list = ToObject.hashMapper_search_map((Map) selected_item, "NAME",new ArrayList<>());
                List<Object> guid_list = ToObject.hashMapper_search_map((Map) selected_item, "GUID",new ArrayList<>());
                List<Object> language_list = ToObject.hashMapper_search_map((Map) selected_item, "LANGUAGENAME.LIST",new ArrayList<>());
                String name = "";
                String guid = "";
                String alias = "";
                if (name_list.size() > 0) {
                    // The last String or LinkedList entry wins, and for a LinkedList its first
                    // element is taken, so a list holding "Main" and then ["Store A", "SA"] ends
                    // as "Store A".
                    for (int i = 0; i < name_list.size(); i++) {
                        if (name_list.get(i) instanceof String) {
                            name = name_list.get(i).toString();
                        }
                        if (name_list.get(i) instanceof LinkedList) {
                            LinkedList values = (LinkedList) name_list.get(i);
                            name = (String) values.get(0);
                        }
                    }
                }
                if (guid_list.size() > 0) {
                    // Non-String GUID entries are ignored, which leaves the GUID empty when none
                    // is a String.
                    for (int i = 0; i < guid_list.size(); i++) {
                        if (guid_list.get(i) instanceof String) {
                            guid = guid_list.get(i).toString();
                        }
                    }
                }
                // The second entry of the language name list is taken as the alias
                if (alias != null && alias.length() == 0 && language_list.size() > 0) {
                    for (int i = 0; i < language_list.size(); i++) {
                        if (language_list.get(i) instanceof HashMap) {
                            // A language entry without NAME.LIST makes the cast below fail on
                            // null, and the catch then skips this whole godown.
                            Object nameListObject = ((HashMap<?, ?>) language_list.get(i)).get("NAME.LIST");
                            Object nameObject = ((HashMap) nameListObject).get("NAME");
                            if (nameObject instanceof LinkedList) {
                                LinkedList<String> names = (LinkedList<String>) nameObject;
                                if(names.size() > 1){
                                    alias = names.get(1);
                                }
                            }
                        }
                    }
                }
                GodownDetails godown = new GodownDetails(name);
                godown.setGuid(guid);
                godown.setAlias(alias);
                // Duplicate names keep the first godown seen, in Tally response order; godowns
                // with no name all share the empty key.
                godown_map.putIfAbsent(name, godown);
                }
            }catch (Exception e) {
                    e.printStackTrace();
            }
        }
        JSONArray jsonArray = new JSONArray();
        for (String godown_name : godown_map.keySet()) {
            GodownDetails godown = godown_map.get(godown_name);
            JSONObject json = new JSONObject();
            // The Tally GUID becomes tallyCode and the alias is sent as warehouseErpId, with an
            // empty alias sent as an empty string.
            json.put("tallyCode", godown.getGuid());
            json.put("tally-entity-type", "warehouse");
            json.put("warehouseName", godown.name);
            json.put("warehouseErpId", godown.getAlias());
            json.put("dataType", "master");
            json.put("entityType", "warehouse");
            jsonArray.put(json);
        }
        try  {
            // The token is kept in FAGlobal, so it is requested once and reused by later uploads
            // in the same process.
            if (FAGlobal.token.isEmpty()) {
                FAGlobal.token = new com.TalveLia.desktopapp.FA.Token().getToken();
            }
            Object company_id = FAGlobal.companyId;
            QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);
            jsonArray.length();
            Instant start = Instant.now();
            // Each warehouse becomes its own queue message that wraps the record under data
            // together with the token, distributor and company.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject messageJSON = new JSONObject();
                messageJSON.put("token", FAGlobal.token);
                messageJSON.put("distributorId", FAGlobal.distributor_id);
                messageJSON.put("companyId", company_id);
                messageJSON.put("dataType", "master");
                messageJSON.put("entityType", "warehouse");
                messageJSON.put("data", jsonArray.get(i));

                // The JSON is UTF-8 encoded and then Base64 encoded, so the receiver has to decode
                // the Base64 before parsing.
                String message = Base64.getEncoder().encodeToString(messageJSON.toString().getBytes(StandardCharsets.UTF_8));
                queue.sendMessage(message);
            }
            Instant end = Instant.now();
            System.out.println("Queue Upload Time(Warehouse): " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
            return;
        }
        catch (QueueStorageException exception){
            System.out.println("Queue Name: "+FAGlobal.queueName_tallyListener);
            System.out.println("QueueStorageException: "+exception.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
