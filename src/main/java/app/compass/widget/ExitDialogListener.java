/*
 * Dialog click handler that asks the main activity to request an in-app review with the
 * application context; any exception from that request is printed and swallowed, so the click
 * itself never throws.
 */
package app.compass.widget;

import android.content.DialogInterface;

import ru.norrirel.compasswidget.MainActivity;

public class ExitDialogListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            this.activity.requestInAppReview(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
