/*
 * Checks the app's server layer against ShopBackend, which is started before each test and stopped
 * after it, and against a local echo server. SetData calls are judged by the ProcName and Params
 * that the backend echoes back in the first Rss row. The site pages are judged by the AppLogin
 * cookie they leave in the WebView cookie store. Manager's raw fetches are judged by which replies
 * they turn into null. The echo server sends back the POST body or the GET query, so each test
 * controls the exact reply through the request it sends.
 */
package com.syvanor.jcoceu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.syvanor.jcoceu.common.Manager;
import com.syvanor.jcoceu.common.SetData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.ShopBackend;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private ShopBackend backend;

    @Before
    public void startBackend() throws IOException {
        backend = ShopBackend.start().serveApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Params are compared as JSON array text, so the order, the count and the exact text of every
     * field all matter.
     */
    private static void assertProcedure(JSONObject reply, String procName, String... fields) throws Exception {
        JSONObject row = Manager.getArrayJson(reply).getJSONObject(0);
        assertEquals(procName, row.getString("ProcName"));
        assertEquals(new JSONArray(fields).toString(), row.getJSONArray("Params").toString());
    }

    @Test
    public void setDataCallsReachGetResultWithTheirProcedureAndFieldsInOrder() throws Exception {
        // Expected appStart fields: date, app name, "0", "and", app version, OS release, then
        // device name.
        assertProcedure(SetData.appStart("20261212", "1.0"), "mmsp_AppStart",
                "20261212", "Jcoceu", "0", "and", "1.0", android.os.Build.VERSION.RELEASE, com.syvanor.jcoceu.common.CommonLib.getDeviceName());
        // A password containing a space and "&" must arrive unchanged, which shows the form
        // encoding round-trips.
        assertProcedure(SetData.memberLogin("kim", "pw 1&2", "phone"), "mmsp_MemberLogin", "kim", "pw 1&2", "phone");
        assertProcedure(SetData.setDeviceTokenSave("dev-1", "tok-1"), "isp_DeviceTokenSave", "Jcoceu", "dev-1", "tok-1");
        assertEquals("tok-1", backend.tokens.get("dev-1"));

        Bundle login = new Bundle();
        login.putString("LoginID", "kim");
        login.putString("PrgVer", "1.0");
        // setLogin always sends twelve fields. Keys missing from the Bundle go as the text "null"
        // in their positions, and only LoginID and PrgVer are set here.
        assertProcedure(SetData.setLogin(login), "masp_MemberLogin",
                "kim", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null", "1.0");
        // The first request recorded, appStart's, must carry a MobileIdx form field of "0".
        assertEquals("0", backend.received.get(0).get("MobileIdx"));
    }

    @Test
    public void sitePagesSetTheirCookieForTheSite() throws Exception {
        // The value contains "&" and "=", yet it must come back as one field. The backend joins
        // field values into the cookie, so the whole value appears after AppLogin=.
        JSONObject login = SetData.webLoginGbn("C1&B=C");
        assertEquals("{\"CounselorGbn\":\"C1&B=C\"}", login.getJSONObject("fields").toString());
        assertTrue(CookieManager.getInstance().getCookie(Manager.HTTP_Jcoceu).contains("AppLogin=C1&B=C"));

        // The logout page sets AppLogin to empty, so the cookie read afterwards is just
        // "AppLogin=".
        assertEquals("/login/app_logout.asp", SetData.webLoginout().getString("page"));
        assertEquals("AppLogin=", CookieManager.getInstance().getCookie(Manager.HTTP_Jcoceu));
    }

    @Test
    public void serverJsonPostsJsonTextAndTheCallbackGetsTheReply() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // getServerJson answers through an okhttp Callback on another thread. The future carries
        // the body or the failure back to the test, with a 10 second limit.
        Manager.getInstance().getServerJson(RuntimeEnvironment.getApplication(), "{\"cmd\":\"list\",\"page\":2}", new Callback() {
            public void onFailure(Call call, IOException e) {
                reply.completeExceptionally(e);
            }

            public void onResponse(Call call, Response response) throws IOException {
                reply.complete(response.body().string());
            }
        });
        JSONObject row = Manager.getArrayJson(new JSONObject(reply.get(10, TimeUnit.SECONDS))).getJSONObject(0);
        // The backend parses the posted JSONText and returns it inside the row, so page 2 must
        // survive the trip as a number.
        assertEquals(2, row.getJSONObject("JSONText").getInt("page"));
    }

    /** A page that answers with what it was sent: the POST body, or the query of a GET. */
    private static HttpServer echoServer() throws IOException {
        // Port 0 on loopback takes a free port, which the test reads back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestBody().readAllBytes()
                    : String.valueOf(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // HttpServer contexts match by path prefix, so /echo/slow also reaches this handler,
            // and only that path is delayed.
            if (exchange.getRequestURI().getPath().equals("/echo/slow")) {
                try {
                    Thread.sleep(7000); // past getHandlerJson's 5 s read timeout
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 means no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void repliesOfTenCharactersOrLessAndMissingOrEmptyRssCountAsNoAnswer() throws Exception {
        HttpServer echo = echoServer();
        String host = "http://127.0.0.1";
        String port = String.valueOf(echo.getAddress().getPort());
        try {
            // Replies of ten characters or fewer count as no answer: an empty reply and a
            // ten-character reply give null, while eleven characters come back unchanged.
            assertNull(Manager.getObjectString(host, port, "echo", ""));
            assertNull(Manager.getObjectString(host, port, "echo", "0123456789"));
            assertEquals("01234567890", Manager.getObjectString(host, port, "echo", "01234567890"));
            // An unknown path gets a 404 from HttpServer, and Manager turns that into null.
            assertNull(Manager.getObjectString(host, port, "missing", "01234567890"));
            assertEquals(1, Manager.getServerEtcJson(host, port, "echo", "{\"Rss\":[{\"a\":1}]}").getJSONArray("Rss").length());

            // getArrayJson gives null for a null object, an empty Rss array, or no Rss key at all.
            assertNull(Manager.getArrayJson(null));
            assertNull(Manager.getArrayJson(new JSONObject("{\"Rss\":[]}")));
            assertNull(Manager.getArrayJson(new JSONObject("{\"Other\":[1]}")));

            // URI.getQuery decodes the query, so the echo server returns the JSON text itself, not
            // its encoded form.
            String page = host + ":" + port + "/echo?";
            assertNull(Manager.getHandlerJson(URI.create(page + URLEncoder.encode("{\"Rss\":[]}", "UTF-8"))));
            assertNull(Manager.getHandlerJson(URI.create(page + URLEncoder.encode("{\"Other\":[1]}", "UTF-8"))));
            assertEquals(1, Manager.getHandlerJson(URI.create(page + URLEncoder.encode("{\"Rss\":[{\"a\":1}]}", "UTF-8"))).length());
            assertNull("a page slower than the read timeout gives no answer",
                    Manager.getHandlerJson(URI.create(host + ":" + port + "/echo/slow?" + URLEncoder.encode("{\"Rss\":[{\"a\":1}]}", "UTF-8"))));
        } finally {
            // stop(0) closes the echo server at once, without waiting for open exchanges.
            echo.stop(0);
        }
    }
}
