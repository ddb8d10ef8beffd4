package com.lanretro.enterprise.mobile.security.common;

/**
 * Interface is used for general callback mechanism.
 * 
 *
 */
public interface Callback {

	/**
	 * A general method to be called back.
	 */
	void execute();
}
