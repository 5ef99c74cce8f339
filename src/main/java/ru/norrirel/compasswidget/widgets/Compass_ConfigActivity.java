/*
 * Configures one compass home screen widget. onCreate reads the widget id from the launching
 * intent, presets a CANCELED result, resets Compass's arrow bitmaps, fills five containers with
 * settings fragments and asks for background location where needed. An image picked with request
 * code 1999 is scaled, saved on its own thread under the file name held in SelectImagePreference,
 * and the settings fragments are rebuilt. onOkClicked updates the widget, switches the result to
 * OK and closes the screen.
 */
package ru.norrirel.compasswidget.widgets;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;

import app.compass.widget.AppUtils;
import app.compass.widget.BitmapSaver;
import app.ui.settings.AdditionalSettingsFragment;
import app.ui.settings.AppSettingsFragment;
import app.ui.settings.BackgroundSettingsFragment;
import app.ui.settings.CompassSettingsFragment;
import app.ui.settings.WidgetPrefsFragment;
import app.compass.widget2.BooleanValueHandler;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.prefs.customprefs.SelectImagePreference;

public class Compass_ConfigActivity extends AppCompatActivity {
    public static final int DEFAULT_WIDGET_ID = 0;
    /**
     * Holds INVALID_APPWIDGET_ID until onCreate reads the launching intent's extra; the settings
     * fragments and the OK update use this value.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Built once in onCreate with the widget id; the same intent goes out with CANCELED there and
     * with OK in onOkClicked.
     */
    public Intent resultIntent;

    // Requests the background location permission
    public ActivityResultLauncher<String> backgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            BooleanValueHandler.INSTANCE);
    /**
     * Replaces the fragment in each of the five containers with a new instance, one transaction
     * each, whose commits run later on the main thread. Four fragments get their settings twice,
     * as Bundle arguments and as static fields on their class; the statics are shared by every
     * instance, so the latest call wins for all of them. It runs from onCreate and again after an
     * image pick, swapping in fresh fragments.
     */
    public final void setupPreferenceFragments() {
        // ***********************************************************
        // Compass Fragment
        FragmentManager compassFragmentManager = getSupportFragmentManager();
        FragmentTransaction compassFragmentTransaction = compassFragmentManager.beginTransaction();
        CompassSettingsFragment compassSettingsFragment = new CompassSettingsFragment();
        // Only the compass fragment is built through newInstance, called on a throwaway instance
        // with the widget id and 5, instead of a Bundle filled here.
        Fragment compassFragment = compassSettingsFragment.newInstance(this.widgetId, 5);
        compassFragmentTransaction.replace(R.id.compassPreferenceFragment, compassFragment);
        compassFragmentTransaction.commit();

        // ***********************************************************
        // Text Fragment
        FragmentManager textFragmentManager = getSupportFragmentManager();
        FragmentTransaction textFragmentTransaction = textFragmentManager.beginTransaction();
        Fragment textFragment = new WidgetPrefsFragment();
        Bundle textArgs = new Bundle();
        textArgs.putInt("widgetId", widgetId);
        textArgs.putInt("expandedChildrenCount", 2);
        textArgs.putInt("defPrimarySize", 36);
        textArgs.putBoolean("showSecondaryTextContainer", true);
        textArgs.putBoolean("showSecondaryText", false);
        textArgs.putInt("defSecondarySize", 10);
        // The statics repeat the Bundle values (36, 10, false, true, 2) and are set before the
        // commit, so they are in place when the fragment is created.
        WidgetPrefsFragment.widgetId = widgetId;
        WidgetPrefsFragment.defPrimarySize = 36;
        WidgetPrefsFragment.defSecondarySize = 10;
        WidgetPrefsFragment.showSecondaryText = false;
        WidgetPrefsFragment.showSecondaryTextContainer = true;
        WidgetPrefsFragment.expandedChildrenCount = 2;
        textFragment.setArguments(textArgs);
        textFragmentTransaction.replace(R.id.textPreferenceFragment, textFragment);
        textFragmentTransaction.commit();

        // ***********************************************************
        // Compass Background Fragment
        FragmentManager bkgFragmentManager = getSupportFragmentManager();
        FragmentTransaction bkgFragmentTransaction = bkgFragmentManager.beginTransaction();
        Fragment bkgPreferenceFragment = new BackgroundSettingsFragment();
        Bundle bkgArgs = new Bundle();
        bkgArgs.putInt("widgetId", widgetId);
        bkgArgs.putInt("expandedChildrenCount", 1);
        BackgroundSettingsFragment.widgetId = widgetId;
        BackgroundSettingsFragment.expandedChildrenCount = 1;
        bkgPreferenceFragment.setArguments(bkgArgs);
        bkgFragmentTransaction.replace(R.id.bkgPreferenceFragment, bkgPreferenceFragment);
        bkgFragmentTransaction.commit();

        // ***********************************************************
        // Additional Compass Fragment
        FragmentManager additionalFragmentManager = getSupportFragmentManager();
        FragmentTransaction additionalFragmentTransaction = additionalFragmentManager.beginTransaction();
        Fragment additionalPreferencesFragment = new AdditionalSettingsFragment();
        Bundle additionalArgs = new Bundle();
        additionalArgs.putInt("widgetId", widgetId);
        additionalArgs.putInt("expandedChildrenCount", -1);
        additionalArgs.putBoolean("mKmOrMph", true);
        additionalArgs.putBoolean("mMetersOrFeet", true);
        // The widget id reaches this fragment only through its Bundle; the statics set here are
        // the two unit flags and expandedChildrenCount.
        AdditionalSettingsFragment.kmOrMph = true;
        AdditionalSettingsFragment.metersOrFeet = true;
        AdditionalSettingsFragment.expandedChildrenCount = -1;
        additionalPreferencesFragment.setArguments(additionalArgs);
        additionalFragmentTransaction.replace(R.id.additionalPreferenceFragment, additionalPreferencesFragment);
        additionalFragmentTransaction.commit();

        // ***********************************************************
        // Open App Fragment
        FragmentManager openAppFragmentManager = getSupportFragmentManager();
        FragmentTransaction openAppFragmentTransaction = openAppFragmentManager.beginTransaction();
        Fragment openAppFragment = new AppSettingsFragment();
        Bundle appArgs = new Bundle();
        appArgs.putInt("widgetId", widgetId);
        appArgs.putInt("expandedChildrenCount", -1);
        // As above, only expandedChildrenCount is mirrored in a static; the widget id goes through
        // the Bundle alone.
        AppSettingsFragment.expandedChildrenCount = -1;
        openAppFragment.setArguments(appArgs);
        openAppFragmentTransaction.replace(R.id.openAppPreferenceFragment, openAppFragment);
        openAppFragmentTransaction.commit();

        // findViewById needs the layout set by setContentView, which onCreate calls before this
        // method.
        findViewById(R.id.nested_scroll_view).setNestedScrollingEnabled(false);
    }

    /**
     * Acts only on RESULT_OK with non-null data and request code 1999; any other result goes only
     * to super, and the fragments are not rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CompassConfig", "onActivityResult data = " + data + ", resultCode = " + resultCode);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Context inContext = getApplicationContext();
                switch (requestCode) {
                    case 1999: {
                        try {
                            // openInputStream throws FileNotFoundException, an IOException, when
                            // the Uri cannot be opened; the catch then skips saving and clearing
                            // the pending fields, but the fragments are still rebuilt after it.
                            InputStream imageStream = inContext.getContentResolver().openInputStream(data.getData());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            // openInputStream may return null, so the close is guarded;
                            // decodeStream with a null stream returns null, which the check below
                            // turns into no image.
                            if (imageStream != null) imageStream.close();
                            // Drop empty images and scale large ones to a width of 400 px
                            if (imageBitmap != null && imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0) {
                                if (imageBitmap.getHeight() > 400 || imageBitmap.getWidth() > 400) {
                                    int width = imageBitmap.getWidth();
                                    int height = imageBitmap.getHeight();
                                    float widthF = width;
                                    // The scale always comes from the width. For example, 800x600
                                    // becomes 400x300, and 1000x1500 becomes 400x600, so the
                                    // height can stay above 400. A narrower image is not enlarged.
                                    float scale = Math.min(1f, 400 / widthF);
                                    float scaledWidth = widthF * scale;
                                    float scaledHeight = scale * height;
                                    if (scaledWidth > 0.0F && scaledHeight > 0.0F) {
                                        // The int casts truncate: 1200x1000 gives a scale of
                                        // 0.33333334, so 400.00002 by 333.33334, which becomes a
                                        // 400x333 bitmap.
                                        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) scaledWidth, (int) scaledHeight, true);
                                    }
                                }
                            } else {
                                imageBitmap = null;
                            }
                            Log.d("CompassConfig", "onActivityResult PICK_CUSTOM_IMAGE bmp = " + imageBitmap + ", fileName = " + SelectImagePreference.pendingKey);
                            String imageFileName = SelectImagePreference.pendingKey;
                            // pendingKey is the target file name set by SelectImagePreference.
                            // Without it the picked image is not saved. Saving runs on its own
                            // thread so this callback does not wait for it.
                            if(imageFileName != null) {
                                if(imageBitmap != null) {
                                    // BitmapSaver receives the bitmap, the file name and the
                                    // application context; the thread is not joined.
                                    Thread t = new Thread(new BitmapSaver(imageBitmap, imageFileName, inContext));
                                    t.start();
                                }

                                Log.d("CompassConfig", "onActivityResult DONE");
                                // Both branches refresh the widget at pendingWidgetId, not
                                // widgetId. They then clear both static fields so a later result
                                // is not tied to this pick.
                                WidgetViewUtils.updateWidgetById(inContext, SelectImagePreference.pendingWidgetId);
                                SelectImagePreference.pendingKey = null;
                                SelectImagePreference.pendingWidgetId = null;
                            } else {
                                Log.d("CompassConfig", "onActivityResult FAILED");
                                WidgetViewUtils.updateWidgetById(inContext, SelectImagePreference.pendingWidgetId);
                                SelectImagePreference.pendingKey = null;
                                SelectImagePreference.pendingWidgetId = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs after every path through the pick, including a caught IOException,
                        // so new settings fragments replace the old ones and the widget ids are
                        // refreshed.
                        setupPreferenceFragments();
                        CompassService.refreshWidgetIds(getApplicationContext());
                        break;
                    }
                }
            }
        }
    }
    /**
     * The layout must be set before setupPreferenceFragments calls findViewById, and the service
     * is started before the widget id is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_compass_confignew);
        Log.d("CompassConfig", "onCreate");
        AppUtils.startCompassService(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // Without extras or without this extra, widgetId keeps INVALID_APPWIDGET_ID.
        if(extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d("CompassConfig", "onCreate widgetID = " + widgetId);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only schedules closing; the steps below still run with the invalid id.
            finish();
        }
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The host treats CANCELED as not configured, so leaving with Back discards the new
        // widget; only onOkClicked replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);
        Log.d("CompassWidget", "resetAllCompassBitmaps");
        // Loads Compass's static arrow anew and clears the rotated one before the settings are
        // shown, so the turning widgets keep their arrow.
        Compass.arrowBitmap = AppUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_arrow_contrast));
        Compass.rotatedArrowBitmap = null;
        setupPreferenceFragments();
        Context inContext = getApplicationContext();
        // From Android 10 (API 29) background location is a separate permission. It is requested
        // each time this screen is created without it, and the answer goes to
        // BooleanValueHandler.INSTANCE through the launcher.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
            (ContextCompat.checkSelfPermission(inContext,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
        ) {
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION, null);
        }
    }

    /**
     * The widget is redrawn first, then RESULT_OK with the widget id is set before finish() so the
     * host receives it; each registered listener gets onAppStarted with the application context.
     */
    public void onOkClicked(View view) {
        WidgetViewUtils.updateWidgetById(getApplicationContext(), widgetId);
        this.setResult(RESULT_OK, resultIntent);
        Context inContext = getApplicationContext();
        for(CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
            listener.onAppStarted(inContext);
        }
        finish();
    }
}
