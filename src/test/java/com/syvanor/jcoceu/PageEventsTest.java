/*
 * Robolectric tests of how the screens' WebViews handle page events. They cover URL overrides by
 * scheme on Main and WebCommon, JavaScript alert and confirm shown in the app's own dialog, popup
 * windows, file inputs answered through a chooser, and downloads enqueued and then moved into the
 * Jcoceu folder. Most tests open Main on a goods page and wait for its first load. They then call
 * the WebView's clients and listeners directly and read back the activities, dialogs, callbacks
 * and files the app produced. The file-input test installs a proxy WebView provider through a
 * static field, which the @After method clears after every test.
 */
package com.syvanor.jcoceu;

import static com.syvanor.jcoceu.AppHarness.loadedUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.syvanor.jcoceu.common.WebCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

/** What a page does in a screen's WebView: links, script dialogs, popups, file input and downloads. */
@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    private Main main;
    private WebView webView;

    private void openMain() {
        main = AppHarness.startMain("상품", "https://m.shop.example/goods.asp").get();
        webView = main.findViewById(R.id.webview_MainFragment_Banner);
        // Waits for the fragment's background load, so the page has loaded before a test drives
        // the clients.
        loadedUrl(webView);
    }

    @Test
    public void linksStayInThePageOrOpenTheAppForTheirScheme() {
        openMain();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView itself load shop https links.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/cart.asp"));

        // tel: opens the dialer with ACTION_DIAL, so the user still has to place the call.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // mailto: becomes ACTION_SEND with the address in EXTRA_EMAIL and the subject URL-decoded,
        // so %20 becomes a space.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@shop.example?subject=Order%207"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // An intent: URL naming a package that nothing resolves sends the user to a market search
        // for that package.
        String payApp = "intent://pay?no=1#Intent;scheme=shoppay;package=com.example.shoppay;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, payApp));
        assertEquals("market://search?q=pname:com.example.shoppay", shadowOf(main).getNextStartedActivity().getDataString());

        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.example.shoppay";
        installed.activityInfo.name = "PayActivity";
        // Registers an activity for the intent the app builds from payApp: ACTION_VIEW on the
        // shoppay URI, with the package set and CATEGORY_BROWSABLE.
        Intent payIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("shoppay://pay?no=1"))
                .setPackage("com.example.shoppay").addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(payIntent, installed);
        assertTrue(client.shouldOverrideUrlLoading(webView, payApp));
        // Once the package resolves, the same link no longer opens the market.
        assertNull("no market page once the app is there", shadowOf(main).getNextStartedActivity());

        // ispmobile links are started for a result and carry the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ispmobile://TID=1"));
        assertEquals("ispmobile://TID=1", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void webCommonKeepsWebLinksAndBlocksOtherSchemes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebCommon.class).putExtra("title", "차량정보");
        WebCommon screen = Robolectric.buildActivity(WebCommon.class, intent).setup().get();
        WebView view = screen.findViewById(R.id.webview_MnCommon_Html);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // WebCommon lets http links load in the page, handles tel and mailto as Main does, and
        // swallows other schemes: shoppay returns true but starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://m.shop.example/car.asp"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:car@shop.example"));
        assertArrayEquals(new String[]{"car@shop.example"}, shadowOf(screen).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(client.shouldOverrideUrlLoading(view, "shoppay://pay"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void scriptAlertAndConfirmAskInDialogsTitledWithTheScreen() {
        openMain();
        int[] completed = {0};
        // The listener counts confirmations, while the shadow records cancels.
        JsResult alerted = new JsResult(result -> completed[0]++);
        // true means the app shows its own dialog instead of the WebView's default one.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "저장되었습니다.", alerted));
        Dialog alert = ShadowDialog.getLatestDialog();
        // The dialog title is the screen's title extra, here the one passed by openMain.
        assertEquals("상품", ((TextView) alert.findViewById(R.id.textview_CoDialog_Title)).getText().toString());
        assertEquals("저장되었습니다.", ((TextView) alert.findViewById(R.id.textview_CoDialog_Message)).getText().toString());
        // Confirm closes the dialog and confirms the result exactly once.
        alert.findViewById(R.id.button_CoDialog_Confirm).performClick();
        assertFalse(alert.isShowing());
        assertEquals(1, completed[0]);
        assertFalse(shadowOf(alerted).wasCancelled());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebCommon.class).putExtra("title", "차량정보");
        WebView view = Robolectric.buildActivity(WebCommon.class, intent).setup().get().findViewById(R.id.webview_MnCommon_Html);
        JsResult declined = new JsResult(null);
        assertTrue(shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "삭제할까요?", declined));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // In WebCommon the dialog title also comes from the title extra.
        assertEquals("차량정보", ((TextView) confirm.findViewById(R.id.textview_CoDialog_Title)).getText().toString());
        // Cancel cancels the result, so the page's confirm() returns false.
        confirm.findViewById(R.id.button_CoDialog_Cancel).performClick();
        assertTrue(shadowOf(declined).wasCancelled());

        JsResult accepted = new JsResult(result -> completed[0]++);
        shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "삭제할까요?", accepted);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        assertEquals(2, completed[0]);
        assertFalse(shadowOf(accepted).wasCancelled());

        JsResult closed = new JsResult(null);
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "닫기", closed);
        // The close image button cancels the result, even for an alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.imagebutton_CoDialog_Close).performClick();
        assertTrue(shadowOf(closed).wasCancelled());
    }

    @Test
    public void popupWindowGetsAChildWebViewWhoseHttpsLinksOpenOutside() {
        openMain();
        // The app must place its child WebView in this transport; the test reads it back below.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Not a dialog, user gesture true; true means the app accepts the popup.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));
        WebView child = transport.getWebView();

        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://partner.example/event"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // In the child, a main-frame https link is taken over by the app and opened outside with
        // ACTION_VIEW.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://partner.example/event", outside.getDataString());
    }

    @Test
    public void fileInputGetsThePickedImageOrTheCameraFile() throws Exception {
        openMain();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // With null FileChooserParams, the app still starts a chooser for a result.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Installed only here, before the first answer, because parsing the result needs a WebView
        // provider.
        playWebViewProvider();
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // A result carrying data gives the page exactly that URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        assertArrayEquals(new Uri[]{gallery}, picked[0]);

        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser's first extra option is a camera capture, with EXTRA_OUTPUT set to the file
        // the app prepared.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with no data, so the page gets the EXTRA_OUTPUT URI instead.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, picked[0]);

        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // The callback still runs on cancel and overwrites the earlier camera URI with null.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled chooser answers the page with null", picked[0]);
    }

    @After
    public void dropWebViewProvider() throws ReflectiveOperationException {
        // Runs after every test, whether or not that test installed a provider.
        setWebViewProvider(null);
    }

    private static void setWebViewProvider(Object provider) throws ReflectiveOperationException {
        // The provider lives in WebViewFactory's private static sProviderInstance, so it is set by
        // reflection with a null receiver.
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** Robolectric has no WebView provider: this plays the part of it that FileChooserParams.parseResult asks for. */
    private static void playWebViewProvider() throws ReflectiveOperationException {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // Every Statics method answers alike: for RESULT_OK with an intent, a one-element array of
        // its data URI; otherwise null. For example, (RESULT_CANCELED, null) gives null.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy returns statics for getStatics and null for every other method.
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        setWebViewProvider(provider);
    }

    @Test
    public void downloadIsEnqueuedUnderItsNameAndMovedToJcoceuWhenComplete() throws Exception {
        // The download path is only taken with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts through Intro, unlike openMain, so the Jcoceu directory and Manager's static
        // values exist before the download.
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        main = AppHarness.startNext(intro, Main.class).get();
        webView = main.findViewById(R.id.webview_MainFragment_Banner);

        // The request title asserted below is this percent-encoded filename after URL-decoding.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://m.shop.example/file.asp?id=3", "UA",
                "attachment;filename=\"%EA%B2%AC%EC%A0%81.pdf\"", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is enqueued for the download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("견적.pdf", shadowOf(request).getTitle().toString());

        File storage = Environment.getExternalStorageDirectory();
        File downloaded = new File(storage, "Download/견적.pdf");
        // The shadow DownloadManager writes nothing, so the test creates the file where the
        // download lands, under Download/.
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        // The completion broadcast for id 0 stands for the one enqueued request finishing.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The receiver runs on the main looper, so the looper is idled before checking the files.
        shadowOf(Looper.getMainLooper()).idle();

        File moved = new File(storage, "Jcoceu/견적.pdf");
        assertTrue(moved.exists());
        assertFalse(downloaded.exists());
        // The moved file's path, not the original one, is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.getAbsolutePath()));
    }

    @Test
    public void downloadThatCannotBeEnqueuedAsksForStoragePermission() {
        openMain();
        // DownloadManager.Request accepts only http and https, so an ftp URL cannot be enqueued;
        // the app then requests write-storage permission instead.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://files.shop.example/a.pdf", "UA",
                "attachment;filename=a.pdf", "application/pdf", 100);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
    }
}
