package app.compass.widget2;

import androidx.activity.result.ActivityResultCallback;

/**
 * Only unboxes the argument, so a null argument throws NullPointerException.
 */
public final class BooleanValueHandler implements ActivityResultCallback<Boolean> {
    public static final BooleanValueHandler INSTANCE = new BooleanValueHandler();

    @Override
    public final void onActivityResult(Boolean obj) {
        obj.booleanValue();
    }
}
