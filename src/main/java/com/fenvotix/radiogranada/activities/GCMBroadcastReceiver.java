package com.fenvotix.radiogranada.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each GCM push to GCMIntentService, holding a wake lock until the service completes it.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		startWakefulService(context, intent);
	}
}
