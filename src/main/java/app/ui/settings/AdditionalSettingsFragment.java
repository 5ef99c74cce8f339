package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import e.s.f_2;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class AdditionalSettingsFragment extends f_2 {

    public static int expandedChildrenCount;
    public static boolean kmOrMph;
    public static boolean metersOrFeet;

    /**
     * Runs on every build of the screen. The two flags and expandedChildrenCount are static, so
     * they are shared by all instances. A saved bundle overwrites them. Without one, whatever
     * values they already hold are used.
     */
    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            int widgetId = savedInstanceState.getInt("widgetId");
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount");
            kmOrMph = savedInstanceState.getBoolean("mKmOrMph");
            metersOrFeet = savedInstanceState.getBoolean("mMetersOrFeet");
        }
        // Counts the optional unit rows added below. e receives the screen only when at least one
        // row was added, so with both flags false it is never called.
        int shown = 0;

        PreferenceScreen screen = this.e_3.a(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.U(getString(R.string.additional_settings));
        // A negative expandedChildrenCount skips the f0 call entirely.
        if (expandedChildrenCount >= 0) prefCategory.f0(expandedChildrenCount);
        ru.norrirel.compasswidget.R(R.drawable.pref_additional_settings_24dp);
        prefCategory.S("pref_category_additional");
        screen.Z(prefCategory);

        if (kmOrMph) {
            shown++;
            final Preference switchToMilesPref = new CheckBoxPreference(context, null);
            switchToMilesPref.U(getString(R.string.switch_to_miles));
            switchToMilesPref.T(getString(R.string.switch_to_miles_summary));
            switchToMilesPref.S("show_in_mph");
            switchToMilesPref.x = Boolean.FALSE;
            ru.norrirel.compasswidget.R(R.drawable.pref_mph);
            prefCategory.Z(switchToMilesPref);
            switchToMilesPref.h_3 = new Preference.d_2() {

                @Override
                public boolean a(Preference preference, Object newValue) {
                    // newValue is ignored and the callback always returns true. Its only effect is
                    // to notify CompassService listeners, the same as the feet toggle below.
                    CompassService.notifyListenersStart(getContext());
                    return true;
                }
            };
        }

        if (metersOrFeet) {
            shown++;
            final Preference switchToFeetPref = new CheckBoxPreference(context, null);
            switchToFeetPref.U(getString(R.string.switch_to_feet));
            switchToFeetPref.T(getString(R.string.switch_to_feet_instead_of_meters));
            switchToFeetPref.S("show_in_feet");
            switchToFeetPref.x = Boolean.FALSE;
            ru.norrirel.compasswidget.R(R.drawable.pref_feet);
            prefCategory.Z(switchToFeetPref);
            switchToFeetPref.h_3 = new Preference.d_2() {

                @Override
                public boolean a(Preference preference, Object newValue) {
                    CompassService.notifyListenersStart(getContext());
                    return true;
                }
            };
        }

        if (shown > 0) e(screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
