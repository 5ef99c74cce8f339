// Stand-in for Play in-app review: the source of a task (a = the task it completes).
package c.c.a.d.a.h;

public class n<T> {
    public final r a = new r();
}
