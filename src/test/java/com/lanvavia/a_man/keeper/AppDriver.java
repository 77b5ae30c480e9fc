package com.lanvavia.a_man.keeper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.TodoHolder;
import com.lanvavia.a_man.keeper.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

    /** Runs what is due now and lets layout passes and short animations finish. */
    public static void settle() {
        settle(600);
    }

    /** Runs what falls due in the next {@code millis} of the main thread's clock. */
    public static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Grants the app the permissions, as the user would when asked. */
    public static void grant(String... permissions) {
        shadowOf((Application) app()).grantPermissions(permissions);
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    // ---- accounts and the cloud ----

    /** Signs up a new account (the sign-in service's stand-in keeps it for the whole run). */
    public static void signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
    }

    /** Signs up a new account with a profile in the database; it stays signed in. */
    public static void signUpWithProfile(String email, String password, String name, String backupSummary) {
        signUp(email, password);
        User profile = new User();
        profile.setName(name);
        profile.setDateOfBirth("");
        profile.setBackupSummary(backupSummary);
        FirebaseDatabase.getInstance().getReference().child("users").child(key(email)).setValue(profile);
        idle();
    }

    /** The database's key for an account's email. */
    public static String key(String email) {
        return email.replace(".", ",");
    }

    /** Puts an item (and its file) in the cloud as a backup from another phone would have. */
    public static NoteTodoRecording upload(String email, NoteTodoRecording item, byte[] media) throws IOException {
        FirebaseDatabase.getInstance().getReference().child("data").child(key(email)).child(item.getSuperUuid()).setValue(item);
        if (media != null) {
            File file = File.createTempFile("media", ".bin");
            Files.write(file.toPath(), media);
            FirebaseStorage.getInstance().getReference().child(key(email)).child(item.getSuperUuid())
                    .child(new File(item.getUuid()).getName()).putFile(Uri.fromFile(file));
        }
        idle();
        return item;
    }

    // ---- the app's store ----

    /** The app's store of notes, todo lists and recordings. */
    public static Realm realm() {
        return Realm.getInstance(new RealmConfiguration.Builder(app()).name("notes.realm").build());
    }

    /**
     * An item as the app makes one, not yet stored: kind 'n' a text note, 't' a todo list (one row, "a row"),
     * 'r' a recording. The uuid is "note ..." / "todo ..." for text or the media file's path.
     */
    public static NoteTodoRecording item(char kind, String uuid, String title, String content, long date) {
        NoteTodoRecording item = new NoteTodoRecording();
        item.setNote(kind == 'n');
        item.setTodo(kind == 't');
        item.setRecording(kind == 'r');
        item.setColor("#f9f9f9");
        item.setAlarm("0");
        item.setLocation("");
        item.setOwner("");
        item.setSuperUuid(UUID.randomUUID().toString());
        item.setUuid(uuid);
        item.setTitle(title);
        item.setContent(content);
        item.setDate(date);
        if (kind == 't') {
            RealmList<TodoHolder> rows = new RealmList<>();
            rows.add(new TodoHolder());
            rows.get(0).setContent("a row");
            item.setListForTodo(rows);
        }
        return item;
    }

    /** Keeps {@code item} in the app's store, as the editors do. */
    public static NoteTodoRecording store(NoteTodoRecording item) {
        realm().beginTransaction();
        realm().copyToRealm(item);
        realm().commitTransaction();
        return item;
    }

    /** Fires every alarm the app has set, as their time comes. */
    public static void fireAlarms() {
        ShadowAlarmManager alarms = alarms();
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            alarms.fireAlarm(alarm);
            idle();
        }
    }

    /** The alarms the app has set. */
    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    // ---- screens ----

    /** The activity that {@code from} started last, brought up as the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /** Brings up the activity {@code from} started, and leaves {@code from} behind it as the system does. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> expected) {
        ActivityController<T> opened = next(from.get(), expected);
        from.pause().stop();
        // Items made at once would share their "<millis>" names; a user takes longer than that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return opened;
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

    /** The screen closed itself; the one under it comes back. */
    public static void close(ActivityController<?> closed, ActivityController<?> under) {
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        under.restart().start().resume();
        idle();
    }

    /** Taps the drawer's item {@code id}, storage access granted. */
    public static void drawer(MainActivity main, int id) {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(id));
        idle();
    }

    /** The item {@code id} of the screen's toolbar menu. */
    public static MenuItem toolbarItem(Activity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Taps a toolbar item that the screen shows. */
    public static void menu(Activity activity, int id) {
        MenuItem item = toolbarItem(activity, id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Presses Yes or No on the confirmation titled {@code title}. */
    public static void answer(String title, boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findByText(dialog.getWindow().getDecorView(), title));
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // ---- what the screen shows ----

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

    /** Fails unless the screen (or the dialog) shows {@code text}. */
    public static void assertShows(Activity activity, String text) {
        assertNotNull("shows \"" + text + "\"", findByText(activity.getWindow().getDecorView(), text));
    }

    public static void assertShows(Dialog dialog, String text) {
        assertNotNull("shows \"" + text + "\"", findByText(dialog.getWindow().getDecorView(), text));
    }

    /** What the screen's snackbars show as {@code text}, or null. */
    public static View snackbar(Activity activity, String text) {
        return findByText(activity.findViewById(R.id.coordinatorLayout), text);
    }

    /** The text of the view {@code id} below {@code root}, on the screen or in the dialog. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types {@code text} into the field {@code id} of the screen or the dialog. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Taps the view that shows {@code text} on {@code activity}'s screen. */
    public static void tap(Activity activity, String text) {
        View view = findByText(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        view.performClick();
        idle();
    }

    /** Taps the view {@code id} of the dialog. */
    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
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

    /** Lays the window out on a tall screen, so that a list's rows are all on it. */
    public static void layOut(View root) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** The screen's list: a todo list's rows on MakeTodo, the cards elsewhere. */
    public static RecyclerView list(Activity activity) {
        return activity.findViewById(activity instanceof MakeTodo ? R.id.todo_list : R.id.recyclerview);
    }

    /** The titles of the cards the list shows, top to bottom (left to right in the grid). */
    public static List<String> titles(Activity activity) {
        layOut(activity.getWindow().getDecorView());
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertNotNull("card " + i + " not laid out", holder);
            TextView title = holder.itemView.findViewById(R.id.list_title);
            if (title == null) {
                title = holder.itemView.findViewById(R.id.main_todo_list_title);
            }
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The card of the screen's list that shows {@code text}. */
    public static View card(Activity activity, String text) {
        layOut(activity.getWindow().getDecorView());
        return row(list(activity), text);
    }

    /** The row of {@code list} that shows {@code text}, scrolled to if need be. */
    public static View row(RecyclerView list, String text) {
        View view = findByText(list, text);
        for (int i = 0; view == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            view = findByText(list, text);
        }
        assertNotNull("no card shows \"" + text + "\"", view);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }
}
