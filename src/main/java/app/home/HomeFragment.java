package app.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import e.s.f_2;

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
 * The home screen shows permission status, the tutorial, app-wide compass options, and the about
 * and premium entries.
 */
public class HomeFragment extends f_2 {


    public HomeFragment() {
        // reacts to the result of the location permission request
        registerForActivityResult(new e.a.e.f.c_2(), new HomeResultCallback(this));
    }

    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        // This is true when at least one widget id exists. It picks the tutorial title and feeds
        // the last YoutubePreference argument.
        boolean widgetsExists = (WidgetViewUtils.getAllWidgetIds(getContext()).length > 0);

        Log.d("HomeFragment", "onCreatePreferences start");
        PreferenceScreen screen = this.e_3.a(context);
        PreferenceCategory category = new PreferenceCategory(context, null);
        category.U(getString(R.string.app_name));
        category.R(R.drawable.pref_compass);
        category.S("pref_category_home");
        screen.Z(category);

        PreferenceRed gpsPermission = new PreferenceRed(context);
        gpsPermission.U(getString(R.string.gps_perm));
        gpsPermission.i = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                startActivity(new Intent(getContext(), IntroActivity.class));
                return true;
            }
        };
        ru.norrirel.compasswidget.R(R.drawable.pref_gps);
        // A result of 0 counts as granted. These statics are recomputed every time this screen is
        // built.
        MainActivity.fineLocationGranted = e.h.d.a.a(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == 0;
        MainActivity.backgroundLocationGranted = e.h.d.a.a(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
        // From API 29, the background permission alone decides locationPermitted. Below API 29,
        // fine location decides it.
        if (Build.VERSION.SDK_INT >= 29) {
            MainActivity.locationPermitted = Build.VERSION.SDK_INT >= 29 && MainActivity.backgroundLocationGranted;

        } else {
            MainActivity.locationPermitted = MainActivity.fineLocationGranted;
        }
        Log.d("PrefHome", "gpsPermissionGranted = " + MainActivity.locationPermitted + ", checkGPSpermission hasForegroundLocationPermission = " + MainActivity.fineLocationGranted + ", hasBackgroundLocationPermission = " + MainActivity.backgroundLocationGranted);
        if (MainActivity.fineLocationGranted) {
            gpsPermission.T(getString(R.string.granted));
            gpsPermission.V(false);
            // On API 29+, fine location without background access replaces the granted summary, so
            // the row still asks for action.
            if (Build.VERSION.SDK_INT >= 29 && !MainActivity.backgroundLocationGranted) {
                gpsPermission.T(getString(R.string.background_not_granted));
                gpsPermission.V(true);
            }
        } else {
            gpsPermission.T(getString(R.string.not_granted));
            gpsPermission.V(true);
        }
        category.Z(gpsPermission);

        Preference fontPreference = new YoutubePreference(context, null, "pVewDHHTWMs", false, (!widgetsExists));
        if (widgetsExists)
            fontPreference.U(getString(R.string.please_watch_tutorial) + ":");
        else
            fontPreference.U(getString(R.string.add_first_widget) + " " + getString(R.string.please_watch_tutorial) + ":");
        fontPreference.T(getString(R.string.show_hide_summary));
        ru.norrirel.compasswidget.R(R.drawable.pref_video_24);
        category.Z(fontPreference);

        PreferenceCategory category2 = new PreferenceCategory(context, null);
        category2.U(getString(R.string.settings));
        category2.R(R.drawable.pref_additional_settings_24dp);
        category2.S("pref_category_home_settings");
        screen.Z(category2);

        ButtonsPreference smoothUpdateAnimationPreference = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeNames), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimeValues), context.getResources().getStringArray(R.array.mCompassSmoothUpdateTimePremium), true);
        smoothUpdateAnimationPreference.U(getString(R.string.smooth_compass_animation_title));
        smoothUpdateAnimationPreference.T(getString(R.string.smooth_compass_animation_summary));
        smoothUpdateAnimationPreference.S("smooth_compass_update");
        smoothUpdateAnimationPreference.x = "smooth";
        ru.norrirel.compasswidget.R(R.drawable.pref_smooth_animation);
        category2.Z(smoothUpdateAnimationPreference);
        smoothUpdateAnimationPreference.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                // Every change resets Compass.smoothMode to null. The new choice is not handed
                // over here.
                Compass.smoothMode = null;
                return true;
            }
        };

        ButtonsPreference compassDataUpdatePreference = new ButtonsPreference(getContext(), null, 0, null, context.getResources().getStringArray(R.array.mCompassUpdateTypesNames), context.getResources().getStringArray(R.array.mCompassUpdateTypesValues), context.getResources().getStringArray(R.array.mCompassUpdateTypesPremium), true);
        compassDataUpdatePreference.U(getString(R.string.compass_data_update_title));
        compassDataUpdatePreference.T(getString(R.string.compass_data_update_summary));
        compassDataUpdatePreference.S("compass_data_update_type");
        compassDataUpdatePreference.x = "type_gps";
        ru.norrirel.compasswidget.R(R.drawable.pref_direction);
        category2.Z(compassDataUpdatePreference);
        compassDataUpdatePreference.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                // The broadcast is chosen from CompassService.useGpsUpdates after readUpdateType.
                // In the GPS mode it sends receiver_stop_compass, and in any other mode
                // receiver_resume_compass.
                CompassService.readUpdateType();
                if (CompassService.useGpsUpdates) {
                    e.p.a.a.a(context).b(new Intent("receiver_stop_compass"));
                } else {
                    e.p.a.a.a(context).b(new Intent("receiver_resume_compass"));

                }
                return true;
            }
        };

        CheckBoxPreference showInMphSwitch = new CheckBoxPreference(context, null);
        showInMphSwitch.U(getString(R.string.switch_to_miles));
        showInMphSwitch.T(getString(R.string.switch_to_miles_summary));
        showInMphSwitch.S("show_in_mph");
        showInMphSwitch.x = false;
        ru.norrirel.compasswidget.R(R.drawable.pref_mph);
        category2.Z(showInMphSwitch);
        showInMphSwitch.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                // Toggling mph, like toggling feet below, calls notifyListenersStart so the new
                // unit reaches the service's listeners.
                CompassService.notifyListenersStart(HomeFragment.this.getContext());
                return true;
            }
        };

        CheckBoxPreference showInFeetSwitch = new CheckBoxPreference(context, null);

        showInFeetSwitch.U(getString(R.string.switch_to_feet));
        showInFeetSwitch.T(getString(R.string.switch_to_feet_instead_of_meters));
        showInFeetSwitch.S("show_in_feet");
        showInFeetSwitch.x = false;
        ru.norrirel.compasswidget.R(R.drawable.pref_feet);
        category2.Z(showInFeetSwitch);
        showInFeetSwitch.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                CompassService.notifyListenersStart(HomeFragment.this.getContext());
                return true;
            }
        };

        PreferenceCategory category3 = new PreferenceCategory(context, null);
        category3.U(getString(R.string.about));
        ru.norrirel.compasswidget.R(R.drawable.ic_about_cat);
        category3.S("pref_category_home_about");
        screen.Z(category3);

        Preference privacyPolicy = new Preference(context);
        privacyPolicy.U(getString(R.string.privacy_policy_summary));
        privacyPolicy.T(getString(R.string.privacy_policy_description));
        privacyPolicy.i = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/wiki/Privacy-policy"));
                startActivity(browserIntent);
                return true;
            }
        };
        ru.norrirel.compasswidget.R(R.drawable.ic_baseline_privacy_tip_24);
        category3.Z(privacyPolicy);

        Preference translation = new Preference(context);
        translation.U(getString(R.string.translation_title));
        translation.T(getString(R.string.translation_summary));
        translation.i = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://translations.example/collaboration/project?id=YOUR_PROJECT_ID"));
                startActivity(browserIntent);
                return true;
            }
        };
        ru.norrirel.compasswidget.R(R.drawable.ic_baseline_translate_24);
        category3.Z(translation);

        Preference upgradeToPremium = new Preference(context);

        // premiumLocked true shows the premium status text, and false shows the purchase prompt.
        // The click action is the same in both cases.
        if (CompassService.premiumLocked) {
            upgradeToPremium.U(getString(R.string.premium_status_positive));
            upgradeToPremium.T(getString(R.string.premium_status_positive_summary));
        } else {
            upgradeToPremium.U(getString(R.string.purchase_premium));
            upgradeToPremium.T(getString(R.string.click_upgrade));
        }
        upgradeToPremium.i = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                // This goes through the static MainActivity.instance reference, not getActivity().
                MainActivity.instance.get().initializeBillingAndPurchase(getContext());
                return true;
            }
        };
        ru.norrirel.compasswidget.R(R.drawable.pref_prem2);
        category3.Z(upgradeToPremium);

        e(screen);
        Log.d("HomeFragment", "onCreatePreferences DONE");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
