/*
 * Stand-in for the mobile scan engine (outside code that can't be had): the engine factory
 * that the entry class of a loaded engine archive creates from the archive's engine.properties
 * ("version", "sequence"). Each scanner it creates starts with no definitions.
 */
package com.lanretro.starmobile.engine;

import java.util.Properties;

public final class StarEngine implements MobileSecurityEngineFactory {
    private final String version;
    private final int sequence;

    public StarEngine(Properties properties) throws MobileSecurityEngineException {
        try {
            this.version = properties.getProperty("version").trim();
            this.sequence = Integer.parseInt(properties.getProperty("sequence").trim());
        } catch (RuntimeException e) {
            throw new MobileSecurityEngineException("Engine archive has no valid version and sequence", e, 3);
        }
    }

    @Override
    public MobileSecurityScanner createScanner() {
        return new StarScanner(version, sequence);
    }
}
