package com.lanretro.smrs.collector.snapshot;

import android.content.ContentValues;
import android.content.Context;

import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.proto.Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Stores collected messages gzip-compressed, as the upload sends them.
 */
public final class InventoryWriter {

    /**
     * Adds one inventory_info row; the provider stamps it with the current time.
     */
    public static void saveInventory(Context context, Snapshot snapshot) throws IOException {
        ContentValues values = new ContentValues();
        values.put("data", compress(snapshot.toByteArray()));
        ProviderHolder.getInstance(context).insert(PackageInfoUri.uri, values);
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 2 + 32);
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }
}
