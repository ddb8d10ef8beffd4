/*
 * One named Setting and its Item children. parse fills in the name and items from the pull parser,
 * and apply stores them as preferences under the setting name. A setting named BWListSettings, in
 * any case, is loaded or unloaded through DefinitionLoader and keeps the black/white list enabled
 * flag in step. Any other setting has its items converted by type and written in one putAll.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.content.Context;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.definitions.DefinitionLoader;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PolicySetting {

    private String settingName;
    private ArrayList<PolicyItem> items = new ArrayList<PolicyItem>();

    public final boolean apply(final Context context) {
        PolicyLog.logNoticeIfEnabled(context, 6, 6002, "", StringResources.getFormattedString(context, R.string.policy_setting_item_detail, settingName, items.size()));

        // BWListSettings allows at most one item. Its value is loaded into DefinitionLoader
        // regardless of the item type; zero items unloads the list.
        if ("BWListSettings".equalsIgnoreCase(settingName)) {
            if (items.size() > 1) {
                PolicyLog.logNoticeIfEnabled(context, 6, 6002, "", context.getString(R.string.policy_load_def_dup));
                return false;
            }

            // Captured before loading or unloading, so the flag can be written back when that
            // fails.
            boolean lastFlag = SettingsManager.getInstance().getBlackWhiteList().getEnabled();

            if (items.size() <= 0) {
                // The unload runs only when the list was enabled. When it was already off, only
                // the preference is set to false.
                if (lastFlag && !DefinitionLoader.unloadDefinitions(context)) {
                    SettingsManager.getInstance().getBlackWhiteList().setEnabled(lastFlag);
                    return false;
                } else {
                    PreferenceUtils.putBoolean(context, settingName, "Enabled", false);
                }
            } else {

                // The single item's value is used whatever its type, so a base64string item
                // contributes its element text. A null or empty value fails.
                String value = items.get(0).value;
                if (TextUtils.isEmpty(value)) {
                    PolicyLog.logNoticeIfEnabled(context, 6, 6002, "", context.getString(R.string.policy_parse_def_fail));
                    return false;
                }
                if (!DefinitionLoader.loadDefinitions(context, value)) {
                    SettingsManager.getInstance().getBlackWhiteList().setEnabled(lastFlag);
                    return false;
                }
                PreferenceUtils.putBoolean(context, settingName, "Enabled", true);
            }
        } else if (items.size() <= 0) {
            return true;
        } else {
            Map<String, Object> values = new HashMap<String, Object>();
            // Types match case-insensitively. bool is true only for "true" in any case, and int
            // goes through parseInt, which throws NumberFormatException out of apply on bad text.
            // Any other or missing type, base64string included, is skipped. A repeated name keeps
            // the later value. For example, (a, "TRUE", bool), (b, "12", int) and (c, "x",
            // base64string) give {a=true, b=12}.
            for (PolicyItem item : items) {
                String name = item.name;
                Object value = null;
                if ("bool".equalsIgnoreCase(item.type)) {
                    value = Boolean.parseBoolean(item.value);
                } else if ("int".equalsIgnoreCase(item.type)) {
                    value = Integer.parseInt(item.value);
                } else if ("string".equalsIgnoreCase(item.type)) {
                    value = item.value;
                } else {
                    continue;
                }
                values.put(name, value);
            }

            // Called even when every item was skipped, with an empty map.
            PreferenceUtils.putAll(context, settingName, values);
        }

        return true;
    }

    /**
     * Attributes are read from the current event, so the parser must sit on the Setting start tag.
     * A missing name attribute leaves settingName null.
     */
    public final boolean parse(XmlPullParser parser) {
        for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equalsIgnoreCase("name")) {
                this.settingName = attributeValue;
            }
        }

        try {
            int eventType = parser.next();
            // Read until the closing Setting tag, skipping text between tags
            while (((eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) && !"Setting"
                        .equalsIgnoreCase(parser.getName())) || eventType == XmlPullParser.TEXT) {
                // Item start tags are collected at any depth before the closing Setting tag, and
                // tags with other names are passed over. The loop also ends on END_DOCUMENT.
                if (eventType == XmlPullParser.START_TAG) {
                    if ("Item".equalsIgnoreCase(parser.getName())) {
                        PolicyItem item = new PolicyItem();
                        for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(i);

                            if (attributeName.equalsIgnoreCase("name")) {
                                item.name = attributeValue;
                            }

                            if (attributeName.equalsIgnoreCase("value")) {
                                item.value = attributeValue;
                            }

                            if (attributeName.equalsIgnoreCase("type")) {
                                item.type = attributeValue;
                            }
                        }
                        if ("base64string".equalsIgnoreCase(item.type)) {
                            // nextText replaces any value attribute with the element text and
                            // leaves the parser on the Item end tag, so the following next() moves
                            // past the item. It throws XmlPullParserException if the element holds
                            // child tags.
                            item.value = parser.nextText();
                        }
                        items.add(item);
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

        // Returns false only when the parser throws.
        return true;
    }

}
