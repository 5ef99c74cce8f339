// Stand-in for Google Play Billing: listener told of the details of the queried SKUs.
package c.b.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface i_2 {
    void a(g_2 billingResult, List<SkuDetails> list);
}
