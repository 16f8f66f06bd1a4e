/*
 * Wraps a single SharedPreferences file behind a lazily created singleton with typed getters and
 * setters, grouped by the keys they share. setAppContext must run before any other accessor, since
 * each one reads mPrefs. Writes use apply(), so the value is visible to the next read at once
 * while the disk write happens in the background. Getters supply a default when a key is absent,
 * which is also what clearAll leaves behind.
 */
package com.obritor.obritor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session, kept in SharedPreferences: the signed-in ("C") and the
 * viewed ("V") user, the login, the account flags, the currency and the screens' choices.
 */
public class TMReference {

    private static TMReference sInstance;
    private SharedPreferences mPrefs;

    public static TMReference instance() {
        // Created on first use; until setAppContext is called it holds no preferences file.
        if (sInstance == null) {
            sInstance = new TMReference();
        }
        return sInstance;
    }

    private TMReference() {
    }

    public void setAppContext(Context context) {
        // Every call opens the same private file, so a later context only replaces the handle, not
        // the data.
        mPrefs = context.getSharedPreferences("obritor_reference", Context.MODE_PRIVATE);
    }

    /**
     * Each put opens its own editor for one key; the methods that change several keys together
     * build one edit instead.
     */
    private void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    private void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    private void put(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    // signed-in user
    public void saveCUserName(String name) { put("c_user_name", name); }
    public String getCUserName() { return mPrefs.getString("c_user_name", null); }
    public void saveCToken(String token) { put("c_token", token); }
    public String getCToken() { return mPrefs.getString("c_token", null); }
    public void saveCType(String type) { put("c_type", type); }
    public String getCType() { return mPrefs.getString("c_type", null); }
    public void saveCAdmin(boolean isAdmin) { put("c_admin", isAdmin); }
    public boolean getCAdmin() { return mPrefs.getBoolean("c_admin", false); }

    // viewed user
    public void saveVUserName(String name) { put("v_user_name", name); }
    public String getVUserName() { return mPrefs.getString("v_user_name", null); }
    public void saveVUserId(String id) { put("v_user_id", id); }
    public String getVUserId() { return mPrefs.getString("v_user_id", null); }
    public void saveVToken(String token) { put("v_token", token); }
    public String getVToken() { return mPrefs.getString("v_token", null); }
    public void saveVType(String type) { put("v_type", type); }
    public String getVType() { return mPrefs.getString("v_type", null); }
    public void saveVAdmin(boolean isAdmin) { put("v_admin", isAdmin); }
    public boolean getVAdmin() { return mPrefs.getBoolean("v_admin", false); }

    // login
    public void saveLoginEmail(String email) { put("login_email", email); }
    /**
     * The login values default to an empty string rather than null, so RefreshTokenUtil can pass
     * them on even when nothing is stored.
     */
    public String getLoginEmail() { return mPrefs.getString("login_email", ""); }
    public void saveLoginPwd(String pwd) { put("login_pwd", pwd); }
    public String getLoginPwd() { return mPrefs.getString("login_pwd", ""); }

    /**
     * The time of the last successful sign-in; -1 when there is nothing to resume.
     */
    public void saveLoginTime(long time) { put("login_time", time); }
    /**
     * The same -1 is what resetLoginTime writes, so a reset time and a never-saved time read
     * alike.
     */
    public long getLoginTime() { return mPrefs.getLong("login_time", -1); }
    public void resetLoginTime() { put("login_time", -1L); }
    public void resetAPICallTime() { put("api_call_time", -1L); }

    // account flags
    public void setIsReadOnly(boolean isReadOnly) { put("read_only", isReadOnly); }
    /**
     * Read-only defaults to true, which a new SwipeHorizontalView reads as its starting flag, so
     * rows stay without an action until a stored false says otherwise.
     */
    public boolean isReadOnly() { return mPrefs.getBoolean("read_only", true); }
    public void setIsRuled(boolean isRuled) { put("ruled", isRuled); }
    public boolean isRuled() { return mPrefs.getBoolean("ruled", false); }
    public void setIsManaged(boolean isManaged) { put("managed", isManaged); }
    public boolean isManaged() { return mPrefs.getBoolean("managed", false); }
    public void setSwitchAccountable(boolean canSwitch) { put("switch_accountable", canSwitch); }
    public boolean canSwitchAccount() { return mPrefs.getBoolean("switch_accountable", false); }
    public void saveSwitchAccount(boolean isSwitchAccount) { put("switch_account", isSwitchAccount); }
    public boolean isSwitchAccount() { return mPrefs.getBoolean("switch_account", false); }

    /**
     * Each sign-in starts read-only and without role, managed or switch flags, so that the sign-in
     * calls decide them again.
     */
    public void resetStatus() {
        // The four keys change in one edit; switch_account, the login and the tokens are left as
        // they are.
        mPrefs.edit().putBoolean("read_only", true).putBoolean("ruled", false)
                .putBoolean("managed", false).putBoolean("switch_accountable", false).apply();
    }

    public void clearAll() {
        // Removes every key, login and screen choices included; afterwards each getter returns its
        // default, e.g. getCurrency gives "$" and isReadOnly true.
        mPrefs.edit().clear().apply();
    }

    // currency: the signed-in user's, and the one in force (the viewed account's)
    public void saveCurrency(String currency) {
        // Both keys get the same value so resetCurrency can return to it: saveCurrency("€") sets
        // both, updateCurrency("£") changes only the one in force, and resetCurrency puts "€"
        // back.
        mPrefs.edit().putString("own_currency", currency).putString("currency", currency).apply();
    }

    public void updateCurrency(String currency) { put("currency", currency); }

    /**
     * Without a saved own currency, the one in force falls back to "$".
     */
    public void resetCurrency() { put("currency", mPrefs.getString("own_currency", "$")); }

    public String getCurrency() { return mPrefs.getString("currency", "$"); }

    // screens
    public void saveCalendarIndex(int index) { put("calendar_index", index); }
    public int calendarIndex() { return mPrefs.getInt("calendar_index", 0); }
    public void saveFirstIndex(int index) { put("first_index", index); }
    /**
     * With nothing saved, the four slots read 4, 3, 1 and 5, so each starts with a different
     * value.
     */
    public int firstIndex() { return mPrefs.getInt("first_index", 4); }
    public void saveSecondIndex(int index) { put("second_index", index); }
    public int secondIndex() { return mPrefs.getInt("second_index", 3); }
    public void saveThirdIndex(int index) { put("third_index", index); }
    public int thirdIndex() { return mPrefs.getInt("third_index", 1); }
    public void saveFourthIndex(int index) { put("fourth_index", index); }
    public int fourthIndex() { return mPrefs.getInt("fourth_index", 5); }
    public void setIsSortAsc(boolean asc) { put("sort_asc", asc); }
    public boolean isSortAsc() { return mPrefs.getBoolean("sort_asc", false); }
    public void setIsSortByName(boolean byName) { put("sort_by_name", byName); }
    public boolean isSortByName() { return mPrefs.getBoolean("sort_by_name", false); }
    public void saveUpdatedVersionName(String name) { put("updated_version_name", name); }
    public String getUpdatedVersionName() { return mPrefs.getString("updated_version_name", ""); }
}
