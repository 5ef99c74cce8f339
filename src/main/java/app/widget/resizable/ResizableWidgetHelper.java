/*
 * Sizes the text of a resizable home-screen widget, and also bundles standalone helpers.
 * buildResizableViews reads per-widget text settings from SharedPreferences and converts the
 * host's reported size from dp to pixels. It sets icon and secondary-text visibility on both the
 * RemoteViews and an offscreen inflated layout. It then calls measureTextLayout repeatedly in a
 * binary search for the largest primary text size whose WidgetSizes result has no violations. The
 * chosen sizes are scaled, applied to the RemoteViews and written back to preferences per
 * orientation, while the other static helpers share no state with that path or each other.
 */
package app.widget.resizable;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

import app.compass.widget.AppUtils;
import app.compass.widget.layout.WidgetSizes;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.R;

/**
 * The class has no fields, so no call here depends on another having run first.
 */
public final class ResizableWidgetHelper {
   /**
    * Skips the call when both arguments are the same object, since Throwable.addSuppressed rejects
    * self-suppression with IllegalArgumentException.
    */
   public static final void addSuppressed(Throwable throwable, Throwable exception) {
      if (throwable != exception) {
         kotlin.ExceptionsKt.addSuppressed(throwable, exception);
      }
   }

   /**
    * Wraps the iterator without consuming it; items are pulled only as the sequence is iterated,
    * and the iterator can be walked only once.
    */
   public static final <T> kotlin.sequences.Sequence<T> asSequence(Iterator<? extends T> iterator) {
      return kotlin.sequences.SequencesKt.asSequence(iterator);
   }

   /**
    * Returns the RemoteViews for appLayout with icon visibility, secondary-text visibility and
    * text sizes set, and as a side effect stores the chosen sizes and target width in sp under
    * keys for this widget and orientation.
    */
   public static RemoteViews buildResizableViews(Context context, SharedPreferences sp, boolean showIconSelected, int appLayout,
      AppWidgetManager appWidgetManager, int widgetID, Bundle appWidgetOptions, boolean landOrPort,
      float font_size_scale, float appwidget_text_scalefactor) {
      RemoteViews mainView = new RemoteViews(context.getPackageName(), appLayout);
      // The icon and secondary-text choices below go on the views that are returned.
      RemoteViews rv = mainView;

      SharedPreferences.Editor editor = sp.edit();
      // Each key ends in widgetID, so every widget instance keeps its own texts and toggle; the
      // toggle defaults to true when absent.
      String primaryText = sp.getString("widget_primary_text_" + widgetID, "");
      String secondaryText = sp.getString("widget_secondary_text_" + widgetID, "");
      boolean showSecondaryTextOptionSelected = sp.getBoolean("widget_show_secondary_text_" + widgetID, true);
      // An empty or missing stored value falls back to these placeholder texts, so the measurement
      // below always has text to size.
      if (primaryText.equals("")) primaryText = "100";
      if (secondaryText.equals("")) secondaryText = "KM";
      Log.d("ResizableWidgetHelper", "primaryText = " + primaryText + ", secondaryText = " + secondaryText + ", showSecondaryTextOptionSelected = " + showSecondaryTextOptionSelected);
      
      int targetWidth, targetHeight;
         /* Calculate the available space in pixels */
         Bundle opts = appWidgetManager.getAppWidgetOptions(widgetID);
         int width, height, min_height, min_width;
         Resources r = context.getResources();
         DisplayMetrics dm = r.getDisplayMetrics();
         float mScale = dm.density;
         // Option values are in dp and multiplying by density gives pixels, e.g. 110 dp at density
         // 2.625 gives (int) 288.75 = 288 px; a missing option reads as 0 from getInt.
         min_height = (int) (mScale * opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
         height = (int) (mScale * opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
         min_width = (int) (mScale * opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
         width = (int) (mScale * opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));

         // When landOrPort is true (the "port" keys below) the narrow minimum width and tall
         // maximum height are used; otherwise the wide maximum width and short minimum height.
         targetWidth = landOrPort ? min_width : width;
         targetHeight = landOrPort ? height : min_height;
         // targetWidth and targetHeight are the widget bounds to which the contents are scaled
         
         Log.d("ResizableWidgetHelper", "minHeightPx = " + min_height + ", maxHeightPx = " + height + ", minWidthPx = " + min_width + ", maxWidthPx = " + width);

      try {
         // 140 dp in pixels splits the large icon from the small one: at density 2.0 a 300 px
         // width shows widget_icon and a 280 px width shows widget_icon_small; with the icon
         // option off both are hidden.
         if (showIconSelected && targetWidth > 140*mScale) {
            rv.setViewVisibility(R.id.widget_icon, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_icon_small, View.GONE);
         } else if (showIconSelected && targetWidth <= 140*mScale) {
            rv.setViewVisibility(R.id.widget_icon, View.GONE);
            rv.setViewVisibility(R.id.widget_icon_small, View.VISIBLE);
         } else {
            rv.setViewVisibility(R.id.widget_icon, View.GONE);
            rv.setViewVisibility(R.id.widget_icon_small, View.GONE);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      if (showSecondaryTextOptionSelected) {
         rv.setViewVisibility(R.id.secondary_text_container, View.VISIBLE);
      } else {
         rv.setViewVisibility(R.id.secondary_text_container, View.GONE);
      }
      // The 250 stored as maxTextSize is used below as the first, largest text size to try.
      WidgetSizes highWidgetBounds = new WidgetSizes(targetWidth, targetHeight, 250, null);
      Boolean showSecondary = showSecondaryTextOptionSelected;

      Log.d("ResizableWidgetHelper", "optimizeSizes");
      // The layout is inflated offscreen to measure the text at different sizes
      View view = LayoutInflater.from(context).inflate(R.layout.widget_resizable, null);
      // The offscreen view gets the same icon and secondary-text visibility as the RemoteViews, so
      // its measurement reflects what the widget will show.
      float density = context.getResources().getDisplayMetrics().density;
      try {
         ImageView icon = (ImageView) view.findViewById(R.id.widget_icon);
         ImageView iconSmall = (ImageView) view.findViewById(R.id.widget_icon_small);
         if (showIconSelected && targetWidth > 140*density) {
            if (icon != null) icon.setVisibility(View.VISIBLE);
            if (iconSmall != null) iconSmall.setVisibility(View.GONE);
         } else if (showIconSelected && targetWidth <= 140*density) {
            if (icon != null) icon.setVisibility(View.GONE);
            if (iconSmall != null) iconSmall.setVisibility(View.VISIBLE);
         } else {
            if (icon != null) icon.setVisibility(View.GONE);
            if (iconSmall != null) iconSmall.setVisibility(View.GONE);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      LinearLayout secondaryContainer = (LinearLayout) view.findViewById(R.id.secondary_text_container);
      if (showSecondary) {
         secondaryContainer.setVisibility(View.VISIBLE);
      } else {
         secondaryContainer.setVisibility(View.GONE);
         // Clearing the text when its container is hidden keeps it out of every measurement pass
         // below.
         secondaryText = "";
      }

      // The largest size is tried first; if it already fits, no search runs.
      WidgetSizes optimizeSizes = measureTextLayout(highWidgetBounds, highWidgetBounds.maxTextSize, view, appwidget_text_scalefactor, primaryText, secondaryText, showSecondary);
      // Breaking to this label leaves the whole if/else at once, skipping its closing log call.
      search:
      if (!WidgetSizes.hasViolations(optimizeSizes)) {
         Log.d("ResizableWidgetHelper", "(low) high.hasViolations: " + optimizeSizes);
      } else {
         WidgetSizes high = optimizeSizes;
         // Size 1 is the lower bound; if even it has violations, that size-1 result is kept as the
         // answer and no search runs.
         optimizeSizes = measureTextLayout(highWidgetBounds, 1, view, appwidget_text_scalefactor, primaryText, secondaryText, showSecondary);
         if (!WidgetSizes.hasViolations(optimizeSizes)) {
            // Binary search for the largest primary text size without violations
            while (true) {
               // optimizeSizes always holds a fitting result and best starts at the smallest size
               // known to violate. From 1 and 250: guess 125 violates, then 63 fits, so the next
               // round searches 63..125 with guess 94.
               WidgetSizes best = high;
               do {
                  int lowSize = optimizeSizes.primaryTextSize;
                  int highSize = best.primaryTextSize;
                  if (lowSize == highSize) {
                     break search;
                  }
                  // The integer midpoint rounds down, so it equals lowSize once the bounds are
                  // adjacent (e.g. 63 and 64), which ends the search keeping lowSize's result.
                  final int guess = (highSize + lowSize)/2;
                  if (guess == lowSize) {
                     break search;
                  }
                  // high keeps the last violating result so the outer loop can restore it as the
                  // upper bound after a fitting guess.
                  high = best;
                  best = measureTextLayout(highWidgetBounds, guess, view, appwidget_text_scalefactor, primaryText, secondaryText, showSecondary);
               } while (WidgetSizes.hasViolations(best));
               optimizeSizes = best;
            }
         }
         Log.d("ResizableWidgetHelper", "(low) low.hasViolations: " + optimizeSizes);
      }
      Log.d("ResizableWidgetHelper", "sizes = " + optimizeSizes.toString());

      // font_size_scale is applied to the measured pixel size before AppUtils converts it, e.g. 94
      // px at scale 0.9 gives (int) 84.6 = 84.
      int dt = (int) (optimizeSizes.primaryTextSize * font_size_scale);
      int psize = AppUtils.scaleToScreenWidth(context, dt);
      int ssize = AppUtils.scaleToScreenWidth(context, (int) (optimizeSizes.secondaryTextSize * font_size_scale));
      Log.d("ResizableWidgetHelper", "widgetID = " + widgetID + ", PRIMARY TEXT SIZE = " + optimizeSizes.primaryTextSize + ", scaled = " + dt + ", inDp = " + psize + ", portrait = " + landOrPort);

      // Only mainView gets the sizes; the secondary size is applied only when that text is shown,
      // yet both values are stored below.
      WidgetViewUtils.setTextSizeUniversal(context, R.id.primary_text, psize, mainView, null);
      if (showSecondaryTextOptionSelected) {
         WidgetViewUtils.setTextSizeUniversal(context, R.id.secondary_text, ssize, mainView, null);
      }
      Log.d("ResizableWidgetHelper", optimizeSizes.toString());
      // Keys split by orientation and widget so each orientation keeps its own chosen sizes; apply
      // writes the edits asynchronously.
      editor.putInt((landOrPort ? "widget_size_port_primary_text_dp_":"widget_size_land_primary_text_dp_")+widgetID, psize);
      editor.putInt((landOrPort ? "widget_size_port_secondary_text_dp_":"widget_size_land_secondary_text_dp_")+widgetID, ssize);
      editor.putInt((landOrPort ? "widget_width_port_text_":"widget_width_land_text_")+widgetID, targetWidth);
      editor.apply();
      return mainView;
   }

   /**
    * Accepts 2 through 36 inclusive and returns the argument unchanged.
    */
   public static final int checkRadix(int radix) {
      if (2 > radix || 36 < radix) {
         throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new kotlin.ranges.IntRange(2, 36));
      }
      return radix;
   }

   public static final <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultSize) {
      return ((Collection) iterable).size();
   }

   /**
    * Wraps the exception in Kotlin's Result failure form, for storing where a Result value is
    * expected.
    */
   public static final Object createFailure(Throwable exception) {
      return kotlin.ResultKt.createFailure(exception);
   }

   /**
    * Upper-case forms are compared before lower-case forms because case mapping is not symmetric
    * for every character, so one check alone can miss a match.
    */
   public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
      if (first == second) {
         return true;
      }
      if (!ignoreCase) {
         return false;
      }
      if (Character.toUpperCase(first) == Character.toUpperCase(second)) {
         return true;
      }
      return Character.toLowerCase(first) == Character.toLowerCase(second);
   }

   /**
    * A null first argument gives false even when second is also null; a null second with a
    * non-null first also gives false.
    */
   public static final boolean stringsEqual(String first, String second, boolean ignoreCase) {
      if (first == null) {
         return false;
      }
      return !ignoreCase ? first.equals(second) : first.equalsIgnoreCase(second);
   }

   public static final String classSimpleName(Object o) {
      return o.getClass().getSimpleName();
   }

   /**
    * Gives the identity hash as lowercase hex without leading zeros, ignoring any overridden
    * hashCode.
    */
   public static final String hexAddress(Object o) {
      return Integer.toHexString(System.identityHashCode(o));
   }

   /**
    * Returns the reference type for a KClass: non-primitive classes pass through and primitives
    * map to their wrapper, so int becomes Integer and void becomes Void.
    */
   public static final <T> Class<T> javaObjectType(kotlin.reflect.KClass<T> kClass) {
      Class javaClass = ((kotlin.jvm.internal.ClassBasedDeclarationContainer) kClass).getJClass();
      if (!javaClass.isPrimitive()) {
         return javaClass;
      }
      // Primitive classes are replaced by their boxed counterparts
      switch (javaClass.getName()) {
         case "double":
            javaClass = Double.class;
            break;
         case "int":
            javaClass = Integer.class;
            break;
         case "byte":
            javaClass = Byte.class;
            break;
         case "char":
            javaClass = Character.class;
            break;
         case "long":
            javaClass = Long.class;
            break;
         case "void":
            javaClass = Void.class;
            break;
         case "boolean":
            javaClass = Boolean.class;
            break;
         case "float":
            javaClass = Float.class;
            break;
         case "short":
            javaClass = Short.class;
            break;
         default:
            break;
      }
      return javaClass;
   }

   /**
    * Builds a fresh WidgetSizes with prev's bounds, sets both TextViews to the candidate pixel
    * size, measures the whole offscreen view and records the view and primary-text dimensions. The
    * view is changed on every call, so the last call's texts and sizes remain set on it.
    */
   public static WidgetSizes measureTextLayout(WidgetSizes prev, int textSizeInPixels, View view, float appwidget_text_scalefactor, String primaryText, String secondaryText, Boolean showSecondaryTextOptionSelected) {
      WidgetSizes r = new WidgetSizes(prev.targetWidth, prev.targetHeight, prev.maxTextSize);
      TextView tv1 = (TextView) view.findViewById(R.id.primary_text);
      TextView tv2 = (TextView) view.findViewById(R.id.secondary_text);
      r.primaryTextSize = textSizeInPixels;
      // The secondary size is the primary size divided by the scale factor, rounded and floored at
      // 1, e.g. 100 px / 2.5 = 40 px.
      r.secondaryTextSize = Math.max(1, Math.round(textSizeInPixels /appwidget_text_scalefactor));
      tv1.setText(primaryText);
      if (showSecondaryTextOptionSelected) tv2.setText(secondaryText);
      tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.primaryTextSize);
      if (showSecondaryTextOptionSelected) tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.secondaryTextSize);

      // getSize keeps only the size bits of the raw pixel value; with UNSPECIFIED mode the view
      // reports its natural size at this text size rather than being held to the target.
      int widthSpec = View.MeasureSpec.getSize(r.targetWidth);
      int heightSpec = View.MeasureSpec.getSize(r.targetHeight);

      int layoutWidthSpec = View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.UNSPECIFIED);
      int layoutHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.UNSPECIFIED);

      view.measure(layoutWidthSpec, layoutHeightSpec);
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      r.measuredWidth = view.getMeasuredWidth();
      r.measuredHeight = view.getMeasuredHeight();
      // Only the primary TextView's own size is recorded; the secondary text shows up only in the
      // overall measured size.
      r.textWidth = tv1.getMeasuredWidth();
      r.textHeight = tv1.getMeasuredHeight();
      
      Log.d("ResizableWidgetHelper", "low mMeasuredWidthPx: " + r.measuredWidth);
      Log.d("ResizableWidgetHelper", "low mMeasuredTextViewWidthPx: " + r.textWidth);
      return r;
   }

   /**
    * Java's % keeps the dividend's sign, so a negative remainder is shifted up: -7 % 3 is -1 but
    * this returns 2; a zero divisor throws ArithmeticException.
    */
   public static final int positiveMod(int dividend, int divisor) {
      int remainder = dividend % divisor;
      return remainder < 0 ? remainder + divisor : remainder;
   }

   /**
    * The comparison is case-sensitive, so every string other than exactly GET or HEAD, including
    * lowercase "get", returns true.
    */
   public static boolean permitsRequestBody(String method) {
      return !method.equals("GET") && !method.equals("HEAD");
   }

   /**
    * Both branches delegate to String.regionMatches, which returns false rather than throwing for
    * a negative offset or a range past either string's end.
    */
   public static final boolean regionMatches(String receiver, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
      return !ignoreCase ? receiver.regionMatches(thisOffset, other, otherOffset, length)
         : receiver.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
   }

   /**
    * Joins the encoded path and query with '?', e.g. /a/b and x=1 give /a/b?x=1; a null query
    * returns the path alone, while an empty non-null query leaves a trailing '?'.
    */
   public static String requestPath(HttpUrl url) {
      String path = url.encodedPath();
      String query = url.encodedQuery();
      return query != null ? path + "?" + query : path;
   }

   /**
    * Parses the property as a signed decimal long and range-checks it. A missing or unreadable
    * property returns defaultValue unchecked, while an unparsable or out-of-range value throws
    * IllegalStateException.
    */
   public static final long systemProp(String propertyName, long defaultValue, long minValue, long maxValue) {
      String value = getSystemProperty(propertyName);
      if (value != null) {
         checkRadix(10);
         Long parsed = null;
         parse:
         {
            int length = value.length();
            if (length == 0) {
               break parse;
            }
            boolean negative = false;
            // start skips a leading sign; a lone '+' or '-', or any other leading character below
            // '0', is rejected.
            int start = 1;
            // limit is the most negative total allowed: -Long.MAX_VALUE for positive input and
            // Long.MIN_VALUE for negative, so "-9223372036854775808" parses but
            // "9223372036854775808" fails.
            long limit = -Long.MAX_VALUE;
            char firstChar = value.charAt(0);
            if (firstChar < '0') {
               if (length == 1) {
                  break parse;
               }
               if (firstChar == '-') {
                  limit = Long.MIN_VALUE;
                  negative = true;
               } else if (firstChar != '+') {
                  break parse;
               }
            } else {
               start = 0;
            }
            // Digits are accumulated as a negative number so that Long.MIN_VALUE can be parsed
            final long limitForMaxRadix = -256204778801521550L;
            // The first bound is a loose early check; once result passes it, the bound tightens to
            // limit / 10, and passing that too means another multiply by 10 would overflow.
            long limitBeforeMul = limitForMaxRadix;
            long result = 0L;
            for (int index = start; index < length; index++) {
               int digit = Character.digit((int) value.charAt(index), 10);
               if (digit < 0) {
                  break parse;
               }
               if (result < limitBeforeMul) {
                  if (limitBeforeMul != limitForMaxRadix) {
                     break parse;
                  }
                  limitBeforeMul = limit / 10;
                  if (result < limitBeforeMul) {
                     break parse;
                  }
               }
               result *= 10;
               // Checks that subtracting the digit stays at or above limit before doing it, e.g.
               // "42" runs 0, -4, -42 and is then negated to 42.
               if (result < limit + digit) {
                  break parse;
               }
               result -= digit;
            }
            parsed = negative ? result : -result;
         }
         if (parsed == null) {
            throw new IllegalStateException("System property '" + propertyName + "' has unrecognized value '" + value + "'");
         }
         defaultValue = parsed;
         // The range is inclusive at both ends.
         if (minValue > defaultValue || maxValue < defaultValue) {
            throw new IllegalStateException("System property '" + propertyName + "' should be in range " + minValue + ".." + maxValue + ", but is '" + defaultValue + "'");
         }
      }
      return defaultValue;
   }

   public static final String getSystemProperty(String propertyName) {
      String value = null;
      // A SecurityException counts as an absent property, yielding null.
      try {
         value = System.getProperty(propertyName);
      } catch (SecurityException e) {}
      return value;
   }

   // Bit 4 of the mask selects the default minimum, bit 8 the default maximum
   public static int systemPropInt(String propertyName, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
      // The value has passed int bounds before the narrowing cast, so it fits; e.g. mask 12 sets
      // both bits and checks against 1..Integer.MAX_VALUE.
      return (int) systemProp(propertyName, defaultValue, (mask & 4) != 0 ? 1 : minValue, (mask & 8) != 0 ? Integer.MAX_VALUE : maxValue);
   }

   // Bit 4 of the mask selects the default minimum, bit 8 the default maximum
   public static long systemPropLong(String propertyName, long defaultValue, long minValue, long maxValue, int mask, Object marker) {
      return systemProp(propertyName, defaultValue, (mask & 4) != 0 ? 1L : minValue, (mask & 8) != 0 ? Long.MAX_VALUE : maxValue);
   }

   /**
    * Drains the sequence's iterator once into an ArrayList, then passes it to Kotlin's toList for
    * the returned list; an endless sequence never returns.
    */
   public static final <T> List<T> toList(kotlin.sequences.Sequence<? extends T> sequence) {
      ArrayList list = new ArrayList<>();
      for (Iterator<? extends T> iterator = sequence.iterator(); iterator.hasNext();) {
         Object item = iterator.next();
         list.add(item);
      }
      return kotlin.collections.CollectionsKt.toList(list);
   }

   /**
    * Returns true only if signature, in Base64, is a valid SHA1withRSA signature over signedData
    * under the Base64 X.509 RSA public key; any empty or null argument gives false.
    */
   public static boolean verifySignature(String base64PublicKey, String signedData, String signature) throws IOException {
      boolean empty = TextUtils.isEmpty(signedData);
      boolean verified = false;
      if (!empty && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
         PublicKey key;
         try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // A malformed key spec surfaces as IOException, while a missing algorithm is rethrown
            // as RuntimeException.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
         }
         byte[] signatureBytes;
         try {
            // Base64.decode throws IllegalArgumentException on bad input; that case returns false
            // instead of throwing.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
         } catch (IllegalArgumentException e) {
            return verified;
         }
         try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, UTF-8 on Android, so the signature must
            // cover those exact bytes.
            verifier.update(signedData.getBytes());
            if (verifier.verify(signatureBytes)) {
               verified = true;
            }
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         } catch (InvalidKeyException | SignatureException e) {
            // An invalid key or signature counts as a failed verification
         }
         return verified;
      }
      return false;
   }

   /**
    * Gives a capacity that holds expectedSize entries under a 0.75 load factor: 0 to 2 add one, 12
    * gives (int)(16 + 1) = 17, sizes from 2^30 up give Integer.MAX_VALUE, and negative input is
    * returned unchanged.
    */
   public static final int mapCapacity(int expectedSize) {
      if (expectedSize >= 0) {
         if (expectedSize < 3) {
            expectedSize++;
         } else if (expectedSize < 1073741824) {
            expectedSize = (int) (expectedSize / 0.75F + 1.0F);
         } else {
            expectedSize = Integer.MAX_VALUE;
         }
      }
      return expectedSize;
   }
}
