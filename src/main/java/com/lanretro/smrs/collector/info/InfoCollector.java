/*
 * Turns installed packages into Snapshot records for the inventory. collectPackageRecords re-reads
 * each listed package and passes it to getPackageSnapshot. That method fills in name, version,
 * enabled flag, optional digests, install and update times and an optional size.
 */
package com.lanretro.smrs.collector.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.snapshot.PackageTimes;
import com.lanretro.smrs.model.strings.NameIndexCache;
import com.lanretro.smrs.proto.SnapshotBuilder;
import com.lanretro.smrs.proto.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the per-package inventory records. Like the removal record of PackageChangeTask, the
 * package name and its digests are stored as string-table indices.
 */
public final class InfoCollector {

    /**
     * One record per package, with digests but without sizes: each size query is a round trip to
     * the package manager. Packages gone since the list was taken are skipped.
     */
    public static List<Snapshot> collectPackageRecords(Context context, List<PackageInfo> packages) {
        List<Snapshot> records = new ArrayList<Snapshot>(packages.size());
        PackageManager pm = context.getPackageManager();
        for (PackageInfo listed : packages) {
            try {
                // Re-read with GET_SIGNATURES because the digests need the signatures, which the
                // listed entry may lack.
                PackageInfo info = pm.getPackageInfo(listed.packageName, PackageManager.GET_SIGNATURES);
                // Digests on and sizes off for every record of this list.
                records.add(getPackageSnapshot(info, context, true, false));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled meanwhile
            }
        }
        return records;
    }

    /**
     * Digests need the package's signatures and APK path; sizes are in kB.
     */
    public static Snapshot getPackageSnapshot(PackageInfo info, Context context,
            boolean withDigests, boolean withSizes) {
        SnapshotBuilder builder = Snapshot.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        builder.setArchived(false);
        builder.setNameIndex(NameIndexCache.internName(info.packageName, context));
        builder.setVersion(info.versionCode);
        // versionName may be null, in which case the title stays unset.
        if (info.versionName != null) {
            builder.setTitle(info.versionName);
        }
        if (info.applicationInfo != null) {
            builder.setEnabled(info.applicationInfo.enabled);
            // Both the signatures and publicSourceDir must be present; otherwise the record has no
            // digest indices even when withDigests is true.
            if (withDigests && info.signatures != null && info.applicationInfo.publicSourceDir != null) {
                String[] digests = CollectorUtil.getOrCreateDigest(info, context);
                // Entry 0 and entry 1 of the digest pair go to separate string-table indices.
                builder.setDigestIndex(NameIndexCache.internName(digests[0], context));
                builder.setMDigestIndex(NameIndexCache.internName(digests[1], context));
            }
        }
        long[] times = PackageTimes.getInstallAndUpdateTimes(info);
        builder.setStartTime(times[0]);
        builder.setEndTime(times[1]);
        long[] sizes = new long[4];
        // queryPackageSizes fills the four-slot array and reports success, and only slot 3 is
        // used, in bytes. For example, 5,000,000 / 1024 gives 4882 kB after integer division.
        if (withSizes && CollectorUtil.queryPackageSizes(context.getPackageManager(), info.packageName, sizes)) {
            builder.setSizeKb((int) (sizes[3] / 1024));
        }
        return builder.buildChecked();
    }
}
