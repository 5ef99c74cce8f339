/*
 * Robolectric tests for CompassService and the Compass widget provider. Widgets are placed through
 * the shadow widget manager, GPS fixes and sensor events are simulated, and the text and arrow
 * that land in each widget's view are read back. The service works on its own handler threads, so
 * the helpers combine real sleeps and joins with idling the main looper. Every test starts from
 * reset statics and ended threads, and the static helpers are shared with other tests.
 */
package ru.norrirel.compasswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.compass.widget.FeatureFlags;
import ru.norrirel.compasswidget.widgets.Compass;
import ru.norrirel.compasswidget.widgets.Compass_ConfigActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPartialAppWidgetManager.class)
public class CompassServiceTest {
    private Application app;
    private ServiceController<CompassService> service;
    /**
     * The simulated position starts at 0,0 and moves with each fix; lastFix keeps the last
     * bearing, speed and altitude so they can be replayed.
     */
    private double lat = 0, lng = 0;
    private double[] lastFix;
    /**
     * A fake clock that moves forward 2000 ms with each fix.
     */
    private long fixTime = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Threads are ended before the reset so that work left by an earlier test cannot write
        // into the freshly cleared statics.
        stopThreads();
        resetStatics();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set together with the granted permission so both agree.
        MainActivity.locationPermitted = true;
    }

    /** Resets the static state the service and the widget provider keep across tests. */
    public static void resetStatics() {
        CompassService.listeners.clear();
        Compass.listenerAdded = false;
        CompassService.everySecondHandler = null;
        CompassService.locationCallback = null;
        CompassService.widgetManager = null;
        CompassService.prefs = null;
        CompassService.widgetPrefs = null;
        CompassService.mainHandler = null;
        CompassService.localViews.clear();
        CompassService.showInMph = false;
        CompassService.showInFeet = false;
        // As if a fix had just come and its gap been announced, so the ticker stays quiet.
        CompassService.lastFixTime = System.currentTimeMillis();
        CompassService.fixTimeoutShown = true;
        CompassService.staleTicks = 0;
        CompassService.lastLocation = null;
        CompassService.lastBearing = 0;
        CompassService.lastNotifiedDirection = "";
        CompassService.satelliteCountText = "-";
        CompassService.cachedText = null;
        CompassService.lastTextTime = 0;
        CompassService.premiumLocked = false;
        CompassService.simulateSpeed = false;
        FeatureFlags.serviceRunning = false;
        Compass.allWidgetIds = null;
        Compass.remoteWidgetIds.clear();
        Compass.localWidgetIds.clear();
        Compass.localViews.clear();
        Compass.smoothMode = null;
        Compass.lastUpdateTime = 0;
        Compass.arrowRemoved = false;
        Compass.primaryTextCleared = false;
        Compass.arrowBitmap = null;
        MainActivity.isActive = true;
    }

    @After
    public void tearDown() {
        stopThreads();
    }

    /**
     * Ends the service's threads. The one-second ticker runs until interrupted, on the thread of
     * the first start's handler, so every ticker thread an earlier test started is ended.
     */
    public static void stopThreads() {
        endAnimations();
        stopTicker();
        // Each thread is null-checked because a test may never have started the service.
        if (CompassService.compassThread != null) CompassService.compassThread.quit();
        if (CompassService.remoteThread != null) CompassService.remoteThread.quit();
        CompassService.everySecondHandler = null;
    }

    /**
     * Ends every one-second ticker. It measures "no fix for 2 s" in real time, so on a busy machine
     * it could blank values between two fixes; tests that don't test that rule stop it.
     */
    static void stopTicker() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("compassEverySecondUpdateHandlerThread".equals(t.getName())) {
                t.interrupt();
                if (t instanceof HandlerThread) ((HandlerThread) t).quit();
            }
        }
    }

    /** Arrow animations run on the looper clock: moves it on until the compass thread is free. */
    static void endAnimations() {
        Handler handler = CompassService.compassHandler;
        // At most 20 rounds. Each round moves the looper clock 1 s, then posts a marker to the
        // compass thread. The loop stops once the marker runs within 250 ms, meaning the thread is
        // free, or once post returns false because the looper has quit.
        for (int i = 0; handler != null && i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            CountDownLatch done = new CountDownLatch(1);
            try {
                if (!handler.post(done::countDown) || done.await(250, TimeUnit.MILLISECONDS)) return;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Places a widget (created, then the update the configuration screen's OK sends). */
    public static int placeWidget(Context context, String textInside) {
        int id = createWidget(context);
        if (textInside != null) {
            // commit writes synchronously, so the update sent next reads the chosen text.
            context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit()
                    .putString("widget_text_inside_" + id, textInside).commit();
        }
        update(context, id);
        return id;
    }

    public static int createWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The provider is installed only once per manager, so later widgets in the same test reuse
        // it.
        if (manager.getInstalledProviders().isEmpty()) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(context, Compass.class);
            info.initialLayout = R.layout.widget_compass;
            shadowOf(manager).addInstalledProvider(info);
        }
        int id = shadowOf(manager).createWidget(Compass.class, R.layout.widget_compass);
        awaitDrawing();
        return id;
    }

    /** The update broadcast the configuration screen's OK sends; waits for the drawing. */
    public static void update(Context context, int id) {
        // The explicit class makes only Compass receive this update.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, Compass.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        awaitDrawing();
    }

    /**
     * Idles the main looper and waits for the widget drawing threads ("CompassWidget", or a plain
     * "Thread-N" not yet running under that name) until two rounds in a row find none: each
     * drawing sets the primary text back to "-", so none may land after a value.
     */
    public static void awaitDrawing() {
        // Stops after two quiet rounds in a row, or after 100 rounds, which is at least 2 s of
        // sleeps.
        for (int quiet = 0, round = 0; quiet < 2 && round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet++;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The "Thread-" prefix matches any unnamed thread, so unrelated unnamed threads
                // are also waited for and reset the quiet count.
                if ("CompassWidget".equals(t.getName()) || t.getName().startsWith("Thread-")) {
                    quiet = 0;
                    try {
                        // Each join is limited to 5 s, so a thread that never ends delays the loop
                        // but cannot hang it.
                        t.join(5000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Polls for up to 5 s, idling the main looper first when asked. */
    public static void await(String what, boolean idleMain, BooleanSupplier condition) {
        // The deadline is 5 s of wall time, not looper time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (idleMain) shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String text(Context context, int widgetId, int viewId) {
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    public static Bitmap arrow(Context context, int widgetId) {
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        Drawable d = ((ImageView) view.findViewById(R.id.compass_icon)).getDrawable();
        // Returns null when the arrow view holds no bitmap, for example after it has been removed.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Waits for the text. As a receiver does, GPS keeps giving fixes on the same course while
     * waiting, so a redraw that lands between two fixes (it shows "-") is followed by the value.
     */
    private void awaitText(int widgetId, String expected) {
        // Up to four tries of 1.5 s each. After each miss the last fix is replayed, which moves
        // another 55 m on the same bearing with the same speed and altitude.
        for (int tries = 0; tries < 4; tries++) {
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (expected.equals(text(app, widgetId, R.id.primary_text))) return;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (lastFix != null) fix(lastFix[0], (float) lastFix[1], lastFix[2]);
        }
        throw new AssertionError("timed out waiting for " + expected + " on widget " + widgetId
                + ", which shows " + text(app, widgetId, R.id.primary_text));
    }

    private void startService() {
        service = Robolectric.buildService(CompassService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The ticker is stopped so that real time passing between simulated fixes cannot blank the
        // values.
        stopTicker();
    }

    /** Moves about 55 m from the last fix on the given bearing and hands it to the GPS provider. */
    private void fix(double bearing, float speedMs, double altitude) {
        lastFix = new double[]{bearing, speedMs, altitude};
        // 0.0005° of latitude is about 55.6 m. Longitude is divided by cos(lat) so an east step
        // covers the same distance; at bearing 90, cos is 0 and only lng changes.
        lat += 0.0005 * Math.cos(Math.toRadians(bearing));
        lng += 0.0005 * Math.sin(Math.toRadians(bearing)) / Math.cos(Math.toRadians(lat));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speedMs);
        location.setAltitude(altitude);
        // fixTime is increased before it is used, so the first fix is at 2000 ms and each later
        // one 2000 ms after.
        location.setTime(fixTime += 2000);
        // The elapsed-realtime stamp matches the fix time: milliseconds × 1,000,000 gives
        // nanoseconds.
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // 1100 ms of looper time lets the fix be delivered and any delayed work that follows it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under that id; it is null once the notification has been
        // cancelled.
        return shadowOf(nm).getNotification(817644);
    }

    // The notification with exit action; fixes reach widgets and notification; exit stops it.
    @Test
    public void fixesReachWidgetsAndNotificationAndExitActionStopsService() throws Exception {
        int speed = placeWidget(app, "text_inside_speed");
        int altitude = placeWidget(app, "text_inside_altitude");
        int direction = placeWidget(app, "text_inside_direction");
        startService();

        Notification n = notification();
        assertNotNull("service notification posted", n);
        assertEquals("Exit", n.actions[0].title.toString());

        // The first fix only sets a starting point; the second moves east at 10 m/s, which is 36
        // km/h, and 120.7 m of altitude shows as 120.
        fix(0, 0, 0);
        fix(90, 10f, 120.7);
        awaitText(direction, "E");
        awaitText(speed, "36");
        awaitText(altitude, "120");
        assertEquals("km/h", text(app, speed, R.id.secondary_text));
        assertEquals("m", text(app, altitude, R.id.secondary_text));
        // The notification shows the same 8-point direction as the direction widget.
        assertEquals("E", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sends the Exit action's pending intent, as tapping it would.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("exit action stops the service", shadowOf(service.get()).isStoppedBySelf());
        assertNull("notification removed", notification());
    }

    // Unit conversion (mph, feet), 16-point direction, degrees and satellites by "text inside".
    @Test
    public void otherTextInsideChoicesAndUnits() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_in_mph", true).putBoolean("show_in_feet", true).commit();
        int speed = placeWidget(app, "text_inside_speed");
        int altitude = placeWidget(app, "text_inside_altitude");
        int full = placeWidget(app, "text_inside_direction_full");
        int degrees = placeWidget(app, "text_inside_direction_degrees");
        int satellites = placeWidget(app, "text_inside_satellite");
        startService();

        fix(0, 0, 0);
        // 100/3.6 m/s is 100 km/h, which shows as 62 mph (100 × 0.6214 = 62.1). 100 m shows as 328
        // ft (100 × 3.2808 = 328.1). Bearing 200.5 shows as 200 degrees and SSW.
        fix(200.5, 100 / 3.6f, 100);
        awaitText(degrees, "200");
        assertEquals("SSW", text(app, full, R.id.primary_text));
        awaitText(speed, "62");
        awaitText(altitude, "328");

        // Two satellites, of which only the first is marked as used in the fix, so the widget
        // shows 1 and not 2.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 10, 10, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 10, 10, true, true, false, false, 0, false, 0)
                .build();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status);
        awaitText(satellites, "1");
    }

    // Rule: 8- and 16-point sectors (widgets and notification) at their boundaries.
    @Test
    public void directionSectorBoundaries() throws Exception {
        int compact = placeWidget(app, "text_inside_direction");
        int full = placeWidget(app, "text_inside_direction_full");
        int degrees = placeWidget(app, "text_inside_direction_degrees");
        startService();
        fix(0, 0, 0);
        // Each row holds a bearing, the expected 16-point text and the expected 8-point text. The
        // bearings sit on either side of each boundary, for example 11.5 is N but 12.5 is NNE, and
        // 22.5 is N on 8 points but 23.5 is NE.
        String[][] cases = {
                {"11.5", "N", "N"}, {"12.5", "NNE", "N"}, {"22.5", "NNE", "N"}, {"23.5", "NNE", "NE"},
                {"67.5", "ENE", "NE"}, {"68.5", "ENE", "E"}, {"157.5", "SSE", "SE"}, {"158.5", "SSE", "S"},
                {"337.5", "NNW", "NW"}, {"338.5", "NNW", "N"}, {"348.5", "NNW", "N"}, {"349.5", "N", "N"}};
        for (String[] c : cases) {
            double bearing = Double.parseDouble(c[0]);
            fix(bearing, 5, 0);
            // The degrees widget is awaited first, as a sign that this fix has been drawn before
            // the other two widgets are read.
            awaitText(degrees, String.valueOf((int) bearing));
            assertEquals("16-point at " + c[0], c[1], text(app, full, R.id.primary_text));
            assertEquals("8-point at " + c[0], c[2], text(app, compact, R.id.primary_text));
            assertEquals("notification at " + c[0], c[2],
                    notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    // Rule: no fix for 2 s shows "---"; for 10 s removes the arrow, and the widgets keep their layout.
    @Test
    public void staleFixBlanksTextThenRemovesArrow() throws Exception {
        int speed = placeWidget(app, "text_inside_speed");
        int text = createWidget(app);
        app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit()
                .putString("widget_style_name_" + text, "compass_text_full").commit();
        update(app, text);
        startService();
        // Three fixes, the last two at 10 m/s, so the speed settles at 36.
        fix(0, 0, 0);
        fix(90, 10f, 0);
        fix(180, 10f, 0);
        awaitText(speed, "36");
        await("arrow drawn", true, () -> arrow(app, speed) != null);
        // Arrow animations are finished first, so none of them redraws the widget during the
        // no-fix checks below.
        endAnimations();
        assertEquals("36", text(app, speed, R.id.primary_text));

        // The service's next start command starts its one-second ticker again.
        CompassService.everySecondHandler = null;
        // Start id 2 counts as a later start command.
        service.startCommand(0, 2);
        // Backdating the last fix by 3 s passes the 2 s rule without waiting, and no fix arrives
        // meanwhile.
        CompassService.lastFixTime = System.currentTimeMillis() - 3000;
        await("\"---\" after 2 s without a fix", false, () -> "---".equals(text(app, speed, R.id.primary_text)));
        // At 3 s the arrow stays; only the text is blanked.
        assertNotNull("arrow kept before 10 s", arrow(app, speed));

        // 11 s is past the 10 s rule, so the arrow is removed next.
        CompassService.lastFixTime = System.currentTimeMillis() - 11000;
        await("arrow removed after 10 s without a fix", true, () -> arrow(app, speed) == null);
        View textWidget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(text);
        // The text-style widget's background stays GONE, so removing arrows did not change its
        // layout.
        assertEquals("text layout kept", View.GONE, textWidget.findViewById(R.id.compass_background).getVisibility());
    }

    // Each start command ends the threads of the one before; the ended service's threads end and
    // it no longer hears the resume broadcast.
    @Test
    public void restartAndDestroyEndTheServiceThreadsAndReceivers() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startService();
        // The threads are captured before the restart, so the test can check that these same
        // threads end.
        HandlerThread compass = CompassService.compassThread;
        HandlerThread remote = CompassService.remoteThread;
        HandlerThread ticker = CompassService.everySecondThread;
        service.startCommand(0, 2);
        compass.join(2000);
        remote.join(2000);
        assertFalse("earlier compass thread ended", compass.isAlive());
        assertFalse("earlier remote thread ended", remote.isAlive());
        // The ticker is not restarted by a start command that finds it running.
        assertSame("the running ticker keeps its thread", ticker, CompassService.everySecondThread);

        service.destroy();
        CompassService.compassThread.join(2000);
        assertFalse("compass thread ended with the service", CompassService.compassThread.isAlive());
        // After destroy, the resume broadcast must not register sensor listeners for the ended
        // service.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("receiver_resume_compass"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("ended service not resumed", shadowOf(sm).hasListener(service.get()));
    }

    /**
     * Gravity along z means the device lies flat. The field's horizontal part along +y reads as
     * facing north, and along -x as facing east.
     */
    private static final float[] GRAVITY = {0, 0, 9.81f};
    private static final float[] FIELD_NORTH = {0, 20, -40};
    private static final float[] FIELD_EAST = {-20, 0, -40};

    private void sensorEvent(int type, float[] values) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(values.clone()).build());
    }

    // Magnetometer mode turns the arrow; "non_smooth" drops turns closer than 300 ms;
    // receiver_stop_compass stops the turning and receiver_resume_compass resumes it.
    @Test
    public void magnetometerTurnsArrowWithSmoothingAndStopResume() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("compass_data_update_type", "type_compass")
                .putString("smooth_compass_update", "non_smooth").commit();
        int id = placeWidget(app, null);
        startService();

        sensorEvent(Sensor.TYPE_ACCELEROMETER, GRAVITY);
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, FIELD_NORTH);
        await("arrow drawn", false, () -> arrow(app, id) != null);
        Bitmap north = arrow(app, id);
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, FIELD_EAST);
        // 150 ms is inside the 300 ms window of non_smooth mode, so the turn to east is dropped
        // and the bitmap stays the same.
        Thread.sleep(150);
        assertTrue("turn within 300 ms dropped", north.sameAs(arrow(app, id)));

        // 350 ms have now passed since the dropped turn, so after the stop it is the stop, not the
        // window, that keeps the arrow still.
        Thread.sleep(200);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("receiver_stop_compass"));
        shadowOf(Looper.getMainLooper()).idle();
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, FIELD_EAST);
        Thread.sleep(150);
        assertTrue("stopped: arrow not turned", north.sameAs(arrow(app, id)));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("receiver_resume_compass"));
        shadowOf(Looper.getMainLooper()).idle();
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, FIELD_EAST);
        await("resumed: arrow turned", false, () -> !north.sameAs(arrow(app, id)));

        // Opening a widget's settings leaves the arrow on the turning widgets.
        Robolectric.buildActivity(Compass_ConfigActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        // Waits past the 300 ms window so that the turn back to north is not dropped.
        Thread.sleep(350);
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, FIELD_NORTH);
        await("arrow turned back, still shown", true, () -> north.sameAs(arrow(app, id)));
    }

    // Trial counter: past its limit, values show "PREMIUM" (premium stays locked).
    @Test
    public void trialUsedUpShowsPremium() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("TimeProbegPremium", 10000001L).commit();
        int speed = placeWidget(app, "text_inside_speed");
        int direction = placeWidget(app, "text_inside_direction");
        startService();
        fix(0, 0, 0);
        fix(90, 10f, 0);
        awaitText(direction, "E");
        awaitText(speed, "PREMIUM");
    }

    // Without location permission the widgets say so.
    @Test
    public void withoutPermissionWidgetsShowNoGpsPermission() {
        // Cleared before the widget is placed, so the widget's first draw already lacks
        // permission.
        MainActivity.locationPermitted = false;
        int id = placeWidget(app, "text_inside_speed");
        startService();
        awaitText(id, app.getString(R.string.no_gps_permission));
    }
}
