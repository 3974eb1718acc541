/*
 * Accepts its broadcasts and does no processing in onReceive.
 */
package jp.co.velralio.advop.personalization.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReleaseStoppedStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 受信のみで処理は行わない
	}

}
