/*
 * Keeps a daily reminder's settings and streak state in private shared preferences, schedules a
 * single wake-up alarm that broadcasts to ReminderReceiver, and posts the reminder notification.
 * save and setStreak write the values that schedule and due later read back, and ReminderTime does
 * the clock arithmetic. schedule cancels any pending alarm before anything else, so calling it
 * after each settings change leaves at most one alarm registered. permission reports notification
 * access as "granted", "denied" or "default".
 */
package com.mimeria.kingside;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.TimeZone;

public final class Reminders {
    private Reminders() {}

    static final String PREFS = "kingside-reminders";
    static final String CHANNEL = "streak";
    static final String ACTION = "com.mimeria.kingside.REMIND";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Hour and minute are clamped before storing, so hour 25 becomes 23 and minute -5 becomes 0;
     * nothing here touches the alarm, which only changes when schedule runs.
     */
    static void save(Context context, boolean enabled, int hour, int minute, String title, String body) {
        prefs(context).edit()
                .putBoolean("on", enabled)
                .putInt("h", Math.max(0, Math.min(23, hour)))
                .putInt("m", Math.max(0, Math.min(59, minute)))
                .putString("title", title)
                .putString("body", body)
                .apply();
    }

    /**
     * A null done value is stored as "", the same default due reads when the key is absent; title
     * and body overwrite whatever save stored.
     */
    static void setStreak(Context context, String done, int streak, String title, String body) {
        prefs(context).edit()
                .putString("done", done == null ? "" : done)
                .putInt("count", streak)
                .putString("title", title)
                .putString("body", body)
                .apply();
    }

    private static PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        // Using the same request code, action and target each time yields a PendingIntent equal to
        // the registered one, which is what lets cancel in schedule find and remove it.
        return PendingIntent.getBroadcast(context, 7001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns -1 when there is no AlarmManager or reminders are off, otherwise the trigger time in
     * epoch milliseconds.
     */
    static long schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return -1;
        }
        // Cancelling before the enabled check means turning reminders off also removes an alarm
        // set earlier.
        alarmManager.cancel(reminderIntent(context));
        SharedPreferences preferences = prefs(context);
        if (!preferences.getBoolean("on", false)) {
            return -1;
        }
        // Falls back to 19:00 when no time was ever saved.
        long at = ReminderTime.next(System.currentTimeMillis(),
                preferences.getInt("h", 19), preferences.getInt("m", 0), TimeZone.getDefault());
        // RTC_WAKEUP wakes the device at wall-clock time, and setAndAllowWhileIdle lets the alarm
        // fire during Doze, though not at an exact moment.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(context));
        preferences.edit().putLong("next", at).apply();
        return at;
    }

    /**
     * Passes the enabled flag, stored done value, current time and device time zone to
     * ReminderTime.shouldNotify, which makes the decision.
     */
    static boolean due(Context context) {
        SharedPreferences preferences = prefs(context);
        return ReminderTime.shouldNotify(preferences.getBoolean("on", false),
                preferences.getString("done", ""), System.currentTimeMillis(), TimeZone.getDefault());
    }

    static String permission(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "asked" flag separates never prompted ("default") from refused ("denied").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
            return prefs(context).getBoolean("asked", false) ? "denied" : "default";
        }
        // Below Android 13, or once the runtime permission is granted, the app-wide notification
        // switch decides; a missing NotificationManager counts as granted.
        if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
            return "denied";
        }
        return "granted";
    }

    static void post(Context context, String title, String body) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Channels are required from Android O; re-creating an existing channel id keeps the
        // importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Daily streak reminder",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("A daily nudge to keep your Kingside Chess streak");
            notificationManager.createNotificationChannel(channel);
        }
        // Tapping opens MainActivity, and CLEAR_TOP brings an existing instance forward instead of
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(context, 7002,
                new Intent(context, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title == null || title.isEmpty() ? "🔥 Keep your streak!" : title)
                .setContentText(body == null || body.isEmpty()
                        ? "Play a game, finish a lesson or solve today’s daily puzzle." : body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setColor(0xFF81B64C)
                .setAutoCancel(true)
                .setContentIntent(open);
        try {
            // A fixed id of 7003 makes each reminder replace the previous one rather than pile up.
            notificationManager.notify(7003, builder.build());
        } catch (SecurityException ignored) {
            // Posting is not permitted; skip silently.
        }
    }
}
