/*
 * Drives the VPN client's login screen. It pulls a JSON VPN configuration from Firebase Remote
 * Config into the shared Pref store, reads a device identifier into mIMEI, and checks the typed
 * account against the auth URL from that configuration before opening MainActivity. fetchSetting
 * is asynchronous and sets bConfigOK; the Login button calls checkAuth only once bConfigOK is
 * true, so a first tap may only start a fetch. checkAuth reads the account back from Pref rather
 * than from the fields, so the click handler must save it to Pref first.
 */
package com.galvivo.supervpn.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.android.volley.RequestQueue;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galvivo.supervpn.App;
import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.R;
import com.galvivo.supervpn.service.StunnelIntentService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all login state in fields. Callbacks from Firebase and Volley update tvError and
 * btnConnect on the main thread as progress and status output.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Result of the last loadIMEI call. While it is false the Login click stops before any config
     * or account check.
     */
    private boolean bContinue=true;
    public static final String CHANNEL_ID = "NOTIFY_CHANNEL_1";
    static final int PERMISSIONS_REQUEST_PHONE_STATE = 1;
    static final int REQUESTCODE_PERMISSION = 2;
    /**
     * Becomes true when fetchSetting finds recent cached settings or parses the remote JSON.
     * Nothing in this class sets it back to false, so one success opens the account check for the
     * rest of the activity's life.
     */
    private boolean bConfigOK=false;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Created lazily by checkAuth and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    boolean bConnected = false;
    /**
     * Starts empty, and the empty checks before loadIMEI rely on that. Once filled, it is appended
     * to every auth request.
     */
    private String mIMEI = "";

    EditText edUsername = null;
    EditText edPassword = null;
    Spinner tweak = null;
    TextView tvError = null;
    Button btnConnect = null;

    /**
     * Before API 23 permissions are granted at install time, so this returns true without asking.
     */
    private boolean hasPermission(String permission) {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects the runtime permissions that are missing (only READ_PHONE_STATE here) and requests
     * them under REQUESTCODE_PERMISSION. It returns whether a request was started, and the outcome
     * arrives later in onRequestPermissionsResult.
     */
    private boolean regPers() {
        boolean bRequestPer = false;
        List<String> lstPer = new ArrayList<String>();
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            lstPer.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            bRequestPer = lstPer.size() > 0;
            if (bRequestPer) {
                // requestPermissions takes a String array, so the list is copied element by
                // element.
                String[] permissions = new String[lstPer.size()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = lstPer.get(i);
                }
                requestPermissions(permissions, REQUESTCODE_PERMISSION);
            }
        }
        return bRequestPer;
    }

    /**
     * Toggles only the input fields; btnConnect keeps its state.
     */
    void EnableControls(Boolean action)
    {
        edUsername.setEnabled(action);
        edPassword.setEnabled(action);
        tweak.setEnabled(action);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        // A stored connected flag skips login and goes straight to MainActivity. finish() only
        // schedules the close, so the rest of onCreate still runs.
        if (Pref.getShareIns().getCustomBool("vpnConnected", false)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }

        // The permission dialog is asynchronous, so loadIMEI further down may still find the
        // permission missing on first launch.
        regPers();

        // Get Version of App
        TextView tvAppVersion = findViewById(R.id.tvVersion);
        try {
            PackageManager pm = App.getAppContext().getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(App.getAppContext().getPackageName(), 0);
            tvAppVersion.setText("Version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // tvError doubles as the status line for both the settings fetch and the account check.
        tvError = findViewById(R.id.tvError);
        tvError.setText("");

        // find all Controls
        edUsername = findViewById(R.id.edUsername);
        edPassword = findViewById(R.id.edPassword);
        tweak = findViewById(R.id.tweak);

        Pref.getShareIns().setAccountRemember(true);

        // Firebase
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Clears the locally active remote values before fetchSetting. If fetchSetting skips the
        // fetch as too recent, the previously saved Pref values are used instead.
        firebaseRemoteConfig.reset();
        fetchSetting();

        edUsername.setText(Pref.getShareIns().getCustomString("username", ""));
        edPassword.setText(Pref.getShareIns().getCustomString("password", ""));

        // The spinner position is saved by setTweak and later sent as the network parameter in
        // checkAuth.
        tweak.setSelection(Pref.getShareIns().getTweak());

        // get IMEI
        if (mIMEI.isEmpty()) {
            bContinue = loadIMEI();
        }

        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setText("Login");
        btnConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                firebaseRemoteConfig.reset();

                //Load IMEI
                if (mIMEI.isEmpty()) {
                    bContinue = loadIMEI();
                }
                // Without a loaded config, the tap only starts fetchSetting. Because the fetch
                // completes asynchronously, the button text returns to "Login" at once, and the
                // user taps again after "VPN Setting is fetched!" appears.
                if (bContinue) {

                    if (!bConfigOK) {
                        btnConnect.setText("Logining");
                        fetchSetting();
                        btnConnect.setText("Login");
                    } else if (bConfigOK) {
                        // After trim(), matches("") is true for an empty or whitespace-only entry,
                        // so both are rejected.
                        if (edUsername.getText().toString().trim().matches("")) {
                            tvError.setText("Please put Username!");
                        } else {
                            tvError.setText("Checking Account ...");
                            btnConnect.setText("Logining");

                            // The account goes to Pref before checkAuth runs, because checkAuth
                            // builds its URL from Pref and not from the fields.
                            Pref.getShareIns().setCustomString(
                                    "username", edUsername.getText().toString().trim());
                            tvError.setText("Checking Account ...");
                            btnConnect.setText("Logining");

                            Pref.getShareIns().setCustomString(
                                    "password", edPassword.getText().toString().trim());

                            Pref.getShareIns().setTweak(tweak.getSelectedItemPosition());

                            bConnected = true;
                            checkAuth();

                        }
                    }


                }


            }


        });
    }

    /**
     * Runs on every return to the screen. The 300-second window in fetchSetting keeps this from
     * refetching each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.reset();
        fetchSetting();

        StunnelIntentService.checkStatus(this);
    }

    /**
     * Stops the dispatcher threads of the queue that checkAuth created, once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since regPers asks for READ_PHONE_STATE alone under
        // this code. Denials under PERMISSIONS_REQUEST_PHONE_STATE show no toast.
        if (requestCode == REQUESTCODE_PERMISSION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permissions are denied", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when READ_PHONE_STATE is held or the device is older than API 23. Otherwise it
     * requests the permission, through a non-cancelable dialog when the system says a rationale is
     * due, and returns false; the grant arrives later through the activity's permission callback.
     */
    public static boolean checkPermissionPhoneState(final AppCompatActivity act, final int MY_PERMISSIONS) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_PHONE_STATE)) {
                    new AlertDialog.Builder(act)
                            .setTitle("Message")
                            .setMessage("This app need device id to manage, please accept this request!")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, (dialog, i) -> ActivityCompat.requestPermissions(act,
                                    new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS)).show();
                } else {
                    ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when the permission is missing, after asking for it. In the granted
     * branch, checkPermissionPhoneState already sees the permission and returns true, so
     * getDeviceIMEI runs.
     */
    public boolean loadIMEI() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

            if (ActivityCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestReadPhoneStatePermission();
                return false;
            } else {

                if (checkPermissionPhoneState(this, PERMISSIONS_REQUEST_PHONE_STATE)) {
                    mIMEI = getDeviceIMEI();
                    // An empty identifier is replaced by a fixed placeholder, so mIMEI becomes
                    // non-empty and the callers' empty checks do not retry.
                    if (mIMEI.isEmpty()) {
                        mIMEI = "00000000000000";
                    }
                }
            }


        }
        return true;
    }


    /**
     * Returns the identifier cached under Pref key "IMEI" when present. Otherwise it tries, in
     * order, the telephony IMEI or device ID, then ANDROID_ID, then the Wi-Fi MAC with colons
     * removed (for example "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"). Only a non-empty result is
     * cached.
     */
    public static String getDeviceIMEI() {
        String key = "IMEI";
        String sResult = Pref.getShareIns().getCustomString(key, "");
        if (sResult.isEmpty()) {
            TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && ActivityCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Any exception from the telephony calls, such as a SecurityException, is
                    // caught here, which leaves sResult empty so the fallbacks below still run.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On a two-slot phone the identifier of slot 0 is used.
                            if (tm.getPhoneCount() == 2) {
                                sResult = tm.getImei(0);
                            } else {
                                sResult = tm.getImei();
                            }
                        } else {
                            if (tm.getPhoneCount() == 2) {
                                sResult = tm.getDeviceId(0);
                            } else {
                                sResult = tm.getDeviceId();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sResult = tm.getDeviceId();
                }
            }
            try {
                if (sResult == null || sResult.length() == 0) {
                    sResult = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (sResult == null || sResult.length() == 0) {
                    // An exception here, for example from a null connection info, falls to the
                    // catch and leaves the earlier result.
                    WifiManager wimanager = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String macAddress = wimanager.getConnectionInfo().getMacAddress();
                    sResult = macAddress;
                    macAddress = macAddress.replace(":", "");
                    sResult = macAddress;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null or empty result is returned uncached, so the next call tries every source
            // again.
            if (sResult == null || sResult.isEmpty()) {
                return sResult;
            }
            Pref.getShareIns().setCustomString(key, sResult);
        }
        return sResult;
    }

    /**
     * Requests the {@link android.Manifest.permission#READ_PHONE_STATE} permission.
     * If the permission has been denied previously, a dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestReadPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {

            // The dialog cannot be cancelled, so its only exit is the positive button, which asks
            // for the permission again.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("Permission Request")
                    .setMessage(getString(R.string.permission_read_phone_state_rationale))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //re-request
                            ActivityCompat.requestPermissions(LoginActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    PERMISSIONS_REQUEST_PHONE_STATE);
                        }
                    })
                    .setIcon(R.drawable.logo)
                    .show();
        } else {

            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_PHONE_STATE);

        }
    }

    /**
     * Throttles remote fetches to one per 300 seconds, using "lastFetchSetting" in epoch seconds.
     * For example, a last fetch at 1000 s and a current time of 1250 s gives 250 ≤ 300, so no
     * fetch happens and bConfigOK is set at once. The default of 0 makes the first call ever
     * fetch.
     */
    private void fetchSetting(){

        long secondsSinceLastFetch = (System.currentTimeMillis() / 1000) - Pref.getShareIns().getCustomLong("lastFetchSetting", 0L);

        // refetch only when the last fetch is older than 5 minutes
        if (secondsSinceLastFetch > 300) {

            // Firebase
            tvError.setText("Fetching VPN Setting...");

            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            // set in-app default value;
            firebaseRemoteConfig.setDefaultsAsync(R.xml.default_map);

            firebaseRemoteConfig.reset();

            // fetch and active FirebaseRemoteConfig
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {

                            // Runs whether the fetch succeeded or failed. getString returns
                            // whichever value is active, and an empty string leads to the failure
                            // message below.
                            String vpnSetting = firebaseRemoteConfig.getString("vpnSetting");

                            tvError.setText("");

                            if (!vpnSetting.isEmpty()) {

                                try {
                                    // Every key must be present, or getString throws a
                                    // JSONException. Keys already written to Pref stay written,
                                    // while bConfigOK and the timestamp are left unchanged, so the
                                    // next call fetches again.
                                    JSONObject object = new JSONObject(vpnSetting);

                                    Pref.getShareIns().setVPNProfileName(object.getString("vpnProfile"));

                                    Pref.getShareIns().setauthURL((object.getString("authURL")));
                                    Pref.getShareIns().setaccountURL((object.getString("expireURL")));
                                    Pref.getShareIns().setVPNUsername(object.getString("vpnUsername"));
                                    Pref.getShareIns().setVPNPassword(object.getString("vpnPassword"));

                                    Pref.getShareIns().setStunnelPort(object.getString("stunnelPort"));

                                    String oldPEM = Pref.getShareIns().getStunnelPEMUrl();
                                    String newPEM = object.getString("pemURL");

                                    // Only a change in the PEM URL, ignoring case, raises
                                    // "HaveToDownloadPEM" and stores the new URL.
                                    if (!oldPEM.equalsIgnoreCase(newPEM)) {
                                        Pref.getShareIns().setCustomBool("HaveToDownloadPEM", true);
                                        Pref.getShareIns().setStunnelPEMUrl(newPEM);
                                    }

                                    Pref.getShareIns().setCustomString("mainUsername", object.getString("vpnUsername"));
                                    Pref.getShareIns().setCustomString("mainPassword", object.getString("vpnPassword"));

                                    bConfigOK = true;

                                    tvError.setText("VPN Setting is fetched!");
                                    btnConnect.setText("Login");

                                    // The timestamp is written only after a full parse, so only a
                                    // successful fetch starts the 300-second window.
                                    Pref.getShareIns().setCustomLong("lastFetchSetting", System.currentTimeMillis() / 1000);

                                } catch (JSONException e) {
                                    tvError.setText("Could not get VPN Settings");
                                    btnConnect.setText("Login");
                                    e.printStackTrace();
                                }

                            } else {
                                tvError.setText("Could not get VPN Settings");
                                btnConnect.setText("Login");
                            }

                        }
                    });
        } else{
            // Inside the window, the values saved by the last successful fetch are trusted.
            bConfigOK = true;
            tvError.setText("");
        }
    }

    // check account existed
    public void checkAuth() {
        // Username and password pass through Uri.encode, so "a b" becomes "a%20b". mIMEI and the
        // tweak index are appended unencoded. With an empty authURL the request fails, and both
        // handlers report "Wrong VPN Setting".
        String strCheckAccount = Pref.getShareIns().getauthURL() + "?username=" + Uri.encode(Pref.getShareIns().getCustomString("username", "")) + "&imei=" + mIMEI + "&password=" + Uri.encode(Pref.getShareIns().getCustomString("password", "")) + "&network=" + Pref.getShareIns().getTweak();

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // GET with no body. Volley delivers both callbacks on the main thread, so they can touch
        // the views directly.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, strCheckAccount, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String strCheckAccountResult = response.getString("auth");

                    // The full response is saved as "vpnData" before the result is judged, so
                    // rejected logins are stored as well.
                    Pref.getShareIns().setCustomString("vpnData", response.toString());

                    // Action Checking

                    if (strCheckAccountResult.matches("correct")) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();

                    } else {
                        tvError.setText(strCheckAccountResult);
                        btnConnect.setText("Login");

                    }

                } catch (JSONException e) {
                    // Reached when the response has no "auth" field.
                    if("".equals(Pref.getShareIns().getauthURL())){
                        tvError.setText("Wrong VPN Setting");
                    } else {
                        tvError.setText("Could not check your account!");
                    }
                    btnConnect.setText("Login");
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network, HTTP and response-parse failures, with the same messages as the
                // missing-field case.
                if("".equals(Pref.getShareIns().getauthURL())){
                    tvError.setText("Wrong VPN Setting");
                } else {
                    tvError.setText("Could not check your account!");
                }
                btnConnect.setText("Login");
                error.printStackTrace();
            }
        }));

    }
}
