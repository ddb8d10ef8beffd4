package com.lanretro.apk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NetUtils
{
    /**
     * Returns null if the text cannot be encoded as UTF-8.
     */
    public static String sha1Hex(String text, boolean withColons)
        throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA1");

        try {
            digest.update(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return toHex(digest.digest(), withColons);
    }

    // Upper-case hex, optionally with ':' between bytes
    public static String toHex(byte[] bytes, boolean withColons)
    {
        if(bytes == null) {
            return null;
        } else {
            String hex = "";

            for(int i = 0; i < bytes.length; ++i) {
                // Masking with 255 stops sign extension: byte -1 gives "ff", not "ffffffff".
                String byteHex = Integer.toHexString(bytes[i] & 255);
                // Single digits get a leading zero. For example, {0x0A, 0xFF} with colons gives
                // "0A:FF".
                if(byteHex.length() == 1) {
                    hex = hex + "0" + byteHex;
                } else {
                    hex = hex + byteHex;
                }

                if(withColons && i < bytes.length - 1) {
                    hex = hex + ":";
                }
            }

            return hex.toUpperCase();
        }
    }

    /**
     * True if any network reports CONNECTED. A missing manager or no networks gives false.
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if(networkInfos != null) {
                for(int i = 0; i < networkInfos.length; ++i) {
                    if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
