package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.jrummyapps.android.colorpicker.ColorPreference2X;

import e.s.f_2;

import app.compass.widget2.WidgetViewUtils;
import ru.norrirel.compasswidget.R;
import ru.norrirel.compasswidget.prefs.customprefs.SeekBarPreferenceWithButtons;

/**
 * Settings for one home-screen widget. The static fields below are read while the screen is built
 * and by the change listeners. They are shared by every instance, so they must hold this widget's
 * values before the screen is built.
 */
public class WidgetPrefsFragment extends f_2 {

    public static int widgetId;
    public static int defPrimarySize;
    public static int defSecondarySize;
    public static boolean showSecondaryTextContainer;
    public static boolean showSecondaryText;
    public static int expandedChildrenCount;

    /**
     * On recreation, the six statics are restored from the saved Bundle, and a missing key yields
     * 0 or false. Without saved state, whatever the statics already hold is used.
     */
    @Override
    public void c(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        if(savedInstanceState != null) {
            widgetId = savedInstanceState.getInt("widgetId");
            expandedChildrenCount = savedInstanceState.getInt("expandedChildrenCount");
            defPrimarySize = savedInstanceState.getInt("defPrimarySize");
            defSecondarySize = savedInstanceState.getInt("defSecondarySize");
            showSecondaryTextContainer = savedInstanceState.getBoolean("showSecondaryTextContainer");
            showSecondaryText = savedInstanceState.getBoolean("showSecondaryText");
        }

        // widget settings live in their own "widget_pref" preferences file
        e.s.i_2 manager = this.e_3;
        manager.d = "widget_pref";
        manager.c = null;
        manager.d(0);
        PreferenceScreen screen = this.e_3.a(context);
        PreferenceCategory category = new PreferenceCategory(context, null);
        category.U(getString(R.string.text_settings));
        // A negative count skips this call.
        if(expandedChildrenCount >= 0) category.f0(expandedChildrenCount);
        category.R(R.drawable.pref_text_italic_black_24dp);
        category.S("pref_category_text");
        screen.Z(category);

        ColorPreference2X primaryColor = new ColorPreference2X(getContext(),null);
        primaryColor.U(getString(R.string.primary_text_color));
        primaryColor.T(getString(R.string.primary_text_color_summary));
        // The widgetId suffix keeps each widget's values apart. Every entry on this screen follows
        // the same pattern.
        primaryColor.S("widget_color_primary_text_" + widgetId);
        primaryColor.x = e.h.d.a.b(context, R.color.white);
        ru.norrirel.compasswidget.R(R.drawable.pref_text_color_black_24dp);
        category.Z(primaryColor);
        // Each listener reads the static widgetId when a change happens, not when it is created,
        // so widgetId must still name this widget at that time. Every change asks for a delayed
        // redraw of that one widget.
        primaryColor.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        SeekBarPreferenceWithButtons primarySize = new SeekBarPreferenceWithButtons(context,null);
        primarySize.U(getString(R.string.primary_text_size));
        primarySize.Z(300);
        // This stays 0 unless defPrimarySize was set beforehand or restored.
        primarySize.x = defPrimarySize;
        primarySize.Z = true;
        primarySize.v();
        primarySize.S("widget_size_land_primary_text_dp_" + widgetId);
        ru.norrirel.compasswidget.R(ru.norrirel.compasswidget.R.drawable.pref_primary_text);
        category.Z(primarySize);
        primarySize.h_3 = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object w) {
                WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                return true;
            }
        };

        // The secondary switch, color and size are built only when showSecondaryTextContainer is
        // true. Otherwise the screen holds only the primary color and size.
        if(showSecondaryTextContainer) {
            CheckBoxPreference showSecondaryTextSwitch = new CheckBoxPreference(context, null);
            showSecondaryTextSwitch.U(getString(R.string.enable_secondary_text));
            showSecondaryTextSwitch.S("widget_show_secondary_text_" + widgetId);
            showSecondaryTextSwitch.x = showSecondaryText;
            ru.norrirel.compasswidget.R(R.drawable.pref_secondary_text);
            category.Z(showSecondaryTextSwitch);
            showSecondaryTextSwitch.h_3 = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object w) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            };

            ColorPreference2X secondaryColor = new ColorPreference2X(getContext(), null);
            secondaryColor.U(getString(R.string.secondary_text_color));
            secondaryColor.T(getString(R.string.secondary_text_color_summary));
            secondaryColor.S("widget_color_secondary_text_" + widgetId);
            secondaryColor.x = e.h.d.a.b(context, R.color.white);
            ru.norrirel.compasswidget.R(R.drawable.pref_text_color_black_24dp);
            category.Z(secondaryColor);
            secondaryColor.h_3 = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object w) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            };

            SeekBarPreferenceWithButtons secondarySize = new SeekBarPreferenceWithButtons(context, null);
            secondarySize.U(getString(R.string.sec_text_size));
            secondarySize.Z(300);
            secondarySize.x = defSecondarySize;
            secondarySize.Z = true;
            secondarySize.v();
            secondarySize.S("widget_size_land_secondary_text_dp_" + widgetId);
            ru.norrirel.compasswidget.R(ru.norrirel.compasswidget.R.drawable.pref_secondary_text);
            category.Z(secondarySize);
            secondarySize.h_3 = new Preference.d_2() {
                @Override
                public boolean a(Preference preference, Object w) {
                    WidgetViewUtils.updateWidgetByIdDelayed(getActivity(), widgetId);
                    return true;
                }
            };
            // The dependency lines run after e(screen), once the switch built from the same
            // "widget_show_secondary_text_" + widgetId string is already in the category.
            e(screen);
            // secondary text color and size depend on the secondary text switch
            secondaryColor.P("widget_show_secondary_text_" + widgetId);
            secondarySize.P("widget_show_secondary_text_" + widgetId);
        } else {
            e(screen);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
