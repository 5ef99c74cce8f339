/*
 * Runnable posted by LocationUpdateCallback with the previous and new fix, which turns them into
 * widget text and listener callbacks. When both fixes exist it computes the bearing between them
 * and unwraps it against the stored lastBearing. For a nonzero bearing it writes a sixteen-point
 * name, an eight-point name and whole degrees to their three widget groups, then passes the angles
 * to every registered listener. It then converts the shared speed and altitude to the chosen
 * units, reports both to listeners and writes them to the speed and altitude widgets. It reads and
 * writes static CompassService state, so each run depends on values left by earlier runs and by
 * the callback.
 */
package app.compass.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class LocationUpdateTask implements Runnable {
    /**
     * Null when the callback had no earlier fix kept, as on the first result; run then skips all
     * direction work and only updates speed and altitude.
     */
    public final Location previousLocation;
    public final Location location;
    public final CompassService service;
    public final Context context;

    public LocationUpdateTask(CompassService compassService, Location previousLocation, Location location, Context context) {
        this.service = compassService;
        this.previousLocation = previousLocation;
        this.location = location;
        this.context = context;
    }

    @Override
    public void run() {
        String fullDirection;
        // A bearing needs both fixes; if either is null, execution goes straight to the speed and
        // altitude updates.
        if (previousLocation != null && location != null) {
            // The branches below treat this value as degrees from 0 to 360.
            float bearing = (float) AppUtils.bearing(previousLocation.getLatitude(), previousLocation.getLongitude(), location.getLatitude(), location.getLongitude());

            // lastBearing keeps the previous bearing; a value of 0 counts as unset and is seeded
            // with the current bearing.
            if (CompassService.lastBearing == 0.0f) {
                CompassService.lastBearing = bearing;
            }
            // lastBearing must be read here, before it is replaced with the new bearing.
            float startAngle = AppUtils.unwrapAngles(CompassService.lastBearing, bearing)[0];
            // startAngle and endAngle are the two values unwrapAngles returns for the old and new
            // bearing; delta is their absolute gap, so returned values of 30 and 45 give 15.
            float endAngle = AppUtils.unwrapAngles(CompassService.lastBearing, bearing)[1];
            float delta = Math.abs(endAngle - startAngle);
            // Stored only after both angles are taken, so the next run measures its change from
            // this bearing.
            CompassService.lastBearing = bearing;

            // A bearing of exactly 0 writes no direction widgets, in line with 0 meaning unset
            // above; the listener loop below still runs.
            if (bearing != 0.0f) {
                Context appContext = this.service.getApplicationContext();
                // Strings come from the application context, while the widget manager is obtained
                // from the task's own context.
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
                // The cast truncates, so 11.9 becomes 11 and stays north, while 12.0 moves into
                // the next sector.
                int degrees = (int) bearing;
                // Sixteen-point compass direction
                if (degrees <= 11) {
                    // Upper bounds rise through 11, 33, 56, 78, 101 and so on to 348, in sectors
                    // about 22.5 degrees wide, and the first bound at or above degrees wins; 40
                    // fails 11 and 33 and lands in the 56 branch, giving north followed by east.
                    fullDirection = appContext.getString(R.string.compass_north);
                } else if (degrees <= 33) {
                    // Three-part names join three strings in order; 12 to 33 degrees gives north,
                    // north, east.
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 56) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 78) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_east));
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 101) {
                    fullDirection = appContext.getString(R.string.compass_east);
                } else if (degrees <= 123) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_east));
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 146) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 168) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_east));
                    fullDirection = sb.toString();
                } else if (degrees <= 191) {
                    fullDirection = appContext.getString(R.string.compass_south);
                } else if (degrees <= 213) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else if (degrees <= 236) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else if (degrees <= 258) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_west));
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else if (degrees <= 281) {
                    fullDirection = appContext.getString(R.string.compass_west);
                } else if (degrees <= 303) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_west));
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else if (degrees <= 326) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else if (degrees <= 348) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_west));
                    fullDirection = sb.toString();
                } else {
                    // Any int above 348 reaches this branch and is at least 349, so it gets north.
                    fullDirection = degrees >= 349 ? appContext.getString(R.string.compass_north) : "";
                }
                // The sixteen-point name goes only to the widgets listed in
                // directionFullWidgetIds.
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, fullDirection, CompassService.directionFullWidgetIds, CompassService.directionFullViews);
                String compactDirection = "";
                // Uses the same 45-degree sectors as the notification in LocationUpdateCallback;
                // for example, 200 gives south.
                // Eight-point compass direction
                if (degrees <= 22) {
                    // Bounds here are 22, 67, 112 and so on to 337; 300 degrees gives north
                    // followed by west.
                    compactDirection = appContext.getString(R.string.compass_north);
                } else if (degrees <= 67) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_east));
                    compactDirection = sb.toString();
                } else if (degrees <= 112) {
                    compactDirection = appContext.getString(R.string.compass_east);
                } else if (degrees <= 157) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_east));
                    compactDirection = sb.toString();
                } else if (degrees <= 202) {
                    compactDirection = appContext.getString(R.string.compass_south);
                } else if (degrees <= 247) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_south));
                    sb.append(appContext.getString(R.string.compass_west));
                    compactDirection = sb.toString();
                } else if (degrees <= 292) {
                    compactDirection = appContext.getString(R.string.compass_west);
                } else if (degrees <= 337) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(appContext.getString(R.string.compass_north));
                    sb.append(appContext.getString(R.string.compass_west));
                    compactDirection = sb.toString();
                } else if (degrees > 337) {
                    compactDirection = appContext.getString(R.string.compass_north);
                }
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, compactDirection, CompassService.directionWidgetIds, CompassService.directionViews);
                // The same truncated value is written as plain digits to the degrees widgets, so a
                // bearing of 200.7 shows as "200".
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, String.valueOf(degrees), CompassService.directionDegreesWidgetIds, CompassService.directionDegreesViews);
            }

            // Listeners receive the previous and the new fix, plus the angles computed above.
            for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
                // Listeners are called whenever both fixes exist, even when the bearing was 0 and
                // no direction widget was written.
                listener.onCompassChanged(context, previousLocation, location, delta, startAngle, endAngle);
            }
        }

        // km/h to mph when enabled
        int speed = (int) (CompassService.showInMph ? CompassService.speedKmh * 0.621371d : CompassService.speedKmh);
        // With showInMph on, 100 km/h becomes 62.1371 and is truncated to 62; with it off,
        // speedKmh passes unchanged. Each listener gets onValueUpdate twice per run, speed first
        // and then altitude.
        for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
            listener.onValueUpdate(speed);
        }
        // metres to feet when enabled
        int altitude = (int) (CompassService.showInFeet ? CompassService.altitudeMeters * 3.28084d : CompassService.altitudeMeters);
        // With showInFeet on, 100 m becomes 328.084 and is truncated to 328.
        for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
            listener.onValueUpdate(altitude);
        }
        try {
            Context appContext = this.service.getApplicationContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
            // A speed widget error is swallowed here so the altitude widget below is still
            // written; failures in getting the manager or in the altitude update are printed by
            // the outer catch.
            try {
                // Speed text passes through resolveDisplayText, as the satellite count does, while
                // altitude is written as raw digits.
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, CompassService.resolveDisplayText(String.valueOf(speed)), CompassService.speedWidgetIds, CompassService.speedViews);
            } catch (Exception e) {
            }
            CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, String.valueOf(altitude), CompassService.altitudeWidgetIds, CompassService.altitudeViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
