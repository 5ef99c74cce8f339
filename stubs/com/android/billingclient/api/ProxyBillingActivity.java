// Stand-in for Google Play Billing: the activity a purchase flow runs in. With no Play Store purchase screen here,
// the flow ends at once without a purchase: the purchases listener is told the user cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.b.a.a.d_2;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buy intent in the starting intent is never launched, unlike the library's activity.
        Intent result = new Intent(d_2.ACTION_PURCHASES_UPDATED);
        result.putExtra("RESPONSE_CODE", 1);
        result.putExtra("DEBUG_MESSAGE", "The purchase flow ended without a purchase.");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
