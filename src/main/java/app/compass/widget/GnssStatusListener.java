/*
 * Counts the satellites used in the current fix on each GNSS status change and writes that count
 * to every satellite widget through CompassService, skipping the widget update when the cached
 * count text already matches.
 */
package app.compass.widget;

import android.content.Context;
import android.location.GnssStatus;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class GnssStatusListener extends GnssStatus.Callback {
    public final Context context;

    /**
     * The service argument is not kept; only the context is stored, for the widget update.
     */
    public GnssStatusListener(CompassService compassService, Context context) {
        this.context = context;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
        int satelliteCount = gnssStatus.getSatelliteCount();
        int usedInFixCount = 0;
        // For example, 8 satellites reported with 5 of them used in the fix gives a count of 5.
        for (int i = 0; i < satelliteCount; i++) {
            if (gnssStatus.usedInFix(i)) {
                usedInFixCount++;
                gnssStatus.getCn0DbHz(i);
            }
        }

        // satelliteCountText caches the last count shown and is shared with GpsStatusListener;
        // the widget is pushed only when the count changes.
        if (!CompassService.satelliteCountText.equalsIgnoreCase(String.valueOf(usedInFixCount))) {
            CompassService.satelliteCountText = String.valueOf(usedInFixCount);
            try {
                // Widget errors are swallowed after satelliteCountText is already set, so the same
                // count is not retried until it changes.
                CompassService.updateWidgetViews(context, CompassService.widgetManager, R.id.primary_text, CompassService.resolveDisplayText(CompassService.satelliteCountText), CompassService.satelliteWidgetIds, CompassService.satelliteViews);
            } catch (Exception e) {
            }
        }
    }
}
