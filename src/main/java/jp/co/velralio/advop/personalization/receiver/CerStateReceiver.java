/*
 * Feeds certification state and certification setting updates from four broadcast actions into the
 * CertificationStatus singleton. The plain actions forward the intent's own extras. The ASK
 * actions instead read the result extras that earlier receivers of an ordered broadcast set. They
 * forward them only when those extras carry result=true.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.velralio.advop.personalization.common.CertificationStatus;

public class CerStateReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:CER";
	public static final String ACTION_CER_STATE = "jp.co.velralio.advop.auth.CER_STATE";
	public static final String ACTION_CER_SETTING = "jp.co.velralio.advop.auth.CER_SETTING";
	public static final String ACTION_CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";
	public static final String ACTION_CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle;
		if (ACTION_CER_STATE_ASK.equals(action)) {
			// getResultExtras(false) returns null instead of creating an empty bundle when no
			// earlier receiver set result extras, so the null check covers an unanswered ask.
			bundle = getResultExtras(false);
			if (bundle != null && bundle.getBoolean("result", false)) {
				Log.i(TAG, "onRcv CER_STATE_ASK");
				CertificationStatus.getInstance().notifyUpdateCerState(context, bundle);
			}
		} else if (ACTION_CER_STATE.equals(action)) {
			// Any non-null extras are forwarded here without the result=true check that the ASK
			// branches apply.
			bundle = intent.getExtras();
			if (bundle != null) {
				Log.i(TAG, "onRcv CER_STATE");
				CertificationStatus.getInstance().notifyUpdateCerState(context, bundle);
			}
		} else if (ACTION_CER_SETTING_ASK.equals(action)) {
			bundle = getResultExtras(false);
			if (bundle != null && bundle.getBoolean("result", false)) {
				Log.i(TAG, "onRcv CER_SETTING_ASK");
				CertificationStatus.getInstance().notifyUpdateCerSetting(context, bundle);
			}
		} else if (ACTION_CER_SETTING.equals(action)) {
			bundle = intent.getExtras();
			if (bundle != null) {
				Log.i(TAG, "onRcv CER_SETTING");
				CertificationStatus.getInstance().notifyUpdateCerSetting(context, bundle);
			}
		}
	}
}
