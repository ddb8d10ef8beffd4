package com.lanretro.enterprise.mobile.security.service;

public interface WebProtectionListener {
    void onStateChanged(int i);

    void onUrlBlocked(String str);

    void onUrlChecked(String str);
}
