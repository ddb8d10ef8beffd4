package com.lanretro.starmobile.androidwrapper;

import dalvik.system.DexClassLoader;

final class DexClassLoaderFactory implements ClassLoaderFactory {
    @Override // com.lanretro.starmobile.androidwrapper.ClassLoaderFactory
    public final ClassLoader createClassLoader(String str, String str2, String str3, ClassLoader classLoader) {
        return new DexClassLoader(str, str2, str3, classLoader);
    }
}
