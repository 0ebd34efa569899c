/*
 * Drives the app's Firebase messaging service directly under Robolectric and checks both ways out
 * of it. An incoming message must become a posted notification whose tap opens Intro. A new token
 * must be stored by the backend and later handed to the page through the setDevice bridge call.
 * posted() requires exactly one notification after each of several messages, so the tests also
 * require that a new message never adds a second notification beside the first.
 */
package com.syvanor.jcoceu;

import static com.syvanor.jcoceu.AppHarness.pageCalls;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.syvanor.jcoceu.common.CommonLib;
import com.syvanor.jcoceu.common.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import backend.ShopBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own created
     * service.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * Fails the test when the shadow notification manager holds no notification or more than one.
     */
    private Notification posted() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void pushMessageBecomesOneNotificationThatOpensIntro() {
        // This is a data-only message: the title and text can come only from the "title" and "msg"
        // keys of the data map.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "주문 알림", "msg", "배송이 시작되었습니다."), null));
        Notification notification = posted();
        assertEquals("주문 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("배송이 시작되었습니다.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the content PendingIntent shows where a tap leads, and the "From"
        // extra marks the launch as coming from a notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intro.class.getName(), tap.getComponent().getClassName());
        assertEquals("Notification", tap.getStringExtra("From"));

        // With no "title" key the notification still gets a title, the fixed default checked here.
        service.onMessageReceived(new RemoteMessage(Map.of("msg", "공지"), null));
        assertEquals("알림", posted().extras.getString(Notification.EXTRA_TITLE));

        // When a message has both a notification payload and data, the notification payload's
        // title and body are the ones shown.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "데이터", "msg", "본문"),
                new RemoteMessage.Notification("알림 제목", "알림 본문")));
        assertEquals("알림 제목", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("알림 본문", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A notification payload with a null title gets the default title, not an empty one.
        service.onMessageReceived(new RemoteMessage(Map.of("msg", "제목 없음"), new RemoteMessage.Notification(null, "알림 본문만")));
        assertEquals("알림", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsSavedRegisteredAndHandedToThePage() throws Exception {
        ShopBackend backend = ShopBackend.start().serveApp();
        try {
            // Sets ANDROID_ID so that the device id sent with the token is dev-1.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
            service.onNewToken("tok-9");
            // Polls until the backend has recorded the token, so the check does not depend on when
            // the save runs.
            AppHarness.waitUntil(() -> "tok-9".equals(backend.tokens.get("dev-1")));
            // Params is the fields joined by "|:|" with a trailing separator, in this order: app
            // name, device id, token.
            assertEquals("Jcoceu|:|dev-1|:|tok-9|:|", backend.received.get(0).get("Params"));

            Main main = AppHarness.startMain("메인", "https://m.shop.example/").get();
            WebView webView = main.findViewById(R.id.webview_MainFragment_Banner);
            AppHarness.pageFinished(webView, AppHarness.loadedUrl(webView));
            // The page's bridge call has the form "jscall|@|name|@|args"; here it asks for device
            // data with setDevice as the callback.
            pageCalls(webView, "jscall|@|UUID|@|setDevice");
            // Argument order: app name, device id, device name, the saved token, '0', OS release,
            // then '1.0'.
            assertEquals("javascript:setDevice('Jcoceu','dev-1','" + CommonLib.getDeviceName() + "','tok-9','0','"
                    + Build.VERSION.RELEASE + "','1.0')", shadowOf(webView).getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }
}
