/*
 * Builds a class loader from the AndroidHangWorkaround's settings, loads its preload class, and
 * hands the loader to a ClassLoaderHandoff.
 */
package com.lanretro.starmobile.androidwrapper;

import android.util.Log;

final class PreloadTask implements Runnable {
    final AndroidHangWorkaround workaround;
    private ClassLoaderFactory loaderFactory;
    private ClassLoaderHandoff handoff;

    public PreloadTask(AndroidHangWorkaround androidHangWorkaround, ClassLoaderFactory classLoaderFactory, ClassLoaderHandoff classLoaderHandoff) {
        this.workaround = androidHangWorkaround;
        this.loaderFactory = classLoaderFactory;
        this.handoff = classLoaderHandoff;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // Clearing the flag first lets this attempt publish even if an earlier attempt was
            // killed.
            this.handoff.resetKillFlag();
            ClassLoader classLoader = this.loaderFactory.createClassLoader(this.workaround.dexPath, this.workaround.optimizedDirectory, this.workaround.librarySearchPath, this.workaround.parentClassLoader);
            try {
                // Loading with initialization forces the preload class's static initializers to
                // run on this thread. A missing class is only logged, and the loader is still
                // published.
                Class.forName(this.workaround.preloadClassName, true, classLoader);
            } catch (ClassNotFoundException e) {
                Log.d("DynamicEngineLoader", "Exception preloading class " + this.workaround.preloadClassName + ": " + e.toString());
            }
            this.handoff.publishClassLoader(classLoader);
        } catch (RuntimeException e2) {
            Log.e("DynamicEngineLoader", "Background thread terminating with unexpected exception", e2);
        }
    }
}
