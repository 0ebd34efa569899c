/*
 * Builds request parameters for server calls and passes them to Manager, returning whatever JSON
 * it yields. Procedure calls join fields with "|:|", ending with one, and go to
 * Manager.getServerJson with a procedure name. Web page calls send a URL-encoded query string to
 * Manager.getServerJsonCustom with a relative page path.
 */
package com.syvanor.jcoceu.common;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SetData {

	private static final String TAG = "SetData";

	public static JSONObject appStart(String LastDate, String AppVer) {
		String params = "";
		String prcName = "mmsp_AppStart";

		String osVer = Build.VERSION.RELEASE;
		String deviceName = CommonLib.getDeviceName();

		// Fields are joined as given, e.g. LastDate "L" and AppVer "1.0" give
		// "L|:|Jcoceu|:|0|:|and|:|1.0|:|<os>|:|<device>|:|".
		params = LastDate + "|:|" +
				"Jcoceu" + "|:|" +
				"0" + "|:|" +
				"and" + "|:|" +
				AppVer + "|:|" +
				osVer + "|:|" +
				deviceName + "|:|";
		Log.w(TAG, params);

		return Manager.getServerJson(prcName, params);
	}
	
    public static JSONObject memberLogin(String LoginID, String Password, String DeviceInfo) {
        
    	String params = "";
        String prcName = "mmsp_MemberLogin";

        params = LoginID + "|:|" +
        		Password + "|:|" +
        		DeviceInfo + "|:|";

        return Manager.getServerJson(prcName, params);
    }

	public static JSONObject webLoginGbn(String CounselorGbn) {

		String url = "login/app_login_check.asp";
		String params = "";

		try {
			// UTF-8 is a charset every Java platform must support, so the catch below never runs
			// in practice.
			params += "CounselorGbn=" + URLEncoder.encode(CounselorGbn, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		return Manager.getServerJsonCustom(url, params);
	}

    public static JSONObject webLoginout() {

        String url = "login/app_logout.asp";
        String params = "";

        return Manager.getServerJsonCustom(url, params);
    }
    public static JSONObject setDeviceTokenSave(String DeviceID, String DeviceToken) {

		String prcName = "isp_DeviceTokenSave";

		// E.g. ("D1", "T1") gives "Jcoceu|:|D1|:|T1|:|".
		String params = "Jcoceu" + "|:|" + DeviceID + "|:|" + DeviceToken + "|:|";

		return Manager.getServerJson(prcName, params);
	}

	public static JSONObject setLogin(Bundle bd) {

		String params = "";
		String prcName = "masp_MemberLogin";

		// A key missing from the Bundle gives null, which string concatenation turns into the text
		// "null" in that field.
		params = bd.getString("LoginID") + "|:|" +
				bd.getString("WebPass") + "|:|" +
				bd.getString("LoginType") + "|:|" +
				bd.getString("IP") + "|:|" +
				bd.getString("Browser") + "|:|" +
				bd.getString("ProjName") + "|:|" +
				bd.getString("UUID") + "|:|" +
				bd.getString("DeviceName") + "|:|" +
				bd.getString("DeviceToken") + "|:|" +
				bd.getString("PushErrCount") + "|:|" +
				bd.getString("OSVer") + "|:|" +
				bd.getString("PrgVer") + "|:|";

		return Manager.getServerJson(prcName, params);
	}

    public SetData() {
    	
    }
}
