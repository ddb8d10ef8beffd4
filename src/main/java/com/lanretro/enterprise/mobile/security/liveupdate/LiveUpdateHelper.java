/*
 * Holds no state; the constructor takes a Context and ignores it.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;

public final class LiveUpdateHelper {
    public LiveUpdateHelper(Context context)
    {
    }
}
