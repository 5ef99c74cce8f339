package app.compass.widget2;

import androidx.activity.result.ActivityResultCallback;

import ru.norrirel.compasswidget.widgets.Compass_ConfigActivity;

/**
 * Casts the argument to Boolean, so any other type throws ClassCastException, and a null argument
 * throws NullPointerException at the unboxing call.
 */
public final class BooleanValueHandler implements ActivityResultCallback<Boolean> {
    public static final BooleanValueHandler INSTANCE = new BooleanValueHandler();

    @Override
    public final void onActivityResult(Boolean obj) {
        Boolean bool = (Boolean) obj;
        int defaultWidgetId = Compass_ConfigActivity.DEFAULT_WIDGET_ID;
        bool.booleanValue();
    }
}
