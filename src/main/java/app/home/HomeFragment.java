/*
 * Builds the app's home settings screen in code, with three categories (the app name, settings and
 * about), and installs it as this fragment's preference screen. Each build reads the current
 * location permissions into MainActivity statics and uses them to decide whether the permission
 * row is shown. Change listeners write new values into static fields of CompassService and
 * Compass, or send local broadcasts, so compass code already running picks up the change without
 * reading preferences again. The constructor registers the permission-result callback, which
 * HomeResultCallback handles by reloading this screen.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import app.compass.widget2.WidgetViewUtils;
import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.intro.IntroActivity;
import ru.norrirel.compasswidget.prefs.customprefs.ButtonsPreference;
import ru.norrirel.compasswidget.prefs.customprefs.PreferenceRed;
import ru.norrirel.compasswidget.prefs.customprefs.YoutubePreference;
import ru.norrirel.compasswidget.widgets.Compass;

/**
 * Has no fields of its own: everything the screen shows is rebuilt in onCreatePreferences from
 * static state and the current permissions.
 */
public class HomeFragment extends PreferenceFragmentCompat {


    /**
     * registerForActivityResult must be called before the fragment reaches the CREATED state, and
     * the constructor always runs before that.
     */
    public HomeFragment() {
        // reacts to the result of the location permission request
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new HomeResultCallback(this));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        // True when at least one widget id is returned. It picks the tutorial title and the last
        // YoutubePreference argument below.
        boolean widgetsExists = (WidgetViewUtils.getAllWidgetIds(getContext()).length > 0);

        Log.d("HomeFragment", "onCreatePreferences start");
        // Each category is added to the screen before any child is added to it, so the category is
        // already attached to the preference manager when its addPreference calls run.
        PreferenceScreen screen = this.getPreferenceManager().createPreferenceScreen(context);
        PreferenceCategory category = new PreferenceCategory(context, null);
        category.setTitle(getString(R.string.app_name));
        category.setIcon(R.drawable.pref_compass);
        category.setKey("pref_category_home");
        screen.addPreference(category);

        PreferenceRed gpsPermission = new PreferenceRed(context);
        gpsPermission.setTitle(getString(R.string.gps_perm));
        gpsPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The row opens IntroActivity rather than asking for the permission directly.
                startActivity(new Intent(getContext(), IntroActivity.class));
                return true;
            }
        });
        gpsPermission.setIcon(R.drawable.pref_gps);
        // These statics are recomputed every time this screen is built.
        MainActivity.fineLocationGranted = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        MainActivity.backgroundLocationGranted = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // On API 29 and above, locationPermitted follows the background permission alone; below
        // that it follows fine location. Example: API 30 with fine location granted and background
        // location denied gives locationPermitted false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainActivity.locationPermitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.backgroundLocationGranted;

        } else {
            MainActivity.locationPermitted = MainActivity.fineLocationGranted;
        }
        Log.d("PrefHome", "gpsPermissionGranted = " + MainActivity.locationPermitted + ", checkGPSpermission hasForegroundLocationPermission = " + MainActivity.fineLocationGranted + ", hasBackgroundLocationPermission = " + MainActivity.backgroundLocationGranted);
        // Fine granted, and either below API 29 or background granted: the row is hidden. Fine
        // granted on API 29+ without background: the row is shown with the background_not_granted
        // summary. Fine denied: the row is shown with not_granted, whatever the background state
        // is.
        if (MainActivity.fineLocationGranted) {
            gpsPermission.setSummary(getString(R.string.granted));
            gpsPermission.setVisible(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.backgroundLocationGranted) {
                gpsPermission.setSummary(getString(R.string.background_not_granted));
                gpsPermission.setVisible(true);
            }
        } else {
            gpsPermission.setSummary(getString(R.string.not_granted));
            gpsPermission.setVisible(true);
        }
        category.addPreference(gpsPermission);

        // The last argument is true only when no widget exists, and in that case the title also
        // starts with the add_first_widget text.
        Preference tutorialPreference = new YoutubePreference(context, null, "pVewDHHTWMs", false, (!widgetsExists));
        if (widgetsExists)
            tutorialPreference.setTitle(getString(R.string.please_watch_tutorial) + ":");
        else
            tutorialPreference.setTitle(getString(R.string.add_first_widget) + " " + getString(R.string.please_watch_tutorial) + ":");
        tutorialPreference.setSummary(getString(R.string.show_hide_summary));
        tutorialPreference.setIcon(R.drawable.pref_video_24);
        category.addPreference(tutorialPreference);

        PreferenceCategory settingsCategory = new PreferenceCategory(context, null);
        settingsCategory.setTitle(getString(R.string.settings));
        settingsCategory.setIcon(R.drawable.pref_additional_settings_24dp);
        settingsCategory.setKey("pref_category_home_settings");
        screen.addPreference(settingsCategory);

        // Built from three string arrays (names, values and premium) read from resources on every
        // build. The arrays are passed in that order.
        ButtonsPreference smoothUpdateAnimationPreference = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeNames), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeValues), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimePremium), true);
        smoothUpdateAnimationPreference.setTitle(getString(R.string.smooth_compass_animation_title));
        smoothUpdateAnimationPreference.setSummary(getString(R.string.smooth_compass_animation_summary));
        smoothUpdateAnimationPreference.setKey("smooth_compass_update");
        // A default only applies while the key has no stored value.
        smoothUpdateAnimationPreference.setDefaultValue("smooth");
        smoothUpdateAnimationPreference.setIcon(R.drawable.pref_smooth_animation);
        settingsCategory.addPreference(smoothUpdateAnimationPreference);
        smoothUpdateAnimationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Every change clears Compass.smoothMode. Returning true lets the new value be
                // saved.
                Compass.smoothMode = null;
                return true;
            }
        });

        ButtonsPreference compassDataUpdatePreference = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassUpdateTypesNames), context.getResources().getStringArray(R.array.mCompassUpdateTypesValues), context.getResources().getStringArray(R.array.mCompassUpdateTypesPremium), true);
        compassDataUpdatePreference.setTitle(getString(R.string.compass_data_update_title));
        compassDataUpdatePreference.setSummary(getString(R.string.compass_data_update_summary));
        compassDataUpdatePreference.setKey("compass_data_update_type");
        compassDataUpdatePreference.setDefaultValue("type_gps");
        compassDataUpdatePreference.setIcon(R.drawable.pref_direction);
        settingsCategory.addPreference(compassDataUpdatePreference);
        compassDataUpdatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CompassService.readUpdateType();
                // useGpsUpdates true broadcasts "receiver_stop_compass", otherwise
                // "receiver_resume_compass". LocalBroadcastManager delivers these only to
                // receivers registered in this app's process.
                if (CompassService.useGpsUpdates) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receiver_stop_compass"));
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receiver_resume_compass"));

                }
                return true;
            }
        });

        CheckBoxPreference showInMphSwitch = new CheckBoxPreference(context, null);
        showInMphSwitch.setTitle(getString(R.string.switch_to_miles));
        showInMphSwitch.setSummary(getString(R.string.switch_to_miles_summary));
        showInMphSwitch.setKey("show_in_mph");
        showInMphSwitch.setDefaultValue(false);
        showInMphSwitch.setIcon(R.drawable.pref_mph);
        settingsCategory.addPreference(showInMphSwitch);
        showInMphSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is used because onPreferenceChange runs before the new value is stored.
                // A CheckBoxPreference always delivers a Boolean here. notifyListenersStart then
                // lets the display pick up the new unit.
                CompassService.showInMph = (Boolean) newValue;
                CompassService.notifyListenersStart(HomeFragment.this.getContext());
                return true;
            }
        });

        CheckBoxPreference showInFeetSwitch = new CheckBoxPreference(context, null);

        showInFeetSwitch.setTitle(getString(R.string.switch_to_feet));
        showInFeetSwitch.setSummary(getString(R.string.switch_to_feet_instead_of_meters));
        showInFeetSwitch.setKey("show_in_feet");
        showInFeetSwitch.setDefaultValue(false);
        showInFeetSwitch.setIcon(R.drawable.pref_feet);
        settingsCategory.addPreference(showInFeetSwitch);
        showInFeetSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as the mph switch: the static is set from newValue and listeners
                // are notified.
                CompassService.showInFeet = (Boolean) newValue;
                CompassService.notifyListenersStart(HomeFragment.this.getContext());
                return true;
            }
        });

        PreferenceCategory aboutCategory = new PreferenceCategory(context, null);
        aboutCategory.setTitle(getString(R.string.about));
        aboutCategory.setIcon(R.drawable.ic_about_cat);
        aboutCategory.setKey("pref_category_home_about");
        screen.addPreference(aboutCategory);

        Preference privacyPolicy = new Preference(context);
        privacyPolicy.setTitle(getString(R.string.privacy_policy_summary));
        privacyPolicy.setSummary(getString(R.string.privacy_policy_description));
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_VIEW on a web URI hands the page to whichever app handles such links,
                // usually a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/wiki/Privacy-policy"));
                startActivity(browserIntent);
                return true;
            }
        });
        privacyPolicy.setIcon(R.drawable.ic_baseline_privacy_tip_24);
        aboutCategory.addPreference(privacyPolicy);

        Preference translation = new Preference(context);
        translation.setTitle(getString(R.string.translation_title));
        translation.setSummary(getString(R.string.translation_summary));
        translation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://translations.example/collaboration/project?id=YOUR_PROJECT_ID"));
                startActivity(browserIntent);
                return true;
            }
        });
        translation.setIcon(R.drawable.ic_baseline_translate_24);
        aboutCategory.addPreference(translation);

        Preference upgradeToPremium = new Preference(context);

        // When premiumLocked is true the row shows the premium-status strings; otherwise it shows
        // the purchase prompt. The click handler is the same in both cases.
        if (CompassService.premiumLocked) {
            upgradeToPremium.setTitle(getString(R.string.premium_status_positive));
            upgradeToPremium.setSummary(getString(R.string.premium_status_positive_summary));
        } else {
            upgradeToPremium.setTitle(getString(R.string.purchase_premium));
            upgradeToPremium.setSummary(getString(R.string.click_upgrade));
        }
        upgradeToPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Purchasing is delegated to the activity held in MainActivity.instance, with this
                // fragment's context.
                MainActivity.instance.get().initializeBillingAndPurchase(getContext());
                return true;
            }
        });
        upgradeToPremium.setIcon(R.drawable.pref_prem2);
        aboutCategory.addPreference(upgradeToPremium);

        // The screen is installed only after all three categories are filled.
        setPreferenceScreen(screen);
        Log.d("HomeFragment", "onCreatePreferences DONE");
    }

    /**
     * Only calls the superclass; the same holds for onDestroyView below.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
