/*
 * Static helpers for the collector. They compute and cache per-package digests in the provider's
 * digest table, and they keep option/value settings as strings in the settings table. They also
 * count crashes per package digest and read counts of call-log and SMS rows above a given id. Most
 * helpers query through the ProviderHolder instance, while the call and SMS helpers use the
 * ContentResolver. recordCrash depends on getOrCreateDigest for the key it counts under, and
 * getBoundaryTime supplies the time cutoff that SyncCheck uses. The typed setting getters and
 * setters all go through the two string methods, so every stored value is text.
 */
package com.lanretro.smrs.collector.apps;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.lanretro.apk.ApkDigest;
import com.lanretro.apk.NetUtils;
import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.LoggedItemsUri;
import com.lanretro.smrs.collector.snapshot.SettingsUri;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.util.ExceptionRecord;
import com.lanretro.smrs.util.SmrsDaemonManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class CollectorUtil {
    /**
     * Content URI of the system SMS provider; the two SMS stats methods query it with type 1 for
     * incoming and type 2 for sent messages.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * Builds a text of name:versionCode:versionName followed by one signature char string per
     * line, and returns packageName-sha1hex of that text. It returns null when the package info
     * has no signatures, as when it was fetched without GET_SIGNATURES, or when any step throws.
     */
    private static String makePackageDigest(PackageInfo info) {
        String digest = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(info.packageName + ":" + info.versionCode + ":" + info.versionName + "\n");
            Signature[] sigs = info.signatures;
            if (sigs != null) {
                String[] sigStrings = new String[sigs.length];
                for (int j = 0; j < sigStrings.length; j++) {
                    sigStrings[j] = sigs[j].toCharsString();
                }
                // Sorting makes the digest independent of the order in which the signatures are
                // listed.
                Arrays.sort(sigStrings);

                for (int j = 0; j < sigStrings.length; j++) {
                    sb.append(sigStrings[j] + "\n");
                }

                digest = info.packageName + "-" + NetUtils.sha1Hex(sb.toString(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Returns {packageName-digest, mDigest}, taken from the digest table when the stored footprint
     * matches the current one, and otherwise recomputed and stored. The first element comes from
     * makePackageDigest, and the second is a hex digest of the APK contents.
     */
    public static String[] getOrCreateDigest(PackageInfo packageInfo, Context ctx) {
        Cursor result = ProviderHolder.getInstance(ctx).query(
                CollectorDataProvider.digestUri,
                new String[]{"digest", "mDigest", "footprint"},
                "package=?", new String[]{packageInfo.packageName}, null);
        String footprint;
        String digest;
        String mDigest = null;

        // cheap fingerprint of the installed package, used to tell whether the cached digest is still valid
        footprint = packageInfo.versionName == null ? "null" : packageInfo.versionName;
        if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.publicSourceDir != null) {
                File f = new File(packageInfo.applicationInfo.publicSourceDir);
                // Example: an APK of 1234567 bytes, versionCode 205, lastModified ending in 7890
                // and a versionName hashCode of -123456 give 567|5|890|-56. Java's % keeps the
                // sign, so negative parts can appear.
                footprint = (f.length() % 1000) + "|" + (packageInfo.versionCode % 100) +
                    "|" + (f.lastModified() % 1000) + "|" + (footprint.hashCode() % 100);
        } else {
                // Without a source path, the two remainders are joined with no separator. A
                // hashCode of 4321 and versionCode 1205 give 321205, because the empty string
                // turns the addition into concatenation from left to right.
                footprint = footprint.hashCode() % 1000 + "" + packageInfo.versionCode % 1000;
        }

        if (result != null && result.moveToNext()) {
            // The table stores the digest without its package prefix (see the insert below), so
            // the prefix is added back here.
            digest = packageInfo.packageName + "-" + result.getString(0);
            mDigest = result.getString(1);
            String footprint2 = result.getString(2);
            result.close();
            // A different footprint means the package changed since it was cached. The old row is
            // deleted so the newly computed row does not sit beside it.
            if (!footprint.equals(footprint2)) {
                ProviderHolder.getInstance(ctx).delete(CollectorDataProvider.digestUri,
                        "package=?", new String[]{packageInfo.packageName});
            } else {
                return new String[]{digest, mDigest};
            }
        }
        // Closes the cursor when no row was found. The mismatch path also reaches this point.
        if (result != null) {
            result.close();
        }

        digest = makePackageDigest(packageInfo);
        // When the public and private source paths are equal, the whole APK file is digested.
        // Otherwise getPackageDigest is used, and its hex is marked with a leading $, so a stored
        // value shows which of the two methods produced it.
        if (packageInfo.applicationInfo.publicSourceDir.equals(packageInfo.applicationInfo.sourceDir)) {
            mDigest = NetUtils.toHex(
                    ApkDigest.getApkDigest(packageInfo.applicationInfo.publicSourceDir),
                    false);
        } else {
            byte[] d = ApkDigest.getPackageDigest(packageInfo,
                    packageInfo.applicationInfo.publicSourceDir);
            // A null result from getPackageDigest leaves mDigest null, and it is stored that way.
            if (d != null) {
                mDigest = "$" + NetUtils.toHex(d, false);
            }
        }
        // Without a package digest nothing is cached, and the caller gets null in its place.
        if (digest == null) {
            return new String[]{null, mDigest};
        }

        ContentValues values = new ContentValues();
        values.put("package", packageInfo.packageName);
        // Only the part after packageName- is stored: for package com.example and digest
        // com.example-XYZ, the row holds XYZ.
        values.put("digest", digest.substring(packageInfo.packageName.length() + 1));
        values.put("mDigest", mDigest);
        values.put("footprint", footprint);
        ProviderHolder.getInstance(ctx).insert(CollectorDataProvider.digestUri, values);

        return new String[]{digest, mDigest};
    }

    /**
     * Reads the cached row without checking the footprint or computing anything. It returns null
     * when the query returns null or the package has no row, and otherwise returns the same
     * two-element shape as getOrCreateDigest.
     */
    public static String[] lookupDigest(String pkgName, Context ctx) {
        Cursor result = ProviderHolder.getInstance(ctx).query(
                CollectorDataProvider.digestUri, new String[]{"digest", "mDigest"},
                "package=?", new String[]{pkgName}, null);
        if (result == null) {
            return null;
        } else if (result.moveToNext()) {
            String digest = pkgName + "-" + result.getString(0);
            String mDigest = result.getString(1);
            result.close();
            return new String[]{digest, mDigest};
        } else {
            result.close();
            return null;
        }
    }

    /**
     * After this deletion, the next getOrCreateDigest call for the package recomputes and
     * re-inserts its digests.
     */
    public static void removePackageRecords(String packageName, Context ctx) {
        ProviderHolder.getInstance(ctx).delete(CollectorDataProvider.digestUri, "package=?", new String[]{packageName});
    }

    public static void setLastUploadTime(Context ctx) {
        // Stores the current epoch milliseconds; resetLastUploadTime writes -1 in its place.
        setSettingLong(ctx ,"op_last_uploadtime", System.currentTimeMillis());
    }

    public static void resetLastUploadTime(Context ctx) {
        setSettingLong(ctx, "op_last_uploadtime", -1);
    }

    /**
     * Booleans and longs are stored as their String.valueOf text, which the typed getters parse
     * back.
     */
    public static void setSettingBoolean(Context ctx, String option, boolean value) {
        setSettingString(ctx, option, String.valueOf(value));
    }

    public static void setSettingLong(Context ctx, String option, long value) {
        setSettingString(ctx, option, String.valueOf(value));
    }

    /**
     * Upserts one option: the count from an _id query chooses between an insert, when no row
     * exists yet, and an update of the rows with that option. A null cursor skips the write. Any
     * exception is logged and swallowed, so callers get no sign of failure.
     */
    public static void setSettingString(Context ctx, String option, String value) {
        Cursor result = null;
        try {
            result = ProviderHolder.getInstance(ctx).query(SettingsUri.uri, new String[]{"_id"},
                    "option=?", new String[]{option}, null);
            if (result == null) {
                return;
            }
            ContentValues values = new ContentValues();
            if (result.getCount() == 0) {
                values.put("option", option);
                values.put("value", value);
                ProviderHolder.getInstance(ctx).insert(SettingsUri.uri, values);
            } else {
                values.put("value", value);
                ProviderHolder.getInstance(ctx).update(SettingsUri.uri, values,
                        "option=?", new String[]{option});
            }
        } catch (Exception e) {
            SmrsDaemonManager.log(ctx, Log.ERROR, "Smrs", "writeSettingString fail", e);
        } finally {
            if (result != null) result.close();
        }

    }

    /**
     * A missing option yields the default's text, which parses back to the default. Any stored
     * text other than true, in any letter case, reads as false.
     */
    public static Boolean getSettingBoolean(Context ctx, String option, boolean defaultValue) {
        String val = getSettingString(ctx, option, String.valueOf(defaultValue));
        try {
            return Boolean.parseBoolean(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A stored value that does not parse as a long is caught and returns defaultValue. For
     * example, the upload time reads -1 after resetLastUploadTime.
     */
    public static Long getSettingLong(Context ctx, String option, long defaultValue) {
        String val = getSettingString(ctx, option, String.valueOf(defaultValue));
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the value of the first matching row. It returns defaultValue when the query returns
     * null, matches nothing or throws.
     */
    public static String getSettingString(Context ctx, String option, String defaultValue) {
        Cursor result = null;
        try {
            result = ProviderHolder.getInstance(ctx).query(
                    SettingsUri.uri, new String[]{"value"},
                    "option=?", new String[]{option}, null);
            if (result == null) {
                return defaultValue;
            }
            if (result.moveToFirst()) {
                return result.getString(result.getColumnIndex("value"));
            }
            return defaultValue;
        } catch (Exception e) {
            SmrsDaemonManager.log(ctx, Log.ERROR, "Smrs", "readSettingString fail", e);
            return defaultValue;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Decides only by whether an su file exists at one of two fixed paths; ctx is not used.
     */
    public static boolean isRooted(Context ctx) {
        String[] suPlaces = {"/system/xbin/su", "/system/bin/su"};
        for (String su : suPlaces) {
            try {
                File file = new File(su);
                if (file.exists()) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Runs count(*) over the package-info table and returns 0 when the query returns null or gives
     * no row.
     */
    public static int countRecords(Context ctx) {
        Cursor result = ProviderHolder.getInstance(ctx).query(PackageInfoUri.uri, new String[]{"count(*)"}, null, null, null);
        if (result == null) {
            return 0;
        }
        int count = 0;
        if (result.moveToNext()) {
            count = result.getInt(0);
        }
        result.close();
        return count;
    }

    public static void clearCrashRecords(Context ctx) {
        ProviderHolder.getInstance(ctx).delete(LoggedItemsUri.uri, null, null);
    }

    /**
     * Returns one digest;count string per logged-items row, for example com.example-XYZ;3. The
     * list is empty when the query returns null or throws.
     */
    public static Collection getCrashRecords(Context ctx) {
        Cursor result = null;
        ArrayList<String> records = new ArrayList<String>();
        try {
            result = ProviderHolder.getInstance(ctx).query(LoggedItemsUri.uri,
                    null, null, null, null);
            if (result == null) {
                return records;
            }
            int digestColumn = result.getColumnIndex("package_digest");
            int crashCountColumn = result.getColumnIndex("crash_count");
            while (result.moveToNext()) {
                String dig = result.getString(digestColumn);
                long count = result.getLong(crashCountColumn);
                String val = dig + ";" + count;
                records.add(val);
            }
            return records;
        } catch (Throwable e) {
            Log.e("Smrs", "Query Fail", e);
            return records;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Adds one to the crash counter of the package's signature digest, or creates that counter at
     * 1. The package is fetched with GET_SIGNATURES so that getOrCreateDigest can build a non-null
     * digest. An unknown package records nothing.
     */
    public static void recordCrash(Context ctx, ExceptionRecord er) {

        // only records of type 4 are counted per package digest
        if (er.type != 4)
            return;
        if (er.packageName == null)
            return;

        PackageInfo pinfo = null;
        try {
            PackageManager manager = ctx.getPackageManager();
            pinfo = manager.getPackageInfo(er.packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pinfo == null)
            return;

        String digest = CollectorUtil.getOrCreateDigest(pinfo, ctx)[0];
        if (digest == null)
            return;

        Cursor result = null;
        try {
            result = ProviderHolder.getInstance(ctx).query(LoggedItemsUri.uri,
                    null, "package_digest=?",
                    new String[]{digest}, null);
            ContentValues values = new ContentValues();
            // The first matching row is updated through its _id, so the update touches only that
            // row.
            if (result != null && result.moveToNext()) {
                int idIndex = result.getColumnIndex("_id");
                int crashIndex = result.getColumnIndex("crash_count");
                long oldCount = result.getLong(crashIndex);
                values.put("crash_count", oldCount + 1);
                int _id = result.getInt(idIndex);
                ProviderHolder.getInstance(ctx).update(ContentUris.withAppendedId(
                        LoggedItemsUri.uri, _id), values, null, null);
            } else {
                values.put("package_digest", digest);
                values.put("crash_count", 1);
                ProviderHolder.getInstance(ctx).insert(LoggedItemsUri.uri, values);
            }
        } catch (Throwable e) {
            Log.e("Smrs", "Query Fail", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Copies src into dst through file channels, in a loop that runs until the source position
     * reaches its size.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inputStream = new FileInputStream(src);
        FileOutputStream outputStream = new FileOutputStream(dst);
        FileChannel fcin = inputStream.getChannel();
        FileChannel fcout = outputStream.getChannel();
        // copy in chunks of at most 20 MB
        final int constStep = 20 * 1024 * 1024;
        long size;
        int step;
        while ((fcin.position() != fcin.size())) {
            size = fcin.size() - fcin.position();
            // Example: a 50 MB file moves as 20, 20 and 10 MB. step is then replaced by the count
            // transferTo actually moved, which can be smaller.
            step = size < constStep ? (int)size : constStep;
            step = (int) fcin.transferTo(fcin.position(), step, fcout);
            // transferTo with an explicit position leaves the source channel's position unchanged,
            // so it is advanced by hand, by the bytes transferTo moved, to end the loop.
            fcin.position(fcin.position() + step);
        }
        fcin.close();
        fcout.close();
    }

    // time just after the record at the max-records position, or -1 if there are not more records than that
    public static long getBoundaryTime(Context ctx) {
        long threshold = -1;
        Cursor result = null;
        try {
            result = ProviderHolder.getInstance(ctx).query(RuntimeInfoUri.uri, new String[]{"time"},
                    null, null, "time desc");
            if (result == null) {
                return threshold;
            }
            // With a maximum of 100 and 250 rows ordered newest first, position 100 is the 101st
            // newest row. Its time plus 1 is returned, so a time>= cutoff excludes that row and
            // every row no newer than it.
            if (result.getCount() > CollectorPrefs.getMaxCollectRecordsCount(ctx)) {
                if (!result.moveToPosition((int) CollectorPrefs.getMaxCollectRecordsCount(ctx))) {
                    return threshold;
                }
                return result.getLong(0) + 1;
            } else {
                return threshold;
            }
        } catch (Throwable e) {
            // Any error yields -1, which as a time>= cutoff matches every row with a non-negative
            // time.
            return threshold;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }


    /**
     * The COUNT and max_id forms of an option both go to the same stats method, which returns both
     * maxId and count. An unknown option, or a query that throws, falls through to a map of zeros,
     * and both cases log Invalid Option.
     */
    public static Map getStatsByOption(Context ctx, String targetOption, long targetId) {
        try {
            if ("call_incoming_COUNT".equals(targetOption)
                    || "call_incoming_max_id".equals(targetOption)) {
                return getIncomingCallStats(ctx, targetId);
            } else if ("call_outgoing_COUNT".equals(targetOption)
                    || "call_outgoing_max_id".equals(targetOption)) {
                return getOutgoingCallStats(ctx, targetId);
            } else if ("sms_incoming_COUNT".equals(targetOption)
                    || "sms_incoming_max_id".equals(targetOption)) {
                return getIncomingSmsStats(ctx, targetId);
            } else if ("sms_out_going_COUNT".equals(targetOption)
                    || "sms_out_going_max_id".equals(targetOption)) {
                return getOutgoingSmsStats(ctx, targetId);
            }
        } catch (Throwable e) {
            Log.e("Smrs", "Query Fail", e);
        }
        Log.e("Smrs", "Invalid Option:" + targetOption);
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("maxId", 0L);
        map.put("count", 0L);
        return map;
    }


    /**
     * Selects incoming call ids above targetId, newest first, so the first row holds the largest
     * id and getCount gives the number of new calls. Example: targetId 40 with ids 41, 42 and 45
     * gives maxId 45 and count 3. With no rows, both values stay 0.
     */
    public static Map getIncomingCallStats(Context ctx, long targetId) {
        Cursor res = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID},
                CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE + " and " + CallLog.Calls._ID + " >?", new String[]{String.valueOf(targetId)},
                CallLog.Calls._ID + " desc");
        long maxId = 0;
        long sum = 0;
        try {
            if (res != null && res.moveToNext()) {
                maxId = res.getLong(0);
                sum = res.getCount();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("maxId", maxId);
        map.put("count", sum);
        return map;
    }

    /**
     * Same id-above-targetId count as getIncomingCallStats, but for outgoing calls.
     */
    public static Map getOutgoingCallStats(Context ctx, long targetId) {
        Cursor res = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID},
                CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE + " and " + CallLog.Calls._ID + " >?", new String[]{String.valueOf(targetId)},
                CallLog.Calls._ID + " desc");
        long maxId = 0;
        long sum = 0;
        try {
            if (res != null && res.moveToNext()) {
                maxId = res.getLong(0);
                sum = res.getCount();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("maxId", maxId);
        map.put("count", sum);
        return map;
    }

    /**
     * Same count over the SMS provider, limited to type 1 (inbox) rows.
     */
    public static Map getIncomingSmsStats(Context ctx, long targetId) {
        Cursor res = ctx.getContentResolver().query(SMS_URI,
                new String[]{"_id"},
                "type=1" + " and _id > ?", new String[]{String.valueOf(targetId)},
                "_id desc");
        long maxId = 0;
        long sum = 0;
        try {
            if (res != null && res.moveToNext()) {
                maxId = res.getLong(0);
                sum = res.getCount();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("maxId", maxId);
        map.put("count", sum);
        return map;

    }

    /**
     * Same count over the SMS provider, limited to type 2 (sent) rows.
     */
    public static Map getOutgoingSmsStats(Context ctx, long targetId) {
        Cursor res = ctx.getContentResolver().query(SMS_URI,
                new String[]{"_id"},
                "type=2" + " and _id > ?", new String[]{String.valueOf(targetId)},
                "_id desc");
        long maxId = 0;
        long sum = 0;
        try {
            if (res != null && res.moveToNext()) {
                maxId = res.getLong(0);
                sum = res.getCount();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("maxId", maxId);
        map.put("count", sum);
        return map;
    }

    /**
     * Blocks the calling thread on the latch until the observer reports or fails. It then fills
     * sizes with the code, data and cache sizes and their total, so the array needs at least four
     * slots. On failure the array is left unchanged, and an interrupt while waiting returns false.
     */
    public static boolean queryPackageSizes(PackageManager pm, String pkgName, long[] sizes) {
        CountDownLatch latch = new CountDownLatch(1);
        PackageSizeObserver observer = new PackageSizeObserver();
        observer.requestPackageSize(pm, pkgName, latch);
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e("Smrs", "Failed computing size for pkg : " + pkgName, e);
            return false;
        }
        if (observer.succeeded) {
            long cSize = observer.stats.codeSize;
            long dSize = observer.stats.dataSize;
            long sSize = observer.stats.cacheSize;
            sizes[0] = cSize;
            sizes[1] = dSize;
            sizes[2] = sSize;
            // Example: code 10, data 5 and cache 2 give a total of 17.
            sizes[3] = cSize + dSize + sSize;
        }
        return observer.succeeded;
    }

    /**
     * Sends the action as a broadcast through a PendingIntent with request code 0 and no flags.
     * Any failure, including PendingIntent.CanceledException, is logged and dropped.
     */
    public static void sendBroadcast(Context ctx, String action) {
        try {
            Intent intent = new Intent(action);
            PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent, 0);
            pending.send();
        } catch (Throwable e) {
            Log.e("Smrs", "broadcast fail", e);
        }
    }
}
