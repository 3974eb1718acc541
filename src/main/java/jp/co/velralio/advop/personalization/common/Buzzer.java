/*
 * Plays short tones through one ToneGenerator shared by the class, on the system stream at maximum
 * volume, and can stop them.
 */
package jp.co.velralio.advop.personalization.common;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class Buzzer {
	public static final int BUZZER_ACK = 107;
	public static final int BUZZER_NACK = 108;
	public static final int BUZZER_COMPLETED = 110;
	/**
	 * Same value as BUZZER_NACK, so both constants play the same tone.
	 */
	public static final int BUZZER_CAUTION_L1 = 108;
	public static final int BUZZER_CAUTION_L2 = 113;
	public static final int BUZZER_CAUTION_L3 = 114;
	public static final int BUZZER_CAUTION_H1 = 115;

	private static ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

	private static final String TAG = "PS:COM:BUZ";

	public static void onBuzzer(int sound) {
		// Stopping first ends any tone still sounding before the new one starts.
		toneGenerator.stopTone();
		toneGenerator.startTone(sound);
		Log.i(TAG, String.format("onBz(%d)", sound));
	}
	
	public static void onBuzzerStop() {
		toneGenerator.stopTone();
		Log.i(TAG, String.format("onBzStop"));
	}
	
}
