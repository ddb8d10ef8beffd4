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

    public static class FactoryTelemetryResult {
        private MobileSecurityEngineFactory factory;
        private Map telemetry;

        public FactoryTelemetryResult(MobileSecurityEngineFactory mobileSecurityEngineFactory, Map map) {
            this.factory = mobileSecurityEngineFactory;
            this.telemetry = map;
        }

        public MobileSecurityEngineFactory getEngineFactory() {
            return this.factory;
        }

        public Map getTelemetryData() {
            return this.telemetry;
        }
    }

    private static MobileSecurityEngineException wrapLoadError(Throwable th, File file) {
        return new MobileSecurityEngineException("Error loading or creating engine from directory " + file.getAbsolutePath(), th, 3);
    }

    private static MobileSecurityEngineFactory createFactory(Context context, ClassLoader classLoader, File file) throws MobileSecurityEngineException {
        MobileSecurityEngineFactory mobileSecurityEngineFactory;
        try {
            Log.d("DynamicEngineLoader", "Loading external class: com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint");
            Class<?> cls = Class.forName("com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint", true, classLoader);
            Log.d("DynamicEngineLoader", "Getting method: getEngineFactory");
            Method method = cls.getMethod("getEngineFactory", Context.class);
            Log.d("DynamicEngineLoader", "Calling method");
            mobileSecurityEngineFactory = (MobileSecurityEngineFactory) method.invoke(null, context);
            mobileSecurityEngineFactory.createScanner();
            return mobileSecurityEngineFactory;
        } catch (ClassNotFoundException e) {
            throw wrapLoadError(e, file);
        } catch (SecurityException e2) {
            throw wrapLoadError(e2, file);
        } catch (NoSuchMethodException e3) {
            throw wrapLoadError(e3, file);
        } catch (IllegalArgumentException e4) {
            throw wrapLoadError(e4, file);
        } catch (IllegalAccessException e5) {
            throw wrapLoadError(e5, file);
        } catch (InvocationTargetException e6) {
            throw wrapLoadError(e6, file);
        } catch (ClassCastException e7) {
            throw wrapLoadError(e7, file);
        } catch (LinkageError e8) {
            throw wrapLoadError(e8, file);
        }
    }

    private static String buildClassPath(File file) throws MobileSecurityEngineException {
        if (!file.exists() || !file.isDirectory()) {
            throw new MobileSecurityEngineException("Engine directory does not exist or is not a directory: " + file.getAbsolutePath(), 3);
        }
        File[] listFiles = file.listFiles(new ArchiveFileFilter());
        if (listFiles.length == 0) {
            throw new MobileSecurityEngineException("No valid JAR files found in engine directory: " + file.getAbsolutePath(), 3);
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (File file2 : listFiles) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(File.pathSeparatorChar);
            }
            stringBuffer.append(file2.getAbsolutePath());
        }
        return stringBuffer.toString();
    }

    private static File findOptimizedDexDir(File file) throws IOException {
        int i = 0;
        do {
            File file2 = new File(file, "optimizedDex" + (i > 0 ? String.valueOf(i) : ""));
            if (file2.exists()) {
                if (!file2.isDirectory() || !deleteRecursively(file2)) {
                    continue;
                }
            } else if (!file2.mkdir()) {
                Log.w("DynamicEngineLoader", "Failed to create directory: " + file2.getAbsolutePath());
                continue;
            }
            return file2;
        } while (++i < 10);
        throw new IOException("Unable to find usable optimizedDex directory in engine directory " + file.getAbsolutePath());
    }

    private static boolean deleteRecursively(File file) {
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File file2 : listFiles) {
                if (file2.isDirectory() && !deleteRecursively(file2)) {
                    return false;
                }
                if (!file2.delete()) {
                    Log.w("DynamicEngineLoader", "Failed to delete file: " + file2.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    public static MobileSecurityEngineFactory loadFactory(File file, Context context) throws MobileSecurityEngineException {
        return loadFactoryWithTelemetry(file, context).getEngineFactory();
    }

    public static FactoryTelemetryResult loadFactoryWithTelemetry(File file, Context context) throws MobileSecurityEngineException {
        ClassLoaderFactory classLoaderFactory;
        Log.d("DynamicEngineLoader", "Loading mobile security engine from directory: " + file);
        try {
            // Engines on external storage get their optimized dex directory under the app's files directory
            File findOptimizedDexDir = (Build.VERSION.SDK_INT < 16 || !file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) ? findOptimizedDexDir(file) : findOptimizedDexDir(context.getFilesDir());
            String buildClassPath = buildClassPath(file);
            Log.d("DynamicEngineLoader", "Creating class loader with classpath: " + buildClassPath);
            AndroidHangWorkaround androidHangWorkaround = new AndroidHangWorkaround(context, buildClassPath, findOptimizedDexDir.getAbsolutePath(), null, context.getClassLoader(), "com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint");
            ClassLoaderFactory primaryFactory;
            if (Build.VERSION.SDK_INT == 11) {
                Log.d("DynamicEngineLoader", "Using local dex class loader");
                primaryFactory = new LocalDexClassLoaderFactory();
            } else {
                Log.d("DynamicEngineLoader", "Using built-in dex class loader");
                primaryFactory = new DexClassLoaderFactory();
            }
            LoadResult loadResult = androidHangWorkaround.loadClassLoader(primaryFactory);
            try {
                return new FactoryTelemetryResult(createFactory(context, loadResult.getClassLoader(), file), loadResult.getTelemetry());
            } catch (MobileSecurityEngineException e) {
                if (Build.VERSION.SDK_INT == 11) {
                    Log.d("DynamicEngineLoader", "Already tried local dex class loader, nothing to fall back to");
                    classLoaderFactory = null;
                } else {
                    Log.d("DynamicEngineLoader", "Falling back to local dex class loader");
                    classLoaderFactory = new LocalDexClassLoaderFactory();
                }
                if (classLoaderFactory != null) {
                    LoadResult fallbackResult = androidHangWorkaround.loadClassLoader(classLoaderFactory);
                    return new FactoryTelemetryResult(createFactory(context, fallbackResult.getClassLoader(), file), fallbackResult.getTelemetry());
                }
                throw e;
            }
        } catch (IOException e2) {
            throw new MobileSecurityEngineException(e2, 3);
        }
    }
}
