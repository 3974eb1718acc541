/*
 * Caches the authentication setting and the current login state, each delivered as a Bundle, and
 * answers permission and role questions from them. The two bundles arrive through
 * notifyUpdateCerSetting and notifyUpdateCerState, and waitCerStatusReady can request both by
 * broadcast and poll until they are stored. Most checks read the integer under AUTH_LIMIT_FUNC_SYS
 * as a bit mask in which a cleared bit grants a function, often combined with the
 * AUTH_TICKET_INFO_EXIST flag and the guest test. Whenever both bundles are present after an
 * update, registered listeners are told on the main thread.
 */
package jp.co.velralio.advop.personalization.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.advop.personalization.receiver.CerStateReceiver;

public class CertificationStatus {
	public static final String AUTH_APL_SDKJ = "sdkj";
	public static final String AUTH_APL_SDK1 = "sdk1";
	public static final String AUTH_APL_SDK2 = "sdk2";
	public static final String AUTH_APL_SDK3 = "sdk3";
	public static final String AUTH_APL_SYS  = "sys";
	public static final String AUTH_APL_COPY = "copy";
	public static final String AUTH_APL_PRINTER = "printer";
	public static final String AUTH_APL_FAX = "fax";
	public static final String AUTH_APL_SCAN = "scan";
	public static final String AUTH_APL_DOCBOX = "docbox";
	public static final String AUTH_APL_BROWSER = "browser";
	public static final String AUTH_APL_ALL  = "all";
	public static final String AUTH_LIMIT_FUNC_SYS = "limit_func_sys";
	public static final String AUTH_LIMIT_FUNC_COPY = "limit_func_copy";
	public static final String AUTH_LIMIT_FUNC_SCAN = "limit_func_scan";
	public static final String AUTH_LIMIT_FUNC_FAX = "limit_func_fax";
	public static final String AUTH_LIMIT_FUNC_PRINTER = "limit_func_printer";
	public static final String AUTH_LIMIT_FUNC_DOCBOX = "limit_func_docbox";
	public static final String AUTH_LIMIT_FUNC_BROWSER = "limit_func_browser";
	public static final String AUTH_LIMIT_FUNC_SDK1    = "limit_func_sdk1";
	public static final String AUTH_LIMIT_FUNC_SDK2    = "limit_func_sdk2";
	public static final String AUTH_LIMIT_FUNC_SDK3    = "limit_func_sdk3";
	public static final String AUTH_LIMIT_FUNC_SDKJ    = "limit_func_sdkj";
	public static final String AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID    = "productid";
	public static final String AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE    = "enable";
	public static final String AUTH_TICKET_INFO_ENTRYID = "ticket_info_entryid";
	public static final String AUTH_TICKET_INFO_EXIST = "ticket_info_exist";
	public static final String AUTH_TICKET_INFO_USER_ADDRESS = "user_address";
	
	public static final String REQUIRED_FUNC = "jp.co.velralio.advop.metadata.RequiredFunction";

	/**
	 * Bits of the AUTH_LIMIT_FUNC_SYS mask; canMachineManage scans the lowest MANAGER_MAX of them,
	 * 0x0001 through 0x0100.
	 */
	public static final int LIMIT_ADMIN_M = 0x0001;
	public static final int LIMIT_ADMIN_U = 0x0002;
	public static final int LIMIT_ADMIN_D = 0x0004;
	public static final int LIMIT_ADMIN_N = 0x0008;
	public static final int LIMIT_AUTH_U  = 0x0010;
	public static final int LIMIT_SUPER   = 0x0020;
	public static final int LIMIT_SERVICE = 0x0040;
	public static final int LIMIT_C_SERVICE = 0x0080;
	public static final int LIMIT_C_DESIGNER= 0x0100;
	public static final String ACC_USER = "user_name";
	public static final String ACC_PASS = "password";
	public static final String ACC_DRIVER_ENCRYPT = "driver_encryption";
	public static final String ACC_REQ_MOD_NAME = "req_mod_name";
	public static final String ACC_RESULT = "result";
	public static final String ACC_PASS_CHARID = "char_code_id_password";
	public static final String ACC_USER_CHARID = "char_code_id_user_name";
	/**
	 * Number of bits checked by canMachineManage, covering LIMIT_ADMIN_M at bit 0 through
	 * LIMIT_C_DESIGNER at bit 8.
	 */
	private static final int MANAGER_MAX = 9;

	/* log tag */
	private static final String TAG = "PS:COM:CER";

	public enum AppKind {
		FAX, SCANNER
	}

	public interface ICerEventListener {
		public void notifyUpdateCerInfo();
	}

	/**
	 * Single shared instance created eagerly when the class loads; the private constructor leaves
	 * getInstance as the only way in.
	 */
	private static CertificationStatus mInstance = new CertificationStatus();

	/**
	 * volatile so a thread polling in waitCerStatusReady sees a bundle stored by another thread;
	 * null means that bundle has not arrived yet.
	 */
	private volatile Bundle mCerStateBundle = null;
	private volatile Bundle mCerSettingBundle = null;

	/**
	 * Bound to the main looper so listener callbacks run on the main thread, whichever thread
	 * stored the bundle.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write so a notification pass can iterate while listeners are added or removed
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<ICerEventListener> mListenerList = new CopyOnWriteArrayList<ICerEventListener>();

	private CertificationStatus() {
	}

	public static CertificationStatus getInstance() {
		return mInstance;
	}

	/**
	 * Ready only once both bundles are non-null; until then most role checks return their default.
	 */
	public boolean isStatusReady() {
		return (mCerStateBundle != null && mCerSettingBundle != null);
	}

	/**
	 * Returns at once if ready; otherwise requests both bundles and polls every 50 ms until both
	 * are stored or timeout_ms elapses. With timeout_ms 1000 it gives up after about 20 sleeps and
	 * returns false. The calling thread is blocked for the whole wait.
	 */
	public boolean waitCerStatusReady(Context con, long timeout_ms) {
		boolean result = true;
		if (isStatusReady()) {
			return result;
		}

		// Readiness needs both halves, so both requests go out before polling starts.
		sendRequestCerSetting(con);
		sendRequestCerState(con);
		long time_start = System.currentTimeMillis();
		Log.i(TAG, "waitCerStatusReady: waiting....");
		while (!isStatusReady()) {
			if (System.currentTimeMillis() - time_start > timeout_ms){
				result = false;
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with false and stays set for the caller.
				Thread.currentThread().interrupt();
				result = false;
				break;
			}
		}
		long time_end = System.currentTimeMillis();
		Log.i(TAG, "waitCerStatusReady end(" + (time_end-time_start) + "msec) . ready?:" + result);
		return result;
	}

	/**
	 * hasPermission provides that permission of required function(reqfunc) can
	 * be used or not.
	 * @param reqfunc
	 *            ; required function name
	 * @param productId
	 * 				; SDKJ productId
	 * @return true: it is OK. / false: not OK (not in any setting or login status).
	 */
	public boolean hasPermission(String reqfunc, long productId) {
		boolean ret = false;
		logging();

		// Three kinds of request: a sys request with a binary mask after a comma, the SDKJ
		// per-product list, or any other key read directly from the state bundle. contains()
		// rather than equals() lets the sys string carry its suffix.
		if (reqfunc.contains(AUTH_LIMIT_FUNC_SYS)) {
			String[] sysstr = reqfunc.split(",");
			// The part after the first comma is parsed in base 2, so "limit_func_sys,000000011"
			// gives 3, asking for LIMIT_ADMIN_M or LIMIT_ADMIN_U. A missing suffix throws
			// ArrayIndexOutOfBoundsException and non-binary digits throw NumberFormatException.
			int reqmanager = Integer.parseInt(sysstr[1], 2);
			Log.i(TAG, "hasPermission reqmanager:"+Integer.toBinaryString(reqmanager));

			ret = canMachineManage(reqmanager);
		} else if (reqfunc.contains(AUTH_LIMIT_FUNC_SDKJ)) {
			Log.d(TAG, "input product id = " + productId);
			// The SDKJ entry is a list of maps, each holding a Long product id and an Integer
			// enable flag; the cast cannot be checked at run time.
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> list = mCerStateBundle == null ? null
				: (ArrayList<HashMap<String, Object>>) mCerStateBundle.getSerializable(AUTH_LIMIT_FUNC_SDKJ);
			if (list != null) {
				Log.d(TAG, "get SDKJ list");
				for (HashMap<String, Object> map : list) {
					Long id = (Long) map.get(AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
					Log.d(TAG, "sdkj: productID = " + id);

					// id is unboxed for a primitive comparison; the first matching entry decides
					// and ends the method.
					if (productId == id) {
						Integer enable = (Integer) map.get(AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);
						Log.d(TAG, "sdkj: enable = " + enable);
						// As in the state checks, 0 means permitted, so enable 0 grants access.
						ret = enable == 0;
						return ret;
					}
				}
				// A list with no entry for productId denies; when the list itself is absent, ret
				// stays false and falls through to the log line.
				return false;
			}
		} else {
			if (mCerStateBundle != null) {
				// A missing key defaults to -1, so only an explicit 0 grants.
				if (mCerStateBundle.getInt(reqfunc, -1) == 0) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}

		Log.i(TAG, "hasPermission reqfunc:"+reqfunc+" ret:"+ret);
		return ret;
	}

	/**
	 * Returns true if any bit set in req_manager is cleared in the effective limit mask. For
	 * example req_manager 0x0003 with bit 0 clear in the limit returns true on the first
	 * iteration.
	 */
	public boolean canMachineManage(int req_manager) {
		if (mCerStateBundle == null || mCerSettingBundle == null) {
			return false;
		}

		int cer_state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int cer_setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);

		// Guests never manage the machine, whatever the masks say.
		if (isGuest()) {
			return false;
		}

		int limit;
		// For an authenticated user a function is limited only when both state and setting limit
		// it; the AND clears every bit that either one leaves clear.
		if (isAuthUser()) {
			limit = (cer_state_val & cer_setting_val);
		} else {
			// Other users: when at least one of LIMIT_C_SERVICE and LIMIT_C_DESIGNER is clear in
			// the state, every other bit is forced on, so only those two can grant. State 0x007F
			// gives limit 0xFFFFFE7F, and req_manager 0x0180 then succeeds at bit 7.
			if ((cer_state_val & (LIMIT_C_SERVICE | LIMIT_C_DESIGNER)) < (LIMIT_C_SERVICE | LIMIT_C_DESIGNER)) {
				limit = 0xFFFFFE7F | cer_state_val;
			} else {
				// With both bits set the state mask is used unchanged.
				limit = cer_state_val;
			}
		}

		// a cleared bit means the function is not limited
		for (int i = 0; i < MANAGER_MAX; i++) {
			int cbit = 0x01 << i;
			if ((cbit & req_manager) != 0) {
				if ((limit & cbit) == 0) {
					return true;
				}
			}
		}

		// No requested bit was clear in the limit; this also covers req_manager 0.
		return false;
	}

	/**
	 * Machine admin means not a guest, a ticket present, and LIMIT_ADMIN_M clear in the state;
	 * isDocAdmin and isUserAdminLogin follow the same pattern with LIMIT_ADMIN_D and
	 * LIMIT_ADMIN_U.
	 */
	public boolean isMachineAdmin() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_ADMIN_M) && ticket != 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Reads the setting bundle only; true when LIMIT_ADMIN_M is set there.
	 */
	public boolean isMachinAdminSettingEnable() {
		return isFlagOn(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS), LIMIT_ADMIN_M);
	}

	public boolean isDocAdmin() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_ADMIN_D) && ticket != 0) {
			ret = true;
		}

		return ret;
	}

	public boolean isUserAdminLogin() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_ADMIN_U) && ticket != 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Before both bundles arrive everyone counts as a guest.
	 */
	public boolean isGuest() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return true;
		}

		boolean result = true;
		int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0);
		// Guest means authentication is enabled in the setting, the state mask equals the setting
		// mask, and no ticket exists; any difference between the masks, or a ticket, means not a
		// guest.
		if (setting_val == state_val && isFlagOn(setting_val, LIMIT_AUTH_U) && ticket == 0) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Returns true while either bundle is missing.
	 */
	public boolean isAuthUser() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return true;
		}

		boolean result = true;
		int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0);
		// Authenticated user means authentication is enabled in the setting, LIMIT_AUTH_U is
		// cleared in the state, and a ticket is present.
		if (isFlagOn(setting_val, LIMIT_AUTH_U) && !isFlagOn(state_val, LIMIT_AUTH_U) && ticket != 0) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Reads only the setting bundle; a non-zero per-app value counts as available, and a missing
	 * key reads as 0, giving false.
	 */
	public boolean isAppAuthAvailable(AppKind app) {
		boolean ret = false;
		if (mCerSettingBundle == null) {
			return ret;
		}

		switch (app) {
		case FAX:
			if (mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_FAX) != 0) {
				ret = true;
			}
			break;
		case SCANNER:
			if (mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SCAN) != 0) {
				ret = true;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * The state bundle matters only for the null guard; the answer depends on LIMIT_AUTH_U in the
	 * setting alone.
	 */
	public boolean isAuthAvailable() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		ret = isFlagOn(setting_val, LIMIT_AUTH_U);
		return ret;
	}

	/**
	 * Not a guest and LIMIT_C_SERVICE cleared in the state; isPanelDesigner and isMfpService do
	 * the same with LIMIT_C_DESIGNER and LIMIT_SERVICE. None of the three look at the ticket flag.
	 */
	public boolean isPanelService() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_C_SERVICE)) {
			ret = true;
			return ret;
		}

		return ret;
	}

	public boolean isPanelDesigner() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_C_DESIGNER)) {
			ret = true;
			return ret;
		}

		return ret;
	}

	public boolean isMfpService() {
		if (mCerSettingBundle == null || mCerStateBundle == null) {
			return false;
		}

		boolean ret = false;
		int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
		if (!isGuest() && !isFlagOn(state_val, LIMIT_SERVICE)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * True if any bit of flg is set in state, so a multi-bit flg passes when just one of its bits
	 * is on.
	 */
	public boolean isFlagOn(int state, int flg) {
		return ((state & flg) != 0);
	}

	public void notifyUpdateCerState(Context con, Bundle bundle) {

		/* If Login Status changed, Update LoginStatus */
		if (mCerStateBundle == null || mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS) != bundle.getInt(AUTH_LIMIT_FUNC_SYS)){
			// The comparison uses the old bundle, so it runs before the replacement below; a first
			// delivery with no old bundle also counts as a change.
			Log.i(TAG, "notifyUpdateCerState Login/Logout occurred");
			LoginStatus.getInstance().notifyUpdateLoginStatus(null);
		}

		mCerStateBundle = bundle;
		logging();

		// A state that arrives before the setting is stored without notifying anyone and is
		// announced when the setting comes.
		if (mCerStateBundle == null || mCerSettingBundle == null) {
			return;
		}

		// Posted rather than called so listeners run on the main thread after this method returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ICerEventListener l: mListenerList) {
					l.notifyUpdateCerInfo();
				}
			}
		});
	}

	/**
	 * Mirror of notifyUpdateCerState for the setting bundle, without the login-change check.
	 */
	public void notifyUpdateCerSetting(Context con, Bundle bundle) {
		mCerSettingBundle = bundle;
		logging();

		if (mCerStateBundle == null || mCerSettingBundle == null) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ICerEventListener l: mListenerList) {
					l.notifyUpdateCerInfo();
				}
			}
		});
	}

	/**
	 * Writes both masks in binary for diagnostics; missing keys print as 0.
	 */
	public void logging() {
		if (mCerSettingBundle != null) {
			Log.i(TAG, "CER_SETTING: "
					+ "sys:"+Integer.toBinaryString(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS))
					+ " cpy:"+Integer.toBinaryString(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_COPY))
					+ " scn:"+Integer.toBinaryString(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SCAN))
					+ " fax:"+Integer.toBinaryString(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_FAX))
					+ " prn:"+Integer.toBinaryString(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_PRINTER))
					);
		}

		if (mCerStateBundle != null) {
			Log.i(TAG, "CER_STATE  : "
					+ "entryId:"+getEntryId()+""
					+ " user_id:"+mCerStateBundle.getString("user_id")
					+ " sys:"+Integer.toBinaryString(mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS))
					+ " cpy:"+Integer.toBinaryString(mCerStateBundle.getInt(AUTH_LIMIT_FUNC_COPY))
					+ " scn:"+Integer.toBinaryString(mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SCAN))
					+ " fax:"+Integer.toBinaryString(mCerStateBundle.getInt(AUTH_LIMIT_FUNC_FAX))
					+ " prn:"+Integer.toBinaryString(mCerStateBundle.getInt(AUTH_LIMIT_FUNC_PRINTER))
					);
		}
	}

	/**
	 * Get log in user's entryID If log out, return -1;
	 * 
	 * @return log in user's entryID If log out or no ticket, return -1;
	 */
	public long getEntryId() {
		// Stays -1 when the state is missing or AUTH_TICKET_INFO_EXIST is not positive; the id is
		// stored as a double and truncated to long, so 42.0 becomes 42.
		long entryId = -1;
		// get ticket info from status.
		if (mCerStateBundle != null && mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST, 0) > 0) {
			// 1 is having ticket, 0 is no ticket.

			// get entryId from ticket_info_entryid.
			entryId = (long) mCerStateBundle.getDouble(AUTH_TICKET_INFO_ENTRYID, -1);
		}

		return entryId;
	}
	
	/**
	 * A listener already in the list is ignored. One added after both bundles arrived gets a
	 * single catch-up call on the main thread rather than waiting for the next update.
	 */
	public void addListener(final ICerEventListener listener) {
		if (!mListenerList.contains(listener)) {
			Log.i(TAG, "addListener:" + listener.getClass().getSimpleName());
			mListenerList.add(listener);
			if (isStatusReady()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.notifyUpdateCerInfo();
					}
				});
			}
		}
	}
	
	/**
	 * Removing an unknown listener changes nothing apart from the log line.
	 */
	public void removeListener(ICerEventListener listener) {		
		Log.i(TAG, "removeListener:" + listener.getClass().getSimpleName());
		mListenerList.remove(listener);
	}
	
	/**
	 * Ordered broadcast asking about all apps (kind AUTH_APL_ALL), with a new CerStateReceiver as
	 * final result receiver and an empty Bundle as initial extras; the null scheduler runs that
	 * receiver on the main thread.
	 */
	public void sendRequestCerState(Context context) {
		Intent sendintent = new Intent("jp.co.velralio.advop.auth.CER_STATE_ASK");
		sendintent.putExtra("kind", AUTH_APL_ALL);
		context.sendOrderedBroadcast(sendintent, null, new CerStateReceiver(), null, 0, null, new Bundle());
	}

	/**
	 * Same as sendRequestCerState but with the setting action.
	 */
	public void sendRequestCerSetting(Context context) {
		Intent sendintent = new Intent("jp.co.velralio.advop.auth.CER_SETTING_ASK");
		sendintent.putExtra("kind", AUTH_APL_ALL);
		context.sendOrderedBroadcast(sendintent, null, new CerStateReceiver(), null, 0, null, new Bundle());
	}
}
