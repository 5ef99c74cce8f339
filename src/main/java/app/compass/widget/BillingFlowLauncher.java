/*
 * When the a callback receives response code 0, it finds the list entry whose SKU id is "premium"
 * and launches a purchase for it. The launch steps run inline on activity.billingClient, cast to
 * d_2. In order, they wrap the SkuDetails in a list, fill an f_2 parameter object, check the
 * client's capability flags, build a Bundle of buy-intent extras, and submit a task through g
 * before blocking on its Future for up to 5000 ms. A zero code in the returned Bundle starts
 * ProxyBillingActivity with its BUY_INTENT; each failure instead passes a g_2 result to
 * baseBillingClient.d.b.a_4.a(result, null). The final result's code and message are logged, and
 * the launching activity is always taken from MainActivity.instance, not from the activity field.
 */
package app.compass.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import c.b.a.a.d0;
import c.b.a.a.e0;
import c.b.a.a.r;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norrirel.compasswidget.MainActivity;

public class BillingFlowLauncher implements c.b.a.a.i_2 {

    /**
     * Supplies billingClient; the purchase screen is started from the activity held by
     * MainActivity.instance instead.
     */
    public final MainActivity activity;
    public final Context context;

    public BillingFlowLauncher(
            MainActivity activity,
            Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Returns nothing. Outcomes show only through the logs, the started activity or the report
     * passed to a_4.
     */
    @Override
    public void a(c.b.a.a.g_2 billingResult, List<SkuDetails> list) {
        Log.d("Billing", "onSkuDetailsResponse => process the result");

        // Field a of the result is the response code. Any value other than 0, or a null list, ends
        // the call after the first log line.
        int responseCode = billingResult.a;

        if (responseCode == 0) {
            if (list != null) {
                for (SkuDetails skuDetails : list) {
                    String sku = skuDetails.a();
                    String price = skuDetails.b.optString("price");
                    // Only the id "premium" triggers a launch. The loop does not stop after a
                    // match, so each matching entry starts its own flow.
                    if ("premium".equals(sku)) {
                        Log.d("Billing", "premium item is found => price = " + price + ", item = " + sku);

                        // The launch works on a list, here holding only the matched entry; later
                        // steps treat its first element as the primary SKU.
                        ArrayList<SkuDetails> cachedSkuDetails = new ArrayList<>();
                        cachedSkuDetails.add(skuDetails);

                        if (cachedSkuDetails.isEmpty()) {
                            throw new IllegalArgumentException("SkuDetails must be provided.");
                        }
                        for (SkuDetails details : cachedSkuDetails) {
                            if (details == null) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                        }
                        // With several SKUs, all must share the first SKU's type b() and package
                        // c(). A pair is exempt when either side has type "play_pass_subs". A
                        // mismatch throws IllegalArgumentException out of the callback.
                        if (cachedSkuDetails.size() > 1) {
                            SkuDetails extraSkuDetails = cachedSkuDetails.get(0);
                            String skuType = extraSkuDetails.b();
                            for (SkuDetails sku2 : cachedSkuDetails) {
                                if (!skuType.equals("play_pass_subs") &&
                                        !sku2.b().equals("play_pass_subs") &&
                                        !skuType.equals(sku2.b())) {
                                    throw new IllegalArgumentException("SKUs should have the same type.");
                                }
                            }
                            String packageName = extraSkuDetails.c();
                            for (SkuDetails sku3 : cachedSkuDetails) {
                                if (!skuType.equals("play_pass_subs") &&
                                        !sku3.b().equals("play_pass_subs") &&
                                        !packageName.equals(sku3.c())) {
                                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                                }
                            }
                        }
                        // Field a becomes true when the first SKU's c() is non-empty, and the
                        // other fields are cleared apart from g, the SKU list. Because b, e, f and
                        // h stay empty, a alone decides whether the extra-params check below
                        // requires k.
                        c.b.a.a.f_2 flowParams = new c.b.a.a.f_2();
                        flowParams.a = !cachedSkuDetails.get(0).c().isEmpty();
                        flowParams.b = null;
                        flowParams.e = null;
                        flowParams.c = null;
                        flowParams.d = null;
                        flowParams.f = 0;
                        flowParams.g = cachedSkuDetails;
                        flowParams.h = false;


                        Log.d("Billing", "check launcher = " + MainActivity.instance.get());
                        c.b.a.a.c_2 billingClient = this.activity.billingClient;
                        // With no billing client, the method returns without launching anything or
                        // logging a result.
                        if (billingClient != null) {
                            Activity launcherActivity = MainActivity.instance.get();
                            // The cast requires the client to be a d_2; any other implementation
                            // throws ClassCastException here.
                            c.b.a.a.d_2 baseBillingClient = (c.b.a.a.d_2) billingClient;
                            c.b.a.a.g_2 resultTmp;
                            // The label lets the offer-token check jump out of the nested branches
                            // straight to the final log. Every path assigns resultTmp before that
                            // point, as Java's definite-assignment rule requires.
                            launchFlow:
                            if (!baseBillingClient.d()) {
                                resultTmp = r.l;
                                baseBillingClient.d.b.a_4.a(resultTmp, null);
                            } else {
                                ArrayList<SkuDetails> skuList = new ArrayList<>();
                                skuList.addAll(flowParams.g);
                                SkuDetails extraSkuDetails2 = skuList.get(0);
                                String skuType2 = extraSkuDetails2.b();
                                String oldSkuContainsString2 = "";
                                // Each capability check here reports its own constant and skips
                                // the launch. "subs" items need h, a non-null c needs i, extra
                                // params need k, and more than one SKU needs p.
                                if (skuType2.equals("subs") && !baseBillingClient.h) {
                                    c.c.a.b.f.f.a.b("BillingClient", "Current client doesn't support subscriptions.");
                                    resultTmp = r.n;
                                    baseBillingClient.d.b.a_4.a(resultTmp, null);
                                } else {
                                    String oldSku = flowParams.c;
                                    if (oldSku != null && !baseBillingClient.i) {
                                        c.c.a.b.f.f.a.b("BillingClient", "Current client doesn't support subscriptions update.");
                                        resultTmp = r.o;
                                        baseBillingClient.d.b.a_4.a(resultTmp, null);
                                    } else if ((flowParams.h || flowParams.b != null || flowParams.e != null || flowParams.f != 0 || flowParams.a) && !baseBillingClient.k) {
                                        c.c.a.b.f.f.a.b("BillingClient", "Current client doesn't support extra params for buy intent.");
                                        resultTmp = r.g;
                                        baseBillingClient.d.b.a_4.a(resultTmp, null);
                                    } else if (skuList.size() > 1 && !baseBillingClient.p) {
                                        c.c.a.b.f.f.a.b("BillingClient", "Current client doesn't support multi-item purchases.");
                                        resultTmp = r.p;
                                        baseBillingClient.d.b.a_4.a(resultTmp, null);
                                    } else {
                                        // Joins the SkuDetails toString values with ", " for log
                                        // messages only. Two items give "A, B", with no trailing
                                        // separator.
                                        for (int i = 0; i < skuList.size(); i++) {
                                            StringBuilder sb = new StringBuilder(String.valueOf(oldSkuContainsString2).length() + String.valueOf(skuList.get(i)).length());
                                            sb.append(oldSkuContainsString2);
                                            sb.append(skuList.get(i));
                                            oldSkuContainsString2 = sb.toString();
                                            if (i < skuList.size() - 1) {
                                                oldSkuContainsString2 = String.valueOf(oldSkuContainsString2).concat(", ");
                                            }
                                        }
                                        String skuName2 = oldSkuContainsString2;
                                        // The capacity 41 is the length of the two literals: 28
                                        // for "Constructing buy intent for " and 13 for ", item
                                        // type: ". The two values are added on top, and the figure
                                        // is only a sizing hint.
                                        c.c.a.b.f.f.a.a("BillingClient", new StringBuilder(String.valueOf(skuName2).length() + 41 + String.valueOf(skuType2).length()).append("Constructing buy intent for ").append(skuName2).append(", item type: ").append(skuType2).toString());
                                        Future bundleFuture2;
                                        // When k is set, a full Bundle of extras goes with a d0
                                        // task. Otherwise an e0 task is used when c is set, and a
                                        // j_2 task when it is not.
                                        if (baseBillingClient.k) {
                                            boolean supportsApiV9 = baseBillingClient.l;
                                            boolean enablePendingPurchases = baseBillingClient.q;
                                            String clientVersionToServer = baseBillingClient.b;
                                            Bundle buyIntentExtraParams = new Bundle();
                                            buyIntentExtraParams.putString("playBillingLibraryVersion", clientVersionToServer);
                                            // Despite its name, this holds flowParams.f. It is
                                            // written under "prorationMode", and only when it is
                                            // non-zero.
                                            int initialPrice = flowParams.f;
                                            if (initialPrice != 0) {
                                                buyIntentExtraParams.putInt("prorationMode", initialPrice);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.b)) {
                                                buyIntentExtraParams.putString("accountId", flowParams.b);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.e)) {
                                                buyIntentExtraParams.putString("obfuscatedProfileId", flowParams.e);
                                            }
                                            if (flowParams.h) {
                                                buyIntentExtraParams.putBoolean("vr", true);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.c)) {
                                                buyIntentExtraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(flowParams.c)));
                                            }
                                            if (!TextUtils.isEmpty(flowParams.d)) {
                                                buyIntentExtraParams.putString("oldSkuPurchaseToken", flowParams.d);
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                buyIntentExtraParams.putString("oldSkuPurchaseId", null);
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                buyIntentExtraParams.putString("paymentsPurchaseParams", null);
                                            }
                                            // "enablePendingPurchases" is added only when both l
                                            // and q are set.
                                            if (supportsApiV9 && enablePendingPurchases) {
                                                buyIntentExtraParams.putBoolean("enablePendingPurchases", true);
                                            }
                                            // skuDetailsTokens keeps only non-empty tokens, while
                                            // the three offer lists get one entry per SKU even
                                            // when that entry is empty or 0, so their positions
                                            // match skuList. For example, two SKUs with a token
                                            // only on the second give one token but offer lists of
                                            // size 2.
                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                            ArrayList<String> offerIdTokenList2 = new ArrayList<>();
                                            ArrayList<String> offerIdList = new ArrayList<>();
                                            ArrayList<Integer> offerIdTypeList = new ArrayList<>();
                                            boolean hasSkuPackageName = false;
                                            boolean hasOfferIdToken = false;
                                            boolean hasOfferId = false;
                                            boolean hasOfferType = false;
                                            for (int i2 = 0; i2 < skuList.size(); i2++) {
                                                SkuDetails skuDetails2 = skuList.get(i2);
                                                if (!skuDetails2.b.optString("skuDetailsToken").isEmpty()) {
                                                    skuDetailsTokens.add(skuDetails2.b.optString("skuDetailsToken"));
                                                }
                                                // Field a of each SkuDetails is parsed as JSON to
                                                // read "offer_id_token". Text that does not parse
                                                // leaves the token empty.
                                                String offerId = skuDetails2.a;
                                                String offerIdToken2 = "";
                                                try {
                                                    offerIdToken2 = new JSONObject(offerId).optString("offer_id_token");
                                                } catch (JSONException e) {
                                                }
                                                String offerId2 = skuDetails2.b.optString("offer_id");
                                                int offerIdType = skuDetails2.b.optInt("offer_type");
                                                offerIdTokenList2.add(offerIdToken2);
                                                // The three flags are OR-accumulated, so once any
                                                // SKU sets one, it stays set for the rest of the
                                                // loop.
                                                hasOfferIdToken = hasOfferIdToken | (!TextUtils.isEmpty(offerIdToken2));
                                                offerIdList.add(offerId2);
                                                hasOfferId = hasOfferId | (!TextUtils.isEmpty(offerId2));
                                                offerIdTypeList.add(Integer.valueOf(offerIdType));
                                                hasOfferType = hasOfferType | (offerIdType != 0);
                                            }
                                            if (!skuDetailsTokens.isEmpty()) {
                                                buyIntentExtraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                            }
                                            // An offer token without n support reports r.h and
                                            // breaks out of launchFlow before any task is
                                            // submitted.
                                            if (hasOfferIdToken) {
                                                if (!baseBillingClient.n) {
                                                    resultTmp = r.h;
                                                    baseBillingClient.d.b.a_4.a(resultTmp, null);
                                                    break launchFlow;
                                                } else {
                                                    buyIntentExtraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokenList2);
                                                }
                                            }
                                            // The offer id and offer type lists are attached only
                                            // when at least one entry is non-empty or non-zero.
                                            if (hasOfferId) {
                                                buyIntentExtraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIdList);
                                            }
                                            if (hasOfferType) {
                                                buyIntentExtraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerIdTypeList);
                                            }
                                            // The package name comes from the first SKU only, and
                                            // setting it makes API version 15 possible below.
                                            if (!TextUtils.isEmpty(extraSkuDetails2.c())) {
                                                buyIntentExtraParams.putString("skuPackageName", extraSkuDetails2.c());
                                                hasSkuPackageName = true;
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                buyIntentExtraParams.putString("accountName", null);
                                            }
                                            // The first SKU is passed separately to the d0 task,
                                            // so only indices 1 onward are listed here. Three SKUs
                                            // give two ids and two types.
                                            if (skuList.size() > 1) {
                                                ArrayList<String> extraSkusList = new ArrayList<>(skuList.size() - 1);
                                                ArrayList<String> extraSkuTypesList = new ArrayList<>(skuList.size() - 1);
                                                for (int i3 = 1; i3 < skuList.size(); i3++) {
                                                    extraSkusList.add(skuList.get(i3).a());
                                                    extraSkuTypesList.add(skuList.get(i3).b());
                                                }
                                                buyIntentExtraParams.putStringArrayList("additionalSkus", extraSkusList);
                                                buyIntentExtraParams.putStringArrayList("additionalSkuTypes", extraSkuTypesList);
                                            }
                                            // The PROXY_PACKAGE extra is read from
                                            // launcherActivity's intent. Its version is looked up
                                            // through e's PackageManager, and "package not found"
                                            // is stored when that package is not installed.
                                            if (!TextUtils.isEmpty(launcherActivity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                                String proxyPackageName = launcherActivity.getIntent().getStringExtra("PROXY_PACKAGE");
                                                buyIntentExtraParams.putString("proxyPackage", proxyPackageName);
                                                try {
                                                    buyIntentExtraParams.putString("proxyPackageVersion", baseBillingClient.e.getPackageManager().getPackageInfo(proxyPackageName, 0).versionName);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    buyIntentExtraParams.putString("proxyPackageVersion", "package not found");
                                                }
                                            }
                                            // Picks the first version whose condition holds: 15
                                            // needs o and a package name, 9 needs l, 7 needs h,
                                            // and 6 is the fallback. For example, o false and l
                                            // true gives 9 even when h is set.
                                            int apiVersion = 6;
                                            if (baseBillingClient.o && hasSkuPackageName) {
                                                apiVersion = 15;
                                            } else if (baseBillingClient.l) {
                                                apiVersion = 9;
                                            } else if (flowParams.h) {
                                                apiVersion = 7;
                                            }
                                            // g receives the task, a 5000 ms timeout and null, and
                                            // returns the Future awaited below.
                                            bundleFuture2 = baseBillingClient.g(new d0(baseBillingClient, apiVersion, extraSkuDetails2, skuType2, flowParams, buyIntentExtraParams), 5000L, null);
                                        } else {
                                            if (oldSku != null) {
                                                bundleFuture2 = baseBillingClient.g(new e0(baseBillingClient, flowParams, extraSkuDetails2), 5000L, null);
                                            } else {
                                                bundleFuture2 = baseBillingClient.g(new c.b.a.a.j_2(baseBillingClient, extraSkuDetails2, skuType2), 5000L, null);
                                            }
                                        }
                                        try {
                                            // get blocks the calling thread for up to 5000 ms. An
                                            // InterruptedException or ExecutionException falls
                                            // through to the general catch below.
                                            Bundle buyIntentBundle2 = (Bundle) bundleFuture2.get(5000L, TimeUnit.MILLISECONDS);
                                            int responseCode2 = c.c.a.b.f.f.a.d(buyIntentBundle2, "BillingClient");
                                            String responseCodeDebugMessage = c.c.a.b.f.f.a.e(buyIntentBundle2, "BillingClient");
                                            // Success starts ProxyBillingActivity with the
                                            // BUY_INTENT pending intent and sets r.k. Unlike the
                                            // failure results, r.k is not passed to a_4.
                                            if (responseCode2 == 0) {
                                                Intent intentToStart = new Intent(launcherActivity, ProxyBillingActivity.class);
                                                intentToStart.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle2.getParcelable("BUY_INTENT"));
                                                launcherActivity.startActivity(intentToStart);
                                                resultTmp = r.k;
                                            } else {
                                                // 52 is 41 characters of fixed text plus 11, the
                                                // most characters an int can print, as in
                                                // -2147483648.
                                                StringBuilder message = new StringBuilder(52);
                                                message.append("Unable to buy item, Error response code: ");
                                                message.append(responseCode2);
                                                c.c.a.b.f.f.a.b("BillingClient", message.toString());
                                                resultTmp = new c.b.a.a.g_2();
                                                resultTmp.a = responseCode2;
                                                resultTmp.b = responseCodeDebugMessage;
                                                baseBillingClient.d.b.a_4.a(resultTmp, null);
                                            }
                                        } catch (TimeoutException | CancellationException e) {
                                            String valueOf = String.valueOf(skuName2);
                                            c.c.a.b.f.f.a.b("BillingClient", new StringBuilder(valueOf.length() + 68).append("Time out while launching billing flow: ; for sku: ").append(valueOf).append("; try to reconnect").toString());
                                            resultTmp = r.m;
                                            baseBillingClient.d.b.a_4.a(resultTmp, null);
                                        } catch (Exception e) {
                                            String valueOf2 = String.valueOf(skuName2);
                                            c.c.a.b.f.f.a.b("BillingClient", new StringBuilder(valueOf2.length() + 69).append("Exception while launching billing flow: ; for sku: ").append(valueOf2).append("; try to reconnect").toString());
                                            resultTmp = r.l;
                                            baseBillingClient.d.b.a_4.a(resultTmp, null);
                                        }
                                    }
                                }
                            }
                            // Logs fields a and b of whichever result the branches above left in
                            // resultTmp.
                            c.b.a.a.g_2 billingResult2 = resultTmp;
                            Log.d("Billing", "responseCode = " + billingResult2.a + ", responseDebug = " + billingResult2.b);
                        }
                    }
                }
            }
        }
    }
}
