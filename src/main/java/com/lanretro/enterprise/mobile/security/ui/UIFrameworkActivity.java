/*
 * Base for screens made of ViewFlipper pages, with pageHandlers mapping child indexes to
 * Refreshable pages. onCreate first redirects to enrollment when needed, then calls
 * initContentView, initViews and initPages in that order. Subclasses therefore set the layout,
 * then viewFlipper, then fill pageHandlers. showPage and refreshCurrentPage call refresh on those
 * pages. While the screen is resumed, a UIRefreshReceiver calls execute so background updates of
 * refresh_type 4 refresh the screen.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.Task;
import com.lanretro.enterprise.mobile.security.common.UIRefreshReceiver;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.ui.panel.Refreshable;

import java.util.HashMap;
import java.util.Map;

public abstract class UIFrameworkActivity extends Activity implements View.OnClickListener, Task {

    private ImageView customIcon;
    protected ViewFlipper viewFlipper;
    private TextView titleText;
    protected int currentPage = 0;
    private ImageView symantecLogo;
    protected boolean titleBarEnabled = true;

    // refresh from background
    protected UIRefreshReceiver refreshReceiver = null;

    /**
     * Keys are Integer child indexes and values are Refreshable pages; a missing key just means
     * that child gets no refresh.
     */
    protected final Map pageHandlers = new HashMap();

    /**
     * Only enforced after the connect button has been pressed once. Then missing admin rights or
     * enrollment send the user to EnrollmentActivity and close this screen, and the caller must
     * stop on false.
     */
    private boolean ensureEnrolled() {
        AgentStatus status = SettingsManager.getInstance().getGlobalSettings();

        if (status.getConnectedClicked()) {
            DeviceAdminManager adminManager = new DeviceAdminManager(this);
            if (!adminManager.isAdminActive() || !status.getEnrollment()) {
                Intent intent = new Intent(this, EnrollmentActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
        } 
        return true;
    }

    @Override
    public final void execute() {
        // Called back by the UIRefreshReceiver registered in onResume; other refresh types are
        // ignored.
        if (refreshReceiver != null && refreshReceiver.getIntExtra("refresh_type") == 4) {
            refreshCurrentPage();
        }
    }

    protected final void showPage(int id, int move) {
        viewFlipper.setDisplayedChild(id);
        // currentPage is read back from the flipper because ViewAnimator.setDisplayedChild wraps
        // an out-of-range index: with five children, 5 becomes 0 and -1 becomes 4.
        currentPage = viewFlipper.getDisplayedChild();
        Refreshable page = (Refreshable) pageHandlers.get(currentPage);
        if (page != null) {
            page.refresh();
        }
    }

    static protected int tintRed = 195;
    static protected int tintGreen = 195;
    static protected int tintBlue = 195;

    /**
     * When both ids are non-null, the custom text and icon are shown and the logo is hidden; if
     * either is null, only the logo is shown.
     */
    public final void setTitleBar(Integer titleId, Integer titleIconId) {
        if (titleId != null && titleIconId != null) {
            titleText.setText(titleId);
            customIcon.setImageResource(titleIconId);
            symantecLogo.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            customIcon.setVisibility(View.VISIBLE);
        } else {
            symantecLogo.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            customIcon.setVisibility(View.GONE);
        }
    }

    protected abstract void initContentView();

    protected abstract void initViews();

    protected abstract void initPages();

    public void refreshCurrentPage() {
        // Page 0 is refreshed every time, and a second time as the displayed page when child 0 is
        // on screen.
        Refreshable r = (Refreshable) pageHandlers.get(0);
        if (r != null) {
            r.refresh();
        }
        if (viewFlipper != null) {
            int page = viewFlipper.getDisplayedChild();
            r = (Refreshable) pageHandlers.get(page);
            if (r != null) {
                r.refresh();
            }
        }
    }

    public void onClick(View v) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!ensureEnrolled())
            return;
        // requestFeature has to come before the content view is set, which initContentView does
        // next.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initContentView();
        initViews();

        titleText = (TextView) findViewById(R.id.tv_custome_title);
        customIcon = (ImageView) findViewById(R.id.iv_custom_icon);

        symantecLogo = (ImageView) findViewById(R.id.iv_symantec_logo);

        // Set before initPages so that pages built there, and later refreshes, see the final
        // value.
        titleBarEnabled = CommonUtils.isSmallScreen(this);
        initPages();

        refreshCurrentPage();
    }

    protected void onPause() {
        super.onPause();
        if (refreshReceiver != null) {
            // The receiver is dropped on pause; onResume creates and registers a fresh one.
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    protected void onResume() {
        super.onResume();
        PolicyLog.logDebug("on resume");
        if (!ensureEnrolled())
            return;
        // A displayed child that differs from the stored page is brought back to it. Page 0 is
        // never restored this way, and values past the child count are capped at the count before
        // showPage.
        currentPage = currentPage < 0 ? 0 : currentPage;
        int currentChild = viewFlipper.getDisplayedChild();
        if (currentPage > 0 && currentChild != currentPage) {
            int childCount = viewFlipper.getChildCount();
            currentPage = currentPage < childCount ? currentPage : childCount;
            showPage(currentPage, 1);

        }
        if (refreshReceiver == null) {
            refreshReceiver = new UIRefreshReceiver(this);
        }
        // The action string comes from UIRefreshReceiver.getRefreshAction.
        registerReceiver(refreshReceiver, new IntentFilter(UIRefreshReceiver.getRefreshAction(this)));
        refreshCurrentPage();
    }
}
