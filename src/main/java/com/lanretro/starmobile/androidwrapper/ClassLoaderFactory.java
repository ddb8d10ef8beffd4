package com.lanretro.starmobile.androidwrapper;

interface ClassLoaderFactory {
    ClassLoader createClassLoader(String str, String str2, String str3, ClassLoader classLoader);
}
