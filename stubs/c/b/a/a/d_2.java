// Stand-in for Google Play Billing: the client as a Play Store without any purchase answers it. The connection comes
// up, no purchase is owned, SKU queries give each SKU's details, and a purchase flow (through
// ProxyBillingActivity) ends without a purchase. Tasks run at once on the calling thread.
package c.b.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class d_2 extends c_2 {
    /** Action of the broadcast ProxyBillingActivity sends when a purchase flow ends. */
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    public final String b = "3.0.3";
    public final Broadcasts d;
    public final Context e;
    public boolean h;
    public boolean i;
    public boolean k;
    public boolean l;
    public boolean n;
    public boolean o;
    public boolean p;
    public boolean q;
    private boolean ready;

    public d_2(String versionOverride, Context context, h_2 listener) {
        this.e = context;
        this.d = new Broadcasts(context, listener);
    }

    /** Whether the connection is up. */
    public boolean d() {
        return ready;
    }

    /** The result reported when a task can't be run. */
    public g_2 e() {
        return ready ? r.m : r.l;
    }

    /** Runs the task and hands back its finished future. */
    public <T> Future<T> g(Callable<T> task, long timeoutMillis, Runnable onTimeout) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    @Override
    public void a() {
        ready = false;
        d.unregister();
    }

    @Override
    public Purchase.a b(String skuType) {
        if (!ready) {
            return new Purchase.a(r.l, null);
        }
        return new Purchase.a(r.k, new ArrayList<Purchase>());
    }

    @Override
    public void c(e_2 listener) {
        // Reports success at once without binding to any service; the billing library connects to
        // the Play Store asynchronously.
        ready = true;
        h = true;
        i = true;
        k = true;
        l = true;
        n = true;
        o = true;
        p = true;
        d.register();
        listener.b(r.k);
    }

    /** Passes the end of a purchase flow on to the purchases listener. */
    public static final class Broadcasts {
        public final Context context;
        public final Receiver b;

        Broadcasts(Context context, h_2 listener) {
            this.context = context;
            this.b = new Receiver(listener);
        }

        void register() {
            LocalBroadcastManager.getInstance(context).registerReceiver(b, new IntentFilter(ACTION_PURCHASES_UPDATED));
        }

        void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(b);
        }
    }

    /** Receives the end of a purchase flow: response code and debug message, no purchase. */
    public static final class Receiver extends BroadcastReceiver {
        public final h_2 a_4;

        Receiver(h_2 listener) {
            this.a_4 = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            g_2 result = new g_2();
            result.a = intent.getIntExtra("RESPONSE_CODE", 6);
            result.b = intent.getStringExtra("DEBUG_MESSAGE");
            a_4.a(result, null);
        }
    }
}
