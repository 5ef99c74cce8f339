// Stand-in for kotlinx.coroutines' system properties (not on the class path): only the field
// ResizableWidgetHelper.getSystemProperty reads, a = the number of available processors.
package i.a.t;

public final class g_2 {
    public static final int a = Runtime.getRuntime().availableProcessors();
}
