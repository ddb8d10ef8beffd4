/*
 * Contract for a live-update product: list its subscriptions, then apply an update identified by
 * key, revision and path.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;

import java.util.List;

/**
 * Product/Subscriber interface.
 */
public interface Subscriber {
    public List getSubscriptions(Context context);

    public boolean applyUpdate(Context context, String key, long revision, String path);
}
