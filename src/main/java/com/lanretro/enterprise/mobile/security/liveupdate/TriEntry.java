/*
 * Holds one TRI entry's sequence name, file name and sequence data, each starting as null.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

final class TriEntry {
	public String sequenceName;
	public String fileName;
	public String sequenceData;

	public TriEntry() {
		sequenceName = null;
		fileName = null;
		sequenceData = null;
	}
	
}
