/*
 * Static helpers for the agent read device identity, network, battery, storage and account state,
 * persist identifiers, and start the app's own services through intents restricted to this
 * package. One application Context is held in a static field and backs every method that takes no
 * Context, so setAppContext must run before getAppVersion, the serial and GUID methods,
 * saveDeviceId, loadDeviceId, setWebProtection and the service starters. Battery and last-check
 * state kept in static fields feed isEligible and isRecentlyChecked, and isRecentlyChecked in turn
 * decides whether malware scans and alarms are delayed. saveDeviceId writes the id and then rekeys
 * the DeviceIdCipher singleton, whose constructor reads that id back through loadDeviceId.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.CommunicationSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.Base64;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;
import com.lanretro.enterprise.mobile.security.util.StreamDigest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class CommonUtils {

	/**
	 * Upper-case hex digits indexed by a nibble value from 0 to 15; it is package-visible so
	 * DeviceIdCipher encodes with the same table.
	 */
	static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Wall-clock milliseconds of the last check; -1 means unset, and isRecentlyChecked then
	 * measures from boot instead.
	 */
	private static long lastCheckTime = -1;
	/**
	 * Filled by the first getPackageKey call and reused afterwards, whatever context later calls
	 * pass.
	 */
	private static String cachedPackageName = null;
	
	/**
	 * The battery starts at 0 percent but charging, so isEligible returns true until
	 * setBatteryState reports real values.
	 */
	private static int batteryPercent = 0;
	private static int batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
	
	/**
	 * Returns the version of the running agent software.
	 * 
	 */
	public static String getAppVersion() {
		PackageInfo info = null;
		try {
			// Reads through appContext, so setAppContext must already have been called or this
			// throws a NullPointerException.
			info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			PolicyLog.logDebugError("Cannot get package info from system.", e);
		}
		// Falls back to a fixed version string when the package lookup fails.
		return info != null ? info.versionName : "7.2";
	}

	/**
	 * Gets the release version string of the current operating system. 
	 * 
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Shared application context used by every method here that takes no Context argument; it
	 * stays null until setAppContext runs.
	 */
	private static Context appContext = null;  
	public static void setAppContext(Context context) {
		appContext = context;
	}
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Gets the IMEI (International Mobile Equipment Identity).
	 * 
	 */
	public static String getImei(Context context) {
		TelephonyManager telManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id is mapped to an empty string, so callers get an empty string instead of
		// null.
		return telManger.getDeviceId() == null ? "" : telManger.getDeviceId();
	}
	
	/**
	 * Gets the MAC address.
	 * 
	 */
	public static String getMac(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// As with the IMEI, a null MAC address becomes an empty string.
		return wifiInfo.getMacAddress() == null ? "" : wifiInfo.getMacAddress();
	}
	
	/**
	 * Gets the IP address.
	 * 
	 */
	public static String getIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// An address of 0 means Wi-Fi has none and gives an empty string; otherwise
		// Formatter.formatIpAddress turns the int into dotted form.
		return wifiInfo.getIpAddress() == 0 ? "" : Formatter.formatIpAddress(wifiInfo.getIpAddress()); 
	}
	
	/**
	 * Gets the phone number.
	 * 
	 */
	public static String getPhoneNum(Context context) {
		TelephonyManager telManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telManger.getLine1Number() == null ? "" : telManger.getLine1Number();
	}
	
	/**
	 * Gets the device make (the device manufacturer) and device model information. 
	 * 
	 */
	public static String getDeviceModel() {
		// Joins make and model with a slash; for example, maker X and model Y give X/Y.
		return Build.MANUFACTURER + "/" + Build.MODEL;
	}

	/**
	 * Gets the unique serial number of an agent. 
	 * 
	 */
	public static String getSerialNumber() {
		// Both the preferences file and the key are named SerialNumber; the fixed default is
		// returned when no serial was saved.
		return PreferenceUtils.getString(appContext, "SerialNumber", "SerialNumber", "00000000000000000000000000");
	}

	/**
	 * Saves the unique serial number of an agent.
	 * 
	 * Parameter serialNumber specifies the unique serial number of an agent.
	 * 
	 */
	public static void saveSerialNumber(String serialNumber) {
		PreferenceUtils.putString(appContext, "SerialNumber", "SerialNumber", serialNumber);
	}
	
	/**
	 * Gets the unique GUID of an agent. 
	 * 
	 */
	public static String getDeviceGuid() {
		// The GUID lives in the same SerialNumber preferences file under the key GUID, with its
		// own fixed default.
		String guid = PreferenceUtils.getString(appContext, "SerialNumber", "GUID", "0DB86EE8-147C-2B9-AD0A-D3CB0995CC91");
		String serialNumber = CommonUtils.getSerialNumber();
		// Appends the first eight characters of the serial when its trimmed length exceeds eight,
		// and otherwise the whole serial; for example, serial ABCDEFGH123 gives guid-ABCDEFGH.
		return guid + "-" + (serialNumber != null && (serialNumber.trim().length() > 8) ? serialNumber.substring(0, 8) : serialNumber);
	}

	/**
	 * Saves the unique GUID of an agent.
	 * 
	 * Parameter guid specifies the unique GUID of an agent.
	 * 
	 */
	public static void saveGuid(String guid) {
		PreferenceUtils.putString(appContext, "SerialNumber", "GUID", guid);
	}
		
	/**
	 * Compares two versions made of four dot-separated numbers.
	 * 
   	 * @return	1 if version1 is older than version2 (its first differing part is
   	 * 			less), 0 otherwise, or -1 if a version is empty or not made of four parts.
   	 * 
   	 */
	public static int compareVersions(String version1, String version2) {
		// Null or empty input gives -1, the same value as a malformed version, so callers can't
		// tell the two cases apart.
		if (version1 == null || version2 == null
			|| version1.length() == 0 || version2.length() == 0) {
			return -1;
		}
		
		String[] version1Array = version1.split("\\.");
	   	String[] version2Array = version2.split("\\.");
	   		
	   	// Only exactly four parts are compared; 1.2.3 has three parts and yields -1.
	   	if (version1Array.length != 4
	   		|| version2Array.length != 4) {
	   		return -1;
	   	}
	   		
	   	for (int i = 0; i < version1Array.length; i++) {
	   		if (Integer.parseInt(version1Array[i]) < Integer.parseInt(version2Array[i])) {
	   			return 1;
	   		} else if (Integer.parseInt(version1Array[i]) > Integer.parseInt(version2Array[i])) {
	   			return 0;
	   		}
		}
	   	
	    // Equal versions also return 0.
	    return 0;
	}
	
	/**
	 * Appends the default port 443 to an address that has no port.
	 * 
	 * Parameter deviceURL specifies the address.
	 * Parameter isNeedPort is not used.
	 * 
	 * @return	the address including a port.
	 * 
	 */
	public static String appendPort(String deviceURL, boolean isNeedPort) {
		// Any colon counts as a port, so a value that already holds a scheme separator is returned
		// unchanged. A bare host becomes host:443, and null or empty input is returned as is.
		if (!TextUtils.isEmpty(deviceURL) && deviceURL.indexOf(":") < 0) {
			deviceURL += ":443";
		}
		return deviceURL;
	}
	
	public static List getInstalledPackagesWithSignatures(Context context, int flag) {
			return context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
	}
	
	public static Drawable getAppIcon(Context context, String appPackageName) {
		Drawable draw = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appPackageName, 0);
			draw = appInfo.loadIcon(context.getPackageManager());
		} catch (Exception e) {
			
		}
		
		// Null when the package is not found or loading the icon throws, since any exception is
		// swallowed.
		return draw;
	}
	
	public static void setBatteryState(int level, int scale, int status) {
		
		// Multiplies in long before dividing, giving a whole percent; for example, level 45 of
		// scale 50 gives 90. A scale of zero or less keeps the previous percent, while the status
		// is always stored.
		if (scale > 0) {
			batteryPercent = (int) (level * 100L / scale);
		}
		batteryStatus = status;
	}

	/**
	 * The test is strictly above: exactly 10 percent while not charging is not eligible.
	 */
	public static boolean isEligible() {
		
		// the battery is above 10 percent or charging
		return (batteryPercent > 10) || (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
	}
	
	/**
	 * Takes a wall-clock time in milliseconds as read by isRecentlyChecked; a negative or future
	 * value makes that method fall back to uptime.
	 */
	public static void setLastCheckTime(long lastCheck) {
		lastCheckTime = lastCheck;
	}

	/**
	 * Starts or stops web protection.
	 * 
	 * @param run true to run, false to stop
	 * @param triggerType the trigger type, "user_trigger_anti_phishing" when empty
	 */
	public static void setWebProtection(boolean run, String triggerType) {
		String trigger = triggerType != null && !triggerType.equals("") ? triggerType : "user_trigger_anti_phishing";
		// The intent carries the webp_action and trigger_type extras to the web protection service
		// in this package.
		Intent intent = new Intent("com.lanretro.enterprise.mobile.security.webprotection");
		intent.setPackage(appContext.getPackageName());
		intent.putExtra("webp_action", run ? "RUN" : "STOP");
		intent.putExtra("trigger_type", trigger);
		appContext.startService(intent);
	}

	/**
	 * Returns true if less than ten minutes passed since the last check time,
	 * or since boot when no valid last check time is set.
	 * @param period not used
	 * @return true if checked recently
	 */
	public static boolean isRecentlyChecked(int period) {
        // Defaults to the time since boot, which is used when no valid last check time is set.
        long uptime = SystemClock.elapsedRealtime();
        // A last check time in the future is treated as unset, so a clock moved backwards can't
        // produce a negative gap. For example, a check five minutes ago gives 300000 ms, which is
        // under the 600000 ms limit, so the result is true.
        if (lastCheckTime >= 0 && lastCheckTime <= System.currentTimeMillis()) {
                uptime = System.currentTimeMillis() - lastCheckTime;
        }
        return uptime < 600000L;
	}
	
	public static boolean isWithin(long fromTimeStamp, long toTimeStamp, long expectedRange) {
		boolean result = false;
		// The order of the two timestamps doesn't matter, and a difference equal to expectedRange
		// counts as outside.
		if (Math.abs(toTimeStamp - fromTimeStamp) < expectedRange) {
			result = true;
		}
		return result;
	}
	
	public static boolean isNotInCall(Context cxt) {
		TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		// True only when no call is ringing or active.
		return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
	
	/**
	 * Gets the information of the current active data service.
	 * 
	 * The data service must be available and connected.
	 * If parameter onlyDataRoaming is true, a roaming mobile connection is not usable.
	 * 
	 * @param onlyDataRoaming specifies the checking of data roaming.
	 * @return true if the information of the current active data service meets the specified requirements.
	 * 
	 */
	public static boolean isNetworkUsable(Context context, boolean onlyDataRoaming) {
		boolean isNetworkUsable = false;
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A missing active network, or one that is not available or not fully connected, leaves
        // the result false.
        if (networkInfo != null && networkInfo.isAvailable()) {
        	if (networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				// Roaming rejects the network only when onlyDataRoaming is set, the device is
				// roaming and the active type is mobile; Wi-Fi while roaming stays usable.
				if (!onlyDataRoaming || !CommonUtils.isRoaming(context) || CommonUtils.getNetworkType(context) != ConnectivityManager.TYPE_MOBILE) {
					isNetworkUsable = true;
				}
			}
        }
        
        return isNetworkUsable;
	}
	
	/**
	 * Returns true if mobile internet is at roaming status otherwise return false. 
	 * Make sure to check applicable permissions are avaiable. 
	 */
	public static boolean isRoaming(Context context)  {
	    boolean isRoaming = false;
	    // Any exception, such as a missing permission, leaves the result false.
	    try {
	    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	isRoaming = tm.isNetworkRoaming(); 
	    } catch (Exception e) {
	    }
		return isRoaming;
	}
	
	/**
	 * Gets the constant indicating the current data connection type.
	 * 
	 */
	public static int getNetworkType(Context context) {
		// -1 marks no active network; isNetworkUsable compares this result with TYPE_MOBILE.
		int networkType = -1;
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			networkType = networkInfo.getType();
		} else {
			// no active network
			networkType = -1;
		}
		
		return networkType;
	}

	/**
	 * Gets the phone model ID of the current device.
	 * 
	 */
	public static String getDeviceModelId() {
		SettingsManager.getInstance().getCommunicationSettings();
		return CommunicationSettings.getDefaultServerUrl();
	}

	/**
	 * Gets the account ID which is corresponding to the current device.
	 * 
	 */
	public static String getAccountId()  {
		// The account id and key are stored in the communication settings as the server address
		// and the resource id; saveAccountId and saveAccountKey write the same fields.
		return SettingsManager.getInstance().getCommunicationSettings().getServerAddress();
	}

	/**
	 * Gets the unique account key which is corresponding to the current device.
	 * 
	 */
	public static String getAccountKey() {
		return SettingsManager.getInstance().getCommunicationSettings().getResourceId();
	}

	/**
	 * Returns true if enabled and the given key equals the account key, ignoring case.
	 * 
	 */
	public static boolean isCurrentAccountKey(String key) {
		// Enrollment is checked first, so the account key is not read when enrollment is off; the
		// key match ignores case.
		return SettingsManager.getInstance().getGlobalSettings().getEnrollment() && getAccountKey().equalsIgnoreCase(key);
	}

	/**
	 * Gets the available memory space in megabytes of internal storage.
	 * 
	 */
	public static long getInternalFreeMb() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Blocks times block size gives bytes as a long, and two divisions by 1024 give whole
		// megabytes; for example, 262144 free blocks of 4096 bytes give 1024.
		return availableBlocks * blockSize / 1024 / 1024;
	}
	
	/**
	 * Gets the available memory space in megabytes of external storage.
	 * 
	 */
	public static long getExternalFreeMb() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Same calculation as getInternalFreeMb, applied to the external storage directory.
		return availableBlocks * blockSize / 1024 / 1024;
	}
	
	public static boolean isSmallScreen(Context context) {
		if (context == null)
			return true;
		// Masking keeps only the size bits of screenLayout.
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// Small, normal and large all return true, so only an extra-large or undefined size
		// returns false; a null context also returns true.
		return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				|| (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL);
	}
	
	/**
	 * Gets the device Key with md5 calculator.
	 * 
	 */
	public static String getDeviceHash() {
		String result = "";
		String deviceId = null;
		// Without appContext no id is read, and only the header gets encoded.
		if (appContext != null) {
			try {
				TelephonyManager tm = (TelephonyManager) appContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					// The telephony device id is tried first; a SecurityException leaves it null.
					deviceId = tm.getDeviceId();
				}
			} catch (SecurityException e) {
			}

			// Falls back to the Wi-Fi MAC address when the telephony id is null or empty.
			if (deviceId == null || (deviceId != null && deviceId.length() == 0)) {
				try {
					WifiManager wm = (WifiManager) appContext
							.getSystemService(Context.WIFI_SERVICE);
					if (wm != null) {
						WifiInfo wi = wm.getConnectionInfo();
						if (wi != null) {
							deviceId = wi.getMacAddress();
						}
					}
				} catch (SecurityException e) {
				}
			}
		}

		MessageDigest digestObj = null;
		// A digest is created only when an id was found.
		if (deviceId != null && deviceId.length() > 0) {
			try {
				digestObj = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				digestObj = null;
			}
		}

		if (digestObj != null) {
			try {
				// The id's US-ASCII bytes feed the digest.
				digestObj.update(deviceId.getBytes("US-ASCII"));
			} catch (Exception e) {
			}
		}

		// MD5 digest stored after a four-byte header
		byte[] hashCodeBytes = new byte[20];
		// Header bytes 0 and 1 are 5 and 1, bytes 2 and 3 stay zero, and digest writes its 16
		// bytes at offsets 4 through 19.
		hashCodeBytes[0] = 5;
		hashCodeBytes[1] = 1;
		try {
			if (digestObj != null) {
				digestObj.digest(hashCodeBytes, 4, 16);
			}
		} catch (Exception e) {
		}

		// create HexString from HashCode
		char[] hexChars = new char[40];
		// Each of the 20 bytes becomes two hex digits, high nibble first, so the result is 40
		// characters long and starts with 0501; masking with 0xFF keeps negative bytes in the
		// range 0 to 255.
		for (int i = 0, k = 0; i < 20; i++) {
			int hash = hashCodeBytes[i] & 0x000000FF;
			int c = hash >> 4;
			hexChars[k++] = HEX_CHARS[c];
			c = hash & 0x0F;
			hexChars[k++] = HEX_CHARS[c];
		}

		result = new String(hexChars);

		return result;
	}
	
	/**
	 * Saves the device Id to global device file, encoded with Base64.
	 * 
	 * @param deviceId
	 */
	public static void saveDeviceId(String deviceId) {
		// The file and key names default to the plain words and are replaced by their
		// StreamDigest.md5 digests. loadDeviceId derives them the same way, so the two methods
		// must change together.
		String name = "device",
				 key   = "deviceid";
		try {
			name = StreamDigest.md5(new ByteArrayInputStream("device".getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
            PolicyLog.logVerboseIfEnabled(appContext, 1,
                    "Failed to encode device file name when set device id");
        }
		try {
			key = StreamDigest.md5(new ByteArrayInputStream("deviceid".getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
            PolicyLog.logVerboseIfEnabled(appContext, 1,
                    "Failed to encode device key name when set device id");
        }
		String deviceIdCoded;
    	try {
    		// The id is stored as Base64 of its UTF-8 bytes; if encoding fails, nothing is saved
    		// and the cipher key is left unchanged.
    		deviceIdCoded = Base64.encode(deviceId.getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e) {
    		PolicyLog.logVerboseIfEnabled(appContext, 1,
    				"Failed to encode device id. Not to save device id into file");
    		return;
    	}
		SharedPreferences globalParams         = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor globalEditor  = globalParams.edit();
		globalEditor.putString(key, deviceIdCoded);
		// commit writes synchronously, before the cipher is rekeyed with the raw id.
		globalEditor.commit();
		// getInstance may build the cipher here; its constructor reads the id just committed, and
		// setKey then applies that id again.
		DeviceIdCipher.getInstance().setKey(deviceId);
	}
	
	/**
	 * Loads the device Id from global device file, and calls decode from @{link Base64} to get the device Id.
	 * 
	 * @return The device Id, or an empty string.
	 */
	public static String loadDeviceId() {
		String name = "device",
				 key   = "deviceid";
		try {
			name = StreamDigest.md5(new ByteArrayInputStream("device".getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
            PolicyLog.logVerboseIfEnabled(appContext, 1,
                    "Failed to encode device file name when get device id");
        }
		try {
			key = StreamDigest.md5(new ByteArrayInputStream("deviceid".getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
            PolicyLog.logVerboseIfEnabled(appContext, 1,
                    "Failed to encode device key name when get device id");
        }
		SharedPreferences globalParams = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		// A missing key reads as empty, which gives an empty result.
		String valueCoded = globalParams.getString(key, "");
		if (!TextUtils.isEmpty(valueCoded)) {
			try {
				// A bad Base64 value returns an empty string; an encoding failure falls through to
				// the final empty return.
				return new String(Base64.decode(valueCoded), "UTF-8");
			} catch (Base64.Base64DecodingException e) {
				PolicyLog.logVerboseIfEnabled(appContext, 1,
						"Failed to encode device id. Return a empty string.");
				return "";
			} catch (UnsupportedEncodingException e) {
                PolicyLog.logVerboseIfEnabled(appContext, 1,
                        "Failed to encode device id by UTF-8. Return a empty string.");
            }
		}
		return "";
	}
	
	
	/**
	 * Only the existence of the file is tested, not whether it can run.
	 */
	public static boolean isRooted() {
		// check the usual locations of the su binary
		for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		// Scans all installed packages one by one, comparing names exactly.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Send a message to activity to refresh UI
     */
	public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(UIRefreshReceiver.getRefreshAction(context));
        intent.putExtra("refresh_type", 4);
        context.sendBroadcast(intent);
	}
    
    /**
     * Saves the account ID (the gateway host) which is corresponding to the current device.
     */
    public static void saveAccountId(String accountId) {
    	SettingsManager.getInstance().getCommunicationSettings().setServerAddress(accountId);
    }
    
    /**
     * Saves the unique account key which is corresponding to the current device.
     */
    public static void saveAccountKey(String accountKey) {
    	SettingsManager.getInstance().getCommunicationSettings().setResourceId(accountKey);
    }

    /**
     * Starts a malware scan with the given id when enabled. Unless the id is 3 or 7,
     * the scan is postponed by ten minutes when checked recently.
     */
    public static void startMalwareScan(Context context, int scanId) {
    	// Nothing happens when enrollment is off.
    	if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
    		Intent intent = new Intent("com.lanretro.enterprise.mobile.security.malwarescan.scan");
    		intent.setPackage(context.getPackageName());
    		intent.putExtra("MST_ID", scanId);
    		// Scan ids 3 and 7 always start at once. Other ids are deferred by an alarm 600000 ms
    		// (ten minutes) ahead when a check happened within the last ten minutes.
    		if (scanId != 3 && scanId != 7 && isRecentlyChecked(600)) {
    			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
    			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000L, pendingIntent);
    			PolicyLog.logInfo(context, 1, R.string.malware_log_scan_postpone);
    		} else {
    			context.startService(intent);
    		}
    	}
    }

    /**
     * Starts a malware scan with id 1.
     */
    public static void startDefaultMalwareScan(Context context) {
    	startMalwareScan(context, 1);
    }

    /**
     * Sets an alarm that fires the malware scan service after the given seconds.
     */
    private static void setMalwareAlarm(Context context, int delaySeconds) {
    	PendingIntent pendingIntent = PendingIntent.getService(context, 0,
    			new Intent("com.lanretro.enterprise.mobile.security.malwarescan.aur").setPackage(context.getPackageName()), 0);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// Seconds are widened to long before multiplying, so large delays don't overflow int; the
    	// wakeup alarm fires in wall-clock time.
    	alarmManager.set(AlarmManager.RTC_WAKEUP, delaySeconds * 1000L + System.currentTimeMillis(), pendingIntent);
    }

    /**
     * Schedules the malware alarm with the configured interval.
     */
    public static void scheduleMalwareAlarm(Context context) {
    	if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()
    			&& SettingsManager.getInstance().getThreatSettings().isScheduleEnabled()) {
    		int interval = SettingsManager.getInstance().getThreatSettings().getThreatPromptInterval();
    		// A zero or negative interval schedules nothing.
    		if (interval > 0) {
    			setMalwareAlarm(context, interval);
    		}
    	}
    }

    /**
     * Schedules the malware alarm with the configured interval, at least ten minutes
     * when checked recently.
     */
    public static void scheduleMalwareAlarmAfterCheck(Context context) {
    	if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()
    			&& SettingsManager.getInstance().getThreatSettings().isScheduleEnabled()) {
    		int interval = SettingsManager.getInstance().getThreatSettings().getThreatPromptInterval();
    		if (interval > 0) {
    			// A recent check raises the delay to at least 600 seconds; for example, an
    			// interval of 300 becomes 600, while 3600 stays 3600.
    			setMalwareAlarm(context, isRecentlyChecked(600) ? Math.max(interval, 600) : interval);
    		}
    	}
    }

    /**
     * Start the upgrade service.
     */
    public static void startUpgrade(Context context) {
    	context.startService(new Intent("com.lanretro.enterprise.mobile.security.upgrade").setPackage(context.getPackageName()));
    }

    /**
     * Waits a random number of seconds, up to the configured maximum, while still enabled.
     */
    public static void sleepRandomDelay() {
    	Random random = new Random();
    	try {
    		int maxSeconds = SettingsManager.getInstance().getGlobalSettings().getRandomizationFactor();
    		// nextInt(max) gives 0 to max-1 seconds, so a factor of 5 waits up to 4 seconds; a
    		// zero or negative factor skips the wait.
    		int seconds = maxSeconds > 0 ? random.nextInt(maxSeconds) : 0;
    		// Sleeps one second at a time and re-checks enrollment each time, so turning
    		// enrollment off ends the wait within about a second. This blocks the calling thread,
    		// and an interrupt ends the wait early and is swallowed.
    		while (seconds-- > 0 && SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
    			Thread.sleep(1000L);
    		}
    	} catch (InterruptedException e) {
    	}
    }
    
    /**
     * Start the live update service.
     * 
     */
    public static void startLiveUpdate() {

    	Intent updateIntent = new Intent("com.lanretro.enterprise.mobile.security.liveupdate.doupdate");
    	// Like the other starters, this needs appContext set and targets only this package.
    	updateIntent.setPackage(appContext.getPackageName());
		    	
    	appContext.startService(updateIntent);
    }
    
    /**
     * Start the inventory service.
     * 
     */

    public static void startInventory() {

    	Intent intent = new  Intent("com.lanretro.enterprise.mobile.security.inventory");
    	intent.setPackage(appContext.getPackageName());
    	appContext.startService(intent);    	
    
    }

    /**
     * Start the upload log service.
     */

    public static void startUploadLog() {
    	 
    	Intent intent = new Intent("com.lanretro.enterprise.mobile.security.uploadlog");
    	intent.setPackage(appContext.getPackageName());
    	appContext.startService(intent);
    }

    
    /**
     * Gets the current device's user accounts.
     * 
     * @return the current device's user accounts
     */
    public static List getAccountNames(Context context) {
    	AccountManager accountManager = AccountManager.get(context);
    	Account[] accounts = accountManager.getAccounts();
    	// Collects only account names, giving an empty list when there are no accounts.
    	List list = new ArrayList();
        if (accounts != null) {
            for (Account account : accounts) {
            	list.add(account.name);
            }
        }
    	return list;
    }
    
	public static boolean isExternalStorageMounted() {
		// True only for the fully mounted, read-write state.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/*
	 * Returns the package name of this application, or the default package name
	 * when the package info cannot be read.
	 */
	private static String getAppPackageName() {
		PackageInfo info = null;
		try {
			info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			PolicyLog.logDebugError("Cannot get package info from system.", e);
		}
		// Falls back to the fixed package name when the lookup fails.
		return info != null ? info.packageName : "com.lanretro.enterprise.mobile.security";
	}
	
	public static boolean isForegroundAppSelf() {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top task and compares its base activity's package with this app's;
		// when no task is returned, the result is false.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        if(taskInfo != null && taskInfo.size() > 0)
        	return (taskInfo.get(0).baseActivity.getPackageName().equals(getAppPackageName()));
        else 
        	return false;
	}
	
	 public static String getPackageKey(Context context, String suffix){
			
			// The name is cached once, so contexts passed in later calls are ignored; for example,
			// suffix _x gives the package name followed by _x.
			if (cachedPackageName == null) {
				cachedPackageName = context.getPackageName();
			}
			return cachedPackageName + suffix;
		}
	
}
