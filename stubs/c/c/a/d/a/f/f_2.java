// Stand-in for Play in-app review: a review request: completes its task with a ReviewInfo.
package c.c.a.d.a.f;

import c.c.a.d.a.h.n;

import com.google.android.play.core.review.ReviewInfo;

public class f_2 implements Runnable {
    public final n<?> c;

    public f_2(h_2 service, n<?> source, n<?> resultSource) {
        this.c = resultSource;
    }

    @Override
    public void run() {
        c.a.a(new ReviewInfo(null));
    }
}
