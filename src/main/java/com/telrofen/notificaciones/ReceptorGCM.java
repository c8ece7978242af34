package com.telrofen.notificaciones;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push to GCMIntentService, holding a wake lock until the service completes the intent.
 * The intent keeps its RECEIVE action, which GoogleCloudMessaging.getMessageType reads.
 */
public class ReceptorGCM extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setComponent(new ComponentName(context, GCMIntentService.class)));
	}
}
