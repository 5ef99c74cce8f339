// Stand-in for Google Play Billing: the result of a billing call (a = response code, b = debug message).
package c.b.a.a;

public class g_2 {
    public int a;
    public String b;
}
