/*
 * Checks a bearer token against the server's config endpoint and copies the queue settings in the
 * reply into FAGlobal, first once at start and then every hour. main copies FAGlobal.token into
 * TOKEN a single time, and every later run sends that copied value. A 200 reply is read as JSON
 * and passed to handleValidResponse. Any other status goes to handleErrorResponse, which logs the
 * status and shows a dialog. Exceptions are printed and end only the current run.
 */
package com.TalveLia.desktopapp.FA;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class TokenValidator {

    private static String TOKEN = ""; // Use a different variable to hold the shared token

    /**
     * One worker thread, so hourly runs never overlap. With scheduleAtFixedRate, a run that is
     * held up, for example by an open dialog, delays the next run instead of running beside it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public static void main(String[] args) {
        TOKEN = FAGlobal.token; // Update the shared variable immediately after entering the token
        // Prints "********" for any non-empty token and nothing for a null or empty one, so the
        // token itself never reaches the log.
        System.out.println("TOKEN: " + (TOKEN == null || TOKEN.isEmpty() ? "" : "********"));
        validateToken();
        // The first scheduled run comes one hour after this call; the direct call above covers
        // start-up.
        scheduler.scheduleAtFixedRate(TokenValidator::validateToken, 1, 1, TimeUnit.HOURS);
    }

    private static void validateToken() {
        // A new client for each run, closed by try-with-resources. The body is read inside this
        // block, so the connection is still open while it is read.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            String url = FAGlobal.base_url + "/api/v1/tally/get-config";
            HttpGet get = new HttpGet(url);
            System.out.println(url);
            // If TOKEN is empty, the header is just "Bearer " and the server's status code decides
            // what happens next.
            get.setHeader("Authorization", "Bearer " + TOKEN); // Use the shared variable

            HttpResponse response = httpClient.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as valid. Any other status, including other 2xx codes, goes to
            // handleErrorResponse.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                    StringBuilder str = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the lines are joined directly; JSON does not
                    // depend on them.
                    while ((line = bufferedReader.readLine()) != null) {
                        str.append(line);
                    }

                    JSONObject data_json = new JSONObject(str.toString());
                    // Only the keys are logged; the values hold queue connection strings
                    System.out.println("data_json: " + data_json.keySet());
                    handleValidResponse(data_json);
                }
            } else {
                handleErrorResponse(responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    /**
     * Each key that is present overwrites its FAGlobal field, and absent keys leave the old value.
     * getString throws on a value that is not a string, which ends the run in validateToken's
     * catch.
     */
    private static void handleValidResponse(JSONObject jsonResponse) {
        if (jsonResponse.has("pullQueueConnectionString")) {
            // All three connection strings take the value of "pullQueueConnectionString"; no other
            // key is read for them.
            FAGlobal.pullQueueConnectionString = (jsonResponse.getString("pullQueueConnectionString"));
            FAGlobal.pushQueueConnectionString =(jsonResponse.getString("pullQueueConnectionString"));
            FAGlobal.queueConString_tallyListener =(jsonResponse.getString("pullQueueConnectionString"));
        }



        if (jsonResponse.has("masterQueueName")) {
            FAGlobal.masterQueueName = (jsonResponse.getString("masterQueueName"));
        }
        if (jsonResponse.has("transactionQueueName")) {
            FAGlobal.transactionQueueName = (jsonResponse.getString("transactionQueueName"));
        }

        if (jsonResponse.has("syncResponseQueueName")) {
            FAGlobal.syncResponseQueueName = (jsonResponse.getString("syncResponseQueueName"));
        }
        // From the transaction queue name, new or kept. Example: "acme-transaction-q" becomes
        // "acme-alterations-q". Every occurrence of "transaction" is replaced.
        FAGlobal.alterationQueueName  = FAGlobal.transactionQueueName.replace("transaction", "alterations");
        if (jsonResponse.has("pushQueueName")) {
            // The same push queue name also sets the listener's queue name.
            FAGlobal.pushQueueName = (jsonResponse.getString("pushQueueName"));
            FAGlobal.queueName_tallyListener = (jsonResponse.getString("pushQueueName"));
        }
        if (jsonResponse.has("syncingType")) {
            FAGlobal.syncingType = (jsonResponse.getString("syncingType"));
        }

    }

    /**
     * showMessageDialog blocks the calling thread, here the scheduler thread, until the user
     * closes it. For a status without its own case, message stays "" and an empty dialog is shown.
     */
    private static void handleErrorResponse(int responseCode) {
        System.out.println("Error: HTTP response code " + responseCode);
        String message = "";
        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                System.out.println("Invalid token");
                message = "Invalid Token. Please Update Token First";
                // Only FAGlobal.token is cleared. TOKEN keeps its old value, so later scheduled
                // runs send it again.
                FAGlobal.token = ""; // Reset the shared token

                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                System.out.println("Token expired");
                message = "Token Expired. Please Update Token First";
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                System.out.println("DMS Service Unavailable - A DMS server is temporarily unable to handle incoming requests");
                message = "DMS Service Unavailable. Please try again later";
                break;
            default:
                System.out.println("Unknown error");
                break;
        }

        // Show message dialog using JOptionPane
        javax.swing.JOptionPane.showMessageDialog(null, message);
    }

    /**
     * Prints only the message; validateToken has already printed the stack trace.
     */
    private static void handleException(Exception e) {
        System.out.println("Error: " + e.getMessage());
    }
}
