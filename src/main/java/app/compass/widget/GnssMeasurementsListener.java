/*
 * GNSS measurements callback that ignores the service passed to its constructor and hands each
 * event straight to the base callback without reading it.
 */
package app.compass.widget;

import android.location.GnssMeasurementsEvent;

import ru.norrirel.compasswidget.CompassService;

public class GnssMeasurementsListener extends GnssMeasurementsEvent.Callback {
    public GnssMeasurementsListener(CompassService compassService) {
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent gnssMeasurementsEvent) {
        super.onGnssMeasurementsReceived(gnssMeasurementsEvent);
    }
}
