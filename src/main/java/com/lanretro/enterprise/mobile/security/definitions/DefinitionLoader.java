/*
 * Loads and unloads blacklist malware definitions for the scan engine. loadDefinitions decodes a
 * Base64 payload and writes it as malwaredefs.bin in a private temporary directory. It then passes
 * that directory to EngineManager.updateBetaDefs and deletes the file and directory whatever the
 * outcome. Both methods log exceptions and return false instead of throwing; loading also records
 * a policy notice or alert.
 */
package com.lanretro.enterprise.mobile.security.definitions;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;
import com.lanretro.enterprise.mobile.security.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DefinitionLoader {

    /**
     * Returns false both when resetDefs reports failure and when getting or resetting the engine
     * throws.
     */
    public static boolean unloadDefinitions (Context context) {
        boolean unloaded = false;

        try {
            EngineManager engine = EngineManager.getInstance(context);
            unloaded = engine.resetDefs();
        } catch (Exception e) {
            PolicyLog.logDebug(e.getMessage());
        }

        return unloaded;
    }

    /**
     * Returns true only when the bytes were written and updateBetaDefs accepted the directory; bad
     * Base64, a missing directory or an I/O error leave it false.
     */
    public static boolean loadDefinitions (Context context, String definitions) {
        boolean loaded = false;
        FileOutputStream fileOutputStream = null;
        String tempDirPath = null;
        File tempDirFile = null;
        File defsFile = null;

        try {
            // Save them and call EngineManager and let him know where are the new blacklist def's
            // kept in the app's own storage even when it is low: other apps can change files on
            // the shared external storage before the engine loads them
            tempDirPath = getTempDirectory(context);

            if(tempDirPath != null) {
                tempDirFile = new File(tempDirPath);
                if (tempDirFile.exists()) {
                    byte[] bytes = Base64.decode(definitions);
                    // Writing the def to file
                    String defsFileName = tempDirPath + "malwaredefs.bin";
                    defsFile = new File(defsFileName);
                    fileOutputStream = new FileOutputStream(defsFile);
                    fileOutputStream.write(bytes);
                    fileOutputStream.close();

                    EngineManager engine = EngineManager.getInstance(context);
                    // The stream is closed above so the file is complete before the engine is
                    // given its directory.
                    loaded = engine.updateBetaDefs(new File(tempDirPath));
                }
            }

        } catch (FileNotFoundException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (IOException e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } catch (Base64.Base64DecodingException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (Exception e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } finally {
            // Covers the case where write threw before the close in the try; closing an already
            // closed FileOutputStream has no effect.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {}
            }

            if (defsFile != null && defsFile.exists()) {
                if(!defsFile.delete())
                    PolicyLog.logDebug("Failed to delete Blacklist definition.");
            }

            // The file is deleted first because File.delete fails on a non-empty directory.
            if (tempDirFile != null && tempDirFile.exists()) {
                if(!tempDirFile.delete())
                    PolicyLog.logDebug("Failed to delete Blacklist definition.");
            }
        }

        if (loaded) {
            PolicyLog.logNoticeIfEnabled(context, 6, 6005, "", context.getString(R.string.policy_load_def_success));
        } else {
            PolicyLog.logAlertIfEnabled(context, 6, 6005, "", context.getString(R.string.policy_load_def_fail));
        }

        return loaded;
    }

    /**
     * Builds <filesDir>/SymMS_temp_bldefs/ and reuses it if present; returns null only when it is
     * absent and mkdir fails. A chmod failure is only logged, so the path is still returned.
     */
    private static String getTempDirectory(Context context) {

        String tempDirPath = context.getFilesDir().getAbsoluteFile() + File.separator + "SymMS_temp_bldefs" + File.separator;
        File file = new File(tempDirPath);
        if (!file.exists() && !file.mkdir()) {
            tempDirPath = null;
        } else {
            try {
                Runtime.getRuntime().exec("chmod 711 "+tempDirPath);
            } catch (IOException e) {
                PolicyLog.logDebug(e.getMessage());
            }
        }

        return tempDirPath;
    }
}
