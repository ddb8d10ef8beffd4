/*
 * Base class for activities that use the shared title bar. Getters look up the title, icon and
 * logo views by id and cache them. setTitleAndIcon shows the title and icon and hides the logo
 * when both ids are given; otherwise it shows only the logo. Because the lookups go through
 * findViewById, it must be called after setContentView.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;

/**
 * Activity with a custom title bar.
 */
public class CustomTitleActivity extends Activity {

    private TextView titleView = null;
    private ImageView iconView = null;
    private ImageView logoView = null;


    /**
     * The view is cached only once found; a null lookup is tried again on the next call.
     */
    private TextView getTitleView() {
        if(titleView ==null){
            titleView = (TextView)findViewById(R.id.tv_custome_title);

        }
        return titleView;
    }

    private ImageView getIconView() {
        if(iconView == null){
            iconView = (ImageView)findViewById(R.id.iv_custom_icon);
        }
        return iconView;
    }

    private ImageView getLogoView() {
        if(logoView==null){
            logoView = (ImageView)findViewById(R.id.iv_symantec_logo);
        }
        return logoView;
    }

    /**
     * Either id being null switches to the logo-only layout.
     */
    protected final void  setTitleAndIcon(Integer textId,Integer iconId){

        if (textId!=null && iconId!=null) {
            getTitleView().setText(textId);
            getIconView().setImageResource(iconId);
            getLogoView().setVisibility(View.GONE);
            getTitleView().setVisibility(View.VISIBLE);
            getIconView().setVisibility(View.VISIBLE);
        }else{
            getLogoView().setVisibility(View.VISIBLE);
            getTitleView().setVisibility(View.GONE);
            getIconView().setVisibility(View.GONE);
        }
    }

}
