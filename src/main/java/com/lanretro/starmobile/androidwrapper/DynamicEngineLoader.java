/*
 * Loads a mobile security engine at run time from a directory of archives and returns its factory,
 * optionally with load telemetry. loadFactoryWithTelemetry picks an optimized dex directory, joins
 * the archives into a class path, and has an AndroidHangWorkaround build a class loader with a
 * chosen ClassLoaderFactory. createFactory then reflectively calls the entry point's static
 * getEngineFactory, and if that fails the load is retried once with the local dex class loader.
 * Failures are reported as MobileSecurityEngineException with code 3.
 */
package com.lanretro.starmobile.androidwrapper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class DynamicEngineLoader {

    /**
     * Pairs a loaded engine factory with the telemetry map of the class loader attempt that
     * produced it, keyed by EngineLoadTelemetryField values.
     */
    public static class FactoryTelemetryResult {
        private MobileSecurityEngineFactory factory;
        private Map telemetry;

        public FactoryTelemetryResult(MobileSecurityEngineFactory factory, Map telemetry) {
            this.factory = factory;
            this.telemetry = telemetry;
        }

        public MobileSecurityEngineFactory getEngineFactory() {
            return this.factory;
        }

        public Map getTelemetryData() {
            return this.telemetry;
        }
    }

    /**
     * Wraps any load failure with the engine directory path and code 3, keeping the original
     * exception as the cause.
     */
    private static MobileSecurityEngineException wrapLoadError(Throwable cause, File engineDir) {
        return new MobileSecurityEngineException("Error loading or creating engine from directory " + engineDir.getAbsolutePath(), cause, 3);
    }

    /**
     * Loads and initializes the entry point class through the given loader, then invokes its
     * static getEngineFactory(Context) with a null receiver and returns the result. Each
     * reflective or linkage failure is rethrown through wrapLoadError.
     */
    private static MobileSecurityEngineFactory createFactory(Context context, ClassLoader classLoader, File engineDir) throws MobileSecurityEngineException {
        MobileSecurityEngineFactory factory;
        try {
            Log.d("DynamicEngineLoader", "Loading external class: com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint");
            Class<?> entryPointClass = Class.forName("com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint", true, classLoader);
            Log.d("DynamicEngineLoader", "Getting method: getEngineFactory");
            Method method = entryPointClass.getMethod("getEngineFactory", Context.class);
            Log.d("DynamicEngineLoader", "Calling method");
            factory = (MobileSecurityEngineFactory) method.invoke(null, context);
            // Calling createScanner here means an exception from it is raised during the load, so
            // a MobileSecurityEngineException from it reaches the caller's fallback path.
            factory.createScanner();
            return factory;
        } catch (ClassNotFoundException e) {
            throw wrapLoadError(e, engineDir);
        } catch (SecurityException e2) {
            throw wrapLoadError(e2, engineDir);
        } catch (NoSuchMethodException e3) {
            throw wrapLoadError(e3, engineDir);
        } catch (IllegalArgumentException e4) {
            throw wrapLoadError(e4, engineDir);
        } catch (IllegalAccessException e5) {
            throw wrapLoadError(e5, engineDir);
        } catch (InvocationTargetException e6) {
            throw wrapLoadError(e6, engineDir);
        } catch (ClassCastException e7) {
            throw wrapLoadError(e7, engineDir);
        } catch (LinkageError e8) {
            throw wrapLoadError(e8, engineDir);
        }
    }

    /**
     * Joins the absolute paths of all accepted archives with File.pathSeparatorChar, in listFiles
     * order; for a.jar and b.zip in /e this gives /e/a.jar:/e/b.zip on Android. A directory that
     * is absent, is not a directory or holds no archives throws with code 3.
     */
    private static String buildClassPath(File engineDir) throws MobileSecurityEngineException {
        if (!engineDir.exists() || !engineDir.isDirectory()) {
            throw new MobileSecurityEngineException("Engine directory does not exist or is not a directory: " + engineDir.getAbsolutePath(), 3);
        }
        File[] archives = engineDir.listFiles(new ArchiveFileFilter());
        if (archives.length == 0) {
            throw new MobileSecurityEngineException("No valid JAR files found in engine directory: " + engineDir.getAbsolutePath(), 3);
        }
        StringBuffer classPath = new StringBuffer();
        for (File archive : archives) {
            if (classPath.length() > 0) {
                classPath.append(File.pathSeparatorChar);
            }
            classPath.append(archive.getAbsolutePath());
        }
        return classPath.toString();
    }

    /**
     * Tries optimizedDex, then optimizedDex1 through optimizedDex9 under parentDir. It returns the
     * first one that is either newly created or an existing directory whose contents were all
     * deleted. An existing plain file or an undeletable directory moves on to the next name, and
     * after ten misses an IOException is thrown.
     */
    private static File findOptimizedDexDir(File parentDir) throws IOException {
        int attempt = 0;
        do {
            File dir = new File(parentDir, "optimizedDex" + (attempt > 0 ? String.valueOf(attempt) : ""));
            if (dir.exists()) {
                if (!dir.isDirectory() || !deleteRecursively(dir)) {
                    // continue in a do-while jumps to the loop condition, so attempt is still
                    // incremented.
                    continue;
                }
            } else if (!dir.mkdir()) {
                Log.w("DynamicEngineLoader", "Failed to create directory: " + dir.getAbsolutePath());
                continue;
            }
            return dir;
        } while (++attempt < 10);
        throw new IOException("Unable to find usable optimizedDex directory in engine directory " + parentDir.getAbsolutePath());
    }

    /**
     * Deletes everything inside dir depth first but leaves dir itself, returning false at the
     * first entry that cannot be removed. An empty or unlistable dir counts as success.
     */
    private static boolean deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !deleteRecursively(child)) {
                    return false;
                }
                if (!child.delete()) {
                    Log.w("DynamicEngineLoader", "Failed to delete file: " + child.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the same load as loadFactoryWithTelemetry and discards the telemetry.
     */
    public static MobileSecurityEngineFactory loadFactory(File engineDir, Context context) throws MobileSecurityEngineException {
        return loadFactoryWithTelemetry(engineDir, context).getEngineFactory();
    }

    public static FactoryTelemetryResult loadFactoryWithTelemetry(File engineDir, Context context) throws MobileSecurityEngineException {
        ClassLoaderFactory fallbackFactory;
        Log.d("DynamicEngineLoader", "Loading mobile security engine from directory: " + engineDir);
        try {
            // Engines on external storage get their optimized dex directory under the app's files directory
            File optimizedDexDir = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !engineDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) ? findOptimizedDexDir(engineDir) : findOptimizedDexDir(context.getFilesDir());
            String classPath = buildClassPath(engineDir);
            Log.d("DynamicEngineLoader", "Creating class loader with classpath: " + classPath);
            AndroidHangWorkaround androidHangWorkaround = new AndroidHangWorkaround(context, classPath, optimizedDexDir.getAbsolutePath(), null, context.getClassLoader(), "com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint");
            ClassLoaderFactory primaryFactory;
            // Honeycomb starts with the local dex class loader; every other version starts with
            // the platform one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
                Log.d("DynamicEngineLoader", "Using local dex class loader");
                primaryFactory = new LocalDexClassLoaderFactory();
            } else {
                Log.d("DynamicEngineLoader", "Using built-in dex class loader");
                primaryFactory = new DexClassLoaderFactory();
            }
            LoadResult loadResult = androidHangWorkaround.loadClassLoader(primaryFactory);
            try {
                return new FactoryTelemetryResult(createFactory(context, loadResult.getClassLoader(), engineDir), loadResult.getTelemetry());
            } catch (MobileSecurityEngineException e) {
                // After any engine creation failure, the load is retried once with the local dex
                // class loader through the same AndroidHangWorkaround, unless that loader was
                // already the primary. An exception from the retry propagates as it is.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
                    Log.d("DynamicEngineLoader", "Already tried local dex class loader, nothing to fall back to");
                    fallbackFactory = null;
                } else {
                    Log.d("DynamicEngineLoader", "Falling back to local dex class loader");
                    fallbackFactory = new LocalDexClassLoaderFactory();
                }
                if (fallbackFactory != null) {
                    LoadResult fallbackResult = androidHangWorkaround.loadClassLoader(fallbackFactory);
                    return new FactoryTelemetryResult(createFactory(context, fallbackResult.getClassLoader(), engineDir), fallbackResult.getTelemetry());
                }
                // With nothing to fall back to, the primary loader's failure is rethrown.
                throw e;
            }
        } catch (IOException e2) {
            // An IOException, such as findOptimizedDexDir finding no usable directory, is wrapped
            // with code 3.
            throw new MobileSecurityEngineException(e2, 3);
        }
    }
}
