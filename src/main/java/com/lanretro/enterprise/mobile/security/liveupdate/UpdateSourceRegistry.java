/*
 * Keeps a fixed static list of Subscriber sources, filled once by the static initializer with an
 * EngineSubscriber and a VirusDefinitionsSource. gatherItems merges every source's subscriptions
 * into one new list. findSourcesContaining returns the sources whose subscriptions contain a given
 * entity.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The central registry of all components that provide various update sources.
 */
public final class UpdateSourceRegistry {
	/**
	 * Only the static initializer adds entries, because registerSource is private.
	 */
	private static List sources;
	
	static {
		sources = null;
		
		sources = new ArrayList();
		
		// Register the built-in sources
		registerSource(new EngineSubscriber());
		registerSource(new VirusDefinitionsSource());
	}
	
	/**
	 * Gather all subscribed entities.
	 * @return A list of all entities
	 */
	public static List gatherItems(Context context) {
		List updates = new ArrayList();
		
		if (sources != null) {
			Iterator i = sources.iterator();
			while (i.hasNext()) {
				Subscriber subscriber = (Subscriber) i.next();
				
				List subscriptions = subscriber.getSubscriptions(context);
				if (subscriptions != null) {
					// Subscriptions are appended in source order, and an item offered by two
					// sources appears twice.
					updates.addAll(subscriptions);
				}
			}
		}
		
		return updates;
	}
	
	/**
	 * Find sources containing the specified entity.
	 * @param entity The update entity to search for.
	 * @return A list of subscribers with the requested entity, never null.
	 */
	public static List findSourcesContaining(UpdateInfo entity, Context context) {
		List containing = new ArrayList();
		
		Iterator i = sources.iterator();
		while (i.hasNext()) {
			Subscriber subscriber = (Subscriber) i.next();
			
			List subscriptions = subscriber.getSubscriptions(context);
			// contains calls entity.equals, so a match needs only the same product name, language
			// and platform, whatever the sequence.
			if (subscriptions != null && subscriptions.contains(entity)) {
				containing.add(subscriber);
			}
		}
		
		return containing;
	}
	
	/**
	 * Register a new source
	 * @param source the new source
	 */
	private static void registerSource(Subscriber source) {
		sources.add(source);
	}
}
