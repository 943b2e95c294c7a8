/*
 * Receives the scheduled alarm broadcast and passes its intent to Notification.DoNotify, which
 * posts the notification; a ClassNotFoundException from that call is only printed.
 */
package com.mivazo.screw.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Notification.DoNotify(context, intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
