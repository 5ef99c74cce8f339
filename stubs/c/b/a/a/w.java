// Stand-in for Google Play Billing: what runs when a SKU details query times out.
package c.b.a.a;

public class w implements Runnable {
    public final i_2 listener;

    public w(i_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(r.m, null);
    }
}
