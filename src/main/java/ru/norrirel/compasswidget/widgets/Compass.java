/*
 * Draws a compass home-screen widget in two forms, platform app widgets fed through RemoteViews
 * and AppWidgetManager ("remote") and in-app View copies ("local"), and keeps both turning with
 * the readings CompassService reports. resetWidgetIds reads each widget's stored style, compass
 * type and remote/local flag from the "widget_pref" file and sorts its id or View into static
 * per-style lists; the rotation methods then walk those lists and send turned arrow or dial
 * bitmaps by partial update. Broadcast callbacks build whole layouts on a worker thread through
 * updateRemoteWidget and updateWidgetAppearance, and registerListener adds the instance to
 * CompassService.listeners so the service can call the listener methods. All state is static and
 * shared with CompassService, so resetWidgetIds has to fill the per-style lists before the
 * rotation methods can reach any widget.
 */
package ru.norrirel.compasswidget.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.compass.widget.AppUtils;
import app.compass.widget.FeatureFlags;
import app.compass.widget2.CompassAnimationTask;
import app.compass.widget2.WidgetViewUtils;
import app.widget.resizable.ResizableWidgetHelper;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class Compass extends AppWidgetProvider implements CompassService.WidgetLifecycleListener {


    /**
     * Every id of this provider, remote ids first and then local ones, as resetWidgetIds builds
     * it; null means not built yet, and onServiceStopped sets it back to null.
     */
    public static List<Integer> allWidgetIds  = new ArrayList<>();
    /**
     * Ids whose stored flag contains "remote"; resetWidgetIds clears and refills this same list
     * object, and setTextVisibility and onAppStopped turn it into an array for one batched partial
     * update.
     */
    public static List<Integer> remoteWidgetIds  = new ArrayList<>();
    /**
     * Ids drawn as local Views. Unlike the per-style lists it is never replaced: onAddLocalView
     * and resetWidgetIds append to it and onLocalWidgetRemoved removes from it, so it outlives
     * each rebuild and supplies the local half of allWidgetIds.
     */
    public static List<Integer> localWidgetIds = new ArrayList<Integer>();
    /**
     * The local Views themselves, kept in step with localWidgetIds; each View carries its widget
     * id as an int tag under R.id.localview_widgetid, which onLocalWidgetRemoved reads to find it.
     */
    public static ArrayList<View> localViews = new ArrayList<View>();
    /**
     * Unturned stock arrow decoded from R.drawable.ic_arrow_contrast; resetWidgetIds and
     * onCompassChanged load it when null and onResetWidgetById reloads it. updateNormalWidgets
     * passes it with the angle to AppUtils.roundBitmap on every rotation, and
     * updateStaticArrowWidgets draws it as is.
     */
    public static Bitmap arrowBitmap;

    //normal compass - rotate only background style
    public static List<Integer> rotateBkgWidgetIds;
    /**
     * Stock-style widgets whose stored compass type is anything other than
     * "compass_type_rotate_arrow": updateStaticArrowWidgets gives them the unturned arrow, and
     * updateRotatedBkgWidgets redraws their dial image with the negated angle.
     */
    public static List<View> rotateBkgViews;

    //normal compass - rotate only arrow style
    public static List<Integer> rotateArrowWidgetIds;
    /**
     * Stock-style widgets of type "compass_type_rotate_arrow"; resetWidgetIds copies the remote
     * ids into staticArrowIds so updateNormalWidgets reaches them all with one partial update,
     * while the Views are set one by one.
     */
    public static List<View> rotateArrowViews;

    //rotated arrow and custom images
    public static Bitmap rotatedArrowBitmap;
    /**
     * User-chosen images loaded by AppUtils.loadSavedBitmap on each resetWidgetIds; while one is
     * null, updateCustomBitmaps still sends its partial update but sets no image in it.
     */
    public static Bitmap customArrowBitmap;
    public static Bitmap customBackgroundBitmap;
    /**
     * Custom-style widgets split the same way as the stock ones: rotate-arrow type into the arrow
     * lists, any other type into the background lists, each as remote ids or local Views.
     */
    public static List<Integer> customRotateArrowIds;
    public static List<View> customRotateArrowViews;
    public static List<Integer> customBackgroundWidgetIds;
    public static List<View> customBackgroundViews;

    //custom compass
    public static List<Integer> customWidgetIds;
    /**
     * Every custom-style widget whatever its compass type; resetWidgetIds uses these lists to draw
     * the unturned custom arrow on the ones that are not in customRotateArrowIds.
     */
    public static List<View> customLocalViews;

    //text compass
    public static List<Integer> textWidgetIds;
    /**
     * Widgets with either text style; updateRemoteWidget gives these the widget_compass_text
     * layout, and no rotation method reads these lists.
     */
    public static List<View> textLocalViews;

    //remote rotating arrow widget ids as array
    public static int[] staticArrowIds;
    /**
     * initialized stays null until updateRotatedBkgWidgets first runs and draws the static arrows;
     * onServiceStopped sets it back to null so that step repeats after a restart. staticArrowIds
     * is the int array copy of rotateArrowWidgetIds made at the end of each resetWidgetIds.
     */
    public static Boolean initialized;

    /**
     * Three states: onEnabled sets null, a resetWidgetIds pass that meets a custom style sets
     * true, and the end of a pass sets false only if it is still null.
     */
    public static Boolean hasCustomWidgets;

    /**
     * Cached "smooth_compass_update" value from the default preferences, "smooth" when unset;
     * loaded lazily by onCompassChanged and onRotationChanged, it sets the animation delay and the
     * rotation throttle.
     */
    public static String smoothMode;
    /**
     * Time of the last rotation onRotationChanged let through; it moves only when a rotation is
     * accepted.
     */
    public static long lastUpdateTime = 0L;
    /**
     * Set true after the matching blanking pass in refreshStaleWidgets; only onCompassChanged with
     * GPS updates on sets them false again, and onRotationChanged never touches them.
     */
    public static boolean primaryTextCleared = false;
    public static boolean arrowRemoved = false;


    /**
     * Returns the stored dial style for one widget, "ic_compass_bg_dark_low_contrast" when none is
     * saved. With rotate true, any name containing "contrast" gets "_rot" appended, so the default
     * becomes "ic_compass_bg_dark_low_contrast_rot" and the drawable lookup in
     * updateRotatedBkgWidgets resolves a separate resource; a name without "contrast" comes back
     * unchanged, and with rotate false the stored name is returned as is.
     */
    public static String getStyleName(SharedPreferences widgetPreferences, int appWidgetId, boolean rotate) {
        String style = widgetPreferences.getString("widget_style_name_" + appWidgetId, "ic_compass_bg_dark_low_contrast");
        //use the rotatable variant of contrast styles
        if(rotate && style.contains("contrast")) {
            style = style + "_rot";
        }

        return style;
    }

    /**
     * Rotates the custom arrow by rotation, or the custom background by -rotation as the stock
     * dial turns, on remote and local widgets. A
     * failing remote widget is logged and the loop goes on. A null bitmap sends a partial update
     * with no changes.
     */
    public static void updateCustomBitmaps(final Context context, final float rotation) {

        // update custom rotate arrow widgets
        if (customRotateArrowIds != null && customRotateArrowIds.size() > 0) {
            for (final int widgetId : customRotateArrowIds) {
                // A new RemoteViews for each widget, so each partial update carries only that
                // widget's image action.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

                if (customArrowBitmap != null) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, AppUtils.roundBitmap(customArrowBitmap, rotation), views, null);
                }

                try {
                    CompassService.widgetManager.partiallyUpdateAppWidget(widgetId, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // update custom background widgets
        if (customBackgroundWidgetIds != null && customBackgroundWidgetIds.size() > 0) {
            for (final int widgetId : customBackgroundWidgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

                if (customBackgroundBitmap != null) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, AppUtils.roundBitmap(customBackgroundBitmap, -rotation), views, null);
                }
                try {
                    CompassService.widgetManager.partiallyUpdateAppWidget(widgetId, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // update custom rotate arrow widgets with local views
        if (customRotateArrowViews != null && customRotateArrowViews.size() > 0) {

            for (final View localView : customRotateArrowViews) {
                // Local Views get the image directly, with null passed for the RemoteViews
                // argument, so no AppWidgetManager call is made for them.
                if (customArrowBitmap != null) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, AppUtils.roundBitmap(customArrowBitmap, rotation), null, localView);
                }
            }
        }

        // update custom background widgets with local views
        if (customBackgroundViews != null && customBackgroundViews.size() > 0) {

            for (final View localView : customBackgroundViews) {
                if (customBackgroundBitmap != null) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, AppUtils.roundBitmap(customBackgroundBitmap, -rotation), null, localView);
                }
            }
        }
    }


    /**
     * Turns the stock dial of every rotate-background widget by the negated angle, remote and
     * local. For each widget the style is looked up with rotate true, its drawable resolved by
     * name with AppUtils.getDrawableId, decoded with drawableToBitmap and passed with -rotation to
     * AppUtils.roundBitmap; rotation 45 sends -45. Each widget has its own try, so a bad style
     * only skips that widget, and the outer catch logs anything else at debug level.
     */
    public static void updateRotatedBkgWidgets(final Context context, final float rotation) {
        try {
            // On the first call since start or since onServiceStopped, the unturned arrow is drawn
            // on these widgets before any dial is turned.
            if(initialized == null) {
                updateStaticArrowWidgets(context);
                initialized = true;
            }
            // This one RemoteViews is reused for every remote widget in the loop, so its action
            // list grows by one compass_background image per widget; each update applies them in
            // order and the last one, the widget's own image, is what stays shown.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

            // Opens the shared "widget_pref" file in case the service has not set
            // CompassService.widgetPrefs yet; every style key below is read from it.
            if (CompassService.widgetPrefs == null) {
                CompassService.widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            }

            // update normal rotating background widgets
            if (rotateBkgWidgetIds != null && rotateBkgWidgetIds.size() > 0) {

                for (final int widgetId : rotateBkgWidgetIds) {
                    String st = getStyleName(CompassService.widgetPrefs, widgetId, true);

                    try {
                        WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, AppUtils.roundBitmap(AppUtils.drawableToBitmap(context.getResources().getDrawable(AppUtils.getDrawableId(context, st))), -rotation), views, null);
                        CompassService.widgetManager.partiallyUpdateAppWidget(widgetId, views);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // update normal rotating background widgets with local views
            if (rotateBkgViews != null && rotateBkgViews.size() > 0) {
                for (final View localView : rotateBkgViews) {
                    // rotateBkgViews holds only Views, so the widget id is read back from the View
                    // itself to look up its style.
                    int widgetId = WidgetViewUtils.getLocalWidgetId(localView);
                    String st = getStyleName(CompassService.widgetPrefs, widgetId, true);

                    try {
                        WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, AppUtils.roundBitmap(AppUtils.drawableToBitmap(context.getResources().getDrawable(AppUtils.getDrawableId(context, st))), -rotation), null, localView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("CompassWidget", "updateCompassNormalRotatedBkgWidget exception = " + e);
        }
    }


    /**
     * Turns the stock arrow for every rotate-arrow widget. The turned bitmap is computed once per
     * call from arrowBitmap and kept in rotatedArrowBitmap, then sent to all remote ids at once
     * through the staticArrowIds array and set on each local View; per-widget arrow colour comes
     * from the colour filter updateWidgetAppearance sets, not from this image. A failure in the
     * remote part is caught and logged, and the local loop still runs.
     */
    public static void updateNormalWidgets(final Context context, final float rotation) {

        //get arrow bitmap and rotate it
        rotatedArrowBitmap = AppUtils.roundBitmap(arrowBitmap, rotation);

        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

            if (CompassService.widgetPrefs == null) {
                CompassService.widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            }

            WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, rotatedArrowBitmap, views, null);

            try {
                // staticArrowIds is refreshed at the end of resetWidgetIds, so a rotate-arrow
                // widget is reached here only after a reset has listed it.
                CompassService.widgetManager.partiallyUpdateAppWidget(staticArrowIds, views);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Log.d("CompassWidget", "updateCompassNormalWidget exception = " + e);
        }

        // update normal rotating arrow widgets with local views
        if (rotateArrowViews != null && rotateArrowViews.size() > 0) {
            for (final View localView : rotateArrowViews) {
                WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, rotatedArrowBitmap, null, localView);
            }
        }
    }

    /**
     * Draws the unturned arrowBitmap on every rotate-background widget, since these keep the arrow
     * still and turn the dial instead. It runs after every resetWidgetIds and, through the
     * initialized flag, once before updateRotatedBkgWidgets first turns a dial.
     */
    public static void updateStaticArrowWidgets(final Context context) {
        Log.d("CompassWidget", "updateCompassWidgetWithStaticArrow START");
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

            if (CompassService.widgetPrefs == null) {
                CompassService.widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            }

            if (rotateBkgWidgetIds != null && rotateBkgWidgetIds.size() > 0) {
                for (final int widgetId : rotateBkgWidgetIds) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, arrowBitmap, views, null);

                    try {
                        CompassService.widgetManager.partiallyUpdateAppWidget(widgetId, views);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("CompassWidget", "updateCompassWidgetWithStaticArrow exception = " + e);
        }

        // update normal rotating background widgets with local views
        if (rotateBkgViews != null && rotateBkgViews.size() > 0) {
            for (final View localView : rotateBkgViews) {
                Log.d("CompassWidget", "updateCompassWidgetWithStaticArrow LOCAL VIEW");
                WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, arrowBitmap, null, localView);
            }
        }

        Log.d("CompassWidget", "updateCompassWidgetWithStaticArrow DONE");
    }

    /**
     * Resets every widget, not only appWidgetId, which is only logged. Everything is drawn again
     * at rotation 0, with arrowBitmap loaded anew.
     */
    @Override
    public void onResetWidgetById(Context context, int appWidgetId) {
        Log.d("CompassWidget", "onResetWidgetById widgetID = "+appWidgetId);
        // reset all compass images
        Log.d("CompassWidget", "resetAllCompassBitmaps");
        arrowBitmap = AppUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_arrow_contrast));
        // Cleared here; updateNormalWidgets sets it again right below from the reloaded arrow.
        rotatedArrowBitmap = null;
        // Angle 0 everywhere, in this order: stock arrows first, then custom images, and
        // updateRotatedBkgWidgets last, which on its first call since start also draws the static
        // arrows.
        updateNormalWidgets(context, 0);
        updateCustomBitmaps(context, 0);
        updateRotatedBkgWidgets(context, 0);
        Log.d("CompassWidget", "onResetWidgetById widgetID = "+appWidgetId+" DONE");
    }

    @Override
    public void onWidgetIdRemoved(int appWidgetId) {
    }

    //speed and altitude values; this provider's text comes from CompassService.updateWidgetViews
    @Override
    public void onValueUpdate(int value) {
    }

    /**
     * Forgets one local widget: every View in localViews whose tag equals widgetId is dropped from
     * localViews and from the text, custom and rotation View lists, and the id is dropped from
     * localWidgetIds and allWidgetIds. Nothing happens for ids not in localWidgetIds, and no
     * widget is redrawn.
     */
    @Override
    public void onLocalWidgetRemoved(Context context, int widgetId) {
        if(localWidgetIds.contains(widgetId)) {

            //iterate over a copy since matching views are removed from the list
            for(View localView : new ArrayList<>(localViews)) {
                // Every local View must carry an int tag under R.id.localview_widgetid; the cast
                // unboxes it, so a View without one stops the method with an exception.
                if(((int) localView.getTag(R.id.localview_widgetid)) == widgetId) {
                    localViews.remove(localView);

                    if(localWidgetIds != null) {
                        if (localWidgetIds.indexOf(widgetId) >= 0) {
                            // The position is looked up first because remove with an int argument
                            // picks the remove(int index) overload; list [12, 40] with id 40 gives
                            // indexOf 1, so the second entry is removed.
                            localWidgetIds.remove(localWidgetIds.indexOf(widgetId));
                        }
                    }

                    if(allWidgetIds != null) {
                        if (allWidgetIds.indexOf(widgetId) >= 0) {
                            allWidgetIds.remove(allWidgetIds.indexOf(widgetId));
                        }
                    }
                    // These lists are set, since an id reaches localWidgetIds only through
                    // onAddLocalView, which calls resetWidgetIds right after adding it, or inside
                    // a resetWidgetIds rebuild; removing a View a list does not hold changes
                    // nothing.
                    textLocalViews.remove(localView);
                    customRotateArrowViews.remove(localView);
                    customBackgroundViews.remove(localView);
                    rotateArrowViews.remove(localView);
                    rotateBkgViews.remove(localView);
                }
            }
        }
    }

    /**
     * Posts a check on the main thread that blanks widgets when fixes stop. Example: a last fix 3
     * s ago, once the service has shown its timeout, shows "---"; 12 s ago removes the arrow
     * instead. The two ranges are
     * exclusive, so past 10 s only the arrow branch runs. Each branch runs once per stale period,
     * and the flags are re-armed in onCompassChanged.
     */
    @Override
    public void refreshStaleWidgets(final Context context) {
        // The check runs later on the main thread, so the times and flags are read when it runs,
        // not when refreshStaleWidgets was called.
        Runnable widgetUpdaterRunnable = new Runnable() {
            public void run() {
                // No fix for 10 seconds: the arrow is removed.
                // No fix for 2 seconds, once the service has shown its timeout: the primary text
                // shows "---".
                if (System.currentTimeMillis() - CompassService.lastFixTime > 10000) {
                    if (!arrowRemoved) {
                        final Context appContext = context.getApplicationContext();
                        final AppWidgetManager manager = CompassService.widgetManager;
                        // With no ids known, the lists are rebuilt and the Runnable returns
                        // without blanking; arrowRemoved stays false, so the arrow is removed on a
                        // later check once ids exist.
                        if (allWidgetIds == null || allWidgetIds.size() <= 0) {
                            resetWidgetIds(appContext, true);

                            Log.d("CompassWidget", "updateCompassWithNoArrow allCompassWidgetsIds = " + (allWidgetIds == null ? "null" : allWidgetIds.size()));
                            return;
                        }
                        if (allWidgetIds != null && allWidgetIds.size() > 0) {
                            // The try wraps the whole remote loop, so an exception ends that loop;
                            // the local Views are still blanked and the flag is still set.
                            try {
                                for (int widgetId : allWidgetIds) {
                                    // A new RemoteViews per widget, each holding only the null
                                    // image for compass_icon.
                                    RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.widget_compass);

                                    // no arrow
                                    WidgetViewUtils.setImageBitmapUniversal(appContext, R.id.compass_icon, null, views, null);

                                    // A partial update, so the widget keeps its layout, background,
                                    // texts and click action.
                                    manager.partiallyUpdateAppWidget(widgetId, views);
                                }
                            } catch (Exception e) {
                                // ignored
                            }

                            // no arrow for local views
                            for (View localView : localViews) {
                                WidgetViewUtils.setImageBitmapUniversal(appContext, R.id.compass_icon, null, null, localView);
                            }
                            arrowRemoved = true;
                        }
                    }
                } else if (System.currentTimeMillis() - CompassService.lastFixTime > 2000) {
                    // With fixTimeoutShown still false, a last location 5 s old changes nothing on
                    // this pass, and primaryTextCleared stays false.
                    if (CompassService.fixTimeoutShown) {
                        if(!primaryTextCleared) {
                            final Context appContext = context.getApplicationContext();
                            final AppWidgetManager manager = CompassService.widgetManager;
                            if (allWidgetIds == null || allWidgetIds.size() <= 0) {
                                resetWidgetIds(appContext, true);
                                return;
                            }
                            if (allWidgetIds != null && allWidgetIds.size() > 0) {
                                try {
                                    for (int widgetId : allWidgetIds) {
                                        RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.widget_compass);

                                        // clear text
                                        WidgetViewUtils.setTextUniversal(appContext, R.id.primary_text, "---", views, null);
                                        manager.partiallyUpdateAppWidget(widgetId, views);
                                    }
                                } catch (Exception e) {
                                    // ignored
                                }

                                // clear text for local views
                                for (View localView : localViews) {
                                    WidgetViewUtils.setTextUniversal(appContext, R.id.primary_text, "---", null, localView);
                                }
                                primaryTextCleared = true;
                            }
                        }
                    }
                }
            }
        };

        //call this from UI thread!
        if(CompassService.mainHandler == null) {
            // The handler is created once on the main looper and kept in CompassService, so later
            // calls post to the same queue.
            CompassService.mainHandler = new Handler(Looper.getMainLooper());
        }
        CompassService.mainHandler.post(widgetUpdaterRunnable);
    }


    /**
     * Restyles a remote or local view only when widgetId is in allWidgetIds, so other ids, and
     * every id while the list is null, are ignored.
     */
    @Override
    public void onWidgetViewUpdated(Context context, RemoteViews views, View localView, int widgetId) {
        if (allWidgetIds != null && allWidgetIds.contains(widgetId)) {
            updateWidgetAppearance(context, widgetId, views, localView);
        }
    }


    /**
     * GPS-mode rotation: when CompassService.useGpsUpdates is set and both locations exist, it
     * picks a frame delay from smoothMode and the turn size, cancels whatever is queued on
     * CompassService.compassHandler and posts one CompassAnimationTask. In GPS mode the stale
     * flags are cleared on every call, even when fewer than two locations arrive. In sensor mode
     * nothing is done here; onRotationChanged handles that path.
     */
    @Override
    public void onCompassChanged(Context context, Location previousLocation, Location currentLocation, float rotation, float lastRotation, float currentRotation) {

        if (CompassService.useGpsUpdates) {
            // The first location has no previous one, so nothing is animated until the second
            // arrives.
            if (currentLocation != null && previousLocation != null) {

                if (arrowBitmap == null) {
                    arrowBitmap = AppUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_arrow_contrast));
                }

                // Arrow rotation is animated on the service's handler
                final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

                // Read from the default preferences while unset; a settings change sets it back to null.
                if (smoothMode == null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (prefs != null) {
                        smoothMode = prefs.getString("smooth_compass_update", "smooth");
                    }
                }

                // True only for exactly zero, positive or negative; a NaN rotation fails both
                // comparisons and goes to the else branch.
                if (rotation >= 0 && rotation <= 0) {
                    // nothing to animate

                } else {
                    final int delay;
                    // A turn from 0 to 3 uses super_smooth 30, smooth 120, non_smooth 600;
                    // anything else, including every negative rotation, uses 30, 60 and 300, and
                    // an unknown mode gives 60 in both tables. Example: smooth with rotation 2
                    // waits 120, with rotation 45 or -2 waits 60.
                    if(rotation >= 0 && rotation <=  3) {
                        delay = switch (smoothMode) {
                            case "super_smooth" -> 30;
                            case "smooth" -> 120;
                            case "non_smooth" -> 600;
                            default -> 60;
                        };
                    } else {
                        delay = switch (smoothMode) {
                            case "super_smooth" -> 30;
                            case "smooth" -> 60;
                            case "non_smooth" -> 300;
                            default -> 60;
                        };
                    }

                    if ((CompassService.premiumTimeValue > 10000000L) && !CompassService.premiumLocked) { }
                    // removeCallbacksAndMessages with null drops every pending item on that
                    // handler, so an earlier queued animation does not run after the new one is
                    // posted.
                    if (CompassService.compassHandler != null) {
                        // remove old animated runnables in service's handler
                        CompassService.compassHandler.removeCallbacksAndMessages(null);

                        // The task receives this listener, the interpolator, currentRotation and
                        // lastRotation, the context and the chosen delay.
                        CompassService.compassHandler.post(new CompassAnimationTask(this, interpolator, currentRotation, lastRotation, context, delay));
                    }
                }
            }

            // Re-arming both flags lets refreshStaleWidgets blank the widgets again the next time
            // location updates stop.
            if (arrowRemoved) {
                arrowRemoved = false;
            }

            if (primaryTextCleared) {
                primaryTextCleared = false;
            }
        }
    }

    /**
     * The per-style lists and custom images are rebuilt from the stored choices, then only remote
     * widgets of this provider are redrawn; local views are not included.
     */
    @Override
    public void onAppStarted(Context context) {

        // widgetManager is shared with the service and created here if the service has not set it.
        if(CompassService.widgetManager == null) {
            CompassService.widgetManager = AppWidgetManager.getInstance(context);
        }
        resetWidgetIds(context, true);

        int[] appWidgetIds = CompassService.widgetManager.getAppWidgetIds(new ComponentName(context, Compass.class));

        for (int i : appWidgetIds) {
            WidgetViewUtils.updateWidgetById(context, i);
        }
    }

    @Override
    public void onServiceStarted(Context context) {
        Log.d("CompassWidget", "onServiceStarted");
        if (CompassService.motionState == 0) {
            initServiceState();
        }
    }

    /**
     * Clearing allWidgetIds makes the next resetWidgetIds rebuild even when not forced, makes
     * refreshStaleWidgets rebuild and return, and makes onReceive treat any single updated id as
     * new; clearing initialized makes the next updateRotatedBkgWidgets redraw the static arrows
     * first. Other lists and the local Views are kept.
     */
    @Override
    public void onServiceStopped(Context context) {
        allWidgetIds = null;
        initialized = null;
    }

    public final void initServiceState() {
    }

    /**
     * Takes over an in-app View for a widget id when className equals this class's simple name,
     * ignoring case. The id is stored as "local", an earlier View for the same id is dropped, the
     * new View is styled with updateWidgetAppearance, and the lists are rebuilt so the View lands
     * in its style list.
     */
    @Override
    public void onAddLocalView(Context context, View localView, int appWidgetId, String className) {
        Log.d("CompassWidget", "onAddLocalView widgetID = "+appWidgetId+", className = "+className);
        if (className.equalsIgnoreCase(Compass.class.getSimpleName())) {
            // The service may not have set widgetPrefs yet.
            if (CompassService.widgetPrefs == null) {
                CompassService.widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            }
            try {
                // The flag is written only when it differs; apply changes the in-memory value at
                // once and writes to disk later, so the resetWidgetIds call below already reads
                // "local".
                String remoteOrLocal = CompassService.widgetPrefs.getString("widget_remote_or_local_" + appWidgetId, "remote");
                if (!remoteOrLocal.equals("local")) {
                    SharedPreferences.Editor editor = CompassService.widgetPrefs.edit();
                    editor.putString("widget_remote_or_local_" + appWidgetId, "local");
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //clear previous local view by widget id
            Log.d(WidgetViewUtils.logTag, "removeLocalViewAndWidgetIdById widgetID = "+appWidgetId);
            // An id seen again is removed from localWidgetIds and handed with localViews to
            // WidgetViewUtils.removeLocalViewById before the new View is appended, so the id
            // appears once in localWidgetIds.
            if(localWidgetIds != null) {
                if(localWidgetIds.contains(appWidgetId)) {
                    //remove old widget ids
                    try {
                        localWidgetIds.remove(localWidgetIds.indexOf(appWidgetId));
                        WidgetViewUtils.removeLocalViewById(appWidgetId, localViews);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }

            // The View and id are added before resetWidgetIds runs, since that method finds Views
            // by id in localViews when it fills the per-style lists.
            localViews.add(localView);
            localWidgetIds.add(appWidgetId);

            updateWidgetAppearance(context, appWidgetId, null, localView);
            resetWidgetIds(context, true);

            Log.d("CompassWidget", "onAddLocalView DONE widgetID = "+appWidgetId+", className = "+className+", localViews size = "+localViews.size()+", localWidgetsIds = "+localWidgetIds.size());
        }
    }

    public static boolean listenerAdded = false;
    /**
     * Adds this instance to CompassService.listeners at most once per process, guarded by the
     * static listenerAdded flag; the flag is set before the add, and once set every later call
     * returns at once, whichever instance makes it. onEnabled and updateRemoteWidget both call it.
     */
    public void registerListener() {
        if(!listenerAdded) {
            listenerAdded = true;
        }
        else {
            //listener is already added
            return;
        }

        new CompassService();
        // listeners is created here when the service has not made it yet.
        if(CompassService.listeners == null) {
            CompassService.listeners = new ArrayList<>();
        }
        CompassService.listeners.add(this);

        Log.d(CompassService.TAG, "Callback added listener = "+this+", listeners = "+(CompassService.listeners == null ? "null" : CompassService.listeners.size()));

        Log.d("CompassWidget", "Callback initListener");
    }

    /**
     * Option changes, such as a new widget size, redraw that one widget through relayoutWidget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        Log.d("CompassWidget", "onAppWidgetOptionsChanged: "+appWidgetId);

        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        relayoutWidget(context, appWidgetManager, prefs, appWidgetId);
    }

    /**
     * Forgets the deleted widgets: every preference key ending in an underscore plus a deleted id
     * is removed, then matching picture files. Example: deleting id 7 removes
     * "widget_style_name_7" and "widget_color_alpha_7" but keeps "widget_style_name_17", which
     * ends in "17" and not "_7". The in-memory id lists are not changed here.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Log.d("CompassWidget", "onDeleted "+Arrays.toString(appWidgetIds));

        // Clean deleted appWidgetIds data from the prefs
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // The editor only collects removals and getAll returns the values as they were, so
        // removing inside the loop does not disturb the iteration; all removals take effect
        // together at apply.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            for (int appWidgetId : appWidgetIds) {
                if (entry.getKey().endsWith("_" + appWidgetId)) {
                    e.remove(entry.getKey());
                }
            }
        }
        e.apply();

        // delete saved pictures of the deleted widgets
        for (int id : appWidgetIds) {
            // The directory is looked up again for each deleted id; getDir also creates it when it
            // is missing.
            File dir = new ContextWrapper(context).getDir("pics", Context.MODE_PRIVATE);
            try {
                // listFiles returns null when the directory cannot be listed; the outer catch then
                // prints the error and the loop moves to the next id.
                for (File f : dir.listFiles()) {
                    if (!f.isDirectory()) {
                        try {
                            // Id 7 matches "arrow_7.png" but not "arrow_17.png".
                            if (f.getName().contains("_" + id + ".png")) {
                                f.delete();
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("CompassWidget", "onDisabled");
    }

    /**
     * Runs when the first widget of this provider is placed: it starts the compass service, clears
     * hasCustomWidgets so the next scan recomputes it, relayouts each existing widget, rebuilds
     * the lists and registers this instance with the service.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("CompassWidget", "onEnabled");

        AppUtils.startCompassService(context);

        //reset found custom widgets
        hasCustomWidgets = null;
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Built from the package name and the runtime class, so it names this provider.
        ComponentName widget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] all = appWidgetManager.getAppWidgetIds(widget);

        for (int id : all) {
            relayoutWidget(context, appWidgetManager, prefs, id);
        }

        Log.d("CompassWidget", "onEnabled ids = "+all.length);
        Log.d("CompassWidget", "resetThisWidgetIds");
        resetWidgetIds(context, true);
        registerListener();
    }

    /**
     * super.onReceive first routes the standard widget actions to onUpdate, onDeleted, onEnabled
     * and the other callbacks. For APPWIDGET_UPDATE this method then draws one id from
     * EXTRA_APPWIDGET_ID, or else each id of an int array in EXTRA_APPWIDGET_IDS, or else every
     * remote widget of this provider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Log.d("CompassWidget", "onReceive: "+intent);

        ComponentName widget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] all = appWidgetManager.getAppWidgetIds(widget);

        if (intent.getAction() != null && intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            Bundle extras = intent.getExtras();

            int[] specificAppWidgetIds = null;
            // Starts at 0, which is AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without
            // extras goes to the all-widgets branch.
            int appWidgetId = 0;
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                try {
                    // The extra is fetched untyped and its runtime class name compared with that
                    // of int[] before getIntArray, so a value of another type leaves
                    // specificAppWidgetIds null.
                    Object ids = extras.get(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    String st;
                    if(ids == null) {
                        st = "null";
                    }
                    else st = ids.getClass().getName();

                    if(st.equals("[I")) {
                        specificAppWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    }
                }
                catch (Exception e) {
                    //type exception
                }
            }
            Log.d("CompassWidget", "onReceive intent HAS extras => "+extras+", idsToUpdate = "+specificAppWidgetIds+", idToUpdate = "+appWidgetId);

            SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            // A single id wins over an id array when an intent carries both.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.d("CompassWidget", "onReceive UPDATE ONE PARTICULAR WIDGET => "+appWidgetId);
                //check if it's a new compass widget
                if(allWidgetIds == null || !allWidgetIds.contains(appWidgetId)) {
                    Log.d("CompassWidget", "onReceive NEW WIDGET IS PUT TO HOMESCREEN => RESET");
                    //reset everything
                    Log.d("CompassWidget", "resetThisWidgetIds");
                    resetWidgetIds(context, true);
                    CompassService.refreshWidgetIds(context);
                }
                updateRemoteWidget(context, appWidgetManager, prefs, appWidgetId);
            }
            else if(specificAppWidgetIds != null) {
                for(int widgetId : specificAppWidgetIds) {
                    Log.d("CompassWidget", "onReceive UPDATE SEVERAL PARTICULAR WIDGETS => "+widgetId);
                    updateRemoteWidget(context, appWidgetManager, prefs, widgetId);
                }
            }
            else {
                // all holds only platform widget ids of this provider, so local Views are not
                // redrawn here.
                for (int id : all) {
                    Log.d("CompassWidget", "onReceive UPDATE ALL => "+id);
                    updateRemoteWidget(context, appWidgetManager, prefs, id);
                }
            }
        }
    }

    /**
     * Each id is drawn in full on its own worker thread by updateRemoteWidget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("CompassWidget", "onUpdate "+Arrays.toString(appWidgetIds));

        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        for (int widgetId : appWidgetIds) {
            updateRemoteWidget(context, appWidgetManager, prefs, widgetId);
        }
    }

    /**
     * Sets one visibility on the given text view in every remote widget, with one batched partial
     * update, and in every local View; with no widgetManager yet, only the local Views change.
     */
    public final void setTextVisibility(Context context, int textId, int visibility) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);
        WidgetViewUtils.setVisibilityUniversal(context, textId, visibility, views, null);

        if(CompassService.widgetManager != null) {
            CompassService.widgetManager.partiallyUpdateAppWidget(WidgetViewUtils.toIntArray(remoteWidgetIds), views);
        }
        for (View localView : localViews) {
            WidgetViewUtils.setVisibilityUniversal(context, textId, visibility, null, localView);
        }
    }

    /**
     * Shows the play-button image in the arrow slot and hides both texts on every remote and local
     * widget. Remote ids come from remoteWidgetIds, so only widgets listed by the last
     * resetWidgetIds are reached.
     */
    @Override
    public void onAppStopped(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);
        WidgetViewUtils.setImageResourceUniversal(context, R.id.compass_icon, R.drawable.ic_play_button, views, null);
        if(CompassService.widgetManager != null) {
            CompassService.widgetManager.partiallyUpdateAppWidget(WidgetViewUtils.toIntArray(remoteWidgetIds), views);
        }
        for (View localView : localViews) {
            WidgetViewUtils.setImageResourceUniversal(context, R.id.compass_icon, R.drawable.ic_play_button, null, localView);
        }

        setTextVisibility(context, R.id.primary_text, View.GONE);
        setTextVisibility(context, R.id.secondary_text, View.GONE);
    }

    /**
     * Sensor-mode rotation. Each call cancels whatever is queued on CompassService.compassHandler
     * and posts one job, so a burst of readings leaves only the newest angle pending. The job
     * redraws arrow, custom and dial widgets only when GPS updates are off and more than the
     * throttle interval has passed: 30 ms for super_smooth, 300 for non_smooth, 60 otherwise,
     * smooth included. Example: non_smooth with the last accepted reading 200 ms ago drops this
     * one. With no compassHandler the reading is ignored.
     */
    @Override
    public void onRotationChanged(final Context context, final float rotation) {
        if(CompassService.compassHandler != null) {
            //use service's handler here
            CompassService.compassHandler.removeCallbacksAndMessages(null);
            CompassService.compassHandler.post(new Runnable() {
                @Override
                public void run() {
                    int defWait = 60;
                    if (smoothMode == null) {
                        smoothMode = PreferenceManager.getDefaultSharedPreferences(context).getString("smooth_compass_update", "smooth");
                    }
                    if (smoothMode != null) {
                        switch (smoothMode) {
                            case "super_smooth" -> defWait = 30;
                            case "non_smooth" -> defWait = 300;
                        }
                    }

                    if (!CompassService.useGpsUpdates) {
                        if(System.currentTimeMillis() - lastUpdateTime > defWait) { //throttle updates
                            lastUpdateTime = System.currentTimeMillis();
                            //rotate arrow
                            updateNormalWidgets(context, rotation);
                            updateCustomBitmaps(context, rotation);
                            updateRotatedBkgWidgets(context, rotation);
                        }
                    }
                }
            });
        }
    }


    /**
     * Draws one widget in full: it registers the listener, then on a new thread picks the layout,
     * lets updateWidgetAppearance fill it from the stored settings and sends it with
     * updateAppWidget, which replaces everything earlier partial updates had set. The turned arrow
     * and dial arrive later from the rotation methods.
     */
    public void updateRemoteWidget(final Context context, final AppWidgetManager appWidgetManager, final SharedPreferences prefs, final int appWidgetId) {

        registerListener();

        // The thread is started and the method returns at once; prefs and context are read on that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("CompassWidget");
                Log.d("CompassWidget", "updateRemoteWidget widgetID = "+appWidgetId);

                // Stock and custom styles keep widget_compass; either text style, matched by
                // resource base name ignoring case, switches to widget_compass_text.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

                //text styles use their own layout
                if(prefs.getString("widget_style_name_"+appWidgetId, "ic_compass_bg_dark_low_contrast").equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text_full))) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_compass_text);
                }
                else if(prefs.getString("widget_style_name_"+appWidgetId, "ic_compass_bg_dark_low_contrast").equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text))) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_compass_text);
                }

                updateWidgetAppearance(context, appWidgetId, views, null);

                try {
                    // A failing full update is only printed; no retry is made.
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Rebuilds every per-style list when forced or when allWidgetIds is null, then always redraws
     * static arrows and custom images. Remote ids come first, then local ids: remote {3, 5} and
     * local {9} give [3, 5, 9]. The per-style lists and remoteWidgetIds are built anew, but
     * localWidgetIds and localViews are kept and only appended to.
     */
    public final void resetWidgetIds(Context context, boolean forceDynamic) {
        // Rebuild when forced or when nothing is built yet; an unforced call with the lists in
        // place only does the image work after this block.
        if(forceDynamic || allWidgetIds == null) {
            //collect remote widget ids together with local view ids
            ComponentName widget = new ComponentName(context, Compass.class);

            if (CompassService.widgetManager == null) {
                CompassService.widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            }
            int[] remoteIds = CompassService.widgetManager.getAppWidgetIds(widget);
            int[] localIds = WidgetViewUtils.toIntArray(localWidgetIds);
            int[] appWidgetIds = new int[remoteIds.length + localIds.length];
            System.arraycopy(remoteIds, 0, appWidgetIds, 0, remoteIds.length);
            System.arraycopy(localIds, 0, appWidgetIds, remoteIds.length, localIds.length);
            Log.d(WidgetViewUtils.logTag, "getAllWidgetWithLocalViewsIds => "+appWidgetIds.length);

            Log.d("CompassWidget", "updateCompassIds appWidgetIds size = "+appWidgetIds.length+", localWidgetsIds size = "+(localWidgetIds == null ? 0 : localWidgetIds.size()));

            if(CompassService.widgetPrefs == null) {
                CompassService.widgetPrefs = context.getApplicationContext().getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            }

            // Fresh list objects replace the old ones, while remoteWidgetIds below is cleared in
            // place; a caller still holding an old per-style list keeps its old contents.
            customRotateArrowIds = new ArrayList<Integer>();
            customWidgetIds = new ArrayList<Integer>();

            customBackgroundWidgetIds = new ArrayList<Integer>();
            rotateArrowWidgetIds = new ArrayList<Integer>();
            rotateBkgWidgetIds = new ArrayList<Integer>();
            textWidgetIds = new ArrayList<Integer>();

            customRotateArrowViews = new ArrayList<View>();
            customLocalViews = new ArrayList<View>();
            customBackgroundViews = new ArrayList<View>();
            rotateArrowViews = new ArrayList<View>();
            rotateBkgViews = new ArrayList<View>();
            textLocalViews = new ArrayList<View>();
            allWidgetIds = new ArrayList<Integer>();
            remoteWidgetIds.clear();

            for (int i : appWidgetIds) {
                // rotate false returns the stored name unchanged, which is what the custom and
                // text style names are compared against.
                String st = getStyleName(CompassService.widgetPrefs, i, false);
                // Missing settings default to the rotate-arrow type and to "remote", so a widget
                // that was never configured is sorted as a stock rotate-arrow platform widget.
                String compassType = CompassService.widgetPrefs.getString("widget_compass_type_"+i, "compass_type_rotate_arrow");
                String remoteOrLocal = CompassService.widgetPrefs.getString("widget_remote_or_local_"+i, "remote");

                boolean isRotateArrowStyle = compassType.equals("compass_type_rotate_arrow");

                ////////////////////////////////////////////////////////////
                /////custom compasses
                if (st.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
                    hasCustomWidgets = true;
                    if(isRotateArrowStyle) {
                        // "remote" is tested first, so a value holding both words counts as
                        // remote; a value with neither puts the id in no remote or local list,
                        // though it still goes into allWidgetIds.
                        if(remoteOrLocal.contains("remote")) {
                            customRotateArrowIds.add(i);
                        }
                        else if (remoteOrLocal.contains("local")) {
                            // findLocalViewById looks the View up by id in localViews, so the View
                            // has to be in localViews before this runs.
                            customRotateArrowViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                        }
                    }
                    else {
                        if (remoteOrLocal.contains("remote")) {
                            customBackgroundWidgetIds.add(i);
                        } else if (remoteOrLocal.contains("local")) {
                            customBackgroundViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                        }
                    }
                    // Custom widgets also go into customWidgetIds or customLocalViews whatever
                    // their compass type.
                    if (remoteOrLocal.contains("remote")) {
                        customWidgetIds.add(i);
                    } else if (remoteOrLocal.contains("local")) {
                        customLocalViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                    }
                }
                ////////////////////////////////////////////////////////////
                /////text compasses
                else if (st.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text_full))) { //full text
                    // Both text styles fill the same lists, and text widgets go into no rotation
                    // list.
                    if (remoteOrLocal.contains("remote")) {
                        textWidgetIds.add(i);
                    } else if (remoteOrLocal.contains("local")) {
                        textLocalViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                    }
                }
                else if (st.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.compass_text))) { //simple text
                    if (remoteOrLocal.contains("remote")) {
                        textWidgetIds.add(i);
                    } else if (remoteOrLocal.contains("local")) {
                        textLocalViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                    }
                }

                ////////////////////////////////////////////////////////////
                ///////Normal compass
                else {
                    //background or arrow rotate style
                    if(isRotateArrowStyle) {
                        // Any style not matched above, unknown names included, is handled as a
                        // stock compass and split by compass type.
                        Log.d("CompassWidget", "updateCompassIds normalCompassRotatedArrowWidgetsIds -> "+i);
                        if (remoteOrLocal.contains("remote")) {
                            rotateArrowWidgetIds.add(i);
                        } else if (remoteOrLocal.contains("local")) {
                            Log.d("CompassWidget", "updateCompassIds normalCompassRotatedArrowWidgetsLocalViews -> "+i+", view = "+WidgetViewUtils.findLocalViewById(i, localViews));
                            rotateArrowViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                        }
                    }
                    else {
                        if (remoteOrLocal.contains("remote")) {
                            rotateBkgWidgetIds.add(i);
                        } else if (remoteOrLocal.contains("local")) {
                            rotateBkgViews.add(WidgetViewUtils.findLocalViewById(i, localViews));
                            Log.d("CompassWidget", "updateCompassIds normalCompassRotatedBkgWidgetsLocalViews LOCAL_VIEW -> "+i+", size = "+rotateBkgViews.size());
                        }
                    }
                }

                // Every id is also filed by its flag: remote ids into remoteWidgetIds, and local
                // ids into localWidgetIds when not already there, with localViews extended as
                // well.
                if (remoteOrLocal.contains("remote")) {
                    remoteWidgetIds.add(i);
                } else if (remoteOrLocal.contains("local")) {
                    if(!localWidgetIds.contains(i)) {
                        localWidgetIds.add(i);
                        localViews.add(WidgetViewUtils.findLocalViewById(i,localViews));
                    }
                }
                //always add id
                allWidgetIds.add(i);
            }

            // Stays true when this or an earlier pass since onEnabled met a custom style, even if
            // none is left now.
            if(hasCustomWidgets == null) {
                hasCustomWidgets = false;
            }
        }

        // This part runs on every call, rebuild or not: the arrow is loaded if needed,
        // staticArrowIds refreshed, static arrows redrawn and custom images reloaded and drawn.
        if(arrowBitmap == null) {
            arrowBitmap = AppUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_arrow_contrast));
        }

        // The array lets updateNormalWidgets reach all rotate-arrow platform widgets in one
        // partial update.
        staticArrowIds = WidgetViewUtils.toIntArray(rotateArrowWidgetIds);
        updateStaticArrowWidgets(context);

        // Reloaded on every call, so the custom images follow whatever is saved at the time of the
        // reset.
        customArrowBitmap = AppUtils.loadSavedBitmap(context, "widget_compass_custom_arrow_");
        customBackgroundBitmap = AppUtils.loadSavedBitmap(context, "widget_compass_custom_background_");

        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compass);

            // update custom widgets
            for (int id : customWidgetIds) {
                // Rotate-arrow custom widgets are skipped here since updateCustomBitmaps draws
                // their turned arrow; the other custom widgets get the still custom arrow.
                if (!customRotateArrowIds.contains(id)) {
                    WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, customArrowBitmap, views, null);
                }

                try {
                    CompassService.widgetManager.partiallyUpdateAppWidget(id, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.d("CompassWidget", "updateCompassCustomWidget exception = " + e);
        }

        // update custom widgets with local views
        for (View localView : customLocalViews) {
            WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_icon, customArrowBitmap, null, localView);
        }
    }

    /**
     * Applies every stored per-widget setting to one target, a RemoteViews or a local View: text
     * sizes, colours and the secondary line, then three background layers, the dial image, the
     * arrow tint and the click intent that opens the configuration activity. Settings missing on
     * the first call for an id are written back with their defaults. It only fills the target;
     * sending a RemoteViews is left to the caller.
     */
    public void updateWidgetAppearance(Context context, int id, RemoteViews views, View localView) {

        Log.d("CompassWidget", "updateWidgetUniversal widgetID = "+id);
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // The is_portrait resource chooses between the portrait and landscape size keys, so one
        // widget can show different text sizes per orientation.
        boolean isPortrait = context.getResources().getBoolean(R.bool.is_portrait);

        // Update text styling
        int primaryTextColor = prefs.getInt("widget_color_primary_text_" + id, ContextCompat.getColor(context, R.color.colorPrimaryWhite));
        int secondaryTextColor = prefs.getInt("widget_color_secondary_text_" + id, ContextCompat.getColor(context, R.color.colorPrimaryWhite));
        boolean useSecondaryPrimaryText = prefs.getBoolean("widget_show_secondary_text_" + id, true);

        int textSize = prefs.getInt((isPortrait ? "widget_size_port_primary_text_dp_" : "widget_size_land_primary_text_dp_") + id, 40);
        int secondaryTextSize = prefs.getInt((isPortrait ? "widget_size_port_secondary_text_dp_" : "widget_size_land_secondary_text_dp_") + id, 20);
        // The primary colour key marks an id as set up; when it is missing, both colours, the show
        // flag and both size pairs are stored.
        boolean initDefaults = !prefs.contains("widget_color_primary_text_" + id);

        if (initDefaults) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("widget_color_primary_text_" + id, primaryTextColor);
            editor.putInt("widget_color_secondary_text_" + id, secondaryTextColor);
            editor.putBoolean("widget_show_secondary_text_" + id, useSecondaryPrimaryText);

            //portrait sizes are half of the landscape ones
            editor.putInt("widget_size_port_primary_text_dp_" + id, (int) (textSize * 0.5));
            editor.putInt("widget_size_port_secondary_text_dp_" + id, (int) (secondaryTextSize * 0.5));

            // Example: a first draw with nothing stored reads 40 and 20, stores 40 and 20 for
            // landscape and 20 and 10 for portrait; this draw still uses 40 and 20 even in
            // portrait, and the halved sizes apply from the next draw.
            editor.putInt("widget_size_land_primary_text_dp_" + id, textSize);
            editor.putInt("widget_size_land_secondary_text_dp_" + id, secondaryTextSize);

            editor.apply();
        }

        WidgetViewUtils.setTextSizeUniversal(context, R.id.primary_text, textSize, views, localView);

        if (useSecondaryPrimaryText) {
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.VISIBLE, views, localView);
            WidgetViewUtils.setTextSizeUniversal(context, R.id.secondary_text, secondaryTextSize, views, localView);
        } else {
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.GONE, views, localView);
        }

        // Each full draw starts the primary text at "-" until a value is written into it.
        WidgetViewUtils.setTextUniversal(context, R.id.primary_text, "-", views, localView);

        // Alternate description line
        String stringInside = prefs.getString("widget_text_inside_" + id, "text_inside_speed");
        // These calls set the secondary line's visibility again, so the stored text_inside choice
        // decides it in the end: altitude and speed always show the line, with a feet or meter,
        // mph or km/h label from CompassService's unit flags, and the direction choices or any
        // other value hide it, whatever widget_show_secondary_text says.
        if (stringInside.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_altitude))) {
            WidgetViewUtils.setTextUniversal(context, R.id.secondary_text,
                    CompassService.showInFeet ? context.getString(R.string.feet) : context.getString(R.string.meter), views, localView);
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.VISIBLE, views, localView);
        } else if (stringInside.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_speed))) {
            WidgetViewUtils.setTextUniversal(context, R.id.secondary_text,
                    CompassService.showInMph ? context.getString(R.string.mph) : context.getString(R.string.kmph), views, localView);
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.VISIBLE, views, localView);
        } else if (stringInside.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction)) ||
                stringInside.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_full)) ||
                stringInside.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_degrees))) {
            WidgetViewUtils.setTextUniversal(context, R.id.secondary_text, "", views, localView);
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.GONE, views, localView);
        } else {
            WidgetViewUtils.setTextUniversal(context, R.id.secondary_text, "", views, localView);
            WidgetViewUtils.setVisibilityUniversal(context, R.id.secondary_text, View.GONE, views, localView);
        }

        WidgetViewUtils.setTextColorUniversal(context, R.id.primary_text, primaryTextColor, views, localView);
        WidgetViewUtils.setTextColorUniversal(context, R.id.secondary_text, secondaryTextColor, views, localView);

        String st;
        int backgroundAlpha;
        // Defaults are the graphite colour and alpha 100; both are written back once below when no
        // background colour is stored for the id.
        int backgroundColor = prefs.getInt("widget_color_background_" + id, ContextCompat.getColor(context, R.color.graphite));
        backgroundAlpha = prefs.getInt("widget_color_alpha_" + id, 100);

        // Update background
        String backgroundStyle = prefs.getString("widget_background_style_" + id, "bkg_style_none");
        boolean changeBackgroundColor = prefs.getBoolean("widget_background_change_color_" + id, false);

        if(!prefs.contains("widget_color_background_" + id)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("widget_color_background_" + id, backgroundColor);
            editor.putInt("widget_color_alpha_" + id, backgroundAlpha);

            editor.apply();
        }

        // All three layers are cleared of colour, tint and image first, so settings from an
        // earlier style do not remain on a local View or in the update.
        WidgetViewUtils.setBackgroundColorUniversal(context, R.id.widget_background_bottom, Color.TRANSPARENT, views, localView);
        WidgetViewUtils.setBackgroundColorUniversal(context, R.id.widget_background_middle, Color.TRANSPARENT, views, localView);
        WidgetViewUtils.setBackgroundColorUniversal(context, R.id.widget_background_top, Color.TRANSPARENT, views, localView);

        WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_bottom, Color.TRANSPARENT, views, localView);
        WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_middle, Color.TRANSPARENT, views, localView);
        WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_top, Color.TRANSPARENT, views, localView);

        WidgetViewUtils.setImageBitmapUniversal(context, R.id.widget_background_bottom, null, views, localView);
        WidgetViewUtils.setImageBitmapUniversal(context, R.id.widget_background_middle, null, views, localView);
        WidgetViewUtils.setImageBitmapUniversal(context, R.id.widget_background_top, null, views, localView);

        // With no background style only the bottom layer is coloured, and only when colour change
        // is on; AppUtils.withAlpha combines the colour with the stored alpha.
        if (backgroundStyle.equalsIgnoreCase("bkg_style_none")) {
            if (changeBackgroundColor) {
                WidgetViewUtils.setBackgroundColorUniversal(context, R.id.widget_background_bottom, AppUtils.withAlpha(backgroundColor, backgroundAlpha), views, localView);
                WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_bottom, AppUtils.withAlpha(backgroundColor, backgroundAlpha), views, localView);
            }
        }
        else {
            // The style is matched by base name against mBackgroundStyles, and its position then
            // indexes mBackgroundStylesBottom, mBackgroundStylesTop and
            // AppUtils.getBackgroundStyleId, so these must keep the same order. Example: a match
            // at position 2 uses bottom entry 2, getBackgroundStyleId(context, 2) and top entry 2;
            // no match leaves bgIndex at -1 and all three layers empty.
            int bgIndex = -1;
            String[] backgroundStyles = context.getResources().getStringArray(R.array.mBackgroundStyles);

            if(backgroundStyles != null && backgroundStyles.length > 0) {
                int index = 0;
                for (String name : backgroundStyles) {
                    if(AppUtils.getBaseName(name).equalsIgnoreCase(backgroundStyle)) {
                        bgIndex = index;
                        break;
                    }
                    ++ index;
                }
            }

            if (bgIndex >= 0) {
                WidgetViewUtils.setImageResourceUniversal(context, R.id.widget_background_bottom, AppUtils.getDrawableId(context,
                        context.getResources().getStringArray(R.array.mBackgroundStylesBottom)[bgIndex]), views, localView);
                int resourceId = AppUtils.getBackgroundStyleId(context, bgIndex);
                WidgetViewUtils.setImageResourceUniversal(context, R.id.widget_background_middle, resourceId, views, localView);
                WidgetViewUtils.setImageResourceUniversal(context, R.id.widget_background_top, AppUtils.getDrawableId(context,
                        context.getResources().getStringArray(R.array.mBackgroundStylesTop)[bgIndex]), views, localView);
            }

            // The tint goes to the middle layer when getBackgroundStyleId returns a resource id
            // and to the bottom layer when it returns 0; with no style match it is called with
            // index -1.
            if(changeBackgroundColor) {
                int resourceId = AppUtils.getBackgroundStyleId(context, bgIndex);
                if (resourceId != 0) {
                    WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_middle, AppUtils.withAlpha(backgroundColor, backgroundAlpha), views, localView);
                } else {
                    WidgetViewUtils.setColorFilterUniversal(context, R.id.widget_background_bottom, AppUtils.withAlpha(backgroundColor, backgroundAlpha), views, localView);
                }
            }
        }

        // The unrotated style picks the still dial: the custom style uses the saved background
        // image, a known drawable name its decoded bitmap, and a name for which getDrawableId
        // returns 0 sets no dial image.
        st = getStyleName(prefs, id, false);

        ////////
        if (st.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.icon_compass_custom))) {
            Bitmap backgroundBitmap = AppUtils.loadSavedBitmap(context, "widget_compass_custom_background_");
            WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, backgroundBitmap, views, localView);
        }
        else if (AppUtils.getDrawableId(context, st) != 0) {
            WidgetViewUtils.setImageBitmapUniversal(context, R.id.compass_background, AppUtils.drawableToBitmap(context.getResources().getDrawable(AppUtils.getDrawableId(context, st))), views, localView);
        }

        if(FeatureFlags.serviceRunning) {
            if (CompassService.motionState != 0) {
            }
        }

        // Update color of arrow for normal widget
        boolean changeArrowColor = prefs.getBoolean("widget_change_arrow_color_" + id, true);
        // With arrow colour change off the filter is transparent; otherwise it uses the stored
        // colour, red by default.
        int arrowColor = changeArrowColor ? prefs.getInt("widget_color_arrow_" + id, ContextCompat.getColor(context, R.color.red)) : Color.TRANSPARENT;
        WidgetViewUtils.setColorFilterUniversal(context, R.id.compass_icon, arrowColor, views, localView);

        Intent intent = new Intent();
        // An explicit intent naming the configuration activity by class name, carrying the widget
        // id so the activity opens that widget's settings.
        intent.setClassName("ru.norrirel.compasswidget", "ru.norrirel.compasswidget.widgets.Compass_ConfigActivity");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        // With a RemoteViews the click targets are set on it; the local View is used only when
        // views is null.
        if(views != null) {
            WidgetViewUtils.setOnClickStartActivityIntentUniversal(context.getApplicationContext(), new int[]{R.id.widget_whole, R.id.widget_icon, R.id.compass_icon, R.id.primary_text, R.id.secondary_text, R.id.compass_background, R.id.secondary_text_container}, id, intent, views, null);
        }
        else if(localView != null) {
            WidgetViewUtils.setOnClickStartActivityIntentUniversal(context.getApplicationContext(), new int[]{R.id.widget_whole, R.id.widget_icon, R.id.compass_icon, R.id.primary_text, R.id.secondary_text, R.id.compass_background, R.id.secondary_text_container}, id, intent, null, localView);
        }
    }

    /**
     * The autofit key has no id suffix, so it is shared by all widgets and onDeleted never removes
     * it. Until it is true, portrait and landscape text sizes are fitted and stored first. Either
     * way the widget is then drawn in full.
     */
    public void relayoutWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int appWidgetId) {
        Log.d("CompassWidget", "relayoutWidget: "+appWidgetId);
        if (prefs.getBoolean("widget_first_text_autofit_done_", false)) {
            updateRemoteWidget(context, appWidgetManager, prefs, appWidgetId);
        } else {
            // Both calls get the same prefs, layout and id and differ only in the orientation
            // flag, so each orientation is fitted once before the widget is drawn.
            RemoteViews views_port = ResizableWidgetHelper.buildResizableViews(
                    context,
                    prefs,
                    false,
                    R.layout.widget_compass,
                    appWidgetManager,
                    appWidgetId,
                    null,
                    true,//portrait
                    0.4f,
                    3f);

            RemoteViews views_land = ResizableWidgetHelper.buildResizableViews(
                    context,
                    prefs,
                    false,
                    R.layout.widget_compass,
                    appWidgetManager,
                    appWidgetId,
                    null,
                    false,//landscape
                    0.4f,
                    3f);

            // The fitted sizes are stored; the widget is drawn in its own layout with them.
            updateRemoteWidget(context, appWidgetManager, prefs, appWidgetId);
        }
    }
}
