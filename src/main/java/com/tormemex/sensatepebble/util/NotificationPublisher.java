/*
 * Schedules per-track reminder alarms and turns each fired alarm into a notification. setAlarm
 * stores the track id under the "id" extra and registers a broadcast PendingIntent for this
 * receiver, using that id as the request code. cancelAlarm rebuilds a matching PendingIntent to
 * remove the alarm. When an alarm fires, onReceive looks the id up in TrackList to name the track
 * in the message, and tapping the notification opens MainActivity.
 */
package com.tormemex.sensatepebble.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.view.activity.MainActivity;

import java.util.Date;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent onTapIntent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onTapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder sensateBuilder = new NotificationCompat.Builder(context);

		int notificationId = intent.getIntExtra("id", -1);
		// An intent without the "id" extra yields -1 and produces no notification.
		if (notificationId == -1) return;

		// The id stored by setAlarm is used here as a notification id lookup; when no track
		// matches, the generic message is kept.
		Track forTrack = TrackList.getTrackForNotificationId(notificationId);

		String message = "Time for Sensate";

		if (forTrack != null) {
			message = "Time for " + forTrack.getName();
		}

		sensateBuilder.setAutoCancel(true)
				.setLocalOnly(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(new Date().getTime())
				.setSmallIcon(R.drawable.reminder_icon)
				.setTicker("Sensate")
				.setContentTitle("Sensate")
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setContentInfo("Sensate");
		// FLAG_INSISTENT is a flag of the built notification, not a default: it repeats the sound
		// until the reminder is seen.
		Notification notification = sensateBuilder.build();
		notification.flags |= Notification.FLAG_INSISTENT;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the track's notification id, or under the received id when no track is
		// found, replaces an earlier reminder with the same id instead of adding another.
		notificationManager.notify(forTrack != null ? forTrack.getNotificationId() : notificationId, notification);

	}

	public static void setAlarm (Context context, int trackId, Date date) {

		AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		Intent intent = new Intent(context, NotificationPublisher.class);

		// Key
		intent.putExtra("id", trackId);
		// The request code makes each track's PendingIntent distinct; extras do not count when
		// PendingIntents are matched, so without it every track would share one alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, trackId, intent, 0);

		// From Android 6.0, setExactAndAllowWhileIdle also fires in Doze; from 4.4, setExact keeps
		// the time exact where set may be deferred.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), alarmIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), alarmIntent);
		} else {
			//if under KitKat, use normal set() method instead
			alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), alarmIntent);
		}


	}

	public static void cancelAlarm(Context context, int trackId) {

		Intent intent = new Intent(context, NotificationPublisher.class);
		// Uses the same component and request code as setAlarm, so this matches the alarm set for
		// that track; the absent extra does not affect matching.
		PendingIntent sender = PendingIntent.getBroadcast(context, trackId, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(sender);

	}

}
