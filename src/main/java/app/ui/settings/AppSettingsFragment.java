/*
 * Builds a settings screen with one category whose single row opens MainActivity when tapped. The
 * row carries an explicit intent, so no click listener is needed. The category's initial expanded
 * child count comes from a static field that every instance shares. A saved state bundle holding
 * the "expandedChildrenCount" key overwrites that static before the screen is built.
 */
package app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import androidx.preference.PreferenceFragmentCompat;

import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public class AppSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Shared by all instances, so a value restored from one instance's saved bundle is also seen
     * by the next instance that builds this screen.
     */
    public static int expandedChildrenCount = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            // The current static is passed as the fallback, so a bundle without this key leaves
            // the value unchanged.
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount", expandedChildrenCount);
        }

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.setTitle(getString(R.string.app_settings));
        // A negative expandedChildrenCount skips setInitialExpandedChildrenCount. The static starts at 0.
        if (expandedChildrenCount >= 0) prefCategory.setInitialExpandedChildrenCount(expandedChildrenCount);
        prefCategory.setIcon(R.drawable.pref_open_app_category);
        prefCategory.setKey("pref_category_openapp");
        screen.addPreference(prefCategory);

        // main app settings
        Preference launchMainAppPref = new Preference(context);
        launchMainAppPref.setTitle(getString(R.string.openapp_settings));
        launchMainAppPref.setSummary(getString(R.string.openapp_summary));
        // The explicit component plus setPackage limit the intent to this app. Attaching it with
        // setIntent lets the preference start the activity on a tap.
        Intent startMainAppIntent = new Intent(getContext(), MainActivity.class);
        startMainAppIntent.setPackage(getContext().getPackageName());
        launchMainAppPref.setIntent(startMainAppIntent);
        launchMainAppPref.setIcon(R.drawable.pref_open_app);
        prefCategory.addPreference(launchMainAppPref);

        // Unlike AdditionalSettingsFragment, setPreferenceScreen is called unconditionally, since the category
        // always holds one row.
        setPreferenceScreen(screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
