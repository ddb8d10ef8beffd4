package com.lanretro.enterprise.mobile.security;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;

/**
 * Process-wide singleton holding one ScreenListener; every listener call is skipped when none is
 * set.
 */
public final class ScreenController
{
    private static ScreenController instance = null;
    private ScreenListener listener;

    private ScreenController()
    {
        this.listener = null;
    }

    public static synchronized ScreenController getInstance()
    {
        if(instance == null) {
            instance = new ScreenController();
        }

        return instance;
    }

    public static void disableButton(Button button)
    {
        if(button != null) {
            button.setEnabled(false);
            button.setClickable(false);
        }

    }

    public static void disableCheckBox(CheckBox box)
    {
        if(box != null) {
            box.setEnabled(false);
            box.setClickable(false);
        }

    }

    /**
     * Disables the group and each child, so no option can be picked.
     */
    public static void disableRadioGroup(RadioGroup group)
    {

        if(group != null) {
           group.setClickable(false);
           group.setEnabled(false);

            for (int i=0; i < group.getChildCount(); i++)
            {
                group.getChildAt(i).setClickable(false);
                group.getChildAt(i).setEnabled(false);
            }
        }

    }

    /**
     * A TextView is only disabled; its clickable state is left as it is.
     */
    public static void disableTextView(TextView view)
    {
        if(view != null) {
            view.setEnabled(false);
        }

    }

    public static void disableToggleButton(ToggleButton button)
    {
        if(button != null) {
            button.setEnabled(false);
            button.setClickable(false);
        }

    }

    public static void enableButton(Button button)
    {
        if(button != null) {
            button.setEnabled(true);
            button.setClickable(true);
        }

    }

    public static void enableCheckBox(CheckBox box)
    {
        if(box != null) {
            box.setEnabled(true);
            box.setClickable(true);
        }

    }

    /**
     * Only the children are re-enabled here; the group's own enabled and clickable state is not
     * changed.
     */
    public static void enableRadioGroup(RadioGroup group)
    {

        if(group != null) {

            for (int i=0; i < group.getChildCount(); i++)
            {
                group.getChildAt(i).setEnabled(true);
                group.getChildAt(i).setClickable(true);
            }
        }

    }

    public static void enableToggleButton(ToggleButton button)
    {
        if(button != null) {
            button.setEnabled(true);
            button.setClickable(true);
        }

    }

    public final void onActivityResult(int resultCode, Intent data)
    {
        if(this.listener != null) {
            this.listener.onResult(resultCode, data);
        }

    }

    public final void setListener(ScreenListener screenListener)
    {
        this.listener = screenListener;
    }

    /**
     * Messages go to the listener only while CommonUtils.isForegroundAppSelf() is true; otherwise
     * they are dropped.
     */
    public final void notifyListener(String message)
    {
        if(this.listener != null && CommonUtils.isForegroundAppSelf()) {
            this.listener.onMessage(message);
        }

    }

    /**
     * Gives an empty string, never null, when no listener is set.
     */
    public final String getText()
    {
        String text;
        if(this.listener != null) {
            text = this.listener.getTitle();
        } else {
            text = "";
        }

        return text;
    }
}
