/*
 * Background thread whose work is to post a call to the activity's restorePurchases, with the
 * stored context, onto the UI thread; the thread then ends without waiting for that call to run.
 */
package app.compass.widget;

import android.content.Context;

import ru.norrirel.compasswidget.MainActivity;

public class UiRefreshThread extends Thread {
    public final MainActivity activity;
    public final Context context;

    public UiRefreshThread(MainActivity taskActivity, Context context) {
        this.activity = taskActivity;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // This try covers only the posting; an exception thrown inside restorePurchases
            // happens later on the UI thread and is not caught here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.restorePurchases(context);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
