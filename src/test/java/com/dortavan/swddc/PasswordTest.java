/*
 * Robolectric tests of password entry, first on the first-run page and then on
 * ChangePasswordActivity. Digits are typed into the old, new and verify fields and the main looper
 * is advanced with Phone.idle. The outcome is read from MainActivity.preferences, the visible
 * fragment, and the fields' hints and enabled state. The lockout tests rely on timing: one wrong
 * old password disables the field for 3 s, and after six misses the hint counts down from 60
 * seconds.
 */
package com.dortavan.swddc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dortavan.swddc.standin.Phone;
import com.dortavan.swddc.utils.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The first-run password page and ChangePasswordActivity. */
public class PasswordTest extends AppTest {
    /**
     * Setting the text alone triggers the check, since no button is pressed. idle(0) runs whatever
     * that posted to the main looper before the test looks.
     */
    private void type(int id, String digits) {
        ((EditText) view(id)).setText(digits);
        Phone.idle(0);
    }

    /**
     * The fields are filled in the order old, new, verify, and the looper runs once after all
     * three are set.
     */
    private void enter(Activity screen, String old, String fresh, String verify) {
        ((EditText) view(screen, R.id.old_log_in)).setText(old);
        ((EditText) view(screen, R.id.new_log_in)).setText(fresh);
        ((EditText) view(screen, R.id.verify_log_in)).setText(verify);
        Phone.idle(0);
    }

    @Test
    public void firstRunStoresTheNewPasswordAndShowsHome() {
        // 4401 is the old password that the first-run page accepts.
        enter(start(), "4401", "5678", "5678");
        assertEquals("5678", MainActivity.preferences.getString(Config.DriverNewDevicePassword));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceHomeFragment);
    }

    @Test
    public void wrongOldPasswordsLockTheFieldThenCountDown() {
        start();
        EditText old = view(R.id.old_log_in);
        type(R.id.old_log_in, "1111");
        assertFalse(old.isEnabled());
        assertEquals("Wrong password", old.getHint().toString());
        // The first miss locks the field for only 3 s; after that it is open again.
        Phone.idle(3000);
        assertTrue(old.isEnabled());
        // Misses 2 to 6 follow with no idle between them. After the sixth the hint shows 60
        // seconds, and it drops by one each second.
        for (int miss = 2; miss <= 6; miss++) {
            type(R.id.old_log_in, "1111");
        }
        assertEquals("Too many tries, retry in 60 seconds", old.getHint().toString());
        Phone.idle(1000);
        assertEquals("Too many tries, retry in 59 seconds", old.getHint().toString());
        // 1000 plus 59000 ms completes the 60 s, after which the field is enabled again and still
        // nothing has been stored.
        Phone.idle(59000);
        assertTrue(old.isEnabled());
        assertNull(MainActivity.preferences.getString(Config.DriverNewDevicePassword));
    }

    /** Six wrong old passwords, each typed once the field is open again; the sixth locks it for 60 s. */
    private void lockOut(Activity screen) {
        for (int miss = 1; miss <= 6; miss++) {
            Phone.idle(3000);
            ((EditText) view(screen, R.id.old_log_in)).setText("1111");
        }
    }

    @Test
    public void matchingNewPasswordsDoNotEndTheLockAndLeavingDuringItKeepsRunning() {
        lockOut(start());
        // An empty old password with matching new ones is entered during the lock. Three seconds
        // later the field must still be disabled, so the 60 s lock is not cut short.
        enter(activity, "", "5678", "5678");
        Phone.idle(3000);
        assertFalse(view(R.id.old_log_in).isEnabled());
        // The test leaves the page and runs out the rest of the lock, so the countdown ends after
        // its page is gone without stopping the run.
        openPage(R.id.nav_home);
        Phone.idle(60000);
    }

    @Test
    public void aVerifyUnlikeTheNewPasswordIsCleared() {
        enter(start(), "4401", "5678", "5679");
        // A verify that does not match is emptied, its hint gives the reason, and no password is
        // stored.
        assertEquals("", ((EditText) view(R.id.verify_log_in)).getText().toString());
        assertEquals("Passwords do not match", ((EditText) view(R.id.verify_log_in)).getHint().toString());
        assertNull(MainActivity.preferences.getString(Config.DriverNewDevicePassword));
    }

    private ChangePasswordActivity openChangePassword() {
        // With a password stored, start() opens the home page instead of the first-run page, so
        // the menu can reach the update page.
        stored().putString(Config.DriverNewDevicePassword, "1234").commit();
        start();
        openPage(R.id.nav_update);
        click(R.id.change_password_bt);
        // Robolectric records started activities instead of launching them, so the activity is
        // built from the recorded intent and taken through setup.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    @Test
    public void changePasswordStoresTheNewOneAndCloses() {
        ChangePasswordActivity change = openChangePassword();
        enter(change, "1234", "9999", "9999");
        assertEquals("9999", MainActivity.preferences.getString(Config.DriverNewDevicePassword));
        assertTrue(change.isFinishing());
    }

    @Test
    public void changePasswordRefusesAWrongOldOneAndBackCloses() {
        ChangePasswordActivity change = openChangePassword();
        // 4401 no longer works because the stored 1234 has replaced it.
        enter(change, "4401", "9999", "9999");
        assertEquals("Wrong password", ((EditText) view(change, R.id.old_log_in)).getHint().toString());
        assertEquals("1234", MainActivity.preferences.getString(Config.DriverNewDevicePassword));
        assertFalse(change.isFinishing());
        // The back control closes the activity even though nothing was changed.
        view(change, R.id.change_password_back).performClick();
        assertTrue(change.isFinishing());
    }

    @Test
    public void changePasswordKeepsItsLockWhenNewPasswordsMatch() {
        ChangePasswordActivity change = openChangePassword();
        // The rule from the first-run page holds here too: matching new passwords entered during a
        // lock leave the old field disabled.
        lockOut(change);
        enter(change, "", "9999", "9999");
        Phone.idle(3000);
        assertFalse(view(change, R.id.old_log_in).isEnabled());
    }
}
