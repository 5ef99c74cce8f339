package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;

import e.h.d.a;
import e.s.k_2;

import ru.norrirel.compasswidget.R;

/**
 * Shows a non-empty summary in the warning colour; an empty or null summary is hidden.
 */
public class PreferenceRed extends Preference{
    public PreferenceRed(Context context) {
        super(context);
    }

    public PreferenceRed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void A(k_2 holder) {
        super.A(holder);

        TextView textViewSummary = (TextView) holder.w(android.R.id.summary);
        if (textViewSummary != null) {
            if (!TextUtils.isEmpty(s())) {
                textViewSummary.setTextColor(a.b(d, R.color.warningSummaryColor));
            } else {
                // GONE rather than blank, so an empty summary takes up no row space.
                textViewSummary.setVisibility(View.GONE);
            }
        }
    }
}
