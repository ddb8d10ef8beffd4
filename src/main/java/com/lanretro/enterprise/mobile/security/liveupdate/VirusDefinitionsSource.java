/*
 * Subscriber for the engine's virus definitions. getSubscriptions returns one UpdateInfo with a
 * fixed product name, language, platform and localized description, and it takes the sequence from
 * the engine's current definitions sequence. applyUpdate acts only for that same fixed name and a
 * non-empty working folder, passes the folder to the engine's updateDefs, and returns that result.
 * Every other case returns false.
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

public class VirusDefinitionsSource implements Subscriber {
    @Override
    public List<?> getSubscriptions(Context context) {
        List<Object> subscriptions = new ArrayList<Object>();
        UpdateInfo definitionsInfo = new UpdateInfo();
        definitionsInfo.setProductName("Norton Mobile Security Virus Definitions");
        definitionsInfo.setLanguage("symalllanguages");
        definitionsInfo.setPlatform("2.5");
        definitionsInfo.setDescription(context.getString(R.string.liveupdate_subscriber_descritpion_malware));

        try {
            // If reading the sequence throws, the message is logged at trace level and the item is
            // still returned with its sequence left unset.
            long seq = EngineManager.getInstance(context).getDefSeq();
            String seqStr = String.valueOf(seq);
            definitionsInfo.setSequence(seq);
            PolicyLog
                    .logDebug("Initial Seq no for Norton Mobile Security Virus Definitions is set to:\t" + seqStr);
        } catch (Exception e) {
            PolicyLog.logTraceIfEnabled(context, 4, e.getMessage());
        }

        subscriptions.add(definitionsInfo);
        return subscriptions;
    }

    @Override
    public boolean applyUpdate(Context ctx, String productName, long seqNo, String workingFolder) {
    	boolean isSuccess = false;
        // The name must match getSubscriptions exactly. A false return is counted as a failure by
        // the session's install loop.
        if (productName != null && productName.equals("Norton Mobile Security Virus Definitions")) {
        	if (!TextUtils.isEmpty(workingFolder)) {
        		// Ensures a trailing separator, so "/tmp/lu" becomes "/tmp/lu/" before the File is
        		// built.
        		if (!workingFolder.endsWith("/"))
        			workingFolder += "/";
        		File file = new File(workingFolder);
        		EngineManager engineInstance = EngineManager.getInstance(ctx);
        		isSuccess = engineInstance.updateDefs(file);
        	}
        }
        return isSuccess;
    }
}
