package com.lanretro.smrs.collector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.lanretro.apk.NetUtils;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.DataSummary;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.collector.tasks.startup.BootTask;
import com.lanretro.smrs.collector.tasks.startup.CallLogCounterTask;
import com.lanretro.smrs.collector.tasks.startup.LogcatTask;
import com.lanretro.smrs.collector.tasks.startup.PackageChangeTask;
import com.lanretro.smrs.collector.tasks.startup.RuntimeInfoTask;
import com.lanretro.smrs.collector.tasks.startup.SmsCounterTask;
import com.lanretro.smrs.collector.tasks.startup.UploadTask;
import com.lanretro.smrs.liveupdate.LiveUpdate;
import com.lanretro.smrs.util.SmrsDaemonManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public final class SmrsCollector {

	static final String TAG = "Smrs";
	static final String SMRS_LOGMONITOR_INTENT = "android.intent.action.SMRS_LOGMONITOR";
	
	private static SmrsCollector instance = null;
	private Config debugConfig = new Config();
	private HashMap<String, BaseTask> actionHandlers = new HashMap<String, BaseTask>();
	private HashMap<String, BaseTask> stickyActionHandlers = new HashMap<String, BaseTask>();
	private PowerManager.WakeLock wakeLock = null;
	private String traceName =  null;
	
	public static SmrsCollector getInstance() {
		if (instance == null) {
			instance = new SmrsCollector();
		}
		return instance;
	}

	private static void log(int priority, String message, Throwable throwable) {
		SmrsDaemonManager.log(null, priority, TAG, message,
				throwable);
	}

	public static void clearCollectedData(Context context) {
		ProviderHolder.getInstance(context).delete(RuntimeInfoUri.uri, null, null);
		ProviderHolder.getInstance(context).delete(PackageInfoUri.uri, null, null);
		ProviderHolder.getInstance(context).vacuum();
	}
	
	private static void initMaxId(Context context, String key) {
		long maxId = CollectorUtil.getSettingLong(context, key, -1);
		if (maxId == -1) {
			maxId = (Long)CollectorUtil.getStatsByOption(context, key, maxId).get("maxId");
			if(maxId!=0){
				CollectorUtil.setSettingLong(context, key, maxId); 
			}
		}
	}

	public static void applySettings(Context context, boolean enable) {
		CollectorPrefs.setCollectorEnabled(context, enable);
		if (enable) {
			CollectorPrefs.claimRunningProcess(context, true);
		} else {
			if (CollectorPrefs.isRunningInProcess(context.getPackageName(),
					context)) {
				CollectorPrefs.clearRunningProcess(context);
			}
			if (CollectorPrefs.isCollectorAutoShutdown(context)) {
				SmrsDaemonManager.killSmrsProcesses(context);
			}
		}
		ProviderHolder.getInstance(context);
		DataSummary summary = CollectorDataProvider.getDataSummary(context,
				RuntimeInfoUri.uri);
		if (summary != null && summary.count > 0) {
			Log.d(TAG, "Runtime info size:" + summary.totalSize
					+ " count:" + summary.count);
		}
		ProviderHolder.getInstance(context);
		summary = CollectorDataProvider.getDataSummary(context,
				PackageInfoUri.uri);
		if (summary != null && summary.count > 0) {
			Log.d(TAG, "Package info size:" + summary.totalSize
					+ " count:" + summary.count);

		}
	}

	public static Config getDebugConfig(Context context) {
		SmrsCollector collector = SmrsCollector.getInstance();
		collector.loadDebugFile(context);
		return collector.debugConfig;
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public static void setAutoShutdown(Context context, boolean autoShutdown) {
		CollectorPrefs
				.setCollectorAutoShutdown(context, autoShutdown);
	}

	private void clearHandlers() {
		actionHandlers.clear();
		stickyActionHandlers.clear();
	}

	public static void setRecoverFromForceStop(Context context, boolean recover) {
		CollectorPrefs.setRecoverFromForceStop(context,
				recover);
	}

	public static boolean isEnabled(Context context) {
		return CollectorPrefs.isCollectorEnabled(context);
	}
	
	public static boolean isScdEnabled(Context context){
		return CollectorPrefs.isCollectorEnabled(context) && CollectorPrefs.getPreferences(context).getBoolean("collector_enable_scd", true);
	} 
	
	// 21600000 ms = 6 hours
	private static void checkAlarmNotWorking(Context context) {
		long lastCollect = CollectorPrefs.getLastCollect(context);
		if (lastCollect > 0
				&& SystemClock.elapsedRealtime() >= 21600000L) {
			if (System.currentTimeMillis() - lastCollect >= 21600000L) {
				log(Log.WARN,
						"Last collect is more than 6 hrs ago, notify client to reset alarm manager",
						null);
				CollectorUtil.sendBroadcast(context,
						"com.lanretro.smrs.collector.intent.action.ALARM_NOT_WORKING");
			}
		}
	}
	
	private void loadDebugFile(Context context) {
		Config config = debugConfig;
		boolean oldconfig = CollectorPrefs.isCollectorDebug(context);
		if (!Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			config.enabled = oldconfig;
			return;
		}
		ConfigFileFilter filter = new ConfigFileFilter();
		try { 
			File roots = context.getFilesDir();
			File[] configs = roots.listFiles(filter);
			if (configs != null && configs.length > 0) {
				for (File configFile : configs) {
					try {
						final String DEBUG_CONFIG_PREFIX = "D1:08:90:7D:42:37:DC:E8:28:14:26:89:31:D2:B9:1B:B0:6E:DF:84";
						String filename = configFile.getName();
						String pattern = filename.substring(0, filename.indexOf("."));
						pattern = NetUtils.sha1Hex(pattern, true);
						if (DEBUG_CONFIG_PREFIX.equals(pattern)){
							BufferedReader reader = new BufferedReader(
									new FileReader(configFile), 256);
							int collect = Integer.valueOf(reader.readLine());
							int upload = Integer.valueOf(reader.readLine());
							String url = reader.readLine();									
							int retry = Integer.valueOf(reader.readLine());
							String temp = reader.readLine();	
									
							if (temp != null) {
								config.verbose = Boolean.valueOf(temp);
								temp = reader.readLine();
								reader.close();
	
								if (temp != null && temp.length() > 5) {
									CollectorPrefs.putSetting(context,
											"luServer", temp);
								}
							}						
							config.enabled = true;
							CollectorPrefs.setCollectorDebug(context, true);
							boolean debugModified = false; 
							if (collect > 0) {
								if (config.interval != collect)
									debugModified = true;
								config.interval = collect;
							}
							if (upload > 0){
								if(config.timeout != upload)
									debugModified =true;
								config.timeout = upload;
							}
							if (debugModified) { 
								Log.i(TAG, "Modified duration alarm:c:"+collect+"u:"+upload);
								CollectorUtil.sendBroadcast(context,
										"com.lanretro.smrs.collector.intent.action.ALARM_NOT_WORKING");								
							}
							if (collect > 0)
								config.interval = collect;
							if (upload > 0)
								config.timeout = upload;
							config.path = url;
	
							if (collect > 0
									&& (collect * 60 * 1000) < CollectorPrefs
											.getMinInterval(context)) {
								CollectorPrefs.setMinInterval(context,
										(collect * 30 * 1000));
							}
	
							if (url != null && url.length() > 5) {
								CollectorPrefs.setCollectorUrl(context, url);
							}
	
							config.retries = retry;
							if (retry > 0) {
								CollectorPrefs.setMaxCollectRecordsCount(
										context, retry);
							}
							if (!oldconfig){
							Log.i(TAG,
									"Debug file loaded! Collect Duration:" + collect
											+ " mins, upload interval:" + upload
											+ " mins, maxium records:" + retry
											+" traceview="+config.verbose);
							}
							return;
						}
					} catch (NoSuchAlgorithmException e) {
						Log.d(TAG, "Fail to get SHA-1 algorithm",e);
					} catch (Throwable e) {
						Log.d(TAG, "Load config fail", e);
					}
				}
			} else {
				Log.i(TAG, "No debug file found! Set debug to false");
				config.enabled = false;
				CollectorPrefs.setCollectorDebug(context,false);
			}
		} catch (Throwable e) {
			Log.d(TAG, "Debug file load exception:" + e.getMessage(), e);
		}
	}
	
	
	public final void handleIntent(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1 || intent == null) {
			return;
		}
		ApplicationInfo info = context.getApplicationInfo();
		// ignore SDK in SD card
		if (info != null
				&& (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			Log.w(TAG, "NCW is not working when installed to SD card!");
			return;
		}

		loadDebugFile(context);

		String action = intent.getAction();
		// set debug trace view fileName
		if (debugConfig.enabled && debugConfig.verbose && action != null) {
			if (action.equals("com.lanretro.smrs.collector.COLLECT_DATA")) {
				traceName = "C" + System.currentTimeMillis() / 1000;
			} else if (action.equals("com.lanretro.smrs.collector.UPLOAD_DATA")) {
				traceName = "U" + System.currentTimeMillis() / 1000;
			}
			if (traceName != null) {
				Debug.startMethodTracing(traceName);
			}
		}

		boolean liveupdate = isScdEnabled(context)
				&& CollectorPrefs.claimRunningProcess(context, false);

		if (liveupdate
				&& ("com.lanretro.smrs.collector.COLLECT_DATA".equals(action) || ConnectivityManager.CONNECTIVITY_ACTION
						.equals(action))) {
			LiveUpdate.runIfDue(context);
		}

		// If smrs collector is NOT in process, no need to do the following time
		// consuming stuff
		boolean handleAction = liveupdate && !CollectorPrefs.isThrottled(context);
		boolean autoShutDown = !handleAction ? CollectorPrefs
				.isCollectorAutoShutdown(context) : false;
		if (autoShutDown
				&& "com.lanretro.smrs.collector.KILL_SMRSD".equals(action)) {
			SmrsDaemonManager.killSmrsProcesses(context);
		}
		try {
			actionHandlers.put("com.lanretro.smrs.collector.COLLECT_DATA",
					new RuntimeInfoTask());
			actionHandlers.put("com.lanretro.smrs.collector.UPLOAD_DATA",
					new UploadTask(false));
			actionHandlers.put(ConnectivityManager.CONNECTIVITY_ACTION,
					new UploadTask(true));

			actionHandlers.put(Intent.ACTION_PACKAGE_ADDED,
					new PackageChangeTask());
			actionHandlers.put(SMRS_LOGMONITOR_INTENT, new LogcatTask());

			stickyActionHandlers.put(Intent.ACTION_PACKAGE_REMOVED,
					new PackageChangeTask());
			stickyActionHandlers.put("com.lanretro.smrs.collector.intent.action.SMS_CHANGED",
					new SmsCounterTask());
			stickyActionHandlers.put("com.lanretro.smrs.collector.intent.action.CALL_CHANGED",
					new CallLogCounterTask());
			stickyActionHandlers.put(Intent.ACTION_PACKAGE_REPLACED,
					new PackageChangeTask());
			stickyActionHandlers.put(Intent.ACTION_TIME_CHANGED,
					new BootTask());

			initMaxId(context, "call_incoming_max_id");
			initMaxId(context, "call_outgoing_max_id");
			
			initMaxId(context, "sms_incoming_max_id");
			initMaxId(context, "sms_out_going_max_id");

			if(!autoShutDown && context.checkCallingOrSelfPermission("android.permission.READ_LOGS") != PackageManager.PERMISSION_DENIED){
				long now = System.currentTimeMillis();
				boolean isDebuggable = debugConfig != null
						&& debugConfig.enabled;
				long version = CollectorPrefs.getSmrsVersion(context);
				if (version <= 0) {
					if (isDebuggable) {
						log(Log.INFO, "Newly installed app, kill smrsd and try to start!",
								null);
					}
					SmrsDaemonManager.killSmrsProcesses(context);
					 if (!SmrsDaemonManager.isSmrsdRunning(context)) {
						SmrsDaemonManager.startSmrsd(context);
					}
				} else {
					long laststart = CollectorPrefs.getNativeStart(context);
					if ((now - SystemClock.elapsedRealtime()) > laststart) {
						laststart = 0;
					}
					if (!SmrsDaemonManager.isSmrsdRunning(context)) {
						if (isDebuggable) {
							log(Log.INFO, "Starting smrsd from "
									+ context.getPackageName()
									+ "! Last start is " + ((now - laststart) / 1000)
									+ " seconds ago", null);
						}
						SmrsDaemonManager.startSmrsd(context);
					} else {
						if (isDebuggable) {
							log(Log.INFO,
									"Smrsd is up and running, just set last native start to now",
									null);
						}
						CollectorPrefs.setNativeStart(context, now);
					}
				}
				}
			TaskParams params = new TaskParams();
			params.config = debugConfig;
			params.intent = intent;
			if (action != null && stickyActionHandlers.containsKey(action)) {
				BaseTask handler = stickyActionHandlers.get(action);
				handler.run(context, params);
			}

			String actionName = intent.getAction();
			if (actionName != null
					&& ("com.lanretro.smrs.collector.COLLECT_DATA"
							.equals(actionName)
							|| "com.lanretro.smrs.collector.UPLOAD_DATA"
									.equals(actionName) || ConnectivityManager.CONNECTIVITY_ACTION
								.equals(actionName))) {
				wakeLock = ((PowerManager) context
						.getSystemService(Context.POWER_SERVICE)).newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.setReferenceCounted(true);
				wakeLock.acquire();
			}

			if (!handleAction) {
				return;
			}

			if (action != null) {
				if (actionHandlers.containsKey(action)) {
					actionHandlers.get(action).run(context, params);
				} else {
					if(action != null && action.equals("com.lanretro.smrs.collector.intent.action.CALL_CHANGED")){			
						Log.d("smrs","get package restart");
						SmrsDaemonManager.killAppProcesses(context);							
					}
					log(Log.DEBUG,
							"Noop! Collector receive action:" + action, null);
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			log(Log.ERROR, "Collector get exception", throwable);
		} finally {
			try {
				releaseWakeLock();
				clearHandlers();
				if (traceName != null) {
					Debug.stopMethodTracing();
				}
				if (handleAction) {
					checkAlarmNotWorking(context);							
				}
			} catch (Throwable throwable) {
				// keep quiet
			}
		}
	}
}
