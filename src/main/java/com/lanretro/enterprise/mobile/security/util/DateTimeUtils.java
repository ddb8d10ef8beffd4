package com.lanretro.enterprise.mobile.security.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils {

	public static CharSequence formatDate(final Context context, final long milliseconds) {
        final Locale default1 = Locale.getDefault();
        final ContentResolver contentResolver = context.getContentResolver();
        // A non-empty system date format setting takes precedence. Otherwise the MEDIUM date style
        // (2) for the default locale is used.
        final String string = Settings.System.getString(contentResolver, "date_format");
        CharSequence s;
        if (!TextUtils.isEmpty(string)) {
            s = DateFormat.format(string, milliseconds);
        }
        else {
            s = java.text.DateFormat.getDateInstance(2, default1).format(new Date(milliseconds));
        }
        return s;
    }

    public static CharSequence formatRelativeTime(final Context context, final long milliseconds) {
        // Both Time values use the default time zone, so "same year" and "same day" are judged in
        // local time.
        final Time time = new Time();
        time.set(milliseconds);
        final Time time2 = new Time();
        time2.setToNow();
        // DateUtils format flags
        int year = 527105;
        // A different year gives the date from formatDate. Only if that comes back empty does it
        // fall back to DateUtils with a separate flag set. Same year but different day, and same
        // day, each get their own flags.
        if (time.year != time2.year) {
            final CharSequence date = formatDate(context, milliseconds);
            if (!TextUtils.isEmpty(date)) {
                return date;
            }
            year = 527124;
        }
        else if (time.yearDay != time2.yearDay) {
            year = 527120;
        }
        return DateUtils.formatDateTime(context, milliseconds, year);
    }
}
