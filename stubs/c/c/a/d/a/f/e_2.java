// Stand-in for Play in-app review: the error of a review request made without the review service.
package c.c.a.d.a.f;

public class e_2 extends RuntimeException {
    public e_2() {
        super("Play Store app is either not installed or not the official version");
    }
}
