/*
 * Backs a list view of activity log entries. addEntries appends ActivityLogEntry objects to an
 * internal list that only grows. getView binds the entry at each position into an
 * ActivityLogItemView and reuses a recycled view when one is passed in.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class ActivityLogAdapter extends BaseAdapter {
	private ArrayList entries = new ArrayList();
	private Context context;

	public ActivityLogAdapter(Context context) {
		this.context = context;
	}

	public final void addEntries(ArrayList newEntries, boolean removeFirst) {
		// When removeFirst is true, the last element of the caller's list is removed from that
		// list itself before copying, so the list must not be empty in that case.
		if (removeFirst)
			newEntries.remove(newEntries.size() - 1);
		for (int i = 0; i < newEntries.size(); i++) {
			ActivityLogEntry entry = (ActivityLogEntry) newEntries.get(i);
			entries.add(entry);
		}
	}
	

	public final int getCount() {
		return entries.size();
	}

	public final Object getItem(int i) {
		return entries.get(i);
	}

	/**
	 * Ids are just positions, so an id is not tied to an entry if the list ever changes order.
	 */
	public final long getItemId(int i) {
		return i;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		// Recycled views are cast to ActivityLogItemView, so every view handed back here must have
		// come from this adapter; both branches bind the entry at the requested position.
		if (convertView == null) {
			v = new ActivityLogItemView(context);
			((ActivityLogItemView) v).bind((ActivityLogEntry) entries.get(position));

		} else {
			v = convertView;
			((ActivityLogItemView) v).bind((ActivityLogEntry) entries.get(position));
		}
		return v;
	}
}
