/*
 * Supplies one live-update subscription for the scan engine and installs engine updates for it.
 * getSubscriptions builds a single UpdateInfo with fixed product, language and platform strings, a
 * localized description and the sequence number EngineManager reports. applyUpdate acts only for
 * that same product key and a non-empty path. It makes the path end with a slash, wraps it in a
 * File and returns EngineManager.updateEngine's result. Any other key, a null key or an empty path
 * yields false.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class EngineSubscriber extends VirusDefinitionsSource {

    @Override
    public final List getSubscriptions(Context context) {
        List list = new ArrayList();

        UpdateInfo engineInfo = new UpdateInfo();
        engineInfo.setProductName("Norton Mobile Security Engine");
        engineInfo.setLanguage("symalllanguages");
        engineInfo.setPlatform("2.5");

        engineInfo.setDescription(context
                .getString(R.string.liveupdate_subscriber_descritpion_engine));

        long engineSeq = 0;

        try {
            engineSeq = EngineManager.getInstance(context).getEngineSeq();

            String msg =
                    new StringBuilder().append(engineSeq).toString();
            // This is reached only if getEngineSeq returns; if it throws, the entry is still added
            // to the list but no sequence is set here.
            engineInfo.setSequence(engineSeq);
            PolicyLog.logDebug("Initial Seq no for Norton Mobile Security Engine is set to:\t"
                    + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        list.add(engineInfo);

        return list;
    }

    @Override
    public final boolean applyUpdate(Context context, String key, long revision, String path) {
        // call engine API to notify it update
        if (key == null) {
            return false;
        }

        if (key.equals("Norton Mobile Security Engine")) {

            if (TextUtils.isEmpty(path)) {
                return false;
            }

            if (!path.endsWith("/")) {
                path += "/";
            }

            PolicyLog.logDebug("load new engine...");
            File file = new File(path);
            boolean result =
                    EngineManager.getInstance(context).updateEngine(file);

            if (result) {
                return true;
            }
        }
        return false;
    }
}
