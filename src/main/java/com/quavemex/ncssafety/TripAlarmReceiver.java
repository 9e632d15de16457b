package com.quavemex.ncssafety;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The trip check-in. TripViewActivity schedules this alarm when a trip is saved; it posts a
 * notification keyed by the trip's id, which TripResultActivity cancels when the trip is closed,
 * and a tap on it opens that trip's result screen.
 */
public class TripAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		TripRecord trip = (TripRecord) intent.getSerializableExtra("trip");

		Intent result = new Intent(context, TripResultActivity.class);
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("trip", trip);
		PendingIntent tap = PendingIntent.getActivity(context, trip.tripID, result, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle(context.getString(R.string.checkin_title))
				.setContentText(context.getString(R.string.checkin_text, trip.tripName))
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(trip.tripID, notification);
	}
}
