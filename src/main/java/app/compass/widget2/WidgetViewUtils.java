/*
 * Helpers that write a change into a RemoteViews or, when that is null, straight into a local
 * View, so the same drawing code serves both. Each setter checks the RemoteViews first and only
 * then falls back to the local view, looked up by view id. Most of the local branches also require
 * MainActivity.isActive. Local views are tied to widget ids through the R.id.localview_widgetid
 * tag and kept in CompassService.localViews. updateWidgetById searches that list before it falls
 * back to an update broadcast.
 */
package app.compass.widget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.compass.widget.AppUtils;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public class WidgetViewUtils {

    public final static String logTag = WidgetViewUtils.class.getSimpleName();

    /**
     * Keeps list order; a null element would throw NullPointerException on unboxing.
     */
    public static int[] toIntArray(List<Integer> list)  {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e;
        return ret;
    }

    /**
     * Collects ids from every installed provider, not only this app's, so the result can include
     * other apps' widgets; with none it returns an empty array.
     */
    public static int[] getAllWidgetIds(Context context) {
        Log.d(logTag, "getAllWidgetIds start");

        // The manager is created lazily from the application context and stored in the static
        // field shared with CompassService, so later calls reuse it.
        if (CompassService.widgetManager == null){
            CompassService.widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        }

        List<AppWidgetProviderInfo> widgetList = CompassService.widgetManager.getInstalledProviders();
        ArrayList<Integer> array = new ArrayList<>();
        for (int i = 0; i < widgetList.size(); i++) {
            try {
                // The try wraps each provider separately, so one provider that throws is skipped
                // without losing the ids already gathered.
                int[] ids = CompassService.widgetManager.getAppWidgetIds(widgetList.get(i).provider);
                if (ids != null && ids.length > 0) {
                    for (int widgetId : ids) {
                        array.add(widgetId);
                    }
                }
            } catch(Exception e) {
            }
        }
        int[] allWidgetIDs = toIntArray(array);
        Log.d(logTag, "getAllWidgetIds => " + array.size());
        return allWidgetIDs;
    }

    /**
     * Returns the first view whose widget-id tag matches, or null for a null or empty list or when
     * nothing matches.
     */
    public static View findLocalViewById(int widgetId, List<View> views) {

        if (views == null || views.size() == 0) return null;

        for (View view : views) {
            Integer widgetID = getLocalWidgetId(view);
            // The Integer is unboxed here, so values are compared rather than object identity.
            if (widgetID != null && widgetID == widgetId) {
                return view;
            }
        }
        return null;
    }

    public static Integer getLocalWidgetId(View view) {
        if (view != null) {
            try {
                // A view with no tag gives null; a tag that is not an Integer throws
                // ClassCastException, which is caught, so null comes back.
                return (Integer)view.getTag(R.id.localview_widgetid);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes every view with a matching tag, not just the first, and does nothing for a null
     * list.
     */
    public static void removeLocalViewById(int widgetId, ArrayList<View> views) {
        Log.d(logTag, "removeLocalViewById widgetID = " + widgetId);
        if (views == null)
            return;
        Iterator<View> iterator = views.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (((Integer)view.getTag(R.id.localview_widgetid)) == widgetId) {
                // Removing through the iterator avoids the ConcurrentModificationException a
                // direct list removal would raise mid-loop.
                iterator.remove();
            }
        }
    }


    /**
     * On the RemoteViews path the view's setBackgroundColor method is named as a string and called
     * by setInt, so the target view type must have it.
     */
    public static void setBackgroundColorUniversal(Context context, int viewId, int color, RemoteViews views, View localView) {
        if (views != null)
            views.setInt(viewId, "setBackgroundColor", color);
        else if (localView != null) {
            ImageView imageView = localView.findViewById(viewId);
            if (imageView != null) {
                if (MainActivity.isActive) {
                    imageView.setBackgroundColor(color);
                }
            }
        }
    }

    public static void setColorFilterUniversal(Context context, int viewId, int color, RemoteViews views, View localView) {
        if (views != null)
            views.setInt(viewId, "setColorFilter", color);
        else if (localView != null) {
            ImageView imageView = localView.findViewById(viewId);
            if (imageView != null) {
                if (MainActivity.isActive) {
                    imageView.setColorFilter(color);
                }
            }
        }
    }

    public static void setImageBitmapUniversal(Context context, int viewId, Bitmap bitmap, RemoteViews views, View localView) {
        if (views != null)
            views.setImageViewBitmap(viewId, bitmap);
        else if (localView != null) {
            ImageView imageView = localView.findViewById(viewId);
            if (imageView != null && context != null) {
                try {
                    if (MainActivity.isActive) {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "setImageBitmapWidgetUniversal EXCEPTION => " + ex);
                    ex.printStackTrace();
                }
            }
        }

    }

    public static void setImageResourceUniversal(Context context, int viewId, int imageResource, RemoteViews views, View localView) {
        if (views != null)
            views.setImageViewResource(viewId, imageResource);
        else if (localView != null) {
            ImageView imageView = (ImageView)localView.findViewById(viewId);
            if (imageView != null && imageResource != 0) {
                if (MainActivity.isActive) {
                    imageView.setImageDrawable(context.getDrawable(imageResource));
                }
            }
        }
    }

    /**
     * On the RemoteViews path, one PendingIntent is shared by all the given ids.
     * FLAG_UPDATE_CURRENT makes a pending intent with the same requestCode take this intent's
     * extras.
     */
    public static void setOnClickStartActivityIntentUniversal(final Context context,
                                                              final int[] viewId,
                                                              final int requestCode,
                                                              final Intent intent,
                                                              RemoteViews views,
                                                              View localView) {
        if (views != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            for (int id : viewId) {
                views.setOnClickPendingIntent(id, pendingIntent);
            }
        } else if (localView != null) {
            for (int id : viewId) {

                // The id may name the local view itself, which findViewById would also match but
                // this checks first.
                View childView =  localView.getId() == id?localView: localView.findViewById(id);
                if (childView != null) {
                    childView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View p1) {
                            Log.d("UtilsWidgets", "setOnClickStartActivityIntentWidgetUniversal");
                            // NEW_TASK is added at click time so startActivity works when the
                            // context is not an Activity; this changes the caller's intent object.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    public static void setTextColorUniversal(Context context, int viewId, int color, RemoteViews views, View localView) {
        if (views != null)
            views.setInt(viewId, "setTextColor", color);
        else if (localView != null) {
            TextView TextView = localView.findViewById(viewId);
            if (TextView != null && context != null) {
                if (MainActivity.isActive) {
                    TextView.setTextColor(color);
                }
            }
        }
    }

    /**
     * For RemoteViews the size is scaled by screen width relative to 1024 px and applied in
     * pixels. Width 1080 with size 40 gives 40*1080/1024 = 42.19, cast to 42 px. The local path
     * passes size unscaled to setTextSize, which uses sp.
     */
    public static void setTextSizeUniversal(Context context, int viewId, int size, RemoteViews views, View localView) {
        if (views != null) {
            float scaledSize = size;
            // The width is cached in AppUtils after the first read. If reading fails it is set to
            // 1024, which makes the scale factor exactly 1.
            if (AppUtils.cachedScreenWidth == null){
                try {
                    AppUtils.cachedScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
                } catch (Exception e){
                    AppUtils.cachedScreenWidth = 1024;
                    e.printStackTrace();
                }
            }
            // Dividing by 1024f keeps the factor fractional instead of truncating it by integer
            // division.
            scaledSize *= (AppUtils.cachedScreenWidth/1024f);
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, (int)(scaledSize));
        }
        else if (localView != null) {
            TextView TextView = localView.findViewById(viewId);
            if (TextView != null)
                if (MainActivity.isActive) {
                    TextView.setTextSize(size);
                }
        }
    }

    public static void setTextUniversal(Context context, int id, String text, RemoteViews views, View localView) {
        if (views != null)
            views.setTextViewText(id, text);
        else if (localView != null) {
            TextView TextView = (TextView)localView.findViewById(id);
            if (TextView != null && context != null) {
                if (MainActivity.isActive) {
                    try {
                        TextView.setText(text);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Unlike most of the other setters, visibility on the local view is not gated on
     * MainActivity.isActive.
     */
    public static void setVisibilityUniversal(Context context, int viewId, int visibility, RemoteViews views, View localView) {
        if (views != null)
            views.setViewVisibility(viewId, visibility);
        else if (localView != null) {
            TextView TextView = (TextView)localView.findViewById(viewId);
            if (TextView != null && context != null) {
                TextView.setVisibility(visibility);
            }
        }
    }

    /**
     * A local view is refreshed through the listeners only if it carries a class-name tag.
     * Otherwise an APPWIDGET_UPDATE broadcast is sent to this app with the id, and a failure to
     * send is ignored.
     */
    public static void updateWidgetById(Context context, int widgetId) {
        Log.d(logTag, "updateWidgetById = " + widgetId);
        View localView = findLocalViewById(widgetId, CompassService.localViews);
        if (localView != null) {
            Log.d(logTag, "updateLocalWidgetById widgetID = " + widgetId);
            String className = (String)localView.getTag(R.id.localview_classname);
            if (className != null) {
                CompassService.notifyListenersRemoteView(context, null, localView, widgetId);
            }

        } else {
            Log.d(logTag, "updateRemoteWidgetById widgetID = " + widgetId);
            // The broadcast is limited to this package. The key "appWidgetId" is the value of
            // AppWidgetManager.EXTRA_APPWIDGET_ID and carries a single id.
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("appWidgetId", widgetId);
            intent.setPackage(context.getPackageName());
            try {
                context.sendBroadcast(intent);
            } catch (Exception ex){

            }
        }
    }

    /**
     * The update runs immediately and again 100 ms later. Posting through a main-looper Handler
     * means the second call runs on the UI thread whatever thread calls this.
     */
    public static void updateWidgetByIdDelayed(final Context context,  final int widgetId) {
        updateWidgetById(context, widgetId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWidgetById(context,  widgetId);
            }
        }, 100);
    }

}
