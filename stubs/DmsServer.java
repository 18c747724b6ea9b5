/*
 * Stand-in for the DMS portal's REST API (port 3000), its licence API (/api_lic/..., which never
 * grants) and the local token server (port 8080, normally started by VirtualServer). Queues live in
 * Azurite (devstoreaccount1 on 127.0.0.1:10001). Data comes from stubs/dms-data.json.
 * Run from the repo root: java -cp <dependency classpath> stubs/DmsServer.java
 */
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueClientBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class DmsServer {
    static final String CONN = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
            + "QueueEndpoint=http://127.0.0.1:10001/devstoreaccount1;";
    static final String[] MASTERS = {"buyer", "seller", "product", "warehouse"};
    static JSONObject data;
    static String fa;

    public static void main(String[] args) throws Exception {
        data = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/dms-data.json")));
        fa = String.valueOf(data.getInt("faId"));
        // The portal's queues exist before the program uses them: the master and tally-listener queues
        // empty, change notices for every transaction and a cancel notice for each cancelled one.
        queue(fa + "-master");
        queue(fa + "-tallydatalistener");
        QueueClient tq = queue(fa + "-transaction"), aq = queue(fa + "-alterations");
        tq.clearMessages();
        aq.clearMessages();
        JSONObject all = data.getJSONObject("transactions");
        for (String type : all.keySet()) {
            for (Object o : all.getJSONArray(type)) {
                JSONObject t = (JSONObject) o, h = header(t);
                send(tq, new JSONObject().put("entityId", String.valueOf(h.get("id"))).put("entityType", type).put("dataType", "transaction"));
                if ("cancelled".equals(h.optString("status", h.optString("invoiceStatus")))) {
                    send(aq, new JSONObject().put("entityType", type).put("data", new JSONObject().put("status", "cancelled")
                            .put("creationDate", date(h)).put("voucherNo", h.get(type.equals("sales_order") ? "soCode" : "invoiceNo"))));
                }
            }
        }
        HttpServer dms = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        dms.createContext("/api_lic/", ex -> reply(ex, 403, "Licence refused: this licence server stand-in never grants a licence"));
        dms.createContext("/api/v1/tally/", DmsServer::api);
        dms.start();
        HttpServer tok = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        tok.createContext("/get_token", ex -> reply(ex, 200, new JSONObject().put("token", data.getString("token"))
                .put("companyId", data.getInt("companyId")).put("faId", data.getInt("faId")).toString()));
        tok.start();
        System.out.println("DMS stand-in on 127.0.0.1:3000, token server on 127.0.0.1:8080");
    }

    static void api(HttpExchange ex) {
        try {
            if (!("Bearer " + data.getString("token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"message\":\"Unauthorized\"}");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath(), type = q.getOrDefault("tally-entity-type", "");
            if (path.endsWith("/get-config")) {
                reply(ex, 200, new JSONObject().put("pullQueueConnectionString", CONN).put("masterQueueName", fa + "-master")
                        .put("transactionQueueName", fa + "-transaction").put("syncResponseQueueName", fa + "-syncresponse")
                        .put("pushQueueName", fa + "-tallydatalistener").put("syncingType", "queue").toString());
            } else if (path.endsWith("/adhoc-data-request") && "master".equals(q.get("tally-data-type"))) {
                reply(ex, 200, "{\"message\":\"" + putMasters(type) + " messages queued\"}");
            } else if (path.endsWith("/adhoc-data-request")) {
                JSONArray out = new JSONArray();
                for (Object o : data.getJSONObject("transactions").optJSONArray(type, new JSONArray())) {
                    String d = date(header((JSONObject) o));
                    if (d.substring(0, 10).compareTo(q.get("from-date")) >= 0 && d.substring(0, 10).compareTo(q.get("to-date")) <= 0) out.put(o);
                }
                reply(ex, 200, out.toString());
            } else if (path.endsWith("/sync-mapped-master-data")) {
                int n = 0;
                for (String m : MASTERS) n += putMasters(m);
                reply(ex, 200, "{\"message\":\"" + n + " messages queued\"}");
            } else if (path.endsWith("/get-transaction-data-by-id")) {
                for (Object o : data.getJSONObject("transactions").optJSONArray(type, new JSONArray())) {
                    if (String.valueOf(header((JSONObject) o).get("id")).equals(q.get("entity-id"))) {
                        reply(ex, 200, o.toString());
                        return;
                    }
                }
                reply(ex, 404, "{\"message\":\"Not found\"}");
            } else {
                reply(ex, 404, "{\"message\":\"Not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    /** Puts one {"entityType","data"} message per master of this type on the master queue. */
    static int putMasters(String type) {
        JSONArray list = data.optJSONArray(type + "s", new JSONArray());
        QueueClient mq = queue(fa + "-master");
        for (Object o : list) send(mq, new JSONObject().put("entityType", type).put("data", o));
        return list.length();
    }

    /** Credit notes keep their header in cnData or note. */
    static JSONObject header(JSONObject t) {
        return t.has("cnData") ? t.getJSONObject("cnData") : t.has("note") ? t.getJSONObject("note") : t;
    }

    static String date(JSONObject h) {
        return h.getString("createdAt");
    }

    static QueueClient queue(String name) {
        QueueClient c = new QueueClientBuilder().connectionString(CONN).queueName(name).buildClient();
        c.createIfNotExists();
        return c;
    }

    static void send(QueueClient c, JSONObject msg) {
        c.sendMessage(Base64.getEncoder().encodeToString(msg.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static void reply(HttpExchange ex, int code, String body) {
        try (ex) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", code == 403 ? "text/plain" : "application/json");
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(code, head ? -1 : b.length);
            if (!head) ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
