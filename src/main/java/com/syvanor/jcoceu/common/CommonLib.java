/*
 * Static helpers shared across the app. They create a folder on external storage, report device
 * identity, convert between dp and pixels, and show AlertDialogs that send the button press back
 * through an android.os.Handler Message. They also format dates and numbers, cut strings by EUC-KR
 * byte width, draw Drawables into Bitmaps and inspect installed packages or running processes. The
 * identity helpers share the static UUID and PhoneNo fields, which are filled lazily on first call
 * and then reused for the life of the process. The Handler-based dialogs set Message.arg1 to 1 for
 * the confirm button and 0 for the cancel button.
 */
package com.syvanor.jcoceu.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.syvanor.jcoceu.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonLib {
    /**
     * None of these four public constants is read by any method in this class.
     */
    public static final int NOTIFICATION_ID = 16888311;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_READY = "registrationReady";

    /**
     * Creates relativePath under the external storage root, including any missing parent folders.
     * It throws IOException when the storage state is anything but MEDIA_MOUNTED (for example
     * MEDIA_MOUNTED_READ_ONLY), or when the folder is absent and mkdirs fails.
     */
    public static void DirectoryCreate(String relativePath) throws IOException {
        String mExternalStorageState = Environment.getExternalStorageState();
        if (!mExternalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            // 외부 저장 장치에 쓸 수 없을 경우
            throw new IOException("SD Card is not mounted.  It is " + mExternalStorageState + ".");
        }

        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), relativePath);
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists, which would otherwise be reported as a failure.
        if (!path.isDirectory() && !path.mkdirs()) {   // 디렉토리가 만들어지지 않았을 경우
            throw new IOException("Path to file could not be created.");
        }
    }

    /**
     * Failures are only printed, so a caller cannot tell from this method whether the Jcoceu
     * folder exists afterwards.
     */
    public static void CreateJcoceuDir() {
        try {
            // 외부 저장소 /Jcoceu
            DirectoryCreate("Jcoceu");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a readable device label and avoids a doubled brand. With manufacturer "Maker" and
     * model "Maker X1" it returns "Maker X1"; with model "X1" it returns "Maker X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Process-wide caches in which an empty string means not loaded yet. UUID receives the
     * ANDROID_ID value in setUUIDNPhonNo; PhoneNo is only read and defaulted by getPhoneNo.
     */
    public static String UUID = "";
    public static String PhoneNo = "";

    /**
     * Returns the cached UUID and loads it from Settings.Secure only when it is still empty. If
     * the lookup itself yields an empty string, every call repeats it.
     */
    public static String getUUID2(Context context) {
        if (UUID.equals("")) {
            setUUIDNPhonNo(context);
        }
        return UUID;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID on every call and bypasses the cache; the SuppressLint
     * annotation only silences the hardware-id lint warning.
     */
    public static String getUUID(Context context) {
        ContentResolver cr = context.getContentResolver();
        @SuppressLint("HardwareIds") String device_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

        return device_id;
    }

    /**
     * Only refreshes UUID from getUUID; PhoneNo is not assigned here.
     */
    public static void setUUIDNPhonNo(Context context) {
        UUID = getUUID(context);
    }

    /**
     * Ensures UUID is loaded, then returns PhoneNo, replacing an empty value with "0" so callers
     * never get an empty string. No method in this class stores any other value, so the result
     * stays "0" unless another class assigns PhoneNo.
     */
    public static String getPhoneNo(Context context) {
        if (UUID.equals("")) {
            setUUIDNPhonNo(context);
        }

        if (PhoneNo.length() == 0) {
            PhoneNo = "0";
        }

        return PhoneNo;
    }

    /**
     * Returns the default display's width in pixels. The context must be an Activity because it is
     * cast to reach the WindowManager; any other Context throws ClassCastException.
     */
    public static int getDisplayWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = ((Activity) context).getWindowManager();

        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);

        return dm.widthPixels;
    }

    /**
     * Looks up the platform dimen status_bar_height by name. getIdentifier returns 0 when no such
     * resource exists, and then 0 is returned instead of throwing.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Keeps the fractional result, so 10 dp at density 1.5 gives 15.0 and 3 dp gives 4.5; dpToPx
     * below rounds to an int instead.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    // 알림창
    public static void showMessageDialog(String message, Context context) {
        // Titles the dialog with the app_name string resource.
        showMaterialDialog(message, context.getString(R.string.app_name), context);
    }

    /**
     * Shows a one-button dialog styled with MaterialDialogTheme. The button only cancels the
     * dialog and nothing is reported back. show is called at once, so the context must be one that
     * can host a dialog window, such as an Activity.
     */
    public static void showMaterialDialog(String message, String title, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);

        // 버튼 등록
        builder.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // 알림창 객체 생성
        AlertDialog dialog = builder.create();

        // 알림창 보여주기
        dialog.show();
    }

    // 선택창
    public static void showYesNoDialog(String message, Context context, Handler handler) {
        // Titles the dialog with app_name and passes the handler on unchanged.
        showMaterialYesNoDialog(message, context.getString(R.string.app_name), context, handler);
    }

    /**
     * Shows a confirm/cancel dialog and reports the choice asynchronously through resultHandler:
     * confirm sends arg1 = 1 and cancel sends arg1 = 0. With a null handler the dialog still works
     * but sends nothing. The dialog stays cancelable, so a back press or outside touch closes it
     * without sending any Message.
     */
    public static void showMaterialYesNoDialog(String message, String title, Context context, final Handler resultHandler) {
        // Obtained once and captured by both button listeners; the button that is pressed fills
        // arg1 and sends it.
        final Message msg = Message.obtain();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);

        // 버튼 등록
        builder.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cancelled before the result is sent, so it is already
                        // closing when the handler reacts.
                        dialog.cancel();

                        if (resultHandler != null) {
                            msg.arg1 = 1;
                            // 결과값 전달
                            if (resultHandler != null)
                                resultHandler.sendMessage(msg);
                        }
                    }
                });

        // 버튼 등록
        builder.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        if (resultHandler != null) {
                            msg.arg1 = 0;
                            // 결과값 전달
                            if (resultHandler != null)
                                resultHandler.sendMessage(msg);
                        }
                    }
                });

        // 알림창 객체 생성
        AlertDialog dialog = builder.create();

        // 알림창 보여주기
        dialog.show();
    }

    // 확인창 시작 - 통신 에러창
    public static void showConfirmDialog(String message, Context context, Handler handler) {
        // Titles the dialog with app_name and passes the handler on unchanged.
        showMaterialConfirmDialog(message, context.getString(R.string.app_name), context, handler);
    }

    /**
     * Shows a single-button dialog whose confirm press sends arg1 = 1 to resultHandler when one is
     * given.
     */
    public static void showMaterialConfirmDialog(String message, String title, Context context, final Handler resultHandler) {
        final Message msg = Message.obtain();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back press and outside touch are disabled, so the confirm button is the only way out and
        // the handler always learns that the dialog was dismissed.
        builder.setCancelable(false);

        // 버튼 등록
        builder.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        if (resultHandler != null) {
                            msg.arg1 = 1;
                            // 결과값 전달
                            if (resultHandler != null)
                                resultHandler.sendMessage(msg);
                        }
                    }
                });

        // 알림창 객체 생성
        AlertDialog dialog = builder.create();

        // 알림창 보여주기
        dialog.show();
    }
    // 확인창 끝 - 통신 에러창

    public static String get2Digit(int num) {
        // Pads to two characters by prefixing "0" and dropping the first character when the text
        // grows past two. 7 gives "07" and 12 gives "012", then "12". Only one character is
        // dropped, so 123 stays "123" and -5 becomes "0-5", then "-5".
        String result = "0";

        result += Integer.toString(num);
        if (result.length() > 2)
            result = result.substring(1);

        return result;
    }

    /**
     * Parses date with the pattern dateType and returns the one-syllable Korean weekday name; a
     * date that falls on a Monday yields 월. Text that does not match the pattern throws
     * ParseException to the caller.
     */
    public static String getDateDay(String date, String dateType) throws ParseException {
        String day = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateType);
        Date nDate = dateFormat.parse(date);

        Calendar cal = Calendar.getInstance();
        cal.setTime(nDate);

        int dayNum = cal.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK is always one of the seven Calendar constants, so one case matches and the
        // empty default is replaced.
        switch (dayNum) {
            case Calendar.SUNDAY:
                day = "일";
                break;
            case Calendar.MONDAY:
                day = "월";
                break;
            case Calendar.TUESDAY:
                day = "화";
                break;
            case Calendar.WEDNESDAY:
                day = "수";
                break;
            case Calendar.THURSDAY:
                day = "목";
                break;
            case Calendar.FRIDAY:
                day = "금";
                break;
            case Calendar.SATURDAY:
                day = "토";
                break;

        }
        return day;
    }

    /**
     * Maps null to an empty string and returns any other value unchanged, so callers can use
     * String methods on the result directly.
     */
    public static String getNullCheck(String str) {
        if (str == null) {
            str = "";
        }
        return str;
    }

    /**
     * 문자열 자르기
     *
     */
    public static String subString(String src, int st, int cnt) {
        // Cuts src by width measured in EUC-KR bytes, where a byte outside 0 to 127 is taken as
        // the first of a two-byte character. The first loop skips st bytes, counting characters in
        // index and leaving bytePos just after them. The second loop covers cnt more bytes and
        // counts characters into byteNum, and the result is src.substring(index, byteNum). For two
        // Hangul syllables followed by "ab", st = 2 and cnt = 3 give index 1 and bytePos 2, then
        // byteNum 3, which returns the second syllable and "a".
        int byteNum;
        int index = 0;
        int bytePos = 0;
        byte[] bytes;

        try {
            bytes = src.getBytes("EUC-KR");
            for (int i = 0; i < bytes.length; i++) {
                if (st > i) {
                    // Java bytes are signed, so the lead byte of a two-byte EUC-KR character is
                    // negative; i moves one extra step to skip its trail byte.
                    if (bytes[i] > 127 || bytes[i] < 0) {
                        i++;
                        index++;
                    } else {
                        index++;
                    }
                    bytePos = i + 1;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            return src.substring(index, 0);
        }

        byteNum = index;

        // cnt counts bytes, not characters: cnt = 4 covers two Hangul syllables or four
        // single-byte characters.
        for (int i = bytePos; i < (cnt + bytePos); i++) {
            try {
                if (bytes[i] > 127 || bytes[i] < 0) {
                    byteNum++;
                    i++;
                } else {
                    byteNum++;
                }
            } catch (Exception e) {
                // 바이트 배열 끝을 넘어가면 중단
                break;
            }
        }

        return src.substring(index, byteNum);
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other Drawable is drawn onto a new ARGB_8888
     * bitmap. The size comes from the drawable's bounds, or from its intrinsic size when the
     * bounds are empty. A size of 0 or below, such as the -1 a ColorDrawable reports, is raised to
     * 1 so createBitmap does not throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getBounds().isEmpty() ?
                drawable.getIntrinsicWidth() : drawable.getBounds().width();

        int height = drawable.getBounds().isEmpty() ?
                drawable.getIntrinsicHeight() : drawable.getBounds().height();

        Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This replaces the drawable's previous bounds with the canvas size, and the drawable
        // keeps these bounds after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Rounds density times dp to the nearest pixel: 3 dp at density 1.5 gives 4.5, which rounds to
     * 5.
     */
    public static int dpToPx(Context mContext, int dp) {

        float px = mContext.getResources().getDisplayMetrics().density * dp;

        return Math.round(px);
    }

    /**
     * Inverse of dpToPx with rounding: 5 px at density 1.5 gives 3.33, returned as 3.
     */
    public static int pxToDp(Context mContext, int pix) {
        float dp = pix / mContext.getResources().getDisplayMetrics().density;
        return Math.round(dp);
    }


    /**
     * Returns the display density, the factor that dpToPx multiplies by and pxToDp divides by.
     */
    private static float getPixelScaleFactor(Context mContext) {
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Truncates toward zero where pxToDp rounds: 5 px at density 2.0 gives 2.5, cast to 2 here,
     * while pxToDp returns 3.
     */
    public static int convertPixelToDp(float pixelValue, Context context) {
        // Get display screen metrics
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int dp = (int) (pixelValue / dm.density);
        return dp;
    }

    /**
     * getPackageInfo throwing NameNotFoundException is what yields false. On recent Android
     * releases, package visibility rules declared in the manifest also decide whether an installed
     * package can be seen here.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        boolean bInstalled;
        try {
            PackageManager pm = ctx.getPackageManager();
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
        }
        return bInstalled;
    }

    /**
     * Scans the running app processes and asks ActivityManager to kill the background processes of
     * the hard-coded package whenever a process with exactly that name is listed.
     * killBackgroundProcesses requires the KILL_BACKGROUND_PROCESSES permission and does not stop
     * a process that is in the foreground.
     */
    public static void killEasyCheckIC(Context mContext) {
        // 남아있는 이지체크가 사용하는 것을 죽임
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        for (int idx = 0; idx < procList.size(); idx++) {
            if (procList.get(idx).processName.equals("kr.co.kicc.ecm")) {
                am.killBackgroundProcesses("kr.co.kicc.ecm");
            }
        }
    }
}
