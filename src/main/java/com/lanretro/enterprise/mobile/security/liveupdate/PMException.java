/*
 * Checked exception carrying a description, a wrapped cause, or both; each constructor passes its
 * arguments straight to Exception.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

public class PMException extends Exception {
    public PMException(String description) {
        super(description);
    }

    public PMException(String description, Throwable e) {
        super(description, e);
    }

    public PMException(Throwable e) {
        super(e);
    }
}
