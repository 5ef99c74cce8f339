/*
 * Activity result callback that expects a Boolean. When the result is true it reloads the
 * activity's fragment and sets every widget in allWidgetIds to the waiting-for-GPS text, ignoring
 * any error from that update. A false result does nothing.
 */
package app.compass.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.activity.result.ActivityResultCallback;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public final class WaitingGpsListener implements ActivityResultCallback {
    public final MainActivity activity;

    public WaitingGpsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object object) {
        // Unboxing throws if the result is null or is not a Boolean.
        if ((Boolean) object) {
            activity.reloadFragment();
            Context applicationContext = activity.getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());
            try {
                CompassService.updateWidgetViews(applicationContext, appWidgetManager, R.id.primary_text, applicationContext.getString(R.string.waiting_gps), CompassService.allWidgetIds, CompassService.localViews);
            } catch (Exception e) {
            }
        }
    }
}
