/*
 * A static block records the launch value of every non-final public field of Config, and
 * resetConfig writes those values back before each test so one test's state cannot leak into the
 * next. start launches MainActivity through Phone.startApp and keeps the controller and activity
 * for the helpers. Clicks and menu opens are each followed by Phone.idle(0), and stopGps ends GPS
 * use after every test.
 */
package com.dortavan.swddc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dortavan.swddc.standin.Phone;
import com.dortavan.swddc.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Starts the app as its launcher does, with Config back at its launch values for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Maps each field to the value it held when AppTest was loaded.
     */
    private static final Map<Field, Object> LAUNCH_CONFIG = new HashMap<>();

    static {
        try {
            for (Field field : Config.class.getFields()) {
                // Final fields are skipped because reflective set fails on them.
                if (!Modifier.isFinal(field.getModifiers())) {
                    LAUNCH_CONFIG.put(field, field.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetConfig() throws IllegalAccessException {
        for (Map.Entry<Field, Object> entry : LAUNCH_CONFIG.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }

    @After
    public void stopGps() {
        // Guarded because a test may never call start, or the service may not be bound yet.
        if (activity != null && activity.getDrivermateService() != null) {
            activity.getDrivermateService().stopGPSLocation();
        }
    }

    /** What the app finds stored when it starts. */
    protected SharedPreferences.Editor stored() {
        // Must name the same private "drivermate" file that Preferences reads. Tests commit before
        // start so onCreate sees the values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("drivermate", Context.MODE_PRIVATE).edit();
    }

    protected MainActivity start() {
        controller = Phone.startApp();
        activity = controller.get();
        return activity;
    }

    protected void openPage(int menuId) {
        // Goes through onOptionsItemSelected. The idle that follows lets the fragment transaction,
        // which showPage commits asynchronously, run before the test looks.
        shadowOf(activity).clickMenuItem(menuId);
        Phone.idle(0);
    }

    /** The picture that the action bar shows for the link state. */
    protected int linkPicture() {
        Toolbar bar = view(android.support.v7.appcompat.R.id.action_bar);
        // Compares the resource id the icon was created from, for example R.drawable.done after a
        // connect.
        return shadowOf(bar.getMenu().findItem(R.id.link_status).getIcon()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Activity screen, int id) {
        // The cast is unchecked, so a wrong T fails only where the result is used.
        return (T) screen.findViewById(id);
    }

    protected <T extends View> T view(int id) {
        return view(activity, id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        Phone.idle(0);
    }
}
