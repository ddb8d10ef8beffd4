/*
 * One row of the activity log list. The constructor inflates activity_log_item, adds it as this
 * layout's only child and keeps its four child views. bind fills them from an ActivityLogEntry:
 * the icon, the relative time, the module name through ActivityLogActivity.moduleResId, and the
 * description.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.util.DateTimeUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

public class ActivityLogItemView extends LinearLayout {
    private Context context;
    private View itemView;
    ImageView iconView;
    TextView timeView;
    TextView moduleView;
    TextView descriptionView;

    public ActivityLogItemView(Context context) {
        super(context);
        this.context = context;
        // Inflated without a parent, so the root's layout attributes from XML are not applied, and
        // addView gives the child default layout params.
        this.itemView = LayoutInflater.from(this.context).inflate(R.layout.activity_log_item, null);
        this.iconView = (ImageView) this.itemView.findViewById(R.id.img_activity_event_type_icon);
        this.timeView = (TextView) this.itemView.findViewById(R.id.txt_activity_event_time);
        this.moduleView = (TextView) this.itemView.findViewById(R.id.txt_activity_event_module);
        this.descriptionView = (TextView) this.itemView.findViewById(R.id.txt_activity_event_description);
        this.addView(this.itemView);
    }

    /**
     * Overwrites all four views each time, so one view can be rebound to a different entry.
     */
    public final void bind(ActivityLogEntry activityLogEntry) {
        this.iconView.setImageResource(activityLogEntry.iconResId);
        this.timeView.setText(DateTimeUtils.formatRelativeTime(this.context, activityLogEntry.time));
        String module = StringResources.getStringOrEmpty(this.context, ActivityLogActivity.moduleResId(activityLogEntry.module));
        // A null module string is shown as empty text.
        if (module == null) {
            module = "";
        }
        this.moduleView.setText(module);
        this.descriptionView.setText(activityLogEntry.description);
    }
}
