/*
 * Handles each incoming push intent. It reads the extras and, only when
 * StatusManager.isNotificacion accepts the "idTN" value, builds a Notificacion from the date,
 * code, message and summary extras. An ordinary push message is then shown as a system
 * notification that opens HomeActivity with the push attached. Whatever the outcome, the intent is
 * finally handed back through GCMBroadcastReceiver.completeWakefulIntent.
 */
package com.fenvotix.radiogranada.activities;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.config.StatusManager;
import com.fenvotix.radiogranada.objects.Notificacion;

import java.net.URLDecoder;
import java.text.ParseException;

public class GCMIntentService extends IntentService {

	/**
	 * Static, so it is shared by all intents handled in this process. It is incremented before
	 * each notification, which means the first one uses id 2 and each later one a new id, and it
	 * starts again at 1 when the process is recreated.
	 */
	private static int  NOTIF_ALERTA_ID = 1;
	
	
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Crashlytics.start(getApplicationContext());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		System.out.println("Push recibida");
		if (!extras.isEmpty()){
			if(extras.containsKey("idTN")){
				String id = extras.getString("idTN");
				System.out.println(id);
				if(StatusManager.isNotificacion(getApplicationContext(), id)){
					Notificacion push = new Notificacion();
					String aux = intent.getExtras().getString("fechaNotificacion");
					if(aux != null) {
						try {
							// The date text is parsed with IConfig.sdfDateTime into epoch
							// milliseconds stored as text; on ParseException the timestamp stays
							// unset and the push is still shown.
							push.setTimestampNotificacion(Long.toString(IConfig.sdfDateTime.parse(aux).getTime()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// The code is set first. If decoding msg or resumen fails, for example because
					// an extra is missing or holds bad percent-encoding, the error is logged,
					// later fields stay unset and display still goes ahead.
					try {
						push.setCodNotificacion(intent.getExtras().getString("cod"));
						push.setTextoNotificacion(URLDecoder.decode(intent.getExtras().getString("msg"), "UTF-8"));
						push.setResumenNotificacion(URLDecoder.decode(intent.getExtras().getString("resumen"), "UTF-8"));
					} catch (Throwable e) {
						Log.d("GCMIntentService.onMessage","Error insertando push",e);
					}
					// MANDAMOS LA NOTIFICACION
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
						mostrarNotification(push);
					}
				}
			}
		}
		
		// Reached after every branch, whether or not a notification was shown.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void mostrarNotification(Notificacion push) {
		NOTIF_ALERTA_ID++;
		String title = "Notificaci\u00f3n ";
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ser_neg)
			.setAutoCancel(true).setContentTitle(title)
			.setContentText(push.getTextoNotificacion())
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setDefaults(Notification.DEFAULT_VIBRATE);

		Intent notIntent = new Intent(this, HomeActivity.class);
		notIntent.putExtra("push", push);
		
		// The notification's id as request code gives each notification its own PendingIntent, so
		// its "push" extra stays the push it shows.
		PendingIntent contIntent = PendingIntent.getActivity(this, NOTIF_ALERTA_ID, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contIntent);
		// Posting under the fresh id adds a new notification instead of replacing the previous
		// one.
		mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
	}

}
