// Stand-in for Google Play Billing: the billing client: a() ends the connection, b(type) lists the owned purchases,
// c(listener) starts the connection.
package c.b.a.a;

import com.android.billingclient.api.Purchase;

public abstract class c_2 {
    public abstract void a();

    public abstract Purchase.a b(String skuType);

    public abstract void c(e_2 listener);
}
