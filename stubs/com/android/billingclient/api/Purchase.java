// Stand-in for Google Play Billing: a purchase (a = its JSON, b = its signature, c = the parsed JSON). The stand-in
// client never owns one; only a caller's own code can build one.
package com.android.billingclient.api;

import c.b.a.a.g_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** The purchased SKU. */
    public String a() {
        return c.optString("productId");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + a;
    }

    /** The answer to a query of owned purchases (a = the purchases, b = the result). */
    public static class a {
        public final List<Purchase> a;
        public final g_2 b;

        public a(g_2 result, List<Purchase> purchases) {
            this.a = purchases;
            this.b = result;
        }
    }
}
