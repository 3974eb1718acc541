/*
 * Answers an ordered broadcast asking for the current user's hash. It checks that the requesting
 * package is installed, waits up to one second for certification status, and checks that the user
 * is authenticated. Each outcome is reported through the result code. On success, the entry ID,
 * encoded to Base64 by Encryptor, is added to the result extras under USER_HASH.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.co.velralio.advop.personalization.common.CertificationStatus;
import jp.co.velralio.advop.personalization.common.Encryptor;

public class FileTransferReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:FILE";

	public static final String INTENT_ACTION_GET_CURRENT_USER_HASH = "jp.co.velralio.advop.personalization.ASK_CURRENT_USER_HASH";
	public static final String INTENT_KEY_REQUESTING_PACKAGE = "REQUESTING_PACKAGE";
	public static final String USER_HASH = "USER_HASH";

	private static int RESULT_REQUEST_SUCCESS = 0;
	private static int RESULT_REQUEST_FAILED_NOT_AUTHUSER = -1;
	private static int RESULT_REQUEST_FAILED_INVALID_PARAM = -2;
	private static int RESULT_REQUEST_FAILED_BUSY = -3;
	private static int RESULT_REQUEST_FAILED_INTERNAL_ERROR = -99;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (INTENT_ACTION_GET_CURRENT_USER_HASH.equals(action)) {
			String requesting_pkg = intent.getStringExtra(INTENT_KEY_REQUESTING_PACKAGE);
			// A missing or uninstalled requesting package gives -2 before any certification state
			// is consulted.
			if (requesting_pkg == null || !isExistingPackage(context, requesting_pkg)) {
				setResultCode(RESULT_REQUEST_FAILED_INVALID_PARAM);
			} else {
				// Readiness is checked first, so a timeout reports busy (-3) rather than not
				// authenticated (-1).
				if (!CertificationStatus.getInstance().waitCerStatusReady(context, 1000L)) {
					setResultCode(RESULT_REQUEST_FAILED_BUSY);
				} else if (!CertificationStatus.getInstance().isAuthUser()) {
					setResultCode(RESULT_REQUEST_FAILED_NOT_AUTHUSER);
				} else {
					setResultCode(RESULT_REQUEST_SUCCESS);
					// Result extras already set by earlier receivers are kept and extended; a new
					// bundle is made only when none exist.
					Bundle result = getResultExtras(false);
					if (result == null) result = new Bundle();
					final Long user = CertificationStatus.getInstance().getEntryId();
					result.putString(USER_HASH, Encryptor.getInstance().encodeEntryId2BASE64(context, user));
					setResultExtras(result);
				}
			}
		}
	}

	private boolean isExistingPackage(Context context, String name) {
		PackageManager pm = context.getPackageManager();
		boolean ret = false;
		if (name != null) {
			try {
				// Only whether the lookup succeeds matters; the returned info is discarded, and
				// NameNotFoundException means the package is not installed.
				pm.getPackageInfo(name, PackageManager.GET_META_DATA);
				ret = true;
			} catch (PackageManager.NameNotFoundException e) {
				ret = false;
			}
		}
		return ret;
	}
}
