/*
 * Builds the compass category for one widget. The rows are a location-permission row, compass type
 * and style pickers, two custom-image pickers shown only for one style, a text style picker, arrow
 * colour controls and two global update-mode pickers. Per-widget rows use keys ending in widgetId
 * in "widget_pref"; the two update-mode rows use fixed keys shared by all widgets. Changing the
 * type, style or an image row ends in reloadFragment. That call swaps this fragment for a fresh
 * instance from newInstance, so the screen is rebuilt from stored values. The widgetId and
 * expandedChildrenCount statics carry values from one instance to the next.
 */
package app.ui.settings;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import androidx.preference.PreferenceFragmentCompat;

import app.compass.widget.AppUtils;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.intro.IntroActivity;
import ru.norrirel.compasswidget.prefs.customprefs.ButtonsPreference;
import ru.norrirel.compasswidget.prefs.customprefs.PreferenceRed;
import ru.norrirel.compasswidget.prefs.customprefs.SelectImagePreference;
import ru.norrirel.compasswidget.prefs.customprefs.StylePreference;
import ru.norrirel.compasswidget.widgets.Compass;

public class CompassSettingsFragment extends PreferenceFragmentCompat {

    public static int widgetId;
    public static int expandedChildrenCount;

    /**
     * Instance fields, so the static updateCompassSettings can add or remove the image rows on a
     * given fragment. They are assigned only in onCreatePreferences, so that method must have run
     * on the fragment first.
     */
    public PreferenceCategory compassCategory;
    public SelectImagePreference backgroundImagePreference;
    public SelectImagePreference arrowImagePreference;

    /**
     * Builds the compass rows for the static widgetId. The statics come from a saved bundle that
     * holds them, otherwise from newInstance. The arguments bundle is never read here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId", widgetId);
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount", expandedChildrenCount);
        }
        Log.d("FragmentCompass", "onCreatePreferences widgetID = " + widgetId + ", expandedChildrenCount = " + expandedChildrenCount);

        // Same order as BackgroundSettingsFragment: the preference manager is set up before
        // createPreferenceScreen(context).
        // "widget_pref" is also the file name that updateCompassSettings and the style check below
        // read.
        getPreferenceManager().setSharedPreferencesName("widget_pref");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        compassCategory = new PreferenceCategory(context, null);
        compassCategory.setTitle(getString(R.string.compass));
        if (expandedChildrenCount >= 0) compassCategory.setInitialExpandedChildrenCount(expandedChildrenCount);
        compassCategory.setIcon(R.drawable.pref_compass_icon);
        compassCategory.setKey("pref_category_compass");
        screen.addPreference(compassCategory);

        // GPS
        Preference gpsPreference = new PreferenceRed(context);
        gpsPreference.setTitle(getString(R.string.gps_perm));
        gpsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tapping the permission row starts IntroActivity, using the context captured at
                // the start of onCreatePreferences.
                startActivity(new Intent(context, IntroActivity.class));
                return true;
            }
        });
        gpsPreference.setIcon(R.drawable.pref_gps);
        // Both grants are checked again on every build and written into MainActivity's static
        // flags, so other code reading those flags sees the state from the latest build of this
        // screen.
        MainActivity.fineLocationGranted = ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
        MainActivity.backgroundLocationGranted = ContextCompat.checkSelfPermission(getActivity(), ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED;
        // On Android Q and later the combined flag follows the background grant only. On earlier
        // releases it follows the fine grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainActivity.locationPermitted = MainActivity.backgroundLocationGranted;
        } else {
            MainActivity.locationPermitted = MainActivity.fineLocationGranted;
        }

        Log.d("PrefHome", "gpsPermissionGranted = " + MainActivity.locationPermitted + ", checkGPSpermission hasForegroundLocationPermission = " + MainActivity.fineLocationGranted + ", hasBackgroundLocationPermission = " + MainActivity.backgroundLocationGranted);
        // The Q-and-later check must stay after the "granted" lines, because it overrides both setSummary
        // and setVisible. The outcomes are: fine denied gives not_granted with setVisible(true).
        // Fine granted gives granted with setVisible(false). On Q and later without background, it
        // gives background_not_granted with setVisible(true).
        if (MainActivity.fineLocationGranted) {
            gpsPreference.setSummary(getString(R.string.granted));
            gpsPreference.setVisible(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.backgroundLocationGranted) {
                gpsPreference.setSummary(getString(R.string.background_not_granted));
                gpsPreference.setVisible(true);
            }
        } else {
            gpsPreference.setSummary(getString(R.string.not_granted));
            gpsPreference.setVisible(true);
        }
        compassCategory.addPreference(gpsPreference);

        // The compass type picker gets widgetId, a drawables array and false. The two update-mode
        // pickers further down get 0, no drawables array and true instead.
        ButtonsPreference compassTypePicker = new ButtonsPreference(getContext(), null, widgetId, context.getResources().getStringArray(R.array.mCompassTypesDrawables), context.getResources().getStringArray(R.array.mCompassTypesNames), context.getResources().getStringArray(R.array.mCompassTypesValues), context.getResources().getStringArray(R.array.mCompassTypesPremium), false);
        compassTypePicker.setTitle(getString(R.string.select_compass_type));
        compassTypePicker.setSummary(getString(R.string.select_compass_type_summary));
        compassTypePicker.setKey("widget_compass_type_" + widgetId);
        // Used when nothing is stored yet under this widget's type key.
        compassTypePicker.setDefaultValue("compass_type_rotate_arrow");
        compassTypePicker.setIcon(R.drawable.pref_layers);
        compassCategory.addPreference(compassTypePicker);
        compassTypePicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Order: first the style-dependent rows and stored text style, then the widget id
                // list, then the delayed redraw, and finally every WidgetLifecycleListener for this
                // widget. updateCompassSettings reads stored values, not newValue, and ends by
                // reloading this fragment.
                updateCompassSettings(CompassSettingsFragment.this, context, widgetId);
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
                    listener.onResetWidgetById(context, widgetId);
                }
                return true;
            }
        });

        StylePreference directionStyle = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mCompassStylesDrawables), context.getResources().getStringArray(R.array.mCompassStylesNames), context.getResources().getStringArray(R.array.mCompassStylesPremium), 1);
        directionStyle.setTitle(getString(R.string.widget_style));
        directionStyle.setSummary(getString(R.string.widget_style_summary));
        // No default is set for the style. The style check further down and updateCompassSettings
        // both fall back to "ic_compass_bg_dark_low_contrast" when the key is missing.
        directionStyle.setKey("widget_style_name_" + widgetId);
        directionStyle.setIcon(R.drawable.pref_style_logo);
        compassCategory.addPreference(directionStyle);
        directionStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same sequence as the type listener, except that no WidgetLifecycleListener is
                // told to reset the widget.
                updateCompassSettings(CompassSettingsFragment.this, context, widgetId);
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        backgroundImagePreference = new SelectImagePreference(getContext(), null, widgetId, R.drawable.ic_compass_bg_dark_low_contrast);
        backgroundImagePreference.setTitle(getString(R.string.custom_compass_background_image));
        backgroundImagePreference.setSummary(getString(R.string.select_image));
        // This key has no widgetId suffix, unlike the other per-widget rows. The widget id reaches
        // SelectImagePreference through its constructor instead.
        backgroundImagePreference.setKey("widget_compass_custom_background_");
        backgroundImagePreference.setIcon(R.drawable.pref_arrow_select);
        backgroundImagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                // The rebuild re-runs the style check, so the image rows stay on screen only while
                // the custom style is stored.
                reloadFragment();
                return true;
            }
        });

        arrowImagePreference = new SelectImagePreference(getContext(), null, widgetId, R.drawable.ic_arrow);
        arrowImagePreference.setTitle(getString(R.string.custom_compass_arrow_image));
        arrowImagePreference.setSummary(getString(R.string.select_image));
        arrowImagePreference.setKey("widget_compass_custom_arrow_");
        arrowImagePreference.setIcon(R.drawable.pref_arrow_select);
        arrowImagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                reloadFragment();
                return true;
            }
        });

        // The check reads "widget_pref" directly rather than through the preference rows. For
        // example, with no style stored, the default "ic_compass_bg_dark_low_contrast" is
        // compared, ignoring case, against the base name of icon_compass_custom.
        SharedPreferences sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        String styleName = sharedPref.getString("widget_style_name_" + widgetId, "ic_compass_bg_dark_low_contrast");
        // On no match, the two image preferences still exist as fields but are not on screen, so
        // updateCompassSettings can add them later.
        if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
            compassCategory.addPreference(backgroundImagePreference);
            compassCategory.addPreference(arrowImagePreference);
        }

        StylePreference compassTextInside = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mTextStyles), context.getResources().getStringArray(R.array.mTextStylesNames), context.getResources().getStringArray(R.array.mTextStylesPr), 1);
        compassTextInside.setTitle(getString(R.string.text_style));
        compassTextInside.setSummary(getString(R.string.text_inside_summary));
        compassTextInside.setKey("widget_text_inside_" + widgetId);
        compassTextInside.setIcon(R.drawable.pref_text_inside);
        compassCategory.addPreference(compassTextInside);
        compassTextInside.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        Preference changeArrowColor = new CheckBoxPreference(context, null);
        changeArrowColor.setTitle(getString(R.string.change_arrow_color));
        changeArrowColor.setKey("widget_change_arrow_color_" + widgetId);
        // This checkbox defaults to ticked, while the background colour checkbox in
        // BackgroundSettingsFragment defaults to unticked. With no stored value, the arrow colour
        // row therefore starts enabled.
        changeArrowColor.setDefaultValue(true);
        changeArrowColor.setIcon(R.drawable.pref_check);
        compassCategory.addPreference(changeArrowColor);
        changeArrowColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        Preference compassArrowColor = new ColorPreferenceCompat(getContext(), null);
        compassArrowColor.setTitle(getString(R.string.arrow_color));
        compassArrowColor.setKey("widget_color_arrow_" + widgetId);
        compassArrowColor.setDefaultValue(ContextCompat.getColor(context, R.color.red));
        compassArrowColor.setIcon(R.drawable.pref_arrow_color);
        compassCategory.addPreference(compassArrowColor);
        compassArrowColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        ButtonsPreference compassSmoothUpdatePref = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeNames), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeValues), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimePremium), true);
        compassSmoothUpdatePref.setTitle(getString(R.string.smooth_compass_animation_title));
        compassSmoothUpdatePref.setSummary(getString(R.string.smooth_compass_animation_summary));
        // The fixed key means this choice is shared by every widget, not kept per widget id.
        compassSmoothUpdatePref.setKey("smooth_compass_update");
        compassSmoothUpdatePref.setDefaultValue("smooth");
        compassSmoothUpdatePref.setIcon(R.drawable.pref_smooth_animation);
        compassCategory.addPreference(compassSmoothUpdatePref);
        compassSmoothUpdatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The only action taken is clearing Compass.smoothMode. No redraw and no broadcast
                // are issued.
                Compass.smoothMode = null;
                return true;
            }
        });

        ButtonsPreference compassDataUpdatePreference = new ButtonsPreference(getContext(), null,0, null, context.getResources().getStringArray(R.array.mCompassUpdateTypesNames), context.getResources().getStringArray(R.array.mCompassUpdateTypesValues), context.getResources().getStringArray(R.array.mCompassUpdateTypesPremium), true);
        compassDataUpdatePreference.setTitle(getString(R.string.compass_data_update_title));
        compassDataUpdatePreference.setSummary(getString(R.string.compass_data_update_summary));
        compassDataUpdatePreference.setKey("compass_data_update_type");
        compassDataUpdatePreference.setDefaultValue("type_gps");
        compassDataUpdatePreference.setIcon(R.drawable.pref_direction);
        compassCategory.addPreference(compassDataUpdatePreference);
        compassDataUpdatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // CompassService.useGpsUpdates is tested right after readUpdateType, so the branch
                // taken depends on what that call leaves in the flag.
                CompassService.readUpdateType();
                if (CompassService.useGpsUpdates) {
                    // if type changes to GPS
                    // close service
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receiver_stop_compass"));
                } else {

                    // if type changes to magnetometer
                    // check if magnetometer exists
                    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    // A missing sensor makes getDefaultSensor return null, which selects the reset
                    // path below.
                    boolean isMagnetometerPresent = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

                    if (!isMagnetometerPresent) {

                        // reset data update type to GPS
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("compass_data_update_type", "type_gps");
                        editor.apply();
                        CompassService.useGpsUpdates = true;

                        // show warning
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.magnetometer_summary);
                        builder.setTitle(R.string.magnetometer_title);
                        builder.setCancelable(true);
                        // The OK handler is empty, so pressing it only dismisses the dialog;
                        // setCancelable(true) also lets back or an outside tap close it.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.create().show();

                        // reset buttons
                        if (compassDataUpdatePreference.usePrefStore) {
                            if (compassDataUpdatePreference.sharedPrefs != null) {
                                compassDataUpdatePreference.selectedValue = compassDataUpdatePreference.sharedPrefs.getString(compassDataUpdatePreference.getKey(), "");
                            }
                        }
                        // Each button is cleared, and only the one at the same index whose values
                        // entry equals selectedValue is selected again. For example, if
                        // selectedValue equals values[1], only the second button ends up selected.
                        // A null selectedValue leaves every button unselected.
                        if (compassDataUpdatePreference.buttonViews != null) {
                            int i = 0;
                            for (View button : compassDataUpdatePreference.buttonViews) {
                                button.setSelected(false);
                                if (compassDataUpdatePreference.selectedValue != null && compassDataUpdatePreference.selectedValue.equals(compassDataUpdatePreference.values[i]))
                                    button.setSelected(true);
                                i++;
                            }
                        }
                    } else {

                        // start service
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receiver_resume_compass"));
                    }
                }

                return true;
            }
        });

        // setDependency runs after setPreferenceScreen(screen). Its argument must match changeArrowColor's string exactly,
        // widgetId included.
        setPreferenceScreen(screen);

        compassArrowColor.setDependency("widget_change_arrow_color_" + widgetId);
    }

    /**
     * Makes the stored text style and the image rows follow the stored style name, then rebuilds
     * the screen. Only the custom style adds the two image rows. Each of the two text styles
     * writes a matching text-inside drawable base name and removes the image rows. Any other style
     * removes them as well. The fragment argument must already have run onCreatePreferences, or
     * its three fields are null.
     */
    public static void updateCompassSettings(final CompassSettingsFragment fragment, Context context, int widgetId) {

        SharedPreferences sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The style is read from storage, not taken from the listener's newValue.
        String styleName = sharedPref.getString("widget_style_name_" + widgetId, "ic_compass_bg_dark_low_contrast");
        String textInside = sharedPref.getString("widget_text_inside_" + widgetId, "");
        Log.d("PrefCompass", "setCompassSettingsDependingOnStyle init = " + styleName);
        if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
            fragment.compassCategory.addPreference(fragment.arrowImagePreference);
            fragment.compassCategory.addPreference(fragment.backgroundImagePreference);
        } else if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text_full))) {
            Log.d("PrefCompass", "setCompassSettingsDependingOnStyle = " + styleName);
            // apply writes asynchronously, but the new value is already visible to this
            // SharedPreferences object. The rebuild that follows therefore reads it.
            editor.putString("widget_text_inside_" + widgetId, AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_full));
            editor.apply();
            fragment.compassCategory.removePreference(fragment.arrowImagePreference);
            fragment.compassCategory.removePreference(fragment.backgroundImagePreference);
        } else if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text))) {
            Log.d("PrefCompass", "setCompassSettingsDependingOnStyle = " + styleName);
            editor.putString("widget_text_inside_" + widgetId, AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction));
            editor.apply();
            fragment.compassCategory.removePreference(fragment.arrowImagePreference);
            fragment.compassCategory.removePreference(fragment.backgroundImagePreference);
        } else {
            fragment.compassCategory.removePreference(fragment.arrowImagePreference);
            fragment.compassCategory.removePreference(fragment.backgroundImagePreference);
        }

        // Runs on every branch, so each call ends by replacing the fragment, even when nothing was
        // stored or changed.
        fragment.reloadFragment();
    }

    /**
     * Called on an instance, but it never uses that instance's state. The statics are assigned as
     * well as the bundle because onCreatePreferences reads only the statics and a saved state bundle, never the
     * arguments.
     */
    public CompassSettingsFragment newInstance(int widgetId, int expandedChildrenCount) {
        // The statics are set here, before the fragment is committed, so the new instance's
        // onCreatePreferences reads widgetId and the expanded count from them. The arguments
        // bundle is attached as well but is not read by onCreatePreferences.
        CompassSettingsFragment fragment = new CompassSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", widgetId);
        bundle.putInt("expandedChildrenCount", expandedChildrenCount);
        CompassSettingsFragment.widgetId = widgetId;
        CompassSettingsFragment.expandedChildrenCount = expandedChildrenCount;
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces whatever fragment sits in R.id.compassPreferenceFragment with a new instance for
     * the same widgetId. Any exception, such as a null activity once the fragment is detached or a
     * commit after state was saved, is caught and only printed, so the reload is then skipped
     * silently.
     */
    public final void reloadFragment() {
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ftx = fragmentManager.beginTransaction();
            // Passing -1 makes the new instance skip setInitialExpandedChildrenCount.
            ftx.replace(R.id.compassPreferenceFragment, new CompassSettingsFragment().newInstance(widgetId, -1));
            // commit only schedules the transaction; the swap happens later on the main thread.
            // The log line below can therefore print before the new fragment exists.
            ftx.commit();
            Log.d("PrefCompass", "reloadFragment DONE");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
