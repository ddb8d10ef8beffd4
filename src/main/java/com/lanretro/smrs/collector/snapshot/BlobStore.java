/*
 * Stores byte arrays in the provider's misc-binary table, one row per option key, through the
 * ProviderHolder instance. saveBlob asks hasBlob whether a row for the key exists and then inserts
 * or updates, so a key keeps a single row; null or empty arrays are ignored and never clear a
 * stored value. loadBlob returns the data column of the first matching row, or null when there is
 * none or the query gives no cursor.
 */
package com.lanretro.smrs.collector.snapshot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;

public final class BlobStore {

    public static void saveBlob(Context context, String option, byte[] value) {
        if (value != null && value.length != 0) {
            ContentValues cv = new ContentValues();
            cv.put("option", option);
            cv.put("data", value);
            if (!hasBlob(context, option)) {
                ProviderHolder.getInstance(context).insert(CollectorDataProvider.miscBinaryUri, cv);
            } else {
                ProviderHolder.getInstance(context).update(CollectorDataProvider.miscBinaryUri, cv, "option=?", new String[]{option});
            }
        }
    }

    public static boolean hasBlob(Context context, String option) {
        boolean hasBlob = false;
        Cursor cur = ProviderHolder.getInstance(context).query(
                CollectorDataProvider.miscBinaryUri, null, "option=?",
                new String[]{option}, null);

        if (cur != null) {
            // A null cursor counts as no row, which makes saveBlob insert.
            hasBlob = cur.moveToNext();
            cur.close();
        }
        return hasBlob;
    }

    public static byte[] loadBlob(Context context, String option) {
        byte[] value = null;

        Cursor cur = ProviderHolder.getInstance(context).query(
                CollectorDataProvider.miscBinaryUri, new String[]{"data"},
                "option=?", new String[]{option}, null);

        if (cur != null) {
            if (cur.moveToNext()) {
                value = cur.getBlob(0);
            }
            cur.close();
        }
        return value;
    }
}
