/*
 * Static helpers shared by the collector tests. They reset process-wide collector statics, switch
 * the collector on, run an intent through CollectorController on a worker thread while pumping the
 * main looper, build zips, and read provider rows and string-table names. They also gunzip row
 * data, install packages into the shadow package manager with sizes, and supply an in-memory
 * SQLite provider that tests register for the SMS and call log authorities. resetCollectorState is
 * meant to run at the start of each test, before anything reaches ProviderHolder.
 */
package com.lanretro.smrs.collector;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.model.strings.NameIndexCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared set-up of the collector tests. */
public final class CollectorTestSupport {

    /** The provider and the string table are per process; each test starts with its own. */
    public static void resetCollectorState() throws Exception {
        // Clearing the static instance makes the next ProviderHolder.getInstance build a new
        // provider, and maxIndex is set to 0 so string indexes start again from the beginning.
        setStatic(ProviderHolder.class, "instance", null);
        NameIndexCache.reset();
        setStatic(NameIndexCache.class, "maxIndex", 0);
    }

    /**
     * setAccessible lets private statics be written, and a null receiver is used because the field
     * is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Hands the intent to the collector as CollectorHandler does, on a background thread like the
     * service's, while the main looper runs (package size answers arrive on it).
     */
    public static void handle(Context context, Intent intent) throws InterruptedException {
        // The loop pumps the main looper and joins for 10 ms at a time until the worker ends;
        // package size answers arrive on the main looper, so without the pumping the worker would
        // wait on them.
        Thread worker = new Thread(() -> new CollectorController().handleIntent(context, intent));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }

    /** A collector that community watch switched on, with its settings LiveUpdate just done. */
    public static void enableCollector(Context context) {
        // After collection is switched on, luLastUpdate is set to now so no LiveUpdate session
        // runs during a collect unless a test sets it back to 0.
        com.lanretro.enterprise.mobile.security.collector.CollectorAlarms.handleAction(context, (short) 1);
        CollectorPrefs.putSetting(context, "luLastUpdate", System.currentTimeMillis());
    }

    /** A zip of the given entries, name then text. */
    public static byte[] zip(String... entries) throws IOException {
        // Entries come in name/text pairs, so an odd count throws on entries[i + 1]; closing the
        // stream writes the zip's central directory before toByteArray is called.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** The string-table entry of an index. */
    public static String name(Context context, int index) {
        // Looks up the row whose idx equals the index and returns only its first name, or null
        // when no row matches.
        Cursor cursor = ProviderHolder.getInstance(context).query(CollectorDataProvider.stringIndexUri,
                new String[] {"name"}, "idx=?", new String[] {String.valueOf(index)}, null);
        String name = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    public static int count(Context context, Uri uri) {
        return blobs(context, uri).size();
    }

    /** The "data" column of every row, oldest first. */
    public static List<byte[]> blobs(Context context, Uri uri) {
        List<byte[]> data = new ArrayList<>();
        // Rows are ordered by _id, so the list follows insertion order.
        Cursor cursor = ProviderHolder.getInstance(context).query(uri, new String[] {"data"}, null, null, "_id");
        while (cursor.moveToNext()) {
            data.add(cursor.getBlob(0));
        }
        cursor.close();
        return data;
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1; with a 4096-byte buffer read never returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Installs a package with one signature and a small APK file of its own. */
    public static PackageInfo install(Context context, String packageName, int uid) throws IOException {
        // The APK is a real zip whose classes.dex holds the package name, so every installed
        // package has a readable file with different bytes.
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(packageName.getBytes("UTF-8"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The tests check versionCode 3; codeSize of 3 MiB plus dataSize of 1 MiB gives the 4 ×
        // 1024 KB size SmallTasksTest expects.
        info.versionCode = 3;
        info.versionName = "1.0";
        info.signatures = new Signature[] {new Signature("0badc0de")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        PackageStats stats = new PackageStats(packageName);
        stats.codeSize = 3 * 1024 * 1024;
        stats.dataSize = 1024 * 1024;
        // Registering the stats answers the package size query, and mapping the uid lets a uid
        // (such as the one in a crash line) resolve to this package.
        shadowOf(context.getPackageManager()).addPackage(info, stats);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
        return info;
    }

    /** The platform's SMS and call log tables: "_id" and "type" (1 incoming, 2 outgoing). */
    public static final class MessagesProvider extends ContentProvider {
        /**
         * Each provider instance has its own database, and SQLiteDatabase.create(null) keeps it in
         * memory.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER)");
            return true;
        }

        /**
         * The URI is ignored: every query, and every insert below, uses the one "rows" table.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("rows", projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The returned URI is the given one with the new row id appended, the shape the
            // collector gets back from the platform providers.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("rows", null, values)));
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
