/*
 * Asks Android's media scanner to index one file path, so a downloaded file shows up in galleries
 * and file lists.
 */
package com.syvanor.jcoceu.common;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 내려받은 파일을 시스템 미디어 스캐너에 알린다.
 */
public class MediaScanner {

    private final Context mContext;

    private MediaScanner(Context context) {
        // The application context is kept so that an activity passed in is not held alive by this
        // object.
        mContext = context.getApplicationContext();
    }

    public static MediaScanner newInstance(Context context) {
        return new MediaScanner(context);
    }

    public void mediaScanning(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }
}
