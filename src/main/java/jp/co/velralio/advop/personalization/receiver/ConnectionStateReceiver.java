/*
 * Keeps the request to receive external user info events registered, and forwards network and
 * controller reboot notices to AplAclStatus. A panel boot always sends the registration request. A
 * CONNECT_STATE failure with a timeout or busy code resends it until the retry counter passes
 * RETRY_MAX. A network connect resends it only after a failure with the invalid code. The
 * connection flag, error code and retry counter are instance fields, so their history lasts only
 * as long as this receiver instance.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.personalization.acl.AplAclStatus;

public class ConnectionStateReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:CSR";

	// reboot info.
	public static final String ACTION_NOTIFY_CONTROLLER_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO";
	public static final String ACTION_CONTROLLER_REBOOTED = "jp.co.velralio.advop.monitorservice.CONTROLLER_REBOOTED";
	// network state
	public static final String ACTION_NETWORK_CONNECTED = "jp.co.velralio.isdk.sdkservice.system.SystemManager.NETWORK_CONNECTED";
	private static final String PERMISSION_RICOH_APP_CMD = "jp.co.velralio.isdk.sdkservice.common.SdkService.RICOH_APP_CMD_PERMISSION";
	private static final String EXTRA_CONNECTED = "CONNECTED";
	private static final String EXTEA_READY = "ready";
	// connect state
	public static final String ACTION_CONNECT_STATE = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookConnection.CONNECT_STATE";
	public static final String PERMISSION_APP_EVENT = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION";
	private static final String EXTRA_ERROR_CODE = "ERROR_CODE";

	// error_code
	private static final int ERROR_CODE_INVALID = 1;
	private static final int ERROR_CODE_TIMEOUT = 2;
	private static final int ERROR_CODE_BUSY = 3;

	// register extern user info.
	public static final String ACTION_NOTIFY_PANEL_BOOTED = "jp.co.velralio.isdk.sdkservice.system.SystemManager.NOTIFY_PANEL_BOOTED";
	private static final String ACTION_RECEIVE_EXT_USER_INFO_INTERNAL_EVENT = "jp.co.velralio.isdk.sdkservice.system.AsyncUserInfoEvent.RECEIVE_EXT_USER_INFO_INTERNAL_EVENT";
	private static final String EXTRA_PRODUCT_ID = "PRODUCT_ID";
	private static final String EXTRA_RECEIVE_SETTING = "RECEIVE_SETTING";

	/**
	 * Last STATE reported by CONNECT_STATE; false until the first one arrives.
	 */
	private boolean mAddressEventConnectState = false;
	/**
	 * Count of resends after timeout or busy failures since the last successful connection.
	 */
	private int mRetryCounter = 0;
	private static final int RETRY_MAX = 10;

	private static final String EXTRA_STATE = "STATE";

	/**
	 * -1 until a CONNECT_STATE arrives, and also when one carries no ERROR_CODE extra.
	 */
	int mErrorCode = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_NOTIFY_PANEL_BOOTED.equals(action)) {
			// Controller boot
			Log.i(TAG, "onRcv NOTIFY_PANEL_BOOTED");

			// Async UserInfo EventからUserInfo Changeイベントを受け取る設定をする
			registAsyncUserInfoEvent(context);
		} else if (ACTION_CONNECT_STATE.equals(action)) {
			// 通信エラー発生時に通達する
			mAddressEventConnectState = intent.getBooleanExtra(EXTRA_STATE, false);
			mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
			Log.i(TAG, "onRcv CONNECT_STATE STATE:" + mAddressEventConnectState + " ERROR_CODE:" + mErrorCode);
			// A successful connection resets the retry budget.
			if (mAddressEventConnectState) {
				mRetryCounter = 0;
			}

			if (!mAddressEventConnectState && (mErrorCode == ERROR_CODE_TIMEOUT || mErrorCode == ERROR_CODE_BUSY)) {
				// The counter is checked before it is incremented. With RETRY_MAX 10, resends
				// happen at counter values 0 through 10, eleven in all, and stop once the counter
				// reaches 11.
				if (mRetryCounter > RETRY_MAX) {
					Log.i(TAG, "CONNECT_STATE retryMAX");
				} else {
					registAsyncUserInfoEvent(context);
					mRetryCounter++;
				}
			}
		} else if (ACTION_NETWORK_CONNECTED.equals(action)) {
			// ネットワーク接続状態通知
			boolean connected = intent.getBooleanExtra(EXTRA_CONNECTED, false);
			Log.i(TAG, "onRcv NETWORK_CONNECTED[" + connected + "] AddressEventConnectState:" + mAddressEventConnectState + " ErrorCode:" + mErrorCode);
			if (connected) {
				if (!mAddressEventConnectState) {
					// Only an invalid-code failure waits for the network to come back; timeout and
					// busy failures were already retried in the CONNECT_STATE branch.
					if (mErrorCode == ERROR_CODE_INVALID) {
						registAsyncUserInfoEvent(context);
					}
				}
			}
			// AplAclStatus hears of every network change, connected or not, whatever the
			// registration branch above did.
			AplAclStatus.getInstance().notifyNetworkConnect(connected);
		} else if (ACTION_CONTROLLER_REBOOTED.equals(action)) {
			Log.i(TAG, "onRcv CONTROLLER_REBOOTED");
			AplAclStatus.getInstance().notifyReboot();
		} else if (ACTION_NOTIFY_CONTROLLER_REBOOT_INFO.equals(action)) {
			boolean ready = intent.getBooleanExtra(EXTEA_READY, false);
			Log.i(TAG, "onRcv NOTIFY_CONTROLLER_REBOOT_INFO ready:" + ready);
			// ready=false, or a missing extra, is handled like an actual reboot; ready=true does
			// nothing.
			if (!ready) {
				AplAclStatus.getInstance().notifyReboot();
			}
		}
	}

	/**
	 * Sends the request with this app's package name as product ID and RECEIVE_SETTING true. Only
	 * receivers holding the app command permission receive it.
	 */
	private void registAsyncUserInfoEvent(Context context) {
		Intent intent = new Intent(ACTION_RECEIVE_EXT_USER_INFO_INTERNAL_EVENT);
		intent.putExtra(EXTRA_PRODUCT_ID, context.getPackageName());
		intent.putExtra(EXTRA_RECEIVE_SETTING, true);

		context.sendBroadcast(intent, PERMISSION_RICOH_APP_CMD);
		Log.i(TAG, "send RECEIVE_EXT_USER_INFO_INTERNAL_EVENT");
	}
}
