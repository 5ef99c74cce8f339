/*
 * Robolectric tests for the home list on the main screen. Each test starts MainActivity and the
 * CompassService it asked to start, finds list rows by their visible title, and drives them with
 * row clicks or taps on a row's button. Statics are reset before every test so that service and
 * widget state from earlier tests does not leak in. The assertions check stored preferences,
 * started intents, broadcasts, sensor listeners and dialog text.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.MainActivityTest;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.intro.IntroActivity;
import ru.norrirel.compasswidget.widgets.Compass;

/**
 * The very tall screen lets the RecyclerView lay out rows far down the list, so find can reach
 * them by their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = ru.norrirel.compasswidget.ShadowPartialAppWidgetManager.class)
public class HomeFragmentTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private CompassService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Reset before any activity or service is built, so the new instances start from clean
        // static state.
        MainActivityTest.resetStatics();
    }

    @Test
    public void permissionRowOpensIntroWhichAsksForLocation() {
        start();
        click(row(app.getString(R.string.gps_perm)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        // setup runs onCreate with no saved state, which is the case where the fine-location
        // request is launched.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionRowShowsWhatIsMissingAndHidesWhenAllGranted() {
        start();
        // With nothing granted, the summary reads "not granted".
        assertSummary(R.string.gps_perm, app.getString(R.string.not_granted));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The row is read again only after the screen resumes, so a grant made while the app is
        // away shows after comeBack.
        comeBack();
        assertSummary(R.string.gps_perm, app.getString(R.string.background_not_granted));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        comeBack();
        // Once both permissions are granted the row is removed from the list, not just emptied.
        assertNull(find(app.getString(R.string.gps_perm)));
    }

    @Test
    public void videoRowShowsAndHidesThePlayer() {
        start();
        // The title is two strings joined by a space and ending in a colon, matching the row's
        // text exactly.
        View row = row(app.getString(R.string.add_first_widget) + " " + app.getString(R.string.please_watch_tutorial) + ":");
        View player = row.findViewById(R.id.youtube_player_view);
        // The player starts out visible, and each click on the row toggles it between GONE and
        // VISIBLE.
        assertEquals(View.VISIBLE, player.getVisibility());
        click(row);
        assertEquals(View.GONE, player.getVisibility());
        click(row);
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void smoothnessChoiceIsStoredButThePremiumChoiceStaysLocked() {
        start();
        // A non-null value is set first so the test can see that choosing an option clears it.
        Compass.smoothMode = "smooth";
        tap(choice("Not smooth"));
        assertEquals("non_smooth", prefs.getString("smooth_compass_update", null));
        assertNull(Compass.smoothMode);

        // The premium label is two lines, the mode name and the suffix. Its button is disabled, so
        // tap does nothing and the earlier choice stays stored.
        tap(choice("Super smooth\n" + app.getString(R.string.premium_text_suffix)));
        assertEquals("non_smooth", prefs.getString("smooth_compass_update", null));
    }

    @Test
    public void dataSourceChoiceStartsAndStopsTheSensors() {
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Registering both sensors makes a magnetometer available; the test below that leaves them
        // out covers the missing case.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // GPS is the starting mode, so no sensor listener is registered yet.
        assertFalse(shadowOf(sensors).hasListener(service));

        tap(choice("Magnetometer"));
        // Idling lets the mode change reach the running service before the listener check.
        idle();
        assertEquals("type_compass", prefs.getString("compass_data_update_type", null));
        assertTrue(shadowOf(sensors).hasListener(service));

        tap(choice("GPS"));
        idle();
        assertEquals("type_gps", prefs.getString("compass_data_update_type", null));
        assertFalse(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void withoutMagnetometerTheChoiceIsExplainedAndGoesBackToGps() {
        // No sensors are registered here, so choosing the magnetometer cannot succeed.
        start();
        tap(choice("Magnetometer"));
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.magnetometer_summary),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("type_gps", prefs.getString("compass_data_update_type", null));
        // The selection on screen goes back to GPS along with the stored value.
        assertTrue(choice("GPS").isSelected());
        assertFalse(choice("Magnetometer").isSelected());
    }

    @Test
    public void mphAndFeetSwitchesAreStoredAndRedrawTheWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Compass.class);
        // The provider must be installed before createWidget; widgetId is the id the redraw
        // broadcast must carry.
        shadowOf(manager).addInstalledProvider(info);
        int widgetId = shadowOf(manager).createWidget(Compass.class, R.layout.widget_compass);
        start();

        for (int title : new int[]{R.string.switch_to_miles, R.string.switch_to_feet}) {
            // Cleared on each pass so that get(0) is the broadcast caused by this click alone.
            shadowOf(app).clearBroadcastIntents();
            View row = row(app.getString(title));
            click(row);
            // Clicking anywhere on the row toggles its checkbox.
            assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
            Intent redraw = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
            assertEquals(widgetId, redraw.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
        assertTrue(prefs.getBoolean("show_in_mph", false));
        assertTrue(prefs.getBoolean("show_in_feet", false));
        // The service converts with the new units at once.
        assertTrue(CompassService.showInMph);
        assertTrue(CompassService.showInFeet);
    }

    @Test
    public void privacyAndTranslationRowsOpenTheirPages() {
        start();
        click(row(app.getString(R.string.privacy_policy_summary)));
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://docs.example/wiki/Privacy-policy", privacy.getDataString());

        click(row(app.getString(R.string.translation_title)));
        Intent translation = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, translation.getAction());
        assertTrue(translation.getDataString().startsWith("https://translations.example/"));
    }

    private void start() {
        // setup takes the activity to resumed; the service start it requested is then taken and
        // built from that same intent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        // The arguments are start flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(CompassService.class, started).create().startCommand(0, 1).get();
        idle();
    }

    /** The user leaves the app (to the permission settings) and comes back. */
    private void comeBack() {
        // Runs the lifecycle of returning from another app, so the restart and resume callbacks
        // run again.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSummary(int title, String summary) {
        View row = row(app.getString(title));
        assertEquals(summary, ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
    }

    /** The list row whose title is the given text. */
    private View row(String title) {
        View view = find(title);
        assertNotNull(title, view);
        // Climbs from the text view to the direct child of the RecyclerView, which is the whole
        // row that takes clicks.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The button of a choice row with the given label. */
    private View choice(String label) {
        View text = find(label);
        assertNotNull(label, text);
        // The label's direct parent is taken as the choice item that holds its button.
        return (View) text.getParent();
    }

    /** A tap: a disabled button takes none. */
    private static void tap(View item) {
        View button = item.findViewById(R.id.buttonpref_image);
        // performClick fires the listener even on a disabled view, so this check makes the tap
        // behave like a real touch.
        if (button.isEnabled()) {
            button.performClick();
        }
        idle();
    }

    private static void click(View row) {
        row.performClick();
        idle();
    }

    /** The shown text view with the given text on the main screen. */
    private TextView find(String text) {
        // Searches the activity window's view tree only, so text shown in a dialog's separate
        // window is not found here.
        return MainActivityTest.findText(main.getWindow().getDecorView(), text);
    }
}
