// Stand-in for Google Play Billing: one SKU asked for in a details query.
package c.b.a.a;

public class t {
    public final String a;

    public t(String sku) {
        this.a = sku;
    }
}
