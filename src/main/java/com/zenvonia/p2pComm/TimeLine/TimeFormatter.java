/*
 * Static helpers that convert dp to pixels and build date, second and minute labels from epoch
 * milliseconds.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pixel sizes and time labels for the time line. Uses the system display metrics, so it works
 * without a Context (the item views read it in static initialisers).
 */
public class TimeFormatter {

    private static final long DAY_MILLIS = 24 * 3600000L;

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, and adding 0.5 gives 6.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Date and time of an epoch time in the local time zone.
     */
    public static String format(long ms) {
        // Builds a new formatter on each call, because SimpleDateFormat keeps state and is not
        // thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(new Date(ms));
    }

    /**
     * "HH:mm:ss" of a time within the UTC day, shifted to local time.
     */
    public static String formatSecondLabel(long ms) {
        long t = localTimeOfDay(ms) / 1000;
        // Works from seconds of the day: 3725 gives 01:02:05.
        return String.format(Locale.US, "%02d:%02d:%02d", t / 3600, (t / 60) % 60, t % 60);
    }

    /**
     * "HH:mm" of a time within the UTC day, shifted to local time.
     */
    public static String formatMinuteLabel(long ms) {
        long t = localTimeOfDay(ms) / 60000;
        return String.format(Locale.US, "%02d:%02d", t / 60, t % 60);
    }

    private static long localTimeOfDay(long ms) {
        // The current zone offset is added, so the labels match the local clock of today.
        long t = (ms + TimeZone.getDefault().getOffset(System.currentTimeMillis())) % DAY_MILLIS;
        // A negative remainder, from times before the epoch or a western offset, is moved into
        // range: -3600000 at offset 0 becomes 82800000, which is 23:00.
        return t < 0 ? t + DAY_MILLIS : t;
    }
}
