package app.compass.widget;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

/**
 * Handles location results by updating speed, altitude, distance, the notification and the
 * widgets.
 */
public class LocationUpdateCallback extends LocationCallback {
    public final CompassService service;
    public final Context context;

    public LocationUpdateCallback(CompassService compassService, Context context) {
        this.service = compassService;
        this.context = context;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }
        // Only the newest entry is used; an empty list gives null, which skips processing but
        // still clears lastLocation below.
        int size = locationResult.getLocations().size();
        Location location = size == 0 ? null : locationResult.getLocations().get(size - 1);

        // The previous fix is null on the first result or after an empty one, which makes
        // distanceTo 0 and skips the bearing block.
        Location previousLocation = CompassService.lastLocation;
        long sinceLastUpdate = System.currentTimeMillis() - CompassService.lastUpdateTime;
        if (location != null) {
            CompassService.speedMetersPerSecond = location.getSpeed();
            CompassService.altitudeMeters = (int) location.getAltitude();
            location.getAltitude();
            location.getLatitude();
            location.getLongitude();
            // m/s to km/h, rounded; 10 m/s becomes 36 km/h and 2.5 m/s becomes 9.
            CompassService.speedKmh = (int) Math.round(CompassService.speedMetersPerSecond * 3.6d);
            float distanceTo = previousLocation == null ? 0.0f : previousLocation.distanceTo(location);
            CompassService.lastFixTime = System.currentTimeMillis();
            if (context == null) {
                Log.d(CompassService.TAG, "CompassLocationProcessingAsyncTask  Context is NULL -> exit");
                return;
            }
            if (CompassService.simulateSpeed) {
                // Simulated speed drifting up and down between 60 and 110
                int step = (((int) (Math.random() * 19.0d)) - 9) * CompassService.simulatedSpeedStep.intValue();
                // Steps run from -9 to 9 times simulatedSpeedStep; a measured speed below 60
                // restarts the walk at 60. For example, 80 plus a step of 5 gives 85.
                if (CompassService.speedKmh < 60) {
                    CompassService.simulatedSpeed = 60;
                }
                CompassService.speedKmh = CompassService.simulatedSpeed + step;
                // simulatedSpeedStep flips sign at the bounds.
                if (CompassService.speedKmh > 110 && CompassService.simulatedSpeedStep.intValue() == 1) {
                    CompassService.simulatedSpeedStep = -1;
                } else if (CompassService.speedKmh <= 60 && CompassService.simulatedSpeedStep.intValue() == -1) {
                    CompassService.simulatedSpeedStep = 1;
                }
                CompassService.simulatedSpeed = CompassService.speedKmh;
            }


            // motionState is 0 for a step of at most 1.5 m or a speed of at most 3 km/h; the next
            // check can still set it to 1.
            if (distanceTo <= 1.5f || CompassService.speedKmh <= 3) {
                CompassService.motionState = 0;
            }
            // A fix counts as moving only for a step of 1.5 to 150 m within 30 s of the last
            // update; larger jumps are not added to totalDistance.
            if (distanceTo > 1.5f && distanceTo < 150.0f && sinceLastUpdate < 30000) {
                // An identical step is not added twice; steps of 10, 10 and 12 add 22.
                if (distanceTo != CompassService.lastStepDistance) {
                    CompassService.totalDistance += distanceTo;
                }
                CompassService.motionState = 1;
            }
            CompassService.lastStepDistance = distanceTo;
            if (previousLocation != null) {
                // Eight 45-degree sectors centred on each point, so 90 is east and 135 is
                // south-east; anything up to 22, including negatives, is north.
                int bearing = (int) ((float) AppUtils.bearing(previousLocation.getLatitude(), previousLocation.getLongitude(), location.getLatitude(), location.getLongitude()));
                String direction = "";
                if (bearing <= 22) {
                    direction = context.getString(R.string.compass_north);
                } else if (bearing <= 67) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.compass_north));
                    sb.append(context.getString(R.string.compass_east));
                    direction = sb.toString();
                } else if (bearing <= 112) {
                    direction = context.getString(R.string.compass_east);
                } else if (bearing <= 157) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.compass_south));
                    sb.append(context.getString(R.string.compass_east));
                    direction = sb.toString();
                } else if (bearing <= 202) {
                    direction = context.getString(R.string.compass_south);
                } else if (bearing <= 247) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.compass_south));
                    sb.append(context.getString(R.string.compass_west));
                    direction = sb.toString();
                } else if (bearing <= 292) {
                    direction = context.getString(R.string.compass_west);
                } else if (bearing <= 337) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(R.string.compass_north));
                    sb.append(context.getString(R.string.compass_west));
                    direction = sb.toString();
                } else if (bearing > 337) {
                    direction = context.getString(R.string.compass_north);
                }

                try {
                    // Older devices use legacyNotificationBuilder; both post under the fixed id
                    // 817644, so each post replaces the last one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        service.notificationBuilder.setContentText(direction);
                        service.notificationBuilder.setWhen(0);
                        // Reposts only when the direction text differs from the text last posted.
                        if (!CompassService.lastNotifiedDirection.equals(direction)) {
                            CompassService.notificationManager.notify(817644, service.notificationBuilder.build());
                        }
                    } else {
                        service.legacyNotificationBuilder.setContentText(direction);
                        service.legacyNotificationBuilder.setWhen(0);
                        if (!CompassService.lastNotifiedDirection.equals(direction)) {
                            CompassService.notificationManager.notify(817644, service.legacyNotificationBuilder.build());
                        }
                    }
                    // Set only after a successful post; if notify throws, the old text stays
                    // and the next fix retries.
                    CompassService.lastNotifiedDirection = direction;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CompassService.remoteHandler.post(new LocationUpdateTask(service, previousLocation, location, context));
            // Taken after posting; sinceLastUpdate above used the value left by the previous
            // result.
            CompassService.lastUpdateTime = System.currentTimeMillis();
            CompassService.simulatedSpeed = CompassService.speedKmh;

        }
        // Any result, even one without a fix, clears fixTimeoutShown so WidgetUpdateThread can
        // announce the next 2 s gap.
        if (CompassService.fixTimeoutShown) {
            CompassService.fixTimeoutShown = false;
        }
        // Stored even when null.
        CompassService.lastLocation = location;
    }
}
