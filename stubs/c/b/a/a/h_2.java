// Stand-in for Google Play Billing: listener told of purchases updated by a purchase flow.
package c.b.a.a;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface h_2 {
    void a(g_2 billingResult, List<Purchase> purchases);
}
