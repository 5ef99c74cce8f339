/*
 * Runs a loop about once per second on its own thread until the thread is interrupted. Each tick
 * adds 1000 to two shared time totals, asks every listener to refresh stale widgets and checks how
 * long ago the last fix arrived. It calls onLocationTimeout once after a gap of more than 2 s,
 * then every 11th tick once the gap passes 10 s. Every 61 ticks it saves premiumTimeValue to the
 * shared preferences under TimeProbegPremium.
 */
package app.compass.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.norrirel.compasswidget.CompassService;

public class WidgetUpdateThread implements Runnable {
    public final CompassService service;

    public WidgetUpdateThread(CompassService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d(CompassService.TAG, "widgetEverySecondUpdaterThread started...");
        while (true) {
            // Thread.interrupted clears the flag as it reads it; the thread returns at the first
            // check after an interrupt.
            if (Thread.interrupted()) {
                return;
            }
            Context applicationContext = service.getApplicationContext();
            CompassService.unusedTime += 1000;
            CompassService.premiumTimeValue += 1000;
            CompassService.counter++;
            for (CompassService.WidgetLifecycleListener listener : CompassService.listeners) {
                listener.refreshStaleWidgets(applicationContext);
            }

            // Without a fix for over 10 s, react every 10 ticks; after 2 s, react once
            if (System.currentTimeMillis() - CompassService.lastFixTime > 10000) {
                CompassService.staleTicks++;
                // staleTicks resets when it reaches 11, so onLocationTimeout runs every 11th
                // tick while there is no fix.
                if (CompassService.staleTicks > 10) {
                    CompassService.staleTicks = 0;
                    service.onLocationTimeout(applicationContext.getApplicationContext());
                }
            } else if (System.currentTimeMillis() - CompassService.lastFixTime > 2000 && !CompassService.fixTimeoutShown) {
                service.onLocationTimeout(service.getApplicationContext());
                CompassService.fixTimeoutShown = true;
            }
            // counter climbs from 1 to 61 before it resets, so the save runs on every 61st tick,
            // about once a minute.
            if (CompassService.counter > 60) {
                CompassService.counter = 0;

                SharedPreferences.Editor editor = CompassService.prefs.edit();
                editor.putLong("TimeProbegPremium", CompassService.premiumTimeValue);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the loop does not block here.
                editor.apply();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Sets the interrupted flag again after the exception cleared it, so the check at
                // the top of the loop ends the thread on the next pass.
                Thread.currentThread().interrupt();
            }
        }
    }
}
