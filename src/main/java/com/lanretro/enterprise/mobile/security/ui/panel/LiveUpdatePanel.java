/*
 * Page whose refresh reads the live update settings into a text view, a button and a radio group,
 * and whose listeners start an update or store the chosen schedule index.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.util.DateTimeUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

/**
 * Page 2 of the main screen: last successful update, update now (when manual checks are on), and
 * the schedule (daily, weekly, monthly: indexes 0..2) when the admin lets the user change it.
 */
public final class LiveUpdatePanel implements Refreshable, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Order matters: the position of a button here is the interval value stored and read back.
	 */
	private static final int[] SCHEDULE_IDS = { R.id.rb_update_daily, R.id.rb_update_weekly, R.id.rb_update_monthly };
	private final Context context;
	private final TextView lastUpdateView;
	private final Button updateButton;
	private final RadioGroup scheduleGroup;
	/**
	 * True only while refresh checks a button, so that programmatic check is not stored back.
	 */
	private boolean refreshing = false;

	public LiveUpdatePanel(Context context, Activity activity) {
		this.context = context;
		lastUpdateView = (TextView) activity.findViewById(R.id.txt_last_update);
		updateButton = (Button) activity.findViewById(R.id.btn_update_now);
		updateButton.setOnClickListener(this);
		scheduleGroup = (RadioGroup) activity.findViewById(R.id.rg_update_schedule);
		scheduleGroup.setOnCheckedChangeListener(this);
	}

	public final void refresh() {
		LiveUpdateStatus status = SettingsManager.getInstance().getUpdateSettings();
		long lastUpdate = status.getSuccessUpdateTime();
		lastUpdateView.setText(StringResources.getFormattedString(context, R.string.liveupdate_last_update,
				lastUpdate > 0 ? DateTimeUtils.formatRelativeTime(context, lastUpdate)
						: StringResources.getStringOrEmpty(context, R.string.main_never)));
		if (status.getManualUserCheckEnabled()) {
			ScreenController.enableButton(updateButton);
		} else {
			ScreenController.disableButton(updateButton);
		}
		refreshing = true;
		int index = status.getScheduleInterval();
		// Out-of-range values fall back to weekly: a stored 5 checks rb_update_weekly, and because
		// refreshing is set that choice is not written, so 5 stays stored until the user picks.
		scheduleGroup.check(SCHEDULE_IDS[index >= 0 && index < SCHEDULE_IDS.length ? index : 1]);
		refreshing = false;
		if (status.getAllowLiveupdateUserModifications()) {
			ScreenController.enableRadioGroup(scheduleGroup);
		} else {
			ScreenController.disableRadioGroup(scheduleGroup);
		}
	}

	/**
	 * Starts the update without looking at the manual-check setting; refresh disables the button
	 * when manual checks are off.
	 */
	public final void onClick(View v) {
		CommonUtils.startLiveUpdate();
	}

	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		if (refreshing) {
			return;
		}
		// The loop maps the button id back to its index; an id not in the table, such as -1 when
		// the group is cleared, stores nothing.
		for (int i = 0; i < SCHEDULE_IDS.length; i++) {
			if (SCHEDULE_IDS[i] == checkedId) {
				SettingsManager.getInstance().getUpdateSettings().setScheduleInterval(i);
			}
		}
	}
}
