package com.lanretro.smrs.collector.tasks.startup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.BlobStore;
import com.lanretro.smrs.collector.snapshot.DeviceInfoCollector;
import com.lanretro.smrs.collector.snapshot.InventoryWriter;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.proto.Summary;
import com.lanretro.smrs.model.strings.NameIndexCache;

/**
 * Runs the logcat and inventory subtasks, then stores a compressed diff of the device snapshot
 * against the last saved one, at most once per minimum collect interval.
 */
public final class RuntimeInfoTask extends BaseTask
{ private FullInventoryTask inventoryTask = new FullInventoryTask();
  private LogcatTask logcatTask = new LogcatTask();

  /**
   * Runs after every collect attempt past the interval check: prunes old runtime rows, resets
   * counters, stores the new snapshot as the diff base and maintains the database.
   */
  private static void finishCollect(Context context, Summary ncwLastRtInfo)
  { 
	// A failed prune is only logged, so the counter reset below still happens.
	try{ ProviderHolder.getInstance(context).delete(RuntimeInfoUri.uri, "time<?", new String[] { String.valueOf(CollectorUtil.getBoundaryTime(context)) });
      } catch(Throwable t)
      { log(context, Log.ERROR, "clear old runtime info error:" + t.getMessage(), t);
      }
      CollectorUtil.setSettingLong(context, "sms_incoming_COUNT", 0);
      CollectorUtil.setSettingLong(context, "sms_out_going_COUNT", 0);
      CollectorUtil.setSettingLong(context, "call_incoming_COUNT", 0);
      CollectorUtil.setSettingLong(context, "call_outgoing_COUNT", 0);
      CollectorUtil.clearCrashRecords(context);
      // Only a successful snapshot becomes the new diff base and advances the last-collect time.
      if(ncwLastRtInfo != null)
       {
         BlobStore.saveBlob(context, "lastRuntime", ncwLastRtInfo.toByteArray());
         CollectorPrefs.setLastCollect(context, System.currentTimeMillis());
      } 
      NameIndexCache.reset();
      // database maintenance, at most once every two days
      long lastVacuum = CollectorPrefs.getLastVacuum(context);
      long now = System.currentTimeMillis();
      // A last-vacuum time in the future skips maintenance but is then overwritten with now.
      if(lastVacuum <= now)
      { if(lastVacuum > 0 && now-lastVacuum <= 2 * 24 * 60 * 60 * 1000)
         return;
        ProviderHolder.getInstance(context);
        long dbSize = CollectorDataProvider.getDatabaseSize(context); 
        // Above 8 MB (8388608 bytes) both tables are emptied; returning here leaves the
        // last-vacuum time unchanged, so the check runs again next time.
        if(dbSize > 8 * 1024 * 1024)
        { Log.i("Smrs", "NCW database size is too large:" + (dbSize/1024) +"K. Remove all data!");
          ProviderHolder.getInstance(context).delete(RuntimeInfoUri.uri, null, null);
          ProviderHolder.getInstance(context).delete(PackageInfoUri.uri, null, null);
          return;
        }else
        {  int pkCount=0;
           Cursor cursor = ProviderHolder.getInstance(context).query(PackageInfoUri.uri, new String[] {"count(*)"}, null, null,
                  null);
           if(null != cursor)
           { if(cursor.moveToNext())
              pkCount = cursor.getInt(0);
              cursor.close();
           }
           int rtCount=0;
            cursor = ProviderHolder.getInstance(context).query(RuntimeInfoUri.uri, new String[] {"count(*)"}, null, null,
                  null);
           if(null != cursor)
           { if(cursor.moveToNext())
              rtCount = cursor.getInt(0);
           	
              cursor.close();
           }
           
           
          SharedPreferences.Editor editor = context.getSharedPreferences("ncw_collector", Context.MODE_PRIVATE).edit();
          editor.putLong("ncw_db_size", dbSize);
          editor.putInt("pkg_info_cnt", pkCount);
          editor.putInt("runtime_info_cnt", rtCount);
          editor.commit();
          // 4 MB is 4194304 bytes; a vacuum runs at or above it.
          if(dbSize >= 4 * 1024 * 1024)
          { Log.i("Smrs", "NCW database size is "+(dbSize/1024)+"K, do vacuum!");
            ProviderHolder.getInstance(context).vacuum();
            ProviderHolder.getInstance(context);
            Log.i("Smrs", "NCW database size is shrinked to"+ (CollectorDataProvider.getDatabaseSize(context)/1024)+"K!");
          }
           else
             Log.d("Smrs", "NCW database size is "+(dbSize/1024)+"K");
        }
    } 
      CollectorPrefs.setLastVacuum(context, now);
  }

  /**
   * The subtasks run before the interval check, so they run on every call.
   */
  @Override protected final void execute(Context context, TaskParams params)
  {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    Summary ncwLastRtInfo = null;
    if(isVerbose())
     log(context, Log.INFO, "Executing 2 precommands: log monitor and savefullinventory first");
    logcatTask.run(context, params);
    inventoryTask.run(context, params);
    long lastSend = CollectorPrefs.getLastCollect(context);
    long currentTime = System.currentTimeMillis();
    // A last-collect time of zero or in the future never throttles.
    if(lastSend > 0 && currentTime > lastSend)
    {  long collectInterval = CollectorPrefs.getMinInterval(context);
        if(currentTime-lastSend < collectInterval )
		{
			long elapsed = (currentTime - lastSend)/1000;//sec
			if(isVerbose())
			  log(context, Log.INFO, "Ignoring this collect because it is within minCollectInterval:"+collectInterval + " last collect was "+elapsed+"s agso");
			// Returning here also skips finishCollect, since the try starts below.
			return ;
      }
    }
    
    try
     { log(context, Log.DEBUG, "");
  	
      ncwLastRtInfo = DeviceInfoCollector.collectSnapshot(context);
        // finishCollect still runs, but with null, so the previous diff base is kept.
        if(ncwLastRtInfo == null)
        { log(context, Log.DEBUG, "Collect invalid data");
          return ;
        }
        // Without a saved base no diff is stored; finishCollect saves this snapshot as the base.
        if(BlobStore.hasBlob(context, "lastRuntime"))
        {   Summary lastRtInfo = Summary.parseFrom( BlobStore.loadBlob(context, "lastRuntime"));
         Summary diff = DeviceInfoCollector.diffSnapshots(context, lastRtInfo, ncwLastRtInfo);
             
            if(diff != null)
            {  byte[] comData = InventoryWriter.compress(diff.toByteArray());
            ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
             values.put("data", comData);
           ProviderHolder.getInstance(context).insert(RuntimeInfoUri.uri, values);
          }
            else
           if(isVerbose())
         log(context, Log.INFO, "The diff can not be calculated or there is no diff, return!");
          }else
        { if(isVerbose())
         log(context, Log.INFO, "There is no saved runtime info.No diff will be calculated");
       }

    } catch(Exception e)
     { log(context, Log.ERROR, "Collect failed", e);
    } finally
     {finishCollect(context, ncwLastRtInfo);
    }
}
}
