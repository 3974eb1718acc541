/*
 * Turns monitor-service broadcasts about disk availability, shutdown, power mode, panel state and
 * offline mode into notifications on the shared HddStatus instance. For the "ask" broadcasts that
 * precede sleep, power-off, shutdown suppression or going offline, it first checks
 * HddAccess.isHddAccessing() and, while disk access is in progress, answers with a refusal in the
 * ordered broadcast's result extras. For the power, panel and offline asks it also calls
 * abortBroadcast, which stops an ordered broadcast from reaching lower-priority receivers. The
 * matching "result" broadcasts map their integer extras onto HddStatus enums before notifying.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;

/**
 * Monitor Serviceのブロードキャストレシーバ
 */
public class HddStatReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:HDD";

	public static final String GET_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
	public static final String CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.CTL_HDD_AVAILABILITY";
	public static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
	public static final String ADVOP_SHUTDOWN_READY = "jp.co.velralio.advop.monitorservice.ADVOP_SHUTDOWN_READY";
	public static final String PANEL_WAKEUP = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";
	public static final String PANEL_WAKEUP_G2 = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
	public static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
	public static final String POWER_MODE_RESULT = "jp.co.velralio.advop.monitorservice.POWER_MODE_RESULT";
	public static final String PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
	public static final String PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
	public static final String APPLI_OFFLINE_ASK = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";
	public static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";

	/**
	 * Values of the "PANEL_STATE" extra; only SLEEP (2) leads to the busy check, and any other
	 * value, including a missing extra read as -1, is reported as NORMAL.
	 */
	public static final int PANEL_STATE_ON = 0;
	public static final int PANEL_STATE_OFF = 1;
	public static final int PANEL_STATE_SLEEP = 2;

	/**
	 * Values of the "MODE" extra; OFFLINE_LIMITED has no branch of its own, so a result of 2 falls
	 * into the else case and is reported as OFFLINE.
	 */
	public static final int OFFLINE_MODE_ONLINE = 0;
	public static final int OFFLINE_MODE_OFFLINE = 1;
	public static final int OFFLINE_MODE_OFFLINE_LIMITED = 2;
	public static final int OFFLINE_MODE_OFFLINE_REBOOT = 3;

	/**
	 * Values of the "POWER_MODE" extra; 4 and 5 both count as sleep in the ask and result
	 * handlers, and everything else, such as 0 or a missing -1, counts as NORMAL.
	 */
	public static final int POWER_READY = 0;
	public static final int POWER_ENGINE_OFF = 4;
	public static final int POWER_CTL_STR = 5;
	/**
	 * Result-extras key that carries this app's package name when it refuses a power, panel or
	 * offline request.
	 */
	public static final String RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";
	// suppressの内容定義
	private int SUPPRESS_REBOOT = 0x00000001;
	/**
	 * Bits tested in the SUPPRESS_ASK "ID" extra by isFlagOn; bit 2 is not checked, so ID 2 is
	 * ignored while ID 5 (1|4) matches both.
	 */
	private int SUPPRESS_STOP = 0x00000004;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		HddStatus.eMountStat m_stat;
		if (GET_CTL_HDD_AVAILABILITY.equals(action)) {
			m_stat = HddStatus.eMountStat.UNMOUNTED;
			// The availability answer arrives in the ordered broadcast's result extras;
			// getResultExtras(false) gives null when none were set, and that case is reported as
			// UNMOUNTED.
			Bundle extra = getResultExtras(false);
			if (extra != null) {
				boolean avail = extra.getBoolean("is_available", false);
				Log.i(TAG, "onRcv GET_CTL_HDD_AVAILABILITY avail:" + avail);
				if (avail) {
					m_stat = HddStatus.eMountStat.MOUNTED;
				}
			} else {
				Log.i(TAG, "GET_CTL_HDD_AVAILABILITY not supported...");
			}
			HddStatus.getInstance().notifyUpdateHddMountStat(m_stat);

		} else if (CTL_HDD_AVAILABILITY.equals(action)) {
			m_stat = HddStatus.eMountStat.UNMOUNTED;
			// Same decision as above, but read from the intent's own extras instead of the result
			// extras.
			Bundle extra = intent.getExtras();
			if (extra != null) {
				boolean avail = extra.getBoolean("is_available", false);
				Log.i(TAG, "onRcv CTL_HDD_AVAILABILITY avail:" + avail);
				if (avail) {
					m_stat = HddStatus.eMountStat.MOUNTED;
				}
			} else {
				Log.i(TAG, "CTL_HDD_AVAILABILITY not supported...");
			}
			HddStatus.getInstance().notifyUpdateHddMountStat(m_stat);

		} else if (SUPPRESS_ASK.equals(action)) {
			// A missing ID reads as -1, which has every bit set, so -1 & 1 != 0 and it is handled
			// as a suppress request.
			int id = intent.getIntExtra("ID", -1);
			Log.i(TAG, "onRcv SUPPRESS_ASK id:" + id);
			if (isFlagOn(id, SUPPRESS_REBOOT) || isFlagOn(id, SUPPRESS_STOP)) {
				if (HddAccess.isHddAccessing()) {
					Log.i(TAG, "onRcv SUPPRESS_ASK refused");
					// getResultExtras(true) creates the bundle if needed; the refusal here is
					// false stored under this app's package name, and the broadcast is not
					// aborted.
					Bundle extras = getResultExtras(true);
					extras.putBoolean(context.getPackageName(), false);
				}
				// Called whether or not the request was refused.
				HddStatus.getInstance().notifySuppressGoingToShutdown();
			}

		} else if (ADVOP_SHUTDOWN_READY.equals(action)) {
			boolean rdy = intent.getBooleanExtra("ANS", false);
			Log.i(TAG, "onRcv ADVOP_SHUTDOWN_READY rdy:" + rdy);
			HddStatus.getInstance().notifyIsShutDown(rdy);

		} else if (PANEL_WAKEUP.equals(action) || PANEL_WAKEUP_G2.equals(action)) {
			Log.i(TAG, "onRcv PANEL_WAKEUP");
			// A wake-up from either action clears the shutdown state and forces the ONLINE mode.
			HddStatus.getInstance().notifyIsShutDown(false);
			HddStatus.getInstance().notifyUpdateOnline(HddStatus.eOfflineMode.ONLINE);

		} else if (POWER_MODE_ASK.equals(action)) {
			int pwr = intent.getIntExtra("POWER_MODE", -1);
			Log.i(TAG, "onRcv POWER_MODE_ASK power:" + pwr);
			// The -1 default for a missing extra matches neither 4 nor 5, so nothing is checked or
			// notified.
			if (pwr == POWER_ENGINE_OFF || pwr == POWER_CTL_STR) {
				if (HddAccess.isHddAccessing()) {
					Log.i(TAG, "onRcv POWER_MODE_ASK refused");
					Bundle extras = getResultExtras(true);
					extras.putString(RESPONCE_APPLI_NAME, context.getPackageName());
					abortBroadcast();
				}
				// Notified even when the request was refused above.
				HddStatus.getInstance().notifyPowerModeGoingToSleep();
			}

		} else if (POWER_MODE_RESULT.equals(action)) {
			int pwr = intent.getIntExtra("POWER_MODE", -1);
			boolean rst = intent.getBooleanExtra("RESULT", false);
			Log.i(TAG, "onRcv POWER_MODE_RESULT p:" + pwr + " rst:" + rst);
			HddStatus.ePowerMode p;
			if (pwr == POWER_ENGINE_OFF || pwr == POWER_CTL_STR) {
				p = HddStatus.ePowerMode.SLEEP;
			} else {
				p = HddStatus.ePowerMode.NORMAL;
			}
			HddStatus.getInstance().notifyUpdatePowerMode(p, rst);

		} else if (PANEL_STATE_ASK.equals(action)) {
			int s = intent.getIntExtra("PANEL_STATE", -1);
			Log.i(TAG, "onRcv PANEL_STATE_ASK s:" + s);
			if (s == PANEL_STATE_SLEEP) {
				if (HddAccess.isHddAccessing()) {
					Log.i(TAG, "onRcv PANEL_STATE_ASK refused");
					Bundle extras = getResultExtras(true);
					extras.putString(RESPONCE_APPLI_NAME, context.getPackageName());
					abortBroadcast();
				}
				HddStatus.getInstance().notifyPanelStateGoingToSleep();
			}
		} else if (PANEL_STATE_RESULT.equals(action)) {
			int s = intent.getIntExtra("PANEL_STATE", -1);
			Log.i(TAG, "onRcv PANEL_STATE_RESULT p:" + s);
			HddStatus.ePanelState p;
			if (s == PANEL_STATE_SLEEP) {
				p = HddStatus.ePanelState.SLEEP;
			} else {
				p = HddStatus.ePanelState.NORMAL;
			}
			HddStatus.getInstance().notifyUpdatePanelState(p);

		} else if (APPLI_OFFLINE_ASK.equals(action)) {
			// A missing MODE defaults to 0 (ONLINE), so it needs no check; this branch only
			// refuses and sends no HddStatus notification.
			int m = intent.getIntExtra("MODE", 0);
			Log.i(TAG, "onRcv APPLI_OFFLINE_ASK m:" + m);
			if (m != OFFLINE_MODE_ONLINE) {
				if (HddAccess.isHddAccessing()) {
					Log.i(TAG, "onRcv APPLI_OFFLINE_ASK refused");
					Bundle extras = getResultExtras(true);
					extras.putString(RESPONCE_APPLI_NAME, context.getPackageName());
					abortBroadcast();
				}
			}
		} else if (APPLI_OFFLINE_RESULT.equals(action)) {
			int r = intent.getIntExtra("MODE", OFFLINE_MODE_ONLINE);
			Log.i(TAG, "onRcv APPLI_OFFLINE_RESULT:" + r);
			HddStatus.eOfflineMode mode;
			if (r == OFFLINE_MODE_ONLINE) {
				mode = HddStatus.eOfflineMode.ONLINE;
			} else if (r == OFFLINE_MODE_OFFLINE_REBOOT) {
				mode = HddStatus.eOfflineMode.OFFLINE_REBOOT;
			} else {
				mode = HddStatus.eOfflineMode.OFFLINE;
			}
			HddStatus.getInstance().notifyUpdateOnline(mode);
		}
	}

	/**
	 * flgのビットがstateのビットと重なるかどうか
	 * 
	 * @param state 調べたいビット
	 * @param flg ON/OFFを調べたいビット
	 * @return flg のビットが重なる場合=ON 含まれない場合=OFF
	 **/
	public boolean isFlagOn(int state, int flg) {
		// Bitwise AND test: state 5, flg 4 gives 4, so true; state 2, flg 1 gives 0, so false.
		boolean is_on = false;
		if ((state & flg) != 0) {
			is_on = true;
		}
		return is_on;
	}
}
