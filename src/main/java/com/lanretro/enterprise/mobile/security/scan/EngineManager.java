package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.starmobile.androidwrapper.DynamicEngineLoader;
import com.lanretro.starmobile.androidwrapper.MobileSecurityEngineUtils;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton owning the scan engine. Engine and defs live in two slots, "ping" and "pong". Each
 * update is built in the slot not in use and replaces the active one only after it loads, so a
 * failed update leaves the running scanner in place.
 */
public final class EngineManager
{
	private static EngineManager instance = null;
	private final Context context;

	// STAR Engine instance
	private MobileSecurityScanner scanner;
	/**
	 * Index into engineSlots; -1 means no slot is loaded.
	 */
	private StagingDir[] engineSlots;
	private int activeSlot;

	/**
	 * Index 0 names the regular defs subdirectory and index 1 the beta one. installFrom replaces
	 * the subdirectory with the given name.
	 */
	static final String[] defDirNames = {"defs", "bldefs"};

	/**
	 * 
	 * @param ctx
	 *            is application context
	 * 
	 */
	private EngineManager(Context ctx)
	{
		this.context = ctx;
	}
	
	/**
	 * Get the index of the next slot to use.
	 * @param slot current slot, negative if there is none
	 * @return index of the next slot to use
	 */
	private int nextSlot(int slot)
	{
		// Alternates between slots: -1 gives 0, 0 gives 1, 1 gives 0.
		return (slot < 0) ? 0 : (slot+1) % engineSlots.length;
	}

	/**
	 * Return singleton instance for EngineManager object (EngineManager)
	 * @param ctx
	 *            is Activity or application context
	 * 
	 *            In case called outside Activity, context must be Application
	 *            not Service, because service dies and context dies with it
	 * @return the EngineManager instance
	 */
	public synchronized static EngineManager getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new EngineManager(ctx);
			instance.scanner = null;
			// Mode 0 makes the directory private to the app.
			File engineDataDir = instance.context.getDir("engineData", 0);
			instance.engineSlots = new StagingDir[2];
			instance.engineSlots[0] = new StagingDir(engineDataDir, "ping");
			instance.engineSlots[1] = new StagingDir(engineDataDir, "pong");
			instance.activeSlot = -1;
			// Uses the first slot that loads. activate deletes any slot that fails, so a broken
			// slot is cleared on the way.
			for (int i=0; i<instance.engineSlots.length; i++)
			{
				if (instance.activate(instance.engineSlots[i]))
				{
					PolicyLog.logDebug("Successfully loaded scanner from already installed directory: " + instance.engineSlots[i].getPath());
					instance.activeSlot = i;
					// go ahead and get rid of the other slot in case
					// remains of a previous partial install
					instance.engineSlots[instance.nextSlot(instance.activeSlot)].delete();
					break;
				}
			}

			// If neither slot loads, the engine and defs bundled in assets are installed, always
			// into slot 0.
			if (instance.activeSlot < 0)
			{
				PolicyLog.logDebug("Attempting to install engine and defs from assets");
				StagingDir d = instance.engineSlots[0];
				d.create();
				try
				{
					instance.copyAssets("engine", d.getEngineDir());
					instance.copyAssets("defs", d.getDefsDir());
					// If this activation fails, activeSlot stays -1 and every update method
					// refuses to run.
					if (instance.activate(d))
					{
						instance.activeSlot = 0;
						PolicyLog.logDebug("Successfully installed engine and defs from assets");
					}
				}
				catch (IOException e) 
				{
					// A copy failure is only logged; the manager is still returned, with no
					// scanner.
					PolicyLog.logErrorText(instance.context, 6, 6003, "", "Failed to copy engine or defs from assets: " + e.getMessage());
				}
			}
		}

		return instance;
	}

	/**
	 * Scan with the given engine parameter map.
	 * @param params
	 *            the engine scan parameters
	 * @return the scan results, or null if no engine is loaded or the scan failed
	 */
	private List scanMap(Map params)
	{
		List scanResults = null;
		// With no engine, or when the engine call throws, the result is null rather than an empty
		// list.
		if (scanner == null)
		{
			PolicyLog.logDebug("Scan Error, Failed to load engine");
		}
		else
		{
			try
			{
				scanResults = scanner.malwareScanFile(params);
				if (!scanResults.isEmpty())
				{
					Iterator iter = scanResults.iterator();
					while (iter.hasNext())
					{
						Map scanResult = (Map)iter.next();
						// Each result map is keyed by integers: 2 gives the infected file and 3
						// the malware type.
						String infectedFile = (String)scanResult.get(2);
						String malwareType = (String)scanResult.get(3);
						PolicyLog.logDebug("Found malware: "+ infectedFile);
						PolicyLog.logDebug("malware type: "+ malwareType);
					}
				}
			}
			catch (Exception e)
			{
				PolicyLog.logDebugError("Failed to scan package: " + e.getMessage(), e);
			}
		}
		return scanResults;
	}

	/**
	 * @param src
	 *            its source directory
	 * @param dst
	 *            its destination
	 * @param replacement
	 *            directory whose contents replace the subdirectory named rootDir
	 * @param rootDir
	 *            name of the subdirectory to replace
	 * @throws IOException
	 *             its IO exception
	 */
	private void copyDirectory(File src, File dst, File replacement, String rootDir) throws IOException
	{
		// Copies src into dst recursively. When a directory's name equals rootDir, ignoring case,
		// the contents of replacement are copied in its place, and rootDir is no longer matched
		// below it. A null replacement leaves that directory empty. For example, copying a slot
		// with rootDir "bldefs" copies "defs" and refills "bldefs" from replacement.
		File d = src;
		File[] l;
		String nextRoot;
		
		if (!TextUtils.isEmpty(rootDir) && rootDir.equalsIgnoreCase(src.getName()))
		{
			nextRoot = "";
			d = replacement;
		}
		else
		{
			nextRoot = rootDir;
			d = src;
		}

		if (d != null && d.isDirectory())
		{
			l = d.listFiles();
			for (File s : l)
			{
				File t = new File(dst, s.getName());
				if (s.isDirectory())
				{
					// mkdir also returns false when the directory already exists, so failure is
					// only logged and copying continues.
					if (!t.mkdir())
					{
						PolicyLog.logDebug("Failed to create engine dir");
					}
					copyDirectory(s, t, replacement, nextRoot);
				}
				else
				{
					InputStream is = null;
					OutputStream os = null;
					try
					{
						is = new FileInputStream(s);
						os = new FileOutputStream(t);
						copyStream(is, os);
					}
					finally
					{
						if (is != null)
						{
							is.close();
						}
						if (os != null)
						{
							os.close();
						}
					}
				}
			}
		}
		else
		{
			PolicyLog.logDebug("source dir error while copying data for engine manager");
		}
	}

	/**
	 * @param is
	 *            its Input Stream
	 * @param os
	 *            its output stream
	 * @throws IOException
	 *             its IO exception
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		int count = 0;
		// Copies in 10 KB chunks until read returns -1 at the end of the stream.
		byte[] buffer = new byte[10 * 1024];
		count = is.read(buffer);

		// write only the bytes actually read
		while (count > 0)
		{
			os.write(buffer, 0, count);
			count = is.read(buffer);
		}
	}

	/**
	 * @param assetPath
	 *            its Asset Path
	 * @param dst
	 *            its directory
	 * @throws IOException
	 *             its IO Exception
	 */
	private void copyAssets(String assetPath, File dst) throws IOException
	{
		AssetManager assetManager = this.context.getAssets();
		// Only one level is copied. Every entry is opened as a file, so a subdirectory entry would
		// fail to open.
		String[] entries = assetManager.list(assetPath);
		
		for (String entry : entries)
		{
			InputStream is = null;
			OutputStream os = null;
			try
			{
				is = assetManager.open(assetPath + File.separatorChar + entry);
				os = new FileOutputStream(new File(dst, entry));
				copyStream(is, os);
			} finally
			{
				if (is != null)
				{
					is.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
		}
	}

	/**
	 * @param from
	 *            index of the slot the caller saw active; the copy is made from the slot active
	 *            under the lock, as another update may have moved it since
	 * @param replacement
	 *            directory that replaces the subdirectory named subdir
	 * @param subdir
	 *            its sub directory
	 * @return its true if engine is installed
	 */
	private synchronized boolean installFrom(int from, File replacement, String subdir)
	{
		// Builds the next slot as a copy of slot from, with subdir replaced by the contents of
		// replacement, then switches to it. Only after it activates does activeSlot move and
		// the old slot get deleted. On failure activate has already removed the new slot, and the
		// old scanner keeps serving. Callers check that activeSlot is not negative first.
		boolean ok;
		int slot = activeSlot;
		engineSlots[slot].getDefsDirs();
		int nextSlot = nextSlot(slot);
		StagingDir nextSlotDir = engineSlots[nextSlot];
		nextSlotDir.create();
		try
		{
			File fromDir = engineSlots[slot].getStagingDir();
			File dest = engineSlots[nextSlot].getStagingDir();
			copyDirectory(fromDir, dest, replacement, subdir);
			if (activate(nextSlotDir))
			{
				ok = true;
				slot = activeSlot;
				activeSlot = nextSlot;
				// Guards the first install, when no slot was active yet.
				if (slot >= 0)
				{
					engineSlots[slot].delete();
				}
			}
			else
			{
				ok = false;
			}	
		}
		catch (IOException e) 
		{
			PolicyLog.logDebugError("Failed to copy engine or defs: " + e.getMessage(), e);
			ok = false;
		}

		return ok;
	}

	/**
	 * @param staging
	 *            its stagingDIr
	 * @return its false if it is not the directory
	 */
	private boolean activate(StagingDir staging)
	{
		// Loads the engine from the slot, then its defs. With beta enabled, all defs dirs are
		// loaded as one list; otherwise only the regular defs dir. Status flag 1 is set when the
		// engine fails, 4 when beta defs fail and 2 when regular defs fail.
		boolean ok = false;

		try
		{
			if (!staging.isPresent())
			{
				ok = false;
			}
			else
			{
				MobileSecurityScanner ms = createScanner(staging.getEngineDir());
				if (ms == null)
				{
					StatusFlags.addFlag(1);
					ok = false;
				}
				else
				{
					StatusFlags.removeFlag(1);
					boolean defsOK;
					if(SettingsManager.getInstance().getBlackWhiteList().getEnabled())
					{
						File[] list = staging.getDefsDirs();
						List lst = new ArrayList();
						for(int i=0; i < list.length; i++)
							lst.add(list[i]);
						defsOK = loadDefsList(ms, lst);
						if(!defsOK)
							StatusFlags.addFlag(4);
						else
							StatusFlags.removeFlag(4);
					}
					else
					{
						defsOK = loadDefsDir(ms, staging.getDefsDir());
						if(!defsOK)
							StatusFlags.addFlag(2);
						else
							StatusFlags.removeFlag(2);
					}
					if (!defsOK)
					{
						ok = false;
					}
					else
					{
						// The scanner is replaced only once both engine and defs have loaded; on
						// failure the previous scanner stays.
						this.scanner = ms;
						PolicyLog.logDebug("get seq from engine:\t"+((Integer) this.scanner.getProperty(2)).longValue());
						PolicyLog.logDebug("get seq from def:\t"+((Long) this.scanner.getProperty(3)).longValue());
						ok = true;
					}
				}
			}
		}
		finally
		{
			// Runs even when an exception escapes above, so a slot that fails to activate is
			// removed.
			if (!ok)
			{
				staging.delete(); // if activate/install fails, always clean up after self
			}
		}

		return ok;
	}

	/**
	 * @param ss
	 *            is MobileSecurityScanner object
	 * @param defs
	 *            def files dir
	 * @return boolean
	 */
	private boolean loadDefsDir(MobileSecurityScanner ss, File defs)
	{
		try
		{
			PolicyLog.logDebug("Attempting to load definitions from directory: " + defs.getAbsolutePath());
			ss.loadDefinitions(defs);
			return true;
		}
		catch (MobileSecurityEngineException e)
		{
			PolicyLog.logAlertIfEnabled(this.context, 6, 6003, "", "Failed to load definitions from directory " + defs.getAbsolutePath() + ": " + e.getMessage());
		}

		return false;
	}
	/**
	 * @param ss
	 *             is MobileSecurityScanner object
	 * @param defs
	 *             defs files list
	 * @return boolean
	 */
	private boolean  loadDefsList(MobileSecurityScanner ss, List defs)
	{
		try
		{
			PolicyLog.logDebug("Attempting to load definitions from list");
			ss.loadDefinitions(defs);
			return true;
		}
		catch (MobileSecurityEngineException e)
		{
			PolicyLog.logDebugError("load defs list error ", e);
			PolicyLog.logAlertIfEnabled(this.context, 6, 6003, "", "Failed to load definitions from list: " + e.getMessage());
		}
		return false;
	}

	/**
	 * @param engineDir
	 *            its engineDir object
	 * @return MobilSecurityScanner object
	 */
	private MobileSecurityScanner createScanner(File engineDir)
	{
		try
		{
			PolicyLog.logDebug("Attempting to load scanner from directory: " + engineDir.getAbsolutePath());
			// Engine code is loaded at runtime from the slot's engine dir. The telemetry values
			// are only logged.
			DynamicEngineLoader.FactoryTelemetryResult result = DynamicEngineLoader.loadFactoryWithTelemetry(engineDir, this.context);
			//log hang telemetry data
			Map hangData = result.getTelemetryData();
			PolicyLog.logDebug("hang number : " + hangData.get(1));
			PolicyLog.logDebug("abandoned thread number : " + hangData.get(2));
			PolicyLog.logDebug("total cost time: " + hangData.get(3));
			// On an engine exception this returns null, which activate treats as an engine
			// failure.
			return result.getEngineFactory().createScanner();
		} 
		catch (MobileSecurityEngineException e)
		{
			PolicyLog.logAlertIfEnabled(this.context, 6, 6003, "", "Failed to load engine from directory " + engineDir.getAbsolutePath() + ": " + e.getMessage());
		}
		return null;
	}
	
	public long getDefSeq()
	{
		// Returns 0 when no engine is loaded.
		long seq = 0l;
		if(scanner == null){
			PolicyLog.logDebug("get Def Seq Error");
		}
		else
		{
			seq = (Long) scanner.getProperty(3);
			PolicyLog.logDebug("get seq from def:\t"+seq);
		}
		return seq;
	}
	
	public List scanPackage(PackageInfo pkg)
	{
		Map arg = MobileSecurityEngineUtils.createScanParameterMap(pkg);
		return scanMap(arg);
	}

	/**
	 * @param path
	 *            path of the file to scan
	 * @return its List object
	 */
	public List scanFile(String path)
	{
		Map arg = new HashMap();
		// Key 1 carries the path of the file to scan.
		arg.put(1, path);
		return scanMap(arg);
	}
	
	/**
	 * Atomically activates a beta defs directory 
	 * so that they are modified only by code in and related to the engine manager.
	 * 
	 * @param betaDir which directory to use for beta defs
	 * @return true if the new defs were successfully loaded
	 */
	public boolean updateBetaDefs(File betaDir)
	{
		boolean res;
		
		if(activeSlot < 0)
		{
			PolicyLog.logDebug("Cannot just load new defs, no valid engine loaded");
			res = false;
		}
		else
		{
			// Beta is enabled before installing so activate loads the beta defs list. The setting
			// stays on even if the install fails.
			SettingsManager.getInstance().getBlackWhiteList().setEnabled(true);
			res = installFrom(activeSlot, betaDir, defDirNames[1]);
		}
		return res;
	}
	// engine sequence
	public long getEngineSeq()
	{
		long seq;
		if(scanner == null){
			PolicyLog.logDebug("get Engine Seq Error");
			// Returns 0 when no engine is loaded.
			seq = 0L;
		}
		else{
			seq = ((Integer) scanner.getProperty(2)).longValue();
			PolicyLog.logDebug("get seq from engine:\t"+seq);
		}
		return seq;
	}

	/**
	 * Atomically activates a new defs directory 
	 * so that they are modified only by code in and related to the engine manager.
	 * 
	 * @param newDir which directory the new defs are in
	 * @return true if the new defs were successfully loaded
	 */
	public boolean updateDefs(File newDir)
	{
		boolean res;

		if(activeSlot < 0)
		{
			PolicyLog.logDebug("Cannot just load new defs, no valid engine loaded");
			res = false;
		}
		else
		{
			// Replaces only the regular defs subdirectory with the contents of newDir. Engine and
			// beta defs are copied from the active slot.
			res = installFrom(activeSlot, newDir, defDirNames[0]);
		}
		return res;
	}
	
	// get engine version
	public String getEngineVersion()
	{
		String engineVer;
		if(scanner == null){
			PolicyLog.logDebug("get Engine Ver Error");
			// Returns an empty string when no engine is loaded.
			engineVer = "";
		}
		else{
			engineVer = scanner.getProperty(1).toString();
			PolicyLog.logDebug("get version from engine:\t"+engineVer);
		}
		return engineVer;
	}

	/**
	 * Atomically activates a new engine 
	 * so that they are modified only by code in and related to the engine manager.
	 * 
	 * @param newDir which directory to use for the new engine
	 * @return true if the new engine was successfully loaded 
	 */
	public boolean updateEngine(File newDir)
	{
		boolean res;
		
		if(activeSlot < 0)
		{
			PolicyLog.logDebug("Cannot just load new engine, no valid defs loaded");
			res = false;
		}
		else
		{
			// Replaces only the subdirectory named "engine"; the defs are copied from the active
			// slot.
			res = installFrom(activeSlot, newDir, "engine");
		}
		return res;
	}

	/**
	 * Atomically removes the beta defs 
	 * so that they are modified only by code in and related to the engine manager.
	 * @return true if the new defs were successfully loaded
	 */
	public boolean resetDefs()
	{
		boolean res;
		
		if(activeSlot < 0)
		{
			PolicyLog.logDebug("Cannot just load new defs, no valid engine loaded");
			res = false;
		}
		else
		{
			// Beta is disabled first so the new slot loads regular defs. The null replacement
			// leaves the beta subdirectory empty.
			SettingsManager.getInstance().getBlackWhiteList().setEnabled(false);
			res = installFrom(activeSlot, null, defDirNames[1]);
		}
		return res;
	}
}
