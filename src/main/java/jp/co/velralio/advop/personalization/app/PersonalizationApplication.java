/*
 * Sets up the process when it starts. It asks for PersonalizationService to be started with an
 * internal boot action, then writes default values for any missing preference keys. It starts a
 * background handler thread and registers four broadcast receivers: one runs its callbacks on that
 * thread, and three run theirs on the main thread, two of them limited to senders holding a
 * permission. Last, onCreate sets the volatile mIsCreated flag, which waitCreateReady polls so
 * other threads can wait for setup to finish. getDevId returns the device's ANDROID_ID or throws.
 */
package jp.co.velralio.advop.personalization.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import jp.co.velralio.advop.personalization.R;
import jp.co.velralio.advop.personalization.common.Prefs;
import jp.co.velralio.advop.personalization.receiver.AplAclReceiver;
import jp.co.velralio.advop.personalization.receiver.CerStateReceiver;
import jp.co.velralio.advop.personalization.receiver.ConnectionStateReceiver;
import jp.co.velralio.advop.personalization.receiver.WimRequestReceiver;

/** 個人化アプリ内でのグローバルなアプリケーションクラス*/
public class PersonalizationApplication extends Application{
	private static final String TAG = "PS:AP:PAPP";

	public static final boolean IS_DEBUG = false;
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPref;

	/**
	 * The thread and its handler are created in onCreate and give CerStateReceiver a looper other
	 * than the main one.
	 */
	private HandlerThread mHandlerThread;
	private Handler mSubThreadHandler;

	// 別スレッドから参照されるのでvolatileを使う。
	private volatile boolean mIsCreated = false;

	//************************************************************************************************
	//
	//[ライフサイクル関連]
	//
	//************************************************************************************************

	@Override
	protected void attachBaseContext(Context base){
		Log.i(TAG, "attachBaseContext");
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate PersonalizationService booted. DEBUG_MODE? :" + IS_DEBUG);

		// Service起動
		Intent service_boot_intent = new Intent(this, PersonalizationService.class);
		service_boot_intent.setAction("jp.co.velralio.advop.personalization.INTERNAL_BOOT_SERVICE");
		// startService returns without waiting for the service to run, so the setup below carries
		// on at once.
		this.startService(service_boot_intent);

		// 設定の初期化
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// A single editor is kept and reused for every default written in actInitialize.
		mEditor = mPref.edit();
		actInitialize();

		// サブスレッドでブロードキャストを受け付ける
		mHandlerThread = new HandlerThread("subThread1");
		mHandlerThread.start();
		// The handler is bound to the new thread's looper, so receivers registered with it run
		// onReceive on that thread.
		mSubThreadHandler = new Handler(mHandlerThread.getLooper());

		// CER_STATE/CER_SETTING受信Receiver
		final IntentFilter cerstate_filter = new IntentFilter();
		cerstate_filter.addAction("jp.co.velralio.advop.auth.CER_STATE");
		cerstate_filter.addAction("jp.co.velralio.advop.auth.CER_SETTING");
		// No sender permission is required here, and this handler makes onReceive run on the
		// sub-thread.
		this.registerReceiver(new CerStateReceiver(), cerstate_filter, null, mSubThreadHandler);
		
		// CONNECT_STATE-アドレス接続、Panel起動、ネットワーク接続、コントローラ再起動
		final IntentFilter connection_state_filter = new IntentFilter();
		connection_state_filter.addAction("jp.co.velralio.isdk.sdkservice.system.SystemManager.NOTIFY_PANEL_BOOTED");
		connection_state_filter.addAction("jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookConnection.CONNECT_STATE");
		connection_state_filter.addAction("jp.co.velralio.isdk.sdkservice.system.SystemManager.NETWORK_CONNECTED");
		connection_state_filter.addAction("jp.co.velralio.advop.monitorservice.CONTROLLER_REBOOTED");
		connection_state_filter.addAction("jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO");
		// Senders must hold the named permission; a null handler means onReceive runs on the main
		// thread.
		this.registerReceiver(new ConnectionStateReceiver(), connection_state_filter, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);

		// EXT_USER_INFO_INTERNAL_EVENT受信Receiver
		final IntentFilter wim_request_filter = new IntentFilter();
		wim_request_filter.addAction("jp.co.velralio.isdk.sdkservice.system.AsyncUserInfoEvent.EXT_USER_INFO_INTERNAL_EVENT");
		// This receiver checks a different permission from the connection receiver and also runs
		// on the main thread.
		this.registerReceiver(new WimRequestReceiver(), wim_request_filter, "jp.co.velralio.isdk.sdkservice.common.SdkService.RICOH_APP_EVENT_PERMISSION", null);

		final IntentFilter authEnableFilter = new IntentFilter();
		authEnableFilter.addAction("jp.co.velralio.advop.auth.NOTIFY_ACL_SETTING_ENABLE");
		// Neither a sender permission nor a handler is given, so any sender is accepted and
		// onReceive runs on the main thread.
		this.registerReceiver(new AplAclReceiver(), authEnableFilter, null, null);

		// Application#onCreate()が完了したことを立てる
		mIsCreated = true;
	}
	/**
	 * Each default is written only when its key is absent, so values already stored are kept. Each
	 * put is committed on its own, synchronously, so there can be up to five separate commits on a
	 * first start.
	 */
	private void actInitialize() {
		if (!mPref.contains(Prefs.IS_FUNC_ENABLED.toString())) {
			mEditor.putBoolean(Prefs.IS_FUNC_ENABLED.toString(), true).commit();
		}
		if (!mPref.contains(Prefs.LOGGING_FUNC.toString())) {
			mEditor.putBoolean(Prefs.LOGGING_FUNC.toString(), false).commit();
		}
		if (!mPref.contains(Prefs.LDAP_SERVER_ADDRESS.toString())) {
			mEditor.putString(Prefs.LDAP_SERVER_ADDRESS.toString(), "0.0.0.0").commit();
		}
		if (!mPref.contains(Prefs.WHERE_DATA_SAVED.toString())) {
			// The storage default comes from a string resource rather than a literal.
			mEditor.putString(Prefs.WHERE_DATA_SAVED.toString(), getResources().getString(R.string.pref_val_hdd)).commit();
		}
		if(!mPref.contains(Prefs.CLOUD_DOMAIN_NAME.toString())){
			mEditor.putString(Prefs.CLOUD_DOMAIN_NAME.toString(), "api.start.ricoh.com").commit();
		}
	}

	/**
	 * Reads ANDROID_ID from secure settings and throws RuntimeException when it is null, so a
	 * caller never receives null.
	 */
	public String getDevId() {
		final String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		if(android_id == null){
			Log.e(TAG, "getDevId Secure.getString() == null!!");
			throw new RuntimeException();
		}
		return android_id;
	}

	/**
	 * Application#onCreate()の終了を待つ。
	 * 待機中に割り込みがあった場合はfalseを返す。
	 */
	public boolean waitCreateReady() {
		// If onCreate has already finished, the method returns true at once without sleeping.
		boolean ready = true;
		if (!mIsCreated) {
			long time_start = System.currentTimeMillis();
			Log.i(TAG, "waitCreateReady: waiting....");
			// The flag is checked every 50 ms; the loop has no time limit and exits only when
			// onCreate sets mIsCreated.
			while (!mIsCreated) {
				// mIsCreatedがtrueに変わるのを待ち続ける。
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt only marks the result as false and the wait goes on, so false
					// is returned only after onCreate has finished.
					ready = false;
				}
			}
			long time_end = System.currentTimeMillis();
			Log.i(TAG, "waitCreateReady end(" + (time_end - time_start) + "msec) . ready?:" + ready);
		}

		return ready;
	}
}
//EOF
