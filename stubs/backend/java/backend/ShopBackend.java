/*
 * Stand-in for the shop's backend, which can't be had here: a JDK HTTP server on a free loopback
 * port that answers the calls the app makes, each answer computed from the request.
 *   POST /GetResult                               stored procedures (ProcName, "|:|"-joined Params) or JSONText
 *   POST /login/app_login_check.asp, app_logout.asp  the site's login pages, which set a cookie
 *   GET  /myoffice/proc/orderForm02_EasyCheck.asp  saves a card payment against an order
 * The tests and the README's start run it and point the app's Manager at it with serveApp().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvanor.jcoceu.common.Manager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShopBackend {

    private final HttpServer server;
    /** Each request received: its path followed by its fields, in order. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /** Device tokens saved through isp_DeviceTokenSave, by device id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** What remains to be paid of each order the shop knows, by SaleMasterID. */
    private final Map<String, Long> orderBalances = new ConcurrentHashMap<>();

    public static ShopBackend start() throws IOException {
        return new ShopBackend();
    }

    private ShopBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points every server call of the app at this backend. */
    public ShopBackend serveApp() {
        Manager.HTTP_DOMAIN = "http://127.0.0.1";
        Manager.HTTP_PORT = String.valueOf(server.getAddress().getPort());
        Manager.HTTP_Jcoceu = url();
        return this;
    }

    /** The shop's side of an order: its total, before any payment. */
    public void setOrderTotal(String saleMasterId, long total) {
        orderBalances.put(saleMasterId, total);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = parseForm("POST".equals(exchange.getRequestMethod())
                ? readAll(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
        Map<String, String> request = new LinkedHashMap<>();
        request.put("path", path);
        request.putAll(fields);
        received.add(request);

        try {
            JSONObject reply;
            if (path.equals("/GetResult")) {
                reply = storedProcedure(fields);
            } else if (path.equals("/login/app_login_check.asp") || path.equals("/login/app_logout.asp")) {
                reply = new JSONObject().put("page", path).put("fields", new JSONObject(fields)).put("result", "OK");
                String login = path.endsWith("app_logout.asp") ? "" : String.join("_", fields.values());
                exchange.getResponseHeaders().add("Set-Cookie", "AppLogin=" + login + "; Path=/");
            } else if (path.equals("/myoffice/proc/orderForm02_EasyCheck.asp")) {
                reply = cardPayment(fields);
            } else {
                send(exchange, 404, "not found: " + path);
                return;
            }
            send(exchange, 200, reply.toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private JSONObject storedProcedure(Map<String, String> fields) throws Exception {
        JSONObject row = new JSONObject();
        if (fields.containsKey("JSONText")) {
            row.put("JSONText", new JSONObject(fields.get("JSONText")));
        } else {
            String procName = fields.getOrDefault("ProcName", "");
            List<String> params = Arrays.asList(fields.getOrDefault("Params", "").split("\\|:\\|", -1));
            // Every field ends with the separator, so the piece after the last one is empty.
            params = params.subList(0, Math.max(params.size() - 1, 0));
            if (procName.equals("isp_DeviceTokenSave") && params.size() >= 3) {
                tokens.put(params.get(1), params.get(2));
            }
            row.put("ProcName", procName).put("Params", new JSONArray(params)).put("ErrCode", "0");
        }
        return new JSONObject().put("Rss", new JSONArray().put(row));
    }

    private JSONObject cardPayment(Map<String, String> fields) throws Exception {
        String saleMasterId = fields.getOrDefault("SaleMasterID", "");
        List<String> missing = new ArrayList<>();
        for (String name : new String[]{"SaleMasterID", "OKNo"}) {
            if (fields.getOrDefault(name, "").isEmpty()) missing.add(name);
        }
        JSONObject row = new JSONObject();
        if (missing.isEmpty()) {
            long paid = Long.parseLong(fields.getOrDefault("InMoney", "0").isEmpty() ? "0" : fields.get("InMoney"));
            Long balance = orderBalances.computeIfPresent(saleMasterId, (id, left) -> Math.max(left - paid, 0));
            row.put("errcode", "0").put("errmsg", "")
                    .put("balance", String.valueOf(balance == null ? 0 : balance)).put("salemasterid", saleMasterId);
        } else {
            row.put("errcode", "1").put("errmsg", "missing " + String.join(", ", missing))
                    .put("balance", "").put("salemasterid", saleMasterId);
        }
        return new JSONObject().put("Rss", new JSONArray().put(row));
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
