// Stand-in for Google Play Billing: parameters of an acknowledgement (a = purchase token).
package c.b.a.a;

public class a {
    public String a;
}
