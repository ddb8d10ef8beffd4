/*
 * Tests of the collector's event-driven tasks, each run by sending an intent through
 * CollectorTestSupport.handle after a fresh setUp. Package added, replaced and removed intents are
 * checked against PackageInfoUri rows, the digest lookup and the daemon binary copy. SMS and call
 * changes are counted from registered MessagesProvider tables. Crash lines in daemon log files and
 * logcat-start notices update the crash records and the op_logcat_start setting. Throttling and
 * missing permissions are checked to stop these tasks.
 */
package com.lanretro.smrs.collector;

import static com.lanretro.smrs.collector.CollectorTestSupport.blobs;
import static com.lanretro.smrs.collector.CollectorTestSupport.gunzip;
import static com.lanretro.smrs.collector.CollectorTestSupport.handle;
import static com.lanretro.smrs.collector.CollectorTestSupport.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.LoggedItemsUri;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.proto.Snapshot;
import com.lanretro.smrs.util.SmrsDaemonManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The collector's event tasks: package changes, SMS and call counters, crash counting. */
@RunWith(RobolectricTestRunner.class)
public class SmallTasksTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        CollectorTestSupport.resetCollectorState();
        app = RuntimeEnvironment.getApplication();
        CollectorTestSupport.enableCollector(app);
    }

    /**
     * The package name travels as "package:" scheme data, the way package broadcasts carry it.
     */
    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName));
    }

    @Test
    public void anAddedPackageLeavesASnapshotAndARemovedOneAnArchivedRecord() throws Exception {
        // install gives version 3 and 3 MiB code plus 1 MiB data, so the snapshot shows version 3
        // and 4 × 1024 KB.
        CollectorTestSupport.install(app, "com.example.game", 10077);

        handle(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.game"));

        List<byte[]> rows = blobs(app, PackageInfoUri.uri);
        assertEquals(1, rows.size());
        Snapshot added = Snapshot.parseFrom(gunzip(rows.get(0)));
        assertEquals("com.example.game", name(app, added.getNameIndex()));
        assertTrue(name(app, added.getDigestIndex()).startsWith("com.example.game-"));
        assertEquals(3, added.getVersion());
        assertEquals(4 * 1024, added.getSizeKb());
        assertTrue(added.isEnabled());
        assertFalse(added.isArchived());

        // The package is deleted before the removed intent so the package manager no longer knows
        // it; the archived record still reuses the name and digest indexes of the added one, and
        // the digest lookup then returns null.
        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        handle(app, packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.game"));

        rows = blobs(app, PackageInfoUri.uri);
        assertEquals(2, rows.size());
        Snapshot removed = Snapshot.parseFrom(gunzip(rows.get(1)));
        assertTrue(removed.isArchived());
        assertEquals(added.getNameIndex(), removed.getNameIndex());
        assertEquals(added.getDigestIndex(), removed.getDigestIndex());
        assertNull(CollectorUtil.lookupDigest("com.example.game", app));
    }

    @Test
    public void packageChangesAreNotRecordedWhileThrottledOrDisabled() throws Exception {
        CollectorTestSupport.install(app, "com.example.game", 10077);
        // A minimum version above the collector's throttles it, so the added package leaves no
        // row.
        CollectorPrefs.setMinVersion(app, 20990101L);
        handle(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.game"));
        assertEquals(0, blobs(app, PackageInfoUri.uri).size());

        // min_version is cleared and settings are applied again with false, and a package add is
        // still not recorded.
        CollectorPrefs.putSetting(app, "min_version", 0L);
        SmrsCollector.applySettings(app, false);
        handle(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.game"));
        assertEquals(0, blobs(app, PackageInfoUri.uri).size());
    }

    @Test
    public void anUpdateOfThisAppRestartsTheDaemonFromACopyOnlyItCanChange() throws Exception {
        // The replaced intent for this app's own package leaves a daemon copy in the "smrs_bin"
        // app directory that is executable and not writable by others.
        handle(app, packageIntent(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName()));

        File daemon = new File(app.getDir("smrs_bin", 0), "smrsd");
        assertTrue(daemon.canExecute());
        assertFalse(Files.getPosixFilePermissions(daemon.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    /**
     * Inserts one row per given type through the content resolver, so each row gets the next
     * AUTOINCREMENT _id.
     */
    private void addRows(Uri uri, int... types) {
        for (int type : types) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            app.getContentResolver().insert(uri, values);
        }
    }

    /**
     * -1 marks a setting that has never been stored.
     */
    private long setting(String option) {
        return CollectorUtil.getSettingLong(app, option, -1);
    }

    @Test
    public void smsAndCallCountersCountOnlyNewRows() throws Exception {
        // Each authority gets its own MessagesProvider, so SMS rows and call rows have separate
        // ids; both start with one incoming and one outgoing row.
        Robolectric.setupContentProvider(CollectorTestSupport.MessagesProvider.class, "sms");
        Robolectric.setupContentProvider(CollectorTestSupport.MessagesProvider.class, "call_log");
        shadowOf(app).grantPermissions("android.permission.READ_SMS", "android.permission.READ_CONTACTS");
        addRows(CollectorUtil.SMS_URI, 1, 2);
        addRows(CallLog.Calls.CONTENT_URI, 1, 2);

        // the first intent marks what is already there as seen
        handle(app, new Intent("com.lanretro.smrs.collector.intent.action.SMS_CHANGED"));
        // SMS ids 1–2 already exist when the first intent arrives and are not counted; ids 3, 4
        // and 6 are incoming and id 5 is outgoing, giving counts 3 and 1 and a max id of 6.
        assertEquals(0, setting("sms_incoming_COUNT"));
        addRows(CollectorUtil.SMS_URI, 1, 1, 2);
        handle(app, new Intent("com.lanretro.smrs.collector.intent.action.SMS_CHANGED"));
        addRows(CollectorUtil.SMS_URI, 1);
        handle(app, new Intent("com.lanretro.smrs.collector.intent.action.SMS_CHANGED"));
        assertEquals(3, setting("sms_incoming_COUNT"));
        assertEquals(1, setting("sms_out_going_COUNT"));
        assertEquals(6, setting("sms_incoming_max_id"));

        // The two calls added before any intent are not counted; of the three new ones (2, 2, 1),
        // one is incoming and two are outgoing.
        addRows(CallLog.Calls.CONTENT_URI, 2, 2, 1);
        handle(app, new Intent("com.lanretro.smrs.collector.intent.action.CALL_CHANGED"));
        assertEquals(1, setting("call_incoming_COUNT"));
        assertEquals(2, setting("call_outgoing_COUNT"));

        // without the permission nothing is read
        shadowOf(app).denyPermissions("android.permission.READ_SMS");
        // With READ_SMS denied, the new incoming SMS is not read and the count stays at 3.
        addRows(CollectorUtil.SMS_URI, 1);
        handle(app, new Intent("com.lanretro.smrs.collector.intent.action.SMS_CHANGED"));
        assertEquals(3, setting("sms_incoming_COUNT"));
    }

    /**
     * The pattern has no year and gives only two digits of fractional seconds, so parsed times
     * fall at 10 ms steps.
     */
    private static final SimpleDateFormat LOG_TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SS");

    /** A crash line of the system log, as the daemon copies it, for an app's UID. */
    private static String crashLine(long time, String wording, int uid) {
        // Only the time, the wording ("with" or "due to") and the trailing UID change between
        // lines; the rest is fixed text.
        return LOG_TIME.format(new Date(time)) + " W/dalvikvm( 1234): threadid=1: thread exiting " + wording
                + " uncaught exception (group=0x4001d800) UID:" + uid + "\n";
    }

    private File logFile(String name, String... lines) throws IOException {
        // Files are written into the daemon's log directory, which is where the log monitor intent
        // reads them from.
        File file = new File(SmrsDaemonManager.getLogDirectory(app), name);
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line);
            }
        }
        return file;
    }

    @Test
    public void logFilesWithAnAppCrashRaiseThatAppsCrashCount() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_LOGS");
        CollectorTestSupport.install(app, "com.example.crashy", 10050);
        // an unsigned app has no digest to count under
        PackageInfo unsigned = CollectorTestSupport.install(app, "com.example.unsigned", 10060);
        // Signatures are cleared and the package installed again, so the package manager returns
        // it without signatures.
        unsigned.signatures = null;
        shadowOf(app.getPackageManager()).installPackage(unsigned);
        // UID 10050 has two crash lines ("with" and "due to"), 10060 has no digest, 10099 has no
        // package, and the ActivityManager line is not a crash, so the only record is the crashy
        // digest with count 2.
        long before = System.currentTimeMillis() - 60 * 60 * 1000L;
        File log = logFile("100.txt", crashLine(before, "with", 10060), crashLine(before, "with", 10050),
                "I/ActivityManager( 99): Start proc\n", crashLine(before, "due to", 10050), crashLine(before, "with", 10099));

        handle(app, new Intent(SmrsCollector.SMRS_LOGMONITOR_INTENT));

        String digest = CollectorUtil.getOrCreateDigest(app.getPackageManager().getPackageInfo("com.example.crashy",
                android.content.pm.PackageManager.GET_SIGNATURES), app)[0];
        assertEquals(List.of(digest + ";2"), List.copyOf(CollectorUtil.getCrashRecords(app)));
        // A processed log file is deleted.
        assertFalse(log.exists());
        // the row is also reached through the URI that its insert returned
        Uri row = ContentUris.withAppendedId(LoggedItemsUri.uri, 1);
        // Id 1 is the first logged-items row; it can be reached by its id URI, and deleting it
        // removes exactly one row.
        try (Cursor cursor = ProviderHolder.getInstance(app).query(row, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(1, ProviderHolder.getInstance(app).delete(row, null, null));
    }

    @Test
    public void crashesFromBeforeTheLogcatStartAreDroppedUntilTheClockIsSetBack() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_LOGS");
        CollectorTestSupport.install(app, "com.example.crashy", 10050);
        long now = System.currentTimeMillis();
        // the daemon's ".tmp" file is finished once the logcat restarts
        logFile((now / 1000 - 10) + ".tmp", crashLine(now - 20000, "with", 10050));
        // The tmp file is named 10 s before now and its crash is 20 s old; the "cmp" extra gives
        // now in whole seconds followed by "logcat started", and the start is kept in ms truncated
        // to the second (12,345 → 12,000).
        Intent started = new Intent(SmrsCollector.SMRS_LOGMONITOR_INTENT).putExtra("cmp", now / 1000 + " logcat started");
        handle(app, started);
        assertEquals(1, CollectorUtil.getCrashRecords(app).size());
        assertEquals(now / 1000 * 1000, setting("op_logcat_start"));

        CollectorUtil.clearCrashRecords(app);
        // a newer crash after an old line still counts
        logFile("200.txt", crashLine(now - 60000, "with", 10050), crashLine(now, "with", 10050));
        handle(app, new Intent(SmrsCollector.SMRS_LOGMONITOR_INTENT));
        assertEquals(List.of(CollectorUtil.lookupDigest("com.example.crashy", app)[0] + ";1"),
                List.copyOf(CollectorUtil.getCrashRecords(app)));

        // a clock change brings a logcat start left in the future back to now
        CollectorUtil.setSettingLong(app, "op_logcat_start", now + 24 * 60 * 60 * 1000L);
        // A start one day ahead is brought back to no later than the current time when the
        // clock-change intent arrives.
        handle(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(setting("op_logcat_start") <= System.currentTimeMillis());
    }
}
