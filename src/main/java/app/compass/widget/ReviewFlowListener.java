/*
 * Handles the result of a review request task. When task.e() is true it casts task.d() to
 * ReviewInfo and starts PlayCoreDialogWrapperActivity. The intent carries reviewInfo.a(), the
 * decor view's system UI visibility and a result receiver built from the manager's b and a new n
 * instance. It then attaches the shared ReviewFlowLogger, on executor e_2.a, to that instance's
 * task and calls c() on it. When task.e() is false it only logs an error.
 */
package app.compass.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import c.c.a.d.a.h.r;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import java.util.concurrent.Executor;

import ru.norrirel.compasswidget.MainActivity;

public final class ReviewFlowListener implements c.c.a.d.a.h.a {
    public final MainActivity activity;
    public final c.c.a.d.a.f.c_2 reviewManager;

    public ReviewFlowListener(MainActivity activity, c.c.a.d.a.f.c_2 reviewManager) {
        this.activity = activity;
        this.reviewManager = reviewManager;
    }

    @Override
    public final void a(r task) {
        Activity activity = this.activity;
        c.c.a.d.a.f.c_2 manager = this.reviewManager;
        if (task.e()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.d();
            // Launch the review flow through the Play Core dialog wrapper
            Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.a());
            // The flags are read from the activity's current decor view at the moment the intent
            // is built.
            intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
            c.c.a.d.a.h.n completionSource = new c.c.a.d.a.h.n<>();
            intent.putExtra("result_receiver", new c.c.a.d.a.f.b(manager.b, completionSource));
            activity.startActivity(intent);
            r flowTask = completionSource.a;
            Executor executor = c.c.a.d.a.h.e_2.a;
            flowTask.b.a(new c.c.a.d.a.h.g_2<>(executor, ReviewFlowLogger.instance));
            flowTask.c();
            return;
        }
        // Reached only when task.e() is false; no activity is started.
        Log.e(MainActivity.TAG, "rateAppInApp addOnCompleteListener ERROR: There was some problem, continue regardless of the result.");
    }

}
