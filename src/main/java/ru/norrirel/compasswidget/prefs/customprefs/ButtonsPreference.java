/*
 * Shows one preference as a horizontal row of buttons, one per entry of values, and stores the
 * chosen value as a string. The constructor fixes the labels, values and premium flags and chooses
 * the store: the SharedPreferences file named by the package name plus "_preferences" when
 * usePrefStore is set, otherwise the preference's own persistence. onSetInitialValue loads the
 * stored value into selectedValue, and onBindViewHolder rebuilds the buttons and marks the one
 * that matches it. A click on an unlocked button calls setSelectedValue, which writes the value
 * and notifies the change listener; a button whose premium flag reads "true" is greyed and starts
 * a purchase instead.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

import app.compass.widget.StyleableIds;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.MainActivity;
import ru.norrirel.compasswidget.R;

public class ButtonsPreference extends Preference {
    /**
     * Set on each bind; the click listeners use it to clear the selection of every button before
     * marking the clicked one.
     */
    public LinearLayout container;
    /**
     * Index-aligned with values: the bind loop reads labels[i] for each position in values, so
     * labels must be at least as long.
     */
    public String[] labels;
    public String[] values;
    /**
     * Index-aligned with values; isPremiumItem reads the entry at the button's position.
     */
    public String[] premiumFlags;
    /**
     * Empty string after loading means nothing was stored; null before onSetInitialValue has run.
     */
    public String selectedValue;
    public Object defaultValue;
    /**
     * Item views from the most recent bind, in the order of values.
     */
    public ArrayList<View> buttonViews = new ArrayList<View>();
    /**
     * Stays null unless usePrefStore is true; reads and writes then go through the preference's
     * own persistence.
     */
    public SharedPreferences sharedPrefs;

    public boolean usePrefStore = false;

    /**
     * The arrays are kept by reference, not copied, and the base is built with null attributes.
     */
    public ButtonsPreference(Context context, AttributeSet attrs,
                      int defStyleAttr, String[] _entries, String[] _labels, String[] _values, String[] _pflags, boolean _usePrefStore) {
        super(context, null);

        labels = _labels;
        values = _values;
        premiumFlags = _pflags;
        usePrefStore = _usePrefStore;

        if(usePrefStore == true) {
            sharedPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }

        // make the preference persistent
        setPersistent(true);
        getPreferenceDataStore();
        Log.d("ButtonsPreference", "init getPreferenceDataStore = null");

        TypedArray attributes = getContext().obtainStyledAttributes(null, StyleableIds.PREFERENCE_ATTRS);
        // This replaces the whole row layout, which must contain R.id.buttonpref_container as a
        // LinearLayout.
        setLayoutResource(R.layout.buttonpreference_full_container);

        attributes.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Each bind rebuilds the row from scratch, so the old children and buttonViews are cleared
        // first to avoid duplicate buttons.
        container = (LinearLayout) holder.findViewById(R.id.buttonpref_container);
        container.removeAllViews();
        buttonViews.clear();

        LinearLayout.LayoutParams params;
        int i = 0;
        for (String v : values) {
            boolean isFirst = (i == 0);
            boolean isLast = (i == (values.length - 1));

            // Width 0 with weight 1 gives every button an equal share of the row.
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            // Inner gaps get 10 px and the outer edges stay flush: with three values the margins
            // are (0,10,10,10), (10,10,10,10) and (10,10,0,10); a single value gets (0,10,0,10).
            int mleft = 10;
            if (isFirst) mleft = 0;
            int mright = 10;
            if (isLast) mright = 0;

            params.setMargins(mleft, 10, mright, 10);

            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View itemView = inflater.inflate(R.layout.buttonpreference_item, null);
            itemView.setLayoutParams(params);

            TextView textButton = (TextView) itemView.findViewById(R.id.buttonpref_text);
            ImageView premiumLabel = (ImageView) itemView.findViewById(R.id.premium_label);

            // A premium button gets a second line holding the premium suffix string.
            textButton.setText(isPremiumItem(i)
                    ? labels[i] + "\n" + getContext().getString(R.string.premium_text_suffix) : labels[i]);

            ImageButton imageButton = (ImageButton) itemView.findViewById(R.id.buttonpref_image);
            // Matching uses equals on the value string, so a selectedValue that is not in values
            // leaves every button unselected.
            if ((selectedValue != null) && (selectedValue.equals(v))) {
                itemView.setSelected(true);
                if(!isEnabled()) {
                    itemView.setEnabled(false);
                }
            }

            // The grey border drawable replaces the button image, and both the item and its image
            // button are disabled.
            if(isPremiumItem(i)) {
                itemView.setEnabled(false);
                imageButton.setImageDrawable(getContext().getDrawable(R.drawable.pref_style_border_grey));
                imageButton.setEnabled(false);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new MainActivity().initializeBillingAndPurchase(getContext());
                    }
                });

            } else {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing every child first keeps at most one button marked as selected.
                        container.dispatchSetSelected(false);
                        itemView.setSelected(true);
                        // The for-each variable is captured per iteration, so each listener stores
                        // its own button's value.
                        setSelectedValue(v);
                    }
                });
            }
            buttonViews.add(itemView);
            container.addView(itemView);
            i++;
        }
    }

    /**
     * A tap on the row itself does nothing; a value is chosen only through the image buttons.
     */
    @Override
    public void onClick() {
    }

    /**
     * Reads from the same store that setSelectedValue writes, under getKey().
     */
    @Override
    public void onSetInitialValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        if(usePrefStore == true && sharedPrefs != null) {
            selectedValue = sharedPrefs.getString(getKey(), "");
        } else {
            selectedValue = getPersistedString("");
        }
        // With nothing stored and a default of "2", setSelectedValue("2") writes the default back
        // and fires the change listener.
        if (selectedValue.equals("")) {
            if(defaultValue != null) {
                setSelectedValue( (String) defaultValue);
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * Writes go either to sharedPrefs, using apply(), which does not wait for the write to finish,
     * or through persistString. Never both.
     */
    public void setSelectedValue(String v) {
        selectedValue = v;
        if(usePrefStore == true && sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(getKey(), v);
                edit.apply();
            }
        } else {
            persistString(v);
        }
        // The listener runs after the write and its result is ignored, so returning false does not
        // undo the stored value.
        callChangeListener(selectedValue);
    }

    /**
     * Always false once CompassService.premiumLocked is set. A null or empty premiumFlags marks
     * nothing; otherwise only the exact string "true" counts.
     */
    public boolean isPremiumItem(int i) {
        if (CompassService.premiumLocked == true) return false;

        boolean result = false;
        // A non-empty premiumFlags must have an entry for every index of values.
        if(premiumFlags != null && premiumFlags.length > 0 && premiumFlags[i].equals("true")) {
            result = true;
        }

        return result;
    }
}
