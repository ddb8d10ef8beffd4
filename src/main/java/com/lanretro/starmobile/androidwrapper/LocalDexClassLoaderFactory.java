/*
 * Creates a LocalDexClassLoader from the same four arguments; it is used first on Honeycomb and as
 * the fallback on every other version.
 */
package com.lanretro.starmobile.androidwrapper;

final class LocalDexClassLoaderFactory implements ClassLoaderFactory {
    @Override // com.lanretro.starmobile.androidwrapper.ClassLoaderFactory
    public final ClassLoader createClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        return new LocalDexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
