// Stand-in for Google Play Billing: what runs when an acknowledgement times out.
package c.b.a.a;

public class a0 implements Runnable {
    public a0(b listener) {
    }

    @Override
    public void run() {
    }
}
