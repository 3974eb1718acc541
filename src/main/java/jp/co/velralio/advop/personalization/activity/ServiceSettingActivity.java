/*
 * Shows a preference screen where the user turns the service on or off, picks LDAP or cloud
 * storage, and edits the LDAP server address and cloud tenant settings. Buttons queue message
 * codes to a worker HandlerThread, which calls CloudAccessor or ServerAccessor. The worker posts
 * the result back through mHandler to the UI thread, where the spinner closes, the preferences
 * reload from SharedPreferences and an alert shows the outcome. actUpdateKeyAvailability adds or
 * removes the LDAP and cloud preferences and their button groups to match the storage choice and
 * the enabled flag.
 */
package jp.co.velralio.advop.personalization.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import jp.co.velralio.advop.personalization.R;
import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Buzzer;
import jp.co.velralio.advop.personalization.common.Prefs;
import jp.co.velralio.advop.personalization.db.CloudAccessor;
import jp.co.velralio.advop.personalization.db.ServerAccessor;

public class ServiceSettingActivity extends PreferenceActivity {

	private static final String TAG = "PS:AC:SSA";
	/**
	 * Message codes that the buttons send to mSubThreadHandler. actCloseProgress reads the same
	 * codes to pick the success text.
	 */
	private static final int MSG_CREATE_NEW_TENANT = 100;
	private static final int MSG_CHECK_TENANT = 101;
	private static final int MSG_CHECK_CONNECTION = 102;
	/**
	 * Summary shown for the tenant password whenever one is stored, so the saved password itself
	 * is never displayed in the list.
	 */
	private static final String MASK = "********";

	//メインスレッド
	Handler mHandler;

	//サブスレッド
	private HandlerThread mHandlerThread;
	/**
	 * Runs on its own HandlerThread, so the accessor calls it triggers stay off the UI thread.
	 * Created in onCreate and set to null in onDestroy.
	 */
	private Handler mSubThreadHandler;

	//indicator
	ProgressDialog mProgressDialog;

	//alert
	AlertDialog mAlertDialog;

	//Preferences Keys
	CheckBoxPreference mPrefIsServiceAvailable;
	/**
	 * The storage choice decides which of the fields below are on screen (see
	 * actUpdateKeyAvailability).
	 */
	ListPreference mPrefWhereDataWillBeSaved;
	EditTextPreference mPrefLdapIp;
	CheckBoxPreference mPrefLogging;
	EditTextPreference mPrefCloudDomain;
	EditTextPreference mPrefTenantId;
	EditTextPreference mPrefTenantPassword;

	//Navigation Button groups
	ViewGroup mCloudBtnContainer;
	/**
	 * Shown or hidden as a whole, together with mCloudBtnContainer, by actUpdateKeyAvailability.
	 */
	ViewGroup mLdapBtnContainer;

	public ServiceSettingActivity() {
		// Bound to the main looper at construction, so runnables posted from the worker thread
		// touch dialogs and preferences on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_service_setting);
		addPreferencesFromResource(R.layout.prefscreen_service);

		//使用有無
		mPrefIsServiceAvailable = (CheckBoxPreference) findPreference(Prefs.IS_FUNC_ENABLED.toString());
		// This listener reads mPrefWhereDataWillBeSaved, which is assigned further down. That
		// works because preference listeners only fire after onCreate has returned.
		mPrefIsServiceAvailable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				boolean is_enabled = (boolean) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " is_enabled:" + is_enabled);
				actUpdateKeyAvailability(is_enabled
						, mPrefWhereDataWillBeSaved.getValue());
				return true;
			}
		});

		//ログ取得
		mPrefLogging = (CheckBoxPreference) findPreference(Prefs.LOGGING_FUNC.toString());
		mPrefLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				boolean is_enabled = (boolean) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " is_enabled:" + is_enabled);
				return true;
			}
		});

		//保存先
		mPrefWhereDataWillBeSaved = (ListPreference) findPreference(Prefs.WHERE_DATA_SAVED.toString());
		mPrefWhereDataWillBeSaved.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				String str = (String) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " str:" + str);
				// actUpdateSummary posts its work instead of running it here, so by the time it
				// runs the new value has been stored and the summary shows it.
				actUpdateSummary();
				actUpdateKeyAvailability(mPrefIsServiceAvailable.isChecked()
						, str);
				return true;
			}
		});

		//LDAPサーバ: IPアドレス
		mPrefLdapIp = (EditTextPreference) findPreference(Prefs.LDAP_SERVER_ADDRESS.toString());
		mPrefLdapIp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				String str = (String) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " str:" + str);
				actUpdateSummary();
				if (isIpv4(str)) {
					return true;
				} else {
					Buzzer.onBuzzer(Buzzer.BUZZER_NACK);
					return false;
				}
			}
		});

		//クラウド: ドメイン名
		mPrefCloudDomain = (EditTextPreference) findPreference(Prefs.CLOUD_DOMAIN_NAME.toString());
		mPrefCloudDomain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				String str = (String) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " str:" + str);
				actUpdateSummary();
				return true;
			}
		});

		//クラウド: テナントID
		mPrefTenantId = (EditTextPreference) findPreference(Prefs.CLOUD_TENANT_ID.toString());
		mPrefTenantId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				String str = (String) obj;
				Log.i(TAG, "onPreferenceChange pref:" + pref.getKey() + " str:" + str);
				actUpdateSummary();
				return true;
			}
		});

		//クラウド: テナントパスワード
		mPrefTenantPassword = (EditTextPreference) findPreference(Prefs.CLOUD_TENANT_PASS.toString());
		mPrefTenantPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				actUpdateSummary();
				return true;
			}
		});

		//ボタン: クラウド
		mCloudBtnContainer = (ViewGroup) findViewById(R.id.cloud_btn_container);
		findViewById(R.id.cloud_btn_create_new_tenant)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "onClick create");
					Buzzer.onBuzzer(Buzzer.BUZZER_ACK);
					// The click only queues a message; the cloud call itself runs in handleMessage
					// on the worker thread.
					mSubThreadHandler.sendEmptyMessage(MSG_CREATE_NEW_TENANT);
				}
			});
		findViewById(R.id.cloud_btn_check_tenant)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "onClick check");
					Buzzer.onBuzzer(Buzzer.BUZZER_ACK);
					mSubThreadHandler.sendEmptyMessage(MSG_CHECK_TENANT);
				}
			});

		//ボタン: LDAP
		mLdapBtnContainer = (ViewGroup) findViewById(R.id.ldap_btn_container);
		findViewById(R.id.ldap_btn_check_connection)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick check");
				Buzzer.onBuzzer(Buzzer.BUZZER_ACK);
				mSubThreadHandler.sendEmptyMessage(MSG_CHECK_CONNECTION);
			}
		});

		//Cloud Accessor
		final CloudAccessor cloudAccessor = CloudAccessor.getInstance(getApplicationContext());
		final ServerAccessor serverAccessor = ServerAccessor.getInstance(getApplicationContext());
		//サブスレッド
		mHandlerThread = new HandlerThread("PS:AC:SSA_sub");
		mHandlerThread.start();
		// The result starts as an internal error, so an exception thrown by an accessor, or an
		// unknown code, still reports failure. The finally block always posts actCloseProgress, so
		// the spinner posted at the start is always dismissed.
		mSubThreadHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
				try {
					///メインスレッドにインジケータを表示させる
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							actShowProgress();
						}
					});
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// Credentials are read from the default SharedPreferences on each message, so
					// values just edited on screen are the ones sent.
					String tenantid = pref.getString(Prefs.CLOUD_TENANT_ID.toString(), null);
					String tenantpass = pref.getString(Prefs.CLOUD_TENANT_PASS.toString(), null);

					switch (msg.what) {
					case MSG_CREATE_NEW_TENANT: {
						StringBuffer buf = new StringBuffer();
						// On success registTenant leaves the new tenant ID in buf. commit() writes
						// it synchronously before the close runnable is posted, so the reload in
						// actCloseProgress sees it.
						result = cloudAccessor.registTenant(tenantpass, buf);
						if (result == PersonalizationService.RESULT_OPERATION_SUCCESS) {
							pref.edit()
								.putString(Prefs.CLOUD_TENANT_ID.toString(), new String(buf))
								.commit();
						}
						break;
					}

					case MSG_CHECK_TENANT: {
						result = cloudAccessor.checkTenant(tenantid, tenantpass);
						break;
					}

					case MSG_CHECK_CONNECTION: {
						// The address comes from the LDAP preference. A false answer is reported
						// with the generic internal-error message.
						if (serverAccessor.isServerAvailable(mPrefLdapIp.getText())) {
							//Connectionable
							result = PersonalizationService.RESULT_OPERATION_SUCCESS;
						} else {
							//Unconnectionable
							result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
						}
						break;
					}

					default: {
						break;
					}
					}
				} finally {
					///メインスレッドにインジケータ消去と結果表示させる
					final int f_what = msg.what;
					final int f_result = result;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							actCloseProgress(f_what, f_result);
						}
					});
				}
			}
		};

		// Sets the first summaries and visibility from the stored values, matching what the
		// listeners do on later changes.
		actUpdateSummary();
		actUpdateKeyAvailability(
				mPrefIsServiceAvailable.isChecked()
				, mPrefWhereDataWillBeSaved.getValue());
	}

	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		// Closes the screen whenever it stops being visible, so coming back always starts again in
		// onCreate.
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		//Cleaning Thread
		if (mHandlerThread != null) {
			// The field is cleared before quit. quit() drops any messages still queued, so button
			// work queued earlier does not run after destroy.
			final HandlerThread moribund = mHandlerThread;
			mHandlerThread = null;
			moribund.quit();
		}
		mSubThreadHandler = null;

		//Dissmissing alert and progress dialog
		if (mAlertDialog != null && mAlertDialog.isShowing() == true) {
			mAlertDialog.dismiss();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
			mProgressDialog.dismiss();
		}
	}

	//------------------------------
	// 画面表示部品を操作する
	//------------------------------
	private void actShowProgress() {
		// Skips showing a dialog window on an activity that is already finishing.
		if (!isFinishing()) {
			//進行中画面
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources()
					.getString(R.string.pref_msg_wait));
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}
	}

	private void actCloseProgress(int msg_what, int result) {
		// Runs on the UI thread and is posted once per worker message, after the worker has
		// finished with storage.
		if (!isFinishing()) {
			//Re-drawing
			actRefleshScreen();

			//インジケータ消去
			if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
				mProgressDialog.dismiss();
			}

			//表示内容を再設定
			actUpdateSummary();

			//アラート表示
			Buzzer.onBuzzer(Buzzer.BUZZER_CAUTION_L1);
			// The title stays "failed" unless the result is a success. For example,
			// RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED gives the failed title with the auth
			// message.
			int title_id = R.string.pref_alerttitle_failed;
			int msg_id;
			if (result == PersonalizationService.RESULT_OPERATION_SUCCESS) {
				title_id = R.string.pref_alerttitle_success;
				switch (msg_what) {
				case MSG_CREATE_NEW_TENANT: {msg_id = R.string.pref_warn_success_create; break;}
				case MSG_CHECK_TENANT: {msg_id = R.string.pref_warn_success_check; break;}
				// Every other code, including MSG_CHECK_CONNECTION, gets the connection-success
				// text.
				default: {msg_id = R.string.pref_warn_success_check_connection; break;}
				}
			} else if (result == PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR) {
				msg_id = R.string.pref_warn_err_access;
			} else if (result == PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE) {
				msg_id = R.string.pref_warn_err_invalid_params_val;
			} else if (result == PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED) {
				msg_id = R.string.pref_warn_err_auth;
			} else if (result == PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED) {
				msg_id = R.string.pref_warn_err_locked;
			} else {
				msg_id = R.string.pref_warn_internal_err;
			}
			mAlertDialog = new AlertDialog.Builder(this).setTitle(title_id)
					.setMessage(msg_id)
					.setPositiveButton(R.string.pref_btn_close, new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int id) {
									        dialog.dismiss();
									    }
									})
					.show();
		}
	}

	/** 表示内容を比較で繰り返して全部再設定させる **/
	private void actRefleshScreen() {
		// Only the screen's direct children are visited. Preferences nested inside a group on the
		// screen are not reloaded here.
		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference pref = this.getPreferenceScreen().getPreference(i);
			Class checkClass = pref.getClass();
			while (!(checkClass == Object.class)) {
				try {
					Method m = checkClass.getDeclaredMethod(
							"onSetInitialValue", boolean.class, Object.class);
					m.setAccessible(true);
					// Passing true tells the preference to restore its persisted value, so each
					// one re-reads SharedPreferences and picks up values the worker committed,
					// such as a new tenant ID. The loop walks from the concrete class up to
					// Object, calling each class in the chain that declares the method. Classes
					// that don't declare it throw NoSuchMethodException, which the catch ignores.
					m.invoke(pref, true, null);
				} catch (Exception ex) {
					// 該当しない型は全てここにくる。
				}
				checkClass = checkClass.getSuperclass();
			}
		}
	}

	private void actUpdateSummary() {
		///メインスレッドにて行う
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// getEntry gives the display label of the chosen item rather than its stored
					// value.
					mPrefWhereDataWillBeSaved.setSummary(mPrefWhereDataWillBeSaved.getEntry());
					mPrefCloudDomain.setSummary(mPrefCloudDomain.getText());
					mPrefLdapIp.setSummary(mPrefLdapIp.getText());
					mPrefTenantId.setSummary(mPrefTenantId.getText());
					// An empty or unset password shows the "not set" text; any stored password
					// shows MASK.
					mPrefTenantPassword.setSummary(mPrefTenantPassword.getText()!=null && mPrefTenantPassword.getText().length()>0
							? MASK
							: getResources().getString(R.string.pref_summary_tenant_pass_not_set));
				}
			}
		});
	}

	/** 各DataSavedの値に応じて、連動して各キーの見え方を変更 **/
	private void actUpdateKeyAvailability(boolean cur_service_available, String cur_where_data_saved) {
		// The choice is matched against resource strings. LDAP shows the IP field and hides the
		// three cloud fields; cloud does the reverse. Fields that stay on screen are editable only
		// while the service is enabled. For example, with cloud chosen and the service unchecked,
		// the cloud fields are listed but disabled and the cloud buttons are gone.
		if (getResources().getString(R.string.pref_val_ldap).equals(cur_where_data_saved)) {
			//クラウド編集無効
			mPrefLdapIp.setEnabled(cur_service_available);
			this.getPreferenceScreen().addPreference(mPrefLdapIp);
			mPrefCloudDomain.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefCloudDomain);
			mPrefTenantId.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefTenantId);
			mPrefTenantPassword.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefTenantPassword);

			//1. クラウドボタン制御
			mCloudBtnContainer.setVisibility(View.GONE);
			//2. LDAPボタン制御
			mLdapBtnContainer.setVisibility(cur_service_available
					? View.VISIBLE
					: View.GONE);
		} else if (getResources().getString(R.string.pref_val_cloud).equals(cur_where_data_saved)) {
			//ldap編集無効
			mPrefLdapIp.setEnabled(false);
			// In the cloud branch the LDAP address is taken off the screen while the three cloud
			// fields are added back.
			this.getPreferenceScreen().removePreference(mPrefLdapIp);
			mPrefCloudDomain.setEnabled(cur_service_available);
			this.getPreferenceScreen().addPreference(mPrefCloudDomain);
			mPrefTenantId.setEnabled(cur_service_available);
			this.getPreferenceScreen().addPreference(mPrefTenantId);
			mPrefTenantPassword.setEnabled(cur_service_available);
			this.getPreferenceScreen().addPreference(mPrefTenantPassword);

			//1. クラウドボタン制御
			mCloudBtnContainer.setVisibility(cur_service_available
					? View.VISIBLE
					: View.GONE);
			//2. LDAPボタン制御
			mLdapBtnContainer.setVisibility(View.GONE);
		} else {
			//全部編集無効
			mPrefLdapIp.setEnabled(false);
			// Any other choice, including null when nothing has been stored yet, hides every
			// server field and both button groups.
			this.getPreferenceScreen().removePreference(mPrefLdapIp);
			mPrefCloudDomain.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefCloudDomain);
			mPrefTenantId.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefTenantId);
			mPrefTenantPassword.setEnabled(false);
			this.getPreferenceScreen().removePreference(mPrefTenantPassword);

			//1. クラウドボタン制御
			mCloudBtnContainer.setVisibility(View.GONE);
			//2. LDAPボタン制御
			mLdapBtnContainer.setVisibility(View.GONE);
		}
	}

	//------------------------------
	//ユーティリティ
	//------------------------------
	private boolean isIpv4 (String target) {
		String [] ip_strings = target.split("\\.");
		if (ip_strings.length == 4) {
			for (String ip_d : ip_strings) {
				try {
					// parseInt throws on empty or non-numeric parts, for example the middle part
					// of "1..2.3". The catch turns that into false.
					int d = Integer.parseInt(ip_d);
					if (d < 0 || d > 255) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
}
