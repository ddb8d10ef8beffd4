/*
 * Builds the scan parameter map for an installed package: key 1 holds the application's sourceDir
 * when one is present, and key 2 always holds the PackageInfo itself.
 */
package com.lanretro.starmobile.androidwrapper;

import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

public class MobileSecurityEngineUtils {
    public static Map createScanParameterMap(PackageInfo packageInfo) {
        HashMap hashMap = new HashMap();
        fillScanParameterMap(packageInfo, hashMap);
        return hashMap;
    }

    /**
     * Existing entries under keys 1 and 2 are overwritten, but key 1 is left untouched when
     * sourceDir is unavailable.
     */
    public static void fillScanParameterMap(PackageInfo packageInfo, Map map) {
        if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.sourceDir != null) {
            map.put(1, packageInfo.applicationInfo.sourceDir);
        }
        map.put(2, packageInfo);
    }
}
