/*
 * Lets a screen refresh all its pages through one call each.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

/**
 * A page of a UIFrameworkActivity: shows the current state again when its screen refreshes.
 */
public interface Refreshable {
	void refresh();
}
