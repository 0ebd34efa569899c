/*
 * Stand-in for the shop's backend, which can't be had here: an HTTP server (okhttp's MockWebServer) on
 * a free loopback port that answers the calls the app makes, each answer computed from the request.
 *   POST /GetResult                               stored procedures (ProcName, "|:|"-joined Params) or JSONText
 *   POST /login/app_login_check.asp, app_logout.asp  the site's login pages, which set a cookie
 *   GET  /myoffice/proc/orderForm02_EasyCheck.asp  saves a card payment against an order
 * The tests and the README's start run it and point the app's Manager at it with serveApp().
 */
package backend;

import com.syvanor.jcoceu.common.Manager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ShopBackend {

    private final MockWebServer server = new MockWebServer();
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
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Points every server call of the app at this backend. */
    public ShopBackend serveApp() {
        Manager.HTTP_DOMAIN = "http://127.0.0.1";
        Manager.HTTP_PORT = String.valueOf(server.getPort());
        Manager.HTTP_Jcoceu = url();
        return this;
    }

    /** The shop's side of an order: its total, before any payment. */
    public void setOrderTotal(String saleMasterId, long total) {
        orderBalances.put(saleMasterId, total);
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse handle(RecordedRequest exchange) {
        String path = exchange.getRequestUrl().encodedPath();
        MockResponse response = new MockResponse().addHeader("Content-Type", "application/json; charset=utf-8");
        try {
            Map<String, String> fields = parseForm("POST".equals(exchange.getMethod())
                    ? exchange.getBody().readUtf8() : exchange.getRequestUrl().encodedQuery());
            Map<String, String> request = new LinkedHashMap<>();
            request.put("path", path);
            request.putAll(fields);
            received.add(request);

            JSONObject reply;
            if (path.equals("/GetResult")) {
                reply = storedProcedure(fields);
            } else if (path.equals("/login/app_login_check.asp") || path.equals("/login/app_logout.asp")) {
                reply = new JSONObject().put("page", path).put("fields", new JSONObject(fields)).put("result", "OK");
                String login = path.endsWith("app_logout.asp") ? "" : String.join("_", fields.values());
                response.addHeader("Set-Cookie", "AppLogin=" + login + "; Path=/");
            } else if (path.equals("/myoffice/proc/orderForm02_EasyCheck.asp")) {
                reply = cardPayment(fields);
            } else {
                return response.setResponseCode(404).setBody("not found: " + path);
            }
            return response.setBody(reply.toString());
        } catch (Exception e) {
            return response.setResponseCode(500).setBody(String.valueOf(e));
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
            String inMoney = fields.getOrDefault("InMoney", "");
            long paid = inMoney.isEmpty() ? 0 : Long.parseLong(inMoney);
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
}
