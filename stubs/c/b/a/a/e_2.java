// Stand-in for Google Play Billing: listener told when the billing connection is set up (b) or lost (a).
package c.b.a.a;

public interface e_2 {
    void b(g_2 billingResult);

    void a();
}
