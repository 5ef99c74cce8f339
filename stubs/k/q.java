// Stand-in for OkHttp's HttpUrl (not on the class path): only the two members
// ResizableWidgetHelper.requestPath reads, e() = the encoded path, g() = the encoded query or null.
package k;

public abstract class q {
    public abstract String e();

    public abstract String g();
}
