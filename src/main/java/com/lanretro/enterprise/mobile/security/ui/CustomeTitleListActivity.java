/*
 * Provides the same lazy, cached title-bar view lookups as CustomTitleActivity, but with public
 * final getters and no setTitleAndIcon. Subclasses such as ActivityLogActivity therefore set the
 * views themselves after setContentView.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;

/**
 * Custom title for list view.
 */
public class CustomeTitleListActivity extends Activity {

    private TextView titleView = null;
    private ImageView iconView = null;
    private ImageView logoView = null;


    /**
     * Returns null until a layout containing this id has been set; the lookup repeats until it
     * succeeds.
     */
    public final TextView getTitleView() {
        if(titleView ==null){
            titleView = (TextView)findViewById(R.id.tv_custome_title);

        }
        return titleView;
    }

    public final ImageView getIconView() {
        if(iconView == null){
            iconView = (ImageView)findViewById(R.id.iv_custom_icon);
        }
        return iconView;
    }

    public final ImageView getLogoView() {
        if(logoView==null){
            logoView = (ImageView)findViewById(R.id.iv_symantec_logo);
        }
        return logoView;
    }

}
