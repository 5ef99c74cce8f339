// Stand-in for Play in-app review: a task (b = its listeners). a(result) or b(error) completes it; c() tells the
// listeners added so far if it is complete; d() is its result; e() whether it succeeded.
package c.c.a.d.a.h;

import java.util.ArrayDeque;

public class r {
    public final Listeners b = new Listeners();
    private final Object lock = new Object();
    private boolean complete;
    private Object result;
    private Exception exception;

    public void a(Object result) {
        synchronized (lock) {
            complete = true;
            this.result = result;
        }
        b.b(this);
    }

    public void b(Exception exception) {
        synchronized (lock) {
            complete = true;
            this.exception = exception;
        }
        b.b(this);
    }

    public void c() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        b.b(this);
    }

    public Object d() {
        synchronized (lock) {
            return result;
        }
    }

    public boolean e() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /** The listeners waiting for the task; each is told once. */
    public static final class Listeners {
        private final ArrayDeque<g_2<?>> queue = new ArrayDeque<>();

        public void a(g_2<?> listener) {
            synchronized (queue) {
                queue.add(listener);
            }
        }

        void b(r task) {
            while (true) {
                g_2<?> listener;
                synchronized (queue) {
                    listener = queue.poll();
                }
                if (listener == null) {
                    return;
                }
                listener.a(task);
            }
        }
    }
}
