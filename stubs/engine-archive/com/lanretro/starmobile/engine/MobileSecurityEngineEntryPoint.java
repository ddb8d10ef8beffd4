/*
 * Stand-in for the mobile scan engine's entry class (outside code that can't be had). It lives
 * only in the engine archive (src/main/assets/engine/engine.jar, built by build.sh here), so
 * DynamicEngineLoader finds it by name through the class loader over the archive; it creates the
 * engine from the engine.properties next to it in that archive.
 */
package com.lanretro.starmobile.engine;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class MobileSecurityEngineEntryPoint {
    public static MobileSecurityEngineFactory getEngineFactory(Context context) throws MobileSecurityEngineException {
        Properties properties = new Properties();
        try (InputStream in = MobileSecurityEngineEntryPoint.class.getResourceAsStream("engine.properties")) {
            if (in == null) {
                throw new MobileSecurityEngineException("engine.properties missing from the engine archive", 3);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new MobileSecurityEngineException(e, 3);
        }
        return new StarEngine(properties);
    }
}
