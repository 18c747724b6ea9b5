/*
 * Pulls master records (buyers, sellers, products, warehouses) from an Azure Storage queue and
 * sends them on through RequestXMLServiceImpl and TallyIOUtils. fetch first loads existing ledger,
 * item and godown names with their GUIDs into the static maps, may ask the web API to fill the
 * queue, then drains the queue and indexes the decoded JSON by id in FAGlobal. For the product,
 * ledger or warehouse type it then sends the records on. generateTallyJSONLedger and
 * processWarehouse need the GUID maps filled first, so that a record linked by externalSourceId
 * keeps the name already in use, and they skip names already sent.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.FA.MasterBatch.ItemBatch;
import com.TalveLia.desktopapp.Main;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.azure.storage.queue.models.QueueProperties;
import com.azure.storage.queue.models.QueueStorageException;

import java.io.PrintWriter;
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

public class DownloadMaster {

	/**
	 * GUID to ledger name, filled by fetchTallyLedgers; static and not cleared here, so entries
	 * persist across fetch calls and a repeated GUID is overwritten.
	 */
	public static HashMap<String, String> ledger_guid_map = new HashMap<>();

	/**
	 * One ledger name is appended per row that has a GUID; every fetchTallyLedgers call appends
	 * again without clearing.
	 */
	public static ArrayList<String> tally_ledgers_al = new ArrayList<>();
		/**
		 * GUID to item name, filled by fetchTallyItem; godown_guid_map below is filled the same
		 * way by fetchTallyGodown.
		 */
		public static HashMap<String, String> item_guid_map = new HashMap<>();
	public static HashMap<String, String> godown_guid_map = new HashMap<>();

		/**
		 * Messages requested per receive call; 32 is the most a single Azure Queue receive can
		 * return.
		 */
		static final int batchSize = 32;
		/**
		 * Passed as the visibility timeout, so a received message is hidden from later receives
		 * for this many seconds; messages are never deleted one by one here.
		 */
		static final int maxWaitTime = 300; // seconds

	/**
	 * Runs in three phases: prepare (token, optional adhoc request, GUID lookups), drain the
	 * master queue, then index and optionally send. Any exception is caught and printed, so
	 * callers get no failure signal.
	 */
	public static void fetch(String type, boolean adhoc_request, boolean send_to_tally) {
		try {
			// An empty token gets one attempt via Token; if it is still empty, the run stops
			// before touching the queue.
			if(FAGlobal.token.isEmpty()){
				FAGlobal.token = new Token().getToken();
			}
			if(FAGlobal.token.isEmpty()){
				System.out.println("Token not found");
				return;
			}
			if (adhoc_request)
			{
				// The sync-mapped request asks for all master kinds at once, so all three GUID
				// lookups run whatever type is.
				if(FAGlobal.is_sync_mapped_url)
				{
					FARestAPI.load_data_into_queue_get(FAGlobal.base_url + FAGlobal.adhoc_request_sync_mapped_url);//all mixed data request
					fetchTallyLedgers();
					fetchTallyItem();
					fetchTallyGodown();
				}else {
					switch (type) {
						case "ledger":
							//send buyer adhoc request
							FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=buyer");
							//send seller adhoc request
							FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=seller");
							fetchTallyLedgers();
							break;
						case "product":
							//send product adhoc request
							FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=product");
							fetchTallyItem();
							break;
						case "warehouse":
							//send warehouse adhoc request
							FARestAPI.load_master_data_into_queue(FAGlobal.base_url + FAGlobal.adhoc_request_url + "?tally-data-type=master&tally-entity-type=warehouse");
							fetchTallyGodown();
							break;
						// Any other type sends no adhoc request but still loads all three GUID
						// maps.
						default:
							fetchTallyLedgers();
							fetchTallyItem();
							fetchTallyGodown();
							break;
					}
				}
				// A fixed 5-second pause lets messages produced by the adhoc requests appear
				// before the queue count is read.
				try {
					System.out.println("Waiting for queue to populate...");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					System.err.println("Sleep was interrupted");
				}
			}else{
				// Without an adhoc request, the queue is read as it stands and only the GUID maps
				// are refreshed.
				fetchTallyLedgers();
				fetchTallyItem();
				fetchTallyGodown();
			}

			String connectionString = FAGlobal.pullQueueConnectionString;
			String queueName = FAGlobal.masterQueueName;
			System.out.println("Queue Name: "+queueName);
			QueueClient queueClient = new QueueClientBuilder()
					.connectionString(connectionString)
					.queueName(queueName)
					.buildClient();
			QueueProperties properties = null;
			// On QueueNotFound the queue is created and fetch restarts from the top, repeating the
			// token check, the adhoc requests and the GUID lookups.
			try {
				properties = queueClient.getProperties();
			}catch (QueueStorageException e){
				if(e.getErrorCode().toString().equals("QueueNotFound")){
					System.out.println("Queue not found. Creating the queue...");
					queueClient.create();
					System.out.println("Queue created successfully. Retrying the operation...");
					// Retry the operation
					fetch(type, adhoc_request, send_to_tally);
					return;
				}else{
					// For any other error properties stays null, so the next line throws and the
					// outer catch ends the run.
					System.err.println("QueueStorageException: " + e.getMessage());
				}
			}
			// The count is approximate and read once; the extra wait below does not refresh it, so
			// the printed count is the earlier value.
			int messageCount = properties.getApproximateMessagesCount();
			if(adhoc_request && messageCount==0){
				System.out.println("Still no data in queue after 5 seconds wait");
				//add timer to wait for 5 secs
				try {
					System.out.println("Waiting for another 5 seconds for queue to populate...");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					System.err.println("Sleep was interrupted");
				}
			}
			System.out.println("Fetching Master Messages from Queue: " + messageCount + " messages");

			Set<String> entityTypes = new HashSet<String>();
			int emptyQueueCount = 0;
			List<QueueMessageItem> allMessages = new LinkedList<>();
			Instant start = Instant.now();
			String firstMessageId = null;
			Set<String> fetchedMessageIds = new HashSet<>();
			boolean shouldBreak = false;

			// The loop ends when the first message ID comes back (queue read through once) or
			// after two empty receives in a row. Both paths clear the whole queue, which is how
			// consumed messages are removed.
			while(true) {
				PagedIterable<QueueMessageItem> pagedMessages = queueClient.receiveMessages(batchSize,
						Duration.ofSeconds(maxWaitTime),null,null);
				List<QueueMessageItem> messageList = new ArrayList<>();
				pagedMessages.forEach(messageList::add);
				if (!messageList.isEmpty()) {
					// seeing the first message again means the queue has been read through once
					for (QueueMessageItem message:
							messageList) {
						if (firstMessageId == null) {
							firstMessageId = message.getMessageId();
						} else {
							if (message.getMessageId().equals(firstMessageId)) {
								queueClient.clearMessages();
								shouldBreak=true;
								break;
							}
						}
						}
					// Messages not fetched before are kept, also those in the batch holding the
					// repeated first ID.
					messageList.removeIf(message -> !fetchedMessageIds.add(message.getMessageId()));
					allMessages.addAll(messageList);
					// A non-empty batch resets the counter, so only consecutive empty receives end
					// the loop.
					if(!shouldBreak) {
						emptyQueueCount = 0;
					}
					else{
						break;
					}
				} else {
					// The queue is empty, so wait for a while before trying to get more messages
					if (++emptyQueueCount > 1) {
						queueClient.clearMessages();
						break;
					}
					try {
						System.out.println("Total Fetched(Master): "+allMessages.size());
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

			ArrayList<JSONObject> items_al = new ArrayList<JSONObject>();


			// The three id-keyed maps are replaced on each call, so they hold only this run's
			// messages; warehouseMessageMap_warehouseErpid is not reset here and keeps earlier
			// entries.
			FAGlobal.ledgerMessageMap = new HashMap<>();
			FAGlobal.itemMessageMap = new HashMap<>();
			FAGlobal.warehouseMessageMap = new HashMap<>();
			if(TestGlobal.write_master_queue_messages_to_file) {
				PrintWriter writer = new PrintWriter("masterMessages.txt", "UTF-8");
				for (QueueMessageItem message : allMessages) {
					writer.println(new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8));
				}

				writer.close();
			}
			// Each message text is Base64 of UTF-8 JSON with entityType and data; buyers and
			// sellers share ledgerMessageMap by data.id, so a buyer and a seller with equal id
			// leave only the later one.
			for (QueueMessageItem message : allMessages) {
				try {
					String decodedMessage;
					decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);
					JSONObject jsonObject = new JSONObject(decodedMessage);
					JSONObject data = jsonObject.getJSONObject("data");
					switch (jsonObject.getString("entityType")) {
						case "buyer":
						case "seller":
							FAGlobal.ledgerMessageMap.put(data.getInt("id"), jsonObject);
							break;
						case "product":
							items_al.add(jsonObject);
							// A duplicate productId is only reported: the later message replaces
							// the earlier one in itemMessageMap while items_al keeps both.
							if(FAGlobal.itemMessageMap.containsKey(data.getInt("productId"))){
								System.out.println("Duplicate productId: " + data.getInt("productId"));
							}
							FAGlobal.itemMessageMap.put(data.getInt("productId"), jsonObject);
							break;
						case "warehouse":
							FAGlobal.warehouseMessageMap.put(data.getInt("id"), jsonObject);
							// A warehouse lacking warehouseErpid throws here after its id entry
							// was stored, so it stays in warehouseMessageMap and the error is
							// printed.
							FAGlobal.warehouseMessageMap_warehouseErpid.put(data.getString("warehouseErpid"), jsonObject);
							break;
						default:
							break;
					}
				}catch (JSONException e){
					System.out.println("Error in parsing message: " + e.getMessage() + "\n" + new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8));
				}
			}
			System.out.println("Total distinct ledgers: " + FAGlobal.ledgerMessageMap.size());
			System.out.println("Total distinct items: " + FAGlobal.itemMessageMap.size());
			System.out.println("Total distinct warehouses: " + FAGlobal.warehouseMessageMap.size());

		// Only the product, ledger and warehouse types send anything, each returning when done;
		// any other type ends after indexing.
		if(send_to_tally){
			if(type.equals("product")){
				// Sent once per call, ahead of the item batch.
				String requestxml = new RequestXMLServiceImpl().get("add_default_unit", new XMLParam());
				String response = TallyIOUtils.getTallyResponseAsString(requestxml);
				// batch processing to send data to tally
				if(!FAGlobal.itemMessageMap.isEmpty()){
					// ItemBatch works from the productId map, so each productId is sent once.
					ItemBatch itemBatch = new ItemBatch(FAGlobal.itemMessageMap);
					itemBatch.process();
				}
				return;
			}
			// The ledger type walks allMessages again, not the maps, and also sends any warehouses
			// found there; repeats are skipped by name inside the called methods.
			if(type.equals("ledger")){
				for (QueueMessageItem message : allMessages) {
					try {
						String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);
						JSONObject jsonObject = new JSONObject(decodedMessage);
						// Record the entity type
						entityTypes.add(jsonObject.getString("entityType"));
						switch (jsonObject.getString("entityType")) {
							case "buyer":

								// Buyers go to Sundry Debtors and sellers to Sundry Creditors,
								// used as both group_name and primary_group.
								generateTallyJSONLedger(jsonObject.getJSONObject("data"), "Sundry Debtors"); // customer_group
								break;
							case "seller":
								generateTallyJSONLedger(jsonObject.getJSONObject("data"), "Sundry Creditors"); // suppliers group

								break;
							case "product":
								break;
							case "warehouse":
								 processWarehouse(jsonObject.getJSONObject("data"));

								break;
							default:
								break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return;
			}
			// Only warehouse messages are sent; ledgers and products are ignored.
			if(type.equals("warehouse")){
				for (QueueMessageItem message : allMessages) {
					try {
						String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);
						JSONObject jsonObject = new JSONObject(decodedMessage);
						// Record the entity type
						entityTypes.add(jsonObject.getString("entityType"));
						switch (jsonObject.getString("entityType")) {
							case "buyer":
								break;
							case "seller":
								break;
							case "product":
								break;
							case "warehouse":
								 processWarehouse(jsonObject.getJSONObject("data"));

								break;
							default:
								break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return;
			}
		}
		} catch (QueueStorageException e) {
			System.out.println("QueueStorageException: " + e.getMessage());

			new QueueClientBuilder()
					.connectionString(FAGlobal.pullQueueConnectionString)
					.queueName(FAGlobal.masterQueueName)
					.buildClient();

			return;
		}catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());

	}
	}



	/**
	 * Sends the Live Godown Guid request and walks RESULTDATA then COL; each row is a list with
	 * the name first and the GUID second, stored as GUID to name. Rows with only a name, and
	 * entries that are not lists, are skipped.
	 */
	private static void fetchTallyGodown() {
		List<Object> godown_cols_values_guid = ToObject.super_search(ToObject.super_search(ToObject.toObject(
						TallyIOUtils.getTallyResponseAsString(
								new RequestXMLServiceImpl()
										.get("Live Godown Guid",
												new XMLParam())))
				, "RESULTDATA"), "COL");


		for (Object selected_col_values : godown_cols_values_guid) {
			if (selected_col_values instanceof LinkedList) {
				LinkedList values = (LinkedList) selected_col_values;
				String godown_name = (String) values.get(0);
				if (values.size() > 1) {

					String guid = (String) values.get(1);
					// add this in godown_guid_map
					godown_guid_map.put(guid, godown_name);

				}
			}
		}


	}
	/**
	 * Same walk as fetchTallyGodown over the Live Item Guid response, filling item_guid_map.
	 */
	private static void fetchTallyItem() {
		List<Object> item_cols_values_guid = ToObject.super_search(ToObject.super_search(ToObject.toObject(
						TallyIOUtils.getTallyResponseAsString(
								new RequestXMLServiceImpl()
										.get("Live Item Guid",
												new XMLParam())))
				, "RESULTDATA"), "COL");


		for (Object selected_col_values : item_cols_values_guid) {
			if (selected_col_values instanceof LinkedList) {
				LinkedList values = (LinkedList) selected_col_values;
				String item_name = (String) values.get(0);
				if (values.size() > 1) {

					String guid = (String) values.get(1);
					// add this in item_guid_map
					item_guid_map.put(guid, item_name);

				}
			}
		}


	}
	/**
	 * Same walk over the Live Ledger Guid response, filling ledger_guid_map and appending each
	 * stored name to tally_ledgers_al.
	 */
	private static void fetchTallyLedgers() {
		List<Object> ledger_cols_values_guid = ToObject.super_search(ToObject.super_search(ToObject.toObject(
						TallyIOUtils.getTallyResponseAsString(
								new RequestXMLServiceImpl()
										.get("Live Ledger Guid",
												new XMLParam())))
				, "RESULTDATA"), "COL");


		for (Object selected_col_values : ledger_cols_values_guid) {
			if (selected_col_values instanceof LinkedList) {
				LinkedList values = (LinkedList) selected_col_values;
				String ledger_name = (String) values.get(0);
				if (values.size() > 1) {

					String guid = (String) values.get(1);
					// add this in ledger_guid_map
					ledger_guid_map.put(guid, ledger_name);
					tally_ledgers_al.add(ledger_name);
				}
			}
		}


	}
	/**
	 * Runs an adhoc ledger fetch and sends the results.
	 */
	public static void main(String[] args) {
		fetch("ledger", true ,true);
	}

	/**
	 * Ledger names already sent; static, so a name sent in an earlier fetch is skipped later too.
	 */
	public static Set<String> ledger_set = new HashSet<>();
	/**
	 * Builds the outgoing ledger fields from one buyer or seller data object and hands them to
	 * Main.process_master_ledger. For example, externalSourceId G1 mapped to ABC Traders becomes
	 * party_name ABC Traders, and a later record with that name returns -1. It returns 1 when
	 * sent.
	 */
	public static int generateTallyJSONLedger(JSONObject jsonObject, String ledger_group) {


		JSONObject tallyJSON = new JSONObject();

		// If the GUID is found, the incoming name is replaced by the existing ledger name;
		// otherwise a message is printed and the incoming name is kept.
		if(jsonObject.has("externalSourceId") && jsonObject.get("externalSourceId") instanceof String && !jsonObject.getString("externalSourceId").isEmpty()){
			String party_name = ledger_guid_map.get(jsonObject.get("externalSourceId").toString());
			if(party_name==null){
				System.out.println("Already mapped with different tally company");
			}
			if(party_name!=null){
				jsonObject.put("name", party_name);
			}
		}
		// party_name and buyer_mailing_name both use the possibly replaced name; alias carries the
		// source id as text.
		tallyJSON.put("party_name", jsonObject.get("name"));
		tallyJSON.put("alias", jsonObject.get("id").toString());
		tallyJSON.put("group_name", ledger_group);
		tallyJSON.put("primary_group", ledger_group);
		tallyJSON.put("buyer_mailing_name", jsonObject.get("name"));
		// billingAddress is preferred; address is used only when billingAddress is absent, null or
		// empty.
		if (jsonObject.has("billingAddress") && jsonObject.get("billingAddress") != null && !jsonObject.get("billingAddress").toString().isEmpty()) {
			tallyJSON.put("address_1", jsonObject.get("billingAddress"));
		} else if(jsonObject.has("address") && jsonObject.get("address") != null && !jsonObject.get("address").toString().isEmpty()){
			tallyJSON.put("address_1", jsonObject.get("address"));
		}
		// opt: city, state, contactNo and panNumber may be missing (a missing value is left out)
		tallyJSON.put("address_2", jsonObject.opt("city"));
		tallyJSON.put("address_3", jsonObject.opt("city"));
		if (jsonObject.opt("state") == null) {
			tallyJSON.put("state", "");
		} else {
			tallyJSON.put("state", jsonObject.get("state"));
		}
		tallyJSON.put("country", "India");
		// Only a value exactly 6 characters long is kept: 560001 passes, while 5600 becomes an
		// empty pincode.
		if (jsonObject.has("pinCode") && jsonObject.get("pinCode") != null && !jsonObject.get("pinCode").toString().isEmpty() && jsonObject.get("pinCode").toString().length() == 6) {
			tallyJSON.put("pincode", jsonObject.get("pinCode").toString());
		} else {
			tallyJSON.put("pincode", "");
		}
		// check if jsonObject has gstin
		if(jsonObject.has("gstin") && jsonObject.get("gstin") != null &&  jsonObject.get("gstin") != JSONObject.NULL && jsonObject.get("gstin") instanceof String && !jsonObject.getString("gstin").equalsIgnoreCase("null") && !jsonObject.getString("gstin").isEmpty()) {
			tallyJSON.put("gstin", jsonObject.get("gstin").toString());
			tallyJSON.put("gst_registration_type", "Regular");
		} else{
			tallyJSON.put("gstin", "");
			tallyJSON.put("gst_registration_type", "Unregistered/Consumer");
		}
		tallyJSON.put("phone_number", jsonObject.opt("contactNo"));
		tallyJSON.put("mobile_number", jsonObject.opt("contactNo"));
		tallyJSON.put("pan_number", jsonObject.opt("panNumber"));
		if(jsonObject.has("openingBalance")) {
			tallyJSON.put("opening_balance",  jsonObject.get("openingBalance"));
		}
		// skip ledger names that were already sent
		if(ledger_set.contains(jsonObject.getString("name"))) {
			return -1;
		}
		ledger_set.add(jsonObject.getString("name"));
			// Debtors and creditors both go out under the buyers kind; only group_name tells them
			// apart.
			Main.process_master_ledger(tallyJSON, "buyers");
		return 1;
	}

	/**
	 * Warehouse names already sent; static, so a name is skipped across fetch calls.
	 */
	public static Set<String> godown_set = new HashSet<>();
	/**
	 * Sends one warehouse as a godown, returning -1 when it is skipped and 1 when it is sent; like
	 * ledgers, a found externalSourceId GUID replaces wareHouseName with the existing godown name.
	 */
	private static int processWarehouse(JSONObject jsonObject) {
		if(jsonObject.has("externalSourceId") && jsonObject.get("externalSourceId") instanceof String && !jsonObject.getString("externalSourceId").isEmpty()){
			String godown_name = godown_guid_map.get(jsonObject.get("externalSourceId").toString());
			if(godown_name==null){
				System.out.println("Already mapped with different tally company");
			}
			if(godown_name!=null){
				jsonObject.put("wareHouseName", godown_name);
			}
		}
		HashMap<String,String> godown_params = new HashMap<>();
		// A non-empty string name is required; without one the warehouse is skipped before any
		// request.
		if(jsonObject.has("wareHouseName") && jsonObject.get("wareHouseName") instanceof String){
			String wareHouseName = jsonObject.getString("wareHouseName");
			if(wareHouseName != null && !wareHouseName.isEmpty())
				godown_params.put("godown_name",wareHouseName);
		}
		if(!godown_params.containsKey("godown_name")){
			System.out.println("Warehouse name (\"wareHouseName\") not found in message json. Skipping...");
			return -1;
		}
		// warehouseErpid becomes the alias only when it is a non-empty string; otherwise no alias
		// key is sent.
		if(jsonObject.has("warehouseErpid") && jsonObject.get("warehouseErpid") instanceof String) {
			// Get the warehouse ERP id
			String warehouseErpid = jsonObject.getString("warehouseErpid");
			// Use it as alias if it is not null and not empty
			if(warehouseErpid != null && !warehouseErpid.isEmpty()) {
				godown_params.put("alias", warehouseErpid);
			}
		}
		// The name check comes after the alias step, so a repeated name returns -1 without sending
		// anything.
		if(godown_set.contains(jsonObject.getString("wareHouseName"))) {
			return -1;
		}
		godown_set.add(jsonObject.getString("wareHouseName"));
		// Two requests go out with the same params: add_new_godown first, then alt_godown; both
		// responses are only printed.
		String requestxml = new RequestXMLServiceImpl()
				.get("add_new_godown",
						godown_params);
		if (FAGlobal.print_xml)
			System.out.println(requestxml);
		String response = TallyIOUtils
				.getTallyResponseAsString(requestxml);
		System.out.println(response);

		//create alias if needed
		String alias_requestxml = new RequestXMLServiceImpl()
				.get("alt_godown",
						godown_params);
		if (FAGlobal.print_xml)
			System.out.println(alias_requestxml);
		String alias_response = TallyIOUtils
				.getTallyResponseAsString(alias_requestxml);
		System.out.println(alias_response);
		return 1;
	}

}
