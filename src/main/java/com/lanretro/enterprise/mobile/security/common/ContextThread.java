/*
 * Thread base class that keeps a Context for subclasses such as AlarmThread.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.content.Context;

public class ContextThread extends Thread {

    protected Context context;

    public ContextThread(Context context)
    {
        this.context = context;
    }
}
