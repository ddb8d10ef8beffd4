package com.lanretro.smrs.collector;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter class. Used to select files ending with .cltcfg.
 *
 */
final class ConfigFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(final File dir, final String name) {
        // matches must cover the whole name: no whitespace, and at least one character before
        // ".cltcfg". So "a.b.cltcfg" passes, while ".cltcfg" and "my file.cltcfg" do not.
        return name.matches("\\S+\\.cltcfg");
    }
}
