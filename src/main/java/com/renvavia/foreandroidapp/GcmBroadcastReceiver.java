/*
 * Rewrites the received broadcast into an explicit start of GcmIntentService and reports success
 * on the broadcast.
 */
package com.renvavia.foreandroidapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's RECEIVE broadcast and hands it to GcmIntentService, holding a wake lock until the
 * service completes the intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The received intent is reused, so every extra GCM sent reaches the service; only its
		// target changes, to the service class in this app's own package.
		intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
		startWakefulService(context, intent);
		// Sets the broadcast's result code to OK once the service has been started.
		setResultCode(Activity.RESULT_OK);
	}
}
