/*
 * Pulls ledger masters from Tally through a series of named report requests, merges every returned
 * column into one Ledger record per ledger name, then turns the buyer and seller ledgers into JSON
 * messages and sends them to an Azure Storage queue. upload() runs the passes one after another
 * against a shared map, applies a GST fallback and an optional group filter, and then wraps each
 * ledger with the token and ids held in FAGlobal. FAPrimaryGroup.fetch() runs before the Parent
 * pass, which reads FAPrimaryGroup.getPrimaryGroup. sendMessagesInParallel does the sending on a
 * thread pool and returns only after the pool has ended or the waiting thread is interrupted.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.storage.queue.QueueClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the fetch, merge and upload steps; upload() keeps no instance state, and everything it
 * shares with other code goes through FAGlobal, FAPrimaryGroup and CurrentProperties.
 */
public class UploadLedgers {

    /**
     * Lombok generates the getters and setters that upload() calls, plus equals, hashCode and
     * toString; almost every field starts as an empty string, so getters return "" rather than
     * null for anything Tally did not report.
     */
    @Data
    @NoArgsConstructor
    public static class Ledger {
        String guid = "";
        String alter_id = "";
        String name = "";
        String address1 = "";
        String address2 = "";
        String address3 = "";
        String address4 = "";
        String address5 = "";
        String country = "";
        String gst = "";
        String gst_prime_4 = "";
        String openingbalance = "";
        String parent = "";
        /**
         * The only field with no initializer, so it stays null until the Parent pass sets it; the
         * checks at the upload filter put the string constant first, so a null here simply
         * compares false.
         */
        String primary_group;
        String regtype = "";
        String state = "";
        String pincode = "";
        String mailingname = "";
        String mobile_number = "";
        String billcreditperiod = "";

        /**
         * Used by every putIfAbsent in upload(), so each record has at least its name set and all
         * other fields at their defaults.
         */
        public Ledger(String name) {
            this.name = name;
        }
    }

    /**
     * Runs one full fetch-and-upload with a fresh instance.
     */
    public static void main(String[] args) {
    new UploadLedgers().upload();
    }

    public void upload() {

        FAPrimaryGroup.fetch();

        // Set before the first Tally request, so every fetch in this run sees the flag as false.
        CurrentProperties.export_append_newline = false;


        System.out.println("\nFetching Ledgers(Buyers/Sellers) from Tally....");

        Instant start1 = Instant.now();

        // Keyed by ledger name, so rows for the same name from different reports merge into one
        // record; insertion order is first appearance, which fixes the order of the JSON array and
        // of the message list.
        LinkedHashMap<String, Ledger> ledgers_map = new LinkedHashMap<>();

        //Guid
        List<Object> ledger_cols_values_guid = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Guid", new XMLParam()))), "RESULTDATA"), "COL");
        // Each COL entry that is a LinkedList is one row, with the ledger name at index 0 and the
        // value at index 1; other entries are skipped. For example the row ["ABC Traders", "g1"]
        // creates Ledger("ABC Traders") and sets its guid to "g1".
        for (Object selected_col_values : ledger_cols_values_guid) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                // A row with only a name still creates the record, but its field keeps the empty
                // default.
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setGuid(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Address1
        List<Object> ledger_cols_values_address1 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Address1", new XMLParam()))), "RESULTDATA"), "COL");
        // Same row layout as the Guid pass; a ledger first seen here is added with an empty guid,
        // and a repeated name overwrites the earlier address1.
        for (Object selected_col_values : ledger_cols_values_address1) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setAddress1(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }


        //Address2
        List<Object> ledger_cols_values_address2 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Address2", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling address2.
        for (Object selected_col_values : ledger_cols_values_address2) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setAddress2(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Address3
        List<Object> ledger_cols_values_address3 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Address3", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling address3.
        for (Object selected_col_values : ledger_cols_values_address3) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setAddress3(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Address4
        List<Object> ledger_cols_values_address4 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Address4", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling address4.
        for (Object selected_col_values : ledger_cols_values_address4) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setAddress4(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Address5
        List<Object> ledger_cols_values_address5 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Address5", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling address5.
        for (Object selected_col_values : ledger_cols_values_address5) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setAddress5(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Parent
        List<Object> ledger_cols_values_parent = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Parent", new XMLParam()))), "RESULTDATA"), "COL");
        // Besides the parent, this pass sets the primary group, which depends on
        // FAPrimaryGroup.fetch() having run at the start of upload().
        for (Object selected_col_values : ledger_cols_values_parent) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setParent(qvalue);
                    // The lookup is keyed by the ledger's own name, not by its parent, and happens
                    // only for rows that carry a parent value, so ledgers without one keep a null
                    // primary group.
                    ledger.setPrimary_group(FAPrimaryGroup.getPrimaryGroup(ledger_name));
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }

        //Gst
        List<Object> ledger_cols_values_gst = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Gst", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling the main GST value.
        for (Object selected_col_values : ledger_cols_values_gst) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setGst(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }


        //Gst Number 4
        List<Object> ledger_cols_values_gst_prime4 = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Gst Prime 4", new XMLParam()))), "RESULTDATA"), "COL");
        // Stored apart from gst and used only as the fallback applied after all passes.
        for (Object selected_col_values : ledger_cols_values_gst_prime4) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setGst_prime_4(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }


        //Mobile
        List<Object> ledger_cols_values_mobile = ToObject.super_search(ToObject.super_search(ToObject.toObject(TallyIOUtils.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live Ledger Mobile", new XMLParam()))), "RESULTDATA"), "COL");
        // Same pattern, filling the mobile number sent later as contactNo.
        for (Object selected_col_values : ledger_cols_values_mobile) {
            if (selected_col_values instanceof LinkedList) {
                LinkedList values = (LinkedList) selected_col_values;
                String ledger_name = (String) values.get(0);
                ledgers_map.putIfAbsent(ledger_name, new Ledger(ledger_name));
                if (values.size() > 1) {
                    String qvalue = (String) values.get(1);
                    Ledger ledger = ledgers_map.get(ledger_name);
                    ledger.setMobile_number(qvalue);
                    ledgers_map.put(ledger_name, ledger);
                }
            }

        }


        // Runs after every pass, so it sees the final values: a ledger with gst "" and gst_prime_4
        // "X" ends with gst "X", while one with both empty keeps "".
        for (String ledger_name : ledgers_map.keySet()) {
            Ledger ledger = ledgers_map.get(ledger_name);
            if (ledger.getGst().isEmpty()) {
                ledger.setGst(ledger.getGst_prime_4());
                ledgers_map.put(ledger_name, ledger);
            }
        }



        // The measured span covers only the Tally requests and the merge, not the filtering or the
        // upload.
        Instant end1 = Instant.now();
        System.out.println("Tally Fetch Time (Ledgers): " + OtherUtils.printTime(Duration.between(start1, end1).toMillis()));

        // Filtering happens only when some groups are selected; otherwise every fetched ledger
        // goes on to the buyer and seller check.
        if (!FAGlobal.selected_ledgers_groups.isEmpty()) {
            Iterator<String> iterator = ledgers_map.keySet().iterator();
            while (iterator.hasNext()) {
                String ledger_name = iterator.next();
                Ledger ledger = ledgers_map.get(ledger_name);
                // The parent is lowercased before the lookup, so the selected group names must be
                // stored in lowercase to match; a ledger with no parent has "" and is removed
                // unless "" is selected. The iterator's remove avoids a
                // ConcurrentModificationException on the key set.
                if (!FAGlobal.selected_ledgers_groups.contains(ledger.getParent().toLowerCase())) {
                    iterator.remove();
                }
            }
        }

        //push to azure
        JSONArray jsonArray = new JSONArray();
        // Only ledgers whose parent or primary group is sundry creditors or sundry debtors, in any
        // letter case, become JSON; all others are dropped here.
        for (String ledger_name : ledgers_map.keySet()) {
            Ledger ledger = ledgers_map.get(ledger_name);
            if (ledger.getParent().equalsIgnoreCase("sundry creditors") || ledger.getParent().equalsIgnoreCase("sundry debtors") || "sundry debtors".equalsIgnoreCase(ledger.getPrimary_group()) || "sundry creditors".equalsIgnoreCase(ledger.getPrimary_group())) {
                JSONObject json = new JSONObject();
                json.put("tallyCode", ledger.getGuid());
                // Creditors are tested first, so a ledger with parent "Sundry Debtors" but primary
                // group "Sundry Creditors" is sent as a seller; the outer condition guarantees one
                // of the two branches runs, so entityType is always present.
                if (ledger.getParent().equalsIgnoreCase("sundry creditors") || "sundry creditors".equalsIgnoreCase(ledger.getPrimary_group())) {
                    json.put("sellerName", ledger.getName());
                    json.put("seller_mailing_name", ledger.getName());
                    json.put("tally-entity-type", "seller");
                    json.put("entityType", "seller");
                } else if (ledger.getParent().equalsIgnoreCase("sundry debtors") || "sundry debtors".equalsIgnoreCase(ledger.getPrimary_group())) {
                    json.put("buyerName", ledger.getName());
                    json.put("buyer_mailing_name", ledger.getName());
                    json.put("tally-entity-type", "buyer");
                    json.put("entityType", "buyer");
                }
                // group_name carries the immediate parent, never the primary group.
                json.put("group_name", ledger.getParent());
                json.put("address_1", ledger.getAddress1());
                json.put("address_2", ledger.getAddress2());
                json.put("address_3", ledger.getAddress3());
                json.put("address_4", ledger.getAddress4());
                json.put("address_5", ledger.getAddress5());
                json.put("state", ledger.getState());
                json.put("country", ledger.getCountry());
                json.put("pincode", ledger.getPincode());
                json.put("gstin", ledger.getGst());
                json.put("contactNo", ledger.getMobile_number());
                json.put("regtype", ledger.getRegtype());
                json.put("openingbalance", ledger.getOpeningbalance());
                json.put("dataType", "master");
                jsonArray.put(json);
            }
        }
        // The token is fetched only when FAGlobal holds none, so later uploads in the same process
        // reuse it.
        if (FAGlobal.token.isEmpty()) {
            FAGlobal.token = new Token().getToken();
        }
        try {
            Object company_id = FAGlobal.companyId;
            int records = jsonArray.length();
            List<String> messagesJSON = new ArrayList<>();
            // Each ledger JSON becomes the data part of a message that also carries the token, the
            // distributor and company ids and the entity type read back from the ledger JSON. A
            // failure while building one message prints its stack trace and skips only that
            // ledger.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject messageJSON = new JSONObject();
                    messageJSON.put("token", FAGlobal.token);
                    messageJSON.put("distributorId", FAGlobal.distributor_id);
                    messageJSON.put("companyId", company_id);
                    messageJSON.put("dataType", "master");
                    messageJSON.put("entityType", jsonArray.getJSONObject(i).getString("entityType"));
                    messageJSON.put("data", jsonArray.get(i));
                    messagesJSON.add(messageJSON.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Instant start = Instant.now();
            // Blocks until the pool has ended or the waiting thread is interrupted, so the timing
            // below covers the parallel sends.
            sendMessagesInParallel(messagesJSON);
            Instant end = Instant.now();
            // The count printed is the number of ledger JSON objects built, not the number of
            // messages the queue accepted.
            System.out.println("Queue Upload Time(" + jsonArray.length() + " Ledgers): " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Static, taking fully built message strings; one QueueClient is obtained up front and shared
     * by every task.
     */
    public static void sendMessagesInParallel(List<String> messagesJSON) {
        QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);

        // Create an ExecutorService with a fixed number of threads (adjust as needed)
        ExecutorService executor = Executors.newFixedThreadPool(100);

        // Each message is its own task on a pool of 100 threads, so with more than 100 messages
        // the extras wait in the pool's queue and the order of sends is not kept.
        for (String messageJSON : messagesJSON) {
            executor.submit(() -> {
                // The message is Base64-encoded from its UTF-8 bytes. Any consumer has to decode
                // Base64 before reading the JSON.
                String message = Base64.getEncoder().encodeToString(messageJSON.getBytes(StandardCharsets.UTF_8));
                // A failed send is printed; it does not stop the other sends.
                try {
                    queue.sendMessage(message);
                } catch (Exception e) {
                    System.out.println("Queue send failed: " + e.getMessage());
                }
            });
        }

        // Shutdown the executor and wait for all tasks to finish
        executor.shutdown();
        // shutdown() stops new submissions while the tasks already submitted go on running.
        try {
            // Long.MAX_VALUE nanoseconds is about 292 years, so in practice this waits until every
            // submitted send has finished.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // On interrupt the flag is set again and the method returns at once, while sends may
            // still be running in the pool.
            Thread.currentThread().interrupt();
        }
    }
}
