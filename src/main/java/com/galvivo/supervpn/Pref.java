/*
 * Persists app settings (URLs, VPN credentials, stunnel options and toggles) in a private
 * SharedPreferences file named account_config, and reads them back with fixed defaults. Callers
 * usually reach it through getShareIns, which builds one shared instance from the application
 * context on first use, though the public constructor also allows separate instances. Every setter
 * opens a fresh editor, writes one key and commits synchronously, so the value is stored before
 * the setter returns. Getters read straight from the preferences object, so they see the latest
 * committed value.
 */
package com.galvivo.supervpn;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {

    /**
     * Backing store opened once in the constructor; every getter and setter goes through it.
     */
    private SharedPreferences mPreference;
    /**
     * Reassigned to a new editor by every setter before use, so it carries no pending changes
     * between calls.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Name of the single preferences file; every key below, custom ones included, lives in it, so
     * custom keys must not clash with these names.
     */
    private final String CONFIG_FILE_NAME = "account_config";
    private final String Account_Remember = "account_remember";
    private final String Server_Id = "server_id";
    private final String Service_uuid = "service_mUUID";

    private final String IMSI = "IMSI";
    private final String vpn_username = "vpn_username";
    private final String vpn_password = "vpn_password";

    private final String tweak_option = "tweak";

    private final String profileURL = "profileURL";
    private final String authURL = "authURL";
    private final String accountURL = "accountURL";

    /**
     * Returns an empty string when nothing has been stored; most string getters here use the same
     * empty default.
     */
    public String getprofileURL() { return mPreference.getString(profileURL,""); }
    public void setprofileURL(final String val) {
        mEditor = mPreference.edit();
        mEditor.putString(profileURL, val);

        mEditor.commit();
    }

    public String getVPNProfileName() { return mPreference.getString("vpnProfileName",""); }
    public void setVPNProfileName(final String val) {
        mEditor = mPreference.edit();
        mEditor.putString("vpnProfileName", val);

        mEditor.commit();
    }

    public String getauthURL() { return mPreference.getString(authURL,""); }
    public void setauthURL(final String val) {
        mEditor = mPreference.edit();
        mEditor.putString(authURL, val);

        mEditor.commit();
    }

    public String getaccountURL() { return mPreference.getString(accountURL,""); }
    public void setaccountURL(final String val) {
        mEditor = mPreference.edit();
        mEditor.putString(accountURL, val);

        mEditor.commit();
    }

    private static Pref ShareIns;
    /**
     * Lazily creates the instance from App.getAppContext() on the first call and hands back that
     * same object on later calls.
     */
    public static Pref getShareIns() {
        if( ShareIns == null) {
            ShareIns = new Pref(App.getAppContext());
        }
        return ShareIns;
    }

    public SharedPreferences getPreference() { return mPreference; }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public Pref(Context context) {
        mPreference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreference.edit();
    }

    public void setAccountRemember(boolean val) {
        mEditor = mPreference.edit();
        mEditor.putBoolean(Account_Remember, val);

        mEditor.commit();
    }

    public boolean isAccountRemember() {
        return mPreference.getBoolean(Account_Remember, false);
    }

    public void setTweak(int val) {
        mEditor = mPreference.edit();
        mEditor.putInt(tweak_option, val);

        mEditor.commit();
    }

    /**
     * Defaults to 0 when no tweak value has been saved.
     */
    public int getTweak() {
        return mPreference.getInt(tweak_option, 0);
    }

    public void setStunnelPort(String val) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_port", val);

        mEditor.commit();
    }

    /**
     * Unlike the other string getters, falls back to "443" rather than an empty string when no
     * port has been stored.
     */
    public String getStunnelPort() {
        return mPreference.getString("stunnel_port","443");
    }

    public void setStunnelPEMUrl(String val) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_pemUrl", val);

        mEditor.commit();
    }

    public String getStunnelPEMUrl() {
        return mPreference.getString("stunnel_pemUrl","");
    }

    public void setStunnelCiphers(String val) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_ciphers", val);

        mEditor.commit();
    }

    public String getStunnelCiphers() {
        return mPreference.getString("stunnel_ciphers","");
    }

    public void setStunnelCiphersuites(String val) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_ciphersuites", val);

        mEditor.commit();
    }

    public String getStunnelCiphersuites() {
        return mPreference.getString("stunnel_ciphersuites","");
    }

    public void setServiceUUID(String val) {
        mEditor = mPreference.edit();
        mEditor.putString(Service_uuid, val);

        mEditor.commit();
    }

    public String getServiceUUID() {
        return mPreference.getString(Service_uuid, "");
    }

    public void setIMSI(String val) {
        mEditor = mPreference.edit();
        mEditor.putString(IMSI, val);

        mEditor.commit();
    }

    public String getIMSI() {
        return mPreference.getString(IMSI, "");
    }

    public String getVPNUsername() { return mPreference.getString(vpn_username, ""); }
    public void setVPNUsername(String val) {
        mEditor = mPreference.edit();
        mEditor.putString(vpn_username, val);

        mEditor.commit();
    }

    public String getVPNPassword() { return mPreference.getString(vpn_password, ""); }
    public void setVPNPassword(String val) {
        mEditor = mPreference.edit();
        mEditor.putString(vpn_password, val);

        mEditor.commit();
    }

    /**
     * val is auto-unboxed for putBoolean, so passing null throws NullPointerException; the same
     * holds for the other Boolean and Long setters.
     */
    public void setScreenOff(Boolean val) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("screenoff", val);

        mEditor.commit();
    }
    public Boolean getScreenOff() { return mPreference.getBoolean("screenoff", false); }

    public void setNetChangeReconnect(Boolean val) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("netchangereconnect", val);

        mEditor.commit();
    }
    /**
     * Defaults to true, so reconnecting on network change stays on until turned off; the other
     * boolean toggles default to false.
     */
    public Boolean getNetChangeReconnect() { return mPreference.getBoolean("netchangereconnect", true); }

    public Boolean getProxyMode() { return mPreference.getBoolean("proxy_mode",false); }
    public void setProxyMode(Boolean val) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("proxy_mode", val);

        mEditor.commit();
    }

    public String getServerHostname() { return mPreference.getString("server_host",""); }
    public void setServerHostname(String val) {
        mEditor = mPreference.edit();
        mEditor.putString("server_host", val);

        mEditor.commit();
    }

    /**
     * Writes any key into the same file; reusing a key stored with another type, such as tweak (an
     * int), makes the matching typed getter throw ClassCastException later.
     */
    public void setCustomString(String key, String val) {
        mEditor = mPreference.edit();
        mEditor.putString(key, val);

        mEditor.commit();
    }
    public String getCustomString(String Key, String defaultValue) { return mPreference.getString(Key,defaultValue); }

    public void setCustomLong(String key, Long val) {
        mEditor = mPreference.edit();
        mEditor.putLong(key, val);

        mEditor.commit();
    }
    /**
     * defaultValue is unboxed for getLong, so it must not be null; a key stored as another type
     * throws ClassCastException.
     */
    public Long getCustomLong(String Key, Long defaultValue) { return mPreference.getLong(Key,defaultValue); }

    public void setCustomBool(String key, Boolean val) {
        mEditor = mPreference.edit();
        mEditor.putBoolean(key, val);

        mEditor.commit();
    }
    public Boolean getCustomBool(String Key, Boolean defaultValue) { return mPreference.getBoolean(Key,defaultValue); }

    /**
     * After removal, every getter for that key returns its default again, e.g. getStunnelPort
     * gives "443".
     */
    public void removeAKey(String key) {
        mEditor = mPreference.edit();
        mEditor.remove(key);
        mEditor.commit();
    }
}
