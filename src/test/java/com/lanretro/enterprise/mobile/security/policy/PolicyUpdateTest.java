/*
 * Tests for the policy path. AlarmScheduler sets the policy alarm, and firing its intent into
 * SMSInitService makes PolicyUpdater fetch Policies/<key>/<serial> from a StubServer. PolicyParser
 * stores the items by type in named preference stores and saves the serial, and the stores then
 * apply them on their own thread with DataSettings last. Other tests cover the updating flag that
 * blocks a second fetch, unenrolling for an unknown device, policies refused for another account
 * or for two lists, and the local policy from assets. Each test gets a random device key, a reset
 * activity-log database and a random factor of 1.
 */
package com.lanretro.enterprise.mobile.security.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.AlarmScheduler;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.DataSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The policy alarm fetches the gateway's policy, the stores take its values, the serial is
 * kept; "not modified" changes nothing; "unknown device" unenrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyUpdateTest {
    private static final String ACTION_POLICY = "com.lanretro.enterprise.mobile.security.policy";
    private StubServer server;
    private Application app;
    private String key;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The policyid is the serial later sent back in the fetch path; the guid is derived from it.
     */
    static String policy(String serial, String commItems) {
        return "<Policy policyid=\"" + serial + "\" guid=\"GUID-" + serial + "\"><ClientPolicy>"
                + "<Setting name=\"CommSettings\">" + commItems + "</Setting>"
                + "</ClientPolicy></Policy>";
    }

    /**
     * Builds one Item element, with the value as an attribute.
     */
    static String item(String name, String type, String value) {
        return "<Item name=\"" + name + "\" type=\"" + type + "\" value=\"" + value + "\"/>";
    }

    /**
     * Polls up to 400 times at 25 ms (about 10 s), idling the main looper each round so posted
     * work runs, then asserts so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void enrolled() throws Exception {
        java.lang.reflect.Field f = ActivityLogDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // A random key keeps each test's device distinct on the server.
        key = UUID.randomUUID().toString();
        server.addDevice(key);
        SettingsManager settings = SettingsManager.getInstance();
        settings.getGlobalSettings().setEnrollment(true);
        // The server address and resource id give the host and key used in the fetch path.
        settings.getCommunicationSettings().setServerAddress(server.gatewayHost());
        settings.getCommunicationSettings().setResourceId(key);
        // No random wait before a scheduled fetch
        settings.getGlobalSettings().setValue("randomizationFactor", 1);
    }

    /**
     * Finds the scheduled alarm whose saved intent has the policy action, or null if none is set,
     * in which case firePolicyAlarm fails.
     */
    private ScheduledAlarm policyAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (ACTION_POLICY.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the policy alarm into the agent service, as the AlarmManager would. */
    private void firePolicyAlarm() {
        // A copy of the alarm's saved intent is delivered through create and startCommand, as a
        // real alarm start would be.
        Intent intent = new Intent(shadowOf(policyAlarm().operation).getSavedIntent());
        Robolectric.buildService(SMSInitService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Counts the rows queryEventsBefore returns from getStore(true) with null and 0; the cursor is
     * closed even when counting fails.
     */
    private static int troubleshootRows() {
        Cursor c = ActivityLogDatabase.getInstance().getStore(true).queryEventsBefore(
                ActivityLogDatabase.getInstance(), null, 0);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void policyAlarmFetchesAndAppliesPolicy() throws Exception {
        final AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
        final DataSettings data = (DataSettings) SettingsManager.getInstance().getModule(
                DataSettings.class.getName());
        // With no policy applied yet the interval is the default 3600 s, which gives an alarm of
        // 3,600,000 ms.
        AlarmScheduler.onSettingsChanged(app, "policyIntervalChanged");
        assertEquals(3600 * 1000L, policyAlarm().getIntervalMs());

        // policyCheckInterval is in seconds: once applied, 7200 reschedules the alarm at 7,200,000
        // ms.
        server.setPolicy("SERIAL-1", policy("SERIAL-1", item("policyCheckInterval", "int", "7200")
                + item("enableDebugLogging", "bool", "true")
                + item("IMEIReportingEnabled", "bool", "false")
                + item("randomizationFactor", "int", "1")));
        firePolicyAlarm();
        // the stores take the policy on their own thread, the data settings last; the fetch ends after
        waitFor(() -> "SERIAL-1".equals(data.getSerialNumber()) && !PolicyUpdater.isUpdating());

        // The serial is saved only when the policy has been accepted.
        assertEquals("SERIAL-1", CommonUtils.getSerialNumber());
        assertEquals(7200, status.getPolicyCheckInterval());
        assertEquals(7200 * 1000L, policyAlarm().getIntervalMs());
        assertFalse(data.getImeiReportingEnabled());
        // Debug logging now on: the detail entries go to the troubleshoot store
        assertTrue(status.getEnableDebugLogging());
        int rows = troubleshootRows();
        // Level 6 adds one row only because the policy turned debug logging on.
        com.lanretro.enterprise.mobile.security.log.PolicyLog.logAlert(app, 6, "detail");
        assertEquals(rows + 1, troubleshootRows());

        // The next fetch sends the kept serial; "not modified" changes nothing
        int fetches = server.requests("Policies/").size();
        // Requests are counted beforehand so only the new fetch is checked; the server answers not
        // modified.
        PolicyUpdater.updatePolicy(app, true);
        List<StubServer.Request> requests = server.requests("Policies/");
        assertEquals(fetches + 1, requests.size());
        assertTrue(requests.get(requests.size() - 1).path.endsWith("/" + key + "/SERIAL-1"));
        assertEquals(7200, status.getPolicyCheckInterval());
        assertTrue(status.getEnrollment());
    }

    @Test
    public void unknownDeviceUnenrolls() throws Exception {
        server.forgetDevice(key);
        // no second fetch while one runs
        PolicyUpdater.setUpdating(true);
        // While the updating flag is set, updatePolicy returns without a request.
        PolicyUpdater.updatePolicy(app, true);
        assertTrue(server.requests("Policies/").isEmpty());
        PolicyUpdater.setUpdating(false);
        PolicyUpdater.updatePolicy(app, true);
        // The server no longer knows the key, so the fetch ends with the device unenrolled.
        waitFor(() -> !SettingsManager.getInstance().getGlobalSettings().getEnrollment());
    }

    @Test
    public void policyForAnotherAccountIsRefused() throws Exception {
        String xml = policy("SERIAL-9", item("policyCheckInterval", "int", "60"));
        // "another-key" is not the enrolled key, so the policy is refused and SERIAL-9 is never
        // saved.
        assertFalse(PolicyParser.parsePolicy(app, stream(xml), "another-key", false));
        assertFalse("SERIAL-9".equals(CommonUtils.getSerialNumber()));
    }

    private static java.io.InputStream stream(String xml) throws Exception {
        return new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void itemsAreStoredByTypeAndADoubleBlackListIsRefused() throws Exception {
        // int and string values are stored as given, "TRUE" is read as a boolean true, and the
        // float item is not stored at all, so the default "none" comes back.
        String xml = policy("SERIAL-5", item("inventoryInterval", "int", "600")
                + item("enableDebugLogging", "bool", "TRUE") + item("siteServerHost", "string", "gw")
                + item("other", "float", "1.5"));
        assertTrue(PolicyParser.parsePolicy(app, stream(xml), key, false));
        assertEquals(600, PreferenceUtils.getInt(app, "CommSettings", "inventoryInterval", 0));
        assertTrue(PreferenceUtils.getBoolean(app, "CommSettings", "enableDebugLogging", false));
        assertEquals("gw", PreferenceUtils.getString(app, "CommSettings", "siteServerHost", ""));
        assertEquals("none", PreferenceUtils.getString(app, "CommSettings", "other", "none"));
        assertEquals("SERIAL-5", CommonUtils.getSerialNumber());

        // Two base64string items in one BWListSettings refuse the whole policy, and the serial
        // stays SERIAL-5.
        String twoLists = "<Policy policyid=\"SERIAL-6\" guid=\"G\"><ClientPolicy><Setting name=\"BWListSettings\">"
                + item("a", "base64string", "") + item("b", "base64string", "") + "</Setting></ClientPolicy></Policy>";
        assertFalse(PolicyParser.parsePolicy(app, stream(twoLists), key, false));
        assertEquals("SERIAL-5", CommonUtils.getSerialNumber());
    }

    @Test
    public void localPolicyIsParsedFromAssets() throws Exception {
        // The bundled policy is parsed, and the last broadcast sent is the policyupdate action.
        PolicyUpdater.updateLocalPolicy(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lanretro.enterprise.mobile.security.policyupdate", sent.get(sent.size() - 1).getAction());
    }
}
