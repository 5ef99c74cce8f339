package app.ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.jrummyapps.android.colorpicker.ColorPreference2X;

import app.compass.widget2.WidgetViewUtils;

import e.s.f_2;

import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.prefs.customprefs.SeekBarPreferenceWithButtons;
import ru.norrirel.compasswidget.prefs.customprefs.StylePreference;

public class BackgroundSettingsFragment extends f_2 {

    public static int widgetId;
    public static int expandedChildrenCount;

    /**
     * Builds the background rows for the widget held in the static widgetId. A saved bundle
     * overwrites both statics for every instance. Without one, the values last assigned elsewhere
     * stay.
     */
    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId");
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount");
        }

        // These calls on e_3 run before e_3.a(context), the same order used in
        // CompassSettingsFragment. That fragment reads the "widget_pref" SharedPreferences file
        // directly.
        this.e_3.d = "widget_pref";
        this.e_3.c = null;
        this.e_3.d(0);

        PreferenceScreen screen = this.e_3.a(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.U(getString(R.string.bkg));
        // A negative expandedChildrenCount skips f0.
        if (expandedChildrenCount >= 0) prefCategory.f0(expandedChildrenCount);
        ru.norrirel.compasswidget.R(R.drawable.pref_background_24dp);
        prefCategory.S("pref_category_background");
        screen.Z(prefCategory);

        StylePreference backgroundStylePicker = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mBackgroundStyles), context.getResources().getStringArray(R.array.mBackgroundStylesNames), context.getResources().getStringArray(R.array.mBackgroundStylesPrem), 1);
        backgroundStylePicker.U(getString(R.string.background_style));
        backgroundStylePicker.T(getString(R.string.background_style_summary));
        // Every string passed to S in this category ends with widgetId, so each widget keeps its
        // own set. For example, widgetId 7 gives "widget_background_style_7".
        backgroundStylePicker.S("widget_background_style_" + widgetId);
        ru.norrirel.compasswidget.R(R.drawable.pref_background_styles);
        prefCategory.Z(backgroundStylePicker);
        backgroundStylePicker.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                // widgetId is static and is read when the callback runs, not when it was created.
                // If another instance changes widgetId in between, a different widget is
                // refreshed.
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };


        Preference changeBkgPref = new CheckBoxPreference(context, null);
        changeBkgPref.U(getString(R.string.change_color));
        changeBkgPref.S("widget_background_change_color_" + widgetId);
        changeBkgPref.x = Boolean.FALSE;
        ru.norrirel.compasswidget.R(R.drawable.pref_check);
        prefCategory.Z(changeBkgPref);
        changeBkgPref.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        Preference bkgColor = new ColorPreference2X(getContext(), null);
        bkgColor.U(getString(R.string.bkg_color));
        bkgColor.T(getString(R.string.bkg_color_summary));
        bkgColor.S("widget_color_background_" + widgetId);
        bkgColor.x = e.h.d.a.b(context, R.color.graphite);
        ru.norrirel.compasswidget.R(R.drawable.pref_bkg_fill_black_24dp);
        prefCategory.Z(bkgColor);
        bkgColor.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        SeekBarPreferenceWithButtons bkgAlpha = new SeekBarPreferenceWithButtons(context, null);
        bkgAlpha.U(getString(R.string.opacity));
        bkgAlpha.Z(255);
        bkgAlpha.x = 100;
        bkgAlpha.Z = true;
        bkgAlpha.v();
        bkgAlpha.S("widget_color_alpha_" + widgetId);
        ru.norrirel.compasswidget.R(R.drawable.pref_opacity_black_24dp);
        prefCategory.Z(bkgAlpha);
        bkgAlpha.h_3 = new Preference.d_2() {

            @Override
            public boolean a(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        // P is called only after e(screen). Both rows get exactly the string given to
        // changeBkgPref.S, widgetId suffix included, so keep the three identical.
        e(screen);

        bkgColor.P("widget_background_change_color_" + widgetId);
        bkgAlpha.P("widget_background_change_color_" + widgetId);

    }
}
