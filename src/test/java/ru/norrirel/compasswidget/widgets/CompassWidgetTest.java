/*
 * Robolectric tests check how the Compass widget provider draws and deletes widgets. Each test
 * stores per-widget settings in the "widget_pref" SharedPreferences under keys that end in
 * "_<widget id>". It then triggers a redraw, either through the CompassServiceTest helpers or with
 * an update or options broadcast, and inspects the view tree that the shadow AppWidgetManager
 * holds for that id. setUp and tearDown stop the helper threads, and setUp also resets the shared
 * static state, because widgets are drawn through static, process-wide state that would otherwise
 * carry over from one test to the next.
 */
package ru.norrirel.compasswidget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norrirel.compasswidget.CompassServiceTest.createWidget;
import static ru.norrirel.compasswidget.CompassServiceTest.update;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.compass.widget.AppUtils;
import ru.norrirel.compasswidget.CompassServiceTest;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.ShadowPartialAppWidgetManager;

/**
 * Native graphics mode makes Bitmap compression, decoding and size checks run for real, so the
 * pictures asserted below have their true dimensions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPartialAppWidgetManager.class)
public class CompassWidgetTest {
    private Application app;
    /**
     * The per-widget settings file that every test writes to; its keys are a setting name followed
     * by "_" and the widget id.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Threads are stopped before the statics are reset, and again in tearDown.
        CompassServiceTest.stopThreads();
        CompassServiceTest.resetStatics();
        // Cleared so that the text size asserted below is worked out from this run's display
        // width.
        AppUtils.cachedScreenWidth = null;
        prefs = app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Stops the drawing threads so none keeps running into the next test.
        CompassServiceTest.stopThreads();
    }

    /**
     * The view tree that Robolectric's AppWidgetManager shadow built from the widget's most recent
     * RemoteViews. It is null for an id that was never drawn, so callers fail with an exception
     * rather than an assertion.
     */
    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private ImageView image(int id, int viewId) {
        return view(id).findViewById(viewId);
    }

    /**
     * The filter that ImageView.setColorFilter(int) creates, which uses SRC_ATOP.
     * PorterDuffColorFilter compares colour and mode in equals, so assertEquals can compare it
     * with the filter on a view.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    // A placed and updated widget is drawn with its style, text, colours, sizes and layers.
    @Test
    public void updatedWidgetIsDrawnWithItsPreferences() {
        int id = createWidget(app);
        // Altitude as the inside text should show the unit "m" in the secondary line. The framed
        // background with a colour change tints its middle layer.
        prefs.edit().putString("widget_text_inside_" + id, "text_inside_altitude")
                .putInt("widget_color_primary_text_" + id, Color.GREEN)
                .putInt("widget_size_port_primary_text_dp_" + id, 30)
                .putBoolean("widget_change_arrow_color_" + id, true)
                .putInt("widget_color_arrow_" + id, Color.YELLOW)
                .putString("widget_background_style_" + id, "bkg_style_framed")
                .putBoolean("widget_background_change_color_" + id, true)
                .putInt("widget_color_background_" + id, Color.BLUE)
                .putInt("widget_color_alpha_" + id, 128).commit();
        update(app, id);

        TextView primary = view(id).findViewById(R.id.primary_text);
        TextView secondary = view(id).findViewById(R.id.secondary_text);
        assertEquals(Color.GREEN, primary.getCurrentTextColor());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The dp setting is scaled by display width over 1024 and then truncated. For example, on
        // a 320-pixel-wide display, 30 × 320 / 1024 = 9.375, which becomes 9.
        assertEquals((int) (30 * (width / 1024f)), primary.getTextSize(), 0.01f);
        assertEquals("m", secondary.getText().toString());
        assertEquals(View.VISIBLE, secondary.getVisibility());
        // The arrow carries the yellow tint only because widget_change_arrow_color is true.
        assertEquals(tint(Color.YELLOW), image(id, R.id.compass_icon).getColorFilter());
        assertNotNull("dial drawn", image(id, R.id.compass_background).getDrawable());
        // Framed style: three layers, the middle one tinted with the colour at its opacity.
        assertNotNull(image(id, R.id.widget_background_bottom).getDrawable());
        assertNotNull(image(id, R.id.widget_background_middle).getDrawable());
        assertNotNull(image(id, R.id.widget_background_top).getDrawable());
        // Color.BLUE is 0xFF0000FF; with the stored alpha of 128 the expected tint is 0x800000FF.
        assertEquals(tint(Color.argb(128, 0, 0, 255)), image(id, R.id.widget_background_middle).getColorFilter());
    }

    // Text styles use the text layout (no dial/arrow); the custom style shows the picked image.
    @Test
    public void textAndCustomStyles() throws Exception {
        int text = createWidget(app);
        int custom = createWidget(app);
        // The custom background file name has no widget id in it, and ConfigActivityTest expects a
        // picked image to be saved under this same name.
        File pics = app.getDir("pics", Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(pics, "widget_compass_custom_background_.png"))) {
            // The odd 40×30 size lets the assertions tell this picture apart from any built-in
            // dial.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putString("widget_style_name_" + text, "compass_text_full")
                .putString("widget_style_name_" + custom, "icon_compass_custom").commit();
        update(app, text);
        update(app, custom);

        // Text styles hide both the arrow and the dial views.
        assertEquals(View.GONE, image(text, R.id.compass_icon).getVisibility());
        assertEquals(View.GONE, image(text, R.id.compass_background).getVisibility());
        assertEquals(View.VISIBLE, image(custom, R.id.compass_icon).getVisibility());
        Bitmap picked = ((BitmapDrawable) image(custom, R.id.compass_background).getDrawable()).getBitmap();
        assertEquals(40, picked.getWidth());
        assertEquals(30, picked.getHeight());
        // A bitmap recycled after being handed to the views would leave the widget without its
        // dial.
        assertFalse("the views keep the dial they show", picked.isRecycled());

        // A home screen placing a third widget names it: the others keep the values they show.
        ((TextView) view(text).findViewById(R.id.primary_text)).setText("NE");
        int third = createWidget(app);
        // The update broadcast names only the third id, so the text widget must be left as it is
        // and keep the marker.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, Compass.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{third}));
        CompassServiceTest.awaitDrawing();
        assertEquals("NE", ((TextView) view(text).findViewById(R.id.primary_text)).getText().toString());
    }

    /**
     * Sets min and max width and height all to the same dp, giving a square widget of that size.
     * It then waits for the redraw and returns the fitted pixel size of the primary text.
     */
    private float resize(int id, int dp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, dp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, dp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, dp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dp);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        CompassServiceTest.awaitDrawing();
        return ((TextView) view(id).findViewById(R.id.primary_text)).getTextSize();
    }

    // Text fitting: a resize fits the text to the widget: the larger widget, the larger
    // text; each widget keeps its own layout, style and colours.
    @Test
    public void resizeFitsTextToTheWidget() {
        int id = createWidget(app);
        int dial = createWidget(app);
        prefs.edit().putString("widget_style_name_" + id, "compass_text_full")
                .putInt("widget_color_primary_text_" + id, Color.GREEN).commit();
        float small = resize(id, 60);
        float large = resize(id, 250);
        assertTrue("text grows with the widget: " + small + " -> " + large, large > small);
        // Returning to 60 dp gives the same size as the first time. So the fitted size depends
        // only on the widget's size, not on the size it had before.
        assertEquals(small, resize(id, 60), 0.01f);
        assertEquals(View.GONE, image(id, R.id.compass_icon).getVisibility());
        assertEquals(Color.GREEN, ((TextView) view(id).findViewById(R.id.primary_text)).getCurrentTextColor());
        // The second widget keeps the default dial style, and a resize must still draw its dial.
        resize(dial, 120);
        assertNotNull("dial drawn", image(dial, R.id.compass_background).getDrawable());
    }

    // Rule: deleting widget 7 removes keys ending in _7 and its pictures, not those of 17.
    @Test
    public void deleteRemovesOnlyTheDeletedWidgetsData() throws Exception {
        // Ids 17 and 70 are chosen so that matching on "ends with 7" or "contains _7" would
        // wrongly delete them; only the exact "_7" suffix may go.
        prefs.edit().putString("widget_style_name_7", "a").putInt("widget_color_arrow_7", 1)
                .putString("widget_style_name_17", "b").putString("widget_style_name_70", "c").commit();
        File pics = app.getDir("pics", Context.MODE_PRIVATE);
        File mine = new File(pics, "widget_compass_custom_arrow_7.png");
        File other = new File(pics, "widget_compass_custom_arrow_17.png");
        // createNewFile returns true only if the file did not exist yet, so both files start out
        // freshly made.
        assertTrue(mine.createNewFile());
        assertTrue(other.createNewFile());

        // Called directly on a new Compass instance and checked without waiting, so the deletion
        // has to finish inside onReceive.
        new Compass().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        assertFalse(prefs.contains("widget_style_name_7"));
        assertFalse(prefs.contains("widget_color_arrow_7"));
        assertEquals("b", prefs.getString("widget_style_name_17", null));
        assertEquals("c", prefs.getString("widget_style_name_70", null));
        assertFalse(mine.exists());
        assertTrue(other.exists());
    }
}
