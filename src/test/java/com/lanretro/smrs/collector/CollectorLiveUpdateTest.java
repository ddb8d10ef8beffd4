/*
 * Tests of the settings LiveUpdate session that runs during a collect, against a StubServer that
 * serves a catalog zip and a settings zip. setUp runs one session directly to learn the catalog
 * path the collector asks for, then clears luLastUpdate so the next collect runs a session again.
 * Each test publishes a sequence number and settings text, sends a collect intent, and then checks
 * the stored settings and whether a collect happened. The checks cover applied settings, sequence
 * and timing rules, minimum-version and throttle-range switches, and an unreachable server.
 */
package com.lanretro.smrs.collector;

import static com.lanretro.smrs.collector.CollectorTestSupport.handle;
import static com.lanretro.smrs.collector.CollectorTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lanretro.smrs.collector.snapshot.BlobStore;
import com.lanretro.smrs.liveupdate.LiveUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The collector's LiveUpdate of its settings and the server-side switches it brings. */
@RunWith(RobolectricTestRunner.class)
public class CollectorLiveUpdateTest {
    /**
     * Both fields are replaced in every setUp.
     */
    private Application app;
    private StubServer server;
    /** The catalog path the collector asks for, as its first request showed it. */
    private String index;

    @Before
    public void setUp() throws Exception {
        CollectorTestSupport.resetCollectorState();
        app = RuntimeEnvironment.getApplication();
        CollectorTestSupport.enableCollector(app);
        server = StubServer.start();
        // luServer is the base the catalog and settings files are fetched from, and an
        // luLastUpdate of 0 makes the session due.
        CollectorPrefs.putSetting(app, "luServer", server.httpBase() + "/collector-lu/");
        CollectorPrefs.putSetting(app, "luLastUpdate", 0L);
        LiveUpdate.runIfDue(app);
        // The request whose path contains "_livetri.zip" is the catalog request; its exact path is
        // kept so publish serves the catalog there.
        index = server.requests("_livetri.zip").get(0).path;
        // The session just run stamped luLastUpdate, so it is cleared again to let the test's
        // collect start a new session.
        CollectorPrefs.putSetting(app, "luLastUpdate", 0L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Publishes a settings update with this sequence number. */
    private void publish(int sequence, String settings) throws Exception {
        // The catalog zip holds one "liveupdt.tri" entry with the sequence number and the name of
        // the settings file; the settings zip holds "settings.dis" with the literal text
        // "signature" and "settings.txt" with the given lines.
        server.putFile(index, zip("liveupdt.tri", "ItemSeqData=" + sequence + "\nFileName=settings.zip\n"));
        server.putFile("/collector-lu/settings.zip", zip("settings.dis", "signature", "settings.txt", settings));
    }

    private boolean collected() {
        // Only a collect that actually ran saves the "lastRuntime" blob, so it tells a collect
        // apart from one that was switched off.
        return BlobStore.hasBlob(app, "lastRuntime");
    }

    @Test
    public void aSettingsUpdateIsAppliedAtTheNextCollect() throws Exception {
        // The quoted "7" and the bare 9000 are both read as numbers; StaticUploadInterval becomes
        // the full-inventory interval, the sequence number is kept as luInstalled, and
        // ThrottleStartRange is stored as throttle_start.
        publish(7, "StaticUploadInterval=\"7\"\nThrottleStartRange=9000\n");

        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));

        assertEquals(7, CollectorPrefs.getFullInventoryUploadInterval(app));
        assertEquals(7, CollectorPrefs.getLongSetting(app, "luInstalled", 0));
        assertEquals(9000, CollectorPrefs.getLongSetting(app, "throttle_start", -1));
        assertTrue(collected());

        // the same sequence again is no update; the session is not repeated within a week
        publish(7, "StaticUploadInterval=14\n");
        // Luastupdate is reset so a session runs, but sequence 7 is already installed, so the
        // interval stays 7.
        CollectorPrefs.putSetting(app, "luLastUpdate", 0L);
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        assertEquals(7, CollectorPrefs.getFullInventoryUploadInterval(app));
        // luLastUpdate is not reset this time, so no session runs within the week and sequence 8
        // is not fetched.
        publish(8, "StaticUploadInterval=14\n");
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        assertEquals(7, CollectorPrefs.getFullInventoryUploadInterval(app));
    }

    @Test
    public void aMinimumVersionAboveTheCollectorsTurnsCollectionOff() throws Exception {
        publish(3, "MinimumVersion=20130101\n");

        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));

        // The collector marks itself throttled, no collect runs, and last collect stays 0.
        assertTrue(CollectorPrefs.isThrottled(app));
        assertFalse(collected());
        assertEquals(0, CollectorPrefs.getLastCollect(app));
    }

    @Test
    public void aThrottleRangeHoldingTheDeviceTurnsCollectionOff() throws Exception {
        // The device hash 4321 lies inside 4000–4999, so collection is off.
        CollectorPrefs.putSetting(app, "device_hash", 4321L);
        publish(4, "ThrottleStartRange=4000\nThrottleEndRange=4999\n");
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        assertFalse(collected());

        // a range beside the device lets it collect
        CollectorPrefs.putSetting(app, "luLastUpdate", 0L);
        // The new range starts at 4322, just above the hash, so the device is outside it and
        // collects.
        publish(5, "ThrottleStartRange=4322\nThrottleEndRange=9999\n");
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        assertTrue(collected());
    }

    @Test
    public void aMissingOrUnreachableUpdateLeavesTheSettings() throws Exception {
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        // With nothing published, the session still ends and stamps luLastUpdate.
        assertTrue(CollectorPrefs.getLongSetting(app, "luLastUpdate", 0) > 0);

        // a failed session is tried again 30 minutes later, not a week later
        server.stop();
        CollectorPrefs.putSetting(app, "luLastUpdate", 0L);
        handle(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        // next is luLastUpdate + 604800000 ms (7 days) − now; landing in 29–30 minutes means a
        // failed session sets luLastUpdate to about now − 7 days + 30 minutes, so the week check
        // falls due again 30 minutes later.
        long next = CollectorPrefs.getLongSetting(app, "luLastUpdate", 0) + 604800000L - System.currentTimeMillis();
        assertTrue(next > 29 * 60 * 1000L && next <= 30 * 60 * 1000L);
        // The interval stays at 28, the value it had before the failed session.
        assertEquals(28, CollectorPrefs.getFullInventoryUploadInterval(app));
        // A new server is started so tearDown has one to stop.
        server = StubServer.start();
    }
}
