package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.liveupdate.LiveUpdateController;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.File;
import java.util.List;

/**
 * One scan run. It scans packages when target bit 0x1 is set and file paths when bit 0x10 is
 * set. The path scanner calls visit for each path.
 */
public class ScanTask extends ScanStep implements PathVisitor
{

	
	// number of batches the scanned paths are split into; every batchCount-th path is flagged
    private int batchCount = 0;
	
	// number of paths in one batch
	private int batchSize = 0;
	
	// count of scanned paths
	private int processedCount = 0;
	
	
	private List packages = null;
	
	private PathScanner pathScanner = null;
	private int scanType = 3;
	private long startTime;
	
	public ScanTask(Context ctx, ScanNotifier engine, int type)
	{
		super(ctx, engine);
		pathScanner = PathScanner.getInstance();
		scanType = type;
	}

	/**
	 * True marks the item as detected, which is how it is reported as found.
	 */
	private boolean isMalicious(ScanItem item)
	{
		return runner.getFilter().accept(item);
	}

	/**
	 * Always returns true. It logs the termination and reports the scan as cancelled.
	 */
	private boolean abortScan()
	{
		PolicyLog.logInfoCode(context, 1, 1004, "", R.string.malware_log_scan_terminated);
		runner.notifyScanCancelled(null);
		return true;
	}

	public final void setPackages(List packages)
	{
		// The progress maximum starts as the package count. begin later replaces it with packages
		// plus one batch.
		this.packages = packages;
		// set the count of packages to be scanned
		ScanManager.getInstance().setProgressMax(packages.size());
	}
	@Override
	public final boolean begin()
	{
		// On first run this returns false, so run aborts the scan.
		if (ScanManager.getInstance().isFirstRun()) return false;
		
		// Elapsed scan time is measured from here. finish reports it.
		startTime = System.currentTimeMillis();
		ScanManager.getInstance().clearPending();
		
		int progressMax = 0;
		int pathCount = 0;
		// package step
		if ((this.targets & 1) != 0 && packages != null)
		{
			progressMax = progressMax + packages.size();
		}
		
		// path step
		if ((this.targets & 0x10) != 0 )
		{
			// A negative count means the path walk failed, and the scan is aborted.
			pathCount = pathScanner.countHits(this);
			if (pathCount < 0) return (false);
			
			if (pathCount > 20)
			{
				// count the batches here
				if (pathCount % 20 != 0)
				{
					// For 45 paths: 45/20+1 = 3 batches, and 45%3 is 0, so the size is 15. For 41
					// paths: 3 batches, rounded up to 14.
					batchCount = pathCount/20+1;
					if (pathCount%batchCount != 0)
					{
						batchSize = pathCount/batchCount+1;
					}
					else
					{
						batchSize = pathCount/batchCount;
					}
				}
				// if the size is divisible by the batch limit
				else
				{
					// For 40 paths this gives 2 batches of 20.
					batchCount = pathCount/20;
					batchSize = 20;
				}
			}
			else
			{
				// With 20 or fewer paths there is one batch, so every path is flagged.
				batchSize = pathCount;
				batchCount = 1;
			}
		}

		
		// The total count is the total work, counting paths plus packages.
		ScanManager.getInstance().setTotalCount(pathCount + progressMax);
		
		// The progress maximum is the package count plus one batch of paths.
		progressMax = progressMax + batchSize;
		ScanManager.getInstance().setProgressMax(progressMax);
		runner.notifyScanStarted(null);
		return (true);
	}

	// scans a single path; returning false stops the path scan
	@Override
	public final boolean visit(String filepath)
	{
		// Returning false when the scan is disabled lets a cancel stop the path walk.
		if (!ScanManager.getInstance().isScanning())
			return false;
		
		ScanItem item = new ScanItem();
		File scanFile = new File(filepath);
		
		item.setName(scanFile.getName());
		item.setPath(filepath);
		item.type = 3;

		item.detected = isMalicious(item);
		// file is suspicious or not based on engine scan result
		if (item.detected)
		{
			item.type = 2;
		}
		
		// Flags the first path and every batchCount-th after it. With 3 batches, paths 0, 3, 6 and
		// so on are flagged.
		if (0 == (processedCount % batchCount))
		{
			item.countsProgress = true;
			
		}
		processedCount++;
		// report the item to the notifier
		runner.notifyItemUpdated(item);
		
		return true;
	}

	/**
	 * Scan entry point. It returns at once if another scan already holds the scanning flag.
	 */
	@Override
	public final void run()
	{
		// a scan is already running
		if (ScanManager.getInstance().isScanning())
		{
			return;
		}
		
		// forbid ALL scans except on-demand while updating
		if (scanType != 3)
		{
			// wait for update 4min max (60*4=240)
			int i = 0;
			// Scans that are not on demand wait while a live update runs. There are at most 4
			// checks a minute apart, and after that the scan proceeds anyway.
			while(i++ < 4 && LiveUpdateController.getInstance().isRunning())
			{
				try
				{
					PolicyLog.logAlert(context, 1, StringResources.getFormattedString(context, R.string.malware_log_scan_waitliveupdate, i));
					// check again in 60 seconds
					Thread.sleep(60 * 1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt only ends the current wait; the loop checks again.
					e.printStackTrace();
				}
			}
		}
		
		// get 'lock' on scan to avoid multiple instances
		synchronized (ScanTask.class)
		{
			// Re-checks inside the lock so that two threads passing the earlier check cannot both
			// start a scan.
			if (ScanManager.getInstance().isScanning())
				return;
			ScanManager.getInstance().setScanning(true);
		}
		
		int log = 0;
		
		// Scan types not listed below keep id 1032 and log resource 0.
		int id = 1032;
		switch (this.scanType)
		{
		case 1: 
			id = 1032;
			log = R.string.malware_log_scan_type_schedule;
			break;
		case 3:
			id = 1031;
			log = R.string.malware_log_scan_type_manual;
			break;
		case 5:
			id = 1034;
			log = R.string.malware_log_scan_type_remote;
			break;
		case 6:
			id = 1033;
			log = R.string.malware_log_scan_type_aur;
			break;
		case 4:
			id = 1036;
			log = R.string.malware_log_scan_type_sdmounted;
			break;
		case 7:
			id = 1037;
			log = R.string.malware_log_scan_type_policydemand;
			break;
		}
			
		 PolicyLog.logInfoCode(context, 1, id, "", log);
		
		if (!begin())
		{
			abortScan(); 
			return; 
		}
		
		PolicyLog.logInfoCode(context, 1, 1002, "", R.string.malware_log_scan_processing);
	    
		if ((this.targets & 1) != 0 && packages != null)
		{
			PolicyLog.logWarnCodeIfEnabled(context, 1, 1041, "", R.string.malware_log_scan_process_scanapk);
			for(ScanItem pkg : (List<ScanItem>) packages)
			{
				// Checked per package so a cancel takes effect between packages.
				if (!ScanManager.getInstance().isScanning())
				{
					abortScan();
					return;
				}
				
				PackageManager pm = context.getPackageManager();
				if (pm.getApplicationLabel(pkg.getPackageInfo().applicationInfo) != null)
				{
					pkg.setLabel(pm.getApplicationLabel(pkg.getPackageInfo().applicationInfo).toString());
				}
				
				if (isMalicious(pkg))
				{
					pkg.detected = true;
				}
				runner.notifyItemUpdated(pkg);
			}
		}
		
		// The path step is skipped when external storage is not mounted.
		if ( (this.targets & 0x10) != 0 && CommonUtils.isExternalStorageMounted() )
		{
			PolicyLog.logWarnCodeIfEnabled(context, 1, 1042, "", R.string.malware_log_scan_process_scansdcard);
			// Restarts the count so batch flagging begins at the first path.
			processedCount = 0;
			if( !pathScanner.scanAll(this) ) { abortScan(); return; }
		}
		
		// Called for its effects: it records the elapsed time and reports the scan finished.
		finish();

	}

	@Override
	public final boolean finish()
	{
		// Milliseconds since begin started the scan.
		long amountTime = System.currentTimeMillis() - startTime;
		ScanManager.getInstance().setTotalTime(amountTime);
		
		runner.notifyScanFinished(null);
		return true;
	}

}
