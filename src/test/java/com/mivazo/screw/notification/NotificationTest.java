/*
 * Checks the notification scheduler end to end under Robolectric: schedule registers an alarm,
 * fire sends that alarm's pending intent and idles the main looper so the broadcast posts the
 * notification, and the notification is then read back by its code. setUp builds a new
 * UnityPlayerActivity for every test and keeps the alarm shadow and the notification service,
 * which fire and the assertions share. Tests cover the alarm's timing and flags, the
 * notification's content and tap target, icons given by drawable name, cancellation and an empty
 * title.
 */
package com.mivazo.screw.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mivazo.screw.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Sends the next scheduled alarm by hand and idles the main looper so the receiver runs, then
     * returns the notification posted under code, or null if none was posted.
     */
    private android.app.Notification fire(int code) throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(code);
    }

    @Test
    public void scheduleShowsTheNotificationWhenTheAlarmFires() throws Exception {
        // Read before scheduling; Robolectric's clock stands still unless advanced, so a delay of
        // 60 seconds must give exactly now + 60000 ms.
        long now = SystemClock.elapsedRealtime();
        Notification.schedule(7, 60, "Title", "Message", R.drawable.notification_icon);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // schedule also creates the "reminder" channel, which the fired notification is then
        // expected to use.
        assertNotNull(notifications.getNotificationChannel("reminder"));

        android.app.Notification notification = fire(7);
        assertEquals("Title", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("Message", notification.extras.getString(android.app.Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // When only a small icon id is given, no large icon is set; the form with a second
        // drawable name sets one, as the next test checks.
        assertNull(notification.getLargeIcon());
        assertEquals("reminder", notification.getChannelId());

        // Tapping the notification must open UnityPlayerActivity, read from the intent saved in
        // its content pending intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void scheduleByDrawableNamesResolvesTheIds() throws Exception {
        // Both icons are given by drawable name and must resolve to resource ids, here the same id
        // as R.drawable.notification_icon; the delay is one second.
        Notification.schedule(9, 1, "Title", "Message", "notification_icon", "notification_icon");
        android.app.Notification notification = fire(9);
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void cancelRemovesTheAlarmAndTheShownNotification() throws Exception {
        Notification.schedule(10, 1, "Shown", "Message", R.drawable.notification_icon);
        fire(10);
        // Rescheduling code 10 after it fired leaves both a posted notification and a pending
        // alarm for that code.
        Notification.schedule(10, 60, "Pending", "Message", R.drawable.notification_icon);

        // One cancel by code must remove both the pending alarm and the shown notification.
        Notification.cancel(10);

        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(10));
    }

    @Test
    public void anEmptyTitleLeavesTheTitleUnset() throws Exception {
        // An empty title must leave EXTRA_TITLE absent rather than set it to an empty string.
        Notification.schedule(11, 1, "", "Message", R.drawable.notification_icon);
        android.app.Notification notification = fire(11);
        assertNull(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }
}
