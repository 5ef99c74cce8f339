// Stand-in for Google Play Billing: the task that asks for a buy intent. The answer is OK; the purchase flow then
// runs in ProxyBillingActivity, which ends it without a purchase.
package c.b.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class e0 implements Callable<Bundle> {
    public e0(d_2 client, f_2 params, SkuDetails skuDetails) {
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }
}
