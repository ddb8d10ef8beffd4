/*
 * Creates one object per preference store for the whole application and keeps them, built from its
 * application context. The constructor registers every store in a linked map in a fixed order and
 * keeps typed references for the stores that have getters. start and stop walk that map in the
 * same order, either to apply the configuration or to return to defaults. initialize must run
 * before getInstance, which otherwise returns null.
 */
package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SettingsManager
 * <p>
 * Holds the one instance of each preference store of the agent.
 */
public class SettingsManager {
    /**
     * Set only by initialize, and read and written only under the class lock.
     */
    private static SettingsManager instance;
    /**
     * The application context the stores were built with; initialize compares it to decide whether
     * to build a new set.
     */
    private final Context context;
    /**
     * Every store keyed by its class name, in the order start and stop visit them.
     */
    private final Map<String, PreferenceStore> modules = new LinkedHashMap<String, PreferenceStore>();
    private final AgentStatus globalSettings;
    private final SmsAntiTheft smsAntiTheft;
    private final SmsCommand smsCommand;
    private final C2dmRegistration c2dmRegistration;
    private final LiveUpdateStatus updateSettings;
    private final MalwareSettings malwareSettings;
    private final MalwarePreferences malwarePreferences;
    private final BlackWhiteList blackWhiteList;
    private final WebProtectionSettings webProtectionSettings;
    private final CommunicationSettings communicationSettings;
    private final UpgradeSettings upgradeSettings;

    /**
     * The order of registration here is the order in which start and stop visit the stores.
     * DataSettings gets no field and no getter, so it is reached only through getModule with its
     * class name.
     */
    private SettingsManager(Context context) {
        this.context = context;
        globalSettings = add(new AgentStatus(context));
        smsAntiTheft = add(new SmsAntiTheft(context));
        smsCommand = add(new SmsCommand(context));
        c2dmRegistration = add(new C2dmRegistration(context));
        updateSettings = add(new LiveUpdateStatus(context));
        malwareSettings = add(new MalwareSettings(context));
        malwarePreferences = add(new MalwarePreferences(context));
        blackWhiteList = add(new BlackWhiteList(context));
        webProtectionSettings = add(new WebProtectionSettings(context));
        communicationSettings = add(new CommunicationSettings(context));
        upgradeSettings = add(new UpgradeSettings(context));
        add(new DataSettings(context));
    }

    /**
     * Keys each store by its runtime class name, so adding two stores of one class would keep only
     * the second, in the first one's position in the map.
     */
    private <T extends PreferenceStore> T add(T store) {
        modules.put(store.getClass().getName(), store);
        return store;
    }

    /**
     * initialize
     * <p>
     * Creates the stores for the application of the given context. Calling it
     * again for the same application keeps the existing instance.
     * 
     * @param context - any context of the application
     * @return the settings manager
     */
    public static synchronized SettingsManager initialize(Context context) {
        // Using the application context keeps a passed activity or service from being held by the
        // singleton; the passed context is used only when it has no application context.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A different application context replaces the whole instance and all its stores; the same
        // one returns the existing instance unchanged.
        if (instance == null || instance.context != appContext) {
            instance = new SettingsManager(appContext);
        }
        return instance;
    }

    /**
     * getInstance
     * 
     * @return the instance made by initialize
     */
    public static synchronized SettingsManager getInstance() {
        return instance;
    }

    /**
     * getModule
     * 
     * @param className - the class name of a store
     * @return the store of that class, or null
     */
    public final PreferenceStore getModule(String className) {
        // The key is the fully qualified name that Class.getName gives; an unknown name returns
        // null.
        return modules.get(className);
    }

    /**
     * start
     * <p>
     * Applies the current configuration to every store.
     */
    public final void start() {
        for (PreferenceStore store : modules.values()) {
            store.applyConfig();
        }
    }

    /**
     * stop
     * <p>
     * Resets every store to its defaults while still enrolled, then leaves
     * the enrolled state.
     */
    public final void stop() {
        for (PreferenceStore store : modules.values()) {
            store.resetDefaults();
        }
        // globalSettings is itself in the map, so it has already been reset with the others by
        // this point.
        globalSettings.setEnrollment(false);
    }

    public final AgentStatus getGlobalSettings() {
        return globalSettings;
    }

    public final SmsAntiTheft getSmsAntiTheft() {
        return smsAntiTheft;
    }

    public final SmsCommand getSmsCommand() {
        return smsCommand;
    }

    public final C2dmRegistration getC2dmRegistration() {
        return c2dmRegistration;
    }

    public final LiveUpdateStatus getUpdateSettings() {
        return updateSettings;
    }

    public final MalwareSettings getThreatSettings() {
        return malwareSettings;
    }

    public final MalwarePreferences getMalwarePreferences() {
        return malwarePreferences;
    }

    public final BlackWhiteList getBlackWhiteList() {
        return blackWhiteList;
    }

    public final WebProtectionSettings getWebProtectionSettings() {
        return webProtectionSettings;
    }

    public final CommunicationSettings getCommunicationSettings() {
        return communicationSettings;
    }

    public final UpgradeSettings getUpgradeSettings() {
        return upgradeSettings;
    }
}
