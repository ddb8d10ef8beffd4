/*
 * Minimal unit of work with a single execute method.
 */
package com.lanretro.enterprise.mobile.security.common;

public interface Task {
    public abstract void execute();
}
