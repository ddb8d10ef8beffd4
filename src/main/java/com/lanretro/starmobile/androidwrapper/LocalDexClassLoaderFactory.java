package com.lanretro.starmobile.androidwrapper;

final class LocalDexClassLoaderFactory implements ClassLoaderFactory {
    @Override // com.lanretro.starmobile.androidwrapper.ClassLoaderFactory
    public final ClassLoader createClassLoader(String str, String str2, String str3, ClassLoader classLoader) {
        return new LocalDexClassLoader(str, str2, str3, classLoader);
    }
}
