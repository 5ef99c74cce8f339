// Stand-in for Play in-app review: the review manager (a = the review service, b = the main-thread handler).
package c.c.a.d.a.f;

import android.os.Handler;
import android.os.Looper;

public class c_2 {
    public final h_2 a;
    public final Handler b = new Handler(Looper.getMainLooper());

    public c_2(h_2 service) {
        this.a = service;
    }
}
