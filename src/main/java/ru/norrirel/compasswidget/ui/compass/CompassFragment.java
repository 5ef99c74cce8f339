/*
 * Supplies the view for a compass widget shown inside the app, keyed by widgetId. onCreateView
 * first makes sure CompassService.widgetPrefs exists and seeds a first-run preference. It then
 * takes the widget's view from the shared CompassService.localViews list, or inflates, tags and
 * announces a new one, and finally refreshes widget ids and notifies listeners. onDestroyView
 * detaches that view from the container saved during creation and drops it from each shared view
 * list. widgetId must be set before the view is created, since the preference key, the lookup and
 * every listener call use it.
 */
package ru.norrirel.compasswidget.ui.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.compass.widget.AppUtils;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.widgets.Compass;

public class CompassFragment extends Fragment {
    /**
     * The view returned by onCreateView; it is set back to null in onDestroyView.
     */
    public View localView = null;
    public ViewGroup viewContainer = null;
    /**
     * Stays -2 unless the code that creates the fragment sets it; it is used as is in keys and
     * lookups.
     */
    public int widgetId = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CompassFragment", "fragments CompassFragment onCreateView localView = " + localView + ", localViewIsCreated = " + false);
        // Creates the shared preferences only if no other code has done so yet. A failure, such as
        // a null context, is printed and leaves widgetPrefs null, so the block below is skipped.
        if(CompassService.widgetPrefs == null) {
            try {
                CompassService.widgetPrefs = getContext().getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (CompassService.widgetPrefs != null) {
            // The key works as a once-per-widget marker. For widget id 7 on the first view,
            // "widget_size_land_primary_text_dp_7" is missing, so 40 is stored and the settings
            // hint toast is shown; later calls find the key and do neither.
            if (!CompassService.widgetPrefs.contains("widget_size_land_primary_text_dp_" + widgetId)) {
                SharedPreferences.Editor prefsEditor = CompassService.widgetPrefs.edit();
                prefsEditor.putInt("widget_size_land_primary_text_dp_" + widgetId, 40);
                prefsEditor.apply();
                AppUtils.showToast(getContext().getApplicationContext(),getString(R.string.click_for_settings));
            }
        }

        Log.d("CompassFragment", "onCreateView localView addView");
        // Kept so onDestroyView can remove the view from the same container.
        this.viewContainer = container;

        Context applicationContext = getContext().getApplicationContext();
        int viewWidgetId = this.widgetId;
        String simpleName = Compass.class.getSimpleName();
        String tag = WidgetViewUtils.logTag;
        Log.d(tag, "addNewLocalView widgetID = " + viewWidgetId);
        View view;
        // Reusing the stored view keeps one View per widget id across fragment recreations.
        // Listeners are notified only for a newly inflated view, not for a reused one.
        if (WidgetViewUtils.findLocalViewById(viewWidgetId, CompassService.localViews) != null) {
            // Reuse the view already created for this widget
            Log.d(tag, "addNewLocalView getLocalViewByWidgetId != null return it. widgetID = " + viewWidgetId);
            view = WidgetViewUtils.findLocalViewById(viewWidgetId, CompassService.localViews);
        } else {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            CompassService.localViews.add(inflater.inflate(R.layout.widget_compass, container, false));
            view = CompassService.localViews.get(CompassService.localViews.size() - 1);
            if (CompassService.localViews.size() > 0 && WidgetViewUtils.findLocalViewById(viewWidgetId, CompassService.localViews) != null) {
                CompassService.localViews.remove(WidgetViewUtils.findLocalViewById(viewWidgetId, CompassService.localViews));
            }
            // The widget id and the simple name "Compass" are kept on the view as tags and are
            // also passed to each listener below.
            view.setTag(R.id.localview_widgetid, Integer.valueOf(viewWidgetId));
            view.setTag(R.id.localview_classname, simpleName);
            Context listenerContext = applicationContext.getApplicationContext();
            for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
                listener.onAddLocalView(listenerContext, view, viewWidgetId, simpleName);
            }
        }
        localView = view;
        // Runs for both reused and new views, after localView is set, so listeners receive the
        // view that is about to be returned; the remote view argument is null.
        CompassService.refreshWidgetIds(getContext().getApplicationContext());
        CompassService.notifyListenersRemoteView(getContext().getApplicationContext(), null, localView, widgetId);

        return localView;
    }

    @Override
    public void onDestroy() {
        Log.d("CompassFragment", "fragments CompassFragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("CompassFragment", "fragments CompassFragment onDestroyView has been called, localView = " + localView + ", viewContainer = " + viewContainer);
        // super.onDestroyView runs first, but the fragment is still attached at this point, so
        // getContext below still returns a context.
        if(localView != null && viewContainer != null) {
            Log.d("CompassFragment", "onDestroyView remove view viewContainer");
            viewContainer.removeView(localView);
            Context inContext = getContext().getApplicationContext();
            // Removal from the shared lists happens inside this loop, so it runs only when at
            // least one listener is registered, and the lookup is repeated for each listener.
            for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
                listener.onLocalWidgetRemoved(inContext, widgetId);
                if (CompassService.localViews != null && CompassService.localViews.size() > 0 ) {
                    View localViewToRemove = WidgetViewUtils.findLocalViewById(widgetId, CompassService.localViews);
                    if(localViewToRemove != null) {
                        CompassService.localViews.remove(localViewToRemove);
                        // The same view object may also sit in the category lists, so it is
                        // removed from each list that exists.
                        if(CompassService.altitudeViews != null)
                            CompassService.altitudeViews.remove(localViewToRemove);
                        if(CompassService.speedViews != null)
                            CompassService.speedViews.remove(localViewToRemove);
                        if(CompassService.directionViews != null)
                            CompassService.directionViews.remove(localViewToRemove);
                        if(CompassService.directionFullViews != null)
                            CompassService.directionFullViews.remove(localViewToRemove);
                        if(CompassService.directionDegreesViews != null)
                            CompassService.directionDegreesViews.remove(localViewToRemove);
                        if(CompassService.satelliteViews != null)
                            CompassService.satelliteViews.remove(localViewToRemove);
                    }
                }
            }
        }
        // Cleared so a later onCreateView starts without the old view or container; widgetId is
        // kept.
        localView = null;
        viewContainer = null;
    }
}
