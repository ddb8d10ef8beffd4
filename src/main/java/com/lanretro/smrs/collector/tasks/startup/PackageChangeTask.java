package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.SmrsCollector;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.info.InfoCollector;
import com.lanretro.smrs.collector.snapshot.InventoryWriter;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.proto.Snapshot;
import com.lanretro.smrs.proto.SnapshotBuilder;
import com.lanretro.smrs.model.strings.NameIndexCache;
import com.lanretro.smrs.util.SmrsDaemonManager;

import java.io.IOException;

/**
 * Handles package added, removed and replaced intents: restarts smrsd on its own update and keeps
 * stored package records in step.
 */
public final class PackageChangeTask extends BaseTask
{ @Override protected final void execute(Context context, TaskParams params)
  { if(params.intent != null)
    { try
      { Intent intent = params.intent;
        String action = intent.getAction();
        if(action != null)
        { String dataString = intent.getDataString();
          if(dataString != null)
          { int index = dataString.indexOf(":");
            if(index >= 0)
            { String packageName = dataString.substring(index + 1);
              boolean smrsEnabled = SmrsCollector.isScdEnabled(context);
              boolean replaced = action.equals(Intent.ACTION_PACKAGE_REPLACED);
              boolean selfUpdate = context.getPackageName().equals(packageName);
              if(replaced && selfUpdate )
              { SmrsDaemonManager.killSmrsProcesses(context);
                if(smrsEnabled || !CollectorPrefs.isCollectorAutoShutdown(context))
                { boolean running = SmrsDaemonManager.isSmrsdRunning(context);
                   if(!running)
                   {
                  	  SmrsDaemonManager.startSmrsd(context);
                   }
                  log(context, Log.INFO, packageName + " updated, restart smrsd");
                }
              }
              if(smrsEnabled && !CollectorPrefs.isThrottled(context))
              { boolean removed = action.equals(Intent.ACTION_PACKAGE_REMOVED);
                 boolean running = CollectorPrefs.claimRunningProcess(context, false);
                
                if( removed &&  CollectorPrefs.isRunningInProcess(packageName, context))
                 { log(context, Log.INFO, "Current collector host:'"+packageName+"' removed! Set running NCW to null." );
                  CollectorPrefs.clearRunningProcess(context);
                }
                if(running)
                { boolean added = action.equals(Intent.ACTION_PACKAGE_ADDED);
                  if(added)
                   { CollectorUtil.removePackageRecords(packageName, context);
                  }
                  long count = CollectorUtil.countRecords(context);
                  if(added || removed)
                  { Snapshot snapshot = null;
                    if(action.equals(Intent.ACTION_PACKAGE_REMOVED))//remove this package info
                     { SnapshotBuilder builder = Snapshot.newBuilder();
                      builder.setTimestamp(System.currentTimeMillis());
                      builder.setEnabled(true);
                      builder.setArchived(true);
                      builder.setNameIndex(NameIndexCache.internName(packageName, context));
                      
                      String[] infos = CollectorUtil.lookupDigest(packageName, context);
                      if(infos != null)
                      { builder.setDigestIndex( NameIndexCache.internName(infos[0], context) );   
                        builder.setMDigestIndex(NameIndexCache.internName(infos[1], context)) ;   
                      }
                      
                      // Above 1200 stored records no snapshot is saved, though the package records
                      // are still removed.
                      if(count <= 1200)
                       { snapshot = builder.buildChecked();
                      }
                      CollectorUtil.removePackageRecords(packageName, context);
                    } else
                     if(count <= 1200)
                     { PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 28743);
                       snapshot = InfoCollector.getPackageSnapshot(info, context, true, true);
                    }
                    if(snapshot != null)
                     {
                    	InventoryWriter.saveInventory(context, snapshot);
                    }
                  }//(added || removed)
                }
              }
            }
          }
        }
      } catch(PackageManager.NameNotFoundException e)
       { log(context, Log.ERROR, "Inventory Change process fail:" + e.getMessage(), e);
      } catch(IOException e)
       { log(context, Log.ERROR, "Inventory Change process fail:" + e.getMessage(), e);
      }
    }
  }
}
