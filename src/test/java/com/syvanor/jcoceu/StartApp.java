package com.syvanor.jcoceu;

import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import backend.ShopBackend;

/**
 * The README's start: runs the app in Robolectric as Android would, from the launcher to Main,
 * against the backend stand-in, and prints what Main shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopBackend backend = ShopBackend.start().serveApp();
        // Storage is reported as mounted before Intro starts, as in the screen tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
            Main main = AppHarness.startNext(intro, Main.class).get();
            WebView webView = main.findViewById(R.id.webview_MainFragment_Banner);
            // Nothing is asserted; the run fails only if the start from Intro to Main throws.
            System.out.println("Main \"" + main.getIntent().getStringExtra("title") + "\" shows "
                    + AppHarness.loadedUrl(webView));
        } finally {
            backend.stop();
        }
    }
}
