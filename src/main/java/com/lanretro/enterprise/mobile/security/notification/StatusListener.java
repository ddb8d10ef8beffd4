/*
 * Receives the state-change, error and finish callbacks that StatusDispatcher forwards to its
 * single registered listener.
 */
package com.lanretro.enterprise.mobile.security.notification;

public interface StatusListener {

    void onStateChange(int type, int errorFlag);

    void onStateChangeMessage(int type, int errorFlag, String message);

    void onError(int type, int definitionSize, String errorMsg);

    void onFinish();

}
