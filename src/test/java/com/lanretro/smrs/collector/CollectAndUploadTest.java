/*
 * Robolectric tests that drive the collector through CollectorTestSupport.handle with collect,
 * upload and connectivity intents, then check the provider rows, the prefs and the requests the
 * StubServer received. Each test starts from setUp with fresh process-wide collector state, one
 * installed package, an active Wi-Fi network and a stub server that accepts uploads at the stored
 * collector URL. A collect stores gzipped Snapshot rows under PackageInfoUri and gzipped Summary
 * diffs under RuntimeInfoUri. An upload sends them as one zip with a "strings" table and deletes
 * them once the upload succeeds. Instead of waiting, the tests move time by back-dating prefs such
 * as last collect, first collect and last upload success.
 */
package com.lanretro.smrs.collector;

import static com.lanretro.smrs.collector.CollectorTestSupport.blobs;
import static com.lanretro.smrs.collector.CollectorTestSupport.gunzip;
import static com.lanretro.smrs.collector.CollectorTestSupport.handle;
import static com.lanretro.smrs.collector.CollectorTestSupport.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.protobuf.CodedInputStream;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.snapshot.BlobStore;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.proto.Item;
import com.lanretro.smrs.proto.Snapshot;
import com.lanretro.smrs.proto.Summary;
import com.lanretro.smrs.upload.ServerConfig;
import com.lanretro.smrs.upload.Uploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

/** The periodic collect, the full inventory and the upload to the collector server. */
@RunWith(RobolectricTestRunner.class)
public class CollectAndUploadTest {
    /**
     * Only the action is set; the controller picks its task from the action string, so these two
     * shared instances carry no data.
     */
    private static final Intent COLLECT = new Intent("com.lanretro.smrs.collector.COLLECT_DATA");
    private static final Intent UPLOAD = new Intent("com.lanretro.smrs.collector.UPLOAD_DATA");
    /**
     * Both fields are replaced for every test, so no state passes from one test to the next
     * through them.
     */
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // This must run before anything touches the provider: it clears the static provider
        // instance and the string-index cache, which would otherwise keep rows and indexes from an
        // earlier test in the same process.
        CollectorTestSupport.resetCollectorState();
        app = RuntimeEnvironment.getApplication();
        // The upload test changes the subscriber id through TelephonyManager, and the collector
        // needs this permission granted to read phone state.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        CollectorTestSupport.enableCollector(app);
        // This gives the inventory a known package whose name and digest strings the tests can
        // look up; uid 10077 is only required to be distinct.
        CollectorTestSupport.install(app, "com.example.game", 10077);
        // Tests start on Wi-Fi so an upload is not held back by the mobile-data wait;
        // onMobileDataTheUploadWaitsForWifi switches to mobile itself.
        network(ConnectivityManager.TYPE_WIFI);
        server = StubServer.start();
        // The collector URL pref must point at a path the server accepts; other tests repoint it
        // to "/refused" or redirect it.
        server.acceptUploads("/collector");
        CollectorPrefs.setCollectorUrl(app, server.httpBase() + "/collector");
    }

    @After
    public void tearDown() {
        // aFailedUploadKeepsTheRows stops its server and starts a fresh one, so a running server
        // is always here to stop.
        server.stop();
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type
     * (subtype 0, available), which is what the collector reads to decide between Wi-Fi and
     * mobile.
     */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A collect once the minimum interval since the last one has passed. */
    private void collectLater() throws Exception {
        // The stored last collect is back-dated 31 minutes against the wall clock so the minimum
        // interval has passed; the main looper is also moved on 31 minutes so main-thread work
        // scheduled within that span runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        CollectorPrefs.setLastCollect(app, System.currentTimeMillis() - 31 * 60 * 1000L);
        handle(app, COLLECT);
    }

    /**
     * Each PackageInfoUri row is a gzipped Snapshot; blobs returns the rows in _id order, so the
     * list is oldest first.
     */
    private List<Snapshot> inventory() throws Exception {
        List<Snapshot> records = new ArrayList<>();
        for (byte[] row : blobs(app, PackageInfoUri.uri)) {
            records.add(Snapshot.parseFrom(gunzip(row)));
        }
        return records;
    }

    @Test
    public void aCollectStoresASnapshotAndTheFirstTimeTheFullInventory() throws Exception {
        handle(app, COLLECT);

        // The first collect writes one Snapshot per installed package and then one device record,
        // hence packages + 1 with the device record last, recognised by its non-empty device id.
        int packages = app.getPackageManager().getInstalledPackages(0).size();
        List<Snapshot> records = inventory();
        assertEquals(packages + 1, records.size());
        Snapshot device = records.get(records.size() - 1);
        assertTrue(device.getDeviceId().length() > 0);
        // The flag is ORed over every record, so one record whose name index resolves to the
        // package and whose digest string starts with "com.example.game-" is enough.
        boolean game = false;
        for (Snapshot record : records) {
            game |= "com.example.game".equals(name(app, record.getNameIndex()))
                    && name(app, record.getDigestIndex()).startsWith("com.example.game-");
        }
        assertTrue(game);
        // The first collect saves the "lastRuntime" blob as a baseline but stores no runtime row;
        // only later collects store a diff against it.
        assertTrue(BlobStore.hasBlob(app, "lastRuntime"));
        assertEquals(0, blobs(app, RuntimeInfoUri.uri).size());

        // a second collect stores only what changed
        CollectorUtil.setSettingLong(app, "sms_incoming_COUNT", 4);
        // With the counter set to 4, the diff holds smsInCount 4 and leaves unchanged fields such
        // as smsOutCount and sdkLevel unset; the counter is read back as 0 below, so it is reset
        // after being folded in.
        collectLater();
        List<byte[]> rows = blobs(app, RuntimeInfoUri.uri);
        assertEquals(1, rows.size());
        Summary diff = Summary.parseFrom(gunzip(rows.get(0)));
        assertEquals(4, diff.getSmsInCount());
        assertFalse(diff.hasSmsOutCount());
        assertFalse(diff.hasSdkLevel());
        // The full inventory is not written again on the second collect; the count stays at
        // packages + 1.
        assertEquals(packages + 1, inventory().size());
        assertEquals(0, (long) CollectorUtil.getSettingLong(app, "sms_incoming_COUNT", -1));

        // within the minimum interval nothing is collected
        handle(app, COLLECT);
        // The collect just above comes right after collectLater, inside the 31-minute window, so
        // it adds no runtime row.
        assertEquals(1, blobs(app, RuntimeInfoUri.uri).size());
    }

    /** The entries of the uploaded zip file. */
    private static Map<String, byte[]> entries(byte[] body) throws Exception {
        // Entries are keyed by name, so a later entry with a duplicate name replaces an earlier
        // one.
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), CollectorTestSupport.readAll(zip));
            }
        }
        return entries;
    }

    @Test
    public void anUploadSendsTheRowsInOneFileAndDropsThem() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber id is set before the first collect, so changing it later counts as a new
        // SIM.
        shadowOf(phone).setSubscriberId("310260000000001");
        handle(app, COLLECT);
        // The second collect leaves one runtime diff, so the upload carries both runtime and
        // inventory entries.
        collectLater();
        int records = inventory().size();

        handle(app, UPLOAD);

        List<StubServer.Request> uploads = server.requests("/collector");
        assertEquals(1, uploads.size());
        // Entries are sorted by name prefix; each runtime or inventory entry counts only if it
        // parses and carries its timestamp field.
        int runtime = 0;
        int inventory = 0;
        List<String> strings = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : entries(uploads.get(0).body).entrySet()) {
            if (entry.getKey().startsWith("runtime/")) {
                runtime += Summary.parseFrom(gunzip(entry.getValue())).hasTimestamp() ? 1 : 0;
            } else if (entry.getKey().startsWith("inventory/")) {
                inventory += Snapshot.parseFrom(gunzip(entry.getValue())).hasUpdatedAt() ? 1 : 0;
            } else if (entry.getKey().equals("strings")) {
                CodedInputStream in = CodedInputStream.newInstance(entry.getValue());
                // The strings entry is a run of length-delimited Item messages: readTag returns 0
                // at the end of input and readBytes takes each message body; field numbers are not
                // checked.
                while (in.readTag() != 0) {
                    strings.add(((Item) Item.newBuilder().mergeFrom(in.readBytes()).build()).getName());
                }
            }
        }
        assertEquals(1, runtime);
        assertEquals(records, inventory);
        assertTrue(strings.contains("com.example.game"));
        // A successful upload deletes every uploaded row, sets the last-success time, and adds the
        // body length to the Wi-Fi byte count because the active network is Wi-Fi.
        assertEquals(0, blobs(app, RuntimeInfoUri.uri).size());
        assertEquals(0, blobs(app, PackageInfoUri.uri).size());
        assertTrue(CollectorPrefs.getLastUploadSuccess(app) > 0);
        assertEquals(uploads.get(0).body.length, CollectorPrefs.getWifiSize(app));

        // nothing new: nothing sent; a new SIM is news of its own
        handle(app, UPLOAD);
        // With no rows left the second upload sends nothing; changing the subscriber id then makes
        // the third upload send a request even though no rows were collected in between.
        assertEquals(1, server.requests("/collector").size());
        shadowOf(phone).setSubscriberId("310260000000002");
        handle(app, UPLOAD);
        assertEquals(2, server.requests("/collector").size());
    }

    @Test
    public void aRedirectMovesTheUrl() throws Exception {
        handle(app, COLLECT);
        // The first request to "/collector" answers 301 to "/collector-moved", and that path is
        // made to accept the retried upload.
        server.redirectOnce("/collector", "/collector-moved", 301);
        server.acceptUploads("/collector-moved");

        handle(app, UPLOAD);

        assertEquals(1, server.requests("/collector-moved").size());
        // A 301 rewrites the stored collector URL to the target and sets its valid time to
        // Long.MAX_VALUE; the rows are gone because the redirected upload succeeded.
        assertEquals(server.httpBase() + "/collector-moved", CollectorPrefs.getCollectorUrl(app));
        assertEquals(Long.MAX_VALUE, CollectorPrefs.getUrlValidTime(app));
        assertEquals(0, blobs(app, PackageInfoUri.uri).size());
    }

    @Test
    public void oneUploaderSendsAFileTwice() throws Exception {
        // This test calls Uploader directly with a ServerConfig and no collector prefs; the file
        // content is arbitrary bytes.
        File file = new File(app.getCacheDir(), "data.zip");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ServerConfig config = new ServerConfig();
        config.setUrl(server.httpBase() + "/collector");
        Uploader uploader = new Uploader(config);

        // The same Uploader and the same file succeed twice and reach the server twice, so one
        // call does not stop a later one.
        assertTrue(uploader.upload(file, app));
        assertTrue(uploader.upload(file, app));
        assertEquals(2, server.requests("/collector").size());
    }

    @Test
    public void aFailedUploadKeepsTheRows() throws Exception {
        handle(app, COLLECT);
        int rows = blobs(app, PackageInfoUri.uri).size();

        // The first upload goes to a path the server does not accept, and the second finds no
        // server at all; neither one may delete rows or set the last-success time.
        CollectorPrefs.setCollectorUrl(app, server.httpBase() + "/refused");
        handle(app, UPLOAD);
        server.stop();
        handle(app, UPLOAD);

        assertEquals(rows, blobs(app, PackageInfoUri.uri).size());
        assertEquals(0, CollectorPrefs.getLastUploadSuccess(app));
        // A new server is started so tearDown has a running one to stop.
        server = StubServer.start();
    }

    @Test
    public void onMobileDataTheUploadWaitsForWifi() throws Exception {
        handle(app, COLLECT);
        // The switch comes after the collect, so the collect itself is unaffected and only the
        // upload sees mobile data.
        network(ConnectivityManager.TYPE_MOBILE);

        handle(app, UPLOAD);
        assertEquals(0, server.requests("/collector").size());

        // unless Wi-Fi was missing for longer than the mobile wait
        CollectorPrefs.setFirstCollect(app, System.currentTimeMillis() - 11 * 24 * 60 * 60 * 1000L);
        // First collect is now 11 days (11 × 24 × 60 × 60 × 1000 ms) in the past, so the upload
        // goes over mobile and its bytes are added to the mobile count.
        handle(app, UPLOAD);
        assertEquals(1, server.requests("/collector").size());
        assertTrue(CollectorPrefs.getMobileSize(app) > 0);
    }

    @Test
    public void aConnectionComingUpUploadsOnlyWhenTheUploadIsOverdue() throws Exception {
        handle(app, COLLECT);
        CollectorPrefs.setLastUploadSuccess(app, System.currentTimeMillis() - 60 * 60 * 1000L);

        // With the last success one hour old, a connectivity change does not upload; at 25 hours
        // old it does, so the overdue threshold lies between those two ages.
        handle(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, server.requests("/collector").size());

        CollectorPrefs.setLastUploadSuccess(app, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        handle(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, server.requests("/collector").size());
    }
}
