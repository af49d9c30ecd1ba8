package com.tormemex.sensatepebble.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormemex.sensatepebble.model.Track;

import java.util.Date;

/**
 * Keeps one reminder date per track, by track id, and its alarm, by the track's notification id.
 */
public class ReminderUtils {

	private static final String PREFS_NAME = "Reminders";

	/**
	 * Returns null when no reminder is kept for the track.
	 */
	public static Date getNotificationDate(Track track, Context context) {
		SharedPreferences reminders = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return reminders.contains(track.getId()) ? new Date(reminders.getLong(track.getId(), 0)) : null;
	}

	public static void addNotification(Track track, Date date, Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(track.getId(), date.getTime()).apply();
		NotificationPublisher.setAlarm(context, track.getNotificationId(), date);
	}

	public static void removeNotification(Track track, Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(track.getId()).apply();
		NotificationPublisher.cancelAlarm(context, track.getNotificationId());
	}
}
