/*
 * Robolectric tests of the page-to-app bridge on the main screen. Each test starts a local
 * ShopBackend, opens Main on the main page and reports that page as finished. It then sends
 * "|@|"-separated jscall commands through pageCalls, as a page would from its bridge thread. The
 * tests check the saved session, the javascript: URLs the WebView loads as replies, the activities
 * started, and the orders posted to the backend. The EasyCheck tests install or leave out the
 * card-reader package, pick from the payment chooser, and answer the reader's activity result by
 * hand.
 */
package com.syvanor.jcoceu;

import static com.syvanor.jcoceu.AppHarness.loadedUrl;
import static com.syvanor.jcoceu.AppHarness.pageCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.syvanor.jcoceu.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import backend.ShopBackend;

/** What pages ask of the app through window.PBApp.setMessage on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Package of the card-reader app; the tests expect its launch activity at READER +
     * ".SmartCcmsMain" and its market page at details?id=READER.
     */
    private static final String READER = "kr.co.kicc.ecm";
    /**
     * An EasyCheck order command. The tests check the amount 15000, installment 3, sale master SM7
     * and the last field memo7, which reaches the reader as ADD_FIELD.
     */
    private static final String ORDER = "jscall|@|EasyCheck|@|15000|@|3|@|SM7|@|S7|@|M|@|cart7|@|kim|@|memo7";

    private ShopBackend backend;
    private Main main;
    private WebView webView;
    private SessionManager session;

    @Before
    public void openMain() throws Exception {
        backend = ShopBackend.start().serveApp();
        main = AppHarness.startMain("메인", "https://m.shop.example/").get();
        webView = main.findViewById(R.id.webview_MainFragment_Banner);
        // Reports the shop page as finished loading, so the bridge sees a shop page as current;
        // the last part of the auto-login test shows a page of another site gets nothing.
        AppHarness.pageFinished(webView, loadedUrl(webView));
        // Reads the stored values through main, the same screen whose bridge writes them.
        session = new SessionManager(main);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void autoLoginIsSavedHandedBackToThePageAndClearedWhenTurnedOff() {
        session.setMemberNo("M1");
        // AutoLogin with Y stores the id, the password and the login type.
        pageCalls(webView, "jscall|@|AutoLogin|@|Y|@|kim|@|pw1|@|M");
        assertEquals("kim", session.getAutoLoginID());
        assertEquals("pw1", session.getWebPass());
        assertEquals("M", session.getLoginType());

        pageCalls(webView, "jscall|@|ChangePwd|@|pw2");
        assertEquals("pw2", session.getWebPass());

        pageCalls(webView, "jscall|@|ChkAutoLogin|@|autoLogin");
        // The reply calls the named page function with "||"-joined fields: member number M1, id
        // kim, login type M, empty fields between, and Y last.
        assertEquals("javascript:autoLogin('M1||kim||||M||||||||Y')", lastUrl());

        pageCalls(webView, "jscall|@|AutoLogin|@|N|@|kim|@|pw1|@|M");
        // AutoLogin with N clears the id and the password.
        assertEquals("", session.getAutoLoginID());
        assertEquals("", session.getWebPass());
        pageCalls(webView, "jscall|@|ChkAutoLogin|@|autoLogin2");
        // The last loaded URL is unchanged, so no reply was loaded for autoLogin2.
        assertEquals("javascript:autoLogin('M1||kim||||M||||||||Y')", lastUrl());

        // A page of another site that the main screen was led to gets nothing from the bridge.
        AppHarness.pageFinished(webView, "https://partner.example/board");
        pageCalls(webView, "jscall|@|ChangePwd|@|pw9");
        pageCalls(webView, "jscall|@|UUID|@|device");
        // Both calls are ignored: the password stays empty and no UUID reply replaces the last
        // URL.
        assertEquals("", session.getWebPass());
        assertEquals("javascript:autoLogin('M1||kim||||M||||||||Y')", lastUrl());
    }

    @Test
    public void openoutOpensTheUrlOutsideTheApp() {
        pageCalls(webView, "jscall|@|openout|@|https://partner.example/notice");
        // openout hands the URL to another app with ACTION_VIEW instead of loading it in the
        // WebView.
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://partner.example/notice", outside.getDataString());
    }

    @Test
    public void easyCheckWithoutTheReaderAppOffersItsMarketPage() {
        pageCalls(webView, ORDER);
        // Picks the first item of the payment chooser; with no reader installed, the positive
        // button of the next dialog opens the reader's market page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHarness.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + READER, shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Installs a fake reader package and starts payment, either from the page command or, when
     * command is null, from the screen's EasyCheck button. It then picks the first chooser item
     * and returns the reader request that was started for a result.
     */
    private ShadowActivity.IntentForResult payWithReader(String command) {
        PackageInfo reader = new PackageInfo();
        reader.packageName = READER;
        shadowOf(main.getPackageManager()).installPackage(reader);
        if (command == null) {
            main.findViewById(R.id.button_MainFragment_EASYCheck).performClick();
        } else {
            pageCalls(webView, command);
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Plays the reader's reply with a result code, message and approval number; APPROVAL_DATE is
     * fixed, and the shop later receives it as OkDay 20261212.
     */
    private void readerAnswers(ShadowActivity.IntentForResult request, String code, String message, String approvalNo) {
        Intent result = new Intent().putExtra("RESULT_CODE", code).putExtra("RESULT_MSG", message)
                .putExtra("APPROVAL_NUM", approvalNo).putExtra("APPROVAL_DATE", "261212093015");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void easyCheckStartsTheReaderWithTheAmountAndOpensTheOrderPageForTheBalance() throws Exception {
        ShadowActivity.IntentForResult request = payWithReader(ORDER);
        assertEquals(READER + ".SmartCcmsMain", request.intent.getComponent().getClassName());
        assertEquals("15000", request.intent.getStringExtra("TOTAL_AMOUNT"));
        assertEquals("3", request.intent.getStringExtra("INSTALLMENT"));
        assertEquals("memo7", request.intent.getStringExtra("ADD_FIELD"));

        // The shop's total equals the paid 15000, so the app opens orderForm03 for the sale; with
        // a higher total of 20000 below, it opens orderForm02 instead.
        backend.setOrderTotal("SM7", 15000);
        readerAnswers(request, "0000", "정상승인", "A100");
        String paid = backend.url() + "/myoffice/orderForm03.asp?SaleMasterID=SM7";
        AppHarness.waitUntil(() -> paid.equals(lastUrl()));
        // The approval number and date reach the backend in the first post it received.
        assertEquals("A100", backend.received.get(0).get("OKNo"));
        assertEquals("20261212", backend.received.get(0).get("OkDay"));
        // After saving, the app kills the reader's leftover process, which Android allows only with this permission.
        assertTrue(Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.KILL_BACKGROUND_PROCESSES));

        backend.setOrderTotal("SM7", 20000);
        readerAnswers(payWithReader(ORDER), "0000", "정상승인", "A101");
        String left = backend.url() + "/myoffice/orderForm02.asp?SaleMasterID=SM7";
        AppHarness.waitUntil(() -> left.equals(lastUrl()));

        // Started from the button with no order command, the reader is asked for 1004.
        assertEquals("1004", payWithReader(null).intent.getStringExtra("TOTAL_AMOUNT"));
    }

    @Test
    public void easyCheckShowsTheReadersOrTheShopsErrorMessage() {
        // A result code other than 0000 shows the reader's message and posts nothing to the shop.
        readerAnswers(payWithReader(ORDER), "8001", "카드 거절", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("카드 거절", AppHarness.shownMessage());
        assertTrue(backend.received.isEmpty());

        // The reader approves but sends an empty approval number; the shop's error answer is what
        // the dialog shows.
        readerAnswers(payWithReader(ORDER), "0000", "정상승인", "");
        AppHarness.waitUntil(() -> !backend.received.isEmpty() && "missing OKNo".equals(AppHarness.shownMessage()));
    }
}
