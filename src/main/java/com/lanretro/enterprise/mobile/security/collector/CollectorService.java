/*
 * Runs collector work off the main thread: onCreate starts a HandlerThread and a CollectorHandler
 * on its looper, and every start intent is queued as a message that the handler passes to the
 * CollectorController. START_STICKY asks the system to recreate the service after it is killed.
 * onDestroy sends the DEBUG collector command while the watch setting and enrollment are on.
 */
package com.lanretro.enterprise.mobile.security.collector;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.smrs.collector.CollectorController;

public class CollectorService extends Service {

	private HandlerThread handlerThread = null;
	private CollectorHandler handler = null;
	Service service;
	CollectorController collector = new CollectorController();

	public CollectorService() {
		service = this;
	}

	/**
	 * Lets another Service act as the context handed to the controller in place of this instance.
	 */
	public CollectorService(Service service) {
		this.service = service;
	}

	private int handleCommand(Intent intent, int flag, int startId) {
		handler.obtainMessage(0, intent).sendToTarget();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		handlerThread = new HandlerThread("NortonCommunityWatch");
		handlerThread.getLooper();
		handlerThread.start();
		handler = new CollectorHandler(this, handlerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (SettingsManager.getInstance().getGlobalSettings().getNortonWatchEnabled()
				&& SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
			Intent serviceIntent = new Intent(
					CollectorAlarms.INTENT_ACTION_COLLECTOR);
			serviceIntent.setPackage(getPackageName());
			serviceIntent.putExtra(CollectorAlarms.COLLECTOR_ARG_KEY,
					CollectorAlarms.COLLECTOR_ARG_DEBUG);
			startService(serviceIntent);
		}
	}

	/**
	 * Older start path; it passes flag 0 and otherwise takes the same route as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		return handleCommand(intent, flag, startId);
	}

}
