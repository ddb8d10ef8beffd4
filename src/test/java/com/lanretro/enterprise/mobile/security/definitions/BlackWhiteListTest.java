/*
 * Tests for the policy-delivered black/white list. A BWListSettings item carries base64 STARDEFS
 * lines that PolicyParser hands on, and the policy-update receiver then applies them on its own
 * thread. After a scan the two installed apps show up with priorities set by the category in their
 * list line. A later policy without the list unloads it. A list with a malformed line is refused
 * and sets bit 4 of the status flags, while the engine keeps its 20121201 definitions in every
 * case.
 */
package com.lanretro.enterprise.mobile.security.definitions;

import static com.lanretro.enterprise.mobile.security.scan.ScanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.core.DataSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.policy.PolicyParser;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlackWhiteListTest {
	@Before
	public void setUp() throws Exception {
		// Each test starts from an enrolled device with two installed apps whose contents differ.
		freshEnrolledDevice();
		installApp("com.example.games", "a".getBytes(StandardCharsets.UTF_8));
		installApp("com.example.tool", "b".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Wraps one setting in a Policy whose policyid is the serial, then parses it with an empty
	 * account key. When the parse succeeds it waits until DataSettings holds that serial, which
	 * marks the point where every store has applied it.
	 */
	private static boolean applyPolicy(String serial, String bwListSetting) throws InterruptedException {
		String xml = "<Policy policyid=\"" + serial + "\" guid=\"g\"><ClientPolicy>" + bwListSetting
				+ "</ClientPolicy></Policy>";
		boolean applied = PolicyParser.parsePolicy(app(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				"", true);
		// idle(100) lets the main looper deliver the policy-update broadcast before the wait
		// begins.
		idle(100);
		if (applied) {
			// the policy-update receiver applies the stores on a thread of their own, the data settings last
			waitFor(() -> serial.equals(SettingsManager.getInstance().getModule(DataSettings.class.getName()).getSerialNumber()));
		}
		return applied;
	}

	/**
	 * The lines follow a STARDEFS header, each ends in a newline, and the whole text is
	 * base64-encoded into a base64string item named Definitions.
	 */
	private static String listSetting(String... lines) {
		String defs = "STARDEFS\n" + String.join("\n", lines) + "\n";
		return "<Setting name=\"BWListSettings\"><Item name=\"Definitions\" type=\"base64string\">"
				+ Base64.getEncoder().encodeToString(defs.getBytes(StandardCharsets.UTF_8)) + "</Item></Setting>";
	}

	@Test
	public void policyBlackListFlagsAnAppAsBlockedAndItsRemovalClearsIt() throws Exception {
		// Each line has four tab-separated fields: kind, package name, category and a description.
		assertTrue(applyPolicy("7", listSetting("package\tcom.example.games\tcustom blocked\tGames",
				"package\tcom.example.tool\tcustom disallowed\tNot on the list")));
		assertTrue(SettingsManager.getInstance().getBlackWhiteList().getEnabled());
		// Loading the list leaves the engine's definition sequence where it was.
		assertEquals(20121201L, EngineManager.getInstance(app()).getDefSeq());

		scanNow(3);
		List items = ScanFacade.getVisibleItems(app());
		assertEquals(2, items.size());
		for (Object o : items) {
			ScanItem item = (ScanItem) o;
			// "custom blocked" gives priority 3 and "custom disallowed" gives priority 1.
			assertEquals(item.getPackageName(), item.getPackageName().equals("com.example.games") ? 3 : 1,
					item.getPriority());
		}
		assertTrue(logged(1014) && logged(1011));
		// Listed apps are visible items, but none of them counts as malware.
		assertEquals(0, ScanFacade.countMalware(app()));

		// a later policy without the list unloads it
		assertTrue(applyPolicy("8", "<Setting name=\"BWListSettings\"></Setting>"));
		// An empty BWListSettings switches the list off, and the next scan shows nothing.
		assertFalse(SettingsManager.getInstance().getBlackWhiteList().getEnabled());
		scanNow(3);
		assertEquals(0, ScanFacade.countVisible(app()));
	}

	@Test
	public void brokenListIsRefusedAndTheEngineKeepsItsDefinitions() throws Exception {
		// The second line has only two fields, so the whole list is refused and neither app is
		// flagged.
		applyPolicy("9", listSetting("package\tcom.example.games\tcustom blocked\tGames", "package\tcom.example.tool"));
		assertEquals(4, StatusFlags.getFlagsWithRoot() & 4);
		scanNow(3);
		assertEquals(0, ScanFacade.countVisible(app()));
		assertEquals(20121201L, EngineManager.getInstance(app()).getDefSeq());
	}
}
