/*
 * Static helpers for the widget, grouped around angles, colours, bitmaps, drawable lookup by name
 * and service start-up. Every name-based drawable lookup first reduces its input with getBaseName,
 * so "res/drawable/needle.png" and "needle" resolve alike through Resources.getIdentifier.
 * loadSavedBitmap reads the <key>.png files that BitmapSaver writes into the private "pics"
 * directory. cachedScreenWidth is the only shared state; the first scaleToScreenWidth call fills
 * it and later calls reuse it.
 */
package app.compass.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.drakeet.support.toast.ToastCompat;

import ru.norrirel.compasswidget.CompassService;
import ru.norrirel.compasswidget.R;

public class AppUtils {

    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Replaces only the alpha channel when alpha is 0..255 and otherwise returns color unchanged.
     * For example, withAlpha(0xFF112233, 0x80) gives 0x80112233, while an alpha of 300 leaves the
     * colour as it was.
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha <= 0xFF && alpha >= 0x0) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return color;
    }

    /**
     * Initial great-circle bearing in degrees, 0 at north and growing clockwise. atan2 gives
     * -180..180, and adding 360 before the modulo maps that to 0..360, excluding 360. From (0, 0)
     * to (0, 1), y is sin 1° and x is 0, so the result is 90.
     */
    public static double bearing(double startLat, double startLng, double endLat, double endLng) {
        double latitude1 = Math.toRadians(startLat);
        double latitude2 = Math.toRadians(endLat);
        double longDiff = Math.toRadians(endLng - startLng);
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longDiff);
        double result = ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        return result;
    }

    /**
     * Returns a BitmapDrawable's own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic size, or onto a 1x1 bitmap when it reports no positive width or
     * height, as colour drawables do.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Sets the caller's drawable bounds to the canvas size so it fills the bitmap; those
        // bounds stay on the drawable afterwards.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Adjusts a pair that is more than 180 apart so they differ by the shorter arc. For 350 and 10
     * the difference is 340; 10 is already in 0..360, so value1 drops by 360 and the result is
     * {-10, 10}. Pairs within 180 come back untouched.
     */
    public static float[] unwrapAngles(float value1, float value2) {
        float diff = Math.abs(value1 - value2);
        if (diff > 180) {
            boolean normalized = false;
            // Each pass moves value2 one 360 step toward 0..360, so 1000 takes two passes (640,
            // then 280). value1 is never normalized and is shifted at most once below.
            while (!normalized) {
                if (value2 > 360) {
                    value2 -= 360.0F;
                }
                if (value2 < 0) {
                    value2 += 360.0F;
                }
                if (value2 >= 0 && value2 <= 360) {
                    normalized = true;
                }
            }
            diff = Math.abs(value1 - value2);
            if (diff > 180) {
                if (value2 > value1) {
                    value1 += 360.0F;
                } else {
                    value1 -= 360.0F;
                }
            }
        }
        return new float[]{value1, value2};
    }

    /**
     * id must be a valid index into mBackgroundStylesMiddle or the array access throws. The
     * entry's base name is looked up as a drawable, giving 0 when none matches.
     */
    public static int getBackgroundStyleId(Context context, int id) {
        Resources res = context.getResources();
        String backgroundDrawableName = res.getStringArray(R.array.mBackgroundStylesMiddle)[id];
        int result = getDrawableId(context, backgroundDrawableName);
        return result;
    }

    /**
     * Returns null when the file is absent, when it cannot be decoded, or when opening or reading
     * it throws; in that last case the stack trace is printed first.
     */
    public static Bitmap loadSavedBitmap(Context context, String key) {
        try {
            File dir = new ContextWrapper(context).getDir("pics", Context.MODE_PRIVATE);
            File file = new File(dir, key + ".png");
            if (!file.exists()) {
                return null;
            }
            FileInputStream fis = new FileInputStream(file);
            Bitmap result = BitmapFactory.decodeStream(fis);
            fis.close();
            if (result != null) {
                return result;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws an anti-aliased disc with radius width / 2, then SRC_IN keeps bitmap pixels only
     * inside it. The disc is drawn before rotating, so only the bitmap turns by rotation degrees
     * about the centre.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, float rotation) {

        if (bitmap == null) {
            return null;
        }

        Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Integer division happens before the float conversion, so a 101-pixel-wide bitmap gets
        // centre x 50 and radius 50. The radius is taken from the width alone.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        canvas.rotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundedBitmap;
    }

    /**
     * Returns null for a null context or null resources, or when the base name matches no drawable
     * in this package.
     */
    public static Drawable getDrawableByName(Context context, String drawableName) {
        if (context == null) {
            return null;
        }
        if (context.getResources() == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(getBaseName(drawableName), "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * A null path gives 0, the same value getIdentifier returns for an unknown name.
     */
    public static Integer getDrawableId(Context context, String drawableFullPath) {
        if (drawableFullPath == null) {
            return 0;
        }
        String baseDrawableName = getBaseName(drawableFullPath);
        return context.getResources().getIdentifier(baseDrawableName, "drawable", context.getPackageName());
    }

    /**
     * Returns the input unchanged when it is null or when getBaseName throws; both the input and
     * the result are logged.
     */
    public static String getDrawableName(String drawableFullPath) {
        Log.d(TAG, "getDrawableName, drawableFullPath = " + drawableFullPath);
        if (drawableFullPath != null) {
            try {
                drawableFullPath = getBaseName(drawableFullPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getDrawableName DONE, drawableFullPath = " + drawableFullPath);
        return drawableFullPath;
    }

    /**
     * getResourceName gives "package:type/entry", so "pkg:drawable/needle" becomes "needle". An id
     * that names no resource throws Resources.NotFoundException before the null check is reached.
     */
    public static String getResourceBaseName(Context context, int resId) {
        String drawableFullPath = context.getResources().getResourceName(resId);
        if (drawableFullPath != null) {
            try {
                drawableFullPath = getBaseName(drawableFullPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawableFullPath;
    }

    /**
     * Keeps the text after the last slash, then the text before the first dot:
     * "res/drawable/a.9.png" gives "a", and ".png" gives an empty string. Input made only of
     * slashes splits into an empty array, so the length check leaves it whole.
     */
    public static String getBaseName(String resourceName) {
        String[] names = resourceName.split("/");
        if (names.length >= 1) {
            resourceName = names[names.length - 1];
        }
        if (resourceName.contains(".")) {
            resourceName = resourceName.split("\\.")[0];
        }
        return resourceName;
    }

    /**
     * Exceptions from creating or showing the toast are printed and swallowed.
     */
    public static void showToast(Context context, String s) {
        try {
            ToastCompat.makeText(context, s, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled once by scaleToScreenWidth and reused whatever context later calls pass. It holds
     * 1024 when reading the display width throws.
     */
    public static Integer cachedScreenWidth;

    /**
     * Returns dip times 1024 divided by the screen width, truncated by the int cast. On a
     * 2048-pixel screen, 100 gives 50 and 99 gives 49; on a 512-pixel screen, 100 gives 200.
     */
    public static int scaleToScreenWidth(Context context, float dip) {
        int referenceWidth = 1024;
        if (cachedScreenWidth == null) {
            try {
                cachedScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
            } catch (Exception e) {
                cachedScreenWidth = referenceWidth;
                e.printStackTrace();
            }
        }
        return (int) ((dip * referenceWidth) / cachedScreenWidth);
    }

    public static void startCompassService(Context context) {
        SharedPreferences sharedPreferencesRead = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts only when FeatureFlags.serviceRunning is false and "run_service_in_background"
        // is true, which is the default when unset.
        if (!FeatureFlags.serviceRunning) {
            if (sharedPreferencesRead != null && sharedPreferencesRead.getBoolean("run_service_in_background", true)) {
                Log.d(TAG, "startCompassServiceForced start");
                Intent widgetService = new Intent(context, CompassService.class);
                widgetService.setPackage("com.example.compasswidget");
                try {
                    // From API 26 the service is started with startForegroundService, which
                    // obliges it to call startForeground shortly after; older versions use
                    // startService. Exceptions from either call are logged and swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(widgetService);
                        Log.d(TAG, "startCompassServiceForced startForegroundService DONE");
                    } else {
                        context.startService(widgetService);
                        Log.d(TAG, "startCompassServiceForced startService DONE");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "startCompassServiceForced exception = " + e);
                }
            }
        }
    }
}
