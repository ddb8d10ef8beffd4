/*
 * Holds a process-wide bit set of status flags and mirrors it into the global settings integrity
 * code whenever flags are added, removed or cleared.
 */
package com.lanretro.enterprise.mobile.security.common;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public final class StatusFlags {

    /**
     * Starts at 0 in each process and is not read back from settings.
     */
    private static int flags = 0;

    /**
     *
     * @return the System Status Flags with the Root Flag (0x100) Set
     */
    public static int getFlagsWithRoot() {
        if (CommonUtils.isRooted()) {
            // The root bit is ORed into the stored flags but not saved. It stays set and is
            // written with the next addFlag or removeFlag call, unless clearFlags resets it first.
            flags = flags | 0x100;
        }
        return flags;
    }

    /**
     * Adds the given flags and stores the result.
     *
     * @param componentFlags
     */
    public static void addFlag(int componentFlags) {
        flags = flags | componentFlags ;
        SettingsManager.getInstance().getGlobalSettings().setIntegrityCode(flags);
    }

    /**
     * Clears flags
     */
    public static void clearFlags() {
        flags = 0;
        SettingsManager.getInstance().getGlobalSettings().setIntegrityCode(flags);
    }

    /**
     * Removes the given flags and stores the result.
     *
     * @param componentFlags
     */
    public static void removeFlag(int componentFlags) {
        // Clears only the given bits; for example, flags 0x105 with 0x4 removed leave 0x101.
        flags = (flags & ~componentFlags);
        SettingsManager.getInstance().getGlobalSettings().setIntegrityCode(flags);
    }

}
