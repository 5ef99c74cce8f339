/*
 * Runs a two-step location permission request through one launcher: fine location first, then
 * background location on Android 10 and up when fine was granted and background is still missing.
 * The launcher is registered as a field so that it exists before the activity starts. One callback
 * handles both answers, and only the last answer reaches the main screen before the activity
 * finishes.
 */
package ru.norrirel.compasswidget.intro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.compass.widget.WaitingGpsListener;
import ru.norrirel.compasswidget.MainActivity;

/**
 * Asks for location permission: fine location, then from Android 10 background location. The
 * final result goes to the main screen's WaitingGpsListener (home list reloaded, "waiting for
 * GPS" on the widgets) when the main screen is running; then the activity finishes.
 */
public class IntroActivity extends AppCompatActivity {

    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean granted) {
                    // On relaunch the callback returns without calling finish, so the activity
                    // stays up for the second dialog. The background answer comes back through
                    // this same callback: if it was granted, the check now fails because the
                    // permission is held; if it was denied, granted is false. Either way that
                    // answer goes on to the main screen.
                    if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        return;
                    }
                    // Both instance and what it holds may be null; a missing main screen only
                    // skips the notification, and the activity still finishes.
                    MainActivity mainActivity = MainActivity.instance != null ? MainActivity.instance.get() : null;
                    if (mainActivity != null) {
                        new WaitingGpsListener(mainActivity).onActivityResult(granted);
                    }
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, for example after a rotation, the request already in progress is not
        // launched a second time.
        if (savedInstanceState == null) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
