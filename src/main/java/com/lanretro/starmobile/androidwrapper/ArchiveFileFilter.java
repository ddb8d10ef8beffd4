/*
 * Accepts readable regular files named .jar, .apk or .zip, used to collect engine archives.
 */
package com.lanretro.starmobile.androidwrapper;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

final class ArchiveFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        if (!file.isDirectory() && file.canRead()) {
            // A fixed locale keeps the case folding of names independent of the device locale.
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            return name.endsWith(".jar") || name.endsWith(".apk") || name.endsWith(".zip");
        }
        return false;
    }
}
