/*
 * Sends requests to the backend servers and turns the replies into org.json objects. The
 * asynchronous path posts a JSONText form field through a shared OkHttpClient and answers through
 * an OkHttp Callback. The blocking POST path builds a body, sends it with HttpURLConnection in
 * getObjectString, copies Set-Cookie values into the WebView CookieManager for HTTP_Jcoceu, and
 * parses the first reply line in getObjectJson. getHandlerJson instead sends an Apache HttpClient
 * GET to a URI from getDefaultUri and extracts the Rss array. The blocking methods do network I/O
 * on the calling thread, so they must not run on the main thread.
 */
package com.syvanor.jcoceu.common;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.syvanor.jcoceu.R;
import com.syvanor.jcoceu.system.app.AppCommon;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.List;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

    private static final String TAG = "Manager";
    /**
     * Mutable public statics that are read each time a URL is assembled, so changing HTTP_DOMAIN,
     * HTTP_PORT or HTTP_Jcoceu redirects every later request built from them.
     */
    public static String HTTP_DOMAIN = "http://203.0.113.10";
    public static String HTTP_PORT = "30012";
    public static final String HTTP_SERVER_NAME = "GetResult";
    /**
     * When this is empty, getHandlerJson decodes reply bodies as UTF-8; any other value is used as
     * the charset name.
     */
    private static String contentCharSet = "";
    public static String M_DOMAIN = "";
    public static String HTTP_Jcoceu = "https://m.service.example";

    /**
     * Passed as the second argument to AppCommon.generateKeyFromPassword in initStaticValue.
     */
    public static String COMMON_KEY = "0000-0000";


    /**
     * Eagerly created singleton, so every getServerJson call made through getInstance shares the
     * one OkHttpClient below and its connection pool.
     */
    private static Manager instance = new Manager();

    private OkHttpClient client = new OkHttpClient();



    /**
     * Private, so getInstance is the only way to reach the shared client.
     */
    private Manager() { }


    public static Manager getInstance() {


        return instance;
    }

    /**
     * Derives keys from the app_right string resource and COMMON_KEY, encrypts the base_d
     * resource, logs the ciphertext, then decrypts it without keeping the result.
     * GeneralSecurityException and UnsupportedEncodingException are caught and ignored, so the
     * method returns normally either way and assigns no field.
     */
    public static void initStaticValue(Context appContext) {
        try {

            AppCommon.SecretKeys keys = AppCommon.generateKeyFromPassword(appContext.getResources().getString(R.string.app_right), COMMON_KEY);

            final AppCommon.CipherTextIvMac cipherTextIvMac = AppCommon.encrypt(appContext.getResources().getString(R.string.base_d), keys);

            Log.i(TAG,  "Encrypted: " + cipherTextIvMac.toString());
            // 복호화가 되는지만 확인하고 평문은 로그에 남기지 않는다
            AppCommon.decryptString(cipherTextIvMac, keys);
        } catch ( GeneralSecurityException | UnsupportedEncodingException e) {
        }
    }

    /**
     * Sends jsonText as the form field JSONText in a POST to HTTP_DOMAIN:HTTP_PORT/GetResult and
     * returns at once. OkHttp runs the call and the callback's onResponse or onFailure on its own
     * worker thread, not on the main thread.
     */
    public void getServerJson(Context context, String jsonText, Callback callback) {
        // debug has an empty body, so this parameter is never logged.
        debug(TAG, "서버에 요청한 Parameter:" + jsonText);
        FormBody body = new FormBody.Builder()
                .add("JSONText", jsonText)
                .build();

        Request request = new Request.Builder()
                .url(Manager.HTTP_DOMAIN + ":" + Manager.HTTP_PORT + "/" + Manager.HTTP_SERVER_NAME)
                .post(body)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Builds the form body with fixed zeros for MobileIdx and MobileNo, servername as ProcName and
     * qparams URL-encoded as UTF-8. For servername "X" and qparams "a=1" the body is
     * MobileIdx=0&MobileNo=0&ProcName=X&Params=a%3D1. servername is not encoded, so an & or =
     * inside it would split the form fields.
     */
    public static JSONObject getServerJson(String servername, String qparams) {
        String body = null;
        try {
            body = "MobileIdx=0";
            body += ("&MobileNo=" + "0");
            body += ("&ProcName=" + servername);
            body += ("&Params=" + URLEncoder.encode(qparams, "utf-8"));
        } catch (IOException e) {
        }

        return getObjectJson(HTTP_DOMAIN, HTTP_PORT, HTTP_SERVER_NAME, body);
    }

    /**
     * Sends qparams unchanged as the body to HTTP_Jcoceu/servername. Port "80" makes
     * getObjectString leave the port out of the URL, so the scheme's default port applies, which
     * is 443 for an https host.
     */
    public static JSONObject getServerJsonCustom(String servername, String qparams) {
        return getObjectJson(HTTP_Jcoceu, "80", servername, qparams);
    }

    /**
     * Pass-through to getObjectJson for callers that supply their own host, port and path.
     */
    public static JSONObject getServerEtcJson(String s_host, String s_port, String s_servername, String s_param) {
        return getObjectJson(s_host, s_port, s_servername, s_param);
    }

    // 서버에 POST로 요청하고 응답 첫 줄을 문자열로 반환
    public static String getObjectString(String s_host, String s_port, String s_servername, String qparams) {

        // Returns null when the URL is malformed, when any I/O fails, or when the first reply line
        // is empty or at most 10 characters long. A short reply such as {"a":1}, which has 7
        // characters, therefore counts as no answer. Only the first line is read, so a body that
        // spans several lines is cut off.
        Long serverStartMs = System.currentTimeMillis();
        Log.i(TAG, serverStartMs + "***** getObjectString *****: " + qparams);

        String s_body = null;

        try {

            URL url = null;
            // Port "80" is left out so the scheme's default port is used; any other port string is
            // appended after a colon.
            if (s_port.equals("80"))
                url = new URL(s_host + "/" + s_servername);
            else
                url = new URL(s_host + ":" + s_port + "/" + s_servername);


            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            Log.i(TAG, serverStartMs + "***** url *****: " + url.toString());

            //out stream 모드 설정은 필수
            connection.setRequestMethod("POST");
            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // The body is declared as form-urlencoded, so qparams must already be in encoded
            // name=value&name=value form.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);

            //out stream 값 전송
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so any non-ASCII text in qparams
            // must arrive percent-encoded, as getServerJson does for Params.
            os.writeBytes(qparams);
            os.flush();   //출력 스트림을 출력하고 버퍼를 지움
            os.close();   //출력 스트림 사용 종료

            // Reading the status code makes the request complete before the reply stream is
            // opened; for a 4xx or 5xx status getInputStream throws IOException, which leads to a
            // null result.
            connection.getResponseCode();

            //in stream 처리
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            s_body = reader.readLine();
            reader.close();

            connection.connect();

            // 헤더에서 쿠키 생성
            List<String> cookieList = connection.getHeaderFields().get("Set-Cookie");
            // Each Set-Cookie header is cut down to its first name=value pair, dropping attributes
            // such as Path or Expires. It is stored under HTTP_Jcoceu whatever host actually
            // answered, so a WebView that loads that site sends these cookies.
            if (cookieList != null) {
                for (String cookie : cookieList) {
                    String cookieVal = HttpCookie.parse(cookie).get(0).getName() + "="+HttpCookie.parse(cookie).get(0).getValue();

                    CookieManager.getInstance().setCookie(HTTP_Jcoceu, cookieVal);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (s_body == null)
            return null;
        if (s_body.equals(""))
            return null;
        if (s_body.length() <= 10)
            return null;

        return s_body;
    }

    /**
     * Parses getObjectString's first reply line as a JSONObject. It returns null when there was no
     * usable reply or when the text is not a JSON object; a line that starts with [ fails to parse
     * and also gives null.
     */
    public static JSONObject getObjectJson(String s_host, String s_port, String s_servername, String qparams) {
        JSONObject obj = null;

        String s_body = getObjectString(s_host, s_port, s_servername, qparams);

        if (s_body == null)
            return null;

        try {
            obj = new JSONObject(s_body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Null input, a missing Rss key and an empty array all give null. An Rss value that exists but
     * is not an array throws ClassCastException, which this method does not catch.
     */
    public static JSONArray getArrayJson(JSONObject json) {
        if (json == null)
            return null;


        JSONArray arr = null;
        try {
            arr = (JSONArray) json.get("Rss");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (arr == null || arr.length() == 0)
            return null;

        return arr;
    }

    /**
     * Builds a GET URI on the scheme, host and port of HTTP_Jcoceu, with servername as the path
     * and qparams as a UTF-8 form-encoded query; the pairs a=1 and b=x y become a=1&b=x+y. Returns
     * null when HTTP_Jcoceu cannot be parsed as a URI.
     */
    public static URI getDefaultUri(String servername, List<NameValuePair> qparams) {
        Log.e(TAG, "***** servername *****: " + servername);
        Log.e(TAG, "***** qparams *****: " + qparams.toString());

        URI uri = null;
        try {
            URI site = new URI(HTTP_Jcoceu);
            uri = URIUtils.createURI(site.getScheme(), site.getHost(), site.getPort(), servername, URLEncodedUtils.format(qparams, "UTF-8"), null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }

        return uri;
    }

    /**
     * Blocking GET that returns the Rss array of a JSON object reply. A new DefaultHttpClient is
     * created for each call, with a 20 s connect timeout and a 5 s read timeout. Any network,
     * decoding or parsing failure gives null.
     */
    public static JSONArray getHandlerJson(URI uri) {
        Long serverStartMs = System.currentTimeMillis();
        Log.e(TAG, serverStartMs + "***** getHandlerJson uri *****: " + uri.toString());


        //Get - http
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(uri);

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        httpget.setParams(httpParameters);

        byte[] body = null;
        String s_body = null;

        // Reads the whole entity as bytes without checking the status code, so the body of an
        // error reply is still decoded and parsed below.
        ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
            public byte[] handleResponse(HttpResponse response) throws
                    ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();
                byte[] result = null;
                if (entity != null) {
                    result = EntityUtils.toByteArray(entity);
                }
                return result;
            }
        };
        try {
            body = httpClient.execute(httpget, responseHandler);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            body = null;
        } catch (IOException e) {
            e.printStackTrace();
            body = null;
        }
        // Shutting down the connection manager releases this call's connections; the client is not
        // used again afterwards.
        httpClient.getConnectionManager().shutdown();

        // 바디가 null이면 탈출
        if (body == null)
            return null;

        try {
            if (contentCharSet.equals("") || contentCharSet == null)
                s_body = EncodingUtils.getString(body, 0, body.length, "utf-8");
            else
                s_body = EncodingUtils.getString(body, 0, body.length, contentCharSet);
        } catch (Exception e1) {
            e1.printStackTrace();
            s_body = null;

            return null;
        }

        // Empty bodies and placeholder bodies are rejected before JSON parsing. A body of exactly
        // 10 characters is also rejected, while 9 or 11 characters go on to the parser.
        if (s_body == null)
            return null;
        if (s_body.equals(""))
            return null;
        if (s_body.equals("[]"))
            return null;
        if (s_body.equals("{[]}"))
            return null;
        if (s_body.equals("[{}]"))
            return null;
        if (s_body.length() == 10)
            return null;


        JSONObject obj = null;

        try {
            obj = new JSONObject(s_body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (obj == null)
            return null;


        JSONArray arr = null;
        try {
            // A missing Rss key throws JSONException here and ends in a null result.
            arr = (JSONArray) obj.get("Rss");
        } catch (JSONException e1) {
            e1.printStackTrace();
            arr = null;
        }

        if (arr == null || arr.length() == 0)
            return null;

        return arr;
    }

    /**
     * Empty body: every debug call, including the one in getServerJson, produces no output.
     */
    public static void debug(String tag, String str) {
    }
}
