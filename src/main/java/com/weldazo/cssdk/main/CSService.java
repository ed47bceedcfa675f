/*
 * Runs the customer-service SDK as a background service driven by command intents. onCreate sets
 * up the shared managers, marks the session active and starts listening for connectivity changes,
 * and onStartCommand dispatches on the intent action. ACTION_INIT must come first: it stores the
 * user name, opens the per-user database, reloads the chat client and, for a non-empty name,
 * launches the session; only then do the login, logout, bind, cancel and start actions take
 * effect. The static fields initialized, username and bindAccount are shared by the command
 * handler, the network receiver and startChat, and outlive a single service instance.
 */
package com.weldazo.cssdk.main;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import com.weldazo.app.net.upload.download.BindAccountRequest;
import com.weldazo.app.net.upload.download.GetBindAccountRequest;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.cs.core.ChatClient;
import com.weldazo.cs.core.ConfigManager;
import com.weldazo.cs.core.CSLauncher;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.NetworkUtil;
import com.weldazo.image.util.StoragePaths;
import com.weldazo.voice.callback.AppConfig;
import com.weldazo.voice.callback.SessionState;
import com.weldazo.cssdk.ui.CSEnterButton;
import com.weldazo.cssdk.ui.ClientChatActivity;

public class CSService extends Service {
	/**
	 * Set true only after ACTION_INIT has opened the database and reloaded the chat client;
	 * cleared at the start of each init and in onDestroy.
	 */
	private static boolean initialized = false;
	public static boolean toBeBind = false;
	private static final String TAG = CSService.class.getSimpleName();
	/**
	 * Last user name passed to ACTION_INIT, written by isSameAccount; startChat and the network
	 * receiver read it to decide whether to relaunch.
	 */
	public static String username;
	public static Handler handler = new Handler();
	public static String bindAccount = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// 在Service第一次被创建时初始化Manager
		ConfigManager.getInstance().init(CSService.this);
		ChatClient.getInstance();
		StoragePaths.init(this);
		CSLauncher.init(this);

		SessionState.getInstance().setActive(true);
		setForeground(true);

		networkReceiver = new NetworkChangeReceiver();
		IntentFilter filter = new IntentFilter();
		// The same action string that NetworkChangeReceiver checks against
		// ConnectivityManager.CONNECTIVITY_ACTION; the receiver is unregistered in onDestroy.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Overwritten by every non-null intent, so startChat forwards the origin of the most
		// recent command, which is null if that intent carried none.
		originTag = intent.getStringExtra("originAdd");

		String action = intent.getAction();
		// Login, logout, bind, cancel-login and start fall through and do nothing until an
		// ACTION_INIT has succeeded; init and the pop-entry actions are handled at any time.
		if (initialized && ACTION_LOGIN.equalsIgnoreCase(action)) {
			String username = intent.getExtras().getString("CS_USER_NAME");

			try {
				ConfigManager.getInstance().login(username);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (initialized && ACTION_LOGOUT.equalsIgnoreCase(action)) {

			ConfigManager.getInstance().logout();

		} else if (initialized && ACTION_BIND_ACCOUNT.equalsIgnoreCase(action)) {
			// toBeBind stays true until a bind request succeeds; if offline, it remains
			// pending.
			toBeBind = true;
			bindAccount = intent.getExtras().getString("CS_BIND_ACCOUNT", "");
			if (ChatClient.getInstance().isOnline()) {
				// The server's bound account is fetched first, and a bind request is sent only
				// when it differs from bindAccount; when the server already holds the same account
				// nothing is sent.
				GetBindAccountRequest getBindAccountCommand = new GetBindAccountRequest() {
					@Override
					public void onSuccess(int statusCode) {
						String serviceBindAccount = getBindAccount();
						if (!CSService.bindAccount.equals(serviceBindAccount)) {
							BindAccountRequest bindAccountCommand = new BindAccountRequest() {
								@Override
								public void onSuccess(int statusCode) {
									super.onSuccess(statusCode);
									CSService.toBeBind = false;
									Logger.debug("", "bind sucess");
								}
							};
							bindAccountCommand.bindAccount(CSService.bindAccount);
							bindAccountCommand.execute();
						}
					}
				};
				getBindAccountCommand.execute();
			} else {
				Logger.debug("", "off line");
			}
		} else if (initialized && ACTION_CANCEL_LOGIN.equalsIgnoreCase(action)) {
			ConfigManager.getInstance().cancelLogin();
			// One second after cancelling, the session is started again with the name ACTION_INIT
			// saved in the cssdkcfg preferences, or an empty name if none was saved.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SharedPreferences sh = getSharedPreferences("cssdkcfg", MODE_PRIVATE);
					CSLauncher.start(CSService.this, sh.getString("username", ""));
				}
			}, 1000);
		} else if (ACTION_INIT.equalsIgnoreCase(action)) {
			// Cleared first so that gated commands arriving while the database is reopened, or
			// after a failed init, are ignored.
			initialized = false;
			Bundle bundle = intent.getExtras();

			String username = bundle.getString("CS_USER_NAME");
			bindAccount = bundle.getString("CS_USER_NAME");
			SharedPreferences sh = getSharedPreferences("cssdkcfg", MODE_PRIVATE);
			SharedPreferences.Editor ed = sh.edit();
			ed.putString("username", username);
			ed.commit();

			// isSameAccount runs before the empty check, so the static username is replaced even
			// by an empty name. Example: old name a and new name b opens b's database and
			// restarts; new name a takes the else branch and starts without a restart.
			if (!isSameAccount(username) && !TextUtils.isEmpty(username)) {

				try {
					DatabaseManager.getInstance().open(this, AppConfig.DATABASE_NAME, username);
					ChatClient.getInstance().reload();

				} catch (Exception e) {
					// A failure to open the database or reload returns here with initialized still
					// false.
					return super.onStartCommand(intent, flags, startId);
				}
				initialized = true;

				CSLauncher.restart(this);

				Logger.info(TAG, "账号改变");
			} else {
				// Reached also when the new name is empty; here empty names abort.
				if (TextUtils.isEmpty(username)) {
					Logger.error("", "username is empty");
					return super.onStartCommand(intent, flags, startId);
				}

				DatabaseManager.getInstance().open(this, AppConfig.DATABASE_NAME, username);
				ChatClient.getInstance().reload();

				initialized = true;

				CSLauncher.start(this, username);
			}
		} else if (initialized && ACTION_START.equalsIgnoreCase(action)) {
			startChat();
		} else if (ACTION_SHOW_POP_ENTER.equalsIgnoreCase(action)) {
			CSEnterButton.getInstance(getApplicationContext()).showQPlusButton();
		} else if (ACTION_HIDE_POP_ENTER.equalsIgnoreCase(action)) {
			CSEnterButton.getInstance(getApplicationContext()).hideQPlusButton();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Connectivity is checked before initialization: offline shows a dialog, online but
	 * uninitialized only logs, otherwise the chat screen opens.
	 */
	private void startChat() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			if (initialized) {
				Intent chatIntent = new Intent(this, ClientChatActivity.class);
				// NEW_TASK is required to start an activity from a service context; SINGLE_TOP
				// reuses the chat screen if it is already on top.
				chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				chatIntent.putExtra("CS_USER_NAME", CSService.username);
				chatIntent.putExtra("Origin_Tag", originTag);
				this.startActivity(chatIntent);
			} else {
				Logger.error("", "没有在startCS之前调用init");
			}
		} else {
			showNetworkDialog();
		}
	}

	private void showNetworkDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("请先连接网络").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		// A service has no activity window, so the dialog is shown as a system alert window, which
		// needs the overlay permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * Returns true only when the new name is non-empty and equals the old one; a null old name
	 * makes equals throw, which is caught and counts as different. In every case newName becomes
	 * the current username.
	 */
	private boolean isSameAccount(String newName) {
		boolean ret = false;
		String oldName = username;
		try {
			if (!TextUtils.isEmpty(newName)) {
				ret = oldName.equals(newName);
			}
		} catch (Exception e) {

		}
		username = newName;

		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "release service");
		SessionState.getInstance().setActive(false);

		ConfigManager.getInstance().logout();
		unregisterReceiver(networkReceiver);
		// A new service instance must receive ACTION_INIT again, while the static username keeps
		// its value.
		initialized = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private NetworkChangeReceiver networkReceiver;

	class NetworkChangeReceiver extends BroadcastReceiver {
		private String lastNetworkName;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				Logger.info("mark", "网络状态已经改变");
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				String currentUser = username;
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					Logger.info("mark", "当前网络名称：" + name);
					// Concatenation turns a null type name into a non-null string, so
					// equalsIgnoreCase is never called on null.
					String curNet = "" + name;
					// lastNetworkName starts null and is reset to null when the network drops, so
					// the first available network afterwards counts as a change. On a change,
					// session state 1 triggers a start and state 3 a restart; on an unchanged
					// network only state 1 triggers a start; an empty user name triggers nothing.
					if (!curNet.equalsIgnoreCase(lastNetworkName)) {

						synchronized (SessionState.getInstance()) {

							if (!TextUtils.isEmpty(currentUser) && SessionState.state == 1) {
								CSLauncher.start(context, currentUser);
							} else if (!TextUtils.isEmpty(currentUser) && SessionState.state == 3) {
								CSLauncher.restart(context);
							}
						}

					} else {

						synchronized (SessionState.getInstance()) {
							if (!TextUtils.isEmpty(currentUser) && SessionState.state == 1) {
								CSLauncher.start(context, currentUser);
							}
						}
					}

					lastNetworkName = curNet;
				} else {
					Logger.info("mark", "没有可用网络");

					lastNetworkName = null;
				}
			}

		}
	}

	/**
	 * Matched ignoring case in onStartCommand.
	 */
	public static String ACTION_INIT = "command_init", ACTION_START = "command_start", ACTION_SHOW_POP_ENTER = "command_show_pop_enter", ACTION_HIDE_POP_ENTER = "command_hide_pop_enter";

	public static String EXTRA_RESULT = "extra_result";

	public static String ACTION_LOGIN = "command_login", ACTION_CANCEL_LOGIN = "command_cancel_login", ACTION_LOGOUT = "command_login_out";

	public static String ACTION_BIND_ACCOUNT = "command_bind_account";
	private String originTag;
}
