/*
 * Keeps the logged-in member's session values as strings in one private SharedPreferences file,
 * under fixed keys. Each setter writes one key and commits it right away. Each getter reads it
 * back, with "" when the key was never written; AutoLoginYN is the only one that defaults to "N".
 * Since every instance opens the same file by name, a value set through one SessionManager is seen
 * by all others, including those the messaging service creates.
 */
package com.syvanor.jcoceu.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    /**
     * One editor is made per instance and reused by every setter; each commit writes only the key
     * just put.
     */
    SharedPreferences pref = null;
    SharedPreferences.Editor mEditor = null;

    Context _context = null;

    /**
     * MODE_PRIVATE keeps the preferences file readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static final String PREF_NAME = "JcoceuPref";

    /**
     * These strings are the stored keys; renaming one leaves values saved under the old key
     * unreadable by the getters.
     */
    private static final String TOKEN = "TOKEN";
    private static final String MEMBERNO = "MEMBERNO";
    private static final String MEMBERNAME = "MEMBERNAME";
    private static final String CARTID = "CARTID";
    private static final String GRADECODE = "GRADECODE";
    private static final String GRADENAME = "GRADENAME";
    private static final String USERGROUP = "USERGROUP";
    private static final String CENTERCODE = "CENTERCODE";
    private static final String CENTERNAME = "CENTERNAME";
    private static final String BRANCHNAME = "BRANCHNAME";
    private static final String PAYYN = "PAYYN";
    private static final String MEMBERGBN = "MEMBERGBN";
    private static final String EVENTSHOPYN = "EVENTSHOPYN";
    private static final String AUTOLOGINYN = "AUTOLOGINYN";
    private static final String AUTOLOGINGBN = "AUTOLOGINGBN";
    private static final String WEBPASS = "WEBPASS";
    private static final String LOGINTYPE = "LOGINTYPE";
    private static final String IP = "IP";
    private static final String BROWSER = "BROWSER";

    // Constructor
    public SessionManager(Context context) {
        // Opening the file here means each getter reads current values straight from
        // SharedPreferences rather than a copy taken at construction.
        this._context = context;
        this.pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        this.mEditor = pref.edit();
    }

    public void setToken(String Token) {
        mEditor.putString(TOKEN, Token);
        // commit writes to disk synchronously and blocks the caller until the write ends, so a
        // value set here is saved before the method returns.
        mEditor.commit();
    }

    public String getToken() {
        return pref.getString(TOKEN, "");
    }

    public void setMemberNo(String MemberNo) {
        mEditor.putString(MEMBERNO, MemberNo);
        mEditor.commit();
    }

    public String getMemberNo() {
        return pref.getString(MEMBERNO, "");
    }

    public void setMemberName(String MemberName) {
        mEditor.putString(MEMBERNAME, MemberName);
        mEditor.commit();
    }

    public String getMemberName() {
        return pref.getString(MEMBERNAME, "");
    }

    public void setCartID(String CartID) {
        mEditor.putString(CARTID, CartID);
        mEditor.commit();
    }

    public String getCartID() {
        return pref.getString(CARTID, "");
    }

    public void setGradeCode(String GradeCode) {
        mEditor.putString(GRADECODE, GradeCode);
        mEditor.commit();
    }

    public String getGradeCode() {
        return pref.getString(GRADECODE, "");
    }

    public void setGradeName(String GradeName) {
        mEditor.putString(GRADENAME, GradeName);
        mEditor.commit();
    }

    public String getGradeName() {
        return pref.getString(GRADENAME, "");
    }

    /**
     * Stored under the USERGROUP key; getUseGroup reads the same key.
     */
    public void setUseGroup(String UseGroup) {
        mEditor.putString(USERGROUP, UseGroup);
        mEditor.commit();
    }

    public String getUseGroup() {
        return pref.getString(USERGROUP, "");
    }

    public void setCenterCode(String CenterCode) {
        mEditor.putString(CENTERCODE, CenterCode);
        mEditor.commit();
    }

    public String getCenterCode() {
        return pref.getString(CENTERCODE, "");
    }

    public void setCenterName(String CenterName) {
        mEditor.putString(CENTERNAME, CenterName);
        mEditor.commit();
    }

    public String getCenterName() {
        return pref.getString(CENTERNAME, "");
    }

    public void setBranchName(String BranchName) {
        mEditor.putString(BRANCHNAME, BranchName);
        mEditor.commit();
    }

    public String getBranchName() {
        return pref.getString(BRANCHNAME, "");
    }

    public void setPayYN(String PayYN) {
        mEditor.putString(PAYYN, PayYN);
        mEditor.commit();
    }

    public String getPayYN() {
        return pref.getString(PAYYN, "");
    }

    public void setMemberGbn(String MemberGbn) {
        mEditor.putString(MEMBERGBN, MemberGbn);
        mEditor.commit();
    }

    public String getMemberGbn() {
        return pref.getString(MEMBERGBN, "");
    }

    public void setEventShopYN(String EventShopYN) {
        mEditor.putString(EVENTSHOPYN, EventShopYN);
        mEditor.commit();
    }

    public String getEventShopYN() {
        return pref.getString(EVENTSHOPYN, "");
    }

    public void setAutoLoginYN(String AutoLoginYN) {
        mEditor.putString(AUTOLOGINYN, AutoLoginYN);
        mEditor.commit();
    }

    public String getAutoLoginYN() {
        // Defaults to "N", so auto-login reads as off until a value has been saved.
        return pref.getString(AUTOLOGINYN, "N");
    }

    public void setAutoLoginID(String AutoLoginID) {
        // The auto-login ID is stored under the AUTOLOGINGBN key; only getAutoLoginID reads it
        // back.
        mEditor.putString(AUTOLOGINGBN, AutoLoginID);
        mEditor.commit();
    }

    public String getAutoLoginID() {
        return pref.getString(AUTOLOGINGBN, "");
    }

    public void setWebPass(String WebPass) {
        mEditor.putString(WEBPASS, WebPass);
        mEditor.commit();
    }

    public String getWebPass() {
        return pref.getString(WEBPASS, "");
    }

    public void setLoginType(String LoginType) {
        mEditor.putString(LOGINTYPE, LoginType);
        mEditor.commit();
    }

    public String getLoginType() {
        return pref.getString(LOGINTYPE, "");
    }

    public void setIP(String IP) {
        // The parameter IP shadows the key constant, so this.IP is needed to reach the static key
        // "IP"; without it the value would be stored under a key equal to itself.
        mEditor.putString(this.IP, IP);
        mEditor.commit();
    }

    public String getIP() {
        return pref.getString(this.IP, "");
    }

    public void setBrowser(String Browser) {
        mEditor.putString(BROWSER, Browser);
        mEditor.commit();
    }

    public String getBrowser() {
        return pref.getString(BROWSER, "");
    }
}
