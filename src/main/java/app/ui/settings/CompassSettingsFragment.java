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

import androidx.appcompat.app.AlertController;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.jrummyapps.android.colorpicker.ColorPreference2X;

import e.k.b.i0;
import e.k.b.w;
import e.k.b.z;
import e.s.f_2;

import java.util.ArrayList;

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

public class CompassSettingsFragment extends f_2 {

    public static int widgetId;
    public static int expandedChildrenCount;

    public PreferenceCategory compassCategory;
    public SelectImagePreference backgroundImagePreference;
    public SelectImagePreference arrowImagePreference;

    /**
     * Builds the compass rows for the static widgetId. The statics come from a saved bundle when
     * one exists, otherwise from newInstance. The arguments bundle is never read here.
     */
    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId");
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount");
        }
        Log.d("FragmentCompass", "onCreatePreferences widgetID = " + widgetId + ", expandedChildrenCount = " + expandedChildrenCount);

        // Same order as BackgroundSettingsFragment: e_3 is set up before e_3.a(context).
        // "widget_pref" is also the file name that updateCompassSettings and the style check below
        // read.
        this.e_3.d = "widget_pref";
        this.e_3.c = null;
        this.e_3.d(0);

        PreferenceScreen screen = this.e_3.a(context);

        compassCategory = new PreferenceCategory(context, null);
        compassCategory.U(getString(R.string.compass));
        if (expandedChildrenCount >= 0) compassCategory.f0(expandedChildrenCount);
        ru.norrirel.compasswidget.R(R.drawable.pref_compass_icon);
        compassCategory.S("pref_category_compass");
        screen.Z(compassCategory);

        // GPS
        Preference gpsPreference = new PreferenceRed(context);
        gpsPreference.U(getString(R.string.gps_perm));
        gpsPreference.i = new Preference.e_2() {

            @Override
            public boolean a(Preference preference) {
                startActivity(new Intent(context, IntroActivity.class));
                return true;
            }
        };
        ru.norrirel.compasswidget.R(R.drawable.pref_gps);
        // From Android 10 (Q) on, locationPermitted follows background location only; before that,
        // it follows fine location. For example, on Q with fine granted and background denied,
        // locationPermitted is false.
        MainActivity.fineLocationGranted = e.h.d.a.a(getActivity(), ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
        MainActivity.backgroundLocationGranted = e.h.d.a.a(getActivity(), ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainActivity.locationPermitted = MainActivity.backgroundLocationGranted;
        } else {
            MainActivity.locationPermitted = MainActivity.fineLocationGranted;
        }

        Log.d("PrefHome", "gpsPermissionGranted = " + MainActivity.locationPermitted + ", checkGPSpermission hasForegroundLocationPermission = " + MainActivity.fineLocationGranted + ", hasBackgroundLocationPermission = " + MainActivity.backgroundLocationGranted);
        // The Q-and-later check must stay after the "granted" lines, because it overrides both T
        // and V. The outcomes are: fine denied gives not_granted with V(true). Fine granted gives
        // granted with V(false). On Q and later without background, it gives
        // background_not_granted with V(true).
        if (MainActivity.fineLocationGranted) {
            gpsPreference.T(getString(R.string.granted));
            gpsPreference.V(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.backgroundLocationGranted) {
                gpsPreference.T(getString(R.string.background_not_granted));
                gpsPreference.V(true);
            }
        } else {
            gpsPreference.T(getString(R.string.not_granted));
            gpsPreference.V(true);
        }
        compassCategory.Z(gpsPreference);

        ButtonsPreference directionBlackAndWhitePicker = new ButtonsPreference(getContext(), null, widgetId, context.getResources().getStringArray(R.array.mCompassTypesDrawables), context.getResources().getStringArray(R.array.mCompassTypesNames), context.getResources().getStringArray(R.array.mCompassTypesValues), context.getResources().getStringArray(R.array.mCompassTypesPremium), false);
        directionBlackAndWhitePicker.U(getString(R.string.select_compass_type));
        directionBlackAndWhitePicker.T(getString(R.string.select_compass_type_summary));
        directionBlackAndWhitePicker.S("widget_compass_type_" + widgetId);
        directionBlackAndWhitePicker.x = "compass_type_rotate_arrow";
        ru.norrirel.compasswidget.R(R.drawable.pref_layers);
        compassCategory.Z(directionBlackAndWhitePicker);
        directionBlackAndWhitePicker.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                // Order: first the style-dependent rows and stored text style, then the widget id
                // list, then the delayed redraw, and finally every WidgetChangeListener for this
                // widget. updateCompassSettings reads stored values, not newValue, and ends by
                // reloading this fragment.
                updateCompassSettings(CompassSettingsFragment.this, context, widgetId);
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                for (CompassService.WidgetChangeListener listener : CompassService.widgetChangeListeners) {
                    listener.onWidgetChanged(context, widgetId);
                }
                return true;
            }
        };

        StylePreference directionStyle = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mCompassStylesDrawables), context.getResources().getStringArray(R.array.mCompassStylesNames), context.getResources().getStringArray(R.array.mCompassStylesPremium), 1);
        directionStyle.U(getString(R.string.widget_style));
        directionStyle.T(getString(R.string.widget_style_summary));
        directionStyle.S("widget_style_name_" + widgetId);
        ru.norrirel.compasswidget.R(R.drawable.pref_style_logo);
        compassCategory.Z(directionStyle);
        directionStyle.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // As above, updateCompassSettings reads the stored widget_style_name_ value rather
                // than newValue.
                updateCompassSettings(CompassSettingsFragment.this, context, widgetId);
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        backgroundImagePreference = new SelectImagePreference(getContext(), null, widgetId, R.drawable.ic_compass_bg_dark_low_contrast);
        backgroundImagePreference.U(getString(R.string.custom_compass_background_image));
        backgroundImagePreference.T(getString(R.string.select_image));
        // Unlike the other strings, this one has no widgetId suffix; widgetId goes to the
        // constructor instead. The same holds for the arrow image row.
        backgroundImagePreference.S("widget_compass_custom_background_");
        ru.norrirel.compasswidget.R(R.drawable.pref_arrow_select);
        backgroundImagePreference.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                // reloadFragment swaps in a new instance, so this row and the arrow row are
                // rebuilt from the stored style.
                reloadFragment();
                return true;
            }
        };

        arrowImagePreference = new SelectImagePreference(getContext(), null, widgetId, R.drawable.ic_arrow);
        arrowImagePreference.U(getString(R.string.custom_compass_arrow_image));
        arrowImagePreference.T(getString(R.string.select_image));
        arrowImagePreference.S("widget_compass_custom_arrow_");
        ru.norrirel.compasswidget.R(R.drawable.pref_arrow_select);
        arrowImagePreference.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                reloadFragment();
                return true;
            }
        };

        // The two image rows are always created, so updateCompassSettings can reference them. They
        // are added only when the stored style equals the base name of icon_compass_custom,
        // ignoring case. With no stored style, the default "ic_compass_bg_dark_low_contrast"
        // applies.
        SharedPreferences sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        String styleName = sharedPref.getString("widget_style_name_" + widgetId, "ic_compass_bg_dark_low_contrast");
        if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
            compassCategory.Z(backgroundImagePreference);
            compassCategory.Z(arrowImagePreference);
        }

        StylePreference compassTextInside = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mTextStyles), context.getResources().getStringArray(R.array.mTextStylesNames), context.getResources().getStringArray(R.array.mTextStylesPr), 1);
        compassTextInside.U(getString(R.string.text_style));
        compassTextInside.T(getString(R.string.text_inside_summary));
        compassTextInside.S("widget_text_inside_" + widgetId);
        ru.norrirel.compasswidget.R(R.drawable.pref_text_inside);
        compassCategory.Z(compassTextInside);
        compassTextInside.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                CompassService.refreshWidgetIds(context.getApplicationContext());
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        Preference changeArrowColor = new CheckBoxPreference(context, null);
        changeArrowColor.U(getString(R.string.change_arrow_color));
        changeArrowColor.S("widget_change_arrow_color_" + widgetId);
        changeArrowColor.x = true;
        ru.norrirel.compasswidget.R(R.drawable.pref_check);
        compassCategory.Z(changeArrowColor);
        changeArrowColor.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        Preference compassArrowColor = new ColorPreference2X(getContext(), null);
        compassArrowColor.U(getString(R.string.arrow_color));
        compassArrowColor.S("widget_color_arrow_" + widgetId);
        compassArrowColor.x = e.h.d.a.b(context, R.color.red);
        ru.norrirel.compasswidget.R(R.drawable.pref_arrow_color);
        compassCategory.Z(compassArrowColor);
        compassArrowColor.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        ButtonsPreference compassSmoothUpdatePref = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeNames), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeValues), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimePremium), true);
        compassSmoothUpdatePref.U(getString(R.string.smooth_compass_animation_title));
        compassSmoothUpdatePref.T(getString(R.string.smooth_compass_animation_summary));
        // This string and "compass_data_update_type" carry no widgetId, so they are shared by all
        // widgets.
        compassSmoothUpdatePref.S("smooth_compass_update");
        compassSmoothUpdatePref.x = "smooth";
        ru.norrirel.compasswidget.R(R.drawable.pref_smooth_animation);
        compassCategory.Z(compassSmoothUpdatePref);
        compassSmoothUpdatePref.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                Compass.smoothMode = null;
                return true;
            }
        };

        ButtonsPreference compassDataUpdatePreference = new ButtonsPreference(getContext(), null,0, null, context.getResources().getStringArray(R.array.mCompassUpdateTypesNames), context.getResources().getStringArray(R.array.mCompassUpdateTypesValues), context.getResources().getStringArray(R.array.mCompassUpdateTypesPremium), true);
        compassDataUpdatePreference.U(getString(R.string.compass_data_update_title));
        compassDataUpdatePreference.T(getString(R.string.compass_data_update_summary));
        compassDataUpdatePreference.S("compass_data_update_type");
        compassDataUpdatePreference.x = "type_gps";
        ru.norrirel.compasswidget.R(R.drawable.pref_direction);
        compassCategory.Z(compassDataUpdatePreference);
        compassDataUpdatePreference.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {

                // The branch tests CompassService.useGpsUpdates as left by readUpdateType, not
                // newValue.
                CompassService.readUpdateType();
                if (CompassService.useGpsUpdates) {
                    // if type changes to GPS
                    // close service
                    e.p.a.a.a(context).b(new Intent("receiver_stop_compass"));
                } else {

                    // if type changes to magnetometer
                    // check if magnetometer exists
                    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    // Without a magnetic field sensor, the magnetometer choice is rolled back.
                    // "type_gps" is written to the default SharedPreferences, not "widget_pref".
                    // useGpsUpdates is forced true, a dialog is shown, and the buttons are
                    // reselected.
                    boolean isMagnetometerPresent = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

                    if (!isMagnetometerPresent) {

                        // reset data update type to GPS
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("compass_data_update_type", "type_gps");
                        editor.apply();
                        CompassService.useGpsUpdates = true;

                        // show warning
                        e.b.c.j_2.a builder = new e.b.c.j_2.a(context);
                        AlertController.b params = builder.a;
                        params.f = params.a.getText(R.string.magnetometer_summary);
                        params.d = params.a.getText(R.string.magnetometer_title);
                        params.m = true;
                        params.g = "OK";
                        params.h = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        };
                        builder.a().show();

                        // reset buttons
                        if (compassDataUpdatePreference.useSharedPreferences) {
                            if (compassDataUpdatePreference.sharedPreferences != null) {
                                compassDataUpdatePreference.selectedValue = compassDataUpdatePreference.sharedPreferences.getString(compassDataUpdatePreference.o_2, "");
                            }
                        }
                        if (compassDataUpdatePreference.buttonViews != null) {
                            int i = 0;
                            // i walks buttonViews and values in step, so values needs at least as
                            // many entries as there are buttons. A button is selected only when
                            // its value equals selectedValue; a null selectedValue selects none.
                            for (View button : compassDataUpdatePreference.buttonViews) {
                                button.setSelected(false);
                                if (compassDataUpdatePreference.selectedValue != null && compassDataUpdatePreference.selectedValue.equals(compassDataUpdatePreference.values[i]))
                                    button.setSelected(true);
                                i++;
                            }
                        }
                    } else {

                        // start service
                        e.p.a.a.a(context).b(new Intent("receiver_resume_compass"));
                    }
                }

                return true;
            }
        };

        // P runs after e(screen). Its argument must match changeArrowColor's string exactly,
        // widgetId included.
        e(screen);

        compassArrowColor.P("widget_change_arrow_color_" + widgetId);
    }

    /**
     * For the stored style, this decides whether the custom image rows stay in compassCategory.
     * For the two text styles, it also overwrites the stored inside-text choice: compass_text_full
     * maps to text_inside_direction_full, and compass_text maps to text_inside_direction.
     * Comparisons use resource base names, ignoring case. It always ends with reloadFragment on
     * the given fragment.
     */
    public static void updateCompassSettings(final CompassSettingsFragment fragment, Context context, int widgetId) {

        SharedPreferences sharedPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String styleName = sharedPref.getString("widget_style_name_" + widgetId, "ic_compass_bg_dark_low_contrast");
        String textInside = sharedPref.getString("widget_text_inside_" + widgetId, "");
        Log.d("PrefCompass", "setCompassSettingsDependingOnStyle init = " + styleName);
        if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
            fragment.compassCategory.Z(fragment.arrowImagePreference);
            fragment.compassCategory.Z(fragment.backgroundImagePreference);
        } else if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text_full))) {
            Log.d("PrefCompass", "setCompassSettingsDependingOnStyle = " + styleName);
            // apply updates the in-memory values at once, so the fragment rebuilt by
            // reloadFragment below already sees the new text style.
            editor.putString("widget_text_inside_" + widgetId, AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_full));
            editor.apply();
            fragment.compassCategory.e0(fragment.arrowImagePreference);
            fragment.compassCategory.e0(fragment.backgroundImagePreference);
        } else if (styleName.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text))) {
            Log.d("PrefCompass", "setCompassSettingsDependingOnStyle = " + styleName);
            editor.putString("widget_text_inside_" + widgetId, AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction));
            editor.apply();
            fragment.compassCategory.e0(fragment.arrowImagePreference);
            fragment.compassCategory.e0(fragment.backgroundImagePreference);
        } else {
            fragment.compassCategory.e0(fragment.arrowImagePreference);
            fragment.compassCategory.e0(fragment.backgroundImagePreference);
        }

        fragment.reloadFragment();
    }

    /**
     * Called on an instance, but it never uses that instance's state. The statics are assigned as
     * well as the bundle because c reads only the statics and a saved state bundle, never the
     * arguments.
     */
    public CompassSettingsFragment newInstance(int widgetId, int expandedChildrenCount) {
        CompassSettingsFragment fragment = new CompassSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", widgetId);
        bundle.putInt("expandedChildrenCount", expandedChildrenCount);
        CompassSettingsFragment.widgetId = widgetId;
        CompassSettingsFragment.expandedChildrenCount = expandedChildrenCount;
        CompassSettingsFragment.widgetId = widgetId;
        CompassSettingsFragment.expandedChildrenCount = expandedChildrenCount;
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces the contents of R.id.compassPreferenceFragment with a fresh instance for the same
     * widgetId. Any exception is caught and printed, including when getActivity() returns null
     * while detached. In that case the current fragment stays.
     */
    public final void reloadFragment() {
        try {
            z fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.K();

            w fragment = fragmentManager.q;
            if (fragment != null) fragment.e_3.getClassLoader();
            new ArrayList<>();

            z fragmentManager2 = getActivity().getSupportFragmentManager();
            i0 ftx = new e.k.b.a(fragmentManager2);
            // Passing -1 makes the new instance skip f0.
            ftx.g(R.id.compassPreferenceFragment, new CompassSettingsFragment().newInstance(widgetId, -1));
            ftx.d();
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
