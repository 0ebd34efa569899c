/*
 * Checks the shared helpers one at a time under Robolectric: CommonLib text, dialog and device
 * queries, SessionManager persistence, the SessionControl client and MarqueeTextView focus. Each
 * test works on the application context or on a bare AppCompatActivity.
 */
package com.syvanor.jcoceu.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.jcoceu.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textRulesPadDigitsNameWeekdaysAndCutKoreanByBytes() throws Exception {
        assertEquals("05", CommonLib.get2Digit(5));
        assertEquals("12", CommonLib.get2Digit(12));
        // getDateDay parses the date with the given pattern and returns a one-letter weekday. Two
        // patterns are checked.
        assertEquals("토", CommonLib.getDateDay("2026-12-12", "yyyy-MM-dd"));
        assertEquals("일", CommonLib.getDateDay("20261213", "yyyyMMdd"));
        // getNullCheck turns null into an empty string and returns any other value unchanged.
        assertEquals("", CommonLib.getNullCheck(null));
        assertEquals("값", CommonLib.getNullCheck("값"));

        // subString counts start and length in bytes, with each Korean letter taking two. "가나다라"
        // from 2 for 4 spans bytes 2 to 6, giving "나다". In "가a나b", from 2 for 3 takes "a" (1 byte)
        // and "나" (2 bytes). A length past the end stops at the end, so "가나다" from 4 gives "다".
        assertEquals("나다", CommonLib.subString("가나다라", 2, 4));
        assertEquals("ab", CommonLib.subString("가나ab", 4, 2));
        assertEquals("a나", CommonLib.subString("가a나b", 2, 3));
        assertEquals("다", CommonLib.subString("가나다", 4, 10));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pixelsConvertToDpByTheScreenDensity() {
        // The xhdpi density factor is 2, so 200 px becomes 100 dp.
        assertEquals(100, CommonLib.convertPixelToDp(200f, context));
    }

    @Test
    public void yesNoDialogHandsArgOneOrZeroToTheHandler() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        // The handler runs on the main looper and records each message's arg1 in arrival order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.arg1);
            }
        };
        // The positive button must send arg1 1 and the negative button arg1 0, one message per
        // dialog.
        CommonLib.showYesNoDialog("삭제할까요?", activity, handler);
        AppHarness.click(DialogInterface.BUTTON_POSITIVE);
        CommonLib.showYesNoDialog("삭제할까요?", activity, handler);
        AppHarness.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(1, 0), answers);
    }

    @Test
    public void deviceQueriesFindInstalledAppsAndTheDeviceId() {
        PackageInfo reader = new PackageInfo();
        reader.packageName = "kr.co.kicc.ecm";
        // Registers the package with the shadow package manager so that the installed check can
        // find it.
        shadowOf(context.getPackageManager()).installPackage(reader);
        assertTrue(CommonLib.isPackageInstalled(context, "kr.co.kicc.ecm"));
        assertFalse(CommonLib.isPackageInstalled(context, "com.example.absent"));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The static UUID is emptied before the call. With it empty, getUUID2 must return the
        // ANDROID_ID set above.
        CommonLib.UUID = "";
        assertEquals("a1b2c3", CommonLib.getUUID2(context));
        // Under Robolectric, getPhoneNo gives "0".
        assertEquals("0", CommonLib.getPhoneNo(context));
    }

    @Test
    public void sessionValuesLastAcrossInstancesAndDefaultToEmptyAndN() {
        // A fresh store gives empty strings for unset values and "N" for the auto-login flag.
        SessionManager first = new SessionManager(context);
        assertEquals("", first.getMemberNo());
        assertEquals("", first.getToken());
        assertEquals("N", first.getAutoLoginYN());

        first.setMemberNo("M7");
        first.setAutoLoginID("kim");
        first.setAutoLoginYN("Y");
        first.setIP("10.0.0.1");
        // A second instance reads what the first one wrote, so the values are kept outside the
        // instance.
        SessionManager second = new SessionManager(context);
        assertEquals("M7", second.getMemberNo());
        assertEquals("kim", second.getAutoLoginID());
        assertEquals("Y", second.getAutoLoginYN());
        assertEquals("10.0.0.1", second.getIP());
    }

    @Test
    public void sessionControlHandsOutOneSharedClient() {
        // Both calls must return the very same client object.
        assertSame(SessionControl.getHttpclient(), SessionControl.getHttpclient());
    }

    @Test
    public void marqueeTitleAlwaysReportsFocus() {
        MarqueeTextView title = new MarqueeTextView(context);
        // The view reports focus whether or not its window has focus.
        assertTrue(title.isFocused());
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
    }
}
