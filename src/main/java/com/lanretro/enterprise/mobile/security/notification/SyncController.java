/*
 * Keeps a numeric sync state and turns each newly computed state into a StatusDispatcher callback.
 * setStatus and setStatusFlag derive the next state from ScanFacade's visible count. applyState
 * compares that state with the stored one to pick the callback and decide whether the stored state
 * moves. resetState fires onFinish and returns the state to 8. applyState notifies nothing while
 * enrollment is off.
 */
package com.lanretro.enterprise.mobile.security.notification;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;

public final class SyncController {

    /**
     * States are compared as numbers. The initial 8 is above both values computeState returns, so
     * a computed state applied after a reset gives a positive offset.
     */
    private static final int SYNC_STATE_DEFINITIONS = 2;
    private static final int SYNC_STATE_SCANNED = 3;
    private static final int SYNC_STATE_CLEAR = 6;
    private static final int SYNC_STATE_INITIAL = 8;

    private static SyncController instance = null;
    private boolean enabled = true;
    private int state = SYNC_STATE_INITIAL;
    private Context context = CommonUtils.getAppContext();

    private SyncController() {
    }

    public static synchronized SyncController getInstance() {
        if (null == instance) {
            instance = new SyncController();
        }
        return instance;
    }

    public static boolean isPolicyEnabled() {
        return SettingsManager.getInstance().getGlobalSettings().getNotificationEnabled();
    }

    /**
     * A count of 2 gives 3; a count of 0 or below gives 6.
     */
    private int computeState() {
        ScanFacade.getInstance();
        int count = ScanFacade.countVisible(this.context);
        return count > 0 ? SYNC_STATE_SCANNED : SYNC_STATE_CLEAR;
    }

    public final void setStatus(int errorFlag) {
        // When the computed state differs from the stored one, the reset first fires onFinish and
        // sets 8, so applyState then sees a positive offset.
        int computedState = computeState();
        if (computedState != this.state) {
            resetState();
        }
        applyState(computedState, errorFlag, null);
    }

    public final void applyState(int nextState, int errorFlag, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {

            this.enabled = isPolicyEnabled();
            if (this.enabled) {
                // Positive when the next state is lower than the current one
                int offset = this.state - nextState;
                // While the stored state is 2 it never moves here, and only a higher next state
                // produces a message. For example, state 2 with next 3 gives offset -1, which
                // notifies and keeps 2.
                if (SYNC_STATE_DEFINITIONS == this.state) {
                    if (offset < 0) {
                        StatusDispatcher.getInstance().notifyStateChangeMessage(nextState, errorFlag, message);
                    }
                } else if (offset > 0) {
                    // A lower next state reports through onError, with the error flag in the
                    // definitionSize slot, and becomes the stored state.
                    StatusDispatcher.getInstance().notifyError(nextState, errorFlag, message);
                    this.state = nextState;
                } else if (offset == 0) {
                    // For equal states, 3 always re-notifies with no message, 6 notifies only when
                    // the flag is 1, and any other state notifies nothing.
                    if (SYNC_STATE_SCANNED == this.state) {
                        StatusDispatcher.getInstance().notifyError(nextState, errorFlag, null);
                    } else if ((SYNC_STATE_CLEAR == this.state) && errorFlag == 1) {
                        StatusDispatcher.getInstance().notifyError(nextState, errorFlag, message);
                    }
                } else {
                    StatusDispatcher.getInstance().notifyStateChangeMessage(nextState, errorFlag, message);
                }
            } else {

                int offset = this.state - nextState;
                // With notifications off, state 2 is accepted only with flag 1, and state 3 only
                // with flag 0 or 2. For example, stored 8, next 3 and flag 0 give offset 5, so
                // onStateChange fires and 3 is stored.
                boolean appliable = false;
                switch (nextState) {
                    case SYNC_STATE_DEFINITIONS:
                        appliable = (errorFlag == 1);
                        break;
                    case SYNC_STATE_SCANNED:
                        appliable = ((errorFlag == 2) || (errorFlag == 0));
                        break;
                    default:
                        appliable = false;
                        break;
                }
                if (appliable) {
                    if (offset >= 0) {
                        StatusDispatcher.getInstance().notifyStateChange(nextState, errorFlag);
                        this.state = nextState;
                    } else {
                        StatusDispatcher.getInstance().notifyStateChangeMessage(nextState, errorFlag, message);
                    }
                } else {
                    appliable = false;
                    // Otherwise only state 6 with flag 1 gets a message, and it is not stored;
                    // every other combination is dropped.
                    switch (nextState) {
                        case SYNC_STATE_CLEAR:
                            appliable = (errorFlag == 1);
                            break;
                        default:
                            appliable = false;
                            break;
                    }
                    if (appliable) {
                        StatusDispatcher.getInstance().notifyStateChangeMessage(nextState, errorFlag, message);
                    }
                }
            }

        }

    }

    /**
     * Always resets first, so each call fires onFinish; clear maps to flag 0, otherwise to flag 3.
     */
    public final void setStatusFlag(boolean clear) {
        int computedState = computeState();
        resetState();
        applyState(computedState, clear ? 0 : 3, null);
    }

    public final void resetState() {
        StatusDispatcher.getInstance().notifyFinish();
        this.state = SYNC_STATE_INITIAL;
    }

    /**
     * The setting is saved before applyState runs, so isPolicyEnabled reads the new value. Turning
     * it off resets again inside setStatusFlag and applies flag 0. A computed 3 is then stored
     * with onStateChange, while a computed 6 is dropped and the state stays 8.
     */
    public final void setPolicyEnabled(boolean flag) {
        SettingsManager.getInstance().getGlobalSettings().setNotificationEnabled(Boolean.valueOf(flag));
        resetState();
        if (flag) {
            applyState(computeState(), 3, null);
        } else {
            setStatusFlag(true);
        }
    }

}
