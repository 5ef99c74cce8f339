/*
 * Shows the chosen style as a square preview at the end of the row and, on click, opens a dialog
 * grid of all styles. The style is kept as a drawable name string in styleName: onSetInitialValue
 * loads it or seeds it from the default, onBindViewHolder draws it, and the grid's adapter
 * compares against it to highlight the current pick. Choosing an unlocked style stores its name,
 * notifies the listener, moves the highlight and closes the dialog after 100 ms. Choosing a
 * premium style shows a toast and asks MainActivity to restore purchases two seconds later.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceViewHolder;

import app.compass.widget.AppUtils;
import app.compass.widget.StyleableIds;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public class StylePreference extends Preference {
    /**
     * Stored drawable name; when null or empty the preview falls back to the first entry of
     * styleDrawables.
     */
    public String styleName;
    /**
     * Index-aligned: grid position i uses styleDrawables[i], styleLabels[i] and, when non-empty,
     * premiumFlags[i].
     */
    public String[] styleLabels = null;
    public String[] styleDrawables = null;
    public String[] premiumFlags = null;
    public Object defaultValue;
    /**
     * The grid cell last drawn or clicked as selected, kept so its highlight can be removed when
     * another style is picked.
     */
    public View selectedView;

    public StylePreference(Context context, AttributeSet attrs,
                    String[] _styleDrawables, String[] _styleLabels, String[] _pflags, int columnWidth) {
        // Built with null attributes; the arrays are kept by reference, not copied.
        super(context, null);


        styleDrawables = _styleDrawables;
        styleLabels = _styleLabels;
        premiumFlags = _pflags;
        // make the preference persistent
        setPersistent(true);

        TypedArray attributes = getContext().obtainStyledAttributes(null, StyleableIds.STYLE_PREFERENCE_ATTRS);
        // The widget layout must hold R.id.stylepref_preview, which each bind fills.
        setWidgetLayoutResource(R.layout.style_preference_square);

        attributes.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ImageView preview = (ImageView) holder.findViewById(R.id.stylepref_preview);

        Log.d("StylePreference", "onBindViewHolder styleName = " + styleName);
        // A stored name wins; with none the first drawable is shown, and a null or empty array
        // clears the preview.
        if (styleName != null && !styleName.equals("")) {
            preview.setImageDrawable(AppUtils.getDrawableByName(getContext(), styleName));
        } else {
            if(styleDrawables != null && styleDrawables.length >= 1) {
                preview.setImageDrawable(AppUtils.getDrawableByName(getContext(), styleDrawables[0]));
            } else {
                preview.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onClick() {
        // The context must be an Activity; it inflates the grid, builds the dialog and shows the
        // toast.
        final Activity activity = (Activity) getContext();
        final StyleAdapter adapter;
        final AlertDialog dialog;

        final GridView gridView = (GridView)LayoutInflater.from(activity).inflate(R.layout.style_picker, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(gridView);
        dialog = builder.create();
        // A touch outside closes the dialog without changing the style.
        dialog.setCanceledOnTouchOutside(true);

        adapter = new StyleAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The premium check comes first, so a locked style is never stored.
                if(isPremiumStyle(position)){
                    AppUtils.showToast(activity, activity.getString(R.string.please_purchase_premium));
                    (new Handler(Looper.getMainLooper())).postDelayed(
                            new Runnable() {
                                public void run() {
                                    // instance.get() may return null by the time the delayed task
                                    // runs, so both the holder and its target are checked.
                                    if (MainActivity.instance != null && MainActivity.instance.get() != null) {
                                        MainActivity.instance.get().restorePurchases(getContext());
                                    }
                                }
                            }
                            , 2000);
                } else {
                    // The name comes from the same AppUtils.getDrawableName conversion that
                    // getView compares against, so the highlight matches after the grid is
                    // redrawn.
                    String newStyleName = AppUtils.getDrawableName(styleDrawables[position]);

                    styleName = newStyleName;
                    // The field, the store and the row preview (through notifyChanged) are all
                    // updated before the listener runs; the listener's result is ignored.
                    persistString(newStyleName);
                    notifyChanged();
                    callChangeListener(newStyleName);
                    // Refreshing the adapter makes getView run again, which redraws the highlight
                    // and resets selectedView.
                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetInvalidated();

                    // The old highlight is removed by hand so the clicked cell shows at once,
                    // before the grid redraw.
                    if (selectedView != null) {
                        selectedView.setBackground(null);
                    }

                    if (activity != null) {
                        view.setBackground(activity.getDrawable(R.drawable.background_rounded_border));
                    }

                    (new Handler(Looper.getMainLooper())).postDelayed(
                            new Runnable() {
                                public void run() {
                                    // Dismissal waits 100 ms, so the new highlight shows briefly
                                    // before the dialog closes.
                                    dialog.dismiss();
                                }
                            }
                            , 100);

                }

            }
        });

        dialog.show();
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        // An empty stored string counts as unset.
        styleName = getPersistedString("");
        if(styleName.equals("")) {
            if(defaultValue != null) {
                styleName = (String)defaultValue;
                // The default is written to storage, so later loads find a value and skip this
                // branch.
                persistString((String)defaultValue);
                notifyChanged();
                callChangeListener(styleName);
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * Grid adapter that reads the outer preference's arrays and styleName directly instead of
     * holding copies.
     */
    public class StyleAdapter extends BaseAdapter {

        public StyleAdapter(Context c) {
        }

        public int getCount() {
            // The count comes from styleDrawables, so styleLabels, and premiumFlags when
            // non-empty, must be at least as long.
            return styleDrawables.length;
        }

        /**
         * Items are never looked up through the adapter; the click handler uses only the position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new cell on every call without reusing convertView; the cell for the current
         * style also becomes selectedView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View itemView = inflater.inflate(R.layout.style_picker_item, null);
            ImageView preview = (ImageView) itemView.findViewById(R.id.style_image);
            TextView textButton = (TextView) itemView.findViewById(R.id.style_text);
            ImageView premiumLabel = (ImageView) itemView.findViewById(R.id.premium_label);

            Log.d("StylePreference", "getView itemsDrawablesArray[position] = " + styleDrawables[position] + ", styleName = " + styleName);
            // Names compare ignoring case, so a stored "Dial" matches an entry named "dial".
            if(AppUtils.getDrawableName(styleDrawables[position]).equalsIgnoreCase(styleName)){
                itemView.setBackground(getContext().getDrawable(R.drawable.background_rounded_border));
                selectedView = itemView;
            }
            // The image resource id is looked up from the entry's name through AppUtils.
            preview.setImageResource(AppUtils.getDrawableId(getContext(), styleDrawables[position]));

            textButton.setText(styleLabels[position]);
            // The premium badge is made visible only for a locked style; otherwise it keeps the
            // visibility set by the item layout.
            if(isPremiumStyle(position)){
                premiumLabel.setVisibility(View.VISIBLE);
            }

            return itemView;
        }

    }

    /**
     * Always false once CompassService.premiumLocked is set. Only the exact string "true" marks a
     * style as locked.
     */
    public boolean isPremiumStyle(int i) {
        if (CompassService.premiumLocked == true) return false;

        boolean result = false;
        // A non-empty premiumFlags must have an entry for every grid position.
        if(premiumFlags != null && premiumFlags.length > 0 && premiumFlags[i].equals("true")) {
            result = true;
        }

        return result;
    }
}
