/*
 * Drives a full start-up in Robolectric using only what the manifest and the widget provider XML
 * declare. The launch intent picks the activity, every service it started is created, and the
 * widget receiver and its configuration activity are found through metadata. The widget then gets
 * a fixed 180dp size before it is configured. settle waits between steps for the main looper and
 * the drawing threads, and the screenshots go under target/start.
 */
package ru.norrirel.compasswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does: the launcher activity from the manifest through its
 * lifecycle, the service it starts, then one compass widget placed as a home screen places it
 * (its configuration screen, then OK). Saves a PNG of the main screen and of the widget.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = ShadowPartialAppWidgetManager.class)
public class AppStart {
    /**
     * The android namespace, needed to read android: attributes from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Side of the square widget in dp; at xhdpi, where density is 2, this is 360 px.
     */
    private static final int WIDGET_DP = 180;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File("target/start");
        out.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is resolved by name from the launch intent, so the test never refers
        // to the activity type directly.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();
        startServices(app);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = null;
        int providerXml = 0;
        // Goes through every receiver; if more than one declares provider metadata, the last one
        // wins.
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            if (receiver.metaData != null && receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                provider = new ComponentName(receiver.packageName, receiver.name);
                providerXml = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            }
        }
        XmlResourceParser info = app.getResources().getXml(providerXml);
        // Skips to the first start tag, the root provider element whose attributes are read next.
        while (info.next() != XmlResourceParser.START_TAG) { }
        // configure is kept as the raw class name string. It is used both for the ComponentName
        // and for Class.forName, so it has to be a fully qualified name.
        String configure = info.getAttributeValue(ANDROID, "configure");
        int initialLayout = info.getAttributeResourceValue(ANDROID, "initialLayout", 0);

        AppWidgetProviderInfo providerInfo = new AppWidgetProviderInfo();
        providerInfo.provider = provider;
        providerInfo.configure = new ComponentName(app, configure);
        providerInfo.initialLayout = initialLayout;
        shadowOf(manager).addInstalledProvider(providerInfo);
        int widgetId = shadowOf(manager).createWidget(
                Class.forName(provider.getClassName()).asSubclass(AppWidgetProvider.class), initialLayout);
        // The home screen tells the widget the size it gives it.
        Bundle options = new Bundle();
        // Min and max are equal, so whichever the provider reads, it sees exactly 180 by 180 dp.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, WIDGET_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, WIDGET_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, WIDGET_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, WIDGET_DP);
        manager.updateAppWidgetOptions(widgetId, options);
        Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity config = Robolectric.buildActivity(
                Class.forName(configure).asSubclass(Activity.class), configureIntent).setup().get();
        // The button is found by its visible text, searching the window depth first.
        findButton(config.getWindow().getDecorView(), "OK").performClick();
        settle();
        // Prints whether the configuration screen set RESULT_OK, rather than asserting it.
        System.out.println("Configuration screen result: "
                + (shadowOf(config).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));

        save(main.getWindow().getDecorView(), new File(out, "main-screen.png"));
        View widget = shadowOf(manager).getViewFor(widgetId);
        // Converts dp to pixels; for example 180 × 2.0 = 360 px at xhdpi.
        int size = Math.round(WIDGET_DP * app.getResources().getDisplayMetrics().density);
        // The widget view is not attached to any window, so it is measured and laid out by hand;
        // without this its width and height would stay 0 and the bitmap could not be created.
        widget.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, size, size);
        save(widget, new File(out, "widget.png"));
    }

    /** Lets the main looper and the widget's drawing threads finish their work. */
    private static void settle() throws InterruptedException {
        // Four rounds, each advancing the looper clock 500 ms and sleeping 250 ms of real time: 2
        // s of looper time and 1 s of wall time in all.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(250);
        }
    }

    private static void startServices(Application app) {
        Intent started;
        // Drains the queue until it is empty, which also covers services started by a service
        // created earlier in the loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1);
                System.out.println("Service started: " + started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Button findButton(View view, String text) {
        // contentEquals compares the character content, so a styled label still matches plain
        // text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(View view, File file) throws Exception {
        // Uses the laid-out size of the view; this is why the widget is measured and laid out
        // before save is called.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // For PNG the quality value is ignored, because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
