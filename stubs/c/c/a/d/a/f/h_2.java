// Stand-in for Play in-app review: the review service (a = its connection, b = the app's package name). Here it is
// always present and grants every review request.
package c.c.a.d.a.f;

import android.content.Context;

import c.c.a.d.a.d.f_2;

public class h_2 {
    public static final f_2 c_4 = new f_2("ReviewService");

    public final Connection a = new Connection();
    public final String b;

    public h_2(Context context) {
        this.b = context.getPackageName();
    }

    /** The connection to the review service: runs each request handed to it. */
    public static final class Connection {
        public void a(Runnable request) {
            request.run();
        }
    }
}
