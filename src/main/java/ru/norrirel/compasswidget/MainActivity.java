/*
 * Runs the app's main screen and its in-app billing and review flows. onCreate wires the bottom
 * navigation, copies unit and permission state into static fields that CompassService and other
 * classes read, and after a delay starts the service listeners and a UiRefreshThread.
 * initializeBillingAndPurchase or restorePurchases stores a new client in billingClient and
 * connects it; purchases then reach handlePurchase, which checks the signature, acknowledges, and
 * calls applyPremiumPurchase to store a timestamp and rebuild the home fragment. The client is
 * released when setup fails in restorePurchases, or in onDestroy.
 */
package ru.norrirel.compasswidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import app.compass.widget.AppUtils;
import app.compass.widget.ExitDialogListener;
import app.compass.widget.ReviewFlowListener;
import app.compass.widget.BillingFlowLauncher;
import app.compass.widget.UiRefreshThread;
import app.compass.widget.WaitingGpsListener;
import app.home.HomeFragment;
import app.widget.resizable.ResizableWidgetHelper;

import c.b.a.a.a0;
import c.b.a.a.b;
import c.b.a.a.e_2;
import c.b.a.a.g_2;
import c.b.a.a.h_2;
import c.b.a.a.m_2;
import c.b.a.a.r;
import c.b.a.a.t;
import c.b.a.a.w;
import c.b.a.a.z;
import c.c.a.d.a.d.f_2;

import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * This is main activity class of Compass Widget app.
 *
 * @see CompassService
 */
public class MainActivity extends AppCompatActivity implements h_2 {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in every onCreate; being weak, it lets other classes reach the current activity without
     * keeping a destroyed one in memory.
     */
    public static WeakReference<MainActivity> instance;

    /**
     * Filled in onCreate: on Android Q and above it copies backgroundLocationGranted, below Q it
     * copies fineLocationGranted; onResume rebuilds the home fragment while it is false.
     */
    public static boolean locationPermitted = false;
    public static boolean fineLocationGranted = false;
    public static boolean backgroundLocationGranted = false;

    /**
     * Starts true before any lifecycle call; onCreate and onResume set it true, onStop and
     * onDestroy set it false.
     */
    public static boolean isActive = true;

    /**
     * Null until one of the two billing init methods runs; set back to null only when
     * releaseBillingClient's call to its a method does not throw.
     */
    public c.b.a.a.c_2 billingClient;

    /**
     * The purchase listener.
     */
    public final h_2 purchaseListener;

    /**
     * registerForActivityResult is called in the constructor because the Activity Result API needs
     * registration before the activity is started.
     */
    public MainActivity() {
        // Callback for the result of a permission request
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new WaitingGpsListener(this));
        // This listener is handed only to the client built in restorePurchases; its a method does
        // nothing, so that flow gets purchases only through its own query in the setup callback.
        purchaseListener = new h_2() {
            @Override
            public void a(g_2 billingResult, List<Purchase> purchases) {
            }
        };
    }

    /**
     * Acknowledge purchase.
     *
     * @param purchase
     *            the purchase
     */
    public void acknowledgePurchase(final Purchase purchase) {
        // An empty b, handed to both z and a0 below.
        b listener = new b() {};

        // Raw state 4 is reported as pending (2), any other state as purchased (1)
        int purchaseState = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;

        // Only the purchased state goes on; the pending state falls through to the log at the end.
        if (purchaseState == 1) {
            // The default of true means a purchase with no "acknowledged" entry takes the else
            // branch, which applies premium without the thank-you dialog.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                // "token" is read first, with "purchaseToken" as the fallback.
                String token = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                c.b.a.a.a param = new c.b.a.a.a();
                param.a = token;
                c.b.a.a.c_2 client = billingClient;
                if (client != null) {
                    // The cast relies on billingClient having been built as a d_2, as both init
                    // methods do; any other c_2 would throw ClassCastException.
                    c.b.a.a.d_2 clientImpl = (c.b.a.a.d_2) client;
                    // The checks run in order and stop at the first branch taken; when g returns
                    // null, e is called on the client.
                    if (!clientImpl.d()) {
                        g_2 result = r.l;
                    } else if (TextUtils.isEmpty(param.a)) {
                        c.c.a.b.f.f.a.b("BillingClient", "Please provide a valid purchase token.");
                        g_2 result = r.i;
                    } else if (!clientImpl.l) {
                        g_2 result = r.b;
                    } else if (clientImpl.g(new z(clientImpl, param, listener), 30000L, new a0(listener)) == null) {
                        clientImpl.e();
                    }
                }

                // This sits outside the client check, so the dialog and premium are applied even
                // when billingClient is null.
                if (purchase.a().equals("premium")) {

                    String displayedText = this.getString(R.string.thanks_for_purchase)
                            + "\n" + this.getString(R.string.thanks_for_purchase2);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(displayedText);

                    // ExitDialogListener handles the OK button of the thank-you dialog.
                    ExitDialogListener listenerDialog = new ExitDialogListener(this);
                    alertDialog.setNeutralButton("OK", listenerDialog);

                    final AlertDialog alert11 = alertDialog.create();
                    alert11.show();

                    // For a premium item handlePurchase also calls applyPremiumPurchase once this
                    // returns, so on this path the timestamp is written and the fragment reloaded
                    // twice.
                    applyPremiumPurchase(true);
                }
            } else {
                if (purchase.a().equals("premium")) {
                    applyPremiumPurchase(true);
                }
            }
        } else {
            Log.d("Billing", "acknowledgePurchase item is NOT purchased => do nothing");
        }
    }

    /**
     * Apply premium purchase and initialize app for premium purchase.
     *
     * @param showToast
     *            True to store the time when premium was confirmed.
     */
    public void applyPremiumPurchase( final boolean showToast) {

        Log.d("Billing", "applyPremiumPurchase");
        // Set first, so CompassService readers see premium before the preference write and the
        // reload.
        CompassService.premiumLocked = true;

        // The flag only decides whether the current time in milliseconds is stored under
        // "last_time_premium_was_confirmed"; every caller in this class passes true.
        if (showToast) {
            Boolean purchaseConfirmed = true;
            try {
                Context applicationContext = this.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                SharedPreferences.Editor editor = prefs.edit();
                if (purchaseConfirmed) {
                    editor.putLong("last_time_premium_was_confirmed", System.currentTimeMillis());
                    // apply writes the preferences in the background, so the call does not block
                    // the UI thread.
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (!CompassService.premiumLocked) {
                TextView button = this.findViewById(R.id.text_home);
                if (button != null) {
                    Log.d(TAG, "setPremiumButtonVisibility = PREMIUM");
                    button.setText("PREMIUM");
                }
            }
        } catch (Exception ignored) { }

        // Replacing the home fragment makes it rebuild with the new premium state; any failure is
        // only printed.
        try {
            this.reloadFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show billing error.
     *
     * @param msg
     *            the message
     */
    public void showBillingError(final String msg) {
        Log.d(TAG, "Billing Complain: " + msg);
        try {
            // runOnUiThread lets this be called from any thread: on the UI thread it runs at once,
            // otherwise it is posted there.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = MainActivity.this;
                    // The message is the error string, a space, then msg; showBillingError("X")
                    // shows the error text followed by " X".
                    final String displayedText = MainActivity.this.getString(R.string.error) + " " + msg;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(displayedText);
                    // A null listener means OK only dismisses the dialog.
                    alertDialog.setNeutralButton("OK", null);
                    alertDialog.create().show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle purchase.
     *
     * @param purchase
     *            the purchase
     */
    public void handlePurchase(final Purchase purchase) {
        Log.d("Billing", "handlePurchase = " + purchase);

        boolean hasValidSignature = false;
        // The signed data and the signature are read from the purchase's a and b fields and passed
        // together to verifySignature.
        final String signedData = purchase.a;
        final String signature = purchase.b;

        // Comma separated ASCII codes of the two public key parts (placeholders)
        final String base64EncodedPublicKey1 = "80, 85, 66, 76, 73, 67, 95, 75, 69, 89, 95, 80, 65, 82, 84, 95, 49";
        final String base64EncodedPublicKey2 = "80, 85, 66, 76, 73, 67, 95, 75, 69, 89, 95, 80, 65, 82, 84, 95, 50";
        // Each comma-separated entry is trimmed and parsed with Byte.parseByte, so " 12" becomes
        // byte 12; an entry outside -128..127 throws NumberFormatException out of this method.
        String[] encodedPublicKeys1 = base64EncodedPublicKey1.split(",");
        byte[] publicKeyBytes1 = new byte[encodedPublicKeys1.length];
        for (int i = 0; i < publicKeyBytes1.length; i++) {
            int v = Byte.parseByte(encodedPublicKeys1[i].trim());
            publicKeyBytes1[i] = (byte) v;
        }
        String[] encodedPublicKeys2 = base64EncodedPublicKey2.split(",");
        byte[] publicKeyBytes2 = new byte[encodedPublicKeys2.length];
        for (int i = 0; i < publicKeyBytes2.length; i++) {
            int v = Byte.parseByte(encodedPublicKeys2[i].trim());
            publicKeyBytes2[i] = (byte) v;
        }

        // Both decoded parts are read as US-ASCII and joined in order, then "AB" is added to the
        // end, giving the key string for verifySignature.
        String key = new String(publicKeyBytes1, StandardCharsets.US_ASCII)
                + new String(publicKeyBytes2, StandardCharsets.US_ASCII)
                + "AB";

        // Only IOException is caught here; any other exception from verifySignature leaves this
        // method.
        try {
            hasValidSignature = ResizableWidgetHelper.verifySignature(key, signedData, signature);
        } catch (IOException e) {
            Log.e("Billing", "Got an exception trying to validate a purchase: " + e);
        }

        // A purchase that fails or cannot be verified is dropped: it is neither acknowledged nor
        // applied.
        if (!hasValidSignature) {
            Log.i("Billing", "Got a purchase but signature is bad. Skipping... Purchase: " + purchase + "; ");
            return;
        }

        this.acknowledgePurchase(purchase);
        // Runs for every verified premium item after acknowledgePurchase has returned.
        if (purchase.a().equals("premium")) {
            applyPremiumPurchase(true);
        }

        Log.d("Billing", "Got a verified purchase: " + purchase);
    }

    /**
     * Restore purchases: connects a billing client and acknowledges the owned purchases.
     *
     * @param context
     *            the context
     */
    public void restorePurchases(final Context context) {
        Log.d("Billing", "Creating billingClient");
        final h_2 listener = this.purchaseListener;
        // Both arguments are checked before any client is built, so a failure leaves billingClient
        // as it was.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        // The client gets the given context and purchaseListener; initializeBillingAndPurchase
        // passes this instead, so only its updates reach a below.
        this.billingClient = new c.b.a.a.d_2(null, context, listener);

        Log.d("Billing", "BillingClient is created");

        // The callback's b gets the setup result. Code 0 queries "inapp" purchases and sends each
        // one to handlePurchase; any other code releases the client.
        this.billingClient.c(new e_2() {
            @Override
            public void b(g_2 billingResult) {
                Log.d("Billing", "onBillingSetupFinished billingResult = " + billingResult.a + ", DEBUG = " + billingResult.b);
                if (billingResult.a == 0) {
                    Log.d("Billing", "Horay, billingResult is OK!");

                    MainActivity activity = MainActivity.this;
                    Log.d("Billing", "onBillingConnected, billingClient = " + activity.billingClient);

                    Purchase.a purchasesResult = null;
                    c.b.a.a.c_2 client = activity.billingClient;
                    if (client != null) {
                        // A throwing query is printed and leaves purchasesResult null, which the
                        // next check logs as unsuccessful.
                        try {
                            purchasesResult = client.b("inapp");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("Billing", "onBillingConnected purchasesResult = " + (purchasesResult == null ? "null" : purchasesResult.b.b));
                    if (purchasesResult == null || purchasesResult.a == null) {
                        Log.d("Billing", "Unsuccessful, getPurchasesList = "
                                + (purchasesResult == null ? "purchasesResult is NULL" : purchasesResult.a));
                    } else {
                        Log.d("Billing", "onBillingConnected list size = " + purchasesResult.a.size());
                        // Each owned purchase goes through the full signature check and
                        // acknowledgement, so restoring also re-applies premium.
                        for (Purchase purchase : purchasesResult.a) {
                            Log.d("Billing", "onBillingConnected handlePurchase");
                            activity.handlePurchase(purchase);
                        }
                    }
                } else {
                    Log.e("Billing", "initializeBillingNew complain = " + billingResult.b);
                    // A failed setup here releases the client quietly, while the purchase flow
                    // shows an error dialog instead.
                    MainActivity.this.releaseBillingClient();
                }
            }

            @Override
            public void a() {
                // A disconnect is only logged; nothing reconnects, so a new init call is needed.
                Log.e("Billing", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Initialize billing and purchase.
     *
     * @param context
     *            the context
     */
    public void initializeBillingAndPurchase(final Context context) {
        Log.d(TAG, "initializeBillingAndPurchase");
        Log.d("Billing", "Creating billingClient");

        // The activity is both the context and the purchase listener, so purchase updates arrive
        // in a below; the context parameter is used only for BillingFlowLauncher.
        this.billingClient = new c.b.a.a.d_2(null, this, this);
        Log.d("Billing", "BillingClient is created = " + billingClient);

        Log.d("Billing", "Start connection");

        // Start the connection after initializing the billing client
        this.billingClient.c(new e_2() {
            @Override
            public void b(g_2 billingResult) {
                Log.d("Billing", "onBillingSetupFinished billingResult = " + billingResult.a + ", DEBUG = " + billingResult.b);
                if (billingResult.a == 0) {
                    Log.d("Billing", "Horay, billingResult is OK!");

                    MainActivity activity = MainActivity.this;
                    Log.d("Billing", "initializePurchase");
                    // Only the single SKU "premium" is requested; the list is copied into skus
                    // before use.
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("premium");
                    ArrayList<String> skus = new ArrayList<>(skuList);
                    Log.d("Billing", "querySkuDetailsAsync!");
                    c.b.a.a.c_2 client = activity.billingClient;
                    if (client != null) {
                        // skuDetailsListener receives the outcome: the error branches call it with
                        // a g_2 and a null list.
                        BillingFlowLauncher skuDetailsListener = new BillingFlowLauncher(activity, context);
                        c.b.a.a.d_2 clientImpl = (c.b.a.a.d_2) client;
                        if (!clientImpl.d()) {
                            skuDetailsListener.a(r.l, null);
                        } else if (TextUtils.isEmpty("inapp")) {
                            c.c.a.b.f.f.a.b("BillingClient",
                                    "Please fix the input params. SKU type can't be empty.");
                            skuDetailsListener.a(r.f, null);
                        } else {
                            ArrayList<t> skuParams = new ArrayList<>();
                            for (String sku : skus) {
                                // An empty SKU throws out of the callback; with the fixed
                                // "premium" entry this does not happen.
                                if (TextUtils.isEmpty(sku)) {
                                    throw new IllegalArgumentException("SKU must be set.");
                                }
                                skuParams.add(new t(sku));
                            }
                            // When g returns null, the listener gets the result of e and no list.
                            if (clientImpl.g(new m_2(clientImpl, "inapp", skuParams, skuDetailsListener), 30000L,
                                    new w(skuDetailsListener)) == null) {
                                skuDetailsListener.a(clientImpl.e(), null);
                            }
                        }
                    }
                } else {
                    Log.e("Billing", "initializeBillingNew complain = " + billingResult.b);
                    // Setup failure shows billingResult.b to the user in a dialog but keeps the
                    // client.
                    MainActivity.this.showBillingError(billingResult.b);
                }
            }

            @Override
            public void a() {
                Log.e("Billing", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Request in-app review.
     *
     * @param context
     *            the context
     */
     public void requestInAppReview(final Context context) {
        Log.d(TAG, "rateAppInApp started");

        PackageManager pm = context.getPackageManager();
        // The component name joins this app's package with a fixed class name and is passed with
        // the enabled state before the request is built.
        ComponentName compName = new ComponentName(
                context.getPackageName(),
                "com.google.android.play.core.common.PlayCoreDialogWrapperActivity");
        c.c.a.c.a.w(pm, compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Falls back to the given context when getApplicationContext returns null.
        Context ctx = context.getApplicationContext();
        if (ctx == null) {
            ctx = context;
        }
        c.c.a.d.a.f.c_2 manager = new c.c.a.d.a.f.c_2(new c.c.a.d.a.f.h_2(ctx));
        c.c.a.d.a.f.h_2 reviewService = manager.a;
        f_2 logger = c.c.a.d.a.f.h_2.c_4;
        logger.b(4, "requestInAppReview (%s)", new Object[]{reviewService.b});
        c.c.a.d.a.h.r request;
        // When reviewService.a is null, the request is given an e_2 error at once instead of
        // starting work; the log blames the Play Store app.
        if (reviewService.a == null) {
            logger.b(6, "Play Store app is either not installed or not the official version", new Object[0]);
            c.c.a.d.a.f.e_2 error = new c.c.a.d.a.f.e_2();
            request = new c.c.a.d.a.h.r();
            request.b(error);
        } else {
            // Otherwise a new task source does the work, and its a field becomes the request.
            c.c.a.d.a.h.n taskSource = new c.c.a.d.a.h.n<>();
            reviewService.a.a(new c.c.a.d.a.f.f_2(reviewService, taskSource, taskSource));
            request = taskSource.a;
        }

        // Both branches yield a request of the same type, so the listener below, holding this
        // activity and the manager, is attached the same way either way.
        ReviewFlowListener listener = new ReviewFlowListener(
                this,
                manager);

        Executor executor = c.c.a.d.a.h.e_2.a;
        request.b.a(new c.c.a.d.a.h.g_2<>(executor, listener));
        request.c();
    }

    /**
     * Release billing client.
     */
    public final void releaseBillingClient() {
        Log.d(TAG, "Billing: release billing Cient");
        c.b.a.a.c_2 client = this.billingClient;
        if (client != null) {
            try {
                // If a throws, the null assignment is skipped and billingClient keeps its
                // reference, so a later call tries to release it again.
                client.a();
                this.billingClient = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reload fragment.
     */
    public void reloadFragment() {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            // Whatever sits in homeScreenFragment is swapped for a fresh HomeFragment; commit
            // throws IllegalStateException after the state has been saved, which is caught and
            // printed here.
            fragmentTransaction.replace(R.id.homeScreenFragment, new HomeFragment());
            fragmentTransaction.commit();

            Log.d("PrefCompass", "reloadFragment DONE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Event when activity is created.<br>
     * Also refer to documentation
     * {@link AppCompatActivity#onCreate(android.os.Bundle)}.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "lifecycle onCreate");

        // The layout must be set before the view and fragment lookups below, which return null
        // otherwise.
        setContentView(R.layout.activity_main);
        isActive = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        android.content.SharedPreferences.Editor editor = prefs.edit();

        BottomNavigationView navView = findViewById(R.id.nav_view);

        int currentapiVersion = Build.VERSION.SDK_INT;
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        final NavController navController = navHostFragment.getNavController();

        // The exception text carries the raw id number of the host fragment.
        if (navController == null) {
            throw new IllegalStateException(
                    "Activity " + this + " does not have a NavController set on 2131296579");
        }

        NavigationUI.setupWithNavController(navView, navController);

        // The unit choices go into static fields of CompassService, with false when they were
        // never stored.
        CompassService.showInMph = prefs.getBoolean("show_in_mph", false);
        CompassService.showInFeet = prefs.getBoolean("show_in_feet", false);

        instance = new WeakReference<>(this);

        // -1 marks a value never stored, so only the first launch writes the time and later
        // launches keep it.
        if (prefs.getLong("first_install_time", -1) == -1) {
            editor.putLong("first_install_time", System.currentTimeMillis());
            editor.apply();
        }

        // Both permissions are checked again on every create; locationPermitted is taken from one
        // of them depending on the API level.
        fineLocationGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        backgroundLocationGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (currentapiVersion >= Build.VERSION_CODES.Q) {
            locationPermitted =  backgroundLocationGranted;
        } else {
            locationPermitted =  fineLocationGranted;
        }

        // After 1000 ms on the main looper, CompassService listeners are notified and a
        // UiRefreshThread starts with the activity and the application context.
        new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    CompassService.notifyListenersStart(MainActivity.this.getApplicationContext());
                    MainActivity activity = MainActivity.this;
                    Context applicationContext = activity.getApplicationContext();
                    PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    new UiRefreshThread(activity, applicationContext).start();
                }
            },
            1000);

        Log.d(TAG, "lifecycle onCreate DONE");
    }

    /**
     * Event when activity is destroyed.<br>
     * Also refer to documentation
     * {@link AppCompatActivity#onDestroy()}.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isActive = false;

        try {
            // releaseBillingClient already catches its own errors; this outer try adds another
            // guard during teardown.
            releaseBillingClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Event when activity is paused.<br>
     * Also refer to documentation
     * {@link AppCompatActivity#onPause()}.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Event when activity is resumed.<br>
     * Also refer to documentation
     * {@link AppCompatActivity#onResume()}.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "lifecycle onResume");

        isActive = true;

        final Context applicationContext = this.getApplicationContext();
        // The compass service is started on every resume, not only the first.
        AppUtils.startCompassService(applicationContext);

        // Each resume rebuilds the home fragment while location is not permitted.
        if (!locationPermitted) {
            this.reloadFragment();
        }

        Log.d(TAG, "lifecycle onResume DONE");
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Purchase updates for the client built by initializeBillingAndPurchase arrive here. Code 0
     * with a list, and code 7 (logged as already owned), both send each purchase through
     * handlePurchase; code 1 shows a user-canceled dialog; other codes only log. For example, code
     * 7 with one premium purchase verifies it, acknowledges it, and applies premium again.
     */
    @Override
    public void a(g_2 billingResult, List<Purchase> purchases) {
        Log.d("Billing", "onPurchasesUpdated billingResult = " + billingResult.a + ", DEBUG = " + billingResult.b);

        if (billingResult.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("Billing", "handlePurchase purchase = " + purchase);
                handlePurchase(purchase);
            }
        } else if (billingResult.a == 1) {
            Log.e("Billing", "onPurchasesUpdated complain = " + billingResult.b);
            showBillingError("USER CANCELED (billingResult = " + billingResult.a + " " + billingResult.b + ")");
        } else if (billingResult.a == 7) {
            Log.d("Billing", "handlePurchase purchase = ITEM_ALREADY_OWNED");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d("Billing", "handlePurchase purchase = " + purchase);
                    handlePurchase(purchase);
                }
            } else {
                Log.d("Billing", "handlePurchase purchases list is NULL");
            }
        } else {
            Log.e("Billing", "onPurchasesUpdated other error getResponseCode = " + billingResult.a);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
