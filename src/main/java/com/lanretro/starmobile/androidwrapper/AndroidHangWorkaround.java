/*
 * Creates the engine's class loader on a daemon thread and waits for it in rounds of
 * HANG_TIMEOUT_MS. A round that ends with no loader while the thread still runs counts as a hang.
 * Child processes of this process are then looked up and handed to ClassLoaderHandoff to kill. If
 * that yields no loader, the thread is abandoned and a fresh one is started on the same handoff.
 * After MAX_ABANDONED_THREADS abandoned threads, LoadResult carries a null loader along with the
 * hang and abandon counts and the elapsed time.
 */
package com.lanretro.starmobile.androidwrapper;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the engine's class loader on a background thread. Opening an archive can hang in the
 * platform's dex optimizer; when the loader has not arrived in time, the hung child processes are
 * killed, the thread is abandoned and a new one tries again.
 */
final class AndroidHangWorkaround {
    /**
     * Length of each join before the thread is checked; a thread still running after it counts as
     * one hang.
     */
    private static final long HANG_TIMEOUT_MS = 20000;
    /**
     * With 3, at most three threads are started in all: the third abandonment ends the loop and
     * leaves the loader null.
     */
    private static final int MAX_ABANDONED_THREADS = 3;

    final String dexPath;
    final String optimizedDirectory;
    final String librarySearchPath;
    final ClassLoader parentClassLoader;
    final String preloadClassName;

    /**
     * The fields are read by PreloadTask, which is given this instance in startPreload.
     */
    AndroidHangWorkaround(Context context, String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parentClassLoader, String preloadClassName) {
        this.dexPath = dexPath;
        this.optimizedDirectory = optimizedDirectory;
        this.librarySearchPath = librarySearchPath;
        this.parentClassLoader = parentClassLoader;
        this.preloadClassName = preloadClassName;
    }

    /** The loader is null when the background thread ended without one or every attempt hung. */
    final LoadResult loadClassLoader(ClassLoaderFactory classLoaderFactory) {
        ElapsedTimer timer = new ElapsedTimer();
        ClassLoaderHandoff handoff = new ClassLoaderHandoff();
        int hangs = 0;
        int abandoned = 0;
        Thread thread = startPreload(classLoaderFactory, handoff);
        ClassLoader classLoader = null;
        try {
            while (true) {
                thread.join(HANG_TIMEOUT_MS);
                // The join has already done the waiting, so the handoff is only polled here, with
                // a zero wait.
                classLoader = handoff.awaitClassLoader(0);
                // A thread that ended without handing over a loader also ends the loop, and the
                // result then holds null.
                if (classLoader != null || !thread.isAlive()) {
                    break;
                }
                hangs++;
                List hung = findChildProcesses();
                // With no child process there is nothing to kill, so the same thread is joined for
                // another full timeout and the hang count keeps rising.
                if (hung.isEmpty()) {
                    continue;
                }
                // The kill can still produce a loader, in which case the current thread is kept.
                classLoader = handoff.killHungProcesses(hung);
                if (classLoader != null) {
                    break;
                }
                abandoned++;
                if (abandoned >= MAX_ABANDONED_THREADS) {
                    break;
                }
                // The abandoned thread is left running; because every thread shares one handoff,
                // the next round's poll can return a loader from either of them.
                thread = startPreload(classLoaderFactory, handoff);
            }
        } catch (InterruptedException e) {
            // The loop ends here and the result still reports the counts and whatever loader was
            // assigned before the interrupt.
            Log.w("DynamicEngineLoader", "Interrupted while waiting for the class loader");
        }
        return new LoadResult(classLoader, hangs, abandoned, timer.elapsedMillis());
    }

    private Thread startPreload(ClassLoaderFactory classLoaderFactory, ClassLoaderHandoff handoff) {
        Thread thread = new Thread(new PreloadTask(this, classLoaderFactory, handoff), "EnginePreload");
        // Because the thread is a daemon, an abandoned hung thread does not keep the process
        // alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Child processes of this one (the dex optimizer runs as one), read from /proc/<pid>/stat
    private static List findChildProcesses() {
        List<Integer> children = new ArrayList<Integer>();
        File[] procs = new File("/proc").listFiles();
        if (procs == null) {
            return children;
        }
        int self = Process.myPid();
        for (File proc : procs) {
            if (!proc.getName().matches("\\d+")) {
                continue;
            }
            byte[] buffer = new byte[512];
            try (FileInputStream in = new FileInputStream(new File(proc, "stat"))) {
                // One read of at most 512 bytes is enough to reach the parent pid; an empty read
                // returning -1 is clamped to 0.
                String stat = new String(buffer, 0, Math.max(in.read(buffer), 0), "US-ASCII");
                String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                if (Integer.parseInt(fields[1]) == self) {
                    children.add(Integer.valueOf(proc.getName()));
                }
            } catch (IOException | RuntimeException e) {
                // the process ended meanwhile
            }
        }
        return children;
    }
}
