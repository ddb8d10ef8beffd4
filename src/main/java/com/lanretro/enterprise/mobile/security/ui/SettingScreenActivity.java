/*
 * Settings screen built on UIFrameworkActivity with general, notification and account tabs.
 * Children 0 and 1 are both served by one CommunityWatchPanel, child 2 by NotificationPanel and
 * child 3 by AccountSettingsPage. When titleBarEnabled is true, child 0 acts as a navigation page:
 * the general tab opens child 1, refreshes on child 0 restore the settings title bar, and back
 * returns to child 0. When it is false, the general tab shows child 0 and is highlighted from the
 * start, and back is left to the default handling.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.ui.panel.AccountSettingsPage;
import com.lanretro.enterprise.mobile.security.ui.panel.CommunityWatchPanel;
import com.lanretro.enterprise.mobile.security.ui.panel.NotificationPanel;

import java.util.ArrayList;

public class SettingScreenActivity extends UIFrameworkActivity {

    /**
     * Filled lazily by getTabIds with the three tab layout ids.
     */
    private ArrayList tabIds;

    /**
     * Assumes every tab view exists; clearTabHighlights below tolerates missing ones.
     */
    private void highlightTab(int resId) {
        for (var tabId : getTabIds()) {
            int id = (Integer) tabId;
            if (id == resId) {
                findViewById(id).setBackgroundResource(R.drawable.mainhover);
            } else {
                findViewById(id).setBackgroundResource(R.drawable.bg_frame_layout);
            }
        }
    }

    private void clearTabHighlights() {

        for (var tabId : getTabIds()) {
            int id = (Integer) tabId;
            View v = findViewById(id);
            if (v != null) {
                findViewById(id).setBackgroundResource(R.drawable.bg_frame_layout);
            }
        }
    }

    private ArrayList getTabIds() {
        if (tabIds == null) {
            tabIds = new ArrayList();
            tabIds.add(R.id.settings_framework_general_layout);
            tabIds.add(R.id.settings_framework_notification_layout);
            tabIds.add(R.id.settings_framework_account_layout);
        }
        return tabIds;
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.settingmain);

    }

    @Override
    protected final void initViews() {
        viewFlipper = (ViewFlipper) findViewById(R.id.settingsViewFlipper);
    }

    @Override
    protected final void initPages() {
        View general = findViewById(R.id.settings_framework_general_layout);
        general.setOnClickListener(this);
        findViewById(R.id.settings_framework_notification_layout).setOnClickListener(this);
        findViewById(R.id.settings_framework_account_layout).setOnClickListener(this);

        CommunityWatchPanel communityWatchPanel = new CommunityWatchPanel(getApplicationContext(), this);
        // The same panel instance is registered for children 0 and 1, so whichever of the two is
        // shown refreshes the same object.
        pageHandlers.put(0, communityWatchPanel);
        pageHandlers.put(1, communityWatchPanel);
        pageHandlers.put(2, new NotificationPanel(getApplicationContext(), this));
        pageHandlers.put(3, new AccountSettingsPage(getApplicationContext(), this));
    }

    /**
     * Adds the settings title bar on top of the base refresh, but only when the title bar is in
     * use and child 0 is displayed.
     */
    @Override
    public final void refreshCurrentPage() {
        super.refreshCurrentPage();
        if (titleBarEnabled) {
            if (viewFlipper.getDisplayedChild() == 0) {
                setTitleBar(R.string.setting_navigation_title, R.drawable.settings_titlebar);
            }
        }
    }

    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.settings_framework_general_layout:
            // With titleBarEnabled false the general tab shows child 0; with it true it shows
            // child 1, leaving child 0 to the navigation view.
            if (!titleBarEnabled) {
                showPage(0, 1);
            } else {
                showPage(1, 1);
            }
            highlightTab(R.id.settings_framework_general_layout);

            break;
        case R.id.settings_framework_notification_layout:
            showPage(2, 1);
            highlightTab(R.id.settings_framework_notification_layout);
            break;
        case R.id.settings_framework_account_layout:
            showPage(3, 1);
            highlightTab(R.id.settings_framework_account_layout);
            break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By this point the base onCreate has set titleBarEnabled, unless it returned early, in
        // which case the field keeps its default of true and no tab is highlighted.
        clearTabHighlights();
        if (!titleBarEnabled) {
            highlightTab(R.id.settings_framework_general_layout);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PolicyLog.logDebug("enter MainScreenActivity>>onKeyDown");
        boolean ret;
        // Only intercepted when the title bar is in use; refreshCurrentPage then restores the
        // settings title for child 0.
        if (keyCode == KeyEvent.KEYCODE_BACK && titleBarEnabled && viewFlipper.getDisplayedChild() > 0) {
            // from subpanel to Main Meanu
            showPage(0, -1);
            clearTabHighlights();
            refreshCurrentPage();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
