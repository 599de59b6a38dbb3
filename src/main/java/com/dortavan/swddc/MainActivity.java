/*
 * Starts and binds DrivermateService in onCreate; when the binding arrives, it shows LoginFragment
 * if no device password is stored and the device home page otherwise. Every page switch goes
 * through showPage, which records the menu id in Config.currentFragmentID and replaces whatever
 * fills content_frame. The action-bar link icon is worked out again only when setMenuPicture
 * invalidates the menu.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dortavan.swddc.ble.DrivermateService;
import com.dortavan.swddc.utils.Config;
import com.dortavan.swddc.utils.Preferences;

/**
 * The app's start: binds DrivermateService, then shows the first-run password page or the device
 * home page; the action-bar menu switches pages and shows the link state.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    public static MainActivity mainActivity;
    public static Preferences preferences;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so
     * getDrivermateService can return null.
     */
    private DrivermateService drivermateService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on the binder being DrivermateService's LocalBinder, since onCreate binds to
            // that class.
            drivermateService = ((DrivermateService.LocalBinder) service).getService();
            // A null here means no device password has been saved yet. The first page is then
            // LoginFragment, although the recorded menu id is still nav_home.
            if (preferences.getString(Config.DriverNewDevicePassword) == null) {
                showPage(new LoginFragment(), R.id.nav_home);
            } else {
                loginSuccessPage();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            drivermateService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages are not restored: each needs the bound service, and binding shows the first page.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        preferences = new Preferences(this);
        // Defaults to true when nothing is stored, as on the first launch.
        Config.isFirstConnect = preferences.getBoolean(Config.ISFIRSTCONNECT, true);
        String deviceName = preferences.getString(Config.DriverNewDeviceNameTag);
        // When no name is stored, Config keeps its own value.
        if (deviceName != null) {
            Config.DriverNewDeviceName = deviceName;
        }

        Intent intent = new Intent(this, DrivermateService.class);
        // Starting the service as well as binding it keeps it alive after onDestroy unbinds; a
        // service that is only bound stops when its last client unbinds.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public DrivermateService getDrivermateService() {
        return drivermateService;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the service is not yet bound, the icon shows red_warn.
        boolean connected = drivermateService != null && drivermateService.getConnectedStatus();
        menu.findItem(R.id.link_status).setIcon(connected ? R.drawable.done : R.drawable.red_warn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            showPage(new DeviceHomeFragment(), id);
        } else if (id == R.id.nav_position) {
            showPage(new RealtimePositionFragment(), id);
        } else if (id == R.id.nav_settings) {
            showPage(new NewSettingsFragment(), id);
        } else if (id == R.id.nav_update) {
            showPage(new UpdateHelperFragment(), id);
        } else if (id == R.id.nav_about) {
            showPage(new AboutFragment(), id);
        } else {
            // Ids not listed, such as link_status, go to the default handling and return its
            // result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showPage(Fragment page, int id) {
        Config.currentFragmentID = id;
        // commit() schedules the transaction, so the new page is in place only after the main
        // looper has run it.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, page).commit();
    }

    public void loginSuccessPage() {
        showPage(new DeviceHomeFragment(), R.id.nav_home);
    }

    public void setMenuPicture() {
        // Makes onPrepareOptionsMenu run again, so the link icon follows getConnectedStatus.
        invalidateOptionsMenu();
    }
}
