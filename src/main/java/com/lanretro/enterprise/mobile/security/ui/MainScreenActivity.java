/*
 * Main tabbed screen built on UIFrameworkActivity, with four tab views mapped to ViewFlipper
 * children 1 to 4 and child 0 as the navigation panel. A tab click shows its child, which
 * refreshes that page's Refreshable, and moves the highlight background to that tab. Back from any
 * child above 0 returns to child 0 and clears all highlights. On creation, an enrolled device that
 * fails the upgrade check is unenrolled. On resume, a one-shot alert offers enrollment when the
 * device is not enrolled.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.upgrade.UpgradeManager;
import com.lanretro.enterprise.mobile.security.ui.panel.AntiMalwarePanel;
import com.lanretro.enterprise.mobile.security.ui.panel.AntiTheftPanel;
import com.lanretro.enterprise.mobile.security.ui.panel.LiveUpdatePanel;
import com.lanretro.enterprise.mobile.security.ui.panel.MalwareNavigationPanel;
import com.lanretro.enterprise.mobile.security.ui.panel.WebProtectionSettingsPage;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.ArrayList;

public class MainScreenActivity extends UIFrameworkActivity{

    /**
     * Filled lazily by getTabIds with the four tab layout ids as boxed Integers.
     */
    private ArrayList tabIds;
    /**
     * Gives the chosen tab the hover background and resets every other tab; it assumes all four
     * tab views exist in the layout.
     */
    private void highlightTab(int resId) {
        for (var tabId : getTabIds()) {
            int id = (Integer) tabId;
            if (id==resId) {
                findViewById(id).setBackgroundResource(R.drawable.mainhover);
            } else {
                findViewById(id).setBackgroundResource(R.drawable.bg_frame_layout);
            }
        }        
    }
	/**
	 * Unlike highlightTab, this skips missing views, which matters when the base onCreate returned
	 * early before any layout was set.
	 */
	private void clearTabHighlights(){

	    for (var tabId : getTabIds()) {
	        int id = (Integer) tabId;
	        View v = findViewById(id);
	        if(v!=null){
	            findViewById(id).setBackgroundResource(R.drawable.bg_frame_layout);
	        }
		}
	}
	private ArrayList getTabIds() {
	    if (tabIds==null) {
            tabIds = new ArrayList();
            tabIds.add(R.id.antimalwareLayout);
            tabIds.add(R.id.liveupdateLayout);
            tabIds.add(R.id.webprotectionLayout);
            tabIds.add(R.id.antitheftLayout);	        
	    }
        return tabIds;
    }
	@Override
	protected final void initContentView() {
        setContentView(R.layout.main);
	}
	@Override
	protected final void initViews() {
	    // The base class reads viewFlipper in showPage, refreshCurrentPage and onResume, so it
	    // must be set here.
	    viewFlipper=(ViewFlipper)findViewById(R.id.myViewFlipper);
	}
	@Override
	protected final void initPages() {
        for (var tabId : getTabIds()) {
           findViewById((Integer)tabId).setOnClickListener(this);
        }
		// Keys are ViewFlipper child indexes, because showPage looks up the handler for the
		// displayed child; they must match the child order in R.layout.main.
		pageHandlers.put(0, new MalwareNavigationPanel(getApplicationContext(),this));
		pageHandlers.put(1, new AntiMalwarePanel(getApplicationContext(),this));
		pageHandlers.put(2, new LiveUpdatePanel(getApplicationContext(),this));
		pageHandlers.put(4, new AntiTheftPanel(getApplicationContext(),this));
        pageHandlers.put(3, new WebProtectionSettingsPage(getApplicationContext(),this));
	}	
    public void onClick(View v) {

		// Tab to child index: anti-malware 1, live update 2, web protection 3, anti-theft 4.
		switch(v.getId()){
			case R.id.antimalwareLayout:
				showPage(1, 1);
	            highlightTab(R.id.antimalwareLayout);
				break;
			case R.id.liveupdateLayout:
				showPage(2, 1);
                highlightTab(R.id.liveupdateLayout);
				break;				
			case R.id.webprotectionLayout:
                showPage(3, 1);
                highlightTab(R.id.webprotectionLayout);
                break;
			case R.id.antitheftLayout:
				showPage(4, 1);
                highlightTab(R.id.antitheftLayout);
				break;									
		}
	}
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs even when the base onCreate has already redirected to enrollment.
        clearTabHighlights();

        // An enrolled device that fails UpgradeManager.checkUpgrade is unenrolled and told why
        // with a long toast.
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment() && !UpgradeManager.checkUpgrade(this)) {
            Unenroller.unenroll();
            Toast.makeText(this, StringResources.getStringOrEmpty(this, R.string.upgrade_version_toast),
                    Toast.LENGTH_LONG).show();
        }
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.popupmenu, menu);
        return true;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PolicyLog.logDebug("enter MainScreenActivity>>onKeyDown");
        boolean ret;
        // Back on a tab page is consumed here; on child 0 it falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewFlipper.getDisplayedChild() > 0) {
            // from subpanel to Main Meanu
            showPage(0, -1);
            clearTabHighlights();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
        case R.id.activityLogMenuItem:
            intent.setClass(getApplicationContext(), ActivityLogActivity.class);
            startActivity(intent);
            break;

        case R.id.settingMenuItem:
            intent.setClass(getApplicationContext(), SettingScreenActivity.class);
            startActivity(intent);
            break;
        case R.id.helpMenuItem:
            intent.setClass(getApplicationContext(), HelpActivity.class);
            startActivity(intent);
            break;
        case R.id.aboutMenuItem:
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            break;
        default:
        }
        // Returns true for every item, including ones that match no case.
        return true;
    }
	protected void onResume() {	
		super.onResume();
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
        // The alert flag is cleared after the check whether or not the dialog was shown, so the
        // prompt appears at most once each time the flag is set.
        if (status.getAlertWhileUnenroll()) {
            if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
                // The "later" choice is the positive button, handled by DialogCancelListener;
                // "connect" is the negative button, handled by NavigateToRootListener.
                AlertDialog.Builder builder=new AlertDialog.Builder(this); 
                builder.setTitle(R.string.enroll_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert) 
                    .setMessage(R.string.enroll_alert_content)
                    .setPositiveButton(R.string.enroll_alert_later,
                        new DialogCancelListener(this))
                    .setNegativeButton(R.string.enroll_alert_connect, 
                        new NavigateToRootListener(this))
                    .create()
                    .show();
            }
            status.setAlertWhileUnenroll(false);
        }
	}
	
}
