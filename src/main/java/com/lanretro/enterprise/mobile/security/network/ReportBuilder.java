package com.lanretro.enterprise.mobile.security.network;

import android.content.Context;
import android.database.Cursor;

import com.lanretro.enterprise.mobile.security.activitylog.EventStore;
import com.lanretro.enterprise.mobile.security.util.XmlWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles building of XML report data
 * 
 */
public final class ReportBuilder {


	/**
	 * Utility helper to construct inventory XML data
	 * 
	 * @param context
	 *            the application's context
	 * @return the requested inventory XML
	 * @throws IOException
	 *             thrown on error constructing XML
	 */
	public static String buildInventoryXml(final Context context) throws IOException {
		// Builds <inventory><Key>value</Key>...</inventory>. Element order follows HashMap
		// iteration, so it is not fixed.
		XmlWriter xmlWriter = new XmlWriter();
		InventoryCollector inventoryCollector = new InventoryCollector(context);
		HashMap<String, String> inventoryData = inventoryCollector.collectInventory();

		xmlWriter.startTag("inventory");
		for (Map.Entry<String, String> entry : inventoryData.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			xmlWriter.startTag(name);
			// A value the device does not have (null) leaves the element empty.
			if (value != null) {
				xmlWriter.text(value);
			}
			xmlWriter.endTag(name);
		}
		xmlWriter.endTag("inventory");

		return xmlWriter.finish();
	}

	/**
	 * Utility helper to construct events XML data
	 * 
	 * @param eventTable
	 *            event table to operate on
	 * @param ids
	 *            will be filled with the _id values of the included events
	 * @return the requested events XML
	 * @throws IOException
	 *             thrown on error constructing XML
	 */
	public static String buildEventsXml(final EventStore eventTable, final List<String> ids) throws IOException {
		// Batch size. LogUploadTask keeps looping while an accepted batch holds exactly 20 ids, so
		// the two values must stay equal.
		final int limit = 20;

		Cursor cursor = null;
		try {
			cursor = eventTable.queryNotUploaded(false, limit);
			XmlWriter xmlWriter = new XmlWriter();
			xmlWriter.startTag("events");

			// Every column becomes a child element except two: _id is only collected into ids, and
			// uploaded is dropped.
			while (cursor.moveToNext()) {
				xmlWriter.startTag("event");

				for (String name : cursor.getColumnNames()) {
					String value = cursor.getString(cursor.getColumnIndex(name));
					if ("_id".equals(name)) {
						if (ids != null) {
							ids.add(value);
						}
					} else if (!"uploaded".equals(name)) {
						xmlWriter.startTag(name);
						// Columns typed TEXT are written as raw CDATA; all others go through
						// text().
						if ("TEXT".equals(eventTable.getTable().getColumnType(name))) {
							xmlWriter.appendRawCdata(value);
						} else {
							xmlWriter.text(value);
						}
						xmlWriter.endTag(name);
					}
				}

				xmlWriter.endTag("event");
			}

			xmlWriter.endTag("events");

			return xmlWriter.finish();
		} finally {
			// The cursor is closed even when building the XML throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
