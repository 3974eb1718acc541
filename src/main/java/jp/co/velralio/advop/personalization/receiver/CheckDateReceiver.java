/*
 * Starts PersonalizationService with the CHECK_PKG_VALIDITY action whenever the current year and
 * month differ from the pair stored in default shared preferences. Any broadcast that reaches
 * onReceive can trigger it. The exception is the power mode result, which must report success with
 * POWER_MODE equal to POWER_READY. isCheckNeed only reads the stored pair. A check counts as done
 * only after saveLatestCheckedDate records the month; until then every qualifying broadcast starts
 * the service again.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Prefs;

public class CheckDateReceiver extends BroadcastReceiver {
	private static final String TAG = "PS:RCV:CHECK";

	public static final String PANELOFF_POWER_MODE_RESULT = "jp.co.velralio.advop.monitorservice.POWER_MODE_RESULT";
	public static final int POWER_READY = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (isCheckNeed(context)) {
			if (PANELOFF_POWER_MODE_RESULT.equals(action)) {
				Bundle extras = intent.getExtras();
				// Missing extras, RESULT false, or an absent POWER_MODE (read as -1) all skip the
				// check for this broadcast.
				if (extras == null || !extras.getBoolean("RESULT", false) || (extras.getInt("POWER_MODE", -1) != POWER_READY)) {
					return;
				}
			}
			Log.i(TAG, "onRcv " + action);
			Intent service_boot_intent = new Intent(context.getApplicationContext(), PersonalizationService.class);
			service_boot_intent.setAction("jp.co.velralio.advop.personalization.CHECK_PKG_VALIDITY");
			context.startService(service_boot_intent);
		}
	}

	public static boolean isCheckNeed(Context context) {
		boolean ret = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// Before anything is saved both reads default to -1, so a check is needed. Calendar.MONTH
		// is zero-based, but saving and comparing use the same value, so they agree. For example,
		// stored year Y with month 11 against current year Y+1 with month 0 differs in year and
		// returns true.
		if (year != pref.getInt(Prefs.LAST_CHECKED_YEAR.toString(), -1) ||
				month != pref.getInt(Prefs.LAST_CHECKED_MONTH.toString(), -1)) {
			ret = true;
		}
		return ret;
	}
	
	public static void saveLatestCheckedDate(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// Year and month are written in two separate edits, each committed synchronously.
		pref.edit().putInt(Prefs.LAST_CHECKED_YEAR.toString(), year).commit();
		pref.edit().putInt(Prefs.LAST_CHECKED_MONTH.toString(), month).commit();
		Log.i(TAG, "saveLatestCheckedDate WRITTEN " + year + "/" + month);
	}
}
