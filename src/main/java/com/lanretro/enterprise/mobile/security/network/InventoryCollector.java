/*
 * Gathers device and agent facts into a name-to-string map for the inventory report.
 * collectInventory reads the data-reporting settings to choose which privacy-related items to add,
 * then passes those names and every name in inventoryKeys one at a time to addInventoryItem.
 * addInventoryItem matches the name case-insensitively and puts the value read from the matching
 * helper or settings object. The only state is the context given at construction, which is handed
 * to the helpers that need it.
 */
package com.lanretro.enterprise.mobile.security.network;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.core.DataSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.remote.LocationTracker;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects inventory-related settings
 * 
 */
public final class InventoryCollector {
	/**
	 * The application's context
	 */
	private final Context context;

	// CHECKSTYLE:OFF ArrayDeclaration
	/**
	 * Default inventory items
	 */
	final String[] inventoryKeys = { "IPAddress", "DeviceType", "OSVersion", "AgentVersion", "LastSuccessfulScanTime",
			"LastSuccessfulLUTime", "CurrentMalwareVersion", "CurrentEngineVersion", "PolicySerialNumber",
			"ActiveMalwareViolations", "ActiveBlackWhiteViolations", "C2DMID", "Integrity" };
	
	// CHECKSTYLE:ON ArrayDeclaration

	/**
	 * Constructs a new collector
	 * 
	 * @param contextParam
	 *            the application's context
	 */
	InventoryCollector(final Context contextParam) {
		// The context is kept for the collector's lifetime and passed to the phone, account,
		// network, engine and scan helpers.
		context = contextParam;
	}

	/**
	 * Collects information and adds it to the provided inventory
	 * 
	 * @param inventoryKey
	 *            inventory key to collect
	 * @param inventory
	 *            inventory data that should be updated
	 */
	@SuppressWarnings("PMD.UnusedPrivateMethod")
	private void addInventoryItem(final String inventoryKey, final HashMap<String, String> inventory) {

		// Each block below is independent and tests the same key, so a key outside this set adds
		// nothing, and a name put twice overwrites the earlier value because the map keeps one
		// value per name.
		if ("PhoneNumber".equalsIgnoreCase(inventoryKey)) {
			inventory.put("PhoneNumber", CommonUtils.getPhoneNum(context));
		}
		if ("EmailAddress".equalsIgnoreCase(inventoryKey)) {
			inventory.put("EmailAddress", CommonUtils.getAccountNames(context).toString());
		}
		if ("MacAddress".equalsIgnoreCase(inventoryKey)) {
			inventory.put("MacAddress", CommonUtils.getMac(context));
		}
		if ("IPAddress".equalsIgnoreCase(inventoryKey)) {
			inventory.put("IPAddress", CommonUtils.getIp(context));
		}
		if ("DeviceType".equalsIgnoreCase(inventoryKey)) {
			inventory.put("DeviceType", CommonUtils.getDeviceModel());
		}
		if ("IMEI".equalsIgnoreCase(inventoryKey)) {
			inventory.put("IMEI", CommonUtils.getImei(context));
		}
		if ("OSVersion".equalsIgnoreCase(inventoryKey)) {
			inventory.put("OSVersion", CommonUtils.getOsVersion());
		}
		if ("AgentVersion".equalsIgnoreCase(inventoryKey)) {
			inventory.put("AgentVersion", CommonUtils.getAppVersion());
		}
		// Timestamps and counts are turned into text with String.valueOf, so the map holds only
		// strings.
		if ("LastSuccessfulScanTime".equalsIgnoreCase(inventoryKey)) {
			inventory.put("LastSuccessfulScanTime", String.valueOf(SettingsManager.getInstance()
					.getThreatSettings().getLastScanTimestamp()));
		}
		if ("LastSuccessfulLUTime".equalsIgnoreCase(inventoryKey)) {
			inventory.put("LastSuccessfulLUTime", String.valueOf(SettingsManager.getInstance().getUpdateSettings()
					.getSuccessUpdateTime()));
		}
		if ("CurrentMalwareVersion".equalsIgnoreCase(inventoryKey)) {
			inventory.put("CurrentMalwareVersion", String.valueOf(EngineManager.getInstance(context).getDefSeq()));
		}
		if ("CurrentEngineVersion".equalsIgnoreCase(inventoryKey)) {
			inventory.put("CurrentEngineVersion", EngineManager.getInstance(context).getEngineVersion());
		}
		if ("PolicySerialNumber".equalsIgnoreCase(inventoryKey)) {
			inventory.put("PolicySerialNumber", CommonUtils.getSerialNumber());
		}
		if ("ActiveMalwareViolations".equalsIgnoreCase(inventoryKey)) {
			inventory.put("ActiveMalwareViolations",
					String.valueOf(ScanFacade.getInstance().countMalware(context)));
		}
		if ("ActiveBlackWhiteViolations".equalsIgnoreCase(inventoryKey)) {
			inventory.put("ActiveBlackWhiteViolations",
					String.valueOf(ScanFacade.getInstance().countOther(context)));
		}
		// Coordinates is the one key that writes entries under other names: it produces Longitude
		// and Latitude and never a Coordinates entry.
		if ("Coordinates".equalsIgnoreCase(inventoryKey)) {
			String longitude = "";
			String latitude = "";

			String[] gpsCoordinate = LocationTracker.getInstance().getStoredCoordinates();
			// The stored array is read as latitude at index 0 and longitude at index 1, and a
			// value is used only when the array has exactly two elements; otherwise both stay
			// empty strings. For example {"51.5", "-0.1"} gives Latitude 51.5 and Longitude -0.1.
			if (gpsCoordinate != null && gpsCoordinate.length == 2) {
				longitude = gpsCoordinate[1];
			}
			String[] coordinate = LocationTracker.getInstance().getStoredCoordinates();
			if (coordinate != null && coordinate.length == 2) {
				latitude = coordinate[0];
			}

			inventory.put("Longitude", longitude);
			inventory.put("Latitude", latitude);
		}
		if ("C2DMID".equalsIgnoreCase(inventoryKey)) {
			inventory.put("C2DMID", SettingsManager.getInstance().getC2dmRegistration()
					.getRegistrationId());
		}
		if ("Integrity".equalsIgnoreCase(inventoryKey)) {
			inventory.put("Integrity", String.valueOf(StatusFlags.getFlagsWithRoot()));
		}
	}

	/**
	 * Collects inventory data
	 * 
	 * @return inventory data
	 */
	protected final HashMap<String, String> collectInventory() {
		HashMap<String, String> inventory = new HashMap<String, String>();
		List<String> additionalItems = new ArrayList<String>();

		// The module is cast without a check, so getModule must return a DataSettings here; a null
		// result throws at the first flag read below.
		DataSettings ds = (DataSettings) SettingsManager.getInstance().getModule(
				DataSettings.class.getName());

		if (ds.getUserEmailReportingEnabled()) {
			additionalItems.add("EmailAddress");
		}

		if (ds.getImeiReportingEnabled()) {
			additionalItems.add("IMEI");
		}

		if (ds.getLocationReportingEnabled()) {
			additionalItems.add("Coordinates");
		}

		if (ds.getPhoneNumberReportingEnabled()) {
			additionalItems.add("PhoneNumber");
		}

		if (ds.getMacAddressReportingEnabled()) {
			additionalItems.add("MacAddress");
		}

		// Optional items are added before the defaults, but the two lists share no names, so
		// nothing is overwritten; the order of the report comes from HashMap iteration, not from
		// this order.
		for (String item : additionalItems) {
			addInventoryItem(item, inventory);
		}

		for (String key : inventoryKeys) {
			addInventoryItem(key, inventory);
		}

		return inventory;
	}
}
