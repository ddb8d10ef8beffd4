/*
 * Returns a device id kept in the system settings table. The first call builds one from a SHA-1
 * hex of the telephony device id plus a random UUID, or a bare UUID when no telephony id exists,
 * strips separators and stores it. Later calls reuse the stored value.
 */
package com.lanretro.smrs.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanretro.apk.NetUtils;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DeviceIdHelper {

  public static String getDeviceId(Context ctx) {
    String deviceId = Settings.System.getString(ctx.getContentResolver(), "com.lanretro.smrs.device.id");
    if (TextUtils.isEmpty(deviceId)) {
      try {
        TelephonyManager tm = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
        if ((tm == null) || (tm.getDeviceId() == null)) {
          deviceId = UUID.randomUUID().toString();
        } else {
          deviceId = NetUtils.sha1Hex(tm.getDeviceId(), true) + "-" + UUID.randomUUID();
        }
        // A 36-character UUID loses its 4 dashes here and becomes 32 characters.
        deviceId = removeSeparators(deviceId);
        Settings.System.putString(ctx.getContentResolver(), "com.lanretro.smrs.device.id", deviceId);
      } catch (NoSuchAlgorithmException e) {
        Log.e("Smrs", "Unable to get deviceId", e);
      }
    }
    // Only ':' or '-' triggers stripping a stored value again; one holding just ';' or spaces is
    // returned as stored.
    if ((deviceId.indexOf(":") >= 0) || (deviceId.indexOf("-") >= 0)) {
      deviceId = removeSeparators(deviceId);
    }
    return deviceId;
  }

  private static String removeSeparators(String id) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      if ((c != '-') && (c != ':') && (c != ';') && (c != ' ')) {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
