/*
 * Seek bar preference with a down button and an up button that step the value by one from the
 * bar's current position. The layout set in the constructor must supply R.id.seekbar and both
 * button ids; each bind looks them up again and attaches new step handlers.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.preference.SeekBarPreference;

import androidx.preference.PreferenceViewHolder;

import ru.norrirel.compasswidget.R;

public class SeekBarPreferenceWithButtons extends SeekBarPreference{
    public SeekBar seekBar;
    public Button downButton;
    public Button upButton;

    public SeekBarPreferenceWithButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_widget_seekbar_with_buttons);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        seekBar = (SeekBar) holder.findViewById(R.id.seekbar);

        downButton = (Button) holder.findViewById(R.id.seekbar_down_button);
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The step starts from the bar's progress, not the stored value: with progress 5
                // this calls setValue(4). setValue keeps the result within the preference's min
                // and max, notifyChanged redraws the row, and the listener gets the value now
                // stored.
                setValue(seekBar.getProgress() - 1);
                notifyChanged();
                callChangeListener(getValue());
            }
        });

        upButton = (Button) holder.findViewById(R.id.seekbar_up_button);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setValue(seekBar.getProgress() + 1);
                notifyChanged();
                callChangeListener(getValue());
            }
        });
    }
}
