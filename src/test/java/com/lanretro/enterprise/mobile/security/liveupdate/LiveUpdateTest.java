/*
 * Robolectric tests for LiveUpdate against a StubServer set as ServerName. For each item,
 * performUpdate fetches a catalog zip named from the item's product, platform and language, reads
 * the sequence and content file name from its liveupdt.tri, and downloads and installs the content
 * only when that sequence is newer than the installed one. In these tests item 0 is the engine
 * archive and item 1 is the definitions. The tests check the sequences EngineManager reports, the
 * success time, the log and which requests were made, including a broken archive, an unreachable
 * server and admin-server failover.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import static com.lanretro.enterprise.mobile.security.scan.ScanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
	/**
	 * serveDefs replaces the sequence and fills %s with the SHA-256 of the content the new
	 * definitions should detect as malware.
	 */
	private static final String NEW_DEFS = "STARDEFS\nsequence\t20130101\nsha256\t"
			+ "%s\tmalware\tOnly.In.New.Defs\n";
	private StubServer server;
	private LiveUpdateStatus settings;

	@Before
	public void setUp() throws Exception {
		freshEnrolledDevice();
		server = StubServer.start();
		settings = SettingsManager.getInstance().getUpdateSettings();
		settings.setValue("ServerName", server.httpBase() + "/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A zip of one entry, after the given empty ones (a name that ends in "/" is a folder). */
	private static byte[] zip(String name, byte[] content, String... empty) throws Exception {
		// The empty entries come first, and only the last entry carries content.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String e : empty) {
				out.putNextEntry(new ZipEntry(e));
			}
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
		return bytes.toByteArray();
	}

	/** Serves an item's catalog (liveupdt.tri naming the content zip) and the content zip. */
	private void serve(int item, long sequence, String entry, byte[] content, String... empty) throws Exception {
		// The catalog name is lowercased with spaces as "$20": product "A B", platform "X" and
		// language "EN" give a$20b_x_en_livetri.zip.
		UpdateInfo info = (UpdateInfo) UpdateSourceRegistry.gatherItems(app()).get(item);
		String catalog = info.getProductName().toLowerCase().replace(" ", "$20") + "_"
				+ info.getPlatform().toLowerCase() + "_" + info.getLanguage().toLowerCase() + "_livetri.zip";
		// The sequence is in the name, so each sequence served gets its own content path.
		String contentName = "item" + item + "_" + sequence + ".zip";
		String tri = "[Item1]\nItemSeqName=Seq\nItemSeqData=" + sequence + "\nFileName=" + contentName + "\n";
		server.putFile("/" + catalog, zip("liveupdt.tri", tri.getBytes(StandardCharsets.UTF_8)));
		server.putFile("/" + contentName, zip(entry, content, empty));
	}

	private void serveDefs(long sequence, String malwareContent, String... empty) throws Exception {
		// The sequence is replaced before formatting, so the file's sequence line matches the
		// ItemSeqData the catalog announces.
		serve(1, sequence, "new.def", String.format(NEW_DEFS.replace("20130101", String.valueOf(sequence)),
				sha256(malwareContent.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), empty);
	}

	/** The engine archive of the assets with other engine.properties. */
	private static byte[] engineArchive(String properties) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A copy of the bundled engine archive in which only engine.properties is swapped, so the
		// engine's version and sequence can be set while every other entry stays as shipped.
		try (InputStream in = app().getAssets().open("engine/engine.jar");
				ZipInputStream zin = new ZipInputStream(in);
				ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().endsWith("engine.properties") ? properties.getBytes(StandardCharsets.UTF_8)
						: zin.readAllBytes());
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void updateNowDownloadsInstallsAndLoadsNewerDefinitions() throws Exception {
		// Its content matches the hash in the new definitions, so it is the one item a scan finds
		// after the update.
		storageFile("Download/new.bin", "newly known malware");
		// the package also holds a folder, listed as an entry of its own
		serveDefs(20130101, "newly known malware", "docs/", "docs/readme.txt");
		// The switch, the battery level and the clock are all set before the update starts.
		settings.setValue("liveupdateEnabled", true);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 11 * 60000);

		CommonUtils.startLiveUpdate();
		// This runs the services that startLiveUpdate started; the update goes on off the test
		// thread, hence the wait.
		deliverStartedServices();
		waitFor(() -> settings.getSuccessUpdateTime() > 0 && !LiveUpdateController.getInstance().isRunning());

		assertEquals(20130101L, EngineManager.getInstance(app()).getDefSeq());
		assertTrue(logged("updated to sequence 20130101"));
		scanNow(3);
		assertEquals(1, ScanFacade.countVisible(app()));
	}

	@Test
	public void newerEngineArchiveIsInstalledAndABrokenOneRefused() throws Exception {
		// the app's own storage is nearly full (no free blocks) while the shared one has room
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		serve(0, 200, "engine.jar", engineArchive("version=1.0.0.2\nsequence=200\n"));
		LiveUpdateController.getInstance().performUpdate(app());
		assertTrue(LiveUpdateController.getInstance().getTempDirectory(app()).startsWith(app().getFilesDir().getPath()));
		EngineManager engine = EngineManager.getInstance(app());
		assertEquals(200, engine.getEngineSeq());
		assertEquals("1.0.0.2", engine.getEngineVersion());
		assertTrue(settings.getSuccessUpdateTime() > 0);

		// -1 is a marker: if the refused update left a success time, the marker would be
		// overwritten.
		settings.setSuccessUpdateTime(-1L);
		// An archive with no engine.properties is refused: the engine stays at 200, the
		// definitions at 20121201 and the success time at -1.
		serve(0, 300, "engine.jar", zip("readme.txt", new byte[1]));
		LiveUpdateController.getInstance().performUpdate(app());
		assertEquals(200, engine.getEngineSeq());
		assertEquals(20121201L, engine.getDefSeq());
		assertEquals(-1L, settings.getSuccessUpdateTime().longValue());
	}

	@Test
	public void equalSequencesMeanUpToDate() throws Exception {
		// Both served sequences equal the installed ones (20121201 and 100), so nothing is
		// downloaded, and version 9 in the properties never replaces 1.0.0.1.
		serveDefs(20121201, "whatever");
		serve(0, 100, "engine.jar", engineArchive("version=9\nsequence=100\n"));
		LiveUpdateController.getInstance().performUpdate(app());
		assertTrue(logged("everything is up to date"));
		assertEquals("1.0.0.1", EngineManager.getInstance(app()).getEngineVersion());
		assertTrue(server.requests("item").isEmpty());
	}

	@Test
	public void unreachableServerEndsTheSessionAndTheNextOneRuns() throws Exception {
		// Nothing listens on port 1, so the connection fails; isRunning must be false afterwards,
		// or the next session would not start.
		settings.setValue("ServerName", "http://127.0.0.1:1/");
		LiveUpdateController.getInstance().performUpdate(app());
		assertTrue(logged("LiveUpdate could not connect to the server."));
		assertFalse(LiveUpdateController.getInstance().isRunning());

		settings.setValue("ServerName", server.httpBase() + "/");
		serveDefs(20130101, "x");
		LiveUpdateController.getInstance().performUpdate(app());
		assertEquals(20130101L, EngineManager.getInstance(app()).getDefSeq());
	}

	@Test
	public void adminServerFailsOverToTheMainOne() throws Exception {
		// The admin address is unreachable and failover is on, so after logging the failure the
		// update runs against ServerName and succeeds.
		settings.setValue("allowLiveupdateAdmin", true);
		settings.setValue("liveupdateAdminAddress", "http://127.0.0.1:1/");
		settings.setValue("liveupdateFailover", true);
		serveDefs(20130101, "x");
		LiveUpdateController.getInstance().performUpdate(app());
		assertTrue(logged("LiveUpdate could not connect to the server."));
		assertEquals(20130101L, EngineManager.getInstance(app()).getDefSeq());
		assertTrue(settings.getSuccessUpdateTime() > 0);
	}
}
