/*
 * Receives SiteBlockWatchdog's callbacks: the URL being checked, state 0 when a check starts,
 * state 1 when it ends, and any blocked URL.
 */
package com.lanretro.enterprise.mobile.security.service;

public interface WebProtectionListener {
    void onStateChanged(int state);

    void onUrlBlocked(String url);

    void onUrlChecked(String url);
}
