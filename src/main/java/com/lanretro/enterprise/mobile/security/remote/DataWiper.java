/*
 * Carries out a one-time remote wipe. It resets the device password, deletes SMS, MMS and SIM
 * contacts through content providers, formats and then clears each external storage path, and
 * finally wipes the device. A step's failure is logged and the next step still runs. Formatting
 * goes through the mount service, and each volume is unmounted with retries before it is
 * formatted. wipe and its helpers are static and never use the singleton.
 */
package com.lanretro.enterprise.mobile.security.remote;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.StoragePaths;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public final class DataWiper {
	
	/**
	 * Created lazily by getInstance and holds no state.
	 */
	private static DataWiper		instance					= null;
	
	private DataWiper() {
	}

	/**
	 * Returns singleton instance of DataWiper.
	 * 
	 * @return Instance of DataWiper.
	 */
	public static DataWiper getInstance() {
		if (instance == null) { 
			instance = new DataWiper();
		}
		return instance;
	}
	
	/**
	 * Deletes messages and contacts stored on the SIM and on the device, once.
	 * This method resets the device password and wipes the device including external SD cards.
	 * @see com.lanretro.enterprise.mobile.security.core.SettingsManager#getSmsAntiTheft()
	 */
	public static void wipe(Context context, String adminPassword) {
		// Only a false flag lets the wipe run, and it is set to true before any step, so a later
		// call does nothing even if this one fails part way.
		SmsAntiTheft smsSettings = SettingsManager.getInstance().getSmsAntiTheft();
		if(!smsSettings.getWipeEnabled()) {
			// mark the wipe as done so that it runs only once
			smsSettings.setWipeEnabled(true);
			
			// reset the device password first
			DeviceAdminManager deviceAdminManager = new DeviceAdminManager(context);
			deviceAdminManager.resetPassword(adminPassword);
			
			//delete messages from phone storage
			try{
		        Uri allMessagesUri = Uri.parse("content://sms");
		        Uri allMultimediaMessagesUri = Uri.parse("content://mms");
		        // A null selection deletes every row; if the SMS delete throws, the MMS delete is
		        // skipped because both share one try.
		        context.getContentResolver().delete(allMessagesUri, null, null);
		        context.getContentResolver().delete(allMultimediaMessagesUri, null, null);
		        PolicyLog.logDebug("messages have been deleted");
			}catch(Exception ex)
			{
				PolicyLog.logDebug("failed to delete messages");
			}
			
			// delete contacts from SIM
			Cursor cursor = null;
			try {
				Uri iccContactsUri = Uri.parse("content://icc/adn");
				
				cursor = context.getContentResolver().query(iccContactsUri, null, null, null, null);
				if (cursor != null) {
					// On an empty cursor moveToFirst leaves it after the last row, so the loop
					// body never runs.
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						// Each delete is keyed on the current row's name (as tag) and number; any
						// exception ends the loop and leaves the remaining SIM contacts in place.
						String where = "tag=" + cursor.getString(cursor.getColumnIndex("name")) + " AND number=" + cursor.getString(cursor.getColumnIndex("number")); 
						// this deletes all occurrences of the name number pair
				        context.getContentResolver().delete(iccContactsUri, where, null);
				        cursor.moveToNext();
					}
					
			        PolicyLog.logDebug("SIM contacts have been deleted");
				}
			} catch (Exception ex) {
				PolicyLog.logDebug("failed to delete SIM contacts");
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
	        
			// wiping files on external volumes
			StoragePaths storagePaths = new StoragePaths();
			// The same list drives formatting and file deletion, so files are still removed from
			// volumes that could not be formatted.
			List<String> extraVolumes = storagePaths.getStoragePaths();
			DataWiper.formatExtraVolumes(extraVolumes);
			
			//wipe sdcards
			for(String path: extraVolumes) {
				deleteRecursively(new File(path));
			}
			
			// wiping device
			deviceAdminManager.wipeDevice();
		}

	}
	
	/**
	 * Children are deleted before their directory, since File.delete fails on a non-empty
	 * directory; delete results are ignored, and a null listFiles result is skipped.
	 */
	private static void deleteRecursively(File fileOrDirectory) {
		if(fileOrDirectory != null && fileOrDirectory.exists()) {
			if(fileOrDirectory.isFile()) {
				fileOrDirectory.delete();
			} else if(fileOrDirectory.isDirectory()) {
				File[] files = fileOrDirectory.listFiles();
				if(files != null) {
					for(File file: files) {
						deleteRecursively(file);
					}
				}
				fileOrDirectory.delete();
			}
		}
	}
	
	/**
	 * If the mount service cannot be obtained the whole step is skipped with one log line.
	 * Otherwise each volume is handled on its own, and a Throwable on one does not stop the rest.
	 */
	private static void formatExtraVolumes(List<String> extraVolumes) {
		IBinder service = ServiceManager.getService("mount");
		IMountService mountService = null; 
		
		if(service != null) {
			mountService = IMountService.Stub.asInterface(service); 
		}
		
		if(mountService == null) {
			PolicyLog.logDebug("unable to format extra SD card as mount server is unavailable");
		} else {
			for(String volume: extraVolumes) {
				try {
					// A volume is formatted only after its state is confirmed as unmounted.
					if(unmountVolume(mountService, volume)) {
						mountService.formatVolume(volume);
						PolicyLog.logDebug(String.format("volume %1s has been formatted", volume));
					} else {
						PolicyLog.logDebug(String.format("unable to format volume %1s", volume));
					}
				} catch (Throwable th) {
					PolicyLog.logDebug(String.format("unable to format volume %1s", volume));
				}
			}
		}
	}
	
	/**
	 * Returns true when the state reads "unmounted", possibly before any attempt. Each attempt
	 * unmounts via reflection, waits 2000 ms and re-reads the state. With at most 3 attempts, a
	 * stuck volume costs about 6 seconds before false is returned.
	 */
	private static final boolean unmountVolume(IMountService mountService, String volume) {
		// Unmount volume if is mounted.
		boolean unmount = false;
		
		if(mountService == null || TextUtils.isEmpty(volume)) {
			return unmount;
		}
		
		try {
			String state = mountService.getVolumeState(volume);
			int maxattempts = 3;
			int loop = 0;
			while(!state.equals("unmounted") && loop < maxattempts){
				// API 13 and lower take (path, force); later versions take a third boolean, which
				// is also passed as true.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Method method = mountService.getClass().getDeclaredMethod("unmountVolume", new Class[] { String.class, boolean.class });
					if(method != null) {
						method.invoke(mountService, new Object[] { volume, true });
					}
				} else {
					Method method = mountService.getClass().getDeclaredMethod("unmountVolume", new Class[] { String.class, boolean.class, boolean.class });
					if(method != null) {
						method.invoke(mountService, new Object[] { volume, true, true });
					}
				}

				Thread.sleep(2000);
				state = mountService.getVolumeState(volume);
				loop++;	
			}
			
			unmount = state.equals("unmounted");
			if(unmount) {
				PolicyLog.logDebug(String.format("volume %1s has been unmounted", volume));
			}
		} catch (Exception e) {
			// Any exception, including a missing method or a null state, is reported as not
			// unmounted.
			unmount = false;
			PolicyLog.logDebug(String.format("unable to unmount volume %1s", volume));
		}

		return unmount;
	}
}
