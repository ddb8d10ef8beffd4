/*
 * Abstracts class loader construction so the loader type can be chosen for each load attempt.
 */
package com.lanretro.starmobile.androidwrapper;

interface ClassLoaderFactory {
    ClassLoader createClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent);
}
