package com.mivalia.da3m;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

/**
 * Turns a time into the relative text the lists show ("just now", "5 minutes ago", "yesterday",
 * "3 days ago"), in the app's language.
 */
public class GetTimeAgo {

    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Returns null for a null date, such as a last_seen that was never written.
     */
    public static String getTimeAgo(Date date, Context context) {
        if (date == null) {
            return null;
        }
        Resources resources = context.getResources();
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE_MILLIS) {
            return resources.getString(R.string.time_just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return resources.getString(R.string.time_a_minute_ago);
        } else if (diff < HOUR_MILLIS) {
            return resources.getString(R.string.time_minutes_ago, diff / MINUTE_MILLIS);
        } else if (diff < 2 * HOUR_MILLIS) {
            return resources.getString(R.string.time_an_hour_ago);
        } else if (diff < DAY_MILLIS) {
            return resources.getString(R.string.time_hours_ago, diff / HOUR_MILLIS);
        } else if (diff < 2 * DAY_MILLIS) {
            return resources.getString(R.string.time_yesterday);
        } else {
            return resources.getString(R.string.time_days_ago, diff / DAY_MILLIS);
        }
    }
}
