/*
 * Reads a package's first-install and last-update times from PackageInfo by reflection and returns
 * them as a two-element array, install time first. Each reflection failure is printed and
 * swallowed; if the first field is read and the second fails, the install time is kept and the
 * update time stays 0.
 */
package com.lanretro.smrs.collector.snapshot;

import android.content.pm.PackageInfo;

public final class PackageTimes {

    public static long[] getInstallAndUpdateTimes(PackageInfo pinfo) {
        long installTime = 0;
        long updateTime = 0;
        // Fields are read by reflection; a missing field leaves its time at 0
        try {
            installTime = ((Long) PackageInfo.class.getField("firstInstallTime").get(pinfo)).longValue();
            updateTime = ((Long) PackageInfo.class.getField("lastUpdateTime").get(pinfo)).longValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return new long[] { installTime, updateTime };
    }
}
