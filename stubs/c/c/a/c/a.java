// Stand-in for Play in-app review: sets whether one of the app's components is enabled.
package c.c.a.c;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public final class a {
    public static void w(PackageManager packageManager, ComponentName component, int state) {
        packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }
}
