/*
 * Pages through activity-log events from ActivityLogDatabase into a list. loadLogs asks for up to
 * pageSize + 1 events before a key, where null means starting from the newest. It turns the rows
 * into ActivityLogEntry objects and keeps column 0 of the last row as nextPageKey when a full page
 * came back. updateList builds the list on the first call, with a "more" footer if that page was
 * full, and removes the footer on a later short page. onCreate loads the first page, and the
 * footer's MoreClickListener requests the following ones.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.ArrayList;

public class ActivityLogActivity extends CustomeTitleListActivity {

    /**
     * Each query asks for one extra row to detect whether more remain: 31 rows back means another
     * page exists.
     */
    private int pageSize = 30;
    /**
     * Not private, so code in this package can read the key for the next page.
     */
    String nextPageKey = null;
    private boolean firstLoad = true;
    private View footerView = null;
    private ActivityLogAdapter adapter = null;
    private ListView listView = null;

    /**
     * Maps module codes 1, 2, 4 and 5 to their names; any other code, such as 0 or 3, gives the
     * system module.
     */
    public static int moduleResId(int module) {
        int result = R.string.module_system;
        switch (module) {
            case 2:
                return R.string.module_antitheft;
            case 4:
                return R.string.module_liveupdate;
            case 1:
                return R.string.module_anti_malware;
            case 5:
                return R.string.module_webprotection;
            default:
                return result;
        }
    }

    // The footer's click listener loads the next page too
    void loadLogs(String startKey) {

        ArrayList<ActivityLogEntry> activityLogEntries = new ArrayList<ActivityLogEntry>();
        Cursor query = null;

        // Up to five attempts. A retry happens on an exception, a null or closed cursor, or an
        // empty first page. If all five first-page tries are empty, the last cursor is already
        // closed, so the else branch below shows an empty list.
        int retry = 5;
        while (retry-- > 0) {
            try {
                ActivityLogDatabase activityLogDatabase = ActivityLogDatabase.getInstance();
                query = activityLogDatabase.getStore(false).queryEventsBefore(activityLogDatabase, startKey, pageSize + 1);
                if (query == null || query.isClosed())
                    continue;
                if (startKey == null && query.getCount() == 0) {
                    query.close();
                    continue;
                }
                break;
            } catch (Exception e) {
                PolicyLog.logDebugError(e.getMessage(), e);
                PolicyLog.logAlertIfEnabled(this, 6, 0, e.getMessage(), StringResources.getStringOrEmpty(this, R.string.log_system_activity_fail_load_log));
                if (query != null && !query.isClosed()) {
                    query.close();
                    query = null;
                }
            }
        }
        if (query != null && !query.isClosed()) {
            try {
                if (query.getCount() <= 0) {
                    updateList(activityLogEntries);
                    return;
                }
                // Moves from before the first row onto it, and the do-while then reads every row,
                // including the extra one; a full page therefore yields pageSize + 1 entries.
                query.moveToNext();
                do {
                    activityLogEntries.add(new ActivityLogEntry(query));
                    query.moveToNext();
                } while (!query.isAfterLast());
                // When fewer than pageSize + 1 rows come back, nextPageKey keeps its previous
                // value.
                if (query.getCount() == pageSize + 1) {
                    query.moveToLast();
                    nextPageKey = query.getString(0);
                }
            } catch (Exception e) {
                PolicyLog.logDebugError(e.getMessage(), e);
                PolicyLog.logAlertIfEnabled(this, 6, 0, e.getMessage(), StringResources.getStringOrEmpty(this, R.string.log_system_activity_fail_load_log));
            } finally {
                if (query != null && !query.isClosed()) {
                    query.close();
                }
            }
            updateList(activityLogEntries);
        } else {
            if (query != null && !query.isClosed()) {
                query.close();
            }
            updateList(activityLogEntries);
        }
    }

    private void updateList(ArrayList<ActivityLogEntry> activityLogEntries) {
        if (firstLoad) {
            firstLoad = false;
            listView = (ListView) findViewById(R.id.listview_activity_log);

            // The footer is added only when the first page is full, and it is never re-added
            // later.
            if (activityLogEntries.size() == pageSize + 1) {
                footerView = LayoutInflater.from(ActivityLogActivity.this).inflate(
                        R.layout.activity_log_footer, null);
                TextView textView = (TextView)footerView.findViewById(R.id.txt_more);
                textView.setOnClickListener(new MoreClickListener(this));
                listView.addFooterView(footerView);
            }
            adapter = new ActivityLogAdapter(ActivityLogActivity.this);
            listView.setAdapter(adapter);
        } else {
            // A later page with pageSize rows or fewer means the end has been reached, so the
            // footer is removed.
            if (footerView != null && activityLogEntries.size() <= pageSize)
                listView.removeFooterView(footerView);
        }
        // An empty result leaves the adapter unchanged; addEntries gets true only for a full page.
        if (!activityLogEntries.isEmpty()) {
            if (activityLogEntries.size() == pageSize + 1) {
                adapter.addEntries(activityLogEntries, true);
            } else {
                adapter.addEntries(activityLogEntries, false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitylog);

        // Both Integer locals hold resource constants and are never null, so the first branch
        // always runs.
        Integer textId = R.string.activitylog_navigation_title;
        Integer iconId = R.drawable.activity_titlebar;
        if (textId != null && iconId != null) {
            getTitleView().setText(textId);
            getIconView().setImageResource(iconId);
            getLogoView().setVisibility(View.GONE);
            getTitleView().setVisibility(View.VISIBLE);
            getIconView().setVisibility(View.VISIBLE);
        } else {
            getLogoView().setVisibility(View.VISIBLE);
            getTitleView().setVisibility(View.GONE);
            getIconView().setVisibility(View.GONE);
        }

        this.loadLogs(null);

    }
}
