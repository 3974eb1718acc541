package jp.co.velralio.advop.personalization.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.velralio.advop.personalization.receiver.LoginStatusReceiver;

/**
 * Singleton holding the logged-in user's name and password from the auth service's
 * RES_GET_AUTH_INFO. CertificationStatus clears it on every login or logout.
 */
public class LoginStatus {
	private static final String TAG = "PS:COM:LOGIN";

	private static LoginStatus mInstance = new LoginStatus();

	private volatile Bundle mLoginBundle = null;

	private LoginStatus() {
	}

	public static LoginStatus getInstance() {
		return mInstance;
	}

	/** bundle: the RES_GET_AUTH_INFO extras, or null to forget the user. */
	public void notifyUpdateLoginStatus(Bundle bundle) {
		mLoginBundle = bundle;
	}

	public boolean isStatusReady() {
		return mLoginBundle != null;
	}

	/** Unless known, asks the auth service with GET_AUTH_INFO and waits up to timeout_ms. */
	public boolean waitLoginStatusReady(Context con, long timeout_ms) {
		if (isStatusReady()) {
			return true;
		}
		Intent intent = new Intent(LoginStatusReceiver.INTENT_ACTION_GET_AUTH_INFO);
		intent.putExtra(LoginStatusReceiver.GET_AUTH_INFO_MDL_NAME, con.getPackageName());
		con.sendBroadcast(intent);
		long time_start = System.currentTimeMillis();
		while (!isStatusReady() && System.currentTimeMillis() - time_start <= timeout_ms) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		Log.i(TAG, "waitLoginStatusReady end(" + (System.currentTimeMillis() - time_start) + "msec) . ready?:" + isStatusReady());
		return isStatusReady();
	}

	public String getUserName() {
		Bundle bundle = mLoginBundle;
		return bundle == null ? null : bundle.getString(CertificationStatus.ACC_USER);
	}

	public String getPassword() {
		Bundle bundle = mLoginBundle;
		return bundle == null ? null : bundle.getString(CertificationStatus.ACC_PASS);
	}
}
