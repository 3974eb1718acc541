/*
 * Runs an Android service that takes save, load and delete requests for per-package personal data
 * and answers each one with a broadcast. onStartCommand passes each request intent to a background
 * HandlerThread, so storage work runs one request at a time, in arrival order, off the main
 * thread. That handler checks settings, disk readiness, certification and login, then calls
 * whichever accessor the preferences select. The chosen accessor sits in a volatile field read by
 * the request thread, the log thread and the package-validity check. A second thread forwards
 * access log records, and an HDD listener closes the local database when the disk stops being
 * ready and no access is under way.
 */
package jp.co.velralio.advop.personalization.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.velralio.advop.personalization.R;
import jp.co.velralio.advop.personalization.common.CertificationStatus;
import jp.co.velralio.advop.personalization.common.Encryptor;
import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.common.LoginStatus;
import jp.co.velralio.advop.personalization.common.Prefs;
import jp.co.velralio.advop.personalization.db.AbstractAccessor;
import jp.co.velralio.advop.personalization.db.CloudAccessor;
import jp.co.velralio.advop.personalization.db.SQLiteAccessor;
import jp.co.velralio.advop.personalization.db.ServerAccessor;
import jp.co.velralio.ssowebapiclient.server.LogStructure;

public class PersonalizationService extends Service {
	public static final String INTENT_ACTION_RES_SAVE_PERSONAL_INFO = "jp.co.velralio.advop.personalization.RES_SAVE_PERSONAL_INFO";
	public static final String INTENT_ACTION_RES_LOAD_PERSONAL_INFO = "jp.co.velralio.advop.personalization.RES_LOAD_PERSONAL_INFO";
	public static final String INTENT_ACTION_RES_DELETE_PERSONAL_INFO = "jp.co.velralio.advop.personalization.RES_DELETE_PERSONAL_INFO";

	public static final String INTENT_KEY_ID = "PERSONALIZATION_SERVICE_ID";
	public static final String INTENT_KEY_PASSWORD = "PERSONALIZATION_SERVICE_PASSWORD";
	public static final String INTENT_KEY_IS_AUTHUSER = "PERSONALIZATION_SERVICE_IS_AUTHUSER";
	public static final String INTENT_KEY_RESULT = "RESULT";
	public static final String ACTION_INTERNAL_CHECK_PKG_VALIDITY = "jp.co.velralio.advop.personalization.CHECK_PKG_VALIDITY";
	public static final String ACTION_INTERNAL_BOOT_SERVICE = "jp.co.velralio.advop.personalization.INTERNAL_BOOT_SERVICE";
	public static final String DEFAULT_USER_INFO_KEY = "__<<あえて日本語にしておく>>__";

	private static final int INTERNAL_MESSAGE = 100;
	private static final int LOG_MESSAGE = 101;
	protected static final String TAG = "PS:AP:PSVC";
	private static final long CHECK_DELAY = 3000; // 3sec

	/**
	 * Zero means success and every failure is negative; the two cloud parameter and JSON codes
	 * share the value -99 with the internal error code.
	 */
	public static int RESULT_OPERATION_SUCCESS = 0;
	public static int RESULT_OPERATION_FAILED_NO_DATA = -1;
	public static int RESULT_OPERATION_FAILED_ACCESS_ERROR = -2;
	public static int RESULT_OPERATION_FAILED_BUSY = -3;
	public static int RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST = -4;
	public static int RESULT_OPERATION_FAILED_NO_OWNER = -5;
	public static int RESULT_OPERATION_FAILED_INTERNAL_ERROR = -99;
	public static int RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE = RESULT_OPERATION_FAILED_INTERNAL_ERROR;
	public static int RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON = RESULT_OPERATION_FAILED_INTERNAL_ERROR;
	public static int RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED = -103;
	public static int RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED = -104;

	private CloudAccessor mCloudAccessor;


	private ServerAccessor mServerAccessor;
	private SQLiteAccessor mSQLiteAccessor;
	/**
	 * Holds the SQLite accessor from onCreate until actCheckSettingsValidity reassigns it on each
	 * request; volatile so the log thread sees the latest choice.
	 */
	private volatile AbstractAccessor mAccessor; // sub thread check on load

	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPref;

	/**
	 * Static handlers are set in onCreate and set back to null in onDestroy.
	 */
	private static Handler mSubThreadHandler;
	private static Handler mLogThreadHandler;

	HandlerThread mHandlerThread;
	HandlerThread mLogThread;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		// Runs as a foreground service with notification id 1.
		this.startForeground(1, new Notification());

		mServerAccessor = ServerAccessor.getInstance(getApplicationContext());
		mSQLiteAccessor = SQLiteAccessor.getInstance(getApplicationContext());
		mCloudAccessor = CloudAccessor.getInstance(getApplicationContext());
		// Acts as the default until the first request reads the preferences.
		mAccessor = mSQLiteAccessor;

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mPref.edit();

		// notified when the HDD status changes
		HddStatus.getInstance().addListener(mHddEventListener);

		mHandlerThread = new HandlerThread("PS:AP:PSVC_sub");
		mHandlerThread.start();
		mSubThreadHandler = new Handler(mHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				Intent intent = (Intent) msg.obj;
				String action = intent.getAction();

				// now is internal operation(check package installed?) or load/save/delete
				if (intent.getAction().equals(ACTION_INTERNAL_CHECK_PKG_VALIDITY)) {
					actCheckPackageValidity();
				} else {
					long time_start = System.currentTimeMillis();
					AccessKey key = new AccessKey();
					key.pkg = intent.getStringExtra("REQUESTING_PACKAGE");
					key.kind = intent.getStringExtra("INFO_KIND");
					// init_owner keeps the caller's owner value, while owner may later be replaced
					// by a string built from login data.
					key.owner = key.init_owner = intent.getStringExtra("INFO_OWNER");
					String info = intent.getStringExtra("INFO");
					String target = intent.getStringExtra("DELETE_TARGET");

					try {
						String user = null;
						String pass = null;
						Log.i(TAG,"ope start. pkg:" + key.pkg + " action:" + action
								+ " kind:" + key.kind + " owner_set?:"
								+ (key.init_owner != null));

						// check settings
						Intent result_intent = actCreateResultIntent(intent);
						// Besides validating, this call picks mAccessor, so it must come before
						// the comparison with mSQLiteAccessor below.
						if (!actCheckSettingsValidity()) {
							actSendResult(result_intent,
									RESULT_OPERATION_FAILED_INTERNAL_ERROR);
							return;
						}
						// Only the local database waits for the disk, up to 5000 ms. READY marks
						// the access start, NOT_READY replies -2 and any other state replies -3.
						if (mAccessor == mSQLiteAccessor) {
							HddStatus.eIsHddReady result = HddStatus
									.getInstance().waitHddStatusReady(
											getApplicationContext(), 1000 * 5);
							switch (result) {
							case READY:
								HddAccess.PERSONALIZATION_SERVICE.start();
								break;
							case NOT_READY:
								actSendResult(result_intent,
										RESULT_OPERATION_FAILED_ACCESS_ERROR);
								return;
							default:
								actSendResult(result_intent,
										RESULT_OPERATION_FAILED_BUSY);
								return;
							}
						}

						// check certification is ready
						if (!CertificationStatus.getInstance()
								.waitCerStatusReady(getApplicationContext(),
										1000 * 5)) {
							actSendResult(result_intent,
									RESULT_OPERATION_FAILED_BUSY);
							return;
						}

						int ope_result = RESULT_OPERATION_FAILED_INTERNAL_ERROR;
						// check analyze certification process
						if (key.init_owner == null
								|| key.init_owner.length() == 0) {
							// With no owner and no authenticated user, only a delete whose target
							// is neither ONE nor UNKNOWN may go on. For example, a delete with
							// target ONE, or any save or load, gets -5.
							if (!CertificationStatus.getInstance()
									.isAuthUser()) {
								// without an owner only deleting other than a single target is allowed
								if (action
										.equals("jp.co.velralio.advop.personalization.DELETE_PERSONAL_INFO")
										&& (AbstractAccessor.eDeleteTarget
												.fromString(target) != AbstractAccessor.eDeleteTarget.ONE && AbstractAccessor.eDeleteTarget
												.fromString(target) != AbstractAccessor.eDeleteTarget.UNKNOWN)) {
									// Falls through with user and pass still null.
									;
								} else {
									CertificationStatus.getInstance().logging();

									actSendResult(result_intent,
											RESULT_OPERATION_FAILED_NO_OWNER);
									return;
								}

							} else {
								// wait for login status
								if (!LoginStatus.getInstance()
										.waitLoginStatusReady(
												getApplicationContext(),
												1000 * 5)) {
									actSendResult(result_intent,
											RESULT_OPERATION_FAILED_BUSY);
									return;
								}

								user = LoginStatus.getInstance().getUserName();
								pass = LoginStatus.getInstance().getPassword();

								// check same user
								String pre_id = intent
										.getStringExtra(INTENT_KEY_ID);
								String pre_pass = intent
										.getStringExtra(INTENT_KEY_PASSWORD);

								// The ID and password were copied into the intent when it was
								// queued. If the login changed while the request waited, the reply
								// is busy. An extra that is null skips its own check.
								if ((pre_id != null && !pre_id.equals(user))
										|| (pre_pass != null && !pre_pass
												.equals(pass))) {
									// different user
									Log.i(TAG, "LoginUser has changed.");
									actSendResult(result_intent,
											RESULT_OPERATION_FAILED_BUSY);
									return;
								}

								// set owner from auth
								try {
									// The owner becomes "_" + user + "_" + a per-package generated
									// value + "_" + password + "_", so it differs for each user,
									// package and password.
									key.owner = "_"
											+ user
											+ "_"
											+ Encryptor
													.getInstance()
													.generatePassword(
															getApplicationContext(),
															key.pkg) + "_"
											+ pass + "_";
								} catch (PackageManager.NameNotFoundException e) {
									// An unknown requesting package cannot produce a generated
									// value, so the request fails as an internal error.
									Log.w(TAG, "Invalid Package Name :"
											+ key.pkg);
									actSendResult(result_intent,
											RESULT_OPERATION_FAILED_INTERNAL_ERROR);
									return;
								}
							}
						}

						// An action matching none of these branches leaves ope_result at -99, and
						// that value is still sent.
						if (action
								.equals("jp.co.velralio.advop.personalization.SAVE_PERSONAL_INFO")) {
							ope_result = mAccessor.saveUserInfo(key, info,
									user, pass);
						} else if (action
								.equals("jp.co.velralio.advop.personalization.LOAD_PERSONAL_INFO")) {
							// The accessor fills this buffer, which is read only on success.
							StringBuffer info_buf = new StringBuffer();
							ope_result = mAccessor.loadUserInfo(key, user,
									pass, info_buf);
							if (ope_result == RESULT_OPERATION_SUCCESS) {
								info = new String(info_buf);
								result_intent.putExtra("INFO", info);

								// Logging needs a non-empty user, a non-null password and the
								// LOGGING_FUNC preference set to true. The record goes to the log
								// thread so the reply is not held up.
								if (hasIdPasswd(user, pass)
										&& mPref.getBoolean(
												Prefs.LOGGING_FUNC.toString(),
												false)) {
									LogStructure loginfo = new LogStructure();
									loginfo.user = user;
									// The hash input wraps user and password in "__--__"
									// separators, so the same pair always gives the same hash.
									loginfo.user_hash = Encryptor
											.getInstance()
											.createHash(
													"__--__" + user + "__--__"
															+ pass + "__--__");
									loginfo.password = pass;
									loginfo.package_name = key.pkg;
									loginfo.unix_time = System
											.currentTimeMillis();

									Message log = Message.obtain();
									log.what = LOG_MESSAGE;
									log.obj = loginfo;
									mLogThreadHandler.sendMessage(log);
								}
							}
						} else if (action
								.equals("jp.co.velralio.advop.personalization.DELETE_PERSONAL_INFO")) {
							ope_result = mAccessor.delUserInfo(key,
									AbstractAccessor.eDeleteTarget
											.fromString(target), user, pass);
						}

						// Every request that passes all the checks gets exactly one result
						// broadcast here.
						actSendResult(result_intent, ope_result);

					} finally {
						long time_end = System.currentTimeMillis();
						Log.i(TAG,"ope end. time:" + (time_end - time_start) + "msec");

						// This finally block runs on every early return too. It closes the
						// database whenever the disk is not ready, then marks the end of the
						// service's HDD access.
						if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY) {
							if (mSQLiteAccessor != null)
								mSQLiteAccessor.closeDb();
						}
						// notify finish operation
						HddAccess.PERSONALIZATION_SERVICE.end();
					}
				}

			}
		};

		// The log thread uses the same name as the request thread.
		mLogThread = new HandlerThread("PS:AP:PSVC_sub");
		mLogThread.start();
		mLogThreadHandler = new Handler(mLogThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LogStructure loginfo = (LogStructure) msg.obj;
				// Uses whichever accessor is current when the message is handled, which can differ
				// from the one that served the load.
				mAccessor.logging(loginfo);
			}
		};

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		HddStatus.getInstance().removeListener(mHddEventListener);

		// quit() drops any messages still queued, so pending requests and delayed checks are
		// discarded without a reply.
		if(mHandlerThread != null) {
			HandlerThread moribund = mHandlerThread;
			mHandlerThread = null;
			moribund.quit();
		}
		mSubThreadHandler = null;

		if(mLogThread != null) {
			HandlerThread moribund = mLogThread;
			mLogThread = null;
			moribund.quit();
		}
		mLogThreadHandler = null;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * An empty password is accepted, but an empty user ID is not.
	 */
	private boolean hasIdPasswd(String user_id, String pass) {
		return (user_id != null && pass != null && user_id.length() > 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand " + intent.getAction());

		// A boot intent does nothing beyond starting the service, which creates the threads in
		// onCreate.
		if (intent.getAction().equals(ACTION_INTERNAL_BOOT_SERVICE)) {
			;
		} else {

			// check package validity
			if (intent.getAction().equals(
					ACTION_INTERNAL_CHECK_PKG_VALIDITY)) {
				Log.i(TAG, "Package validity will be checked in " + CHECK_DELAY
						+ " msecs");
				Message msg = Message.obtain();
				msg.what = INTERNAL_MESSAGE;
				msg.obj = intent;
				// Delays the check by 3000 ms so it runs after requests that are already queued.
				mSubThreadHandler.sendMessageDelayed(msg, CHECK_DELAY);
			} else {
				// Takes a snapshot of the current login so the handler can detect a user change
				// while the request waits; if the status is not ready, no snapshot is taken and
				// the comparison is skipped.
				if (LoginStatus.getInstance().isStatusReady()) {
					intent.putExtra(INTENT_KEY_ID, LoginStatus.getInstance()
							.getUserName());
					intent.putExtra(INTENT_KEY_PASSWORD, LoginStatus
							.getInstance().getPassword());
				}

				Message msg = Message.obtain();
				msg.what = INTERNAL_MESSAGE;
				msg.obj = intent;
				mSubThreadHandler.sendMessage(msg);
			}
		}

		// If the process dies, the system restarts the service and delivers the last intent again.
		return START_REDELIVER_INTENT; // redeliver if restarted because of
										// abnormal end
	}

	private void actSendResult(Intent intent, int result) {
		Log.i(TAG,"actSendResult act:" + intent.getAction() + " result:" + result+" target:"+intent.getPackage());
		intent.putExtra(INTENT_KEY_RESULT, result);
		// The broadcast reaches only the requesting package, set in actCreateResultIntent, and
		// only receivers holding the TREAT_PERSONALIZED_DATA permission.
		sendBroadcast(intent,
				"jp.co.velralio.advop.personalization.TREAT_PERSONALIZED_DATA");
	}

	private boolean isUiThread() {
		return Thread.currentThread().equals(getMainLooper().getThread());
	}

	/**
	 * Maps each request action to its response action and echoes kind and the caller's original
	 * owner. An unmatched action leaves the result intent with no action.
	 */
	private Intent actCreateResultIntent(Intent intent) {
		String action = intent.getAction();
		String requesting_pkg = intent.getStringExtra("REQUESTING_PACKAGE");
		String kind = intent.getStringExtra("INFO_KIND");
		String owner = intent.getStringExtra("INFO_OWNER");

		Intent result_intent = new Intent();

		if (action
				.equals("jp.co.velralio.advop.personalization.SAVE_PERSONAL_INFO")) {
			result_intent
					.setAction(PersonalizationService.INTENT_ACTION_RES_SAVE_PERSONAL_INFO);
		} else if (action
				.equals("jp.co.velralio.advop.personalization.LOAD_PERSONAL_INFO")) {
			result_intent
					.setAction(PersonalizationService.INTENT_ACTION_RES_LOAD_PERSONAL_INFO);
		} else if (action
				.equals("jp.co.velralio.advop.personalization.DELETE_PERSONAL_INFO")) {
			result_intent
					.setAction(PersonalizationService.INTENT_ACTION_RES_DELETE_PERSONAL_INFO);
		}

		result_intent.setPackage(requesting_pkg);

		result_intent.putExtra("INFO_KIND", kind);
		result_intent.putExtra("INFO_OWNER", owner);

		return result_intent;
	}

	/**
	 * Returns true only when the feature is enabled and the saved location equals one of the hdd,
	 * ldap or cloud resource strings. As a side effect it sets mAccessor; a null or unknown
	 * location returns false and leaves the accessor as it was.
	 */
	private boolean actCheckSettingsValidity() {
		boolean is_valid = false;

		if (mPref.getBoolean(Prefs.IS_FUNC_ENABLED.toString(), false)) {
			String save_point = mPref.getString(
					Prefs.WHERE_DATA_SAVED.toString(), null);
			if (getResources().getString(R.string.pref_val_hdd).equals(
					save_point)) {
				is_valid = true;
				mAccessor = mSQLiteAccessor;
			} else if (getResources().getString(R.string.pref_val_ldap).equals(
					save_point)) {
				is_valid = true;
				mAccessor = mServerAccessor;
			} else if (getResources().getString(R.string.pref_val_cloud).equals(
					save_point)) {
				is_valid = true;
				mAccessor = mCloudAccessor;
			} else {
				Log.w(TAG, "actCheckAndLoadPrefs PREF invalid save_point. : "
						+ save_point);
			}
		} else {
			Log.i(TAG, "actCheckAndLoadPrefs PREF service is disabled.");
		}

		return is_valid;
	}

	private void actCheckPackageValidity() {
		long time_start = System.currentTimeMillis();

		Log.i(TAG, "actCheckPackageValidity start");
		// Runs on the accessor chosen by the most recent request, or on SQLite if no request has
		// come yet; the returned count is only logged.
		int deleted_num = mAccessor.checkPackageValidity();

		long time_end = System.currentTimeMillis();
		Log.i(TAG,"actCheckPackageValidity end(" + (time_end - time_start)
				+ "msec) . deleted_num:" + deleted_num);
	}

	private HddStatus.IHddEventListener mHddEventListener = new HddStatus.IHddEventListener() {

		@Override
		public void notifyUpdateHddStatus() {
			// Skips the close while any HDD access is in progress, because the request handler's
			// finally block closes the database itself.
			if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY
					&& !HddAccess.isHddAccessing()
					&& mSQLiteAccessor != null) {
				mSQLiteAccessor.closeDb(); // close unless accessing
			}
		}
	};
}
