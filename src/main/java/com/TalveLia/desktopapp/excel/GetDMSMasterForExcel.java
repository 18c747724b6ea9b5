/*
 * Loads one kind of master data (ledger, product or warehouse) through an Azure Storage queue and
 * files it into FAGlobal maps. fetch resets the map for the requested type and calls
 * FARestAPI.load_master_data_into_queue with the adhoc request URL for each entity type. It then
 * waits and drains FAGlobal.masterQueueName in batches until the queue wraps around or stays
 * empty. Each collected message is Base64-decoded, parsed as JSON and stored by its entityType,
 * keyed by an id from its data object.
 */
package com.TalveLia.desktopapp.excel;

import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.FARestAPI;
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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDMSMasterForExcel {
	/**
	 * batchSize is the number of messages asked for per receive call, 32 being the most the queue
	 * service returns at once. maxWaitTime is the visibility timeout in seconds, so a received
	 * message stays hidden for 300 seconds before it can be received again.
	 */
	final static int batchSize = 32, maxWaitTime = 300;
	
	/**
	 * An unknown type resets no map and loads nothing, yet the queue is still drained and cleared
	 * below. Only the map of the requested type is replaced; the other FAGlobal maps keep what
	 * earlier calls put in them.
	 */
	public static void fetch(String type) {
		try {
			switch(type) {
			case "ledger":
				FAGlobal.ledgerMessageMap = new HashMap<Integer, JSONObject>();
	    		FARestAPI.load_master_data_into_queue(
	                FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=buyer");
	            //fetch seller masters
	    		FARestAPI.load_master_data_into_queue(
	                FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=seller");
				break;
			case "product":
				FAGlobal.itemMessageMap = new HashMap<Integer, JSONObject>();
	    		FARestAPI.load_master_data_into_queue(
	                    FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=product");
				break;
			case "warehouse":
				FAGlobal.warehouseMessageMap = new HashMap<Integer, JSONObject>();
	    		FARestAPI.load_master_data_into_queue(
	                FAGlobal.base_url+FAGlobal.adhoc_request_url+"?tally-data-type=master&tally-entity-type=warehouse");
				break;
			}
    		
    		// Fetch Messages after sleeping for 5 seconds
            try {
            	System.out.println("Waiting for queue to populate...");
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                System.err.println("Sleep was interrupted");
            }
            
            // Check if there is data in the queue
            String connectionString = FAGlobal.pullQueueConnectionString;
            String  queueName =  FAGlobal.masterQueueName;
            System.out.println("Queue Name: "+queueName);
            QueueClient queueClient = new QueueClientBuilder()
                .connectionString(connectionString)
                .queueName(queueName)
                .buildClient();
            // Retrieve queue properties
            QueueProperties properties = queueClient.getProperties();
            // The count is approximate and read only once, so after the extra wait the log still
            // shows the earlier figure, and polling starts either way.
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
            System.out.println("Fetching Master Messages from Queue: "+messageCount+" messages");
            Set<String> visitedMessageIds = new HashSet<>();
            int emptyQueueCount = 0;
            List<QueueMessageItem> allMessages = new LinkedList<>();
            Set<String> processedMessageIds = new HashSet<>();
            Instant start = Instant.now();
            String firstMessageId = null;
            boolean shouldBreak = false;
            // The loop ends in one of two ways, and each clears the queue. Either the first
            // message id comes back, which can only happen once its 300-second visibility timeout
            // has run out, or two empty batches come in a row. A non-empty batch resets
            // emptyQueueCount, so the empty batches must be consecutive.
            while (true) {
                PagedIterable<QueueMessageItem> pagedMessages = 
                        queueClient.receiveMessages(batchSize, Duration.ofSeconds(maxWaitTime), null, null);
                List<QueueMessageItem> messageList = new ArrayList<>();
                pagedMessages.forEach(messageList::add);
                
                if (!messageList.isEmpty()) {
    				// Stop once a message comes around again
    				for (QueueMessageItem message : messageList) {
    					// The first message of the first non-empty batch becomes the marker that
    					// later messages are compared against.
    					if (firstMessageId == null) 
    						firstMessageId = message.getMessageId();
    					else if (message.getMessageId().equals(firstMessageId)) {
    						// Clear messages from the queue
                            queueClient.clearMessages();
    						// This break leaves only the for loop; shouldBreak ends the while loop
    						// after the batch has been added to allMessages.
    						shouldBreak = true; break;
                        }
    				}
    				// Only messages not fetched before are kept, so the new messages in the batch
    				// holding the repeated id are kept too.
    				messageList.removeIf(message -> !visitedMessageIds.add(message.getMessageId()));
    				allMessages.addAll(messageList);
    				if(!shouldBreak) {
    					emptyQueueCount = 0;
    	            }
    				else break;
    			}
                else {
                	// Example: an empty batch makes the count 1 and waits 5 seconds; a second
                	// empty batch right after makes it 2, which clears the queue and stops
                	// polling.
                	if(++emptyQueueCount > 1) {
                		// Clear messages from the queue
    					queueClient.clearMessages();
                		break;
                	}
                	try {
                		System.out.println("Total Fetched(Master): "+allMessages.size());
                    	System.out.println("Queue is empty. Waiting for 5 seconds before discontinuing further queue polling...");
						Thread.sleep(5000);
					} catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            Instant end = Instant.now();
            System.out.println("Queue Fetch Time(including last 5 seconds): " +OtherUtils.printTime(Duration.between(start, end).toMillis()));

        	System.out.println("Total messages fetched from queue: " + allMessages.size());
        	ArrayList<JSONObject> items_al = new ArrayList<JSONObject>(); 
            // A message whose text is not valid Base64 throws IllegalArgumentException, which the
            // JSONException catch below does not take, so the outer catch ends processing of the
            // remaining messages.
            for (QueueMessageItem message : allMessages) {
            	try {
            		// Decode the Base64 message text
            		String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);

            		// Parse the decoded message as a JSON object
            		JSONObject jsonObject = new JSONObject(decodedMessage);

            		// Get the "data" object within the parsed JSON object
            		JSONObject data = jsonObject.getJSONObject("data");

            		// Switch statement on the "entityType" field
            		switch (jsonObject.getString("entityType")) {
            		// Buyers and sellers share ledgerMessageMap keyed by data.id, so a later
            		// message with the same id replaces the earlier one whatever its type.
            		case "buyer":
            		case "seller":
            			// Store buyer/seller data in the map
            			FAGlobal.ledgerMessageMap.put(data.getInt("id"), jsonObject);
            			break;
            		case "product":
            			// Store product data in the list and the map
            			items_al.add(jsonObject);
            			// A repeated productId is only logged; the later message replaces the
            			// earlier one in itemMessageMap.
            			if(FAGlobal.itemMessageMap.containsKey(data.getInt("productId")))
            				System.out.println("Duplicate productId: "+data.getInt("productId"));
            			FAGlobal.itemMessageMap.put(data.getInt("productId"), jsonObject);
            			break;
            		case "warehouse":
            			// Store warehouse data in the maps
            			FAGlobal.warehouseMessageMap.put(data.getInt("id"), jsonObject);
            			// warehouseMessageMap_warehouseErpid is not reset by the warehouse case
            			// above, so it keeps entries from earlier calls alongside the new ones.
            			FAGlobal.warehouseMessageMap_warehouseErpid.put(data.getString("warehouseErpid"), jsonObject);
            			break;
            		}

            	} catch (JSONException e) {
            		// Handle JSON parsing errors
            		System.out.println("Error in parsing message: " + e.getMessage()+"\n"+new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8));
                }
            }
        	
            System.out.println("Total distinct ledgers: " + FAGlobal.ledgerMessageMap.size());
        	System.out.println("Total distinct items: " + FAGlobal.itemMessageMap.size());
        	System.out.println("Total distinct warehouses: " + FAGlobal.warehouseMessageMap.size());
        	
		}
		catch (Exception e) {
        	// Any other failure is only printed; the caller gets no signal and the maps keep
        	// whatever was stored before it.
        	e.printStackTrace();
        }
	}
}
