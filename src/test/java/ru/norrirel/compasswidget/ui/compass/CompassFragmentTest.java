/*
 * Tests the compass tab, a widget view under local id -2 that is registered in both
 * CompassService.localViews and Compass.localViews. The tab shows its first text and dial, turns
 * its arrow bitmap with faked sensor readings, and opens its config activity when tapped. Leaving
 * the tab unregisters the view, and opening it again registers a new one. setUp resets the
 * statics, adds fake sensors, selects the type_compass data mode, creates the main screen and runs
 * the service it starts.
 */
package ru.norrirel.compasswidget.ui.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import app.compass.widget2.WidgetViewUtils;
import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.MainActivityTest;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.widgets.Compass;
import ru.norrirel.compasswidget.widgets.Compass_ConfigActivity;

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, which opaque needs to read the arrow's
 * alpha.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class CompassFragmentTest {
    private Application app;
    private SensorManager sensors;
    private Sensor magnetometer;
    private Sensor accelerometer;
    private BottomNavigationView nav;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.resetStatics();
        // Both fake sensors are added to the shadow manager before the activity and the service
        // are created.
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(magnetometer);
        shadowOf(sensors).addSensor(accelerometer);
        // commit() writes synchronously, so the mode is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("compass_data_update_type", "type_compass").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CompassService.class, started).create().startCommand(0, 1);
        nav = main.findViewById(R.id.nav_view);
    }

    @Test
    public void compassTabTurnsWithTheHeadingShowsItsTextAndOpensItsSettings() {
        View compass = openCompassTab();
        // -2 is the local id the tab's view carries. "-" is its primary text before any reading
        // arrives, with km/h below it.
        assertEquals(-2, (int) WidgetViewUtils.getLocalWidgetId(compass));
        assertEquals("-", ((TextView) compass.findViewById(R.id.primary_text)).getText().toString());
        assertEquals(app.getString(R.string.kmph), ((TextView) compass.findViewById(R.id.secondary_text)).getText().toString());
        assertEquals(app.getString(R.string.click_for_settings), ShadowToast.getTextOfLatestToast());
        // The dial the white text stands on is drawn in the app too.
        ImageView dial = compass.findViewById(R.id.compass_background);
        assertTrue(dial.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) dial.getDrawable()).getBitmap() != null);
        // The once-per-stale-period arrow removal (no GPS fix) has run before the heading arrives.
        MainActivityTest.waitFor(() -> Compass.arrowRemoved);

        ImageView arrow = compass.findViewById(R.id.compass_icon);
        // Gravity of 9.81 along z alone describes a phone lying flat, screen up.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
        // Moving the horizontal field from +y (0,20) to -x (-20,0) shifts the opaque part of the
        // arrow from the top centre to the right edge.
        Bitmap north = heading(arrow, new float[]{0, 20, -40}, null);
        assertTrue(opaque(north, 0.5f, 0.15f));
        assertFalse(opaque(north, 0.85f, 0.5f));
        // Passing north as the previous bitmap makes the wait end only on a newly drawn bitmap.
        Bitmap east = heading(arrow, new float[]{-20, 0, -40}, north);
        assertFalse(opaque(east, 0.5f, 0.15f));
        assertTrue(opaque(east, 0.85f, 0.5f));

        // Tapping the arrow opens Compass_ConfigActivity with -2 as the widget id.
        arrow.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Compass_ConfigActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(-2, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void leavingTheCompassTabUnregistersTheLocalCompassAndComingBackRegistersItAgain() {
        View first = openCompassTab();
        // Switching to home removes id -2 from both lists.
        nav.setSelectedItemId(R.id.navigation_home);
        idle();
        assertNull(WidgetViewUtils.findLocalViewById(-2, CompassService.localViews));
        assertNull(WidgetViewUtils.findLocalViewById(-2, Compass.localViews));

        // Opening the tab again builds a new view, and CompassService keeps exactly one local
        // view, so the old one is not left registered.
        View second = openCompassTab();
        assertTrue(second != first);
        assertEquals(1, CompassService.localViews.size());
        assertEquals(second, WidgetViewUtils.findLocalViewById(-2, Compass.localViews));
    }

    /**
     * Selects the tab and idles, then requires a view under id -2 that is actually shown.
     */
    private View openCompassTab() {
        nav.setSelectedItemId(R.id.navigation_compass);
        idle();
        View compass = WidgetViewUtils.findLocalViewById(-2, CompassService.localViews);
        assertNotNull(compass);
        assertTrue(compass.isShown());
        return compass;
    }

    /** The flat phone meets the given magnetic field; returns the arrow once it has turned. */
    private Bitmap heading(ImageView arrow, float[] field, Bitmap before) {
        try {
            Thread.sleep(70); // the compass draws at most every 60 ms
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A null previous bitmap accepts any bitmap. Otherwise the wait lasts until a different
        // bitmap object is set.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, field).build(), magnetometer);
        MainActivityTest.waitFor(() -> arrow.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) arrow.getDrawable()).getBitmap() != before);
        return ((BitmapDrawable) arrow.getDrawable()).getBitmap();
    }

    /**
     * x and y are fractions of the bitmap's size. On a 200 by 200 bitmap, 0.5 and 0.15 read pixel
     * (100, 30), and an alpha above 128 counts as opaque.
     */
    private static boolean opaque(Bitmap bitmap, float x, float y) {
        return Color.alpha(bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y))) > 128;
    }

    /**
     * Runs all work currently posted to the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
