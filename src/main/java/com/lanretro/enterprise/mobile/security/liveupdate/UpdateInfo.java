/*
 * Holds a product's name, language, platform, current content sequence and descriptive fields; the
 * language starts as English. Identity rests on product name, language and platform only, so
 * records of one product with different sequences are equal. UpdateDownloader reads the naming
 * fields and raises the sequence after a successful update.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

/**
 * The product information and current sequence number.
 */
public final class UpdateInfo implements Cloneable {
	private String productName;
	private long sequence;
	private String language;

	private String platform;

	private String description;
	private String catalogUrl;
	private String localPath;

	public UpdateInfo() {
		// Default language is English
		this.language = "English";
	}

	/**
	 * Object.equals override.
	 * @param other the object to be compared to this.
	 */
	public final boolean equals(Object other) {
		// Sequence, description, catalogUrl and localPath take no part in equality, so
		// List.contains matches on product identity alone.
		if (other == null || !(other instanceof UpdateInfo)) {
			return false;
		}
		
		UpdateInfo otherObject = (UpdateInfo) other;
		
		if (this.productName == null ? otherObject.productName != null : !this.productName.equals(otherObject.productName)) {
			return false;
		}
		
		if (this.language == null ? otherObject.language != null : !this.language.equals(otherObject.language)) {
			return false;
		}
		
		if (this.platform == null ? otherObject.platform != null : !this.platform.equals(otherObject.platform)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Object.hashCode override.
	 * @return The hashcode..
	 */
	public final int hashCode() {
		// Sums the hashes of the same three fields that equals compares, so equal objects hash
		// alike. Each null field subtracts its own constant of 1, 2 or 3 instead.
		int hashValue = 0;
		
		if (this.productName != null) {
			hashValue += this.productName.hashCode();
		} else {
			hashValue -= 1;
		}
		
		if (this.language != null) {
			hashValue += this.language.hashCode();
		} else {
			hashValue -= 2;
		}
		
		if (this.platform != null) {
			hashValue += this.platform.hashCode();
		} else {
			hashValue -= 3;
		}
		
		return hashValue;
	}
	
	public final String getLanguage() {
		return this.language;
	}

	public final void setSequence(long newSequence) {
		this.sequence = newSequence;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final String getProductName() {
		return this.productName;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final String getPlatform() {
		return this.platform;
	}

	public final void setPlatform(String platform) {
		this.platform = platform;
	}

	public final Object clone() {
		try {
			// Object.clone copies field by field; every field is a String or a long, so the copy
			// shares no mutable state.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	public final long getSequence() {
		return this.sequence;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getCatalogUrl() {
		return this.catalogUrl;
	}

	public final String getDescription() {
		return this.description;
	}

	public final String getLocalPath() {
		return this.localPath;
	}
}
