/*
 * Handles the location permission result for HomeFragment. When the permission is granted, it asks
 * the hosting MainActivity to reload the fragment, so the home screen is rebuilt with the new
 * permission state. It then sets each widget's primary text to the waiting-for-GPS string. A
 * denial does nothing.
 */
package app.home;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import java.util.Objects;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public final class HomeResultCallback implements ActivityResultCallback {
    public final HomeFragment fragment;

    @Override
    public final void onActivityResult(Object obj) {
        HomeFragment homeFragment = this.fragment;
        // The RequestPermission contract yields a Boolean, and the raw callback type makes this
        // cast necessary.
        Boolean isGranted = (Boolean) obj;
        Objects.requireNonNull(homeFragment);
        if (isGranted) {
            // getActivity returns null once the fragment is detached, in which case the reload is
            // skipped.
            MainActivity mainActivity = (MainActivity) homeFragment.getActivity();
            Log.d("HomeFragment", "requestPermissionLauncher reloadFragment mainActivity = " + mainActivity);
            if (mainActivity != null) {
                mainActivity.reloadFragment();
            }
            Context context = homeFragment.getContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(homeFragment.getContext());
            try {
                // Any exception thrown by the widget update is caught and dropped.
                CompassService.updateWidgetViews(context, widgetManager, R.id.primary_text, context.getString(R.string.waiting_gps), CompassService.allWidgetIds, CompassService.localViews);
            } catch (Exception unused) {
            }
        }
    }

    public HomeResultCallback(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }
}
