/*
 * Holds a widget's target size in pixels with its latest container and text measurements and font
 * sizes, so a layout pass can check for overflow and log a readable report. Callers fill the
 * public measured fields after each measurement, then call hasViolations or toString; nothing here
 * measures by itself.
 */
package app.compass.widget.layout;

import android.util.Log;

import java.util.Locale;

import app.compass.widget2.ConstructorMarker;

/**
 * Keeps a target size and the most recent measurements. The measured, text and font fields stay 0
 * until callers assign them.
 */
public final class WidgetSizes {
    /**
     * Not read or printed anywhere in this class; only primaryTextSize appears in the report.
     */
    public int secondaryTextSize;

    /**
     * Pixels of the last container measurement, compared strictly against the targets both in
     * hasViolations and in toString.
     */
    public int measuredWidth;
    public int measuredHeight;

    public int textWidth;
    public int textHeight;

    /**
     * Fixed at construction; both constructors set these three fields in the same way.
     */
    public final int targetWidth;
    public final int targetHeight;
    public final int maxTextSize;

    public int primaryTextSize;

    public WidgetSizes(int targetWidth, int targetHeight, int maxTextSize) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.maxTextSize = maxTextSize;
    }

    /**
     * Stores the same three values as the other constructor. The marker is never read, so null is
     * accepted.
     */
    public WidgetSizes(int targetWidth, int targetHeight, int maxTextSize,
                       ConstructorMarker constructorMarker) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.maxTextSize = maxTextSize;
    }

    /**
     * Only a strict excess counts. With a target of 300, a measured 300 passes and 301 fails.
     * The maximum text size plays no part in the check.
     */
    public static   boolean hasViolations(WidgetSizes sizes) {

        // The line is logged on every call, before the comparison, so each check leaves a trace
        // even when it passes.
        Log.d("ResizableWidgetHelper", "low hasViolations... mMeasuredWidthPx: " + sizes.measuredWidth + ", mTargetWidthPx: " + sizes.targetWidth + ", mMeasuredHeightPx: " + sizes.measuredHeight + ", mTargetHeightPx: " + sizes.targetHeight);
        return sizes.measuredWidth > sizes.targetWidth || sizes.measuredHeight > sizes.targetHeight;
    }

    public static void appendFormatted(StringBuilder sb, String fmt, Object... args) {
        // Locale.ENGLISH keeps digits as ASCII whatever the device locale is.
        sb.append(String.format(Locale.ENGLISH, fmt, args));
    }

    @Override
    public String toString() {
        // 1000 is only the starting capacity; the builder grows if the report is longer.
        StringBuilder sb = new StringBuilder(1000);

        // The report begins with a line break, so when it is appended to other text its first line
        // starts on a new line.
        sb.append("\n");

        appendFormatted(sb, "Target dimensions: %dpx x %dpx\n", targetWidth, targetHeight);
        appendFormatted(sb, "Last valid widget container measurement: %dpx x %dpx\n", measuredWidth, measuredHeight);
        appendFormatted(sb, "Last text primaryText measurement: %dpx x %dpx\n", textWidth, textHeight);

        // An exceeded line is added only for a dimension that is actually over its target.
        if (measuredWidth > targetWidth)
            appendFormatted(sb, "Measured width %dpx exceeded widget width %dpx\n", measuredWidth, targetWidth);
        // The same strict rule applies to height: a measured 250 against a target of 240 adds the
        // height line, while 240 adds nothing.
        if (measuredHeight > targetHeight)
            appendFormatted(sb, "Measured height %dpx exceeded widget height %dpx\n", measuredHeight, targetHeight);

        // Only the primary font size is reported, and it prints 0 until a caller assigns it.
        appendFormatted(sb, "PrimaryText font: %dpx\n", primaryTextSize);
        return sb.toString();
    }
}
