/*
 * Handles the reminder alarm broadcast: other actions are ignored, the stored title and body are
 * posted only when Reminders.due allows, and the next alarm is always armed so the daily chain
 * continues.
 */
package com.mimeria.kingside;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The daily alarm: posts the reminder when it is due, then arms the next one.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Reminders.ACTION.equals(intent.getAction())) {
            return;
        }
        if (Reminders.due(context)) {
            Reminders.post(context, Reminders.prefs(context).getString("title", null),
                    Reminders.prefs(context).getString("body", null));
        }
        Reminders.schedule(context);
    }
}
