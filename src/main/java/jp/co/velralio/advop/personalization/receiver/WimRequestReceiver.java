/*
 * Relays the user-info matching event that follows user authentication to AppAclEventService. The
 * broadcast intent is copied and retargeted to the service class, so the service receives the same
 * action and extras. Any other action is ignored.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.personalization.acl.AppAclEventService;

public class WimRequestReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:WRR";

	/** ユーザー認証による、ユーザー情報の付け合わせ要求 */
	public static final String ACTION_EXT_USER_INFO_INTERNAL_EVENT
			= "jp.co.velralio.isdk.sdkservice.system.AsyncUserInfoEvent.EXT_USER_INFO_INTERNAL_EVENT";

	public static final String EXTRA_EXT_USER_INFO_INTERNAL_EVENT = "EXT_USER_INFO_INTERNAL_EVENT";

	public static final String PERMISSION_RICOH_APP_EVENT = "jp.co.velralio.isdk.sdkservice.common.SdkService.RICOH_APP_EVENT_PERMISSION";

	/**
	 * ブロードキャストされたインテントを処理する
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ACTION_EXT_USER_INFO_INTERNAL_EVENT.equals(action)) {
			Log.i(TAG, "onRcv EXT_USER_INFO_INTERNAL_EVENT");

			// The copy keeps the original action and extras; setClass makes it an explicit service
			// intent.
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setClass(context, AppAclEventService.class);
			context.startService(serviceIntent);
		}
	}
}
