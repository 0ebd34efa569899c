package com.syvanor.jcoceu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.syvanor.jcoceu.common.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void introOpensMainWhoseWebViewLoadsTheMainPageWithTheSession() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setMemberNo("M100");
        session.setAutoLoginID("kim");

        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertTrue(intro.isFinishing());
        Main main = AppHarness.startNext(intro, Main.class).get();

        String url = AppHarness.loadedUrl(main.findViewById(R.id.webview_MainFragment_Banner));
        assertTrue(url, url.startsWith("https://m.shop.example/?appDirectMemberNo=M100&appDirectMemberName=&appDirectLoginID=kim&"));
        assertTrue(url, url.endsWith("&appDirectAutoLogin=N"));
    }
}
