package jp.co.velralio.advop.personalization.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.advop.personalization.receiver.HddStatReceiver;

/**
 * Singleton holding the HDD state that the monitor service reports through HddStatReceiver: mount
 * state, power mode, panel state, offline mode and shutdown. Every change reaches the listeners.
 */
public class HddStatus {
	private static final String TAG = "PS:COM:HDD";

	public enum eIsHddReady {
		READY, // mounted, and neither shut down, asleep, offline nor going down
		NOT_READY, // unmounted
		BUSY, // mounted, but shut down, asleep, offline or going down
		UNKNOWN // nothing known yet
	}

	public enum eMountStat {
		MOUNTED, UNMOUNTED
	}

	public enum ePowerMode {
		NORMAL, SLEEP
	}

	public enum ePanelState {
		NORMAL, SLEEP
	}

	public enum eOfflineMode {
		ONLINE, OFFLINE, OFFLINE_REBOOT
	}

	public interface IHddEventListener {
		public void notifyUpdateHddStatus();
	}

	private static HddStatus mInstance = new HddStatus();

	private volatile eMountStat mMountStat = null;
	private volatile int mMountAnswers = 0;
	private volatile ePowerMode mPowerMode = ePowerMode.NORMAL;
	private volatile ePanelState mPanelState = ePanelState.NORMAL;
	private volatile eOfflineMode mOfflineMode = eOfflineMode.ONLINE;
	private volatile boolean mIsShutDown = false;
	private volatile boolean mGoingToShutdown = false;
	private volatile boolean mPowerGoingToSleep = false;
	private volatile boolean mPanelGoingToSleep = false;

	private CopyOnWriteArrayList<IHddEventListener> mListenerList = new CopyOnWriteArrayList<IHddEventListener>();

	private HddStatus() {
	}

	public static HddStatus getInstance() {
		return mInstance;
	}

	public eIsHddReady isHddReady() {
		if (mMountStat == null) {
			return eIsHddReady.UNKNOWN;
		} else if (mMountStat == eMountStat.UNMOUNTED) {
			return eIsHddReady.NOT_READY;
		} else if (mIsShutDown || mGoingToShutdown || mPowerMode == ePowerMode.SLEEP || mPowerGoingToSleep
				|| mPanelState == ePanelState.SLEEP || mPanelGoingToSleep || mOfflineMode != eOfflineMode.ONLINE) {
			return eIsHddReady.BUSY;
		}
		return eIsHddReady.READY;
	}

	public eOfflineMode getOfflineMode() {
		return mOfflineMode;
	}

	/**
	 * Unless the HDD is ready, asks the monitor service with the ordered broadcast
	 * GET_CTL_HDD_AVAILABILITY, whose answer HddStatReceiver takes, and waits up to timeout_ms for
	 * that answer.
	 */
	public eIsHddReady waitHddStatusReady(Context con, long timeout_ms) {
		if (isHddReady() == eIsHddReady.READY) {
			return eIsHddReady.READY;
		}
		int answers = mMountAnswers;
		Intent intent = new Intent(HddStatReceiver.GET_CTL_HDD_AVAILABILITY);
		con.sendOrderedBroadcast(intent, null, new HddStatReceiver(), null, 0, null, new Bundle());
		long time_start = System.currentTimeMillis();
		while (answers == mMountAnswers && System.currentTimeMillis() - time_start <= timeout_ms) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		eIsHddReady result = isHddReady();
		Log.i(TAG, "waitHddStatusReady end(" + (System.currentTimeMillis() - time_start) + "msec) . " + result);
		return result;
	}

	public void notifyUpdateHddMountStat(eMountStat stat) {
		mMountStat = stat;
		mMountAnswers++;
		notifyListeners();
	}

	public void notifySuppressGoingToShutdown() {
		mGoingToShutdown = true;
		notifyListeners();
	}

	/** The shutdown asked with SUPPRESS_ASK happened (true) or was called off (false). */
	public void notifyIsShutDown(boolean is_shutdown) {
		mIsShutDown = is_shutdown;
		mGoingToShutdown = false;
		notifyListeners();
	}

	public void notifyPowerModeGoingToSleep() {
		mPowerGoingToSleep = true;
		notifyListeners();
	}

	/** The power mode asked with POWER_MODE_ASK: taken when result is true. */
	public void notifyUpdatePowerMode(ePowerMode mode, boolean result) {
		if (result) {
			mPowerMode = mode;
		}
		mPowerGoingToSleep = false;
		notifyListeners();
	}

	public void notifyPanelStateGoingToSleep() {
		mPanelGoingToSleep = true;
		notifyListeners();
	}

	public void notifyUpdatePanelState(ePanelState state) {
		mPanelState = state;
		mPanelGoingToSleep = false;
		notifyListeners();
	}

	public void notifyUpdateOnline(eOfflineMode mode) {
		mOfflineMode = mode;
		notifyListeners();
	}

	public void addListener(IHddEventListener listener) {
		mListenerList.addIfAbsent(listener);
	}

	public void removeListener(IHddEventListener listener) {
		mListenerList.remove(listener);
	}

	private void notifyListeners() {
		Log.i(TAG, "HDD status:" + isHddReady() + " mount:" + mMountStat + " offline:" + mOfflineMode);
		for (IHddEventListener l : mListenerList) {
			l.notifyUpdateHddStatus();
		}
	}
}
