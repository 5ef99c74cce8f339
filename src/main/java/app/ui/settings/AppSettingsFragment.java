package app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import e.s.f_2;

import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public class AppSettingsFragment extends f_2 {

    public static int expandedChildrenCount = 0;

    /**
     * Builds one category with a single row that opens MainActivity. Nothing here depends on a
     * widget.
     */
    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if (savedInstanceState != null) {
            int widgetId = savedInstanceState.getInt("widgetId");
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount");
        }

        PreferenceScreen screen = this.e_3.a(context);

        PreferenceCategory prefCategory = new PreferenceCategory(context, null);
        prefCategory.U(getString(R.string.app_settings));
        // A negative expandedChildrenCount skips f0. The static starts at 0.
        if (expandedChildrenCount >= 0) prefCategory.f0(expandedChildrenCount);
        ru.norrirel.compasswidget.R(R.drawable.pref_open_app_category);
        prefCategory.S("pref_category_openapp");
        screen.Z(prefCategory);

        // main app settings
        Preference launchMainAppPref = new Preference(context);
        launchMainAppPref.U(getString(R.string.openapp_settings));
        launchMainAppPref.T(getString(R.string.openapp_summary));
        // The explicit MainActivity class plus setPackage tie the intent to this app's own
        // package.
        Intent startMainAppIntent = new Intent(getContext(), MainActivity.class);
        startMainAppIntent.setPackage(getContext().getPackageName());
        launchMainAppPref.p = startMainAppIntent;
        ru.norrirel.compasswidget.R(R.drawable.pref_open_app);
        prefCategory.Z(launchMainAppPref);

        // Unlike AdditionalSettingsFragment, e is called unconditionally, since the category
        // always holds one row.
        e(screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
