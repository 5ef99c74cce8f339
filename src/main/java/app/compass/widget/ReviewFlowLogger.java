/*
 * Logs a fixed debug message each time a(task) is called and ignores the task; ReviewFlowListener
 * attaches the shared static instance to its review flow task.
 */
package app.compass.widget;

import android.util.Log;

import c.c.a.d.a.h.r;

import ru.norrirel.compasswidget.MainActivity;

public final class ReviewFlowLogger implements c.c.a.d.a.h.a {
    public static final ReviewFlowLogger instance = new ReviewFlowLogger();

    public ReviewFlowLogger() {
    }

    @Override
    public final void a(r task) {
        Log.d(MainActivity.TAG, "rateAppInApp launchReviewFlow DONE: The flow has finished");
    }
}
