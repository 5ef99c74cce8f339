/*
 * Shadows both partiallyUpdateAppWidget overloads of AppWidgetManager. The array form forwards
 * each id to the single-id form, which reapplies the RemoteViews onto the view the shadow host
 * already holds, so only the actions in the update change it.
 */
package ru.norrirel.compasswidget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric 4.18.1 leaves partiallyUpdateAppWidget unshadowed, so the real method returns
 * early and a widget never shows a partial update. This shadow merges the views into the view
 * the host shows, as a launcher does.
 */
@Implements(AppWidgetManager.class)
public class ShadowPartialAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // Negative ids skip the lookup entirely. An id with no view is ignored without any error.
        View view = appWidgetId >= 0 ? getViewFor(appWidgetId) : null;
        if (view != null) {
            views.reapply(RuntimeEnvironment.getApplication(), view);
        }
    }
}
