/*
 * Robolectric tests that drive the JavaScript bridge directly: they take the Page registered as
 * Reminders from the activity's WebView, call it as the page script would, and check the shadow
 * alarm and notification managers. fire() sends the next scheduled alarm's PendingIntent, idles
 * the main looper so the receiver runs, then returns everything posted.
 */
package com.mimeria.kingside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * setContentView places the WebView inside the content frame, so it is child 0 there.
     */
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0);
    MainActivity.Page page =
            (MainActivity.Page) shadowOf(webView).getJavascriptInterface("Reminders");
    ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

    List<Notification> fire() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void startsTheWebApp() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void saveClampsTheTimeAndArmsTheAlarmOrNoneWhenOff() {
        Calendar at = Calendar.getInstance();
        // Hour 25 and minute -5 are out of range; the assertion below expects them clamped to
        // 23:00.
        at.setTimeInMillis(page.save(true, 25, -5, "t", "b"));
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(23 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // Saving with the reminder off must return -1 and leave no alarm armed.
        assertEquals(-1, page.save(false, 8, 0, "t", "b"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void permissionIsDefaultThenDeniedOnceAskedThenGranted() {
        assertEquals("default", page.permission());
        page.requestPermission();
        // Asking sets the flag without granting, so the state reads denied rather than default.
        assertEquals("denied", page.permission());
        shadowOf(activity).grantPermissions(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("granted", page.permission());
    }

    @Test
    public void alarmPostsTheReminderOpensTheAppAndArmsTheNextDay() throws Exception {
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MINUTE, -1);
        // A time one minute in the past makes the saved alarm land tomorrow, while the receiver
        // still posts because nothing is marked done today.
        long at = page.save(true, then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE), "",
                "Go");
        Notification posted = fire().get(0);
        // An empty title is expected to fall back to this default.
        assertEquals("🔥 Keep your streak!", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Go", posted.extras.getString(Notification.EXTRA_TEXT));
        // 82,800,000 ms is 23 hours, a lower bound that still holds on a daylight-saving day.
        assertTrue(at > System.currentTimeMillis() + 82_800_000L);
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
        posted.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmPostsNothingWhenTheStreakWasKeptToday() throws Exception {
        page.save(true, 8, 0, "t", "b");
        // Marking today as the day the streak was kept makes the due check fail, so firing posts
        // nothing.
        page.setStreak(String.format("%tF", Calendar.getInstance()), 5, "t", "b");
        assertTrue(fire().isEmpty());
    }

    @Test
    public void reminderTimeKeepsTheWallClockAcrossDaylightSavingAndTakesTheZonesDay() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        long at = 1774738800000L; // 2026-03-29 00:00 there
        // Clocks go forward that night: the next midnight is 23 hours away.
        assertEquals(at + 82_800_000L, ReminderTime.next(at, 0, 0, berlin));
        // In Berlin that instant is already the 29th, so only a streak last kept on the 28th still
        // notifies.
        assertTrue(ReminderTime.shouldNotify(true, "2026-03-28", at, berlin));
        assertFalse(ReminderTime.shouldNotify(true, "2026-03-29", at, berlin));
    }
}
