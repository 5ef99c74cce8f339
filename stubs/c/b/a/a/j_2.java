// Stand-in for Google Play Billing: the task that asks for a buy intent. The answer is OK; the purchase flow then
// runs in ProxyBillingActivity, which ends it without a purchase.
package c.b.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class j_2 implements Callable<Bundle> {
    public j_2(d_2 client, SkuDetails skuDetails, String skuType) {
    }

    @Override
    public Bundle call() {
        // The arguments are ignored and no buy intent is returned.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }
}
