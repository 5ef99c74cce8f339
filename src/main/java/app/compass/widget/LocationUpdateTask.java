package app.compass.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

/**
 * Pushes direction, speed and altitude to the widgets and listeners; LocationUpdateCallback posts
 * it on remoteHandler.
 */
public class LocationUpdateTask implements Runnable {
    /**
     * The caller passes the older fix here and the newer one as previousLocation, so the bearing
     * runs from older to newer.
     */
    public final Location location;
    public final Location previousLocation;
    public final CompassService service;
    public final Context context;

    public LocationUpdateTask(CompassService compassService, Location location, Location location2, Context context) {
        this.service = compassService;
        this.location = location;
        this.previousLocation = location2;
        this.context = context;
    }

    @Override
    public void run() {
        String fullDirection;
        Location location = this.location;
        // Direction and listener updates need both fixes; the speed and altitude updates below run
        // either way.
        if (location != null && this.previousLocation != null) {
            float bearing = (float) AppUtils.bearing(location.getLatitude(), this.location.getLongitude(), this.previousLocation.getLatitude(), this.previousLocation.getLongitude());

            // declination keeps the previous bearing; a value of 0 counts as unset and is seeded
            // with the current bearing.
            if (CompassService.declination == 0.0f) {
                CompassService.declination = bearing;
            }
            // declination must be read here, before it is replaced with the new bearing.
            float startAngle = AppUtils.unwrapAngles(CompassService.declination, bearing)[0];
            float endAngle = AppUtils.unwrapAngles(CompassService.declination, bearing)[1];
            float delta = Math.abs(endAngle - startAngle);
            CompassService.declination = bearing;

            // A bearing of exactly 0 skips all three direction widgets, but listeners are still
            // notified.
            if (bearing != 0.0f) {
                Context appContext = this.service.getApplicationContext();
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
                // Truncated toward zero, so 45.9 becomes 45. Sixteen sectors of 22.5 degrees are
                // used: 45 is north-east, 200 is south-south-west, 349 and above is north again,
                // and anything up to 11, including negatives, is north. Labels are built by
                // concatenating the four point strings, so 57 to 78 gives east, north, east.
                int degrees = (int) bearing;
                // Sixteen-point compass direction
                if (degrees <= 11) {
                    fullDirection = appContext.getString(R.string.compass_north);
                } else if (degrees <= 33) {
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
                    fullDirection = degrees >= 349 ? appContext.getString(R.string.compass_north) : "";
                }
                // These three updates are not inside a try, so an exception here ends run before
                // speed and altitude are pushed.
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, fullDirection, CompassService.directionFullWidgetIds, CompassService.directionFullViews);
                String compactDirection = "";
                Context compactContext = this.service.getApplicationContext();
                AppWidgetManager compactManager = AppWidgetManager.getInstance(this.context);
                // Uses the same 45-degree sectors as the notification in LocationUpdateCallback;
                // for example, 200 gives south.
                int compactDegrees = (int) bearing;

                // Eight-point compass direction
                if (compactDegrees <= 22) {
                    compactDirection = compactContext.getString(R.string.compass_north);
                } else if (compactDegrees <= 67) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(compactContext.getString(R.string.compass_north));
                    sb.append(compactContext.getString(R.string.compass_east));
                    compactDirection = sb.toString();
                } else if (compactDegrees <= 112) {
                    compactDirection = compactContext.getString(R.string.compass_east);
                } else if (compactDegrees <= 157) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(compactContext.getString(R.string.compass_south));
                    sb.append(compactContext.getString(R.string.compass_east));
                    compactDirection = sb.toString();
                } else if (compactDegrees <= 202) {
                    compactDirection = compactContext.getString(R.string.compass_south);
                } else if (compactDegrees <= 247) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(compactContext.getString(R.string.compass_south));
                    sb.append(compactContext.getString(R.string.compass_west));
                    compactDirection = sb.toString();
                } else if (compactDegrees <= 292) {
                    compactDirection = compactContext.getString(R.string.compass_west);
                } else if (compactDegrees <= 337) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(compactContext.getString(R.string.compass_north));
                    sb.append(compactContext.getString(R.string.compass_west));
                    compactDirection = sb.toString();
                } else if (compactDegrees > 337) {
                    compactDirection = compactContext.getString(R.string.compass_north);
                }
                CompassService.updateWidgetViews(compactContext, compactManager, R.id.primary_text, compactDirection, CompassService.directionWidgetIds, CompassService.directionViews);
                // Shows the truncated value, so 45.9 is shown as 45.
                CompassService.updateWidgetViews(this.service.getApplicationContext(), AppWidgetManager.getInstance(this.context), R.id.primary_text, String.valueOf(compactDegrees), CompassService.directionDegreesWidgetIds, CompassService.directionDegreesViews);
            }

            // Listeners receive both fixes in the same swapped order, plus the angles computed
            // above.
            for (CompassService.WidgetLifecycleListener widgetLifecycleListener : CompassService.listeners) {
                widgetLifecycleListener.onCompassChanged(this.context, this.location, this.previousLocation, delta, startAngle, endAngle);
            }
        }

        // km/h to mph when enabled
        int speed = (int) (CompassService.showInMph ? ((double) CompassService.lastSatelliteCount) * 0.621371d : (double) CompassService.lastSatelliteCount);
        // 100 km/h gives 62 mph. Speed and altitude go through the same onValueUpdate; only the
        // call order, speed first, separates them.
        for (CompassService.WidgetLifecycleListener widgetLifecycleListener2 : CompassService.listeners) {
            widgetLifecycleListener2.onValueUpdate(speed);
        }
        // metres to feet when enabled
        int altitude = (int) (CompassService.showInFeet ? ((double) CompassService.lastFixCount) * 3.28084d : (double) CompassService.lastFixCount);
        // 100 m gives 328 ft.
        for (CompassService.WidgetLifecycleListener widgetLifecycleListener3 : CompassService.listeners) {
            widgetLifecycleListener3.onValueUpdate(altitude);
        }
        try {
            Context appContext = this.service.getApplicationContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
            // Recomputed the same way as the listener speed above and kept as a double until the
            // widget cast.
            double speedValue = CompassService.showInMph ? 0.621371d * ((double) CompassService.lastSatelliteCount) : (double) CompassService.lastSatelliteCount;


            // A failing speed widget update is swallowed so the altitude widget still updates.
            try {
                CompassService.updateWidgetViews(appContext, widgetManager, R.id.primary_text, CompassService.resolveDisplayText(String.valueOf((int) speedValue)), CompassService.speedWidgetIds, CompassService.speedViews);
            } catch (Exception e) {
            }
            CompassService.updateWidgetViews(this.service.getApplicationContext(), AppWidgetManager.getInstance(this.context), R.id.primary_text, String.valueOf((int) (CompassService.showInFeet ? ((double) CompassService.lastFixCount) * 3.28084d : (double) CompassService.lastFixCount)), CompassService.altitudeWidgetIds, CompassService.altitudeViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
