/*
 * Pulls stock items from the "Live HSN" report, turns each into an ItemGSTDetails record, and
 * uploads one JSON message per product to an Azure Storage queue. upload runs the whole path: it
 * ensures a token exists, parses the response into nested maps, and extracts name, GUID, HSN code,
 * tax rate, dates, unit and opening values for each item. It then keeps the first item per name,
 * optionally filters by parent group, builds product JSON and hands the wrapped messages to
 * sendMessagesInParallel. The token, company, distributor, group filter and queue settings all
 * come from shared static FAGlobal fields.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.XMLParam;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.TalveLia.desktopapp.tally.utils.ToObject;
import com.TalveLia.desktopapp.utils.OtherUtils;
import com.azure.storage.queue.QueueClient;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadItems {
	/**
	 * Lombok generates the getters and setters that upload uses. Every field starts as an empty
	 * string, so values an item lacks reach the JSON as "" rather than null. As an inner class it
	 * needs an enclosing UploadItems instance, which upload supplies.
	 */
	@Data
	@NoArgsConstructor
	public class ItemGSTDetails {
		public ItemGSTDetails(String name) {
			super();
			this.name = name;
		}

		String name = "", parent = "", alias = "", guid = "", alterid = "", hsn_code = "", batch_name = "", godown = "",
				igst = "", mfg_date = "", expiry_date = "", hsn_description = "", baseunit = "", description = "",
				opening_balance = "", opening_rate = "";

		/**
		 * Splits the integrated rate evenly for the two half-rate fields. For example, igst "18"
		 * gives "9" and "5" gives "2.5". Dividing by 2 always terminates, so BigDecimal needs no
		 * rounding context. A value FAUtils rejects, or an empty igst, yields "".
		 */
		public String getCgstSgst() {
			if (FAUtils.isValidNumberUsingRegex(igst)) {
				try {
					return String.valueOf(
							new BigDecimal(igst).divide(new BigDecimal(2)));
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			} else
				return "";
		}
	}

	public static void main(String[] args) {
		new UploadItems().upload();
	}

	/**
	 * Runs synchronously from token check to queue upload; the only early exit is a missing token,
	 * which prints a message and sends nothing.
	 */
	public void upload() {
		// The token is fetched only when the shared one is empty, so later calls reuse it.
		if (FAGlobal.token.isEmpty())
			FAGlobal.token = new Token().getToken();

		if (FAGlobal.token.isEmpty()) {
			System.out.println("Token not found");
			return;
		}

		CurrentProperties.export_append_newline = false;
		System.out.println("\nFetching Items(Products) from Tally....");
		Instant start, end;
		start = Instant.now();

		XMLParam request = new XMLParam();

		LinkedHashMap<String, ItemGSTDetails> item_map = new LinkedHashMap<>();

		Map<String, Object> liveHsn;
		String liveHsnXml = TallyIOUtils
				.getTallyResponseAsString(new RequestXMLServiceImpl().get("Live HSN", new XMLParam()));

		liveHsn = ToObject.toObject(liveHsnXml);
		// Drills into the parsed response, first to COLLECTION and then to STOCKITEM.
		var stockitem_values = ToObject.super_search(
				ToObject.super_search(liveHsn, "COLLECTION"), "STOCKITEM");

		List<Object> stockitems = new ArrayList<>();
		// Only the first STOCKITEM match is used: a list means many items, while a single map
		// means one item and is wrapped so the loop below handles both cases alike.
		if (!stockitem_values.isEmpty() && stockitem_values.get(0) instanceof List)
			stockitems = (List<Object>) stockitem_values.get(0);
		else if (!stockitem_values.isEmpty() && stockitem_values.get(0) instanceof Map)
			stockitems.add(stockitem_values.get(0));

		for (var selected_item : stockitems) {
			// Any exception while reading one item is printed and skips only that item; the rest
			// still load.
			try {
				// Only HashMap entries are read; any other entry type is ignored.
				if (selected_item instanceof HashMap) {
					List<Object> name_list = ToObject.hashMapper_search_map((Map) selected_item, "NAME", new ArrayList<>()),
							guid_list = ToObject.hashMapper_search_map((Map) selected_item, "GUID", new ArrayList<>()),
							hsn_code_list = ToObject.hashMapper_search_map((Map) selected_item, "HSNCODE", new ArrayList<>()),
							hsn_description_list = ToObject.hashMapper_search_map((Map) selected_item, "HSN",
									new ArrayList<>()),
							batch_name_list = ToObject.hashMapper_search_map((Map) selected_item, "BATCHNAME",
									new ArrayList<>()),
							godown_list = ToObject.hashMapper_search_map((Map) selected_item, "GODOWNNAME",
									new ArrayList<>()),
							mfg_date_list = ToObject.hashMapper_search_map((Map) selected_item, "MFDON", new ArrayList<>()),
							expiry_date_list = ToObject.hashMapper_search_map((Map) selected_item, "EXPIRYPERIOD",
									new ArrayList<>()),
							baseunit_list = ToObject.hashMapper_search_map((Map) selected_item, "BASEUNITS",
									new ArrayList<>()),
							description_list = ToObject.hashMapper_search_map((Map) selected_item, "DESCRIPTION",
									new ArrayList<>()),
							opening_balance_list = ToObject.hashMapper_search_map((Map) selected_item, "OPENINGBALANCE",
									new ArrayList<>()),
							opening_rate_list = ToObject.hashMapper_search_map((Map) selected_item, "OPENINGRATE",
									new ArrayList<>()),
							gst_detail_list = ToObject.hashMapper_search_map((Map) selected_item, "GSTDETAILS.LIST",
									new ArrayList<>()),
							gst_hsndetails_list = ToObject.hashMapper_search_map((Map) selected_item, "HSNDETAILS.LIST",
									new ArrayList<>()),
							language_list = ToObject.hashMapper_search_map((Map) selected_item, "LANGUAGENAME.LIST",
									new ArrayList<>()),
							parent_list = ToObject.hashMapper_search_map((Map) selected_item, "PARENT", new ArrayList<>());
					String name = "", guid = "", hsn_code = "", hsn_description = "", batch_name = "", godown = "",
							mfg_date = "", expiry_date = "", baseunit = "", description = "", opening_balance = "",
							opening_rate = "", alias = "", parent = "";

					// In these scans the last string match wins. For the name, a LinkedList entry
					// contributes its first element.
					if (name_list.size() > 0)
						for (int i = 0; i < name_list.size(); i++) {
							if (name_list.get(i) instanceof String)
								name = name_list.get(i).toString();
							if (name_list.get(i) instanceof LinkedList) {
								var values = (LinkedList<String>) name_list.get(i);
								name = values.get(0);
							}
						}
					if (guid_list.size() > 0)
						for (int i = 0; i < guid_list.size(); i++)
							if (guid_list.get(i) instanceof String)
								guid = guid_list.get(i).toString();

					if (parent_list.size() > 0)
						for (int i = 0; i < parent_list.size(); i++)
							if (parent_list.get(i) instanceof String)
								parent = parent_list.get(i).toString();

					if (baseunit_list.size() > 0)
						for (int i = 0; i < baseunit_list.size(); i++)
							if (baseunit_list.get(i) instanceof String)
								baseunit = baseunit_list.get(i).toString();

					if (description_list.size() > 0)
						for (int i = 0; i < description_list.size(); i++)
							if (description_list.get(i) instanceof String)
								description = description_list.get(i).toString();

					if (opening_balance_list.size() > 0)
						for (int i = 0; i < opening_balance_list.size(); i++)
							if (opening_balance_list.get(i) instanceof String) {
								opening_balance = opening_balance_list.get(i).toString();
								// Keeps only digits and dots, so "1,200.00/Nos" becomes "1200.00".
								opening_balance = opening_balance.replaceAll("[^0-9\\.]", "");
							}

					if (opening_rate_list.size() > 0)
						for (int i = 0; i < opening_rate_list.size(); i++)
							if (opening_rate_list.get(i) instanceof String) {
								opening_rate = opening_rate_list.get(i).toString();
								opening_rate = opening_rate.replaceAll("[^0-9\\.]", "");
							}

					if (hsn_code_list.size() > 0)
						for (int i = 0; i < hsn_code_list.size(); i++)
							if (hsn_code_list.get(i) instanceof String)
								hsn_code = hsn_code_list.get(i).toString();

					// HSN code fallback order: the item's own HSNCODE first, then GSTDETAILS.LIST
					// entries, then HSNDETAILS.LIST entries. Each step runs only while the code is
					// still empty, and within one list the last entry with HSNCODE wins.
					if (hsn_code != null && hsn_code.length() == 0 && gst_detail_list.size() > 0)
						for (int i = 0; i < gst_detail_list.size(); i++)
							if (gst_detail_list.get(i) instanceof HashMap) {
								var hsnCodeObject = ((HashMap) gst_detail_list.get(i)).get("HSNCODE");
								if (hsnCodeObject != null)
									hsn_code = hsnCodeObject.toString();
							}

					if (hsn_code != null && hsn_code.length() == 0 && gst_hsndetails_list.size() > 0)
						for (int i = 0; i < gst_hsndetails_list.size(); i++)
							if (gst_hsndetails_list.get(i) instanceof HashMap) {
								var hsnCodeObject = ((HashMap) gst_hsndetails_list.get(i)).get("HSNCODE");
								if (hsnCodeObject != null)
									hsn_code = hsnCodeObject.toString();
							}

					if (hsn_description_list.size() > 0)
						for (int i = 0; i < hsn_description_list.size(); i++)
							if (hsn_description_list.get(i) instanceof String)
								hsn_description = hsn_description_list.get(i).toString();

					if (batch_name_list.size() > 0)
						for (int i = 0; i < batch_name_list.size(); i++)
							if (batch_name_list.get(i) instanceof String)
								batch_name = batch_name_list.get(i).toString();

					if (godown_list.size() > 0)
						for (int i = 0; i < godown_list.size(); i++)
							if (godown_list.get(i) instanceof String)
								godown = godown_list.get(i).toString();

					if (mfg_date_list.size() > 0)
						for (int i = 0; i < mfg_date_list.size(); i++)
							if (mfg_date_list.get(i) instanceof String) {
								mfg_date = mfg_date_list.get(i).toString();
								// An unparsable value is left in its raw form after the stack
								// trace is printed.
								try {
									// 20220101
									mfg_date = LocalDate
											.parse(mfg_date, DateTimeFormatter.ofPattern("yyyyMMdd")).format(
													DateTimeFormatter.ofPattern("dd/MM/yyyy"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

					if (expiry_date_list.size() > 0)
						for (int i = 0; i < expiry_date_list.size(); i++)
							if (expiry_date_list.get(i) instanceof String) {
								expiry_date = expiry_date_list.get(i).toString();
								// Tries a four-digit year first, then a two-digit one:
								// "20-Feb-2023" and "20-Feb-23" both become "20/02/2023". If both
								// fail, the raw text is kept.
								try {
									// 20-Feb-2023
									expiry_date = LocalDate
											.parse(expiry_date, DateTimeFormatter.ofPattern("dd-MMM-yyyy"))
											.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
								} catch (Exception e) {
									try {
										// 20-Feb-23
										expiry_date = LocalDate
												.parse(expiry_date, DateTimeFormatter.ofPattern("dd-MMM-yy"))
												.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}

					List<Object> igst = ToObject.hashMapper_search_map((Map) selected_item, "RATEDETAILS.LIST",
							new ArrayList<>());

					String igstrate = "";
					// The rate is read only when the first RATEDETAILS.LIST match is a LinkedList
					// of duty heads. The last head named "Integrated Tax" or "IGST" supplies
					// GSTRATE; with none, igst stays "" and the half rates become "" too.
					if (igst.size() > 0 && igst.get(0) instanceof LinkedList) {
						LinkedList<HashMap<String, String>> igst_linkedList = (LinkedList<HashMap<String, String>>) igst
								.get(0);
						for (int i = 0; i < igst_linkedList.size(); i++) {
							HashMap<String, String> head = igst_linkedList.get(i);
							if (head.containsKey("GSTRATEDUTYHEAD")
									&& (head.get("GSTRATEDUTYHEAD").equals("Integrated Tax")
											|| head.get("GSTRATEDUTYHEAD").equals("IGST")))
								igstrate = head.get("GSTRATE");
						}
					}

					// The alias is the second NAME under a LANGUAGENAME.LIST entry, since the
					// first entry is the item's own name. With fewer than two names, the alias
					// stays "".
					if (alias != null && alias.length() == 0 && language_list.size() > 0)
						for (int i = 0; i < language_list.size(); i++)
							if (language_list.get(i) instanceof HashMap) {
								var nameListObject = ((HashMap) language_list.get(i)).get("NAME.LIST");
								var nameObject = ((HashMap) nameListObject).get("NAME");

								if (nameObject instanceof LinkedList) {
									LinkedList<String> names = (LinkedList) nameObject;
									if (names.size() > 1)
										alias = names.get(1);
								}
							}

					ItemGSTDetails item = new ItemGSTDetails(name);
					item.setGuid(guid);
					item.setDescription(description);
					item.setBaseunit(baseunit);
					item.setOpening_balance(opening_balance);
					item.setOpening_rate(opening_rate);
					item.setBatch_name(batch_name);
					item.setHsn_code(hsn_code);
					item.setHsn_description(hsn_description);
					item.setGodown(godown);
					item.setMfg_date(mfg_date);
					item.setExpiry_date(expiry_date);
					item.setIgst(igstrate);
					item.setAlias(alias);
					item.setParent(parent);

					// Items are keyed by name, so a later item with the same name is dropped and
					// the first one is kept.
					item_map.putIfAbsent(name, item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		end = Instant.now();
		System.out.println("Tally Fetch Time (Items): " + OtherUtils.printTime(Duration.between(start, end).toMillis()));

		// An empty group selection keeps every item. Otherwise an item survives only if its
		// lower-cased parent is in the selection, so the selection must hold lower-case names. The
		// iterator's remove is used so entries can be deleted during the scan.
		if (!FAGlobal.selected_items_groups.isEmpty())
			for (Iterator<String> iterator = item_map.keySet().iterator(); iterator.hasNext();) {
				var item_name = iterator.next();
				var item = item_map.get(item_name);
				if (!FAGlobal.selected_items_groups.contains(item.getParent().toLowerCase()))
					iterator.remove();
			}
		// Map order follows the report's order, so the products are sent in that order.
		JSONArray jsonArray = new JSONArray();
		for (var item_name : item_map.keySet()) {
			var item = item_map.get(item_name);
			JSONObject json = new JSONObject();
			json.put("tallyCode", item.getGuid());
			json.put("tally-entity-type", "product");
			json.put("productId", item.getAlias());
			json.put("productName", item.getName());
			json.put("hsnCode", item.getHsn_code());
			json.put("unit", item.getBaseunit());
			json.put("igst", item.getIgst());
			// The sgst, cgst and utgst fields all carry half of igst. mrp is taken from the
			// cleaned opening rate.
			json.put("sgst", item.getCgstSgst());
			json.put("cgst", item.getCgstSgst());
			json.put("utgst", item.getCgstSgst());
			json.put("cess", "");
			json.put("mrp", item.opening_rate);
			json.put("ptd", "");
			json.put("mrpBatch", "");
			json.put("description", item.description);
			json.put("dataType", "master");
			json.put("entityType", "product");
			jsonArray.put(json);
		}
		var company_id = FAGlobal.companyId;

		QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);
		// Counted before sending, so the printed total includes any messages whose send later
		// failed.
		int queue_length = jsonArray.length();
		List<String> messagesJSON = new ArrayList<>();
		// Each product becomes its own envelope with token, distributor and company, holding the
		// product JSON under "data".
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject messageJSON = new JSONObject();
			messageJSON.put("token", FAGlobal.token);
			messageJSON.put("distributorId", FAGlobal.distributor_id);
			messageJSON.put("companyId", company_id);
			messageJSON.put("dataType", "master");
			messageJSON.put("entityType", "product");
			messageJSON.put("data", jsonArray.get(i));

			messagesJSON.add(messageJSON.toString());
		}

		Instant start1 = Instant.now();
		sendMessagesInParallel(messagesJSON);
		Instant end1 = Instant.now();

		System.out.println("Queue Upload Time(" + queue_length + " Products): "
				+ OtherUtils.printTime(Duration.between(start1, end1).toMillis()));
	}

	/**
	 * Blocks until every message has been attempted. All tasks share one QueueClient, and a failed
	 * send is only printed, so the method returns normally even when some messages were not
	 * delivered.
	 */
	public static void sendMessagesInParallel(List<String> messagesJSON) {
		// Create a connection to the Azure Queue
		QueueClient queue = AzureQueue.getQueue(FAGlobal.queueConString_tallyListener, FAGlobal.queueName_tallyListener);

		// Create a thread pool with 100 threads
		ExecutorService executor = Executors.newFixedThreadPool(100);

		// Submit tasks to encode and send each message in parallel
		for (String messageJSON : messagesJSON) {
			// Each message is Base64 encoded from its UTF-8 bytes before sending.
			executor.submit(() -> {
				// Encode the message to the required format
				String message = Base64.getEncoder().encodeToString(messageJSON.getBytes(StandardCharsets.UTF_8));
				// Send the encoded message to the queue; a failed send is printed
				try {
					queue.sendMessage(message);
				} catch (Exception e) {
					System.out.println("Queue send failed: " + e.getMessage());
				}
			});
		}

		// Shutdown the thread pool once all tasks have been submitted
		executor.shutdown();
		// Long.MAX_VALUE nanoseconds is about 292 years, so the wait lasts until all tasks end. If
		// the calling thread is interrupted, it returns early while queued sends may still be
		// running.
		try {
			// Wait for all threads to finish
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			// Restore the interrupt flag
			Thread.currentThread().interrupt();
		}
	}
}
