/*
 * Formats timestamps for display. formatDate uses the device's "date_format" system setting when
 * one is set, and otherwise the default locale's medium date format. formatRelativeTime compares
 * the timestamp's year and day of year with now. It picks time only for today, date only for
 * another day this year, and formatDate, with a date-and-year fallback, for other years.
 */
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
        final Locale locale = Locale.getDefault();
        final ContentResolver contentResolver = context.getContentResolver();
        final String dateFormat = Settings.System.getString(contentResolver, "date_format");
        CharSequence formatted;
        // A missing or empty setting falls back to the locale's medium date style.
        if (!TextUtils.isEmpty(dateFormat)) {
            formatted = DateFormat.format(dateFormat, milliseconds);
        }
        else {
            formatted = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale).format(new Date(milliseconds));
        }
        return formatted;
    }

    public static CharSequence formatRelativeTime(final Context context, final long milliseconds) {
        final Time time = new Time();
        time.set(milliseconds);
        final Time now = new Time();
        now.setToNow();
        // DateUtils format flags
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME;
        if (time.year != now.year) {
            // For another year the device-setting date is tried first. The year-including flags
            // below apply only when that comes back empty.
            final CharSequence date = formatDate(context, milliseconds);
            if (!TextUtils.isEmpty(date)) {
                return date;
            }
            flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        }
        else if (time.yearDay != now.yearDay) {
            // For the same year but a different day, the flags drop FORMAT_SHOW_TIME, so only the
            // date shows.
            flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE;
        }
        // When year and day of year both match, flags still hold the time-only set from above.
        return DateUtils.formatDateTime(context, milliseconds, flags);
    }
}
