/*
 * The found items are stored as one string in malware preferences. Each item is six Base64 fields,
 * each ending in ';', and loadItems parses them back. addItem sends items to the committed list,
 * to pending, or to both, depending on autoScan and bypass, and commitPending replaces the
 * committed list with pending. getItems calls prune, which drops entries whose package is no
 * longer installed or whose file is gone, and rewrites storage when it drops any. The scan flags
 * and counters are polled by scanners; for example, PathScanner stops walking as soon as
 * isScanning turns false.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.MalwarePreferences;
import com.lanretro.enterprise.mobile.security.core.MalwareSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.Base64;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Process-wide holder of found risk items. items is the committed, persisted list. pending
 * collects items while autoScan is off, until commitPending or clearPending. Most accessors lock
 * on this instance. progress, totalTime, silent, firstRun and active are read and written without
 * a lock.
 */
public final class ScanManager
{
  static ScanManager instance = null;

  private List pending = null;
  private List items = null;

  private int progressMax = 0;
  private int totalCount = 0;
  private long totalTime;
  private boolean scanning = false;
  private boolean paused = false;
  private boolean busy = false;
  private boolean running = false;
  private boolean silent = false;
  private boolean dirty = false;
  /**
   * True sends new items straight to items; false holds them in pending.
   */
  private boolean autoScan = true;
  private boolean firstRun = false;
  private int progress = 0;
  private boolean active = false;

  private ScanManager()
  {
    pending = new ArrayList();
    items = new ArrayList();
  }
  
  /**
   * Returns null when data is null or when encoding throws; the exception message is logged.
   */
  private static String encode(String data)
  {
    String encoded = null;

    try
    {
      encoded = (data == null ? null : Base64.encode(data.getBytes("UTF-8")));
    }
    catch (Exception e)
    {
      PolicyLog.logDebug(e.getMessage());
    }

    return encoded;
  }

  /**
   * An empty field is stored as an encoded blank. StringTokenizer skips empty tokens, so an empty
   * field would shift every later field of the record.
   */
  private static String encodeField(String field)
  {
    return field.trim().equals("") ? encode(" ") : encode(field);
  }

  /**
   * Writes the items field in the order label;name;blank;path;priority;type;. For example, an item
   * at priority 2 and type 1 gives six encoded tokens, the last two being the encodings of "2" and
   * "1". loadItems relies on this exact order and count, so a field added here must also be added
   * to its position switch.
   */
  private void persist(Context context, List snapshot)
  {
    StringBuilder builder = new StringBuilder(items.size() * 100);

    for (ScanItem item : (List<ScanItem>) items)
    {
      builder.append(encodeField(item.getLabel()));
      builder.append(";");
      builder.append(encodeField(item.getPackageName()));
      builder.append(";");
      // The third field is always an encoded blank, and loadItems reads it and throws it away.
      builder.append(encode(" "));
      builder.append(";");
      builder.append(encodeField(item.getPath()));
      builder.append(";");
      builder.append(encode(Integer.valueOf(item.getPriority()).toString()));
      builder.append(";");
      builder.append(encode(Integer.valueOf(item.type).toString()));
      builder.append(";");
    }

    SettingsManager.getInstance().getMalwarePreferences().setFoundMalware(builder.toString());
  }

  public static synchronized ScanManager getInstance()
  {
    if (instance == null)
    {
      instance = new ScanManager();
    }

    return instance;
  }

    /**
     * Returns null when data is null or when decoding or the UTF-8 conversion throws.
     */
    private static String decode(String data)
  {
    String decoded = null;

    try
    {
      decoded = (data == null ? null : new String(Base64.decode(data), "UTF-8"));
    }
    catch (Exception e)
    {
      PolicyLog.logDebug(e.getMessage());
    }

    return decoded;
  }

  /**
   * A null context falls back to the application context. Items of type 1 are looked up in the
   * package manager, items of type 2 or 3 are checked on the file system, and all other types are
   * kept as they are.
   */
  private void prune(Context context)
  {
    synchronized (this)
    {
      boolean changed = false;

      Context ctx = (context == null ? CommonUtils.getAppContext() : context);
      Iterator iter = items.iterator();

      while (iter.hasNext())
      {
        ScanItem item = (ScanItem) iter.next();

        if (item.type == 1)
        {
          PackageInfo pkg = null;

          try
          {
            // An uninstalled package throws NameNotFoundException, so pkg stays null and the item
            // is dropped below.
            pkg = ctx.getPackageManager().getPackageInfo(item.getPackageName(), 0);
          }
          catch (PackageManager.NameNotFoundException e)
          {
            // This is *expected*
            PolicyLog.logDebug(item.getLabel());
          }

          if (pkg == null)
          {
            //The package isn't on the device anymore, so its
            //not a risk and can be removed.

            iter.remove();
            changed = true;
          }
          else if (item.getPackageInfo() == null)
          {
            //Attach the package info so subsequent pruning
            //isn't necessary unless its necessary.
            item.attachPackageInfo(pkg,ctx);
          }
        }
        else if ((item.type == 2) || (item.type == 3))
        {
        	if(!new File(item.getPath()).exists())
        	{
        		iter.remove();
        		changed = true;
        	}
        }
      }

      // Storage is rewritten only when something was dropped, so a plain read through getItems
      // usually causes no write.
      if (changed)
      {
        persist(ctx, items);
      }
    }
  }

  public final void setProgress(int progress)
  {
    this.progress = progress;
  }

  public final void setTotalTime(long totalTime)
  {
    this.totalTime = totalTime;
  }

  /**
   * Replaces the committed list rather than merging with it, so an item found in an earlier scan
   * but missing from pending is lost. pending is emptied after the copy, so the next run of scans
   * starts from nothing.
   */
  public final void commitPending(Context context)
  {
    synchronized (this)
    {
      this.items.clear();
      this.items.addAll(pending);

      //Empty the pending list.
      pending.clear();
      persist(context, items);
    }
  }

  /**
   * Every item that matches is removed from pending without logging. Each match removed from items
   * logs an entry chosen by its priority and starts one log upload. Storage is rewritten even when
   * nothing matched.
   */
  public final void removeItem(Context context, ScanItem item)
  {
    synchronized (this)
    {
      if (this.pending != null)
      {
        if (this.pending.size() > 0)
        {
          for (Iterator iter = this.pending.iterator(); iter.hasNext();)
          {
            final ScanItem scanItem = (ScanItem) iter.next();

            if (scanItem.matches(item))
            {
              iter.remove();
            }
          }
        }
      }    
      
      synchronized (this)
      {
        if (this.items != null)
        {
          if (this.items.size() > 0)
          {
            for (Iterator iter = this.items.iterator(); iter.hasNext();)
            {
              final ScanItem scanItem = (ScanItem) iter.next();

              if (scanItem.matches(item))
              {
                iter.remove();
                switch(scanItem.getPriority()){
                	case 1:
                		PolicyLog.logInfoText(CommonUtils.getAppContext(), 
										  	  1,
											  1021,
											  ScanUtils.buildNameVersionXml(scanItem.getPackageName(), scanItem.getVersionName()),
											  StringResources.getFormattedString(CommonUtils.getAppContext(), 
											  									 R.string.malware_log_scan_riskremove_whitelist,
															   	   				 scanItem.getPackageName() ) );
                	break;
                	case 2:
                		// At priority 2, installed packages and files get different log codes and
                		// message resources.
                		if(scanItem.type == 1)
                		{
                			PolicyLog.logInfoText(CommonUtils.getAppContext(), 
                								  1, 
                								  1022,
                								  ScanUtils.buildNameVersionXml(scanItem.getPackageName(), scanItem.getVersionName()),
                								  StringResources.getFormattedString(CommonUtils.getAppContext(), 
                								  									 R.string.malware_log_scan_riskremove_malware_apk,
                								  									 scanItem.getPackageName() ) );
                		}	
                		else
                		{
                			PolicyLog.logInfoText(CommonUtils.getAppContext(), 
                								  1, 
                								  1023,
                								  ScanUtils.buildNameVersionXml(scanItem.getPackageName(), scanItem.getVersionName()),
                								  StringResources.getFormattedString(CommonUtils.getAppContext(), 
                								  									 R.string.malware_log_scan_riskremove_malware_file,
                								  									 scanItem.getPackageName() ) );
                		}
                	break;
                	case 3:
							PolicyLog.logInfoText(CommonUtils.getAppContext(), 
					  			  				  1, 
									  			  1024,
									  			  ScanUtils.buildNameVersionXml(scanItem.getPackageName(), scanItem.getVersionName()),
									  			  StringResources.getFormattedString(CommonUtils.getAppContext(), 
									  									  	  		     R.string.malware_log_scan_riskremove_blacklist,
									  									  	  		     scanItem.getPackageName() )	);
                	break;
                }
                // Runs for each removed item, even when its priority is outside 1 to 3 and so
                // nothing was logged.
                CommonUtils.startUploadLog();
              }
            }
          }
        }
      }
      persist(context, items);
    }
  }

  /**
   * With autoScan on, the item goes only to items; with autoScan off, only to pending; bypass puts
   * it in both. In each list, an item that matches an existing one is skipped. For example, with
   * autoScan false and bypass false, only pending grows, yet persist still rewrites the unchanged
   * committed list.
   */
  public final void addItem(Context context, ScanItem item, boolean bypass)
  {
    synchronized (this)
    {
      if (autoScan || bypass)
      {
        boolean exists = false;

        if (items != null)
        {
          if (item != null)
          {
            for (Iterator iter = items.iterator(); iter.hasNext();)
            {
              ScanItem current = (ScanItem) iter.next();

              if (current.matches(item))
              {
                exists = true;
                break;
              }
            }
          }
        }

        if (!exists)
        {
          items.add(item);
        }
      }

      if (!autoScan || bypass)
      {
        boolean exists = false;

        if ((pending != null) && (item != null))
        {
          for (Iterator iter = pending.iterator(); iter.hasNext();)
          {
            ScanItem current = (ScanItem) iter.next();

            if (current.matches(item))
            {
              exists = true;
              break;
            }
          }
        }

        if (!exists)
        {
          pending.add(item);
        }
      }

      persist(context, items);
    }
  }

  public final void setActive(boolean active)
  {
    this.active = active;
  }

  public final boolean isActive()
  {
    return active;
  }

  /**
   * Prunes first and then returns the internal list itself, not a copy, so a caller that changes
   * it changes the committed list.
   */
  public final List getItems(Context context)
  {
    synchronized (this)
    {
      prune(context);
      return items;
    }
  }

  public final void setTotalCount(int totalCount)
  {
    synchronized (this)
    {
      this.totalCount = totalCount;
    }
  }

  public final void setScanning(boolean scanning)
  {
    synchronized (this)
    {
      this.scanning = scanning;
    }
  }

  public final void setProgressMax(int progressMax)
  {
    synchronized (this)
    {
      this.progressMax = progressMax;
    }
  }

  /**
   * Parses records by token position. Every sixth token completes an item, marked detected.
   * A truncated trailing record is never added. Only priority 1 or 2 is applied, so any other
   * value keeps the default 3.
   */
  public final void loadItems(Context context)
  {
    synchronized (this)
    {
      MalwarePreferences prefs = SettingsManager.getInstance().getMalwarePreferences();
      String data = prefs.getFoundMalware();

      // The old list is replaced before parsing, so when the stored data is null the result is an
      // empty list.
      items = new ArrayList();

      int i = 0;
      ScanItem item = null;

      if (data != null)
      {
        for (StringTokenizer tok = new StringTokenizer(data, ";"); tok.hasMoreElements();)
        {
          // i counts tokens, and i % 6 gives each token its field: 1 label, 2 name, 3 ignored, 4
          // path, 5 priority, 0 type. For example, 14 tokens give two full items plus a third that
          // is started but never added.
          i++;
          //Decode the scan item header values.
          if ((i % 6) == 1)
          {
            item = new ScanItem();
            item.setLabel(decode(tok.nextToken()));
          }
          else if ((i % 6) == 2)
          {
            item.setName(decode(tok.nextToken()));
          }
          else if ((i % 6) == 3)
          {
        	  tok.nextToken();
          }
          else if ((i % 6) == 4)
          {
            item.setPath(decode(tok.nextToken()));
          }
          else if ((i % 6) == 5)
          {
            // A token that does not decode to a number makes parseInt throw. The list then keeps
            // only the complete items parsed before it.
            int priority = Integer.parseInt(decode(tok.nextToken()));

            if ((priority > 0) && (priority < 3))
            {
              item.restrictPriority(priority);
            }
          }
          else if ((i % 6) == 0)
          {
            item.type = (Integer.parseInt(decode(tok.nextToken())));
            item.detected = true;
            items.add(item);
          }
        }

        // Totals are read only when item data exists; otherwise the values in memory are kept.
        totalCount = prefs.getScanTotalCount();
        totalTime = prefs.getScanTotalTime();

        // Pruning right after loading drops packages uninstalled since the last save and rewrites
        // storage if any were dropped.
        prune(context);

        if (items.size() > 0)
        {
          // When items remain, the function is on, the removal reminder is on and the interval is
          // positive, the manager is marked busy and running and the reminder alarm is scheduled.
          if(SettingsManager.getInstance().getThreatSettings().isFunctionEnabled()
        		  && SettingsManager.getInstance().getThreatSettings().isThreatRemovalReminderEnabled()
        		  && SettingsManager.getInstance().getThreatSettings().getThreatPromptInterval()>0){
              ScanManager.getInstance().setBusy(true);
              ScanManager.getInstance().setRunning(true);

              CommonUtils.scheduleMalwareAlarmAfterCheck(context);        	  
          }
        }
      }
    }
  }

  public final void setPaused(boolean paused)
  {
    synchronized (this)
    {
      this.paused = paused;
    }
  }

  public final boolean isScanning()
  {
    synchronized (this)
    {
      return scanning;
    }
  }

  /**
   * Writes the totals that loadItems reads back, without taking the lock.
   */
  public final void persistSettings(Context context)
  {
    MalwarePreferences prefs = SettingsManager.getInstance().getMalwarePreferences();
    prefs.setScanTotalCount(totalCount);
    prefs.setScanTotalTime(totalTime);
  }

  public final void setBusy(boolean busy)
  {
    synchronized (this)
    {
      this.busy = busy;
    }
  }

  public final boolean isPaused()
  {
    synchronized (this)
    {
      return paused;
    }
  }

  public final void setRunning(boolean running)
  {
    synchronized (this)
    {
      this.running = running;
    }
  }

  /**
   * With the reminder off, busy is reset on every call, so in that case the result is false.
   */
  public final boolean isBusy()
  {
    MalwareSettings settings = SettingsManager.getInstance().getThreatSettings();

    if (settings.isThreatRemovalReminderEnabled())
    {
      return this.busy;
    }
    else
    {
      //Clear any old busy state from piling up.
      setBusy(false);
      return this.busy;
    }
  }

  public final int getProgress()
  {
    return progress;
  }

  public final void setSilent(boolean silent)
  {
    this.silent = silent;
  }

  public final long getTotalTime()
  {
    return totalTime;
  }

  public final void setDirty(boolean dirty)
  {
    synchronized (this)
    {
      this.dirty = dirty;
    }
  }

  public final int getTotalCount()
  {
    synchronized (this)
    {
      return totalCount;
    }
  }

  public final void setAutoScan(boolean autoScan)
  {
    synchronized (this)
    {
      this.autoScan = autoScan;
    }
  }

  public final int getProgressMax()
  {
    synchronized (this)
    {
      return progressMax;
    }
  }

  public final void setFirstRun(boolean firstRun)
  {
    this.firstRun = firstRun;
  }

  /**
   * Does not prune, unlike getItems, so the count can include items whose package or file has
   * gone.
   */
  public final int getItemCount()
  {
    synchronized (this)
    {
      return items.size();
    }
  }

  public final void clearPending()
  {
    synchronized (this)
    {
      //Empty the pending list.
      pending.clear();
    }
  }

  public final boolean isSilent()
  {
    return silent;
  }

  public final boolean isDirty()
  {
    synchronized (this)
    {
      return dirty;
    }
  }

  public final boolean isFirstRun()
  {
    return firstRun;
  }
}
