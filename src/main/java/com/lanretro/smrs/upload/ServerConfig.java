/*
 * Holds the upload endpoint and optional credentials that Uploader reads; hasCredentials is true
 * only when both user and password are non-null, and Uploader rewrites the URL while following
 * redirects.
 */
package com.lanretro.smrs.upload;

public final class ServerConfig {
	private boolean ready = true;
	private String url = "";
	private String user = null;
	private String password = null; 
	
	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setReady(boolean ready) {
		this.ready = true;
	}
	
	public final String getUser() {
		return user;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public final boolean hasCredentials() {
		return (user != null) && (password != null);
	}
}
