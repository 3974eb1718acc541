/*
 * Validates broadcast requests to save, load or delete personal information, and starts
 * PersonalizationService with each request that passes. Intents not explicitly addressed to this
 * package are dropped before any result code is set. checkRequestParam applies its checks in
 * order, and the first one that fails decides the code: the feature flag in the default
 * SharedPreferences, then whether the requesting package is installed, then the extras each action
 * needs. The code goes back to the sender through setResultCode, and on success a copy of the
 * intent is sent to the service.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Prefs;

/**
 * 「個人情報」の保存・読込・削除の要求イベントを受信するためのブロードキャストレシーバ
 */
public class RequestReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:REQ";

	/** 個人情報保存要求 */
	public static final String INTENT_ACTION_SAVE_PERSONAL_INFO =
			"jp.co.velralio.advop.personalization.SAVE_PERSONAL_INFO";
	/** 個人情報読込要求 */
	public static final String INTENT_ACTION_LOAD_PERSONAL_INFO =
			"jp.co.velralio.advop.personalization.LOAD_PERSONAL_INFO";
	/** 個人情報削除要求 */
	public static final String INTENT_ACTION_DELETE_PERSONAL_INFO =
			"jp.co.velralio.advop.personalization.DELETE_PERSONAL_INFO";

	/** 要求元パッケージ名の格納キー */
	public static final String INTENT_KEY_REQUESTING_PACKAGE = "REQUESTING_PACKAGE";
	/** ユーザーハッシュを格納するキー */
	public static final String USER_HASH = "USER_HASH";
	/** 「個人情報の種類」の格納キー */
	public static final String INTENT_KEY_INFO_KIND = "INFO_KIND";
	/** 「個人情報」の格納キー */
	public static final String INTENT_KEY_INFO = "INFO";
	/** 「個人情報」の所有者の格納キー */
	public static final String INTENT_KEY_INFO_OWNER = "INFO_OWNER";
	/** 「個人情報」の削除対象の格納キー。 */
	public static final String INTENT_KEY_DELETE_TARGET = "DELETE_TARGET";
	/** 「個人情報」削除対象 すべて。 */
	public static final String TARGET_ALL = "ALL";
	/** 「個人情報」削除対象 指定パッケージのすべての種類。 */
	public static final String TARGET_PACKAGE_ALL = "PACKAGE_ALL";
	/** 「個人情報」削除対象 指定種類。 */
	public static final String TARGET_KIND_ALL = "KIND_ALL";
	/** 「個人情報」削除対象 指定パッケージの指定ユースケース。 */
	public static final String TARGET_ONE = "ONE";

	// 戻り値。
	private static int RESULT_REQUEST_SUCCESS = 0; ///< 個人情報処理要求の成功。
	/**
	 * Returned when the IS_FUNC_ENABLED preference is false or absent.
	 */
	private static int RESULT_REQUEST_FAILED_FUNC_DISABLED = -1; ///< 個人情報処理機能の無効。
	/**
	 * Returned for an unknown requesting package or missing, empty or unknown extras.
	 */
	private static int RESULT_REQUEST_FAILED_INVALID_PARAM = -2; ///< パラメータの不正。
	
	private static int RESULT_REQUEST_FAILED_INTERNAL_ERROR = -99; ///<　内部エラー。

	/**
	 * ブロードキャストされたインテントを処理する。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// インテントが自パッケージ宛になっていない場合は無視する。
		if (!context.getPackageName().equals(intent.getPackage())) {
			// Logged for any package mismatch, not only a null package.
			Log.w(TAG, "onRcv " + intent.getAction() + " getPackage()==null. ignore event.");
			return;
		}

		int result_code = checkRequestParam(context, intent);
		// Set before the service is started, so the sender sees the code on both success and
		// failure.
		setResultCode(result_code);
		Log.i(TAG, "onRcv " + intent.getAction() + " result_code:" + result_code);
		if (result_code == RESULT_REQUEST_SUCCESS) {
			// The copy keeps the action and all extras, and setClass makes it explicit to
			// PersonalizationService, which receives the same request.
			Intent req_intent = new Intent(intent);
			req_intent.setClass(context, PersonalizationService.class);
			context.startService(req_intent);
		}
	}

	/**
	 * リクエストの妥当性を検証
	 */
	private int checkRequestParam(Context context, Intent intent) {
		int request_result = RESULT_REQUEST_SUCCESS;

		String action = intent.getAction();
		String requesitng_pkg = intent.getStringExtra(INTENT_KEY_REQUESTING_PACKAGE);
		String kind = intent.getStringExtra(INTENT_KEY_INFO_KIND);
		String info = intent.getStringExtra(INTENT_KEY_INFO);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A preference that was never written reads as false, so the feature is off by default.
		if (pref == null || pref.getBoolean(Prefs.IS_FUNC_ENABLED.toString(), false) == false) {
			Log.w(TAG, "SharedPreferences null or function disabled!");
			request_result = RESULT_REQUEST_FAILED_FUNC_DISABLED;

		} else if (requesitng_pkg == null || !isExistingPackage(context, requesitng_pkg)) {
			Log.w(TAG, "requesting package (" + requesitng_pkg + ")is invalid.");
			request_result = RESULT_REQUEST_FAILED_INVALID_PARAM;

		} else if (action.equals(RequestReceiver.INTENT_ACTION_SAVE_PERSONAL_INFO)) {
			// SAVE needs a non-empty kind and info; for example kind "x" with info "" is rejected.
			if (kind == null || kind.length() == 0 || info == null || info.length() == 0) {
				Log.i(TAG, "SAVE_PERSONAL_INFO invalid param. kind:" + kind);
				request_result = RESULT_REQUEST_FAILED_INVALID_PARAM;
			}
		} else if (action.equals(RequestReceiver.INTENT_ACTION_LOAD_PERSONAL_INFO)) {
			if (kind == null || kind.length() == 0) {
				Log.i(TAG, "LOAD_PERSONAL_INFO invalid param. kind:" + kind);
				request_result = RESULT_REQUEST_FAILED_INVALID_PARAM;
			}
		} else if (action.equals(RequestReceiver.INTENT_ACTION_DELETE_PERSONAL_INFO)) {
			String target = intent.getStringExtra(INTENT_KEY_DELETE_TARGET);
			// DELETE needs one of the four target names; KIND_ALL and ONE also need a non-empty
			// kind, while ALL and PACKAGE_ALL accept none. For example target ONE with kind ""
			// gives INVALID_PARAM.
			if (target == null
					|| (!target.equals(TARGET_ALL) && !target.equals(TARGET_PACKAGE_ALL)
							&& !target.equals(TARGET_KIND_ALL) && !target.equals(TARGET_ONE))
					|| (target.equals(TARGET_KIND_ALL) && (kind == null || kind.length() == 0))
					|| (target.equals(TARGET_ONE) && (kind == null || kind.length() == 0))) {
				Log.i(TAG, "DELETE_PERSONAL_INFO invalid param. target:" + target + " kind:" + kind);
				request_result = RESULT_REQUEST_FAILED_INVALID_PARAM;
			}
		}
		return request_result;
	}

	/**
	 * Uses getPackageInfo only as an existence probe: NameNotFoundException means the package is
	 * not installed, and the result is then false.
	 */
	private boolean isExistingPackage(Context context, String name) {
		boolean bRet = false;
		PackageManager packageManager = context.getPackageManager();
		if (name != null) {
			try {
				packageManager.getPackageInfo(name, PackageManager.GET_META_DATA);
				bRet = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return bRet;
	}
}
