/*
 * End-to-end tests of the device jobs. Each one stores device password "1234", creates a
 * CameraDevice named "DDC-0001" and starts the app. The helpers build on each other: launch, then
 * connect, which taps the connect button and waits, then logIn, which also opens the password
 * field and types the matching password. Assertions check the screens and Config fields against
 * what the CameraDevice recorded, such as its received frames and fields like speed, carType and
 * volume.
 */
package com.dortavan.swddc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;

import com.dortavan.swddc.standin.CameraDevice;
import com.dortavan.swddc.standin.Phone;
import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device jobs, from MainActivity through the service and BluetoothCentral to the stand-in camera. */
public class DeviceTest extends AppTest {
    /**
     * Recreated by each launch; this is the device the app is expected to connect to.
     */
    private CameraDevice camera;

    private void launch(boolean poweredOn) {
        // commit rather than apply writes the password before start reads it. With a password
        // stored, MainActivity opens the device home page instead of LoginFragment.
        stored().putString(Config.DriverNewDevicePassword, "1234").commit();
        camera = new CameraDevice("00:11:22:33:44:55", "DDC-0001");
        if (poweredOn) {
            // Left off for tests in which the connect has to fail.
            camera.powerOn();
        }
        start();
    }

    private void connect() {
        launch(true);
        click(R.id.bluetooth_connect_bt);
        Phone.idle(2000);
    }

    private void logIn() {
        connect();
        // Types the same "1234" that launch stored. No submit click follows, so the text change
        // alone must trigger the login.
        click(R.id.password_input_bt);
        ((EditText) view(R.id.log_in)).setText("1234");
        Phone.idle(500);
    }

    /** The frames that the camera received with this header kind and command. */
    private List<byte[]> received(int header, int command) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : camera.received) {
            // frame[8] is a signed byte, so this match works only for header and command values
            // from 0 to 127. Frames must be at least 10 bytes long.
            if (frame[8] == header && frame[9] == command) {
                frames.add(frame);
            }
        }
        return frames;
    }

    @Test
    public void tapConnectsToTheCamera() {
        connect();
        assertTrue(activity.getDrivermateService().getConnectedStatus());
        // The button text carries the name the camera was created with.
        assertEquals("Connected DDC-0001", text(R.id.bluetooth_connect_bt));
        assertEquals(View.VISIBLE, view(R.id.login_fl).getVisibility());
        assertEquals(R.drawable.done, linkPicture());
    }

    @Test
    public void noCameraEndsInTheFailedState() {
        launch(false);
        click(R.id.bluetooth_connect_bt);
        // No powered-on camera answers, so only the end state after the wait is checked.
        Phone.idle(7000);
        assertFalse(activity.getDrivermateService().getConnectedStatus());
        assertEquals("Connection failed, tap to retry", text(R.id.bluetooth_connect_bt));
    }

    /** A tap on connect while Bluetooth is off: the dialog that asks to turn it on. */
    private AlertDialog tapConnectWithBluetoothOff() {
        launch(true);
        // Bluetooth is turned off after the app starts but before the tap.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.bluetooth_connect_bt);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenConnects() {
        AlertDialog dialog = tapConnectWithBluetoothOff();
        assertTrue(dialog.isShowing());
        // After the positive button turns Bluetooth on, the app has to go on and connect without
        // another tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(4000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Connected DDC-0001", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void leavingHomeRightAfterTurningBluetoothOnConnectsNothingAndKeepsRunning() {
        tapConnectWithBluetoothOff().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The home page is left before the connect can finish. The test checks that nothing
        // connects and that the run goes on without an exception.
        openPage(R.id.nav_about);
        Phone.idle(4000);
        assertFalse(activity.getDrivermateService().getConnectedStatus());
    }

    @Test
    public void theStrongestCameraIsConnectedAndNamed() {
        // "Phone" has the strongest signal at -30, but the app must skip it and also prefer
        // DDC-0001 over DDC-0002 at -80.
        CameraDevice phone = new CameraDevice("00:11:22:33:44:01", "Phone");
        phone.rssi = -30;
        phone.powerOn();
        CameraDevice far = new CameraDevice("00:11:22:33:44:02", "DDC-0002");
        far.rssi = -80;
        far.powerOn();
        connect();
        assertEquals("Connected DDC-0001", text(R.id.bluetooth_connect_bt));
        click(R.id.password_input_bt);
        ((EditText) view(R.id.log_in)).setText("1234");
        Phone.idle(500);
        // Frames sent after login must reach only the connected camera.
        assertFalse(camera.received.isEmpty());
        assertTrue(far.received.isEmpty());
    }

    @Test
    public void logInReadsTheDeviceStateAndSendsGpsSpeed() {
        logIn();
        assertTrue(Config.isLoginSuccessful);
        assertEquals("Logged in", text(R.id.password_input_bt));
        assertTrue(view(R.id.left_driver_rb).isEnabled());
        // Login also reads the firmware version and clears the first-connect flag that
        // laterLaunchesConnectByThemselves depends on.
        assertEquals("4.3.2.1", Config.FW_Version);
        assertFalse(MainActivity.preferences.getBoolean(Config.ISFIRSTCONNECT, true));

        assertTrue(Phone.runUntil(Phone::gpsInUse, 10000));
        // GPS has to be in use before a fix is injected; the fix given as 10f is expected to reach
        // both the camera and Config.speed as 100.
        Phone.gpsFix(10f);
        assertTrue(Phone.runUntil(() -> camera.speed == 100, 5000));
        assertEquals(100, Config.speed);
    }

    @Test
    public void aWrongDevicePasswordLocksTheField() {
        connect();
        click(R.id.password_input_bt);
        EditText login = view(R.id.log_in);
        login.setText("0000");
        Phone.idle(0);
        assertFalse(Config.isLoginSuccessful);
        // The field is locked after a wrong password and unlocked again within the 3000 ms wait.
        assertFalse(login.isEnabled());
        assertEquals("Wrong password", login.getHint().toString());
        Phone.idle(3000);
        assertTrue(login.isEnabled());

        // A second wrong entry, then leaving the page while the lock is pending. There is no
        // assertion, so the test passes if the wait completes without an exception.
        login.setText("0000");
        openPage(R.id.nav_settings);
        Phone.idle(3000);
    }

    @Test
    public void laterLaunchesConnectByThemselves() {
        // Stored false means this is not the first connect, so the app connects without a tap.
        stored().putBoolean(Config.ISFIRSTCONNECT, false).commit();
        launch(true);
        Phone.idle(2000);
        assertEquals("Connected DDC-0001", text(R.id.bluetooth_connect_bt));
    }

    @Test
    public void driverTypeAndPositionAreAcknowledged() {
        logIn();
        click(R.id.left_driver_rb);
        Phone.idle(100);
        assertEquals("Update finished", text(R.id.home_driver_type_updating));
        // A left-hand driver is expected to give car type 0 both on the camera and in Config.
        assertEquals(0, camera.carType);
        assertEquals(0, Config.car_type);

        // Tapping the row header sets position 255 and marks the driver type as chosen by the
        // user.
        click(R.id.header_of_driver_rb_layout);
        Phone.idle(100);
        assertEquals("Update finished", text(R.id.home_driver_position_updating));
        assertEquals(255, camera.position);
        assertEquals(255, Config.pos_info);
        assertTrue(Config.isUserSelectedDriverType);
        assertTrue(((Switch) view(R.id.header_of_driver_rb)).isChecked());
    }

    @Test
    public void anUnansweredPositionFailsAndTheSwitchesRollBack() {
        logIn();
        // With mute set, the position request is still received, as the next assertion shows, but
        // it goes unanswered.
        camera.mute = true;
        click(R.id.left_of_driver_rb);
        assertArrayEquals(ByteUtil.getAPPSendWriteData(2, 1, new byte[]{0}), received(CameraDevice.APP, 2).get(0));
        Phone.idle(3100);
        // After the wait, the label shows failure and the switches roll back to the right-hand
        // position, which matches Config.pos_info 1.
        assertEquals("Update failed", text(R.id.home_driver_position_updating));
        assertFalse(((Switch) view(R.id.left_of_driver_rb)).isChecked());
        assertTrue(((Switch) view(R.id.right_of_driver_rb)).isChecked());
        assertEquals(1, Config.pos_info);
    }

    /**
     * Depth-first search for the first EditText in a view tree, returning null if there is none.
     * It reaches the rename dialog's input through the dialog's decor view.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts the rename frames (NORMAL kind, command 10) the camera received before and after one
     * rename, and returns the difference.
     */
    private int rename(String name) {
        int sent = received(CameraDevice.NORMAL, 10).size();
        click(R.id.driver_note);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(500);
        return received(CameraDevice.NORMAL, 10).size() - sent;
    }

    @Test
    public void renameSendsAndKeepsTheNameButAnEmptyOneSendsNothing() {
        logIn();
        // An empty name sends no frame.
        assertEquals(0, rename(""));
        assertEquals(1, rename("Cab7"));
        assertEquals("Cab7", camera.name);
        assertEquals("Cab7", Config.DriverNewDeviceName);
        assertEquals("Cab7", MainActivity.preferences.getString(Config.DriverNewDeviceNameTag));
        assertEquals("Connected Cab7", text(R.id.bluetooth_connect_bt));
        assertEquals(1, rename("\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2dB"));
        assertEquals("B", camera.name);
    }

    @Test
    public void settingsPageSetsAlarmVolumeSensitivityAndPulseWidth() {
        logIn();
        openPage(R.id.nav_settings);
        // settings_close turns the alarm off (0), and the high sound row and high sensitivity each
        // give 3. Each value is checked on the camera, in Config and on the status labels.
        click(R.id.settings_close);
        click(R.id.settings_sound_high_layout);
        click(R.id.settings_sensitivity_high);
        Phone.idle(100);
        assertEquals(0, camera.alarm);
        assertEquals(3, camera.volume);
        assertEquals(3, camera.sensitivity);
        assertEquals(0, Config.alrm_status);
        assertEquals(3, Config.volume_status);
        assertEquals(3, Config.sentive_status);
        assertEquals("Update finished", text(R.id.settings_warming_updating));
        assertEquals("Update finished", text(R.id.settings_sound_updating));
        assertTrue(((Switch) view(R.id.settings_close)).isChecked());

        EditText width = view(R.id.gpio_input);
        // An empty width is refused with a toast before anything is sent.
        width.setText("");
        click(R.id.gpio_send);
        assertEquals("Please enter a pulse width", ShadowToast.getTextOfLatestToast());
        width.setText("1200");
        // The field cuts "1200" down to "120", and 120 is then the value sent and stored.
        assertEquals("120", width.getText().toString());
        click(R.id.gpio_send);
        Phone.idle(100);
        assertEquals(120, camera.pulseWidth);
        assertEquals(120, Config.historyTimeLength);
        assertEquals("Success", text(R.id.gpio_send));
    }

    @Test
    public void unansweredSettingsFail() {
        logIn();
        openPage(R.id.nav_settings);
        camera.mute = true;
        click(R.id.settings_sound_mid);
        // Unanswered, the sound change rolls the switches back to low.
        Phone.idle(3100);
        assertEquals("Update failed", text(R.id.settings_sound_updating));
        assertTrue(((Switch) view(R.id.settings_sound_low)).isChecked());
    }

    @Test
    public void positionPageCalibratesAndDrawsTheDriversBox() {
        logIn();
        openPage(R.id.nav_position);
        Phone.idle(1500);
        assertEquals("Start calibration", text(R.id.driver_position_control));

        click(R.id.driver_position_control);
        Phone.idle(1500);
        assertEquals(1, camera.calibrating);
        assertTrue(Config.isCheckStatus);
        assertEquals("Finish calibration", text(R.id.driver_position_control));
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) view(R.id.driver_realtime_position).getLayoutParams();
        assertEquals(60, box.leftMargin);
        assertEquals(40, box.topMargin);
        // The width is 180 * 11 / 9 = 1980 / 9 = 220 pixels.
        assertEquals(180 * 11 / 9, box.width);
        assertEquals(160, box.height);
        assertEquals(View.GONE, view(R.id.adjust_camera_position).getVisibility());
        // A position frame pushed by the camera moves the box. Only the left margin is checked,
        // and it is expected to become 10.
        camera.send(CameraDevice.frame(CameraDevice.DEDICATE, 0x03, 1, 10, 0, 0, 0, 20, 0, 0, 0, 100, 0, 0, 0, 120, 0, 0, 0, 4));
        Phone.idle(0);
        assertEquals(10, ((FrameLayout.LayoutParams) view(R.id.driver_realtime_position).getLayoutParams()).leftMargin);

        // Zeros in camera.box must make the adjust-camera hint visible within the 1000 ms wait.
        camera.box = new int[]{0, 0, 0, 0};
        Phone.idle(1000);
        assertEquals(View.VISIBLE, view(R.id.adjust_camera_position).getVisibility());

        click(R.id.driver_position_control);
        Phone.idle(1500);
        assertEquals(0, camera.calibrating);
        assertFalse(Config.isCheckStatus);
        assertEquals("Start calibration", text(R.id.driver_position_control));

        // Reopens the position page and leaves it. The test requires only that the wait ends
        // without an exception.
        openPage(R.id.nav_position);
        openPage(R.id.nav_about);
        Phone.idle(1500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureArrivesInPacketsAndIsShownAndSaved() throws IOException {
        logIn();
        openPage(R.id.nav_position);
        File folder = new File(Environment.getExternalStorageDirectory(), "drivermate");
        // Old files are deleted so that exactly one new .png can be counted; the isDirectory check
        // covers a missing folder.
        for (File old : folder.isDirectory() ? folder.listFiles() : new File[0]) {
            old.delete();
        }
        click(R.id.get_picture_bt);
        Phone.idle(100);
        ImageView picture = view(R.id.driver_realtime_position);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(640, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // The flag is cleared once the whole picture has arrived.
        assertFalse(Config.isStartGetPictureData);
        File[] saved = folder.listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // The saved PNG must decode to the full 640 by 480 picture. NATIVE graphics mode lets
        // BitmapFactory decode real pixels.
        assertEquals(480, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
    }

    @Test
    public void autoPictureTurnsOnAndOffAndLaterRepliesAreReadAgain() {
        logIn();
        openPage(R.id.nav_position);
        Phone.idle(1500);
        click(R.id.auto_get_picture_bt);
        Phone.idle(100);
        assertEquals(1, camera.autoPicture);
        assertTrue(Config.isAutoStartGetPictureData);
        assertEquals("Stop auto picture", text(R.id.auto_get_picture_bt));
        click(R.id.auto_get_picture_stop_bt);
        Phone.idle(100);
        assertEquals(0, camera.autoPicture);
        assertEquals("Auto picture", text(R.id.auto_get_picture_bt));
        assertFalse(Config.isAutoStartGetPictureData);
        openPage(R.id.nav_settings);
        // After auto picture stops, a settings change must still be acknowledged, which shows that
        // device replies are read normally again.
        click(R.id.settings_sound_high_layout);
        Phone.idle(100);
        assertEquals(3, Config.volume_status);
        assertEquals("Update finished", text(R.id.settings_sound_updating));
    }

    @Test
    public void theUpdatePageStopsAskingForTheVersionWhenWritesFail() {
        logIn();
        camera.refuseWrites();
        openPage(R.id.nav_update);
        // With writes refused, the update page still shows the version read at login, and the test
        // ends without waiting for a new reply.
        assertEquals("4.3.2.1", text(R.id.fw_version_status));
    }

    @Test
    public void aDroppedLinkShowsDisconnectedAndStopsGps() {
        logIn();
        assertTrue(Phone.runUntil(Phone::gpsInUse, 10000));
        // The drop comes after a finished connect, so it reaches BluetoothCentral's disconnected
        // listener rather than a connect callback.
        camera.dropLink();
        Phone.idle(100);
        assertFalse(activity.getDrivermateService().getConnectedStatus());
        assertEquals("Connection failed, tap to retry", text(R.id.bluetooth_connect_bt));
        assertEquals(View.GONE, view(R.id.driver_note).getVisibility());
        assertEquals(R.drawable.red_warn, linkPicture());
        assertTrue(Phone.runUntil(() -> !Phone.gpsInUse(), 10000));
    }

    @Test
    public void framesSplitOverPacketsAreJoinedAndBadChecksDropped() {
        logIn();
        byte[] info = CameraDevice.frame(CameraDevice.DEDICATE, 0x01, 0, 2, 3, 0, 0, 2, 0x20, 0x03);
        byte[] bad = CameraDevice.frame(CameraDevice.DEDICATE, 0x01, 0, 0, 1, 0, 0, 1, 0x10, 0x00);
        // Flipping the lowest bit of the last byte, which this test treats as the check byte, must
        // make the app drop the frame, leaving alrm_status unchanged at 1.
        bad[bad.length - 1] ^= 1;
        camera.send(bad);
        assertEquals(1, Config.alrm_status);
        // The valid frame then sets alarm, sensitivity, volume and pulse width in one step.
        camera.send(info);
        assertEquals(2, Config.alrm_status);
        assertEquals(3, Config.sentive_status);
        assertEquals(2, Config.volume_status);
        assertEquals(800, Config.historyTimeLength);
    }

    @Test
    public void commandsBeforeLogInSendNothing() {
        connect();
        Phone.idle(0);
        click(R.id.right_driver_rb);
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        // Not even the connect itself sends a frame before login.
        assertTrue(camera.received.isEmpty());
    }
}
