/*
 * Drives a track's detail screen under Robolectric to schedule a reminder through the date and
 * time dialog. It then checks the label, the alarm held by the AlarmManager shadow, and that a
 * newly built screen shows the same state. It hands the alarm's intent to NotificationPublisher to
 * check the notification, then turns the switch off and checks that the alarm is gone. The second
 * test feeds the publisher intents built by hand: one without an id and one with an id that
 * matches no track.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tormemex.sensatepebble.AppState;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.tormemex.sensatepebble.util.NotificationPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Looked up when JUnit builds the test instance, so this runs before setUp resets AppState.
     */
    private final Track track = TrackList.getTrackForId("1");

    @Before
    public void setUp() {
        AppState.reset();
    }

    /**
     * Each call builds a new activity through create, start and resume, so a second screen can
     * only show a reminder that was stored outside the first one.
     */
    private TrackActivity open() {
        return Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("id", track.getId())).setup().get();
    }

    /**
     * Depth-first search that tests the view itself, then each child in index order, and returns
     * the first match or null. It is needed because the dialog's date and time pickers carry no
     * ids.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String reminderText(TrackActivity screen) {
        return ((TextView) screen.findViewById(R.id.scheduleTextView)).getText().toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aReminderIsScheduledShownAgainFiredAndCancelled() {
        TrackActivity screen = open();
        Switch reminder = screen.findViewById(R.id.reminderSwitch);
        assertTrue(reminder.isEnabled());
        assertEquals("Schedule reminder", reminderText(screen));

        // Clicking the enabled, unchecked switch opens the picker dialog; getLatestAlertDialog
        // returns the last dialog that was shown.
        reminder.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View picker = dialog.getWindow().getDecorView();
        // Calendar months count from zero, so MARCH is 2.
        find(picker, DatePicker.class).updateDate(2027, Calendar.MARCH, 4);
        find(picker, TimePicker.class).setHour(7);
        find(picker, TimePicker.class).setMinute(30);
        // With the picker dialog stub, OK passes the picker's date, with seconds and milliseconds
        // set to zero, to the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted on the main looper so the label and alarm are updated before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Builds the same instant in the default time zone, also with seconds and milliseconds at
        // zero, so the alarm's trigger time has to match to the millisecond.
        Calendar when = Calendar.getInstance();
        when.set(2027, Calendar.MARCH, 4, 7, 30, 0);
        when.set(Calendar.MILLISECOND, 0);
        Date date = when.getTime();
        String shown = "Scheduled " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        assertEquals(shown, reminderText(screen));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(date.getTime(), alarm.getTriggerAtMs());
        // The PendingIntent's saved intent is what the alarm would deliver; -1 stands in for a
        // missing "id" extra.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(track.getNotificationId(), fired.getIntExtra("id", -1));

        TrackActivity reopened = open();
        assertEquals(shown, reminderText(reopened));
        assertTrue(((Switch) reopened.findViewById(R.id.reminderSwitch)).isChecked());

        // The alarm is delivered by hand, not fired by the shadow.
        new NotificationPublisher().onReceive(app, fired);
        Notification notification = shadowOf(notifications()).getNotification(track.getNotificationId());
        assertEquals("Time for Be Sensate", text(notification));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A click on the checked switch cancels the reminder; the last line checks that a newly
        // opened screen agrees.
        reopened.findViewById(R.id.reminderSwitch).performClick();
        assertEquals("Schedule reminder", reminderText(reopened));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("Schedule reminder", reminderText(open()));
    }

    @Test
    public void aReminderForAnUnknownTrackSaysSensateAndOneWithoutIdPostsNothing() {
        // No "id" extra, so nothing may be posted.
        new NotificationPublisher().onReceive(app, new Intent(app, NotificationPublisher.class));
        assertEquals(0, shadowOf(notifications()).size());

        // Id 99 matches no track, so the text falls back to the plain app name.
        new NotificationPublisher().onReceive(app, new Intent(app, NotificationPublisher.class).putExtra("id", 99));
        assertEquals("Time for Sensate", text(shadowOf(notifications()).getNotification(99)));
    }
}
