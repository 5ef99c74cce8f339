package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import androidx.preference.PreferenceFragmentCompat;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class AdditionalSettingsFragment extends PreferenceFragmentCompat {

    public static int expandedChildrenCount;
    public static boolean kmOrMph;
    public static boolean metersOrFeet;

    /**
     * Runs on every build of the screen. The two flags and expandedChildrenCount are static, so
     * they are shared by all instances. A saved bundle holding their keys overwrites them.
     * Without one, whatever values they already hold are used.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount", expandedChildrenCount);
            kmOrMph = savedInstanceState.getBoolean("mKmOrMph", kmOrMph);
            metersOrFeet = savedInstanceState.getBoolean("mMetersOrFeet", metersOrFeet);
        }
        // Counts the optional unit rows added below. setPreferenceScreen receives the screen only when at least one
        // row was added, so with both flags false it is never called.
        int shown = 0;

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.setTitle(getString(R.string.additional_settings));
        // A negative expandedChildrenCount skips the setInitialExpandedChildrenCount call entirely.
        if (expandedChildrenCount >= 0) prefCategory.setInitialExpandedChildrenCount(expandedChildrenCount);
        prefCategory.setIcon(R.drawable.pref_additional_settings_24dp);
        prefCategory.setKey("pref_category_additional");
        screen.addPreference(prefCategory);

        if (kmOrMph) {
            shown++;
            final Preference switchToMilesPref = new CheckBoxPreference(context, null);
            switchToMilesPref.setTitle(getString(R.string.switch_to_miles));
            switchToMilesPref.setSummary(getString(R.string.switch_to_miles_summary));
            switchToMilesPref.setKey("show_in_mph");
            switchToMilesPref.setDefaultValue(Boolean.FALSE);
            switchToMilesPref.setIcon(R.drawable.pref_mph);
            prefCategory.addPreference(switchToMilesPref);
            switchToMilesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new unit is handed to CompassService and its listeners are notified, the
                    // same as the feet toggle below. The callback always returns true.
                    CompassService.showInMph = (Boolean) newValue;
                    CompassService.notifyListenersStart(getContext());
                    return true;
                }
            });
        }

        if (metersOrFeet) {
            shown++;
            final Preference switchToFeetPref = new CheckBoxPreference(context, null);
            switchToFeetPref.setTitle(getString(R.string.switch_to_feet));
            switchToFeetPref.setSummary(getString(R.string.switch_to_feet_instead_of_meters));
            switchToFeetPref.setKey("show_in_feet");
            switchToFeetPref.setDefaultValue(Boolean.FALSE);
            switchToFeetPref.setIcon(R.drawable.pref_feet);
            prefCategory.addPreference(switchToFeetPref);
            switchToFeetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CompassService.showInFeet = (Boolean) newValue;
                    CompassService.notifyListenersStart(getContext());
                    return true;
                }
            });
        }

        if (shown > 0) setPreferenceScreen(screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
