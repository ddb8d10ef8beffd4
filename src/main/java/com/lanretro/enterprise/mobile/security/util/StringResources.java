/*
 * Looks up string resources and returns "" when the Context is null. getFormattedString runs the
 * resource text through MessageFormat in the default locale, so placeholders are {0}, {1}, … and
 * single quotes act as escapes.
 */
package com.lanretro.enterprise.mobile.security.util;

import android.content.Context;

import java.text.MessageFormat;
import java.util.Locale;

public final class StringResources {

	// Get a string, apply provided formatting arguments
    public static String getFormattedString(final Context context, final int resourceId, final Object... args) {
        if (context == null) {
            return "";
        }
        final Locale locale = Locale.getDefault();
        final String pattern = context.getString(resourceId);
        // A pattern with unbalanced braces makes the MessageFormat constructor throw
        // IllegalArgumentException.
        final MessageFormat messageFormat = new MessageFormat(pattern);
        messageFormat.setLocale(locale);
        return messageFormat.format(args);
    }

    // Get a string, return "" if doesn't exist
    public static String getStringOrEmpty(final Context context, final int resourceId) {
        String string = "";
        if (context == null) {
            string = "";
        }
        else {
            // getString throws Resources.NotFoundException for an unknown id, so the null check
            // below does not cover that case.
            string = context.getString(resourceId);
            if (string == null) {
                string = "";
            }
        }
        return string;
    }
	
}
