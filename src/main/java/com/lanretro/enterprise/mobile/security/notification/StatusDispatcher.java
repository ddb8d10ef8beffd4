/*
 * Process-wide relay from status producers to at most one StatusListener. Every notify method
 * checks for a listener and does nothing when none is set. setListener replaces the previous
 * listener, and passing null unregisters it.
 */
package com.lanretro.enterprise.mobile.security.notification;

public final class StatusDispatcher {

    private static StatusDispatcher instance = null;
    private StatusListener listener = null;

    private StatusDispatcher() {
    }

    /**
     * Lazy creation is synchronized, so concurrent first callers share one instance.
     */
    public static synchronized StatusDispatcher getInstance() {
        if (null == instance) {
            instance = new StatusDispatcher();
        }
        return instance;
    }

    public final void notifyStateChange(int type, int errorFlag) {
        if (null != this.listener) {
            this.listener.onStateChange(type, errorFlag);
        }
    }

    public final void notifyStateChangeMessage(int type, int errorFlag, String message) {
        if (null != this.listener) {
            this.listener.onStateChangeMessage(type, errorFlag, message);
        }
    }

    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public final void notifyFinish() {
        if (null != this.listener) {
            this.listener.onFinish();
        }
    }

    /**
     * Arguments pass through unchanged; SyncController puts its error flag in the definitionSize
     * slot.
     */
    public final void notifyError(int type, int definitionSize, String errorMsg) {
        if (null != this.listener) {
            this.listener.onError(type, definitionSize, errorMsg);
        }
    }

}
