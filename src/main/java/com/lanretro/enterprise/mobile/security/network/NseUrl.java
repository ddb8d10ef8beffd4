package com.lanretro.enterprise.mobile.security.network;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;

/**
 * Utility class to construct NSE URL
 * 
 */
public final class NseUrl {

	/**
	 * Utility helper to construct NSE URL
	 * 
	 * @return NSE URL
	 */
	public static String getNseUrl() {
		StringBuffer urlString = new StringBuffer();
		urlString.append("https://").append(CommonUtils.appendPort(CommonUtils.getAccountId(), true)).append("/")
				.append("MobileSecurityGateway/NSEService.svc/ProcessNSE/").append(CommonUtils.getAccountKey());
		return urlString.toString();
	}

}
