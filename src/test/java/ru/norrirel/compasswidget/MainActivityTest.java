/*
 * Robolectric tests of the launch path: the launcher intent opens the main screen, which starts
 * the compass service in the foreground, restores purchases, and, once location is granted through
 * the intro screen, moves a placed widget from the no-permission text to waiting for GPS. Every
 * test begins with resetStatics, because the service, the main screen and the compass widget keep
 * their state in static fields that persist from one test method to the next. The helpers run the
 * main looper by hand: startService takes the service intent the activity queued and drives it,
 * waitFor polls a condition while idling the looper, and findText searches the shown view tree.
 */
package ru.norrirel.compasswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.compass.widget.FeatureFlags;
import ru.norrirel.compasswidget.intro.IntroActivity;
import ru.norrirel.compasswidget.widgets.Compass;

/**
 * The 360dp by 2000dp screen and the AppWidgetManager shadow both apply to every test here; the
 * shadow lets partial widget updates reach the view that getViewFor returns, which the widget text
 * checks read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = ShadowPartialAppWidgetManager.class)
public class MainActivityTest {
    private Application app;

    /**
     * Runs before each test so no test sees fields left over from an earlier one.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
    }

    /** Resets the statics the main screen, the service and the compass keep between tests. */
    public static void resetStatics() throws Exception {
        // This is called before the fields below are reset, so the resets run after it has
        // finished.
        CompassServiceTest.stopThreads();
        MainActivity.instance = null;
        // Each test starts as an active main screen that has no location permission, which is what
        // shows the permission prompt on the home screen.
        MainActivity.isActive = true;
        MainActivity.locationPermitted = false;
        FeatureFlags.serviceRunning = false;
        CompassService.listeners.clear();
        CompassService.localViews.clear();
        CompassService.premiumLocked = false;
        CompassService.useGpsUpdates = true;
        CompassService.prefs = null;
        CompassService.widgetPrefs = null;
        CompassService.widgetManager = null;
        CompassService.allWidgetIds = null;
        Compass.listenerAdded = false;
        Compass.localViews.clear();
        Compass.localWidgetIds.clear();
        // Compass gets a fresh empty list here, while CompassService's allWidgetIds goes back to
        // null.
        Compass.allWidgetIds = new ArrayList<>();
        Compass.smoothMode = null;
        Compass.lastUpdateTime = 0;
        // LocalBroadcastManager keeps one process-wide instance in the private field mInstance.
        // Clearing it by reflection makes the next getInstance build a new manager, so receivers
        // registered in earlier tests are dropped.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    @Test
    public void launcherOpensMainScreenStartsForegroundServiceAndRestoresPurchases() {
        // The intent is the launcher entry resolved by the package manager, so the test starts the
        // activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(app.getString(R.string.title_home), nav.getMenu().getItem(0).getTitle().toString());
        assertEquals(app.getString(R.string.compass), nav.getMenu().getItem(1).getTitle().toString());
        // findText returns only shown views, so this proves the location-permission prompt is
        // visible while locationPermitted is false.
        assertNotNull(findText(main.getWindow().getDecorView(), app.getString(R.string.gps_perm)));

        CompassService service = startService();
        // The service posts its foreground notification under this fixed id.
        assertEquals(817644, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's first action carries the close-service label.
        assertEquals(app.getString(R.string.close_service), notification.actions[0].title.toString());

        // A second after start the purchases are restored; the stand-in owns none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // billingClient is still null right after start, so the test keeps idling the looper until
        // it has been assigned.
        waitFor(() -> main.billingClient != null);
        assertTrue(((c.b.a.a.d_2) main.billingClient).d());
        assertFalse(CompassService.premiumLocked);
        // With nothing owned, no confirmation time is written to the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("last_time_premium_was_confirmed"));
    }

    @Test
    public void grantedLocationReloadsHomeListAndWidgetsWaitForGps() {
        // The widget is placed first, and the test waits for its unit text to read km/h before the
        // main screen and the service start.
        int widgetId = placeWidget();
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        TextView widgetText = widget.findViewById(R.id.primary_text);
        TextView widgetUnit = widget.findViewById(R.id.secondary_text);
        waitFor(() -> app.getString(R.string.kmph).contentEquals(widgetUnit.getText()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        // Without location permission, the service writes the no-GPS-permission text into the
        // widget's primary text.
        waitFor(() -> app.getString(R.string.no_gps_permission).contentEquals(widgetText.getText()));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Each grant is made before answer runs, so checkSelfPermission there reports it as
        // granted. Fine location is asked for first and background location second, and answer
        // asserts that order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(intro, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        answer(intro, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Runs the work posted by the permission results before the widget and home screen are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Once both permissions are granted the intro finishes, the widget waits for a GPS fix,
        // and the prompt is no longer shown.
        assertTrue(intro.isFinishing());
        assertEquals(app.getString(R.string.waiting_gps), widgetText.getText().toString());
        assertNull(findText(main.getWindow().getDecorView(), app.getString(R.string.gps_perm)));
    }

    /** Hands the last permission request the answer the system gives for the current grants. */
    private void answer(IntroActivity intro, String expected) {
        // The requestCode and permissions are handed back as they were sent, so the intro can
        // match the answer to its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(expected, request.requestedPermissions[0]);
        // The result comes from the current grants, so a permission not granted first would be
        // answered as denied.
        int result = app.checkSelfPermission(expected);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * Registers Compass as an installed provider with the widget_compass layout, then creates one
     * widget for it and returns the new id.
     */
    private int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Compass.class);
        info.initialLayout = R.layout.widget_compass;
        shadowOf(manager).addInstalledProvider(info);
        return shadowOf(manager).createWidget(Compass.class, R.layout.widget_compass);
    }

    /**
     * getNextStartedService removes the intent it returns from the queue, so each call needs its
     * own start by the activity. The intent is run through create and startCommand with flags 0
     * and start id 1. The looper is then idled so the work the service posted on start runs before
     * the caller checks it.
     */
    private CompassService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CompassService.class.getName(), started.getComponent().getClassName());
        CompassService service = Robolectric.buildService(CompassService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Polls against a 3000 ms wall-clock deadline, failing with "timed out" once it passes. Each
     * pass idles the main looper and then sleeps 10 ms. A condition that is already true returns
     * at once without idling, and an interrupt during the sleep is rethrown as an AssertionError.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given string
     * exactly, or null. A null result therefore means the text is visible nowhere under the given
     * view.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
