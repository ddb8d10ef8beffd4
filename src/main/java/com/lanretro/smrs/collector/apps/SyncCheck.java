/*
 * Answers whether there is anything to upload: runtime-info rows at or after CollectorUtil's
 * boundary time, any package-info rows, or a subscriber id whose SHA-1 differs from the one kept
 * in settings. Each check opens and closes its own query, and none of them writes settings.
 */
package com.lanretro.smrs.collector.apps;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanretro.apk.NetUtils;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;

import java.security.NoSuchAlgorithmException;

public final class SyncCheck {

    /**
     * With the boundary at -1, when there are not more rows than the maximum, every row matches,
     * so any stored runtime info returns true.
     */
    public static boolean hasNewRuntimeInfo(Context ctx) {
        Cursor cursor = ProviderHolder.getInstance(ctx).query(RuntimeInfoUri.uri,
                null, "time>=?", new String[]{String.valueOf(
                CollectorUtil.getBoundaryTime(ctx))}, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Any package-info row triggers an upload before the subscriber id is read. Otherwise the
     * result is whatever imsiChanged returns.
     */
    public static boolean hasUploadTrigger(Context ctx) {
        boolean triggered = false;
        Cursor result = ProviderHolder.getInstance(ctx).query(PackageInfoUri.uri, null, null, null, null);
        try {
            if (result != null && result.getCount() > 0) {
                triggered = true;
                return triggered;
            }
            if (imsiChanged(ctx)) {
                triggered = true;
                return triggered;
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return triggered;
    }

    /**
     * Compares a SHA-1 hex of the current subscriber id with the digest stored under the imsi
     * setting. A missing id counts as changed only if a digest was stored earlier. A present id
     * with nothing stored always counts as changed.
     */
    public static boolean imsiChanged(Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return false;
        }
        String imsi = manager.getSubscriberId();

        String cachedImsiDigest = CollectorUtil.getSettingString(ctx,
                "imsi", "");

        if (imsi == null) {
            if (TextUtils.isEmpty(cachedImsiDigest)) {
                return false;
            } else {
                return true;
            }
        }
        try {
            String imsiDigest = NetUtils.sha1Hex(imsi, true);
            if (imsiDigest.equals(cachedImsiDigest)) {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Oops, your system does not support SHA-1??????");
        }
        return true;
    }
}
