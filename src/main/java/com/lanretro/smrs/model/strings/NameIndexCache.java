package com.lanretro.smrs.model.strings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.proto.Batch;
import com.lanretro.smrs.proto.BatchBuilder;
import com.lanretro.smrs.proto.Item;
import com.lanretro.smrs.proto.ItemBuilder;

import java.util.HashMap;
import java.util.Set;

/**
 * Process-wide table between names and int indices, backed by the provider. Issued indices start
 * at 1, and 0 stands for a null name.
 */
public final class NameIndexCache {

    /** highest index number in use */
    private static int                  maxIndex    = 0;
    /** map of strings to indices */
    private static HashMap              indexByName = null;
    /** map of indices to strings */
    private static HashMap              nameByIndex = null;

    /**
     * Retrieve the index value for the given name, or put the name into the
     * string table if it is not present.
     *
     * @param name
     * @param context
     * @return the index to the name, or 0 if the name is null
     */
    public static int internName(final String name, final Context context) {
        int index = 0;
        if (name != null) {
            load(context);
            if (indexByName.containsKey(name)) {
                index = (Integer) indexByName.get(name);
            } else {
                // The new index is one past the highest index loaded or issued; stored indices 1
                // to 5 give 6. The provider row is inserted before the in-memory maps are updated.
                index = ++maxIndex;

                final CollectorDataProvider provider =
                        ProviderHolder.getInstance(context);
                final ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("idx", index);
                provider.insert(CollectorDataProvider.stringIndexUri, values);

                indexByName.put(name, index);
                nameByIndex.put(index, name);
            }
        }
        return index;
    }

    /**
     * Convert the interned strings for the given indices to a message item.
     *
     * @param context
     * @param indices
     * @return a {@link Batch} object holding the interned strings, null if no
     *         indices are given
     */
    public static Batch toMessage(final Context context,
                                  final Set indices) {
        if (indexByName == null) {
            load(context);
        }

        // Returns null when the set is null or empty.
        Batch message = null;
        if (indices != null && !indices.isEmpty()) {
            // dump the requested strings to a Batch message
            final BatchBuilder builder = Batch.newBuilder();
            final Set<Integer> keys = indices;
            for (final Integer key : keys) {
                final ItemBuilder record = Item.newBuilder();
                record.setPriority(key.intValue());
                record.setTitle((String) nameByIndex.get(key));
                builder.addItem(record.buildRecord());
            }

            message = builder.buildChecked();
        }
        return message;
    }

    /**
     * The next lookup reloads from the provider. maxIndex is kept, so indices issued afterwards
     * continue above the old highest value.
     */
    public static void reset() {
        if (indexByName != null) {
            indexByName.clear();
            nameByIndex.clear();
            indexByName = null;
            nameByIndex = null;
        }
    }

    /**
     * Load the string table from the provider, if it is not loaded yet.
     *
     * @param context
     */
    private static void load(final Context context) {
        if (indexByName == null) {
            final CollectorDataProvider provider =
                    ProviderHolder.getInstance(context);
            final Cursor cursor = provider.query(CollectorDataProvider.stringIndexUri,
                                                 new String[] { "name", "idx" },
                                                 null,
                                                 null,
                                                 null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (indexByName == null) {
                        // Sizing to twice the row count keeps the maps under the default 0.75 load
                        // factor, so filling them causes no rehash.
                        indexByName = new HashMap(cursor.getCount() * 2);
                        nameByIndex = new HashMap(cursor.getCount() * 2);
                    }
                    do {
                        final String key = cursor.getString(0);
                        final int idx = cursor.getInt(1);

                        indexByName.put(key, Integer.valueOf(idx));
                        nameByIndex.put(Integer.valueOf(idx), key);
                        if (idx > maxIndex) {
                            maxIndex = idx;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Even with no rows or a null cursor, the maps end up non-null, so later calls do not
            // query the provider again.
            if (indexByName == null) {
                indexByName = new HashMap(100);
                nameByIndex = new HashMap(100);
            }
        }
    }
}
