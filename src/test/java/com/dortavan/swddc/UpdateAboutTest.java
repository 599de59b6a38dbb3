/*
 * Robolectric tests of the Update and About pages. The version check is pointed at a local
 * MockWebServer through Config.versionURL, a click starts the request, and Phone.runUntil advances
 * the looper until a toast appears. The toast tells whether the version in the server's JSON is
 * newer than the app's versionName. Each test gets a fresh server, shut down after it, and the
 * About link depends on an active network.
 */
package com.dortavan.swddc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Switch;

import com.dortavan.swddc.standin.Phone;
import com.dortavan.swddc.utils.Config;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The Update and About pages. */
public class UpdateAboutTest extends AppTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * One answer is queued before each click. ShadowToast.reset clears the last toast so that an
     * earlier check's toast cannot end the wait. The label reads "Checking…" at once and changes
     * back once the toast shows.
     */
    private String check(String latestVersion) {
        server.enqueue(new MockResponse().setBody("{\"softwareVersion\": \"" + latestVersion + "\"}"));
        Config.versionURL = server.url("/version").toString();
        ShadowToast.reset();
        click(R.id.update_bt);
        assertEquals("Checking…", text(R.id.update_bt));
        assertTrue(Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Check for updates", text(R.id.update_bt));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updatePageShowsVersionsAndTellsWhetherANewerOneExists() {
        start();
        openPage(R.id.nav_update);
        assertEquals("1.0.0", text(R.id.app_version_status));
        assertEquals("2.1.2", text(R.id.fw_version_status));
        // The app version is 1.0.0, so an equal version gives the "latest" notice and 1.2.0 counts
        // as newer.
        assertEquals("This is the latest version", check("1.0.0"));
        assertEquals("New version 1.2.0 is available", check("1.2.0"));
        // With versionName raised to 1.9.0, 1.10.0 must still count as newer, which needs the
        // parts compared as numbers. Compared as text, "1.10.0" sorts before "1.9.0".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9.0";
        assertEquals("New version 1.10.0 is available", check("1.10.0"));
    }

    @Test
    public void leavingBeforeTheAnswerArrivesKeepsTheAppRunning() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions with no other handler are collected here instead of ending the run, so a
        // crash from the late answer can be asserted. The previous handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            start();
            openPage(R.id.nav_update);
            // The 300 ms body delay lets the test move to About before the answer arrives.
            // runUntil then waits up to 2 s for any crash.
            server.enqueue(new MockResponse().setBody("{\"softwareVersion\": \"1.2.0\"}").setBodyDelay(300, TimeUnit.MILLISECONDS));
            Config.versionURL = server.url("/version").toString();
            click(R.id.update_bt);
            openPage(R.id.nav_about);
            Phone.runUntil(() -> !crashes.isEmpty(), 2000);
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anUnreachableServerGivesTheErrorNotice() throws IOException {
        start();
        openPage(R.id.nav_update);
        // Starting and then shutting down the server gives a URL on which nothing listens, so the
        // request fails to connect.
        server.start();
        Config.versionURL = server.url("/version").toString();
        server.shutdown();
        ShadowToast.reset();
        click(R.id.update_bt);
        assertTrue(Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoCheckSwitchIsKeptAcrossLaunches() {
        server.enqueue(new MockResponse().setBody("{\"softwareVersion\": \"1.0.0\"}"));
        Config.versionURL = server.url("/version").toString();
        start();
        openPage(R.id.nav_update);
        click(R.id.update_switch);
        assertEquals("Automatic check is on", text(R.id.update_status));
        // The second start() launches the app again, so the switch state must come from storage.
        // By the end, exactly one version request must have reached the server.
        start();
        openPage(R.id.nav_update);
        assertTrue(((Switch) view(R.id.update_switch)).isChecked());
        assertTrue(Phone.runUntil(() -> server.getRequestCount() == 1, 10000));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheSiteOnlyWithANetwork() {
        start();
        openPage(R.id.nav_about);
        assertEquals("V1.0.0", text(R.id.version_id));
        click(R.id.web_url_tx);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With no active network info the app sees no connection. The second click then starts no
        // activity and shows a toast instead.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        click(R.id.web_url_tx);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please connect to a network", ShadowToast.getTextOfLatestToast());
    }
}
