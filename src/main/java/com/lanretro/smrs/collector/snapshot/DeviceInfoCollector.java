/*
 * Builds device Summary snapshots and the device info record. collectSnapshot reads counters,
 * power, memory, provider data sizes, clock values, collector preferences, TCP connections, root
 * state and crash records into one Summary. diffSnapshots then compares two such Summaries and
 * keeps only the fields its rules allow. getDeviceInfo is separate and produces the inventory
 * Snapshot for the device itself.
 */
package com.lanretro.smrs.collector.snapshot;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.power.MemoryStats;
import com.lanretro.smrs.collector.power.PowerCalculator;
import com.lanretro.smrs.collector.power.ProcFileReader;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.DataSummary;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.model.strings.NameIndexCache;
import com.lanretro.smrs.proto.Label;
import com.lanretro.smrs.proto.SnapshotBuilder;
import com.lanretro.smrs.proto.Snapshot;
import com.lanretro.smrs.proto.Summary;
import com.lanretro.smrs.proto.SummaryBuilder;
import com.lanretro.smrs.proto.Tally;
import com.lanretro.smrs.util.BatteryStatsProxy;
import com.lanretro.smrs.util.DeviceIdHelper;
import com.lanretro.smrs.util.SystemPropertiesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Device snapshots. A runtime Summary holds: 1 collect time, 2/3 incoming/outgoing SMS and 4/5
 * incoming/outgoing calls since the last collect, 6 estimated power (only when the battery
 * statistics can be read), 7 resident memory of this process in kB, 8/9 bytes and 23/24 rows of
 * runtime and inventory data, 10 time since boot, 20 last successful upload, 21 first collect,
 * 22 SDK level, 25 UIDs with open TCP connections, 26 rooted, and per crashed package a Tally of
 * its digest's string index and crash count.
 */
public final class DeviceInfoCollector {

    /**
     * System properties copied as labels into the device record, each key used as the label key.
     */
    private static final String[] PROPERTIES = {
        "ro.build.fingerprint", "ro.product.manufacturer", "ro.product.model", "ro.build.version.release"
    };

    /**
     * Reads live values at call time; the counters are read as stored and are not reset here.
     */
    public static Summary collectSnapshot(Context context) {
        SummaryBuilder builder = Summary.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        // Missing counter settings count as 0, so a setting never written reports zero activity.
        builder.setSmsInCount(CollectorUtil.getSettingLong(context, "sms_incoming_COUNT", 0));
        builder.setSmsOutCount(CollectorUtil.getSettingLong(context, "sms_out_going_COUNT", 0));
        builder.setCallInCount(CollectorUtil.getSettingLong(context, "call_incoming_COUNT", 0));
        builder.setCallOutCount(CollectorUtil.getSettingLong(context, "call_outgoing_COUNT", 0));
        try {
            // Power needs battery statistics for this process's UID. If the proxy throws
            // RemoteException the power field stays unset, which diffSnapshots checks with
            // hasTotalPower.
            BatteryStatsProxy stats = new BatteryStatsProxy(Process.myUid());
            builder.setTotalPower(new PowerCalculator().estimate(context, stats).totalPower);
        } catch (RemoteException e) {
            // no battery statistics: no power data
        }
        MemoryStats memory = new MemoryStats();
        // The reader fills the MemoryStats passed in; residentBytes is taken from it afterwards.
        ProcFileReader.readMemoryStats(Process.myPid(), memory);
        builder.setResidentBytes(memory.residentBytes);
        // Two provider summaries give both size and row count for runtime and inventory data.
        DataSummary runtime = CollectorDataProvider.getDataSummary(context, RuntimeInfoUri.uri);
        DataSummary inventory = CollectorDataProvider.getDataSummary(context, PackageInfoUri.uri);
        builder.setRuntimeDataSize(runtime.totalSize);
        builder.setInventoryDataSize(inventory.totalSize);
        builder.setElapsedRealtime(SystemClock.elapsedRealtime());
        builder.setLastUploadTime(CollectorPrefs.getLastUploadSuccess(context));
        builder.setFirstCollectTime(CollectorPrefs.getFirstCollect(context));
        builder.setSdkLevel(Build.VERSION.SDK_INT);
        builder.setRuntimeRecordCount(runtime.count);
        builder.setInventoryRecordCount(inventory.count);
        // Filled in place by the reader; only the number of entries is kept, so duplicate keys
        // count once.
        Map connections = new HashMap();
        ProcFileReader.collectConnections(connections);
        builder.setConnectionCount(connections.size());
        builder.setRooted(CollectorUtil.isRooted(context));
        for (Object record : CollectorUtil.getCrashRecords(context)) {
            // Each crash record is split on ';': part 0 is interned into the string table and part
            // 1 parsed as the count. For example, "ab12;3" gives a Tally of ab12's index and 3.
            String[] parts = ((String) record).split(";");
            builder.addCrash(Tally.newBuilder()
                    .setDigestIndex(NameIndexCache.internName(parts[0], context))
                    .setCrashCount(Integer.parseInt(parts[1])).buildCounters());
        }
        return builder.buildChecked();
    }

    /**
     * The counters and crash tallies already cover only the time since the last collect and are
     * kept when not zero; every other field is kept when it changed. Null when nothing but the
     * time is left.
     */
    public static Summary diffSnapshots(Context context, Summary last, Summary now) {
        // The timestamp is always copied and does not count as a change.
        SummaryBuilder diff = Summary.newBuilder();
        diff.setTimestamp(now.getTimestamp());
        boolean changed = false;
        // For example, if now has 3 incoming SMS and last had 3 too, the diff still carries 3,
        // while a 0 is left out.
        if (now.getSmsInCount() != 0) { diff.setSmsInCount(now.getSmsInCount()); changed = true; }
        if (now.getSmsOutCount() != 0) { diff.setSmsOutCount(now.getSmsOutCount()); changed = true; }
        if (now.getCallInCount() != 0) { diff.setCallInCount(now.getCallInCount()); changed = true; }
        if (now.getCallOutCount() != 0) { diff.setCallOutCount(now.getCallOutCount()); changed = true; }
        // Every crash tally in now is copied; one tally is enough to make the diff non-null.
        for (Object tally : now.getCrashList()) { diff.addCrash((Tally) tally); changed = true; }
        // When now has no power value the field is skipped, even if last had one.
        if (now.hasTotalPower() && now.getTotalPower() != last.getTotalPower()) {
            diff.setTotalPower(now.getTotalPower()); changed = true; }
        if (now.getResidentBytes() != last.getResidentBytes()) { diff.setResidentBytes(now.getResidentBytes()); changed = true; }
        if (now.getRuntimeDataSize() != last.getRuntimeDataSize()) { diff.setRuntimeDataSize(now.getRuntimeDataSize()); changed = true; }
        if (now.getInventoryDataSize() != last.getInventoryDataSize()) { diff.setInventoryDataSize(now.getInventoryDataSize()); changed = true; }
        // Elapsed realtime usually changes between two collects, so a diff of two real snapshots
        // rarely returns null.
        if (now.getElapsedRealtime() != last.getElapsedRealtime()) { diff.setElapsedRealtime(now.getElapsedRealtime()); changed = true; }
        if (now.getLastUploadTime() != last.getLastUploadTime()) { diff.setLastUploadTime(now.getLastUploadTime()); changed = true; }
        if (now.getFirstCollectTime() != last.getFirstCollectTime()) { diff.setFirstCollectTime(now.getFirstCollectTime()); changed = true; }
        if (now.getSdkLevel() != last.getSdkLevel()) { diff.setSdkLevel(now.getSdkLevel()); changed = true; }
        if (now.getRuntimeRecordCount() != last.getRuntimeRecordCount()) { diff.setRuntimeRecordCount(now.getRuntimeRecordCount()); changed = true; }
        if (now.getInventoryRecordCount() != last.getInventoryRecordCount()) { diff.setInventoryRecordCount(now.getInventoryRecordCount()); changed = true; }
        if (now.getConnectionCount() != last.getConnectionCount()) { diff.setConnectionCount(now.getConnectionCount()); changed = true; }
        if (now.getRooted() != last.getRooted()) { diff.setRooted(now.getRooted()); changed = true; }
        // For example, last and now equal in everything but the timestamp, with zero counters and
        // no crashes, give null.
        return changed ? diff.buildChecked() : null;
    }

    /**
     * The device record of the full inventory: device id, model, SDK level and build properties.
     */
    public static Snapshot getDeviceInfo(Context context) {
        SnapshotBuilder builder = Snapshot.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        // The device id comes from DeviceIdHelper. The title holds the model and the version holds
        // the SDK level, the same fields package records use for version name and code.
        builder.setDeviceId(DeviceIdHelper.getDeviceId(context));
        builder.setTitle(Build.MODEL);
        builder.setVersion(Build.VERSION.SDK_INT);
        for (String key : PROPERTIES) {
            // The second argument is the fallback value, so every key in PROPERTIES always gets a
            // label.
            builder.addLabel(Label.newBuilder().setKey(key)
                    .setValue(SystemPropertiesHelper.getSystemProperty(key, "")).build());
        }
        return builder.buildChecked();
    }
}
