/*
 * Persists per-user personal settings through subclass-specific stores behind one fixed set of
 * public entry points. Each public final method calls its matching protected act* hook, logs the
 * package, kind or tenant and the returned code under the subclass's TAG(), and passes the integer
 * result code back unchanged. delUserInfo picks a hook by eDeleteTarget and lets a full wipe run
 * only while the machine-admin status is certified. The tenant and logging hooks have default
 * bodies that report an unsupported request, so only the subclasses that override them serve those
 * calls.
 */
package jp.co.velralio.advop.personalization.db;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import jp.co.velralio.advop.personalization.app.AccessKey;
import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.CertificationStatus;
import jp.co.velralio.ssowebapiclient.server.LogStructure;

/**
 * DBへの個人設定の保存・読み込みを提供する抽象クラス
 *
 */
abstract public class AbstractAccessor {

	/**
	 * One Gson instance shared with subclasses for turning the stored settings into JSON and back.
	 */
	protected Gson mGson = new Gson();
	protected Context mContext;

	protected AbstractAccessor(Context context) {
		mContext = context;
	}

	/**
	 * Each subclass returns its own tag so that the shared wrapper methods log under that
	 * subclass's name.
	 */
	abstract protected String TAG(); // ログ用にサブクラス固有のTAGを返す

	public enum eDeleteTarget {
		ALL, //全て
		PACKAGE_ALL, //パッケージ全て
		KIND_ALL, // 種別全て
		ONE, // 一つ
		UNKNOWN
		;

		/**
		 * Compares val with the constant names exactly and case-sensitively. A null or unmatched
		 * string never throws as valueOf would: "kind_all" and null both give UNKNOWN.
		 */
		public static eDeleteTarget fromString(String val) {
			eDeleteTarget result = UNKNOWN;

			if (ALL.toString().equals(val)) {
				result = ALL;
			} else if (PACKAGE_ALL.toString().equals(val)) {
				result = PACKAGE_ALL;
			} else if (KIND_ALL.toString().equals(val)) {
				result = KIND_ALL;
			} else if (ONE.toString().equals(val)) {
				result = ONE;
			}

			return result;
		}
	}

	/**
	 * Log and return wrapper; the hook does all the work, and the key must be non-null because its
	 * pkg and kind are read for the log line.
	 */
	public final int saveUserInfo(AccessKey key, String info, String user_id, String pass) {
		int result = actSaveUserInfo(key, info, user_id, pass);
		Log.i(TAG(), "saveUserInfo pkg:"+key.pkg + " kind:"+key.kind + " result:" + result);
		return result;
	}

	/**
	 * The hook appends the loaded value to the caller's info buffer; the integer result says
	 * whether anything was appended.
	 */
	public final int loadUserInfo(AccessKey key, String user_id, String pass, StringBuffer info) {
		int result = actLoadUserInfo(key, user_id, pass, info);
		Log.i(TAG(), "loadUserInfo pkg:"+key.pkg + " kind:"+key.kind + " result:" + result);
		return result;
	}

	public final int delUserInfo(AccessKey key, eDeleteTarget target, String user_id, String pass) {
		// Starts as an internal error so that UNKNOWN, which matches no case below, returns this
		// code without calling any hook.
		int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
		switch (target) {
		case ALL:
			// 本体管理者モードが認証済みでないと実行できないようにチェックする
			if (CertificationStatus.getInstance().isMachineAdmin()) {
				result = actDeleteAll();
			} else {
				result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
			}
			break;
		case PACKAGE_ALL:
			result = actDeletePackageAll(key);
			break;
		case KIND_ALL:
			result = actDeleteKindAll(key);
			break;
		case ONE:
			// Only the single-entry case passes the target on to its hook.
			result = actDeleteOne(key, target, user_id, pass);
			break;
		}

		Log.i(TAG(), "delUserInfo pkg:"+key.pkg + " kind:"+key.kind + " target:"+target + " result:" + result);
		return result;
	}

	protected abstract int actSaveUserInfo(AccessKey key, String info, String user_id, String pass);
	
	protected abstract int actLoadUserInfo(AccessKey key, String user_id, String pass,  StringBuffer info);

	protected abstract int actDeleteOne(AccessKey key, eDeleteTarget target, String user_id, String pass);

	protected abstract int actDeleteKindAll(AccessKey key);

	protected abstract int actDeletePackageAll(AccessKey key);

	protected abstract int actDeleteAll();

	/**
	 * An owner counts as specified only when init_owner is non-null and non-empty, so "" and null
	 * both mean no owner.
	 */
	protected boolean hasSpecifiedOwner(AccessKey key) {
		return (key.init_owner != null && key.init_owner.length() > 0);
	}

	/**
	 * アプリのバージョンアップ・ダウングレード時に個人設定を初期化するかどうかを判定する
	 * 
	 * @return 0:問題なし(保持する)
	 */
	abstract public int checkPackageValidity();

	/**
	 * Message ids that subclasses look for among a ProtocolException's errors to choose a more
	 * specific result code.
	 */
	protected static final String ERR_KEY_ABSENT = "error.key_absent";
	protected static final String ERR_LOGIN_FAILED = "error.login_failed";
	protected static final String ERR_ACC_LOCKED = "error.account_locked";

	protected static final String ERR_AUTH_FAILED = "error.authentication_failed";
	protected static final String ERR_INVALID_PARAMS_VALUE = "error.invalid_params_value";
	protected static final String ERR_BODY_TOO_LONG = "error.body_too_long";

	/**
	 * テナントを登録する　
	 * @param tenantPass テナントパスワード
	 * @param bufTenantId テナントID(出力）
	 * @return PersonalizationService.RESULT_OPERATION_XXX
	 */
	public final int registTenant(String tenantPass, StringBuffer bufTenantId) {
		int result = actRegistTenant(tenantPass, bufTenantId);
		Log.i(TAG(), "registTenant result:" + result + " id:" + bufTenantId);
		return result;
	}
	/**
	 * Default for stores without tenants. registTenant then logs this code together with the
	 * still-untouched output buffer.
	 */
	protected int actRegistTenant(String tenantPass, StringBuffer bufTenantId) {
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}

	/**
	 * テナントをチェックする　
	 * @param tenantId テナントID
	 * @param tenantPass テナントパスワード
	 * @return PersonalizationService.RESULT_OPERATION_XXX
	 */
	public final int checkTenant(String tenantId, String tenantPass) {
		int result = actCheckTenant(tenantId, tenantPass);
		Log.i(TAG(), "checkTenant tenantId:" + tenantId + " result:" + result);
		return result;
	}
	protected int actCheckTenant(String tenantId, String tenantPass) {
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}

	/**
	 * ログを保存する　
	 * @param loginfo ログ情報
	 * @return PersonalizationService.RESULT_OPERATION_XXX
	 */
	public final int logging(LogStructure loginfo) {
		// Unlike the other wrappers this writes no log line of its own.
		return actLogging(loginfo);
	}
	protected int actLogging(LogStructure loginfo) {
		return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
	}
}
