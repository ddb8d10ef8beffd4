package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.info.InfoCollector;
import com.lanretro.smrs.collector.snapshot.DeviceInfoCollector;
import com.lanretro.smrs.collector.snapshot.InventoryWriter;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.proto.Snapshot;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

// saves a full package inventory to the local DB unless a current one is already saved
public class FullInventoryTask extends BaseTask
{
  @Override
  protected final void execute(Context context, TaskParams params)
  { boolean enabled = CollectorPrefs.isCollectorEnabled(context);
    try
     { if(enabled)
       { boolean saved = CollectorUtil.getSettingBoolean(context, "full_inventory_saved", false);
         long saveTime = CollectorUtil.getSettingLong(context, "full_inventory_saved_time", 0);
        Calendar calendar = Calendar.getInstance();
        // The saved time is the due date for regeneration; once it has passed, the saved flag is
        // cleared.
        if(saved && saveTime > 0 && calendar.getTimeInMillis() > saveTime)
        { if(isVerbose())
           log(context, Log.INFO, "Full inventory saved but out of date.Set 'saved' to false and regenerate!");
          CollectorUtil.setSettingBoolean(context, "full_inventory_saved", saved = false);
        }
        if(!saved)
        { long firstCollect = CollectorPrefs.getFirstCollect(context);
          // The first collect time is set only once.
          if(firstCollect <= 0)
          { Log.d("Smrs", "Setting first collect to " + new java.util.Date());
            CollectorPrefs.setFirstCollect(context, System.currentTimeMillis());
          }
          int count = CollectorUtil.countRecords(context);
          List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
          // Collects only if the DB holds fewer records than installed packages; either way the
          // inventory is then marked saved.
          if(count < packageInfos.size())
          {
        	  if(isVerbose())
        		log(context, Log.INFO, "Generating full inventory ...(" + count + " items in local DB)");
           List<Snapshot> ncwPkgInf = InfoCollector.collectPackageRecords(context, packageInfos);
          if(isVerbose())
           log(context, Log.INFO, "Saving full inventory to DB...");
          for(Snapshot snapshot : ncwPkgInf)
           InventoryWriter.saveInventory(context, snapshot);
          if(isVerbose())
            log(context, Log.INFO, "Saving Device Info to DB...");
           Snapshot ncwDevInfo = DeviceInfoCollector.getDeviceInfo(context);
            InventoryWriter.saveInventory(context, ncwDevInfo);
          }else
          { if(isVerbose())
           log(context, Log.INFO, "Will not generate and save full inventory! Too many saved in database:" + count);
          }
          CollectorUtil.setSettingBoolean(context, "full_inventory_saved", true);
          // The due date is now plus the upload interval in days, e.g. 7 puts it a week ahead.
          calendar.add(Calendar.DAY_OF_YEAR, (int)CollectorPrefs.getFullInventoryUploadInterval(context));
          CollectorUtil.setSettingLong(context, "full_inventory_saved_time", calendar.getTimeInMillis());
          if(isVerbose())
           log(context, Log.INFO, "Full inventory generated and saved! Perform a vacuum for optiomization");
          long vacuumTime = CollectorPrefs.getLastVacuum(context);
          // Vacuums here only if no vacuum time was ever stored.
          if(vacuumTime <= 0)
          { log(context, Log.INFO, "Performing a vacuum for optimization!");
            ProviderHolder.getInstance(context).vacuum();
            CollectorPrefs.setLastVacuum(context, System.currentTimeMillis());
          }
        } else
         if(isVerbose())
           log(context, Log.INFO, "Full inventory saved! Return dircetly...");
      }
    } catch(IOException e)
     { log(context, Log.ERROR, "Inventory Change process fail", e);      
    }
  }
}
