/*
 * Receives authentication-info responses and hands their extras to the LoginStatus singleton. A
 * response is passed on only when its "req_mod_name" extra equals this app's package name, so
 * responses to other modules' requests are logged and dropped.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.personalization.common.LoginStatus;

/**
 * 
 * G2の本体へのログインユーザの情報やステータスが変ったことを通知するブロードキャストレシーバ
 */
public class LoginStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:LOGIN";

	// アプリ向けのGET/RESをブロードキャストする
	public static final String INTENT_ACTION_GET_AUTH_INFO = "jp.co.velralio.advop.auth.GET_AUTH_INFO";
	public static final String INTENT_ACTION_RES_GET_AUTH_INFO = "jp.co.velralio.advop.auth.RES_GET_AUTH_INFO";
	public static final String GET_AUTH_INFO_MDL_NAME = "req_mod_name";
	public static final String GET_AUTH_INFO_NEED_BILLING_CODE = "need_billing_code";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onRcv " + action + " res:" + intent.getBooleanExtra("result", false) + " mod:"
				+ intent.getStringExtra(GET_AUTH_INFO_MDL_NAME));

		if (INTENT_ACTION_RES_GET_AUTH_INFO.equals(action)) {
			// A null module name fails equals, so the response is ignored.
			if (context.getPackageName().equals(intent.getStringExtra(GET_AUTH_INFO_MDL_NAME))) {
				// インテントに入っているデータを丸ごとコピーする。
				LoginStatus.getInstance().notifyUpdateLoginStatus(intent.getExtras());
			}
		}
	}
}
