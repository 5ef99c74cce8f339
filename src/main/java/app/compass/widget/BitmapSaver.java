/*
 * Runnable that writes the bitmap as a PNG to <key>.png in the app-private "pics" directory, the
 * file AppUtils.loadSavedBitmap reads back. An existing file with that key is overwritten, and
 * failures are logged, not thrown.
 */
package app.compass.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public final class BitmapSaver implements Runnable {
    public final Bitmap bitmap;
    public final String key;
    public final Context context;

    public BitmapSaver(Bitmap bitmap, String key, Context context) {
        this.bitmap = bitmap;
        this.key = key;
        this.context = context;
    }

    @Override
    public void run() {
        Log.d(AppUtils.TAG, "saveBitmapToLocalStorage STARTED => " + bitmap + ", key = " + key);
        FileOutputStream fos;
        File dir = new ContextWrapper(context).getDir("pics", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, key + ".png");
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (Exception e) {
            Log.e(AppUtils.TAG, e.getMessage(), e);
        }
        Log.d(AppUtils.TAG, "saveBitmapToLocalStorage DONE");
    }
}
