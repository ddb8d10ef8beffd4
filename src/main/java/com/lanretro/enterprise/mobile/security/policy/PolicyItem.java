/*
 * Holds one Item's name, value and type strings for PolicySetting.
 */
package com.lanretro.enterprise.mobile.security.policy;

final class PolicyItem {

    String name;
    String value;
    String type;
}
