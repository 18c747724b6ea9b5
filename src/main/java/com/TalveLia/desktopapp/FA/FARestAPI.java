/*
 * Wraps the HTTP calls to the FA service: fetching a token, and POST or GET requests that send
 * FAGlobal.token as a Bearer header and read the whole body line by line. Each request method
 * opens and closes its own client and logs the URL, response and elapsed time to stdout. Failures
 * become an empty JSONObject or JSONArray rather than checked exceptions. A 401 seen by
 * load_data_into_queue clears FAGlobal.token, so later calls send an empty Bearer value until the
 * token is set again.
 */
package com.TalveLia.desktopapp.FA;

import com.TalveLia.desktopapp.utils.OtherUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FARestAPI {

    /**
     * Returns the token details as a JSONObject, or an empty one when the request fails with one
     * of the caught exceptions.
     */
    public static JSONObject getToken() {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet GET = new HttpGet(FAGlobal.TOKEN_URL);
            // The GET to TOKEN_URL runs even when a hardcoded token will be returned, so an
            // unreachable server still yields an empty object in that mode.
            HttpResponse response = client.execute(GET);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder str = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so the body is joined into one line; JSON parsing does
            // not depend on them.
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line);
            }
            // With the hardcoded flag on and a non-empty token, the server body is ignored and the
            // object is built from TestGlobal values; decodeJWTandExtract runs before the
            // hardcoded company and FA ids are read.
            if (TestGlobal.is_token_hardcoded && !TestGlobal.hardcoded_token.isEmpty()) {
                TestGlobal.decodeJWTandExtract();
                return new JSONObject("{\"companyId\": \"" + TestGlobal.hardcoded_company_id + "\", \"faId\": \"" + TestGlobal.hardcoded_fa_id + "\", \"token\": \"" + TestGlobal.hardcoded_token + "\"}");
            } else {
                // A body that is not a JSON object makes this constructor throw JSONException,
                // which is unchecked and not among the catches below, so it leaves the method.
                return new JSONObject(str.toString());
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (ConnectException e) {
            System.out.println("ConnectException : Unable to connect to VT server");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection and with it the response stream
            client.getConnectionManager().shutdown();
        }
        return new JSONObject();
    }

    /**
     * POSTs to url with no body and parses the reply as a JSONArray. Callers can get three
     * results: the array on 200 or 201, null when such a reply is not a valid JSON array, and an
     * empty array on any other status or an I/O failure.
     */
    public static JSONArray load_data_into_queue(String url) {
        System.out.println(url);

        try {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(url);
                post.setHeader("Authorization", "Bearer " + FAGlobal.token);
                post.setHeader("Content-Type", "application/json");

                Instant start = Instant.now();
                HttpResponse response = httpClient.execute(post);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
                    // end is taken once the status is known and before the body is read, so the
                    // logged time excludes reading the body.
                    Instant end = Instant.now();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        str.append(line);
                    }
                    System.out.println("API Response Time: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
                    JSONArray response_json_array = null;
                    try {
                        response_json_array = new JSONArray(str.toString());
                        System.out.println("API Response: " + response_json_array.length() + " records in JSON Array");
                    } catch (JSONException e) {
                        System.out.println("API Response: " + str.toString());
                        System.out.println("Error in parsing Response JSON Array. Invalid JSON Array");
                    }
                    return response_json_array;
                } else {
                    // handleErrorResponse shows a modal dialog, so this call blocks until the user
                    // dismisses it, then the method falls through to return an empty array.
                    handleErrorResponse(responseCode);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Maps a failed status to a log line and a dialog message. Only 401 changes state, by clearing
     * the shared token, while 403 keeps it. Any other code, such as 500, shows a dialog with an
     * empty message.
     */
    private static void handleErrorResponse(int responseCode) {
        System.out.println("Error: HTTP response code " + responseCode);
        String message = "";
        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                System.out.println("Invalid token");
                message = "Invalid Token. Please Update Token First";
                FAGlobal.token = "";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN: // 403
                System.out.println("Token expired");
                message = "Token Expired. Please Update Token First";
                break;
            // HTTP_UNAVAILABLE is status 503.
            case HttpURLConnection.HTTP_UNAVAILABLE:
                System.out.println("DMS Service Unavailable - A DMS server is temporarily unable to handle incoming requests");
                message = "DMS Service Unavailable - A server is temporarily unable to handle incoming requests";
                break;
            default:
                System.out.println("Unknown error");
        }
        JOptionPane.showMessageDialog(null, message);
    }

    /**
     * POSTs with no body and logs the raw reply and the time, but always returns an empty
     * JSONObject whatever the status or body, so callers get no data back from it.
     */
    public static JSONObject load_master_data_into_queue(String url) {
        System.out.println(url);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setHeader("Authorization", "Bearer " + FAGlobal.token);
            post.setHeader("Content-Type", "application/json");

            Instant start = Instant.now();
            HttpResponse response = httpClient.execute(post);
            Instant end = Instant.now();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line);
            }
            System.out.println("API Response: " + str.toString());
            System.out.println("API Response Time: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * GET counterpart of load_master_data_into_queue: it logs the body and timing and likewise
     * always returns an empty JSONObject.
     */
    public static JSONObject load_data_into_queue_get(String url) {
        System.out.println(url);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            get.setHeader("Authorization", "Bearer " + FAGlobal.token);
            get.setHeader("Content-Type", "application/json");

            Instant start = Instant.now();
            HttpResponse response = httpClient.execute(get);
            Instant end = Instant.now();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line);
            }
            System.out.println("API Response: " + str.toString());
            System.out.println("API Response: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * GETs url and returns the body parsed as a JSONObject without checking the status, so an
     * error body that is itself a JSON object comes back as if it were data. A body that does not
     * parse, and any I/O failure, give an empty JSONObject.
     */
    public static JSONObject get_transaction_by_entity_id(String url) {
        System.out.println(url);
        try {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet get = new HttpGet(url);
                get.setHeader("Authorization", "Bearer " + FAGlobal.token);
                get.setHeader("Content-Type", "application/json");

                Instant start = Instant.now();
                HttpResponse response = httpClient.execute(get);
                Instant end = Instant.now();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder str = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    str.append(line);
                }
                System.out.println("API Response: " + str.toString());
                System.out.println("API Response: " + OtherUtils.printTime(Duration.between(start, end).toMillis()));


                try {
                    return new JSONObject(str.toString());
                } catch (JSONException e) {

                    return new JSONObject();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }


}
