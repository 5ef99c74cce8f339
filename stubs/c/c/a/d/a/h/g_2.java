// Stand-in for Play in-app review: a completion listener bound to the executor it runs on.
package c.c.a.d.a.h;

import java.util.concurrent.Executor;

public class g_2<T> {
    public final Executor executor;
    public final a listener;

    public g_2(Executor executor, a listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Runs the listener for the completed task on the executor. */
    public void a(final r task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
