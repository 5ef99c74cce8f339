// Stand-in for Play in-app review: listener told when a task completes.
package c.c.a.d.a.h;

public interface a {
    void a(r task);
}
