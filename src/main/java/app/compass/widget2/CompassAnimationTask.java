/*
 * Animates a compass value from startValue to endValue over about 900 ms on whatever thread runs
 * it. Each frame, the interpolated value goes to the three static Compass update methods with the
 * stored context. The task then sleeps sleepMillis before the next frame. It stops at the end
 * value, after 900 ms or on the first exception.
 */
package app.compass.widget2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;

import ru.norrirel.compasswidget.widgets.Compass;

public class CompassAnimationTask implements Runnable {
    public final float endValue;
    public final float startValue;
    public final Interpolator interpolator;
    public final Context context;
    public final int sleepMillis;

    public CompassAnimationTask(Compass compass, Interpolator interpolator, float endValue, float startValue, Context context, int sleepMillis) {
        this.interpolator = interpolator;
        this.endValue = endValue;
        this.startValue = startValue;
        this.context = context;
        this.sleepMillis = sleepMillis;
    }

    @Override
    public void run() {
        // The uptime clock is used because it does not jump when the wall clock is changed.
        long startTime = SystemClock.uptimeMillis();
        float progress = 0.0f;
        while (progress <= 1.0f) {
            try {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Elapsed time over 900 ms gives the input fraction. With a linear interpolator,
                // 450 ms gives 0.5, so start 10 and end 30 blend to 30*0.5 + 10*0.5 = 20.
                progress = interpolator.getInterpolation((float) elapsed / 900.0f);
                float value = (endValue * progress) + (startValue * (1.0f - progress));
                // An interpolator may return more than 1 near the end; the value is then pinned to
                // endValue so it never overshoots.
                if (progress > 1.0f){
                    value = endValue;
                }
                Compass.updateNormalWidgets(context, value);
                Compass.updateCustomBitmaps(context, value);
                Compass.updateRotatedBkgWidgets(context, value);
                // Exits on the last frame even if the interpolator never reaches exactly 1.
                if (value == endValue || elapsed > 900) {
                    break;
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ignored) {

                }
            } catch (Exception e) {
                Log.d("CompassWidget", "updateCompassWidget exception = " + e);
                break;
            }
        }
    }

}
