package com.lanretro.enterprise.mobile.security;

import android.content.Intent;

/**
 * Implemented by the screen that ScreenController forwards results and messages to.
 */
public interface ScreenListener
{
    String getTitle();

    void onResult(int resultCode, Intent data);

    void onMessage(String message);
}
