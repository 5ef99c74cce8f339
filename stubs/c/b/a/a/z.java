// Stand-in for Google Play Billing: the task that acknowledges a purchase; nothing is owned here, so there is nothing to tell.
package c.b.a.a;

import java.util.concurrent.Callable;

public class z implements Callable<Void> {
    public z(d_2 client, a params, b listener) {
    }

    @Override
    public Void call() {
        return null;
    }
}
