/*
 * Robolectric tests drive Compass_ConfigActivity, the screen opened with
 * ACTION_APPWIDGET_CONFIGURE for one widget id created through the shadow manager. They act the
 * way a user does: they find views by their visible text, tap preference rows, pick items in the
 * latest dialog's grid, and feed an activity result back. They then check the stored settings, the
 * result handed to the host, and the widget's drawn views. Because drawing happens on its own
 * thread, checks on the widget go through a polling wait. Before each test, setUp empties the
 * settings file and resets static fields of CompassService, Compass and SelectImagePreference,
 * since those statics would otherwise keep values from earlier tests.
 */
package ru.norrirel.compasswidget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compass.widget.AppUtils;
import app.compass.widget2.CompassAnimationTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.CompassServiceTest;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.ShadowPartialAppWidgetManager;
import ru.norrirel.compasswidget.prefs.customprefs.SelectImagePreference;

/** The configuration screen a widget host opens for one widget id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPartialAppWidgetManager.class)
public class ConfigActivityTest {
    private Application app;
    private SharedPreferences widgetPrefs;
    /**
     * The id of the widget that the shadow manager creates in setUp; each test configures this
     * widget.
     */
    private int widgetId;

    @Before
    public void setUp() {
        CompassServiceTest.stopThreads();
        app = RuntimeEnvironment.getApplication();
        widgetPrefs = app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Emptied so that keys from earlier tests can't satisfy or break the checks, above all the
        // scan for "_0" keys.
        widgetPrefs.edit().clear().commit();
        CompassService.listeners = new ArrayList<>();
        Compass.listenerAdded = false;
        CompassService.premiumLocked = false;
        CompassService.widgetManager = null;
        // onStartCommand of the service the screen starts sets this before the user can act.
        CompassService.widgetPrefs = widgetPrefs;
        // Clears any image pick left pending, so that a result from another test is never applied
        // here.
        SelectImagePreference.pendingKey = null;
        SelectImagePreference.pendingWidgetId = null;
        // Registers a widget of the Compass provider with its layout and returns the new id.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Compass.class, R.layout.widget_compass);
    }

    @Test
    public void chosenStyleIsStoredAndOkRedrawsWidgetAndReturnsOk() {
        Activity config = open(widgetId);
        clickRow(config, app.getString(R.string.widget_style));
        pickStyle(3); // "Text"
        // Position 3 of the style grid is stored as "compass_text".
        assertEquals("compass_text", widgetPrefs.getString("widget_style_name_" + widgetId, null));

        findText(config.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        ShadowActivity shadow = shadowOf(config);
        // A widget host expects RESULT_OK together with EXTRA_APPWIDGET_ID before it keeps a newly
        // configured widget.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The text styles use a layout without dial and arrow.
        waitFor(() -> {
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
            return widget.findViewById(R.id.compass_icon).getVisibility() == View.GONE;
        });
    }

    @Test
    public void premiumStyleIsNotStoredAndAsksForPremium() {
        Activity config = open(widgetId);
        clickRow(config, app.getString(R.string.widget_style));
        pickStyle(1); // "Light", premium
        // Nothing is stored for the premium choice; the user only gets the purchase toast.
        assertFalse(widgetPrefs.contains("widget_style_name_" + widgetId));
        assertEquals(app.getString(R.string.please_purchase_premium), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compassTypeChangeIsStoredAndResetsWidgetBitmaps() {
        // Draws the widget once first, so that there is a drawn widget whose bitmaps the type
        // change has to reset.
        CompassServiceTest.update(app, widgetId);
        Activity config = open(widgetId);
        // One known bitmap is placed in both static fields, so that assertNotSame can show each
        // field was replaced.
        Bitmap arrow = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Compass.arrowBitmap = arrow;
        Compass.rotatedArrowBitmap = arrow;
        // The type's label and its clickable image share a parent row, so the image is reached
        // through the label's parent.
        View label = findText(config.getWindow().getDecorView(),
                app.getResources().getStringArray(R.array.mCompassTypesNames)[1]); // "Dial turns"
        ((View) label.getParent()).findViewById(R.id.buttonpref_image).performClick();
        idle();
        assertEquals("compass_type_rotate_background", widgetPrefs.getString("widget_compass_type_" + widgetId, null));
        assertNotSame(arrow, Compass.arrowBitmap);
        assertNotSame(arrow, Compass.rotatedArrowBitmap);
        assertTrue("the reset widget keeps an arrow", CompassServiceTest.arrow(app, widgetId) != null);

        // After OK, with the compass already running, a heading of 90° turns the dial by -90°
        // and leaves the arrow standing.
        Compass.initialized = true;
        findText(config.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        CompassServiceTest.awaitDrawing();
        // Runs the animation task directly on the test thread, so its frame is drawn before the
        // views are read.
        new CompassAnimationTask(null, new LinearInterpolator(), 90, 90, app, 0).run();
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        Bitmap dial = AppUtils.drawableToBitmap(app.getDrawable(
                AppUtils.getDrawableId(app, Compass.getStyleName(widgetPrefs, widgetId, true))));
        // Bitmap.sameAs compares size, config and every pixel. The dial must therefore equal the
        // style's drawable turned by exactly -90.
        assertTrue("dial turned by -90", AppUtils.roundBitmap(dial, -90).sameAs(
                ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.compass_background)).getDrawable()).getBitmap()));
        Drawable shown = ((ImageView) widget.findViewById(R.id.compass_icon)).getDrawable();
        // The arrow must be the stored arrow bitmap itself, with no rotation applied.
        assertTrue("arrow standing", shown instanceof BitmapDrawable && Compass.arrowBitmap.sameAs(((BitmapDrawable) shown).getBitmap()));
    }

    @Test
    public void pickedImageIsScaledTo400WideAndSavedInPics() throws Exception {
        // A custom style chosen earlier shows the image rows.
        widgetPrefs.edit().putString("widget_style_name_" + widgetId, "icon_compass_custom")
                .putString("widget_compass_type_" + widgetId, "compass_type_rotate_background").commit();
        Activity config = open(widgetId);
        clickRow(config, app.getString(R.string.custom_compass_background_image));
        // The image row must start ACTION_GET_CONTENT with request code 1999; the result fed back
        // below is matched to this request.
        ShadowActivity.IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(1999, pick.requestCode);

        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Left half red, right half blue, so a turn shows which way it went.
            Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888), 800, 600, false)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File saved = new File(app.getDir("pics", Context.MODE_PRIVATE), "widget_compass_custom_background_.png");
        // Deleted so that the wait below can only succeed once the new file has been written.
        saved.delete();
        shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // decode gives null while the file is missing, so this waits up to 5 s for the save.
        waitFor(() -> decode(saved) != null);
        Bitmap stored = decode(saved);
        // 800×600 is scaled to a width of 400 by a factor of 0.5, so the height becomes 600 × 0.5
        // = 300 and the 4:3 shape is kept.
        assertEquals(400, stored.getWidth());
        assertEquals(300, stored.getHeight());

        // With "Dial turns", after OK a heading of 90° turns the picked dial by -90°.
        findText(config.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        CompassServiceTest.awaitDrawing();
        new CompassAnimationTask(null, new LinearInterpolator(), 90, 90, app, 0).run();
        ImageView dial = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.compass_background);
        assertTrue(AppUtils.roundBitmap(stored, -90).sameAs(((BitmapDrawable) dial.getDrawable()).getBitmap()));
    }

    // A turned screen is built again for its own widget: nothing is stored for widget id 0.
    @Test
    public void recreatedScreenStaysWithItsWidget() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, Compass_ConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // recreate() destroys the screen and builds it again from the same intent, as a rotation
        // does.
        Robolectric.buildActivity(Compass_ConfigActivity.class, intent).setup().recreate();
        idle();
        // A key ending in "_0" would mean the rebuilt screen had stored settings under id 0
        // instead of its own widget's id.
        for (String key : widgetPrefs.getAll().keySet()) {
            assertFalse(key, key.endsWith("_0"));
        }
    }

    @Test
    public void leavingWithoutOkCancelsAndInvalidIdFinishes() {
        Activity config = open(widgetId);
        config.onBackPressed();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // The id goes back to the host even on cancel.
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // An intent with no widget id has to finish the screen at once, with RESULT_CANCELED.
        Activity noId = Robolectric.buildActivity(Compass_ConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
    }

    private Activity open(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, Compass_ConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs create, start and resume, and idle() then runs work the screen posted to
        // the main looper.
        Activity activity = Robolectric.buildActivity(Compass_ConfigActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Clicks the grid item at this position in the most recently shown dialog, using the adapter's
     * fresh view for the item and the position as its id.
     */
    private void pickStyle(int position) {
        GridView grid = findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ListAdapter adapter = grid.getAdapter();
        grid.performItemClick(adapter.getView(position, null, grid), position, position);
        idle();
    }

    /** Clicks the preference row showing this title, as a tap on the list does. */
    private void clickRow(Activity activity, String title) {
        // Climbs from the title to the direct child of the RecyclerView, which is the whole row
        // and carries the click handling.
        View view = findText(activity.getWindow().getDecorView(), title);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void idle() {
        // Moves the paused main looper's clock forward by 300 ms and runs every task that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The widget is drawn on its own thread: wait for it, at most 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        // Fifty rounds of idling plus a 100 ms sleep give up after about 5 s; the final assertion
        // then fails if the condition still does not hold.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bitmap decode(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A file that is missing or can't be read gives null, the same as undecodable data.
            return null;
        }
    }

    /**
     * A depth-first search that returns the first view, in child order, whose text matches.
     * contentEquals also matches styled text. When nothing matches it returns null, and callers
     * use the result at once, so a missing label fails with a NullPointerException.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A depth-first search for the first GridView; it returns null if there is none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
