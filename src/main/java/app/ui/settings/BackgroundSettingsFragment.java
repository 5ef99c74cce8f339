/*
 * Builds the background category for one home-screen widget. It holds a style picker, a checkbox,
 * a colour picker and a 0 to 255 slider, all stored in the "widget_pref" file under keys ending in
 * the widget id. Each change listener passes the current widgetId to
 * WidgetViewUtils.updateWidgetByIdDelayed. It then returns true, which lets the preference store
 * the new value. The colour and slider rows are tied to the checkbox through setDependency only
 * after the screen is attached. The widgetId and expandedChildrenCount statics are shared by every
 * instance.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import app.compass.widget2.WidgetViewUtils;

import androidx.preference.PreferenceFragmentCompat;

import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.prefs.customprefs.SeekBarPreferenceWithButtons;
import ru.norrirel.compasswidget.prefs.customprefs.StylePreference;

public class BackgroundSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Read once for the key suffixes while the screen is built, and read again inside each
     * listener when a change happens. Assigning a new value later therefore sends redraws from
     * rows that were already built to the new widget id.
     */
    public static int widgetId;
    public static int expandedChildrenCount;

    /**
     * Builds the background rows for the widget held in the static widgetId. A saved bundle
     * holding their keys overwrites both statics for every instance. Without one, the values
     * last assigned elsewhere stay.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId", widgetId);
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount", expandedChildrenCount);
        }

        // These calls on the preference manager run before createPreferenceScreen(context), the same order used in
        // CompassSettingsFragment. That fragment reads the "widget_pref" SharedPreferences file
        // directly.
        getPreferenceManager().setSharedPreferencesName("widget_pref");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // The screen is created after the manager is pointed at "widget_pref", so every row added
        // below reads and writes that file.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.setTitle(getString(R.string.bkg));
        // A negative expandedChildrenCount skips setInitialExpandedChildrenCount.
        if (expandedChildrenCount >= 0) prefCategory.setInitialExpandedChildrenCount(expandedChildrenCount);
        prefCategory.setIcon(R.drawable.pref_background_24dp);
        prefCategory.setKey("pref_category_background");
        screen.addPreference(prefCategory);

        // The style picker's items come from three string-array resources. Unlike the other three
        // rows, it gets no setDefaultValue call, so nothing is stored for it until the user picks
        // an item.
        StylePreference backgroundStylePicker = new StylePreference(getContext(), null, context.getResources().getStringArray(R.array.mBackgroundStyles), context.getResources().getStringArray(R.array.mBackgroundStylesNames), context.getResources().getStringArray(R.array.mBackgroundStylesPrem), 1);
        backgroundStylePicker.setTitle(getString(R.string.background_style));
        backgroundStylePicker.setSummary(getString(R.string.background_style_summary));
        // Every string passed to setKey in this category ends with widgetId, so each widget keeps its
        // own set. For example, widgetId 7 gives "widget_background_style_7".
        backgroundStylePicker.setKey("widget_background_style_" + widgetId);
        backgroundStylePicker.setIcon(R.drawable.pref_background_styles);
        prefCategory.addPreference(backgroundStylePicker);
        backgroundStylePicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // widgetId is read here at change time, not captured when the listener was built.
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });


        Preference changeBkgPref = new CheckBoxPreference(context, null);
        changeBkgPref.setTitle(getString(R.string.change_color));
        changeBkgPref.setKey("widget_background_change_color_" + widgetId);
        // The checkbox starts unchecked when no value is stored. Through the dependencies set at
        // the end, that keeps the colour and slider rows disabled until it is ticked.
        changeBkgPref.setDefaultValue(Boolean.FALSE);
        changeBkgPref.setIcon(R.drawable.pref_check);
        prefCategory.addPreference(changeBkgPref);
        changeBkgPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        Preference bkgColor = new ColorPreferenceCompat(getContext(), null);
        bkgColor.setTitle(getString(R.string.bkg_color));
        bkgColor.setSummary(getString(R.string.bkg_color_summary));
        bkgColor.setKey("widget_color_background_" + widgetId);
        // ContextCompat.getColor resolves the colour resource to a packed int, so the stored
        // default is a number, not a resource id.
        bkgColor.setDefaultValue(ContextCompat.getColor(context, R.color.graphite));
        bkgColor.setIcon(R.drawable.pref_bkg_fill_black_24dp);
        prefCategory.addPreference(bkgColor);
        bkgColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        SeekBarPreferenceWithButtons bkgAlpha = new SeekBarPreferenceWithButtons(context, null);
        bkgAlpha.setTitle(getString(R.string.opacity));
        // The slider runs from 0 to 255, the range of one 8-bit channel. The default of 100 is
        // about 39 percent of that span.
        bkgAlpha.setMax(255);
        bkgAlpha.setDefaultValue(100);
        bkgAlpha.setShowSeekBarValue(true);
        bkgAlpha.setKey("widget_color_alpha_" + widgetId);
        bkgAlpha.setIcon(R.drawable.pref_opacity_black_24dp);
        prefCategory.addPreference(bkgAlpha);
        bkgAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        // setDependency is called only after setPreferenceScreen(screen). Both rows get exactly the string given to
        // changeBkgPref.setKey, widgetId suffix included, so keep the three identical.
        setPreferenceScreen(screen);

        bkgColor.setDependency("widget_background_change_color_" + widgetId);
        bkgAlpha.setDependency("widget_background_change_color_" + widgetId);

    }
}
