package com.TalveLia.desktopapp;

import com.TalveLia.desktopapp.FA.AzureQueue;
import com.TalveLia.desktopapp.FA.FAGlobal;
import com.TalveLia.desktopapp.FA.Token;
import com.TalveLia.desktopapp.config.Settings;
import com.TalveLia.desktopapp.config.properties.CurrentProperties;
import com.TalveLia.desktopapp.tally.utils.TallyIOUtils;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.models.QueueMessageItem;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

/**
 * Test support: sets what the Dashboard sets before a job (company, dates, token) and reads back
 * what reached the stand-ins started by stubs/start.sh.
 */
public class StandIns {
    public static final String COMPANY = "Demo Traders";

    /** As the Dashboard's Start does: settings, company, the date range and the token. */
    public static void behindTheDashboard(LocalDate from, LocalDate to) {
        new Settings().setSettings();
        CurrentProperties.selected_company = COMPANY;
        CurrentProperties.from_date_localdate = from;
        CurrentProperties.to_date_localdate = to;
        CurrentProperties.from_date_tallyformat = from.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        CurrentProperties.to_date_tallyformat = to.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        FAGlobal.token = new Token().getToken();
    }

    /** The April 2024 range that holds the seeded vouchers and the DMS transactions. */
    public static void behindTheDashboard() {
        behindTheDashboard(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 4, 30));
    }

    /** Sends a request to the Tally stand-in and returns its reply. */
    public static String tally(String requestXml) {
        return TallyIOUtils.getTallyResponseAsString(requestXml);
    }

    /** Rows of `select ... from ...` in the selected company, as the reply text. */
    public static String rows(String sql) {
        return tally("<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Data</TYPE>"
                + "<ID>ODBC Report</ID></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + COMPANY
                + "</SVCURRENTCOMPANY></STATICVARIABLES><SQLREQUEST TYPE=\"General\" METHOD=\"SQLExecute\">" + sql
                + "</SQLREQUEST></DESC></BODY></ENVELOPE>");
    }

    /** Takes every message off a queue and returns their decoded JSON. */
    public static List<JSONObject> drain(String queueName) {
        QueueClient queue = AzureQueue.getQueue(FAGlobal.pullQueueConnectionString, queueName);
        queue.createIfNotExists();
        List<JSONObject> messages = new ArrayList<>();
        List<QueueMessageItem> batch;
        while (!(batch = queue.receiveMessages(32).stream().toList()).isEmpty()) {
            for (QueueMessageItem message : batch) {
                String text = new String(Base64.getDecoder().decode(message.getBody().toString()), StandardCharsets.UTF_8);
                messages.add(new JSONObject(text));
                queue.deleteMessage(message.getMessageId(), message.getPopReceipt());
            }
        }
        return messages;
    }

    /** Puts a message on a DMS queue, as the DMS does. */
    public static void send(String queueName, JSONObject message) {
        QueueClient queue = AzureQueue.getQueue(FAGlobal.pullQueueConnectionString, queueName);
        queue.createIfNotExists();
        queue.sendMessage(Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Puts a DMS master message ({entityType, data}) on the master queue. */
    public static void master(String entityType, JSONObject data) {
        send(FAGlobal.masterQueueName, new JSONObject().put("entityType", entityType).put("data", data));
    }

    /** Until the returned timer is stopped, closes every message dialog (JOptionPane) a job shows, as a user pressing OK would. */
    public static javax.swing.Timer dismissMessages() {
        javax.swing.Timer timer = new javax.swing.Timer(200, e -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && w instanceof javax.swing.JDialog d
                        && List.of(d.getContentPane().getComponents()).stream().anyMatch(javax.swing.JOptionPane.class::isInstance)) d.dispose();
        });
        timer.start();
        return timer;
    }
}
