/*
 * Reads policy XML with a pull parser, records the serial number and guid from the Policy element,
 * and hands the ClientPolicy element to PolicyGroup to parse and apply. Success needs the client
 * policy to both parse and apply and a serial number to be present. For updates that are not
 * local, a non-empty resource ID must also match the current account key. On success the serial
 * number and guid are saved, and a policy-update broadcast carries the resource ID and local flag.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of policies.
 * 
 */
public final class PolicyParser {

    /**
     * Parses the given policy and broadcasts a policy update if the policy is
     * parsed and applied successfully.
     * 
     * @param context
     *            The specified context.
     * @param policyData
     *            The given policy data.
     * @param resourceID
     *            The resource ID sent with the policy update broadcast.
     * @param isLocal
     *            Whether the policy update is a local one.
     * @return If the given data is parsed successfully, return true. Otherwise,
     *         return false.
     */
    public static boolean parsePolicy(final Context context, final InputStream policyData,
            final String resourceID, final boolean isLocal) {
        // A null stream counts as failure and nothing is logged.
        if (policyData == null) {
            return false;
        }

        boolean isParsed = false;
        try {
            // Start to parse the policy here
            PolicyLog.logDebug("Start policy paser");
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser xmlPullParser = factory.newPullParser();
            // The encoding is fixed to UTF-8 instead of being detected from the document.
            xmlPullParser.setInput(policyData, "UTF-8");
            isParsed = parsePolicyEvents(context, xmlPullParser, resourceID, isLocal);
        } catch (XmlPullParserException e) {
            // parsePolicyEvents catches its own parser and I/O errors, so only failures from
            // setting up the parser reach this point.
            PolicyLog.logDebugError(e.getMessage(), e);
        }
        return isParsed;
    }

    private static boolean parsePolicyEvents(final Context context, final XmlPullParser xmlParser,
            final String resourceID, final boolean isLocal) {
        boolean isParsed = false;
        String guid = null;
        String policySN = null;
        PolicyGroup clientPolicy = null;
        try {
            int eventType = xmlParser.getEventType();
            eventLoop:
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = xmlParser.getName();
                    if ("Policy".equalsIgnoreCase(name)) {
                        // Attributes are looked up without a namespace; a missing attribute gives
                        // null.
                        policySN = xmlParser.getAttributeValue("",
                                "policyid");
                        guid = xmlParser.getAttributeValue("", "guid");
                    }
                    else if ("ClientPolicy".equalsIgnoreCase(name))
                    {
                        clientPolicy = new PolicyGroup();
                        // PolicyGroup.parse reads through the same parser. The loop stops right
                        // after ClientPolicy, so the Policy element must come before it for its
                        // attributes to be read.
                        isParsed = clientPolicy.parse(xmlParser);
                        if(!isLocal) {
                            // The account check comes after parsing and before applying, so a
                            // policy for another account is parsed but not applied, and the method
                            // returns without logging.
                            if(!TextUtils.isEmpty(resourceID) && !CommonUtils.isCurrentAccountKey(resourceID)) {
                                return false;
                            }
                        }
                        if(isParsed) {
                            isParsed = clientPolicy.applyAll(context);
                        }
                        // Parsing stops after the client policy
                        break eventLoop;
                    }
                    break;
                default:
                    break;
                }
                // Get next type
                eventType = xmlParser.next();
            }

            // Repeated for documents with no ClientPolicy element, where the check inside the loop
            // never ran.
            if(!isLocal) {
                if(!TextUtils.isEmpty(resourceID) && !CommonUtils.isCurrentAccountKey(resourceID)) {
                    return false;
                }
            }
            // A missing or empty policyid turns an otherwise applied policy into a failure, and
            // then nothing is saved or broadcast.
            if(isParsed && !TextUtils.isEmpty(policySN)) {
                CommonUtils.saveSerialNumber(policySN);
                CommonUtils.saveGuid(guid);
                Intent intent = new Intent();
                intent.setAction("com.lanretro.enterprise.mobile.security.policyupdate");
                // Listeners read the resource ID and the local flag from the ResourceID and Local
                // extras.
                intent.putExtra("ResourceID", resourceID);
                intent.putExtra("Local", isLocal);
                context.sendBroadcast(intent);
                PolicyLog.logNoticeIfEnabled(context,
                                             6,
                                             6002, "",
                                             StringResources.getFormattedString(context, R.string.policy_parse_success, guid,
                                             policySN));
            } else {
                isParsed = false;
            }
        } catch (XmlPullParserException e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } catch (IOException e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        }

        // After a success two notices are logged: the formatted one with guid and serial number
        // above, and this plain one.
        if(isParsed) {
            PolicyLog.logNoticeIfEnabled(context, 6, 6002,
                    "", context.getString(R.string.policy_parse_success));
        } else {
            PolicyLog.logNoticeIfEnabled(context, 6, 6002,
                    "", context.getString(R.string.policy_parse_fail));
        }
        return isParsed;
    }
}
