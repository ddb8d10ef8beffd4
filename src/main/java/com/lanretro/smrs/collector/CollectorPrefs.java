/*
 * Keeps the collector's settings and one claim shared between apps. Most values live in the
 * private SharedPreferences file "ncw_collector", written through putSetting and read through the
 * typed getters; some counters and timestamps go through CollectorUtil's setting helpers instead.
 * The claim is a "package:version" string in Settings.System: claimRunningProcess writes it,
 * isRunningInProcess reads it, and clearRunningProcess empties it, with an empty string read back
 * as no owner. isThrottled combines the stored minimum version, a throttle window and a cached
 * per-device hash, while the collector enable and debug accessors first run
 * checkInternalStorageIssue, a pass that migrates the enable flag out of an old SQLite database
 * and may delete oversized database files.
 */
package com.lanretro.smrs.collector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.util.DeviceIdHelper;

import java.io.File;

public final class CollectorPrefs {
    public static String DEFAULT_URL = "https://collector.example/incident-mbl/1";

    public static int MINUTES_PER_HOUR = 60;
    public static int MINUTES_PER_DAY = 24 * 60;

    /**
     * Returns true when this package may own the claim, and then writes "package:20120216" if the
     * stored value differs. Another package holding a version at or above 20120216 is a conflict:
     * nothing is written and false is returned. Example: stored "other.app:5" gives 5 < 20120216,
     * so the claim is taken over; stored "other.app:30000000" with other.app installed returns
     * false.
     */
    public static boolean claimRunningProcess(Context context, boolean forceUpdate) {
        String runningProcess = getRunningProcess(context);
        boolean conflict = false;
        final String current = context.getPackageName() + ":20120216";
        if (runningProcess != null && !current.equals(runningProcess)) {
            // The stored value must have the form name:number; the second colon-separated part is
            // parsed as an int.
            String[] parts = runningProcess.split(":");
            String pn = parts[0];
            int version = Integer.valueOf(parts[1]);
            boolean isSelf = pn.equals(context.getPackageName());

            // Only with forceUpdate is the other owner checked; if the package manager cannot find
            // it, the claim is treated as stale like our own, and runningProcess is cleared so the
            // write below happens.
            if(!isSelf && forceUpdate) {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = null;
                try {
                    info = pm.getPackageInfo(pn, 0);
                } catch (PackageManager.NameNotFoundException nfe) {
                    // owning package is no longer installed
                }
                if (info == null) {
                    isSelf = true;
                    runningProcess = null;
                }
            }

            // Our own package never conflicts, whatever version it recorded, so its older or newer
            // entry is overwritten.
            if (isSelf || 20120216 > version) {
                conflict = false;
            }else {
                conflict = true;
            }
        }
        if (!conflict && !current.equals(runningProcess)) {
            ContentResolver contentResolver = context.getContentResolver();
            Settings.System.putString(contentResolver, "com.lanretro.smrs.ncw.running",
                    current);
        }
        return !conflict;
    }

    /**
     * Writes an empty string instead of removing the key; getRunningProcess maps it back to null,
     * so isRunningInProcess returns false and the next claimRunningProcess succeeds.
     */
    public static void clearRunningProcess(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Settings.System.putString(contentResolver,
                "com.lanretro.smrs.ncw.running", "");
    }

    public static boolean isRunningInProcess(String process, Context context) {
        String runningProcess = getRunningProcess(context);
        if (runningProcess == null) {
            return false;
        } else {
            // Matching the name plus a colon keeps "a.b" from matching a stored "a.bc:1".
            return runningProcess.startsWith(process + ":");
        }
    }
    private static String getRunningProcess(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String running=Settings.System.getString(contentResolver, "com.lanretro.smrs.ncw.running");
        if("".equals(running)){
            running=null;
        }
        return running;
    }
    /**
     * Always throttled when min_version exceeds 20120216; otherwise throttled when the device hash
     * lies inside the inclusive window throttle_start..throttle_end. A missing start, or an end
     * below start, means no throttling.
     */
    public static boolean isThrottled(Context context) {
        boolean throttled = true;

        long minVersion = getLongSetting(context, "min_version", 0L);
        if (20120216L < minVersion) {
            return true;
        }

        long start = getLongSetting(context, "throttle_start", -1L);
        if (start < 0) {
            // start/end must be set
            throttled = false;
        } else {
            long end = getLongSetting(context, "throttle_end", -1L);
            if (end >= start) {
                // The hash is computed once and cached under device_hash, so the device keeps the
                // same place in every later window.
                long hash = getLongSetting(context, "device_hash", -1);
                if (hash < 0) {
                    String id = DeviceIdHelper.getDeviceId(context);
                    if (id == null) {
                        // Without a device id the hash is the current time in seconds mod 10000,
                        // e.g. 12,345,678 ms gives 12,345 s and hash 2345.
                        hash = System.currentTimeMillis();
                        hash = (hash / 1000) % 10000;
                    } else {
                        int len = id.length();
                        // Only the last 32 characters are used, and only such trimmed ids are
                        // lowercased.
                        if (len > 32) {
                            id = id.substring(len - 32).toLowerCase();
                        }
                        hash = 0;
                        int mult = 1;
                        char ch;
                        // Each non-dash character is read as a hex digit and weighted by 16 to the
                        // power of its position, the first character weighing 1, all kept mod
                        // 10000. Example: "1a" gives 1*1 + 10*16 = 161.
                        for (int i = 0; i < id.length(); i++) {
                            ch = id.charAt(i);
                            if (ch != '-') {
                                int v;
                                if (ch >= '0' && ch <= '9') {
                                    v = ch - '0';
                                } else{
                                    v = 10 + (ch - 'a');
                                }
                                hash += v * mult;
                                hash %= 10000;
                                mult = (mult * 16) % 10000;
                            }
                        }
                    }
                    putSetting(context, "device_hash", hash);
                }
                if (hash < 0) {
                    throttled = true;
                } else if (hash >= start && hash <= end) {
                    throttled = true;
                } else {
                    throttled = false;
                }
            } else {
                throttled = false;
            }
        }

        return throttled;
    }

    public static void setNativeStart(Context context, long nativeStart) {
        putSetting(context, "native_start", nativeStart);
    }

    public static long getNativeStart(Context context) {
        return getLongSetting(context, "native_start", 0L);
    }

    public static void setSmrsVersion(Context context, long version) {
        putSetting(context, "smrs_version", version);
    }

    public static long getSmrsVersion(Context context) {
        return getLongSetting(context, "smrs_version", 0L);
    }

    /**
     * The storage check runs before the write so that a collector_enable value migrated from the
     * old database is overwritten by the caller's value, not the reverse.
     */
    public static void setCollectorEnabled(Context context, boolean enabled) {
        checkInternalStorageIssue(context);
        putSetting(context, "collector_enable", enabled);
    }

    /**
     * Running the check first lets the very first read see a value migrated from the old database.
     */
    public static boolean isCollectorEnabled(Context context){
        checkInternalStorageIssue(context);
        boolean enabled = getBooleanSetting(context, "collector_enable", false);
        return enabled;
    }

    public static void setCollectorDebug(Context context, boolean debug) {
        putSetting(context, "collector_debug", debug);
    }

    public static boolean isCollectorDebug(Context context){
        checkInternalStorageIssue(context);
        boolean enabled = getBooleanSetting(context, "collector_debug", false);
        return enabled;
    }

    public static void setCollectorAutoShutdown(Context context, boolean shutdown) {
        putSetting(context, "collector_autoshutdown", shutdown);
    }

    /**
     * Defaults to true for every package except com.lanretro.monitor, where it defaults to false
     * until set.
     */
    public static boolean isCollectorAutoShutdown(Context context) {
        boolean shutdown = getBooleanSetting(context, "collector_autoshutdown",
                !context.getPackageName().equals("com.lanretro.monitor"));
        return shutdown;
    }

    public static void setCollectorUrl(Context context, String url) {
        putSetting(context, "collector_url", url);
    }
    /**
     * Returns null when nothing was stored; DEFAULT_URL is not substituted here.
     */
    public static String getCollectorUrl(Context context) {
        String url = getStringSetting(context, "collector_url", null);
        return url ;
    }
    /**
     * Zero or negative versions are ignored, keeping the previous minimum.
     */
    public static void setMinVersion(Context context, long version) {
        if (version > 0) {
            putSetting(context, "min_version", version);
        }
    }
    /**
     * The interval is in milliseconds: a negative value becomes 30 minutes (1,800,000), and zero
     * or anything over a day becomes one day (86,400,000); e.g. 100,000,000 is stored as
     * 86,400,000.
     */
    public static void setMinInterval(Context context, long interval) {
        if (interval < 0) {
            interval = 30 * (60 * 1000);
        }

        if (interval == 0 || interval > 24 * 60 * 60 * 1000) {
            interval = 24 * 60 * 60 * 1000;
        }
        putSetting(context, "min_interval", interval);
    }

    public static long getMinInterval(Context context) {
        return getLongSetting(context, "min_interval", 30 * (60 * 1000));
    }


    /**
     * A negative count becomes 28 days; zero becomes Integer.MAX_VALUE (2,147,483,647). The long
     * is boxed as Long, so putSetting stores it with putLong.
     */
    public static void setFullInventoryUploadInterval(Context context, long days) {
        if (days < 0) {
            days = 28;
        }

        if (days == 0 || days > Integer.MAX_VALUE) {
            days = Integer.MAX_VALUE;
        }

        putSetting(context, "full_inventory_upload_interval", days);
    }

    public static long getFullInventoryUploadInterval(Context context) {
        return getLongSetting(context, "full_inventory_upload_interval", 28);
    }

    public static void setRecoverFromForceStop(Context context, boolean setting) {
        putSetting(context, "if_recover_from_forcestop", setting);
    }

    public static boolean isRecoverFromForceStop(Context context){
        boolean setting = getBooleanSetting(context, "if_recover_from_forcestop", false);
        return setting;
    }

    /**
     * A negative count becomes 72, the getter's default; zero is stored as given.
     */
    public static void setMaxCollectRecordsCount(Context context, long maxCount) {
        if (maxCount < 0) {
            maxCount = 3 * 24;
        }
        putSetting(context, "max_collect_records_count", maxCount);
    }

    public static long getMaxCollectRecordsCount(Context context){
        long num = getLongSetting(context, "max_collect_records_count", 3 * 24);
        return num;
    }

    /**
     * Stored through CollectorUtil's long-setting helper, not putSetting, like the collect times,
     * traffic totals and upload and vacuum times below.
     */
    public static void setUrlValidTime(Context context, long time) {
        CollectorUtil.setSettingLong(context, "url_valid_time", time);
    }

    public static long getUrlValidTime(Context context){
        long num = CollectorUtil.getSettingLong(context, "url_valid_time", 0);
        return num;
    }

    /**
     * Negative times are ignored; a missing throttle_start is what turns throttling off in
     * isThrottled.
     */
    public static void setThrottleStart(Context context, long time) {
        if (time >= 0)
            putSetting(context, "throttle_start", time);
    }

    public static long getMobileUploadWait(Context context){
        long num = getLongSetting(context, "mobile_upload_wait", 10L);
        return num;
    }

    public static void setThrottleEnd(Context context, long time) {
        if (time >= 0)
            putSetting(context, "throttle_end", time);
    }



    /**
     * Integers are widened and stored with putLong so getLongSetting can read them back; any other
     * type, including null, throws IllegalArgumentException. commit writes synchronously before
     * returning.
     */
    public static void putSetting(Context context, String option, Object value) {
        SharedPreferences.Editor editor = CollectorPrefs.getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(option, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(option, (Long) value);
        } else if (value instanceof Integer) {
            editor.putLong(option, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(option, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported argument type:" + value);
        }
        editor.commit();
    }
    public static long getLongSetting(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static String getStringSetting(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    private static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }


    public static void setLastCollect(Context context,long time){
        CollectorUtil.setSettingLong(context, "last_collect", time);
    }
    public static long getLastCollect(Context context){
        long time = CollectorUtil.getSettingLong(context, "last_collect", 0);
        return time;
    }

    public static void setFirstCollect(Context context,long time){
        CollectorUtil.setSettingLong(context, "first_collect", time);
    }
    public static long getFirstCollect(Context context){
        long time = CollectorUtil.getSettingLong(context, "first_collect", 0);
        return time;
    }

    /**
     * Reads the current total and writes back the sum; zero and negative sizes are ignored.
     */
    public static void addWifiSize(Context context,long size){
        if(size>0)
            CollectorUtil.setSettingLong(context, "wifi_size", getWifiSize(context)+size);
    }

    public static void addMobileSize(Context context,long size){
        if(size>0)
            CollectorUtil.setSettingLong(context, "mobi_size", getMobileSize(context)+size);
    }

    /**
     * Defaults to true, so uploads stay on Wi-Fi unless false was stored.
     */
    public static boolean isUploadOnlyOnWifi(Context context){
        boolean wifiOnly = getBooleanSetting(context, "upload_only_on_wifi", true);
        return wifiOnly;
    }

    public static long getWifiSize(Context context){
        long num = CollectorUtil.getSettingLong(context, "wifi_size", 0);
        return num;
    }
    public static long getMobileSize(Context context){
        long num = CollectorUtil.getSettingLong(context, "mobi_size", 0);
        return num;
    }

    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ncw_collector", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Only positive times are stored; zero or negative keeps the previous value, as in
     * setLastVacuum.
     */
    public static void setLastUploadSuccess(Context context, long time) {
        if (time > 0)
            CollectorUtil.setSettingLong(context, "last_upload_success", time);
    }

    public static void setLastVacuum(Context context, long time) {
        if (time > 0)
            CollectorUtil.setSettingLong(context, "last_vacuum", time);
    }

    public static long getLastUploadSuccess(Context context) {
        return CollectorUtil.getSettingLong(context, "last_upload_success", 0);
    }

    public static long getLastVacuum(Context context) {
        return CollectorUtil.getSettingLong(context, "last_vacuum", 0);
    }

    /**
     * Byte thresholds in checkInternalStorageIssue: FOR_2_0 * 100 = 307,200, and
     * DB_LIMIT_SIZE_KB * 1024 = 8,388,608.
     */
    private static final long FOR_2_0 = 3 * 1024;
    private static final long DB_LIMIT_SIZE_KB = 8 * 1024;
    /*
     * This method will check if the local database is too big to
     * use even clear cache is called. In such case, all the related ncw
     * database files will be force deleted.
     */
    private static void checkInternalStorageIssue(Context context) {
        // Check if there is internal storage issue first.
        // If the issue is solved or doesnt exist, no need to check it again.
        SharedPreferences pref = context.getSharedPreferences("ncw_collector", Context.MODE_PRIVATE);

        // dataIssueSolved is set at the end of each completed pass, even when nothing needed
        // fixing, so later calls skip both the migration and the size check.
        if (!pref.getBoolean("dataIssueSolved", false)) {
            long dbSize = CollectorDataProvider.getDatabaseSize(context);
            Log.d("Smrs", "Checking if there is internal storage issue, DB size:" + dbSize / 1024 + "K");

            //at first: migrate setting option data from sqlite3 to SharedPreference which use XML
            if (dbSize > 0) {
                SQLiteDatabase db = null;
                try {
                    db = context.openOrCreateDatabase("symc_collector.db", Context.MODE_PRIVATE, null);
                    // The old setting table holds collector_enable as text; Boolean.parseBoolean
                    // turns "true" in any case into true and anything else into false.
                    Cursor cur = db.query("setting", new String[]{"value"}, "option=?", new String[]{"collector_enable"}, null, null, null);
                    if (cur != null && cur.moveToNext()) {
                        String enable = cur.getString(0);
                        Log.d("Smrs", "Retrieved collector enable status:" + enable);
                        Boolean enableB = Boolean.parseBoolean(enable);
                        Log.d("Smrs", "Put collector enable status:" + enableB + " to preference!");
                        CollectorPrefs.putSetting(context, "collector_enable", enableB);
                    }
                    if (cur != null) {
                        cur.close();
                    }
                } catch (Exception ex) {
                    // A failed migration is printed and ignored, so the size check below still
                    // runs.
                    ex.printStackTrace();
                } finally {
                    if (db != null) {
                        try {
                            db.close();
                        } catch (Exception e) {
                            // suppress
                        }
                    }
                }
            }
            //done with migration -------------------------------------------------

            boolean issueExist = false;
            // DB_LIMIT_SIZE = 8M
            if (dbSize >= DB_LIMIT_SIZE_KB * 1024) {
                issueExist = true;
            } else if (dbSize > FOR_2_0 * 100) {
                // available space is not enough for DB migration
                File path = Environment.getDataDirectory();
                // Between the two thresholds the database is kept only if free space on the data
                // partition is at least its size. Example: a 1,000,000-byte database with 600,000
                // bytes free is deleted.
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                if ((blockSize * availableBlocks) < dbSize) {
                    Log.i("Smrs", "Not enough space for DB upgrading! Available Space:" + availableBlocks * blockSize / 1024 + "K");
                    issueExist = true;
                }
            }

            if (issueExist) {
                Log.i("Smrs", "Force deleting all NCW database files...");
                // Deletion is left to CollectorDataProvider; the flag below is still set so this
                // pass does not repeat.
                CollectorDataProvider.deleteDatabaseFiles(context);
            }
            CollectorPrefs.putSetting(context, "dataIssueSolved", true);
        }
    }
}
