/*
 * Opens the app's screens under Robolectric through AppHarness and checks how each screen loads
 * its page and reacts to the back key, to bridge calls from the page and to lifecycle changes.
 * Most tests open Main with a title and URL, then report that page as finished with pageFinished
 * before pressing back or sending a call, so the screen sees a loaded page. The cross-domain test
 * follows one result round trip: Main opens WebTitleCommon for a result, the popup closes with a
 * function name and a value, and Main then runs that function in its own WebView.
 */
package com.syvanor.jcoceu;

import static com.syvanor.jcoceu.AppHarness.loadedUrl;
import static com.syvanor.jcoceu.AppHarness.pageCalls;
import static com.syvanor.jcoceu.AppHarness.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvanor.jcoceu.common.JcoceuApplication;
import com.syvanor.jcoceu.common.Manager;
import com.syvanor.jcoceu.common.SessionManager;
import com.syvanor.jcoceu.common.WebCommon;
import com.syvanor.jcoceu.common.WebCommonFragment;
import com.syvanor.jcoceu.common.WebTitleCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * On this URL, back asks whether to exit. On any other URL it is passed to the page or the
     * WebView.
     */
    private static final String MAIN_PAGE = "https://m.shop.example/";

    @Test
    public void introOpensMainWhoseWebViewLoadsTheMainPageWithTheSession() {
        // Session values stored before Intro starts must come out as query parameters of the main
        // page URL.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setMemberNo("M100");
        session.setAutoLoginID("kim");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // Intro finishes itself during setup, once it has started Main.
        assertTrue(intro.isFinishing());
        Main main = AppHarness.startNext(intro, Main.class).get();

        WebView webView = main.findViewById(R.id.webview_MainFragment_Banner);
        String url = loadedUrl(webView);
        // Only the start and end of the query are checked: member number, an empty member name
        // because none was set, and the login id first; auto-login last, N because it was never
        // set.
        assertTrue(url, url.startsWith(MAIN_PAGE + "?appDirectMemberNo=M100&appDirectMemberName=&appDirectLoginID=kim&"));
        assertTrue(url, url.endsWith("&appDirectAutoLogin=N"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void backOnTheMainPageAsksToExitAndOnlyConfirmFinishes() {
        Main main = AppHarness.startMain("메인", MAIN_PAGE).get();
        WebView webView = main.findViewById(R.id.webview_MainFragment_Banner);
        pageFinished(webView, loadedUrl(webView));

        // The first back shows a dialog, and the negative button dismisses it without finishing
        // Main.
        main.onBackPressed();
        AppHarness.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertEquals("종료합니다.\n사용해 주셔서 감사합니다.", AppHarness.shownMessage());
        AppHarness.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnOtherPagesGoesBackInThePageOrClosesTheLoginScreen() {
        // After recreate() there must still be one fragment, not a restored one plus a new one.
        Main main = AppHarness.startMain("상품", "https://m.shop.example/goods.asp").recreate().get();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        WebView webView = main.findViewById(R.id.webview_MainFragment_Banner);
        pageFinished(webView, loadedUrl(webView));
        // On a page other than the main page, back clicks the page's own btnBack element through a
        // javascript: URL instead of finishing.
        main.onBackPressed();
        assertEquals("javascript:(function(){document.getElementById('btnBack').click();})()",
                shadowOf(webView).getLastLoadedUrl());

        // On this payment page URL, back uses the WebView's history: goBack runs exactly once and
        // Main stays open.
        pageFinished(webView, "https://sp.easypay.co.kr/pay/step1");
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        // On the login page, back finishes the screen directly.
        Main login = AppHarness.startMain("로그인", "https://m.shop.example/login_test/login.asp?ReturnPage=").get();
        WebView loginView = login.findViewById(R.id.webview_MainFragment_Banner);
        pageFinished(loginView, loadedUrl(loginView));
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void crossDomainPageClosesWithAFunctionThatTheOpenerRuns() {
        Main main = AppHarness.startMain("메인", MAIN_PAGE).get();
        WebView mainView = main.findViewById(R.id.webview_MainFragment_Banner);
        pageFinished(mainView, loadedUrl(mainView));

        // The arguments are title, path and close flag. The path is appended to
        // Manager.HTTP_Jcoceu, and "Y" reaches the popup as the closeyn extra.
        pageCalls(mainView, "jscall|@|crossDomain|@|본인인증|@|/auth/check.asp|@|Y");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        Intent intent = opened.intent;
        assertEquals(WebTitleCommon.class.getName(), intent.getComponent().getClassName());
        assertEquals(Manager.HTTP_Jcoceu + "/auth/check.asp", intent.getStringExtra("uri"));
        assertEquals("Y", intent.getStringExtra("closeyn"));

        // The popup is built from the exact intent Main started, so it gets the same extras.
        WebTitleCommon popup = Robolectric.buildActivity(WebTitleCommon.class, intent).setup().get();
        assertEquals("본인인증", ((TextView) popup.findViewById(R.id.textview_WebTitle_Title)).getText().toString());
        // closeyn "Y" makes the popup show its close button.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.button_WebTitle_Close).getVisibility());
        WebView popupView = popup.findViewById(R.id.webview_MainFragment_Banner);
        assertEquals(Manager.HTTP_Jcoceu + "/auth/check.asp", loadedUrl(popupView));
        pageFinished(popupView, Manager.HTTP_Jcoceu + "/auth/check.asp");

        // Close carries the opener's function name and the value to pass to it. The popup must
        // finish with RESULT_OK.
        pageCalls(popupView, "jscall|@|Close|@|authDone|@|It's 100%");
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // Delivers the popup's result to Main as if the popup had returned to it.
        shadowOf(main).receiveResult(intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The value arrives as one string literal; WebView decodes %XX in a javascript: URL, so % goes as %25.
        AppHarness.waitUntil(() -> "javascript:authDone(\"It's 100%25\")".equals(shadowOf(mainView).getLastLoadedUrl()));
    }

    @Test
    public void webCommonLoadsTheLogoutPageAndOpensCarHistoryAndGoesBackInThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebCommon.class)
                .putExtra("menutitle", "성능점검기록").putExtra("title", "성능점검기록");
        // Only create() runs here, so the page fragment exists but is not yet started.
        ActivityController<WebCommon> controller = Robolectric.buildActivity(WebCommon.class, intent).create();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        WebCommonFragment page = (WebCommonFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        synchronized (page.getArguments()) { // the page's background load writes its uri there, so it waits
            controller.start().resume().visible();
            assertEquals("", page.getUrl());
        }
        // Recreating after the lock is released checks the screen once its page has loaded, and
        // that recreation does not add a second fragment.
        WebCommon screen = controller.recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        assertEquals("성능점검기록", screen.getSupportActionBar().getTitle().toString());
        WebView webView = screen.findViewById(R.id.webview_MnCommon_Html);
        // These extras carry no uri, and with them the screen loads the logout page with zoom
        // support on.
        assertEquals(Manager.HTTP_Jcoceu + "/Login/Logout.asp", loadedUrl(webView));
        assertTrue(webView.getSettings().supportZoom());

        // The CarHistory bridge call opens another WebCommon whose title is fixed and whose
        // "carhistory" extra is the id from the call.
        pageCalls(webView, "jscall|@|CarHistory|@|12");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), next.getComponent().getClassName());
        assertEquals("사고이력정보", next.getStringExtra("menutitle"));
        assertEquals("12", next.getStringExtra("carhistory"));

        // Back goes back inside the page while the WebView can go back, and finishes the screen
        // only when it cannot.
        shadowOf(webView).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainReportsItsLifecycleToTheApplication() {
        ActivityController<Main> controller = AppHarness.startMain("메인", MAIN_PAGE);
        // isActivityVisible returns a state name, not a boolean, and each lifecycle step must
        // update it.
        assertEquals("Resume", JcoceuApplication.isActivityVisible());
        controller.pause().stop();
        assertEquals("Stop", JcoceuApplication.isActivityVisible());
        controller.destroy();
        assertEquals("Destroy", JcoceuApplication.isActivityVisible());
    }
}
