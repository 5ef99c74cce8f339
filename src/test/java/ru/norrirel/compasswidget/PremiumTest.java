/*
 * Checks premium handling on the main screen. Tapping the home list's purchase row starts a
 * billing flow that ends cancelled and shows an error dialog. A purchase handed to the activity
 * with a signature that fails its check leaves premiumLocked false and stores no confirmation
 * time. The service's display text becomes PREMIUM once the trial counter passes its limit.
 * startMain opens the launcher activity, and premiumRow lays out the home list by hand to find the
 * row that still offers the purchase.
 */
package ru.norrirel.compasswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.b.a.a.d_2;
import c.b.a.a.g_2;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import app.home.HomeFragment;

/** The purchase row, the unpaid billing flow, the signature check, the restore and the trial counter. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Clears the premium statics and the service's cached display text before each test, so one
     * test never inherits another's cached answer.
     */
    @Before
    public void resetStatics() {
        CompassServiceTest.stopThreads();
        CompassService.premiumLocked = false;
        CompassService.premiumTimeValue = 0;
        CompassService.cachedText = null;
        CompassService.lastTextTime = 0;
        CompassService.listeners.clear();
    }

    @Test
    public void purchaseRowRunsBillingFlowThatEndsUnpaidWithError() {
        MainActivity main = startMain();
        premiumRow(main).performClick();

        // The purchase row starts ProxyBillingActivity, and creating that activity lets the
        // billing flow run on until it returns its result.
        Intent flow = shadowOf(main).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());
        Robolectric.buildActivity(ProxyBillingActivity.class, flow).create();
        shadowOf(Looper.getMainLooper()).idle();

        String message = dialogMessage();
        // Only the start of the message is fixed: the error label followed by " USER CANCELED".
        assertTrue(message, message.startsWith(main.getString(R.string.error) + " USER CANCELED"));
        assertFalse(CompassService.premiumLocked);
        // The row still offers the purchase after the cancelled flow.
        assertNotNull(premiumRow(main));
    }

    @Test
    public void handedInPurchaseWithBadSignatureIsNotApplied() throws Exception {
        MainActivity main = startMain();
        // A premium purchase with purchaseState 0 and token "t", whose signature the activity's
        // check does not accept.
        Purchase purchase = new Purchase(
                "{\"productId\":\"premium\",\"purchaseState\":0,\"acknowledged\":false,\"purchaseToken\":\"t\"}",
                "c2lnbmF0dXJl");
        // The same purchase is handed to the activity twice, once with a new g_2 and once with one
        // whose a is 7. Neither call may apply it.
        g_2 ok = new g_2();
        g_2 owned = new g_2();
        owned.a = 7;
        main.a(ok, Collections.singletonList(purchase));
        main.a(owned, Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing changes: premiumLocked stays false, no dialog appears, no activity starts and no
        // confirmation time is stored.
        assertFalse(CompassService.premiumLocked);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("last_time_premium_was_confirmed"));
    }

    @Test
    public void trialCounterShowsPremiumInPlaceOfValuesOncePastItsLimit() {
        // At a counter of exactly 10000000 the value "42" is shown as is; at 10000001 it is
        // replaced by PREMIUM.
        CompassService.premiumTimeValue = 10000000L;
        assertEquals("42", CompassService.resolveDisplayText("42"));

        // lastTextTime is reset so the call below works out a new answer instead of reusing the
        // "42" cached by the call above.
        CompassService.lastTextTime = 0;
        CompassService.premiumTimeValue = 10000001L;
        assertEquals("PREMIUM", CompassService.resolveDisplayText("42"));
        // Within the same second the answer is kept for other values too.
        assertEquals("PREMIUM", CompassService.resolveDisplayText("43"));
    }

    /**
     * The launcher intent is built by hand, and the looper is idled so the home fragment's posted
     * work has run before the list is read.
     */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The home list's premium row as the user sees it, still offering the purchase; null otherwise. */
    private static View premiumRow(MainActivity main) {
        // The home list belongs to the HomeFragment in the homeScreenFragment container.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.homeScreenFragment);
        RecyclerView list = home.getListView();
        // Scrolls to the last position so the rows at the end of the list are the ones bound and
        // attached.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is measured and laid out at exactly 1080 by 1920, because only rows inside its
        // laid-out bounds exist as children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Both texts must appear, so a row that no longer offers the upgrade gives null.
            if (hasText(row, main.getString(R.string.purchase_premium))
                    && hasText(row, main.getString(R.string.click_upgrade))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Unlike MainActivityTest.findText, this ignores visibility and only reports whether the text
     * occurs anywhere under the view.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The latest dialog must still be showing, and its text is read from the standard
     * android.R.id.message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
