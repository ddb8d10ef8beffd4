/*
 * Stand-in for the mobile scan engine's API (outside code that can't be had): the error the
 * engine and its loader throw, carrying the engine's error code.
 */
package com.lanretro.starmobile.engine;

public class MobileSecurityEngineException extends Exception {
    private final int errorCode;

    public MobileSecurityEngineException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MobileSecurityEngineException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MobileSecurityEngineException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (engine error " + errorCode + ")";
    }
}
