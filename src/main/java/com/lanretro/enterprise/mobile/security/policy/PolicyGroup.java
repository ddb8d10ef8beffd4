/*
 * Holds the Setting entries found inside one Policy element and applies them in document order.
 * parse walks pull-parser events and hands each Setting start tag to a new PolicySetting, which
 * reads its own children. applyAll then applies each setting in turn.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PolicyGroup {

    private ArrayList<PolicySetting> settings = new ArrayList<PolicySetting>();

    /**
     * Stops at the first setting whose apply returns false, and settings applied before it stay
     * applied. An empty list returns true.
     */
    public final boolean applyAll(Context context) {
        PolicyLog.logNoticeIfEnabled(context, 6, 6002, "", StringResources.getFormattedString(context, R.string.policy_settings_number, settings.size()));
        if (settings.size() > 0) {
            for (PolicySetting item : settings) {
                if (!item.apply(context)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first next() skips the current event. The loop ends on any tag named Policy, start or
     * end, on any other event type such as END_DOCUMENT, or when a setting fails to parse.
     * Reaching the document end without a closing Policy still returns true.
     */
    public final boolean parse(XmlPullParser parser) {
        boolean result = true;
        PolicyLog.logDebug("Start policy paser step.");
        try {
            int eventType = parser.next();

            // Read until the closing Policy tag, skipping text between tags
            while (result && (((eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG)
                    && !"Policy".equalsIgnoreCase(parser.getName())) || eventType == XmlPullParser.TEXT)) {

                if (eventType == XmlPullParser.START_TAG) {
                    if ("Setting".equalsIgnoreCase(parser.getName())) {

                        PolicySetting setting = new PolicySetting();
                        result = setting.parse(parser);
                        this.settings.add(setting);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            PolicyLog.logDebug(e.getMessage());
            return false;
        } catch (IOException e) {
            PolicyLog.logDebug(e.getMessage());
            return false;
        }
        return result;
    }

}
