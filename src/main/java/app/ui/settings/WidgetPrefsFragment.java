/*
 * Builds the text settings screen for one widget, stored in the "widget_pref" preferences file.
 * Which widget the screen edits, and which defaults it uses, come from six public statics that
 * must hold the right values before the fragment is created, or that are restored from saved
 * state. Every key ends with widgetId, so each widget keeps its own settings, and size keys are
 * also split by orientation. Every change schedules a delayed redraw of that widget only. The
 * secondary-text controls, and their dependency on the switch, exist only when
 * showSecondaryTextContainer is true.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import androidx.preference.PreferenceFragmentCompat;

import app.compass.widget2.WidgetViewUtils;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.prefs.customprefs.SeekBarPreferenceWithButtons;

public class WidgetPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Appended to every preference key and passed to each redraw request.
     */
    public static int widgetId;
    /**
     * Default for the primary size seek bar, used only while its key has no stored value. It
     * should fall within 0 to 300.
     */
    public static int defPrimarySize;
    /**
     * Same role as defPrimarySize, for the secondary size seek bar.
     */
    public static int defSecondarySize;
    /**
     * When false, none of the three secondary-text preferences is built.
     */
    public static boolean showSecondaryTextContainer;
    /**
     * Default checked state of the secondary text switch.
     */
    public static boolean showSecondaryText;
    /**
     * A negative value leaves the category's own default. Zero or more is passed to
     * setInitialExpandedChildrenCount.
     */
    public static int expandedChildrenCount;

    /**
     * On recreation, the six statics are restored from the saved Bundle, and a missing key keeps
     * the value the static holds. Without saved state, whatever the statics already hold is used.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if(savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId", widgetId);
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount", expandedChildrenCount);
            defPrimarySize = savedInstanceState.getInt("defPrimarySize", defPrimarySize);
            defSecondarySize = savedInstanceState.getInt("defSecondarySize", defSecondarySize);
            showSecondaryTextContainer = savedInstanceState.getBoolean("showSecondaryTextContainer", showSecondaryTextContainer);
            showSecondaryText = savedInstanceState.getBoolean("showSecondaryText", showSecondaryText);
        }

        // widget settings live in their own "widget_pref" preferences file
        PreferenceManager manager = getPreferenceManager();
        // Set before any preference is attached, so defaults and stored values go to this file and
        // not to the default preferences file.
        manager.setSharedPreferencesName("widget_pref");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        PreferenceCategory category = new PreferenceCategory(context, null);
        category.setTitle(getString(R.string.text_settings));
        // Example: a value of 2 shows the first two children and collapses the rest behind an
        // expand item.
        if(expandedChildrenCount >= 0) category.setInitialExpandedChildrenCount(expandedChildrenCount);
        category.setIcon(R.drawable.pref_text_italic_black_24dp);
        category.setKey("pref_category_text");
        screen.addPreference(category);

        ColorPreferenceCompat primaryColor = new ColorPreferenceCompat(getContext(),null);
        primaryColor.setTitle(getString(R.string.primary_text_color));
        primaryColor.setSummary(getString(R.string.primary_text_color_summary));
        // Example: widgetId 17 gives "widget_color_primary_text_17".
        primaryColor.setKey("widget_color_primary_text_" + widgetId);
        // The default is white resolved to an ARGB int from resources.
        primaryColor.setDefaultValue(ContextCompat.getColor(context, R.color.white));
        primaryColor.setIcon(R.drawable.pref_text_color_black_24dp);
        category.addPreference(primaryColor);
        primaryColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The update is requested with the hosting activity as context and only this
                // widget's id.
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        SeekBarPreferenceWithButtons primarySize = new SeekBarPreferenceWithButtons(context,null);
        primarySize.setTitle(getString(R.string.primary_text_size));
        // The minimum stays at SeekBarPreference's default of 0, so sizes range from 0 to 300.
        primarySize.setMax(300);
        primarySize.setDefaultValue(defPrimarySize);
        primarySize.setShowSeekBarValue(true);
        // Example: portrait with widgetId 17 gives "widget_size_port_primary_text_dp_17".
        // Landscape uses a separate key, so each orientation keeps its own size.
        primarySize.setKey((getResources().getBoolean(R.bool.is_portrait) ? "widget_size_port_primary_text_dp_" : "widget_size_land_primary_text_dp_") + widgetId);
        primarySize.setIcon(ru.norrirel.compasswidget.R.drawable.pref_primary_text);
        category.addPreference(primarySize);
        primarySize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        });

        if(showSecondaryTextContainer) {
            CheckBoxPreference showSecondaryTextSwitch = new CheckBoxPreference(context, null);
            showSecondaryTextSwitch.setTitle(getString(R.string.enable_secondary_text));
            showSecondaryTextSwitch.setKey("widget_show_secondary_text_" + widgetId);
            // The switch starts from the static default until the user changes it.
            showSecondaryTextSwitch.setDefaultValue(showSecondaryText);
            showSecondaryTextSwitch.setIcon(R.drawable.pref_secondary_text);
            category.addPreference(showSecondaryTextSwitch);
            showSecondaryTextSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            });

            ColorPreferenceCompat secondaryColor = new ColorPreferenceCompat(getContext(), null);
            secondaryColor.setTitle(getString(R.string.secondary_text_color));
            secondaryColor.setSummary(getString(R.string.secondary_text_color_summary));
            secondaryColor.setKey("widget_color_secondary_text_" + widgetId);
            secondaryColor.setDefaultValue(ContextCompat.getColor(context, R.color.white));
            secondaryColor.setIcon(R.drawable.pref_text_color_black_24dp);
            category.addPreference(secondaryColor);
            secondaryColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            });

            SeekBarPreferenceWithButtons secondarySize = new SeekBarPreferenceWithButtons(context, null);
            secondarySize.setTitle(getString(R.string.sec_text_size));
            secondarySize.setMax(300);
            secondarySize.setDefaultValue(defSecondarySize);
            secondarySize.setShowSeekBarValue(true);
            // Orientation-split key, following the same pattern as the primary size.
            secondarySize.setKey((getResources().getBoolean(R.bool.is_portrait) ? "widget_size_port_secondary_text_dp_" : "widget_size_land_secondary_text_dp_") + widgetId);
            secondarySize.setIcon(ru.norrirel.compasswidget.R.drawable.pref_secondary_text);
            category.addPreference(secondarySize);
            secondarySize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            });
            // The dependency lines run after setPreferenceScreen(screen), once the switch built from the same
            // "widget_show_secondary_text_" + widgetId string is already in the category.
            setPreferenceScreen(screen);
            // secondary text color and size depend on the secondary text switch
            secondaryColor.setDependency("widget_show_secondary_text_" + widgetId);
            // While the switch is unchecked, both dependent preferences are disabled.
            // setDependency looks the key up in the attached screen and throws
            // IllegalStateException if no preference has it.
            secondarySize.setDependency("widget_show_secondary_text_" + widgetId);
        } else {
            // This branch builds no secondary preferences, so there are no dependencies to set.
            setPreferenceScreen(screen);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
