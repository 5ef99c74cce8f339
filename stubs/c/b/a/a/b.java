// Stand-in for Google Play Billing: listener for the answer to an acknowledgement.
package c.b.a.a;

/**
 * No callback method is declared here, unlike the billing library's acknowledgement listener.
 */
public interface b {
}
