/*
 * Tests for the settings stores in SettingsManager. Policy values are written into named
 * preference stores with PreferenceUtils.putAll, and a store only reads them on start or
 * applyConfig when the saved serial number differs from the one it last applied. stop() clears
 * enrollment, puts the stores back to their defaults and then drops later writes. The last test
 * pins down the return values of CommonUtils.compareVersions. Every test starts from a freshly
 * initialized manager with enrollment on.
 */
package com.lanretro.enterprise.mobile.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The settings stores the policy job writes to: applying, the serial gate, reset and unenroll. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoresTest {
    private Application app;
    private SettingsManager settings;

    @Before
    public void enrolled() {
        app = RuntimeEnvironment.getApplication();
        settings = SettingsManager.initialize(app);
        settings.getGlobalSettings().setEnrollment(true);
    }

    /**
     * Puts one key and value into the named preference store; a store sees it only on its next
     * start or applyConfig under a new serial.
     */
    private void policySetting(String name, String key, Object value) {
        Map<String, Object> items = new HashMap<String, Object>();
        items.put(key, value);
        PreferenceUtils.putAll(app, name, items);
    }

    @Test
    public void storesApplyAPolicyOncePerSerial() {
        // S1 is a serial the stores have not applied yet, so this start reads all three policy
        // stores.
        CommonUtils.saveSerialNumber("S1");
        policySetting("CommSettings", "inventoryInterval", 900);
        policySetting("AVSettings", "scheduleScanFrequency", 2);
        policySetting("UpgradeSettings", "availableVersion", "7.4.0.1");
        settings.start();
        assertEquals(900, settings.getGlobalSettings().getInventoryInterval());
        assertEquals(2, settings.getThreatSettings().getScheduleFrequency());
        assertEquals("7.4.0.1", settings.getUpgradeSettings().getAvailableVersion());

        // The same serial again: a changed policy store is not read
        policySetting("CommSettings", "inventoryInterval", 1200);
        settings.start();
        assertEquals(900, settings.getGlobalSettings().getInventoryInterval());
        // A new serial opens the gate: start now reads 1200 in place of 900.
        CommonUtils.saveSerialNumber("S2");
        settings.start();
        assertEquals(1200, settings.getGlobalSettings().getInventoryInterval());
    }

    @Test
    public void liveUpdateScheduleIsKeptWhenThePolicyNamesNone() {
        LiveUpdateStatus update = settings.getUpdateSettings();
        // The interval is set locally; with no LUSettings store written, applyConfig under S1
        // keeps 1 and leaves the manual check on.
        update.setValue("liveupdateScheduleInterval", 1);
        CommonUtils.saveSerialNumber("S1");
        update.applyConfig();
        assertEquals(1, update.getScheduleInterval());
        assertTrue(update.getManualUserCheckEnabled());

        // An interval that is not one of the three periods turns the manual check off
        policySetting("LUSettings", "liveupdateScheduleInterval", 1234);
        // Under S2 the stored 1234 is read: the local interval of 1 stays, and only the
        // manual-check flag changes.
        CommonUtils.saveSerialNumber("S2");
        update.applyConfig();
        assertEquals(1, update.getScheduleInterval());
        assertFalse(update.getManualUserCheckEnabled());
    }

    @Test
    public void stopResetsTheStoresThenDropsLaterWrites() {
        AgentStatus status = settings.getGlobalSettings();
        // 60 overrides the default; after stop the interval reads 3600 again and the blocked count
        // 0.
        status.setValue("policyCheckInterval", 60);
        settings.getWebProtectionSettings().setBlockedAccount(5);
        settings.stop();
        assertFalse(status.getEnrollment());
        assertEquals(3600, status.getPolicyCheckInterval());
        assertEquals(0, settings.getWebProtectionSettings().getBlockedAccount());
        // After stop this write is dropped, so the count stays at 0 and does not become 7.
        settings.getWebProtectionSettings().setBlockedAccount(7);
        assertEquals(0, settings.getWebProtectionSettings().getBlockedAccount());
    }

    @Test
    public void compareVersionsLooksAtTheFirstDifferingPart() {
        assertEquals(0, CommonUtils.compareVersions("7.3.0.50", "7.2.0.100"));
        assertEquals(1, CommonUtils.compareVersions("7.2.0.100", "7.3.0.50"));
        assertEquals(0, CommonUtils.compareVersions("7.3.0.50", "7.3.0.50"));
        // When the first version runs out of parts before a difference is found, the result is -1.
        assertEquals(-1, CommonUtils.compareVersions("7.3", "7.3.0.50"));
    }
}
