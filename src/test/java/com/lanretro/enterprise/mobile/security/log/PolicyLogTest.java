package com.lanretro.enterprise.mobile.security.log;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.activitylog.EventStore;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The activity log the jobs write to: which store an entry goes to, and the upload batches. */
@RunWith(RobolectricTestRunner.class)
public class PolicyLogTest {
    private Application app;

    @Before
    public void freshDatabase() throws Exception {
        java.lang.reflect.Field f = ActivityLogDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
    }

    private static int count(boolean troubleshooting) {
        Cursor c = ActivityLogDatabase.getInstance().getStore(troubleshooting)
                .queryEventsBefore(ActivityLogDatabase.getInstance(), null, 0);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void detailEntriesGoToTheTroubleshootStoreOnlyWithDebugLogging() {
        PolicyLog.logInfoMessage(app, 6, "event");
        PolicyLog.logNoticeIfEnabled(app, 6, 6002, "", "detail");
        assertEquals(1, count(false));
        assertEquals(0, count(true));

        SettingsManager.getInstance().getGlobalSettings().setValue("enableDebugLogging", true);
        PolicyLog.logNoticeIfEnabled(app, 6, 6002, "", "detail");
        assertEquals(1, count(false));
        assertEquals(1, count(true));
    }

    @Test
    public void uploadBatchesHoldTwentyEventsNotYetUploaded() {
        for (int i = 0; i < 25; i++) {
            PolicyLog.logWarnText(app, 6, 6001, "", "event " + i);
        }
        EventStore store = ActivityLogDatabase.getInstance().getStore(false);
        List<String> ids = new ArrayList<String>();
        Cursor c = store.queryNotUploaded(false, 20);
        while (c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex("_id")));
        }
        c.close();
        assertEquals(20, ids.size());
        store.markUploaded(ids);
        c = store.queryNotUploaded(false, 20);
        assertEquals(5, c.getCount());
        c.close();
    }
}
