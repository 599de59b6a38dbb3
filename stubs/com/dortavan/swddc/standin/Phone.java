package com.dortavan.swddc.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.dortavan.swddc.MainActivity;
import com.dortavan.swddc.ble.DrivermateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's system side when the app runs under Robolectric: it does what Android
 * does for the app and nothing more. It creates DrivermateService and hands its binder to
 * bindService, turns the Bluetooth adapter on, reports the BLE feature, grants the permissions,
 * and feeds GPS fixes to the location manager.
 */
public final class Phone {
    private Phone() {
    }

    /** Starts the app from its launcher activity and lets the main looper run its start. */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        DrivermateService service = Robolectric.setupService(DrivermateService.class);
        Intent intent = new Intent(app, DrivermateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DrivermateService.class),
                service.onBind(intent));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /** Lets the main looper run what is due in the next {@code millis} milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the main looper and the real time run, 20 ms at a time, until {@code done} holds
     * (location clients work on their own threads); false when it did not within {@code millis}.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            idle(20);
        }
        return done.getAsBoolean();
    }

    /** Whether an app listens to the GPS. */
    public static boolean gpsInUse() {
        return !shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix from the satellites, moving at the given speed. */
    public static void gpsFix(float metersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setAccuracy(5);
        location.setSpeed(metersPerSecond);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        shadowOf(locationManager()).simulateLocation(location);
    }
}
