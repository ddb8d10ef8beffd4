/*
 * Loads engine classes and resources straight from the entries of zip archives named on a path,
 * instead of through the platform's dex loader. It keeps the standard delegation order, in which
 * the parent is asked first. findClass and getResourceAsStream both go through readEntry, which
 * opens each archive in path order and returns the first matching entry's bytes.
 */
package com.lanretro.starmobile.androidwrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class loader that reads the engine archives itself instead of through the platform's dex loader:
 * classes and resources come from the archives on the path, after the parent. In a host without a
 * dex runtime (the JVM under Robolectric) the archives hold JVM class files.
 */
final class LocalDexClassLoader extends ClassLoader {
    private final String[] archives;

    LocalDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(parent);
        // A path such as "engine.jar:extra.jar" on a ':' separator platform gives two archives,
        // searched in that order.
        this.archives = dexPath.split(File.pathSeparator);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readEntry(name.replace('.', '/') + ".class");
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // The parent wins for a resource that exists in both places; the archives are read only
        // when the parent has none or there is no parent.
        InputStream in = getParent() != null ? getParent().getResourceAsStream(name) : null;
        if (in == null) {
            byte[] bytes = readEntry(name);
            if (bytes != null) {
                in = new ByteArrayInputStream(bytes);
            }
        }
        return in;
    }

    // Archives are read afresh each time: an update may replace them at the same path
    private byte[] readEntry(String name) {
        for (String archive : archives) {
            try (ZipFile zip = new ZipFile(archive)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = zip.getInputStream(entry)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    return bytes.toByteArray();
                }
            } catch (IOException e) {
                // not a readable archive: try the next one
            }
        }
        return null;
    }
}
