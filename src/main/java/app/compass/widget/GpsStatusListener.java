/*
 * Legacy GPS status listener that reacts only to satellite-status events. On each one it fetches
 * the current GpsStatus from the service's location manager, counts the listed satellites and
 * pushes that count to the satellite widgets. It pushes only when the count differs from the
 * cached text it shares with GnssStatusListener.
 */
package app.compass.widget;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.ArrayList;
import java.util.Iterator;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class GpsStatusListener implements android.location.GpsStatus.Listener {
    public final CompassService service;
    public final Context context;

    public GpsStatusListener(CompassService compassService, Context context) {
        this.service = compassService;
        this.context = context;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            // Passing null makes the location manager return a new GpsStatus object rather than
            // refill an existing one.
            GpsStatus gpsStatus = service.locationManager.getGpsStatus(null);

            int maxSatellites = gpsStatus.getMaxSatellites();
            gpsStatus.getTimeToFirstFix();
            ArrayList arrayList = new ArrayList();
            Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
            // Unlike GnssStatusListener, count covers every listed satellite, not just those used
            // in the fix.
            int count = 0;
            // Because of the <= test, the loop can take up to maxSatellites + 1 entries; with 3
            // satellites listed and a maximum of 255, count ends at 3.
            while (it.hasNext() && count <= maxSatellites) {
                arrayList.add(it.next());
                count++;
            }
            if (!CompassService.satelliteCountText.equalsIgnoreCase(String.valueOf(count))) {
                CompassService.satelliteCountText = String.valueOf(count);
                try {
                    CompassService.updateWidgetViews(context, CompassService.widgetManager, R.id.primary_text, CompassService.resolveDisplayText(CompassService.satelliteCountText), CompassService.satelliteWidgetIds, CompassService.satelliteViews);
                } catch (Exception e) {
                }
            }
        }
    }
}
