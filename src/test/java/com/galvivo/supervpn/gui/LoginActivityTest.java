/*
 * Covers LoginActivity against the Backend: the settings fetch at launch and its five-minute
 * hold-off, a successful login and each error message, the shortcut when a VPN connection is
 * saved, the phone-state permission paths, and the device-ID fallbacks.
 */
package com.galvivo.supervpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galvivo.supervpn.Host;
import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final Host host = new Host();

    private boolean shows(String text) throws Exception {
        // Waits up to 5 s for an exact error text, because the fetch and the account check finish
        // after the call that starts them returns.
        return host.idleUntil(() -> error().equals(text), 5000);
    }

    private String error() {
        return ((TextView) host.screen.findViewById(R.id.tvError)).getText().toString();
    }

    private void login(String username, String password) {
        ((TextView) host.screen.findViewById(R.id.edUsername)).setText(username);
        ((TextView) host.screen.findViewById(R.id.edPassword)).setText(password);
        host.screen.findViewById(R.id.btnConnect).performClick();
    }

    @Test
    public void startShowsVersionAndFetchesSettings() throws Exception {
        host.launch();
        assertTrue(shows("VPN Setting is fetched!"));
        assertEquals("Version: 1.1", ((TextView) host.screen.findViewById(R.id.tvVersion)).getText().toString());
        Pref pref = Pref.getShareIns();
        // The fetched settings carry the back end's own URLs, so the later auth and expiry
        // requests go to the same Backend.
        assertEquals(host.backend.url("/auth"), pref.getauthURL());
        assertEquals(host.backend.url("/expire"), pref.getaccountURL());
        assertEquals("vpnuser", pref.getCustomString("mainUsername", ""));
        assertTrue(pref.getCustomBool("HaveToDownloadPEM", false));
    }

    @Test
    public void settingsFetchFailsWithoutBackEndAndIsNotRepeatedWithinFiveMinutes() throws Exception {
        // An address with no back end makes the fetch fail.
        System.setProperty("remoteconfig.url", "http://127.0.0.1:1/remoteconfig");
        host.launch();
        assertTrue(shows("Could not get VPN Settings"));

        // The value is in seconds: a fetch 60 s ago falls inside the five-minute window, so the
        // relaunch shows no message and the auth URL stays empty.
        Pref.getShareIns().setCustomLong("lastFetchSetting", System.currentTimeMillis() / 1000 - 60);
        host.launch();
        host.follow(1000);
        assertEquals("", error());
        assertEquals("", Pref.getShareIns().getauthURL());
    }

    @Test
    public void loginOpensMainScreenAndSendsDeviceId() throws Exception {
        TelephonyManager phone = (TelephonyManager) Host.application().getSystemService(Context.TELEPHONY_SERVICE);
        // Host.login answers the permission request with yes, so this IMEI can be read and sent.
        shadowOf(phone).setImei("356938035643809");
        Activity main = host.login();
        assertTrue(main instanceof MainActivity);
        assertTrue(Pref.getShareIns().getCustomString("vpnData", "").contains("\"auth\":\"correct\""));
        assertEquals("356938035643809", Pref.getShareIns().getCustomString("IMEI", ""));
        // Checks the form order the Backend saw: username, imei, password, network.
        assertTrue(host.backend.lastAuthQuery.startsWith("username=demo&imei=356938035643809&password=demo123&network=0"));
    }

    @Test
    public void loginErrors() throws Exception {
        host.launch();
        host.answer(true);
        assertTrue(shows("VPN Setting is fetched!"));
        // The empty-field check happens before any request, so no wait is needed.
        login("", "");
        assertEquals("Please put Username!", error());
        login("demo", "wrong");
        assertTrue(shows("Wrong username or password"));
        // Here the auth request fails to connect; the empty URL that follows counts as missing
        // settings.
        Pref.getShareIns().setauthURL("http://127.0.0.1:1/auth");
        login("demo", "demo123");
        assertTrue(shows("Could not check your account!"));
        Pref.getShareIns().setauthURL("");
        login("demo", "demo123");
        assertTrue(shows("Wrong VPN Setting"));
        // No failure opens another activity.
        assertEquals(null, shadowOf(Host.application()).getNextStartedActivity());
    }

    @Test
    public void savedConnectionGoesStraightToMainScreen() throws Exception {
        Pref.getShareIns().setCustomBool("vpnConnected", true);
        // Built without launch so the saved flag is set before LoginActivity's onCreate runs;
        // follow(0) then picks up the MainActivity it started.
        Activity login = host.start(Host.application().getPackageManager()
                .getLaunchIntentForPackage(Host.application().getPackageName()));
        host.screen = login;
        assertTrue(host.follow(0) instanceof MainActivity);
        assertTrue(login.isFinishing());
    }

    @Test
    public void phoneStatePermissionDeniedAndRationale() throws Exception {
        host.launch();
        // Denying the phone-state request at launch produces the toast.
        host.answer(false);
        assertEquals("Permissions are denied", ShadowToast.getTextOfLatestToast());

        // With the rationale flag set, a login click shows the rationale string in an alert
        // dialog.
        shadowOf(Host.application().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, true);
        login("demo", "demo123");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(host.screen.getString(R.string.permission_read_phone_state_rationale), dialog.getMessage().toString());
    }

    @Test
    public void deviceIdFallsBackToAndroidIdThenWifiMac() {
        shadowOf(Host.application()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // No IMEI is set on the telephony shadow, so the permitted lookup falls back to
        // ANDROID_ID.
        Settings.Secure.putString(Host.application().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", LoginActivity.getDeviceIMEI());

        // getDeviceIMEI stores its result under IMEI, as the last assert shows; removing it here
        // makes the next call look again.
        Pref.getShareIns().removeAKey("IMEI");
        Settings.Secure.putString(Host.application().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        WifiManager wifi = (WifiManager) Host.application().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
        // With ANDROID_ID null, the Wi-Fi MAC is used with its colons removed: 02:11:22:33:44:55
        // becomes 021122334455.
        assertEquals("021122334455", LoginActivity.getDeviceIMEI());
        assertFalse(Pref.getShareIns().getCustomString("IMEI", "").isEmpty());
    }
}
