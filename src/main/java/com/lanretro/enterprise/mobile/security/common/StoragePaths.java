/*
 * Lists storage paths, with the primary external storage directory first, followed by volumes
 * parsed from /proc/mounts. The directory is read once, in the static initializer, when the class
 * loads. Mount points are read again on every getStoragePaths call into a list held by the
 * instance. readMountPoints refills and returns that same list, and getStoragePaths inserts into
 * it, so a list returned earlier by the same instance changes on later calls.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.os.Environment;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public final class StoragePaths {

    private static String externalStorageDir;
    private List mountPoints;
    private String currentLine;

    public StoragePaths() {
        mountPoints = new LinkedList();
        currentLine = "";
    }

    static 
    {
        externalStorageDir =  Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Adds the vold-mounted volumes from /proc/mounts, skipping the secure ASEC area and the primary sdcard.
    private List readMountPoints()
    {
        mountPoints.clear();
        {
			BufferedReader bufferedReader = null;
            try {
            	bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                        "/proc/mounts"), "UTF-8"));
                // Each line is split on single spaces. In the /proc/mounts format the first field
                // is the device and the second is the mount point.
                for (currentLine = bufferedReader.readLine(); currentLine != null; currentLine = bufferedReader.readLine())
                {
                    String[] values = currentLine.split(" ");
                    String path = null;
                    // Lines with fewer than two fields are skipped, and the excluded paths are
                    // compared ignoring case.
                    if (values != null && values.length >= 2 &&
                            values[0].contains("/vold") && 
                            !values[1].equalsIgnoreCase("/mnt/secure/asec") &&
                            !values[1].equalsIgnoreCase("/mnt/sdcard") &&
                            !values[1].equalsIgnoreCase("/sdcard"))
                    {
                        path = values[1];
                    }
                    if (path != null) {
                        mountPoints.add(path);
                    }
                }

            }
            catch(Exception e)
            {
                // On a read failure the paths added before the error are kept and returned.
                PolicyLog.logDebugError("Can't read file /proc/mounts", e);
            }finally{
            	if(bufferedReader!=null){
            		try {
						bufferedReader.close();
					} catch (IOException e) {
						PolicyLog.logDebug(e.getMessage());
					}
            	}
            }
        
        }
        // This is the same list instance each time, refilled on every call.
        return mountPoints;
    }

    public final List getStoragePaths() {
        List paths = readMountPoints();
        // Index 0 always holds the primary directory, even when /proc/mounts could not be read. If
        // the same path was also parsed from /proc/mounts, it appears twice.
        paths.add(0, externalStorageDir);
        return paths;
    }
}
