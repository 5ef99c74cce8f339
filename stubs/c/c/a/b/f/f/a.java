// Stand-in for Google Play Billing: the billing library's logging and bundle reading helpers.
package c.c.a.b.f.f;

import android.os.Bundle;
import android.util.Log;

public final class a {
    /** Logs a verbose message. */
    public static void a(String tag, String msg) {
        Log.v(tag, msg);
    }

    /** Logs a warning. */
    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** The response code in a bundle: 6 (error) without a bundle, 0 (OK) when not set. */
    public static int d(Bundle bundle, String tag) {
        if (bundle == null) {
            b(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    /** The debug message in a bundle, empty when not set. */
    public static String e(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        String message = bundle.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }
}
