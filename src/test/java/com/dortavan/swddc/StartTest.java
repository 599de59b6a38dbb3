/*
 * Checks which page MainActivity shows at launch. With no device password stored it shows the
 * password page; once one is stored it shows the home page, including after a recreate. Menu
 * entries then swap the fragment in content_frame and record the chosen id in
 * Config.currentFragmentID.
 */
package com.dortavan.swddc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import com.dortavan.swddc.standin.Phone;
import com.dortavan.swddc.utils.Config;

import org.junit.Test;

public class StartTest extends AppTest {
    /**
     * Whichever fragment the fragment manager currently holds in content_frame.
     */
    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void firstRunShowsThePasswordPage() {
        start();
        assertNotNull(activity.getDrivermateService());
        assertTrue(page() instanceof LoginFragment);
    }

    @Test
    public void laterRunsShowTheHomePageAndTheMenuSwitchesPages() {
        stored().putString(Config.DriverNewDevicePassword, "1234").putString(Config.DriverNewDeviceNameTag, "Cab7")
                .commit();
        start();
        assertTrue(page() instanceof DeviceHomeFragment);
        assertEquals("Cab7", Config.DriverNewDeviceName);
        // recreate replaces the activity, so the test runs the looper and takes the new instance
        // before asking for its page.
        controller.recreate();
        Phone.idle(0);
        activity = controller.get();
        assertTrue(page() instanceof DeviceHomeFragment);

        openPage(R.id.nav_settings);
        assertTrue(page() instanceof NewSettingsFragment);
        assertEquals(R.id.nav_settings, Config.currentFragmentID);
        openPage(R.id.nav_about);
        assertTrue(page() instanceof AboutFragment);
        assertEquals(R.drawable.red_warn, linkPicture());
    }
}
