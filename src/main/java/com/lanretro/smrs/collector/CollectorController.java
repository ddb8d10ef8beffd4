package com.lanretro.smrs.collector;

import android.content.Context;
import android.content.Intent;

/**
 * Interface to functionality in {@link SmrsCollector}.
 *
 */
public final class CollectorController {

    private SmrsCollector collector;

    public CollectorController() {
        // Every controller works on the single SmrsCollector instance.
        collector = SmrsCollector.getInstance();
    }

    /**
     * Start the collector.
     *
     * @param context
     */
    public final void start(final Context context) {
        // Starting clears any data collected earlier.
        SmrsCollector.clearCollectedData(context);
    }

    /**
     * Pass the given intent on to the collector.
     *
     * @param context
     * @param intent
     */
    public final void handleIntent(final Context context, final Intent intent) {
        collector.handleIntent(context, intent);
    }
}
