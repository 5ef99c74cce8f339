/*
 * Lets the user pick an image from the device as a custom picture for one widget, and shows a
 * square preview of it at the end of the row. A row click records the preference key and widget id
 * in static fields, then starts a system content picker with request code 1999, so the hosting
 * activity's result handler receives the choice. The preview shows the bitmap saved under the key,
 * or else the default drawable. The reset icon deletes the saved file, saves the default drawable
 * in its place on a background thread, and redraws the preview and the widget.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

import java.io.File;

import app.compass.widget.AppUtils;
import app.compass.widget.BitmapSaver;
import app.compass.widget.StyleableIds;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class SelectImagePreference  extends Preference {
    public String storedValue;
    public Object defaultValue;
    public ImageView previewView, resetView;
    /**
     * Resource id of the fallback image; when null the preview is cleared and reset writes nothing
     * back.
     */
    public Integer defaultDrawable;
    /**
     * The widget redrawn after a reset, and the id handed to the picker result through
     * pendingWidgetId.
     */
    public int widgetId = 0;

    /**
     * Static, so the values outlive this object until the picker result arrives; a second picker
     * opened before the first returns overwrites them.
     */
    public static String pendingKey;
    public static Integer pendingWidgetId;

    public SelectImagePreference(Context context, AttributeSet attrs, int _widgetId, int _defaultDrawable) {
        // Built with null attributes, so the key and default do not come from an XML tag.
        super(context, null);

        defaultDrawable = _defaultDrawable;
        widgetId = _widgetId;
        // make the preference persistent
        setPersistent(true);

        TypedArray attributes = getContext().obtainStyledAttributes(null, StyleableIds.PREFERENCE_ATTRS);
        // Fills only the widget area at the end of the row; that layout must hold the preview and
        // reset image views looked up on bind.
        setWidgetLayoutResource(R.layout.select_preference_square);

        attributes.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        previewView = (ImageView) holder.findViewById(R.id.selectimagepref_preview);
        resetView = (ImageView) holder.findViewById(R.id.selectimagepref_reset);
        // The preview is reloaded on every bind, so a newly picked image appears once the row is
        // rebound.
        updatePreview();
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = getKey();
                // delete the stored custom image for this key
                File dir = new ContextWrapper(getContext()).getDir("pics", Context.MODE_PRIVATE);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The saved image file is named after the preference key with ".png" appended.
                File file = new File(dir, key + ".png");
                try {
                    // delete() reports failure by returning false rather than throwing, so a
                    // missing file passes quietly; the catch covers only thrown errors.
                    file.delete();
                } catch (Exception e) {
                    Log.e(AppUtils.TAG, e.getMessage(), e);
                }
                Log.d(AppUtils.TAG, "deleteBitmapFromLocalStorage STARTED => key = " + key + ", DONE");
                if(defaultDrawable != null) {
                    Drawable drawable = getContext().getDrawable(defaultDrawable);
                    Bitmap defaultBitmap = AppUtils.drawableToBitmap(drawable);
                    if (defaultBitmap != null) {
                        // The default image is written on a separate thread, so the updatePreview
                        // just below may still find no saved file and show the default drawable
                        // directly.
                        Thread thr = new Thread(new BitmapSaver(defaultBitmap, key, getContext()));
                        thr.start();
                    }
                }
                updatePreview();
                // The widget is redrawn right away, which may happen before the background save
                // has finished.
                WidgetViewUtils.updateWidgetById(getContext(), widgetId);
                CompassService.refreshWidgetIds(getContext().getApplicationContext());
            }
        });
    }

    /**
     * The key and widget id must be recorded before launching the picker, because the result
     * handler reads them. The context must be an Activity.
     */
    @Override
    public void onClick() {
        pendingKey = getKey();
        pendingWidgetId = widgetId;

        Activity activity = (Activity) getContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // The read-grant flag goes on the request; the picked content URI comes back in the result
        // intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        // request code of the image pick
        activity.startActivityForResult(intent, 1999);
    }

    /**
     * An empty stored string is treated as unset; the default is then passed on through callChangeListener.
     */
    @Override
    public void onSetInitialValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        // Only whether the string is empty matters here; the image itself lives in the file named
        // by the key.
        storedValue = getPersistedString("");
        if(storedValue.equals("")) {
            if(defaultValue != null) {
                // The default is not persisted, so the stored value stays empty and this branch
                // runs again on the next initial load.
                String value = (String)defaultValue;
                notifyChanged();
                callChangeListener(value);
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * Must run after a bind has set previewView; a saved bitmap wins over the default drawable,
     * and with neither the preview is cleared.
     */
    public void updatePreview() {
        Bitmap bm = AppUtils.loadSavedBitmap(getContext(), getKey());
        if(bm != null) {
            previewView.setImageBitmap(bm);
        } else {
            if(defaultDrawable == null) {
                previewView.setImageDrawable(null);
            } else {
                previewView.setImageDrawable(getContext().getDrawable(defaultDrawable));
            }
        }
    }

}
