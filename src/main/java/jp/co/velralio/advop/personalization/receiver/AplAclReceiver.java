/*
 * Passes the ACL setting enable broadcast on to the shared AplAclStatus singleton, carrying the
 * broadcast's ENABLE boolean extra as the new state.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.personalization.acl.AplAclStatus;

public class AplAclReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:AAR";
	public static final String ACTION_NOTIFY_ACL_SETTING_ENABLE = "jp.co.velralio.advop.auth.NOTIFY_ACL_SETTING_ENABLE";

	private static final String EXTRA_ENABLE = "ENABLE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_NOTIFY_ACL_SETTING_ENABLE.equals(action)) {
			// A broadcast that lacks the ENABLE extra is treated as disabled.
			boolean isAclEnable = intent.getBooleanExtra(EXTRA_ENABLE, false);
			Log.i(TAG, "onRcv NOTIFY_ACL_SETTING_ENABLE ENABLE:" + isAclEnable);
			AplAclStatus.getInstance().notifyAplAclEnable(isAclEnable);
		}
	}
}
