// Stand-in for Play in-app review: a logger that formats its message and logs it at the given priority.
package c.c.a.d.a.d;

import android.util.Log;

import java.util.Locale;

public class f_2 {
    public final String tag;

    public f_2(String tag) {
        this.tag = tag;
    }

    public void b(int priority, String format, Object[] args) {
        Log.println(priority, tag, String.format(Locale.US, format, args));
    }
}
