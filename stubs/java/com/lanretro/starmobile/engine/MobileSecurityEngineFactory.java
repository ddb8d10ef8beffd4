/*
 * Stand-in for the mobile scan engine's API (outside code that can't be had): what the entry
 * class of a loaded engine archive hands out.
 */
package com.lanretro.starmobile.engine;

public interface MobileSecurityEngineFactory {
    MobileSecurityScanner createScanner() throws MobileSecurityEngineException;
}
