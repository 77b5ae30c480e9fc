package com.lanvavia.a_man.keeper;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lanvavia.a_man.keeper.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: starts screens the way the app starts them, taps and waits. */
public final class AppDriver {

    private AppDriver() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the main thread has queued (database callbacks, posted work). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Signs up a new account (the sign-in service's stand-in keeps it for the whole run). */
    public static void signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
    }

    /** The activity that {@code from} started last, brought up as the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /** Leaves {@code controller}'s activity with back, and resumes {@code under} as the system would. */
    public static void back(ActivityController<?> controller, ActivityController<?> under) {
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        if (under != null) {
            under.restart().start().resume();
        }
        idle();
    }

    /** Fires every alarm the app has set, as their time comes. */
    public static void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            alarms.fireAlarm(alarm);
            idle();
        }
    }

    public static View findByText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows {@code text} on {@code activity}'s screen. */
    public static void tap(Activity activity, String text) {
        View view = findByText(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        view.performClick();
        idle();
    }

    /** Opens the speed dial of the main screen and taps the item titled {@code title}. */
    public static void speedDial(MainActivity main, String title) {
        View dial = main.findViewById(R.id.fab_speed_dial);
        View button = null;
        for (int i = 0; i < ((ViewGroup) dial).getChildCount(); i++) {
            if (((ViewGroup) dial).getChildAt(i) instanceof android.support.design.widget.FloatingActionButton) {
                button = ((ViewGroup) dial).getChildAt(i);
            }
        }
        assertNotNull(button);
        button.performClick();
        idle();
        tap(main, title);
    }
}
