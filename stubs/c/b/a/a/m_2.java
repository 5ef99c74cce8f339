// Stand-in for Google Play Billing: the task that queries SKU details: each asked-for SKU gets its details.
package c.b.a.a;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class m_2 implements Callable<Void> {
    public final String skuType;
    public final List<t> skus;
    public final i_2 listener;

    public m_2(d_2 client, String skuType, List<t> skus, i_2 listener) {
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws JSONException {
        ArrayList<SkuDetails> list = new ArrayList<>();
        for (t sku : skus) {
            // Details hold only productId and type; Play Store details also carry price and title.
            list.add(new SkuDetails(new JSONObject().put("productId", sku.a).put("type", skuType).toString()));
        }
        listener.a(r.k, list);
        return null;
    }
}
