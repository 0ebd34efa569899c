/*
 * Application subclass with multidex support that keeps a process-wide marker of the last
 * lifecycle step an activity reported: "Resume", "Stop" or "Destroy", or null before any report.
 */
package com.syvanor.jcoceu.common;

import androidx.multidex.MultiDexApplication;

public class JcoceuApplication extends MultiDexApplication {
    // 액티비티 생명주기 확인
    private static String activityVisible;
    /**
     * Returns a string, not a boolean; compare it with the three values set below.
     */
    public static String isActivityVisible() {
        return activityVisible;
    }

    public static void activityResume() {
        activityVisible = "Resume";
    }

    public static void activityStop() {
        activityVisible = "Stop";
    }

    public static void activityDestroy() {
        activityVisible = "Destroy";
    }
}
