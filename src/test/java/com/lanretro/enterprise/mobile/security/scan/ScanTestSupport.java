/*
 * Helpers shared by the scan tests. freshEnrolledDevice resets the app's singletons and flags as a
 * new process would, and the file and install helpers lay out definitions, storage files and
 * signed packages. scanNow asks for a scan the way the app does, hands the started service intents
 * to SMSInitService and waits on the activity log. Waiting runs the main looper while it polls,
 * because scans finish on other threads but post work back to it.
 */
package com.lanretro.enterprise.mobile.security.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.common.StoragePaths;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.liveupdate.LiveUpdateController;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the scan, definitions and LiveUpdate tests share: a fresh enrolled device and its scans. */
public final class ScanTestSupport {
	private ScanTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's singletons outlive a test in this JVM while each test has a new data folder: start
	 * each test from fresh ones, as a new process would; enrolled, with storage mounted.
	 */
	public static void freshEnrolledDevice() throws Exception {
		// Class names are relative to the app package; each class must have a static field named
		// instance.
		String[] singletons = { "scan.EngineManager", "scan.ScanManager", "scan.PathScanner",
				"activitylog.ActivityLogDatabase", "notification.SyncController" };
		for (String name : singletons) {
			java.lang.reflect.Field f = Class.forName("com.lanretro.enterprise.mobile.security." + name)
					.getDeclaredField("instance");
			f.setAccessible(true);
			// The open log database is closed before its instance is dropped, so it is not left
			// open when the next getInstance opens one in this test's data folder.
			if (f.get(null) instanceof ActivityLogDatabase) {
				((ActivityLogDatabase) f.get(null)).close();
			}
			f.set(null, null);
		}
		LiveUpdateController.getInstance().reset(false);
		StatusFlags.clearFlags();
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		// storageFile and the scans walk external storage, so it is marked as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A definitions folder of the stand-in engine (its format: StarScanner) with these lines. */
	public static File defsFolder(String name, String... lines) throws IOException {
		File dir = new File(app().getCacheDir(), name);
		dir.mkdirs();
		// The file always starts with the STARDEFS line, followed by the given lines joined by
		// newlines; with no lines it is the header and one newline.
		write(new File(dir, "defs.txt"), ("STARDEFS\n" + String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	public static void write(File file, byte[] content) throws IOException {
		// Parent folders are made first so callers can name files in folders that do not exist
		// yet; an existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
	}

	/** A file on the storage the scan walks. */
	public static File storageFile(String name, String content) throws IOException {
		// Only the first storage path the app reports is used.
		File file = new File((String) new StoragePaths().getStoragePaths().get(0), name);
		write(file, content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Installs an app (its APK holds its name) signed with the given certificate bytes. */
	public static PackageInfo installApp(String packageName, byte[] certificate) throws IOException {
		File apk = new File(app().getCacheDir(), packageName + ".apk");
		// The APK's bytes are the package name, so two apps get different contents and different
		// hashes.
		write(apk, packageName.getBytes(StandardCharsets.UTF_8));
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = packageName;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		// A single signature made from the given bytes, so a test can compare it with sha256 of
		// the same bytes.
		info.signatures = new Signature[] { new Signature(certificate) };
		shadowOf(app().getPackageManager()).installPackage(info);
		return info;
	}

	/** Asks the agent for a scan as the app does (3 manual, 5 remote ...) and waits for its end. */
	public static void scanNow(int scanId) throws InterruptedException {
		// 1003 entries are counted before the request, so a scan that finished earlier cannot end
		// the wait; the wait ends once one more entry is logged.
		long finished = log().stream().filter(e -> e.startsWith("1003 ")).count();
		CommonUtils.startMalwareScan(app(), scanId);
		deliverStartedServices();
		waitFor(() -> log().stream().filter(e -> e.startsWith("1003 ")).count() > finished);
	}

	/** Hands the service intents the app started to the agent service, as the system would. */
	public static void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Each intent gets its own service instance, built, created and started. Intents
			// started while this loop runs are delivered too, since the loop reads until the queue
			// is empty.
			Robolectric.buildService(SMSInitService.class, intent).create().startCommand(0, 1);
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (scans run on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of 20 ms, about twelve seconds. The final idle runs work posted during
		// the last round before the condition is judged.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The activity log, oldest first: "action description" per event. */
	public static List<String> log() {
		List<String> events = new ArrayList<String>();
		try (Cursor c = ActivityLogDatabase.getInstance().getReadableDatabase()
				.rawQuery("SELECT action, description FROM events ORDER BY _id", null)) {
			while (c.moveToNext()) {
				// Each row becomes its action code, a space and its description, which is why
				// logged(int) matches the code followed by a space: 100 does not match a 1003
				// line.
				events.add(c.getInt(0) + " " + c.getString(1));
			}
		}
		return events;
	}

	public static boolean logged(int action) {
		return log().stream().anyMatch(e -> e.startsWith(action + " "));
	}

	public static boolean logged(String text) {
		// Matches anywhere in the line, action codes included.
		return log().stream().anyMatch(e -> e.contains(text));
	}

	/** The next activity the app started, by class name (null: none). */
	public static String nextActivity() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// An explicit intent gives its class name; an implicit one gives its action, a space and
		// its data.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
				: intent.getAction() + " " + intent.getData();
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes to two digits: -1 gives ff and not a
			// sign-extended value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String sha256(byte[] bytes) throws Exception {
		return hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
