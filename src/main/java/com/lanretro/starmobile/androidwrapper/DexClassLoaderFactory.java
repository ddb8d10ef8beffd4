/*
 * Creates the platform DexClassLoader, passing the dex path, optimized output directory, native
 * library path and parent loader through unchanged.
 */
package com.lanretro.starmobile.androidwrapper;

import dalvik.system.DexClassLoader;

final class DexClassLoaderFactory implements ClassLoaderFactory {
    @Override // com.lanretro.starmobile.androidwrapper.ClassLoaderFactory
    public final ClassLoader createClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        return new DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
