/*
 * Schedules local reminders with AlarmManager and later turns the stored alarm data into a posted
 * notification. schedule() packs the title, message, code and icon ids as extras on a broadcast
 * intent aimed at AlarmReceiver. It also ensures the notification channel exists first. DoNotify
 * reads those same extras back and shows the notification under EXTRA_CODE as its id. The code
 * serves as the PendingIntent request code and is embedded in the intent's data URI. That lets
 * cancel() rebuild a matching intent to drop both the pending alarm and any shown notification.
 */
package com.mivazo.screw.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class Notification {
    /**
     * Action, category, data URI and target class are what Intent.filterEquals compares, so these
     * identify a scheduled alarm; extras play no part in matching.
     */
    public final static String INTENT_ACTION = "com.mivazo.screw.notification.SHOW_NOTIFICATION";
    public final static String INTENT_CATEGORY = "com.mivazo.screw.notification.DEFAULT";
    public final static String EXTRA_TITLE = "com.mivazo.screw.notification.EXTRA_TITLE";
    public final static String EXTRA_MESSAGE = "com.mivazo.screw.notification.EXTRA_MESSAGE";
    public final static String EXTRA_CODE = "com.mivazo.screw.notification.EXTRA_CODE";
    public final static String EXTRA_ICON = "com.mivazo.screw.notification.EXTRA_ICON";
    public final static String EXTRA_LARGE_ICON = "com.mivazo.screw.notification.EXTRA_LARGE_ICON";
    static final String CHANNEL_ID = "reminder";
    static final String CHANNEL_NAME = "Updates & Reminders";
    static final String CHANNEL_DESCRIPTION = "Update & Reminder";

    /**
     * Expects an intent carrying the extras that schedule() stores; tapping the notification opens
     * the app's launcher activity.
     */
    public static void DoNotify(Context context, Intent intent) throws ClassNotFoundException {
        Bundle extras = intent.getExtras();

        // The launcher activity's class is found by name and loaded reflectively, so the tap
        // target follows whatever activity the package declares as its launcher.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String className = launchIntent.getComponent().getClassName();

        @SuppressWarnings("rawtypes")
        Class cls = Class.forName(className);
        Intent notificationIntent = new Intent(context, cls);

        // Every notification shares request code 0 here, so all of them resolve to the same
        // PendingIntent that opens the launcher activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
        // schedule() stores a title only when it is non-empty; otherwise getString returns null
        // and the notification has no title.
        notifyBuilder.setContentTitle(extras.getString(EXTRA_TITLE))
                .setContentText(extras.getString(EXTRA_MESSAGE))
                .setTicker(extras.getString(EXTRA_TITLE))
                .setSmallIcon(extras.getInt(EXTRA_ICON))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(extras.getString(EXTRA_MESSAGE)))
                .setContentIntent(contentIntent);
        
        notifyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        
        // On Android O and later a notification is only shown on an existing channel; schedule()
        // creates this same channel id before arming the alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyBuilder.setChannelId(CHANNEL_ID);
        }
        
        // The large icon is present only when schedule() received a non-zero resource id.
        if (extras.containsKey(EXTRA_LARGE_ICON)) {
            notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), extras.getInt(EXTRA_LARGE_ICON)));
        }
        
        android.app.Notification notification = notifyBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using EXTRA_CODE as the notification id means a later notification with the same code
        // replaces this one, and cancel(code) can remove it.
        notificationManager.notify(extras.getInt(EXTRA_CODE), notification);

        // Briefly turns the screen on; the timed acquire releases the lock by itself after 2000
        // ms.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "abc123");
        wakeLock.acquire(2000);
    }

    /**
     * Rebuilds the same intent and request code that schedule() used, so AlarmManager.cancel
     * matches the pending alarm regardless of its extras.
     */
    public static void cancel(int id) {
        Activity activity = UnityPlayer.currentActivity;

        Intent intent = getPersistentNotificationIntent(id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Does nothing below Android O; the description is applied only when non-null and non-empty.
     */
    static void createNotificationChannel(Context context, String channelId, String channelName, String channelDesc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            if (channelDesc != null) {
                if (channelDesc.length() > 0) {
                    channel.setDescription(channelDesc);
                }
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Gives each code its own data URI, with a query such as "code=7" for code 7, so intents for
     * different codes never compare equal.
     */
    static Uri getNotificationUri(int id) {
        return new Uri.Builder()
                .scheme("screw")
                .path("notification")
                .query("code=" + id)
                .build();
    }

    /**
     * Depends on UnityPlayer.currentActivity being set, as do all callers.
     */
    static Intent getPersistentNotificationIntent(int id) {
        Activity activity = UnityPlayer.currentActivity;

        Intent intent = new Intent(INTENT_ACTION, getNotificationUri(id), activity, AlarmReceiver.class);
        intent.addCategory(INTENT_CATEGORY);
        return intent;
    }

    /**
     * Passing 0 as the large icon means no large icon extra is stored.
     */
    public static void schedule(int code, int delaySecond, String title, String message, int icon) {
        schedule(code, delaySecond, title, message, icon, 0);
    }

    public static void schedule(int code, int delaySecond, String title, String message, int icon, int largeIcon) {
        final Activity activity = UnityPlayer.currentActivity;

        createNotificationChannel(activity, CHANNEL_ID, CHANNEL_NAME, null);

        Intent intent = Notification.getPersistentNotificationIntent(code);

        if (title != null) {
            if (title.length() > 0) {
                intent.putExtra(Notification.EXTRA_TITLE, title);
            }
        }

        intent.putExtra(Notification.EXTRA_MESSAGE, message);
        intent.putExtra(Notification.EXTRA_CODE, code);
        intent.putExtra(Notification.EXTRA_ICON, icon);

        if (largeIcon != 0) {
            intent.putExtra(Notification.EXTRA_LARGE_ICON, largeIcon);
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The request code equals the notification code, so scheduling an existing code again
        // replaces its alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime counts time spent asleep. With delaySecond 90 the alarm fires 90000 ms
        // from now, and the 1000L keeps the multiplication in long arithmetic.
        long triggerAtMillis = SystemClock.elapsedRealtime() + delaySecond * 1000L;

        // Before KitKat, set() is exact; from KitKat setExact() is needed for exact timing, and
        // from M setExactAndAllowWhileIdle() also fires during Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    public static void schedule(int code, int delaySecond, String title, String message, String icon) {
        schedule(code, delaySecond, title, message, icon, null);
    }

    /**
     * Turns drawable names into resource ids. getIdentifier returns 0 for an unknown name, and a
     * null largeIcon also stays 0, which means no large icon.
     */
    public static void schedule(int code, int delaySecond, String title, String message, String icon, String largeIcon) {
        final Activity activity = UnityPlayer.currentActivity;
        int iconId = activity.getResources().getIdentifier(icon, "drawable", activity.getPackageName());
        int largeIconId = 0;

        if (largeIcon != null) {
            largeIconId = activity.getResources().getIdentifier(largeIcon, "drawable", activity.getPackageName());
        }

        schedule(code, delaySecond, title, message, iconId, largeIconId);
    }
}
