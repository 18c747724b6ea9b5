package com.TalveLia.desktopapp.tally.utils;

import com.TalveLia.desktopapp.config.properties.CurrentProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class TallyIOUtils {

    /**
     * Posts requestXml to Tally at tally_ip:tally_port and returns the reply as UTF-8 text. Lines
     * are joined with "\n" while export_append_newline is set, otherwise run together. Returns ""
     * for a null request or on any failure, never null.
     */
    public static String getTallyResponseAsString(String requestXml) {
        if (requestXml == null) {
            return "";
        }
        try {
            URL url = new URL("http://" + CurrentProperties.tally_ip + ":" + CurrentProperties.tally_port + "/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestXml.getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining(CurrentProperties.export_append_newline ? "\n" : ""));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            System.out.println("Tally request failed: " + e.getMessage());
            return "";
        }
    }
}
