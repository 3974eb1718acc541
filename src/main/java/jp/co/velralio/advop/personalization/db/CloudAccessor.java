/*
 * Stores settings on a cloud server as one JSON object per user and package that maps each kind to
 * its info string. Every user operation builds an AccessData from the user id and password,
 * key.pkg, the domain from getAddress() and the tenant id and password held in default
 * SharedPreferences. Save and single delete read the whole object, change one kind and write the
 * object back, so the other kinds survive. ProtocolException error lists are scanned, and the
 * first recognised message id becomes the result code. The bulk deletes are refused, and tenant
 * registration, tenant checks and logging go straight to the WebApiClient.
 */
package jp.co.velralio.advop.personalization.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.personalization.app.AccessKey;
import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Prefs;
import jp.co.velralio.advop.personalization.receiver.CheckDateReceiver;
import jp.co.velralio.ssowebapiclient.WebApiClient;
import jp.co.velralio.ssowebapiclient.resource.Error;
import jp.co.velralio.ssowebapiclient.server.AccessData;
import jp.co.velralio.ssowebapiclient.server.CommunicationException;
import jp.co.velralio.ssowebapiclient.server.ConversionException;
import jp.co.velralio.ssowebapiclient.server.LogStructure;
import jp.co.velralio.ssowebapiclient.server.ProtocolException;

/**
 * クラウドへの個人設定の保存・読み込みを提供するクラス
 *
 */
public class CloudAccessor extends AbstractAccessor {
	private static final String TAG = "PS:DB:CLOUD";

	/**
	 * Process-wide single instance, built with the context from the first getInstance call.
	 */
	private static CloudAccessor mInstance = null;
	private WebApiClient mClient = new WebApiClient(WebApiClient.eClientType.CLOUD);
	private SharedPreferences mPref ;
	private SharedPreferences.Editor mEditor;

	/**
	 * Synchronized so that concurrent first calls build only one instance; contexts passed on
	 * later calls are ignored.
	 */
	static public synchronized CloudAccessor getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new CloudAccessor(context);
		}

		return mInstance;
	}

	private CloudAccessor(Context context) {
		super(context);
		// Uses the application context so that preferences do not depend on the lifetime of the
		// caller's context.
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		mEditor = mPref.edit();
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	/**
	 * Reports true only when isSupport succeeds. A null address or any of the three exceptions
	 * gives false, and protocol errors are only logged.
	 */
	private boolean isServerAvailable(String add) {
		boolean is_available = false;

		if (null == add) {
			return is_available;
		}
		try {
			if (mClient.isSupport(add)) {
				is_available = true;
			}
		} catch (CommunicationException e) {
			// HTTPクライアントレベルの問題のため、false(サーバ異常)を返す
		} catch (ProtocolException e) {
			Log.i(TAG, "isServerAvailable ProtocolException code:" + e.getStatusCode());
			if (e.getErrors() != null) {
				for(Error err : e.getErrors()) {
					Log.i(TAG, "err:"+ err.getMessage_id());
				}
			}
		} catch (ConversionException e) {
	    }

		return is_available;
	}

	/**
	 * Needs a non-null, non-empty user id and a non-null password; an empty password passes. For
	 * example ("u", "") gives true and ("", "p") gives false.
	 */
	private boolean hasIdPasswd(String user_id, String pass) {
		return (user_id == null || pass == null || user_id.length() == 0)? false : true;
	}

	@Override
	protected int actSaveUserInfo(AccessKey key, String info, String user_id, String pass) {
		// Stays unsupported when the user is anonymous or an owner is specified; in those cases
		// neither a read nor a write is attempted.
		int result = PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;

		if (!hasIdPasswd(user_id, pass)) {
			Log.w(TAG, "actSaveUserInfo: must be auth user");
		} else if (hasSpecifiedOwner(key)) {
			Log.w(TAG, "actSaveUserInfo: specified owner not supported.");
		} else {
			// Set before any network call, so a CommunicationException on the write, or a protocol
			// error with no recognised id, returns access error.
			result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
			String add = this.getAddress();
			Log.i(TAG, "actSaveUserInfo add:" + add);
			try {
				AccessData accessData = new AccessData(user_id, pass, key.pkg, add);
				// A missing tenant setting is sent as an empty string, not as null.
				accessData.tenantId = mPref.getString(Prefs.CLOUD_TENANT_ID.toString(), "");
				accessData.tenantPass = mPref.getString(Prefs.CLOUD_TENANT_PASS.toString(), "");

				// 既存のデータを取得
				Map<String, String> map = null;
				try {
					String old_json = mClient.getUserInfo(accessData);
					Log.i(TAG, "actSaveUserInfo old_json:" + old_json);
					Type type = new TypeToken<HashMap<String,String>>(){}.getType();
					map = mGson.fromJson(old_json, type);
				} catch (CommunicationException e) {
					return PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
				} catch (ProtocolException e) {
					// A protocol error on the read aborts the save, as writing a map of this kind
					// alone would drop the other stored kinds.
					Error[] errs = e.getErrors();
					// The first recognised id wins and later ones are ignored. For [other,
					// error.login_failed, error.account_locked] the result is the auth-failed
					// code.
					if (null != errs) {
						for(Error err : errs) {
							Log.w(TAG, "actCheckTenant err:"+ err.getMessage_id());
							if (ERR_KEY_ABSENT.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
							} else if (ERR_LOGIN_FAILED.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
							} else if (ERR_ACC_LOCKED.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED;
							} else {
								continue;
							}
							break; // 特定のエラーが見つかったらループを終了
						}
					}
					return result;
				} catch (ConversionException e) {
					return PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
				}

				// サーバーからデータが取得できなかった時には新規作成
				if (null == map) {
					Log.i(TAG, "actSaveUserInfo create new Map");
					map = new HashMap<String, String>();
				}
				// Replaces only this kind's entry. For example {"a":"1","b":"2"} saved with kind
				// "a" and info "9" becomes {"a":"9","b":"2"}.
				map.put(key.kind, info);
				String new_json = mGson.toJson(map);
				mClient.putUserInfo(accessData, new_json);
				result = PersonalizationService.RESULT_OPERATION_SUCCESS;
			} catch (CommunicationException e) {
				// 通信での不正の場合はそれまでの結果を返す
			} catch (ProtocolException e) {
				// Same mapping as the read step; unrecognised ids leave the access-error code set
				// earlier.
				Error[] errs = e.getErrors();
				if (null != errs) {
					for(Error err : errs) {
						Log.w(TAG, "actCheckTenant err:"+ err.getMessage_id());
						if (ERR_KEY_ABSENT.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
						} else if (ERR_LOGIN_FAILED.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
						} else if (ERR_ACC_LOCKED.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED;
						} else {
							continue;
						}
						break; // 特定のエラーが見つかったらループを終了
					}
				}
			} catch (ConversionException e) {
				result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
			}
		}
		return result;
	}

	@Override
	protected int actLoadUserInfo(AccessKey key, String user_id, String pass, StringBuffer info) {
		int result = PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;

		if (!hasIdPasswd(user_id, pass)) {
			Log.w(TAG, "actLoadUserInfo: must be auth user");
		} else if (hasSpecifiedOwner(key)) {
			Log.w(TAG, "actLoadUserInfo: specified owner not supported.");
		} else {
			String add = getAddress();
			// Stays as no-data when the decoded map is null or lacks this kind, even though the
			// server call succeeded.
			result = PersonalizationService.RESULT_OPERATION_FAILED_NO_DATA;

			AccessData accessData = new AccessData(user_id, pass, key.pkg, add);
			accessData.tenantId = mPref.getString(Prefs.CLOUD_TENANT_ID.toString(), "");
			accessData.tenantPass = mPref.getString(Prefs.CLOUD_TENANT_PASS.toString(), "");
			try {
				String json = mClient.getUserInfo(accessData);
				Type type = new TypeToken<HashMap<String,String>>(){}.getType();
				Map<String, String> map = mGson.fromJson(json, type);
				if (map != null && map.containsKey(key.kind)) {
					// Appends rather than replaces, so any text already in the caller's buffer
					// stays in front of the value.
					info.append(map.get(key.kind));
					result = PersonalizationService.RESULT_OPERATION_SUCCESS;
				}
			} catch (CommunicationException e) {
				result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
			} catch (ProtocolException e) {
				Error[] errs = e.getErrors();
				if (null != errs) {
					for(Error err : errs) {
						Log.w(TAG, "actLoadUserInfo err:"+ err.getMessage_id());
						if (ERR_KEY_ABSENT.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
						} else if (ERR_LOGIN_FAILED.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
						} else if (ERR_ACC_LOCKED.equals(err.getMessage_id())) {
							result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED;
						} else {
							continue;
						}
						break; // 特定のエラーが見つかったらループを終了
					}
				}
			} catch (ConversionException e) {
				result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
			}
		}
		return result;
	}

	@Override
	protected int actDeleteOne(AccessKey key, eDeleteTarget target, String user_id, String pass) {
		int result = PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;

		if (!hasIdPasswd(user_id, pass)) {
			Log.w(TAG, "actDeleteOne: must be auth user");
		} else if (hasSpecifiedOwner(key)) {
			Log.w(TAG, "actDeleteOne: specified owner not supported.");
		} else {
			result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
			String add = this.getAddress();
			// Only deletion checks server support first; if that check fails the call ends with
			// access error and skips getUserInfo.
			if (isServerAvailable(add)) {
				AccessData accessData = new AccessData(user_id, pass, key.pkg, add);
				accessData.tenantId = mPref.getString(Prefs.CLOUD_TENANT_ID.toString(), "");
				accessData.tenantPass = mPref.getString(Prefs.CLOUD_TENANT_PASS.toString(), "");

				try {
					// 既存のデータを取得
					String old_json = mClient.getUserInfo(accessData);
					Type type = new TypeToken<HashMap<String,String>>(){}.getType();
					HashMap<String,String> map = mGson.fromJson(old_json, type);
					// A kind that is not stored causes no write, yet the method still reports
					// success.
					if (map != null && map.containsKey(key.kind)) {
						map.remove(key.kind);
						// When the last kind is removed the whole server record is deleted instead
						// of writing back an empty object.
						if (map.size() > 0) {
							String new_json = mGson.toJson(map);
							mClient.putUserInfo(accessData, new_json);
						} else {
							mClient.deleteUserInfo(accessData);
						}
					}
					// 削除の対象がない場合も成功を返す
					result = PersonalizationService.RESULT_OPERATION_SUCCESS;
				} catch (CommunicationException e) {
					result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
				} catch (ProtocolException e) {
					Error[] errs = e.getErrors();
					if (null != errs) {
						for(Error err : errs) {
							Log.w(TAG, "actCheckTenant err:"+ err.getMessage_id());
							if (ERR_KEY_ABSENT.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
							} else if (ERR_LOGIN_FAILED.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
							} else if (ERR_ACC_LOCKED.equals(err.getMessage_id())) {
								result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED;
							} else {
								continue;
							}
							break; // 特定のエラーが見つかったらループを終了
						}
					}
				} catch (ConversionException e) {
					result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
				} catch (Exception e) {
					Log.i(TAG, "actDeleteOne e:" + e);
					result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
				}
			}
		}
		return result;
	}

	@Override
	protected int actDeleteAll() {
		// Bulk deletes are refused here; delUserInfo's admin check still runs before the ALL case
		// gets this code.
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}

	@Override
	protected int actDeletePackageAll(AccessKey key) {
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}

	@Override
	protected int actDeleteKindAll(AccessKey key) {
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}

	/**
	 * Falls back to "unknown" only when the key is absent; a key that is present returns its
	 * stored value.
	 */
	private String getAddress() {
		// ドメイン名が未設定の場合はnullではなく"unknown"を返す
		String domain = "unknown";
		if (mPref.contains(Prefs.CLOUD_DOMAIN_NAME.toString())) {
			domain = mPref.getString(Prefs.CLOUD_DOMAIN_NAME.toString(), null);
		}
		return domain;
	}

	@Override
	public int checkPackageValidity() {
		// Records the check date and always reports 0, so cloud-stored settings are never flagged
		// for reset.
		CheckDateReceiver.saveLatestCheckedDate(mContext);
		return 0;
	}

	@Override
	protected int actRegistTenant(String tenantPass, StringBuffer bufTenantId) {
		int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;

		// Rejects a null password before any network call; an empty one is sent to the server.
		if (null == tenantPass) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
			return result;
		}

		try {
			String tenantId = mClient.registTenant(getAddress(), tenantPass);
			// an answer without a tenant id stays an internal error
			if (tenantId != null) {
				bufTenantId.append(tenantId);
				result = PersonalizationService.RESULT_OPERATION_SUCCESS;
			}
		} catch (CommunicationException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
		} catch (ProtocolException e) {
			Error[] errs = e.getErrors();
			if (null != errs) {
				for(Error err : errs) {
					Log.w(TAG, "actRegistTenant err:"+ err.getMessage_id());
					// Registration looks for different ids than user calls do; an unrecognised id,
					// or a null error list, leaves the internal-error code.
					if (ERR_INVALID_PARAMS_VALUE.equals(err.getMessage_id()) ) {// 想定外の値
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
					} else if (ERR_KEY_ABSENT.equals(err.getMessage_id())) { // 不正なReqest-Body
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
					} else {
						continue;
					}
					break; // 特定のエラーが見つかったらループを終了
				}
			} else {
				Log.w(TAG, "actRegistTenant ProtocolException");
			}
		} catch (ConversionException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
		}
		return result;
	}

	@Override
	protected int actCheckTenant(String tenantId, String tenantPass) {
		int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;

		if (null == tenantId || null == tenantPass) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
			return result;
		}

		try {
			mClient.checkTenant(getAddress(), tenantId, tenantPass);
			// Success means only that checkTenant returned without throwing; its return value is
			// not examined.
			result = PersonalizationService.RESULT_OPERATION_SUCCESS;
		} catch (CommunicationException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
		} catch (ProtocolException e) {
			Error[] errs = e.getErrors();
			if (null != errs) {
				for(Error err : errs) {
					Log.w(TAG, "actCheckTenant err:"+ err.getMessage_id());
					if (ERR_KEY_ABSENT.equals(err.getMessage_id())) {
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_JSON;
					} else if (ERR_LOGIN_FAILED.equals(err.getMessage_id())) {
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
					} else if (ERR_ACC_LOCKED.equals(err.getMessage_id())) {
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_ACC_LOCKED;
					} else {
						continue;
					}
					break; // 特定のエラーが見つかったらループを終了
				}
			} else {
				Log.w(TAG, "actCheckTenant ProtocolException");
			}
		} catch (ConversionException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
		}
		return result;
	}

	@Override
	protected int actLogging(LogStructure loginfo) {
		int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;

		try {
			String add = getAddress();
			mClient.logging(add, loginfo);
			result = PersonalizationService.RESULT_OPERATION_SUCCESS;
		} catch (CommunicationException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR; // 通信での不正
		} catch (ProtocolException e) {
			Error[] errs = e.getErrors();
			if (null != errs) {
				for(Error err : errs) {
					Log.w(TAG, "actLogging err:"+ err.getMessage_id());
					// Only an oversized body gets its own code; any other protocol error stays an
					// internal error.
					if (ERR_BODY_TOO_LONG.equals(err.getMessage_id())) {
						result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
					} else {
						continue;
					}
					break; // 特定のエラーが見つかったらループを終了
				}
			} else {
				Log.w(TAG, "actLogging ProtocolException");
			}
		} catch (ConversionException e) {
			result = PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_INVALID_PARAMS_VALUE;
		}
		return result;
	}
}
