/*
 * Holds one global static flag, serviceRunning, which starts as false.
 */
package app.compass.widget;

public class FeatureFlags {
    public static boolean serviceRunning;
}
