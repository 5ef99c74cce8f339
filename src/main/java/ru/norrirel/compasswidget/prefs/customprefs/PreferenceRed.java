/*
 * Plain preference whose summary, when there is one, is drawn in R.color.warningSummaryColor; a
 * null or empty summary has its view set to GONE, so it takes no space in the row.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceViewHolder;

import ru.norrirel.compasswidget.R;

public class PreferenceRed extends Preference{
    public PreferenceRed(Context context) {
        super(context);
    }

    public PreferenceRed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // A layout without a summary view gives null here, and the styling is then skipped.
        TextView textViewSummary = (TextView) holder.findViewById(android.R.id.summary);
        if (textViewSummary != null) {
            if (!TextUtils.isEmpty(getSummary())) {
                textViewSummary.setTextColor(ContextCompat.getColor(getContext(), R.color.warningSummaryColor));
            } else {
                textViewSummary.setVisibility(View.GONE);
            }
        }
    }
}
