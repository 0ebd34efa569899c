package com.syvanor.jcoceu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: starting screens the way Android does, and waiting for their work. */
public final class AppHarness {

    private AppHarness() {
    }

    /** Runs the main looper, its clock moving on, until the condition holds while background work goes on. */
    public static void waitUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 s: background work runs on real threads, so only real time
        // bounds it.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass moves the looper's clock 10 ms and runs what fell due; the 5 ms sleep
            // gives background threads time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one asked for, as Android would. */
    public static <T extends AppCompatActivity> ActivityController<T> startNext(AppCompatActivity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call sees the one started after
        // it.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Main opened with the extras its callers give it. */
    public static ActivityController<Main> startMain(String title, String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("title", title).putExtra("uri", uri);
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    /** The URL the screen's WebView loads once its fragment's background load has run. */
    public static String loadedUrl(WebView webView) {
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** What the page's window.PBApp.setMessage(message) does: the WebView calls the bridge off the main thread. */
    public static void pageCalls(WebView webView, String message) {
        Object bridge = shadowOf(webView).getJavascriptInterface("PBApp");
        Throwable[] failure = {null};
        // The bridge is called from a separate thread, as a WebView does, so its effects reach the
        // main thread only through posts, which the idle below runs.
        Thread bridgeThread = new Thread(() -> {
            try {
                Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
                setMessage.setAccessible(true);
                setMessage.invoke(bridge, message);
            } catch (InvocationTargetException e) {
                // The bridge's own exception is unwrapped so the test reports it rather than the
                // reflection wrapper.
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        bridgeThread.start();
        try {
            bridgeThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) throw new AssertionError(failure[0]);
        // Runs what the bridge posted to the main thread before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the AppCompat dialog on screen. */
    public static void click(int whichButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on screen, null when it has none. */
    public static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A dialog without a message view yields null rather than throwing.
        return message == null ? null : message.getText().toString();
    }

    /** The page finished loading url, as the WebView reports it to the screen. */
    public static void pageFinished(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
