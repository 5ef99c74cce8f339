package app.compass.widget2;

import ru.norrirel.compasswidget.widgets.Compass_ConfigActivity;

/**
 * Casts the argument to Boolean, so any other type throws ClassCastException, and a null argument
 * throws NullPointerException at the unboxing call.
 */
public final class BooleanValueHandler implements e.a.e.b {
    public static final BooleanValueHandler INSTANCE = new BooleanValueHandler();

    @Override
    public final void a(Object obj) {
        Boolean bool = (Boolean) obj;
        int defaultWidgetId = Compass_ConfigActivity.DEFAULT_WIDGET_ID;
        bool.booleanValue();
    }
}
