/*
 * Drives the embedded collector through the agent's "collector" start command, whose short
 * argument switches it: 1 on, 2 off, 3 a single collect and upload, 4 unenroll. The tests check
 * the enabled flag, the auto-shutdown flag, the CollectorReceiver alarms and the CollectorService
 * starts. They also check that a stalled collect, a clock change and a fired collect alarm each
 * lead back to the alarms or to a collect. State is reset before each test and enrollment is
 * switched on.
 */
package com.lanretro.enterprise.mobile.security.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.receiver.TimeChangedReceiver;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;
import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.CollectorTestSupport;
import com.lanretro.smrs.collector.SmrsCollector;
import com.lanretro.smrs.collector.snapshot.BlobStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Community watch switching the embedded collector: settings, alarms and their watchdog. */
@RunWith(RobolectricTestRunner.class)
public class CollectorControlTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        CollectorTestSupport.resetCollectorState();
        app = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
    }

    /** What the settings screen and the agent's policy send: action "collector" with "args". */
    private void communityWatch(short args) throws InterruptedException {
        Intent intent = new Intent(CollectorAlarms.INTENT_ACTION_COLLECTOR).setPackage(app.getPackageName());
        intent.putExtra(CollectorAlarms.COLLECTOR_ARG_KEY, args);
        // The command runs on a thread named CollectorWrapper. Each such thread is joined for up
        // to 5 s so the settings and alarms are in place before the assertions.
        Robolectric.buildService(SMSInitService.class, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CollectorWrapper")) {
                thread.join(5000);
            }
        }
    }

    /** The collector's alarms: action to interval. */
    private List<String> collectorAlarms() {
        List<String> alarms = new ArrayList<>();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && target.getComponent().getClassName().equals(CollectorReceiver.class.getName())) {
                alarms.add(target.getAction() + "=" + alarm.interval);
            }
        }
        alarms.sort(null);
        return alarms;
    }

    private Intent nextCollectorServiceStart() {
        // Consumes started services until one targets CollectorService; the others are discarded.
        // It returns null when the queue runs out.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(CollectorService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void communityWatchOnEnablesTheCollectorWithItsAlarmsAndOffCancelsThem() throws Exception {
        communityWatch((short) 1);

        assertTrue(SmrsCollector.isEnabled(app));
        // Collect every hour (3600000 ms) and upload every day (86400000 ms), both repeating.
        assertEquals(List.of("com.lanretro.smrs.collector.COLLECT_DATA=" + 60 * 60 * 1000L,
                "com.lanretro.smrs.collector.UPLOAD_DATA=" + 24 * 60 * 60 * 1000L), collectorAlarms());
        assertTrue(nextCollectorServiceStart() != null);

        communityWatch((short) 2);
        assertFalse(SmrsCollector.isEnabled(app));
        assertEquals(List.of(), collectorAlarms());
        // off leaves the collector able to start again; unenroll (4) marks it for shutdown
        assertFalse(CollectorPrefs.isCollectorAutoShutdown(app));
        communityWatch((short) 4);
        assertTrue(CollectorPrefs.isCollectorAutoShutdown(app));
    }

    @Test
    public void collectAndUploadStartsTheCollectorWithoutAlarms() throws Exception {
        communityWatch((short) 3);

        // A one-off run starts the service but neither enables the collector nor sets alarms.
        assertFalse(SmrsCollector.isEnabled(app));
        assertEquals(List.of(), collectorAlarms());
        assertTrue(nextCollectorServiceStart() != null);
    }

    @Test
    public void aStalledCollectAsksForTheAlarmsAgain() throws Exception {
        communityWatch((short) 1);
        // Seven hours pass and the last collect is dated seven hours back. Handling KILL_SMRSD
        // then finds the collect stalled and broadcasts ACTION_ALARM_NOT_WORKING as its last
        // broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        CollectorPrefs.setLastCollect(app, System.currentTimeMillis() - 7 * 60 * 60 * 1000L);

        CollectorTestSupport.handle(app, new Intent("com.lanretro.smrs.collector.KILL_SMRSD"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CollectorAlarms.ACTION_ALARM_NOT_WORKING, sent.get(sent.size() - 1).getAction());
        // the receiver turns it into a start request with the alarms set again
        shadowOf(app).clearStartedServices();
        new CollectorReceiver().onReceive(app, new Intent(CollectorAlarms.ACTION_ALARM_NOT_WORKING));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(CollectorAlarms.INTENT_ACTION_COLLECTOR, request.getAction());
        // The request carries COLLECTOR_ARG_DEBUG as its argument instead of one of the settings
        // values.
        assertEquals(CollectorAlarms.COLLECTOR_ARG_DEBUG, request.getShortExtra(CollectorAlarms.COLLECTOR_ARG_KEY, (short) 0));

        // nothing is passed on while community watch is off
        SettingsManager.getInstance().getGlobalSettings().setNortonWatchEnabled(false);
        new CollectorReceiver().onReceive(app, new Intent("com.lanretro.smrs.collector.COLLECT_DATA"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theCollectAlarmRunsACollectThroughTheCollectorService() throws Exception {
        communityWatch((short) 1);
        CollectorPrefs.putSetting(app, "luLastUpdate", System.currentTimeMillis());
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(app).clearStartedServices();
        // Only the COLLECT_DATA alarm is fired; idling the main looper then lets the receiver
        // deliver its CollectorService start.
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("COLLECT_DATA")) {
                shadowOf(manager).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = nextCollectorServiceStart();
        Robolectric.buildService(CollectorService.class, start).create().startCommand(0, 1);
        // Polls for up to 200 × 25 ms, or 5 s, for the lastRuntime blob the collect writes.
        for (int i = 0; i < 200 && !BlobStore.hasBlob(app, "lastRuntime"); i++) {
            Thread.sleep(25);
        }
        assertTrue(BlobStore.hasBlob(app, "lastRuntime"));
        // the collect goes on after the snapshot on the service's handler thread: let it end before the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    @Test
    public void aClockChangeSetsTheAlarmsAgain() throws Exception {
        communityWatch((short) 1);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // All alarms are removed first, so the two found afterwards must have been set by
        // TimeChangedReceiver.
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }

        new TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));

        assertEquals(2, collectorAlarms().size());
    }
}
