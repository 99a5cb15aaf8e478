/*
 * Pure time calculations for the reminder, taking now and the zone as arguments so they can be
 * tested without a device clock.
 */
package com.mimeria.kingside;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class ReminderTime {
    private ReminderTime() {}

    // Today at hour:minute if still ahead of now, else tomorrow at that wall-clock time.
    static long next(long now, int hour, int minute, TimeZone zone) {
        Calendar at = Calendar.getInstance(zone);
        at.setTimeInMillis(now);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time equal to now also moves to tomorrow. Adding a calendar day instead of 24 hours
        // keeps the wall-clock time, so across a daylight-saving jump the gap is 23 or 25 hours.
        if (at.getTimeInMillis() <= now) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at.getTimeInMillis();
    }

    // Due when on and "done" (yyyy-MM-dd, the day the streak was last kept) is not today.
    static boolean shouldNotify(boolean enabled, String done, long now, TimeZone zone) {
        Calendar today = Calendar.getInstance(zone, Locale.US);
        today.setTimeInMillis(now);
        // %tF gives yyyy-MM-dd in the given zone; a null done never equals it, so an enabled
        // reminder with no recorded day notifies.
        return enabled && !String.format(Locale.US, "%tF", today).equals(done);
    }
}
