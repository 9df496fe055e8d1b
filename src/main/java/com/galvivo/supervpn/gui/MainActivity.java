/*
 * Main screen after login: it parses a server list from JSON kept in preferences into a spinner,
 * and on Connect picks a random server, stores its host and the saved credentials, and starts a
 * local tunnel service. A broadcast from that service with state 1 starts the VPN through
 * AppStartVPN, and any other state resets the buttons. Status strings from the VPN base class set
 * the buttons and status text on the UI thread. A Handler loop every 2 seconds and a Timer every
 * 10 seconds both return to the login screen once more than 86400 seconds have passed since times
 * stored in onCreate. The receiver registered in StartTunnel is released by stopStunnelService or
 * onDestroy.
 */
package com.galvivo.supervpn.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.R;
import com.galvivo.supervpn.network.HttpApi;
import com.galvivo.supervpn.serverList;
import com.galvivo.supervpn.service.StunnelIntentService;
import com.galvivo.supervpn.service.StunnelProcessManager;
import com.galvivo.supervpn.vpn.OpenVPNActivity;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mHostname, mUsername and mPassword are not declared here and come from OpenVPNActivity; the
 * Connect button fills them before StartTunnel, so they are ready when the tunnel broadcast leads
 * to AppStartVPN.
 */
public class MainActivity extends OpenVPNActivity{

	public static final String CHANNEL_ID = "NOTIFY_CHANNEL_1";
	static final int PERMISSIONS_REQUEST_PHONE_STATE = 1;
	static final int REQUESTCODE_PERMISSION = 2;
	private Timer myTimer;
	private Handler handler;
	private RequestQueue queue;
	CheckBox chkRememberme = null;
	Button btnConnect = null;
	Button btnDisconnect = null;
	Button btnConnecting = null;
	TextView txtVpnStatus = null;
	boolean bConnected = false;
	EditText edUsername = null;
	private Spinner tweak = null;
	ImageView exitApp = null;
	TextView durationTv = null;
	TextView lastPacketReceiveTv = null;
	TextView byteInTv = null;
	TextView byteOutTv = null;
	TextView tvIP = null;
	LinearLayout connectionStatus = null;
	TextView tvExpired = null;

	private boolean bContinue = true;
	private boolean bConfigOK = false;
	private String mIMEI = "";

	/**
	 * Below Android M permissions are granted at install time, so the method returns true there
	 * without asking.
	 */
	private boolean hasPermission(String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only the server spinner is toggled; the buttons are switched by visibility in status
	 * instead.
	 */
	void EnableControls(Boolean bState)
	{
		tweak.setEnabled(bState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);

		// Stored in seconds on every creation, so the 24-hour window starts again whenever the
		// activity is recreated.
		Pref.getShareIns().setCustomLong("LoggedTime",System.currentTimeMillis()/1000);
		handler = new Handler();
		final Runnable runnableCode = new Runnable() {
			@Override
			public void run() {
				long unixTime = System.currentTimeMillis()/1000;
				long loggedTime =Pref.getShareIns().getCustomLong("LoggedTime",0L);
				long secondsSinceLogin = unixTime - loggedTime;
				// The runnable reposts itself before the check, so it keeps running every 2
				// seconds until the exit click or onDestroy removes it.
				handler.postDelayed(this, 2000);

				// Example: logged at 1000 and now 87401 gives 86401, which is over 86400, so the
				// user is logged out.
				if (secondsSinceLogin > 86400) { //logout every 24 hours
					// Runs the exit button's own listener, which removes this runnable, goes to
					// LoginActivity and finishes.
					exitApp.callOnClick();
				}
			}
		};
		handler.post(runnableCode);

		txtVpnStatus = findViewById(R.id.txtVpnStatus);
		durationTv = findViewById(R.id.durationTv);
		byteInTv = findViewById(R.id.byteInTv);
		byteOutTv = findViewById(R.id.byteOutTv);
		connectionStatus = findViewById(R.id.connectionStatus);
		txtVpnStatus.setText("");

		edUsername = findViewById(R.id.edUsername);
		tweak = findViewById(R.id.tweak);
		tvExpired = findViewById(R.id.tvExpired);
		txtVpnStatus.setText("");
		exitApp = findViewById(R.id.exitApp);
		exitApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when the connected flag is set are the tunnel stopped and the flag cleared;
				// both branches stop the 2-second loop before leaving.
				if (Pref.getShareIns().getCustomBool("vpnConnected", false) == true) {
					//vpnConnected == true
					handler.removeCallbacks(runnableCode);
					StopTunnel();
					Pref.getShareIns().setCustomBool("vpnConnected", false);
					startActivity(new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class));
					finish();
				} else {
					//vpnConnected == false
					handler.removeCallbacks(runnableCode);
					startActivity(new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class));
					finish();
				}
			}
		});
		//json vpnServers
		String vpnServer = Pref.getShareIns().getCustomString("vpnData", "");
		final ArrayList<serverList> vpnLoc = new ArrayList<serverList>();
		try {
			JSONObject jsonObj = new JSONObject(vpnServer);
			JSONArray vpnData = jsonObj.getJSONArray("servers");
			if (vpnData.length() > 0 ){
				for (int i = 0; i < vpnData.length(); i ++){
					JSONObject c = vpnData.getJSONObject(i);
					String location = c.getString("location");
					String ip = c.getString("ip");
					String icon = c.getString("icon");
					String id = c.getString("id");
					vpnLoc.add(new serverList(id ,location, ip, icon));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//Spinner adapter
		ArrayAdapter<serverList> adapter = new ArrayAdapter<serverList>(this, android.R.layout.simple_spinner_dropdown_item, vpnLoc);
		tweak.setAdapter(adapter);
		tweak.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				serverList selectedHost = (serverList) parent.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		btnConnect = findViewById(R.id.btnConnect);
		btnDisconnect = findViewById(R.id.btnDisconnect);
		btnConnecting = findViewById(R.id.btnConnecting);

		//getDate
		GetAccountInfoTask task = new GetAccountInfoTask();
		// The account lookup runs off the UI thread and its result is shown in onPostExecute.
		task.execute();

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier session first; stopStunnelService throws if the receiver is
				// not registered, and that exception is ignored here.
				StopTunnel();
				try
				{
					stopStunnelService();
				}
				catch (Exception er)
				{
				}
				// With no servers parsed there is nothing to connect to, and nextInt needs a positive bound.
				if (vpnLoc.isEmpty()) {
					return;
				}
				// Example: with 3 servers nextInt(3) returns 0, 1 or 2, so each server is equally
				// likely.
				int n = new Random().nextInt(vpnLoc.size());
				Pref.getShareIns().setServerHostname(vpnLoc.get(n).getIp());
				bConnected = true; //set vpnConnected == true
				Pref.getShareIns().setCustomBool("vpnConnected",true);
				// The host is read back from preferences, and the credentials come from the
				// mainUsername and mainPassword keys, empty when absent.
				mHostname = Pref.getShareIns().getServerHostname();
				mUsername= Pref.getShareIns().getCustomString("mainUsername","");
				mPassword = Pref.getShareIns().getCustomString("mainPassword","");
				// The VPN itself is not started here; it waits for the tunnel service's state
				// broadcast.
				StartTunnel();
			}
		});
		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StopTunnel();
			}
		});
		// A separate start time from LoggedTime; the timer first runs at once, then every 10
		// seconds.
		Pref.getShareIns().setCustomLong("startTime",System.currentTimeMillis()/1000);
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				if(returnToLoginAfterADay()){
					// Cancelling the task after the switch to login keeps it from starting
					// LoginActivity again.
					this.cancel();
				}
			}
		}, 0, 10*1000);
		Init();
	}
	private Boolean returnToLoginAfterADay()
	{
		long unixTime = System.currentTimeMillis()/1000 ;
		// Defaulting to now gives 0 seconds when the key is missing, so the method returns false.
		long startTime = Pref.getShareIns().getCustomLong("startTime",unixTime);
		long secondsSinceStart =  unixTime - startTime;
		if (secondsSinceStart > 86400){
			startActivity(new Intent(getApplicationContext(),LoginActivity.class));
			finish();
			return true;
		}
		return false;
	}
	/**
	 * Every status first shows the raw string and clears bConnected; the known strings then post a
	 * second runnable that runs after it and sets the final text and buttons, while unknown
	 * strings leave the raw text shown.
	 */
	@Override
	public void status(String s)
	{
		super.status(s);
		Log.e("TEST",s);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				txtVpnStatus.setText(s);
				bConnected = false;
			}
		});

		// "connect" is treated as the idle state: Disconnected text, Connect button shown, spinner
		// enabled.
		if (s.equals("connect")){

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					EnableControls(true);
					txtVpnStatus.setText("Disconnected");
					btnConnect.setVisibility(View.VISIBLE);
					btnDisconnect.setVisibility(View.GONE);
					btnConnecting.setVisibility(View.GONE);
					getIP();
					connectionStatus.setVisibility(View.GONE);
				}
			});
		}
		else if(s.equals("Connecting ...")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnConnect.setVisibility(View.GONE);
					btnDisconnect.setVisibility(View.GONE);
					btnConnecting.setVisibility(View.VISIBLE);
					EnableControls(false);
				}
			});
		}
		else if (s.equals("connected")) {
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set again because the first runnable posted above cleared it.
						bConnected = true;
						btnConnect.setVisibility(View.GONE);
						btnDisconnect.setVisibility(View.VISIBLE);
						btnConnecting.setVisibility(View.GONE);
						txtVpnStatus.setText("Connected");
						EnableControls(false);
						connectionStatus.setVisibility(View.VISIBLE);
						getIP();
					}
				});
			}
		}
		else if(s.equals("auth")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtVpnStatus.setText("Authentication");
				}
			});
		}
		else if (s.equals("wait")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtVpnStatus.setText("Waiting for server connection");				}
			});
		}
		else if (s.equals("nonetwrok")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtVpnStatus.setText("Waiting for Internet");
				}
			});
		}
		else if (s.equals("reconnecting")){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtVpnStatus.setText("Reconnecting ...");
				}
			});
		}
		else if (s.equals("tryDifferentServer")){
		}
		else if (s.equals("loading")){
		}
		else if (s.equals("invalidDevice")){
		}
		else if (s.equals("authenticationCheck")){
		}

	}
	@Override
	public void updateConnectionStatus(final String dur, final String lastPacketRcv, final String bin, final String bout) {
		// Views are set directly here, so this assumes the caller is on the UI thread.
		super.updateConnectionStatus(dur, lastPacketRcv, bin, bout);
		durationTv.setText(dur);
		byteInTv.setText(bin);
		byteOutTv.setText(bout);
	}

	private BroadcastReceiver mEventFromSTunnelService = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mEventFromSTunnelService");

			if (intent != null) {
				// A missing extra reads as 0 and is handled as a stopped tunnel.
				int state = intent.getIntExtra("state", 0);
				// state 1: the tunnel is up, so the VPN can be started on top of it
				if (state == 1) {
					txtVpnStatus.setText("Setup VPN...");
					AppStartVPN();
				} else {
					txtVpnStatus.setText("Tunnel is stopped!");
					btnConnect.setVisibility(View.VISIBLE);
					btnDisconnect.setVisibility(View.GONE);
					bConnected = false;
					Pref.getShareIns().setCustomBool("vpnConnected", false);
				}
			}
		}
	};

	/**
	 * The config is written before the service starts, and the receiver is registered before the
	 * start so the first state broadcast is not missed.
	 */
	public void StartTunnel() {
		StunnelProcessManager.setupConfig(this);

		registerReceiver(mEventFromSTunnelService, new IntentFilter("com.galvivo.supervpn.service.EVENT_FROM_STUNNEL_SERVICES"));

		StunnelIntentService.start(getApplicationContext());
	}

	public void StopTunnel() {
		// Does nothing unless the VPN reports running, so the receiver stays registered if only
		// the tunnel is up, until onDestroy.
		if (isRunning() ) {

			txtVpnStatus.setText("Stopping tunnel...");
			btnConnect.setText("Disconnecting");
			stopVpn();

			stopStunnelService();
			btnConnect.setText("Connect");
			bConnected = false;
			Pref.getShareIns().setCustomBool("vpnConnected",false);
			EnableControls(true);
		}

	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
	 * which is why the Connect button wraps this call.
	 */
	private void  stopStunnelService()
	{
		unregisterReceiver(mEventFromSTunnelService);
		stopService(new Intent(this, StunnelIntentService.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		StunnelIntentService.checkStatus(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the 24-hour checks, the receiver and the IP lookups, so none keeps this activity alive.
		handler.removeCallbacksAndMessages(null);
		myTimer.cancel();
		try {
			// The receiver may already be unregistered, in which case the exception is ignored.
			unregisterReceiver(mEventFromSTunnelService);
		} catch (IllegalArgumentException notRegistered) {
		}
		if (queue != null) {
			queue.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// As task root, Back sends the user to the home screen instead of finishing, so the
			// activity and its connection stay alive.
			if (isTaskRoot()) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				return true;
			}
		}

		// Other keys, and Back below the task root, get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	public void getIP(){
		// Instantiate the RequestQueue once; onDestroy stops it.
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}
		String url ="https://api.service.example/ip.php?format=json";

		// Request a JSON response from the provided URL.
		JsonObjectRequest ipRequest = new JsonObjectRequest(Request.Method.GET, url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String ip1 = response.getString("ip");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}
		);
		// Add the request to the RequestQueue.
		queue.add(ipRequest);
	}

	/**
	 * The inner class holds the activity until the task ends, which the lint warning points at.
	 */
	@SuppressLint("StaticFieldLeak")
	private class GetAccountInfoTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Example: username "a b&c" is encoded to "a%20b%26c", so the ampersand cannot start a
			// new query parameter.
			String strURL = Pref.getShareIns().getaccountURL() + "?username=" + Uri.encode(Pref.getShareIns().getCustomString("username",""));
			// The username is encoded above, so its reserved characters stay inside its value; this
			// escapes the spaces left in the account URL.
			strURL = strURL.replace(" ","%20");
			return HttpApi.sendRequestGet(strURL);
		}
		@Override
		protected void onPostExecute(String str) {
			// An empty reply from the request is shown as "Undefined" rather than a blank label.
			if (str.isEmpty())
			{
				tvExpired.setText("Undefined");
			}
			else
			{
				tvExpired.setText(str);
			}
		}
	}
}
