/*
 * Passes a class loader from a background loading thread to a waiting caller, or lets the caller
 * kill hung processes instead. publishClassLoader stores the loader and releases a permit that
 * awaitClassLoader waits on. killHungProcesses, under the same lock, either returns a loader that
 * is already stored or sets a flag that makes later publishes be dropped until resetKillFlag
 * clears it.
 */
package com.lanretro.starmobile.androidwrapper;

import android.os.Process;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class ClassLoaderHandoff {
    private AtomicReference classLoaderRef = new AtomicReference(null);
    private Semaphore loaderReady = new Semaphore(0);
    private Object lock = new Object();
    private boolean killInProgress = false;

    ClassLoaderHandoff() {
    }

    final ClassLoader awaitClassLoader(long timeoutMillis) throws InterruptedException {
        ClassLoader classLoader = (ClassLoader) this.classLoaderRef.get();
        if (classLoader == null) {
            // The permit is released again right away, so every later waiter also passes without
            // blocking.
            if (this.loaderReady.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
                this.loaderReady.release();
                return (ClassLoader) this.classLoaderRef.get();
            }
            return null;
        }
        return classLoader;
    }

    // Kills the given processes unless a class loader arrived in the meantime; later results are then ignored
    final ClassLoader killHungProcesses(List processIds) {
        ClassLoader classLoader;
        synchronized (this.lock) {
            classLoader = (ClassLoader) this.classLoaderRef.get();
            if (classLoader != null) {
                Log.d("DynamicEngineLoader", "Got a classLoader at the last second, was about to kill process " + processIds.get(0));
            } else {
                // The flag is set under the lock, so a publish racing with the kill is either seen
                // by the check above or dropped by publishClassLoader.
                this.killInProgress = true;
                for (Integer pid : (List<Integer>) processIds) {
                    Log.d("DynamicEngineLoader", "Killing hung process " + pid);
                    Process.killProcess(pid.intValue());
                }
            }
        }
        return classLoader;
    }

    final void resetKillFlag() {
        synchronized (this.lock) {
            this.killInProgress = false;
        }
    }

    final void publishClassLoader(ClassLoader classLoader) {
        synchronized (this.lock) {
            if (!this.killInProgress) {
                this.classLoaderRef.set(classLoader);
                this.loaderReady.release();
            }
        }
    }
}
