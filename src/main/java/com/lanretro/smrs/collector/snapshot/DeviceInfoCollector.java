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

    private static final String[] PROPERTIES = {
        "ro.build.fingerprint", "ro.product.manufacturer", "ro.product.model", "ro.build.version.release"
    };

    public static Summary collectSnapshot(Context context) {
        SummaryBuilder builder = Summary.newBuilder();
        builder.setFirst64(System.currentTimeMillis());
        builder.setSecond64(CollectorUtil.getSettingLong(context, "sms_incoming_COUNT", 0));
        builder.setThird64(CollectorUtil.getSettingLong(context, "sms_out_going_COUNT", 0));
        builder.setFourth64(CollectorUtil.getSettingLong(context, "call_incoming_COUNT", 0));
        builder.setFifth64(CollectorUtil.getSettingLong(context, "call_outgoing_COUNT", 0));
        try {
            BatteryStatsProxy stats = new BatteryStatsProxy(Process.myUid());
            builder.setSixthDouble(new PowerCalculator().estimate(context, stats).totalPower);
        } catch (RemoteException e) {
            // no battery statistics: no power data
        }
        MemoryStats memory = new MemoryStats();
        ProcFileReader.readMemoryStats(Process.myPid(), memory);
        builder.setSeventh64(memory.residentBytes);
        DataSummary runtime = CollectorDataProvider.getDataSummary(context, RuntimeInfoUri.uri);
        DataSummary inventory = CollectorDataProvider.getDataSummary(context, PackageInfoUri.uri);
        builder.setEighth64(runtime.totalSize);
        builder.setNinth64(inventory.totalSize);
        builder.setTenth64(SystemClock.elapsedRealtime());
        builder.setTwentieth64(CollectorPrefs.getLastUploadSuccess(context));
        builder.setTwentyFirst64(CollectorPrefs.getFirstCollect(context));
        builder.setInts22(Build.VERSION.SDK_INT);
        builder.setInt23(runtime.count);
        builder.setInt24(inventory.count);
        Map connections = new HashMap();
        ProcFileReader.collectConnections(connections);
        builder.setInt25(connections.size());
        builder.setFlag26(CollectorUtil.isRooted(context));
        for (Object record : CollectorUtil.getCrashRecords(context)) {
            String[] parts = ((String) record).split(";");
            builder.addEntry(Tally.newBuilder()
                    .setHits(NameIndexCache.internName(parts[0], context))
                    .setMisses(Integer.parseInt(parts[1])).buildCounters());
        }
        return builder.buildChecked();
    }

    /**
     * The counters and crash tallies already cover only the time since the last collect and are
     * kept when not zero; every other field is kept when it changed. Null when nothing but the
     * time is left.
     */
    public static Summary diffSnapshots(Context context, Summary last, Summary now) {
        SummaryBuilder diff = Summary.newBuilder();
        diff.setFirst64(now.getFirst64());
        boolean changed = false;
        if (now.getSecond64() != 0) { diff.setSecond64(now.getSecond64()); changed = true; }
        if (now.getThird64() != 0) { diff.setThird64(now.getThird64()); changed = true; }
        if (now.getFourth64() != 0) { diff.setFourth64(now.getFourth64()); changed = true; }
        if (now.getFifth64() != 0) { diff.setFifth64(now.getFifth64()); changed = true; }
        for (Object tally : now.getBlockList()) { diff.addEntry((Tally) tally); changed = true; }
        if (now.hasSixthDouble() && now.getSixthDouble() != last.getSixthDouble()) {
            diff.setSixthDouble(now.getSixthDouble()); changed = true; }
        if (now.getSeventh64() != last.getSeventh64()) { diff.setSeventh64(now.getSeventh64()); changed = true; }
        if (now.getEighth64() != last.getEighth64()) { diff.setEighth64(now.getEighth64()); changed = true; }
        if (now.getNinth64() != last.getNinth64()) { diff.setNinth64(now.getNinth64()); changed = true; }
        if (now.getTenth64() != last.getTenth64()) { diff.setTenth64(now.getTenth64()); changed = true; }
        if (now.getTwentieth64() != last.getTwentieth64()) { diff.setTwentieth64(now.getTwentieth64()); changed = true; }
        if (now.getTwentyFirst64() != last.getTwentyFirst64()) { diff.setTwentyFirst64(now.getTwentyFirst64()); changed = true; }
        if (now.getInts22() != last.getInts22()) { diff.setInts22(now.getInts22()); changed = true; }
        if (now.getInt23() != last.getInt23()) { diff.setInt23(now.getInt23()); changed = true; }
        if (now.getInt24() != last.getInt24()) { diff.setInt24(now.getInt24()); changed = true; }
        if (now.getInt25() != last.getInt25()) { diff.setInt25(now.getInt25()); changed = true; }
        if (now.getFlag26() != last.getFlag26()) { diff.setFlag26(now.getFlag26()); changed = true; }
        return changed ? diff.buildChecked() : null;
    }

    /**
     * The device record of the full inventory: device id, model, SDK level and build properties.
     */
    public static Snapshot getDeviceInfo(Context context) {
        SnapshotBuilder builder = Snapshot.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        builder.setOwner(DeviceIdHelper.getDeviceId(context));
        builder.setTitle(Build.MODEL);
        builder.setVersion(Build.VERSION.SDK_INT);
        for (String key : PROPERTIES) {
            builder.addLabel(Label.newBuilder().setKey(key)
                    .setValue(SystemPropertiesHelper.getSystemProperty(key, "")).build());
        }
        return builder.buildChecked();
    }
}
