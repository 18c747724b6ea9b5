/*
 * Drains the alteration queue on Azure Storage and decodes each message into JSON. Invoice, sales
 * order, return and debit note messages go to applyAlteration, which cancels the matching Tally
 * voucher when the entity's status is "cancelled". Voucher types are refreshed through VoucherType
 * before the queue is read. Processed and failed messages are deleted when
 * FAGlobal.delete_message_after_consume is set, while skipped types stay on the queue.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.dto.master.VoucherType;
import com.TalveLia.desktopapp.tally.service.impl.RequestXMLServiceImpl;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.azure.storage.queue.models.QueueProperties;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchAlternation {

    public static void fetch() {
        
        VoucherType.fetchAndUpdateVoucherTypes();
        String connectionString = FAGlobal.pullQueueConnectionString;
        String queueName = FAGlobal.alterationQueueName;

        QueueClient queueClient = new QueueClientBuilder().connectionString(connectionString).queueName(queueName).buildClient();
        QueueProperties properties = queueClient.getProperties();
        // The count is approximate and read once. It caps how many messages are handled, and
        // counter, which counts loop passes including skipped ones, is printed against it.
        int messageCount = properties.getApproximateMessagesCount();

        int totalMessages = messageCount;
        System.out.println("Number of messages in the queue(Alteration Queue->" + FAGlobal.alterationQueueName + "): " + messageCount);

        int counter = 0;
        while (true) {
            counter++;
            QueueMessageItem message = queueClient.receiveMessage();
            // The loop ends when the queue returns no message or the handled count reaches zero.
            // In the second case the message just received is left undeleted and, under Azure
            // queue visibility rules, reappears once its visibility timeout passes.
            if (message != null) {
                if (messageCount == 0) {
                    break;
                }
                try {
                    // The message text is Base64-encoded UTF-8 JSON. A decode or parse failure still
                    // falls through to the delete and the decrement below.
                    String decodedMessage = new String(Base64.getDecoder().decode(message.getMessageText()), StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(decodedMessage);

                    switch (jsonObject.getString("entityType")) {
                        case "invoice":
                        case "sales_order":
                        case "return":
                        case "debit_note":

                            System.out.println("Message count: " + counter + "/" + totalMessages + " (" + jsonObject.get("entityType") + ")");
                            System.out.println("Message:" + decodedMessage);
                            // Queue entity names are turned into Tally voucher type names: invoice
                            // becomes "sales", return becomes "credit note" and debit_note becomes
                            // "debit note", while sales_order passes unchanged.
                            if (jsonObject.getString("entityType").equalsIgnoreCase("invoice")) {
                                jsonObject.put("entityType", "sales");
                            }
                            if (jsonObject.getString("entityType").equalsIgnoreCase("return")) {
                                jsonObject.put("entityType", "credit note");
                            }
                            if (jsonObject.getString("entityType").equalsIgnoreCase("debit_note")) {
                                jsonObject.put("entityType", "debit note");
                            }
                            applyAlteration(jsonObject, jsonObject.getString("entityType"));
                            break;


                        default:

                            System.out.println("skip: " + jsonObject.getString("entityType"));
                            if (jsonObject.getString("entityType").equalsIgnoreCase("credit_note")) {
                                System.out.println("return expected instead of credit_note as entityType");
                            }
                            // skipped messages are neither deleted nor counted
                            continue;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Failed to decode message: " + e.getMessage());
                }


                // Reached for handled messages and for any exception in decoding, parsing or
                // applyAlteration, including a missing entityType; each of these decrements
                // messageCount.
                if (FAGlobal.delete_message_after_consume) {
                    queueClient.deleteMessage(message.getMessageId(), message.getPopReceipt());
                }
                messageCount--;
            } else {
                break;
            }
        }
        System.out.println("Done");
    }

    public static void main(String[] args) {
        fetch();
    }

    /**
     * entityType is the Tally voucher type name the cancellation is issued under. A payload
     * wrapped in "data" is unwrapped first, and any status other than "cancelled", or no status at
     * all, does nothing.
     */
    public static void applyAlteration(JSONObject jsonObject, String entityType) {
        JSONArray jsonArray = new JSONArray();
        if (jsonObject.has("data")) {
            jsonObject = jsonObject.getJSONObject("data");
        }
        if (jsonObject.has("status")) {
            String status = jsonObject.getString("status");
            switch (status) {
                case "cancelled":
                    String date = jsonObject.getString("creationDate");
                    String formattedDate = "20240401";
                    // Educational and demo builds keep the fixed formattedDate. Otherwise
                    // creationDate must be an ISO-8601 zoned timestamp whose local date is written
                    // as yyyyMMdd, and any other format throws DateTimeParseException to the
                    // caller.
                    if (CurrentProperties.is_tally_educational || CurrentProperties.is_demo_version) {
                        formattedDate = "20240401";
                    } else {
                        ZonedDateTime zonedDateTime = ZonedDateTime.parse(date);
                        LocalDate localDate = zonedDateTime.toLocalDate();
                        formattedDate = localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                    }
                    // The anonymous HashMap initializer can capture only effectively final locals,
                    // and both formattedDate and jsonObject are reassigned above, hence these
                    // copies.
                    String finalFormattedDate = formattedDate;
                    JSONObject finalJsonObject = jsonObject;
                    HashMap<String, String> del_param = new HashMap<String, String>() {{
                        put("date", finalFormattedDate);
                        // voucherNo is read with get and toString, so either a numeric or a string
                        // value works; a missing key throws JSONException.
                        put("vch_no", finalJsonObject.get("voucherNo").toString());
                        put("vch_type", entityType);
                    }};
                    String del_requestxml = new RequestXMLServiceImpl().get("cancel_voucher", del_param);
                    // The Tally response is only printed; nothing here inspects it.
                    String del_response = TallyIOUtils.getTallyResponseAsString(del_requestxml);
                    System.out.println("Canceled " + del_response);
                    break;
            }
        }

    }
}
