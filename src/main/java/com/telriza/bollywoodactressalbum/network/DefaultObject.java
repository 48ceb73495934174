/*
 * Builds the JSON request body sent with every API call. The constructor reads or fetches the
 * device values: the regid token, the default timezone ID, an auth key from resources, the app
 * version and the Android ID. The app, category and subcategory strings are fixed. Gson writes
 * every non-transient field and by default leaves out null ones. Callers then set action, page,
 * aid and the other request fields before handing the object to CreateService.
 */
package com.telriza.bollywoodactressalbum.network;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import java.util.TimeZone;

public final class DefaultObject {

    /**
     * Gson skips transient fields, so context and the preferences object never appear in the
     * request JSON.
     */
    private final transient Context context;
    /**
     * Gson writes these final constants into every request body.
     */
    private final String app = "bollywoodactressapp";
    private final String category = "Bollywood";
    private final String subcategory = "Actress";
    private final transient MySharedPreferences mySharedPreferences;
    private String regid;
    private final String timezone;
    private final String auth_key;
    private final String version;
    private String appid;
    /**
     * Set to true when getRegid or getAndroidId had to fetch and store a missing value, and sent
     * with the body.
     */
    private boolean isUpdate_regid;
    private String action;
    private String type;
    /**
     * A primitive int is always serialized, so page is sent as 0 when it was never set.
     */
    private int page;
    private String aid;
    private String pid;
    private String q;
    private String value;
    private String announcement_id;
    private String token;
    private String email;
    /**
     * This field is not transient, so the preference key name is also written into the JSON body.
     */
    private final String PROPERTY_REG_ID;
    private String title;
    private String titleid;
    private String account_id;

    public DefaultObject(Context context) {
        this.context = context;
        this.mySharedPreferences = MySharedPreferences.getInstance(this.context);
        // The preference key must be known before the stored regid is read
        this.PROPERTY_REG_ID = this.context.getResources().getString(R.string.regid);
        // mySharedPreferences must be assigned before this call, and getRegid may set
        // isUpdate_regid to true here.
        this.regid = this.getRegid();
        // Gives a zone ID such as Europe/London rather than an offset.
        this.timezone = this.getTimeZone();
        this.auth_key = this.context.getResources().getString(R.string.auth_key);
        // The version is captured once, so later preference changes do not affect this object.
        this.version = this.getAppVersion();
        this.appid = this.getAndroidId();
    }

    public final String getAccount_id() {
        return account_id;
    }

    public final void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final boolean isUpdate_regid() {
        return this.isUpdate_regid;
    }

    public final void setUpdate_regid(boolean isUpdate_regid) {
        this.isUpdate_regid = isUpdate_regid;
    }

    public final String getAction() {
        return this.action;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final int getPage() {
        return this.page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final String getAid() {
        return this.aid;
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPid() {
        return this.pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getAnnouncement_id() {
        return this.announcement_id;
    }

    public final void setAnnouncement_id(String announcement_id) {
        this.announcement_id = announcement_id;
    }

    public final String getQ() {
        return this.q;
    }

    public final void setQ(String q) {
        this.q = q;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitleid() {
        return titleid;
    }

    public final void setTitleid(String titleid) {
        this.titleid = titleid;
    }

    // Stored version if present, otherwise the installed versionCode
    public final String getAppVersion() {
        String version = "0";
        if (this.mySharedPreferences != null) {
            // The preferences getString may return null, and the next check turns that into "0".
            version = this.mySharedPreferences.getString("version");
        }
        if (version == null) {
            version = "0";
        }

        // A stored "0" is treated like a missing value: with no stored value and versionCode 34
        // the result is "34", while a stored "12" is returned as is.
        if (version.equals("0")) {
            try {
                // If the package lookup throws, the exception is swallowed and the result stays
                // "0".
                version = Integer.toString(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode);
            } catch (Exception e) {
            }
        }

        return version;
    }

    private final String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public final String getRegid() {
        String regid = null;
        // With no preferences object the method returns null and never asks Firebase for a token.
        if (this.mySharedPreferences != null) {
            regid = this.mySharedPreferences.getString(this.PROPERTY_REG_ID);
            if (regid == null || regid.length() == 0) {
                // A token is fetched only when the stored value is null or empty, and getToken may
                // itself return null before a token exists.
                regid = FirebaseInstanceId.getInstance().getToken();
                this.mySharedPreferences.add(this.PROPERTY_REG_ID, regid, "string");
                this.isUpdate_regid = true;
            }
        }

        return regid;
    }

    // Returns the Android ID, cached in preferences after the first lookup
    private final String getAndroidId() {
        String secureAndroidId = null;
        if (this.mySharedPreferences != null) {
            secureAndroidId = this.mySharedPreferences.getString("secure_android_id");
            if (secureAndroidId == null || secureAndroidId.length() == 0) {
                // The "android_id" key reads Settings.Secure.ANDROID_ID, and a freshly read ID
                // also sets isUpdate_regid to true.
                secureAndroidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                this.mySharedPreferences.add("secure_android_id", secureAndroidId, "string");
                this.isUpdate_regid = true;
            }
        }

        return secureAndroidId;
    }
}
