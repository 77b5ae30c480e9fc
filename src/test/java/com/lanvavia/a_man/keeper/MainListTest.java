package com.lanvavia.a_man.keeper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.RecycleBin;
import com.lanvavia.a_man.keeper.models.MyRecyclerView;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.TodoHolder;
import com.lanvavia.a_man.keeper.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import static com.lanvavia.a_man.keeper.AppDriver.app;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main list (jobs 9-13 and 29): layout and order, show only, search, swipe to the recycle bin,
 * selection mode, and what happens offline. Items are put in the app's Realm as the editors store
 * them; each test then starts MainActivity and works it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    // ---- job 9 ----

    @Test
    public void toggledLayoutAndOrderAreKeptAcrossRestarts() {
        store('n', "Older", "", 1000);
        store('n', "Newer", "", 2000);
        ActivityController<MainActivity> first = AppDriver.startMain();
        MainActivity main = first.get();
        assertEquals(Arrays.asList("Newer", "Older"), shown(main));
        assertTrue(list(main).getLayoutManager() instanceof LinearLayoutManager);

        main.onOptionsItemSelected(item(main, R.id.action_toggle_view));
        main.onOptionsItemSelected(item(main, R.id.action_sort));
        settle();
        assertTrue(list(main).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("Older", "Newer"), shown(main));

        first.pause().stop().destroy();
        MainActivity again = AppDriver.startMain().get();
        assertTrue(list(again).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("Older", "Newer"), shown(again));
        assertEquals("Show listed", item(again, R.id.action_toggle_view).getTitle().toString());
        assertEquals("Recent up", item(again, R.id.action_sort).getTitle().toString());

        again.onOptionsItemSelected(item(again, R.id.action_toggle_view));
        again.onOptionsItemSelected(item(again, R.id.action_sort));
        settle();
        assertTrue(list(again).getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(Arrays.asList("Newer", "Older"), shown(again));
    }

    // ---- job 10 ----

    @Test
    public void longPressOnSortShowsOnlyTheChosenKind() {
        store('n', "Plain note", "", 1000);
        store('t', "Shopping", "", 2000);
        store('r', "Voice memo", "", 3000);
        store('n', "Shared note", "", 4000).setShared(true);
        MainActivity main = AppDriver.startMain().get();

        assertEquals(set("Plain note", "Shared note"), showOnly(main, "Notes"));
        assertEquals("Notes", main.getSupportActionBar().getTitle().toString());
        assertEquals(set("Shopping"), showOnly(main, "Todo lists"));
        assertEquals(set("Voice memo"), showOnly(main, "Voice notes"));
        assertEquals(set("Shared note"), showOnly(main, "Collaborated"));
        assertEquals(Arrays.asList("Shared note", "Voice memo", "Shopping", "Plain note"), new ArrayList<>(showOnlyInOrder(main, "All")));
        assertEquals("NoteKeeper", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void firstTapOnSortHintsAtTheLongPressOnce() {
        store('n', "Only", "", 1000);
        MainActivity main = AppDriver.startMain().get();
        main.onOptionsItemSelected(item(main, R.id.action_sort));
        settle();
        assertNotNull(snackbar(main, "Long press'll show more options"));
        snackbar(main, "Got it").performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.only_todo));
        dialog.dismiss();
        settle(3000);

        main.onOptionsItemSelected(item(main, R.id.action_sort));
        settle();
        assertNull(snackbar(main, "Long press'll show more options"));
    }

    // ---- job 11 ----

    @Test
    public void searchFiltersByTitleOrTextIgnoringCase() {
        store('n', "Groceries", "milk", 1000);
        store('t', "Call mum", "about the GROUP trip", 2000);
        store('n', "Meeting", "at noon", 3000);
        MainActivity main = AppDriver.startMain().get();
        MenuItem search = item(main, R.id.search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();

        view.setQuery("gRo", false);
        settle();
        assertEquals(Arrays.asList("Call mum", "Groceries"), shown(main));
        view.setQuery("NOON", true);
        settle();
        assertEquals(Arrays.asList("Meeting"), shown(main));
        view.setQuery("nothing like it", false);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        view.setQuery("", false);
        settle();
        assertEquals(Arrays.asList("Meeting", "Call mum", "Groceries"), shown(main));
    }

    // ---- job 12 ----

    @Test
    public void swipedCardGoesToTheRecycleBinAndUndoBringsItBack() {
        store('n', "Keep", "", 1000);
        store('n', "Swiped", "", 2000);
        MainActivity main = AppDriver.startMain().get();

        swipe(main, 0);
        assertEquals(Arrays.asList("Keep"), shown(main));
        assertNotNull(snackbar(main, "Moved to recycle bin!"));
        findByText(main.findViewById(R.id.coordinatorLayout), "UNDO").performClick();
        settle();
        assertEquals(Arrays.asList("Swiped", "Keep"), shown(main));

        swipe(main, 0);
        settle(4000);
        assertEquals(Arrays.asList("Keep"), shown(main));
        assertEquals(Arrays.asList("Swiped"), recycleBin(main));
    }

    @Test
    public void swipingThePasswordNoteDeletesItForGood() {
        NoteTodoRecording password = store('n', "PASSWORD TO VAULT", "1234", 1000);
        password.setUuid("notepr");
        MainActivity main = AppDriver.startMain().get();

        swipe(main, 0);
        assertNotNull(snackbar(main, "Deleted"));
        assertNull(findByText(main.findViewById(R.id.coordinatorLayout), "UNDO"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertNull(realm().where(NoteTodoRecording.class).equalTo("uuid", "notepr").findFirst());
    }

    // ---- job 13 ----

    @Test
    public void selectionModeCountsOffersActionsPerCountAndDeletes() {
        store('n', "One", "", 1000);
        store('t', "Two", "", 2000).setShared(true);
        store('r', "Three", "", 3000);
        MainActivity main = AppDriver.startMain().get();
        TextView count = main.findViewById(R.id.toolbar_text);

        card(main, 2).performLongClick();
        settle();
        assertEquals("1 selected", count.getText().toString());
        assertEquals(Arrays.asList("Collaborate", "Share", "Move to vault", "Delete"), cabActions(main));
        card(main, 1).performClick();
        settle();
        assertEquals("2 selected", count.getText().toString());
        assertEquals(Arrays.asList("Move to vault", "Delete"), cabActions(main));
        card(main, 1).performClick();
        settle();
        assertEquals("1 selected", count.getText().toString());

        main.findViewById(R.id.toolbar_image).performClick();
        settle();
        assertEquals("3 selected", count.getText().toString());
        main.findViewById(R.id.toolbar_image).performClick();
        settle();
        assertEquals("0 selected", count.getText().toString());
        assertEquals(new ArrayList<String>(), cabActions(main));
        card(main, 1).performClick();
        settle();
        assertEquals(Arrays.asList("Collaborate", "Collaboration info", "Share", "Move to vault", "Delete"), cabActions(main));
        card(main, 1).performClick();

        card(main, 0).performClick();
        card(main, 2).performClick();
        settle();
        main.onOptionsItemSelected(item(main, R.id.delete));
        settle();
        yes();
        assertEquals(Arrays.asList("Two"), shown(main));
        assertEquals(View.GONE, count.getVisibility());
        assertNotNull(item(main, R.id.action_sort));
        assertEquals(set("Three", "One"), new HashSet<>(recycleBin(main)));
    }

    @Test
    public void backAndSwipeEndSelectionModeAndCollaboratingNeedsSigningIn() {
        store('n', "First", "", 1000);
        store('n', "Second", "", 2000);
        MainActivity main = AppDriver.startMain().get();

        card(main, 0).performLongClick();
        settle();
        main.onBackPressed();
        settle();
        assertFalse(main.isFinishing());
        assertFalse(main.isCabMode);
        assertNotNull(item(main, R.id.action_toggle_view));

        card(main, 0).performLongClick();
        settle();
        swipe(main, 1);
        assertFalse(main.isCabMode);
        assertEquals(Arrays.asList("Second"), shown(main));

        card(main, 0).performLongClick();
        settle();
        main.onOptionsItemSelected(item(main, R.id.colab));
        settle();
        assertNotNull(snackbar(main, "You are currently logged out"));
        assertFalse(main.isCabMode);
    }

    // ---- job 29 ----

    @Test
    public void offlineCloudActionsSayInternetNotConnected() {
        store('n', "Note", "", 1000);
        signUpWithProfile("offline29@example.com");
        MainActivity main = AppDriver.startMain().get();
        setOnline(false);

        main.onNavigationItemSelected(drawerItem(main, R.id.back_restore));
        settle();
        assertNotNull(snackbar(main, "Internet not connected!"));
        assertNull(ShadowDialog.getLatestDialog());
        settle(4000);

        card(main, 0).performLongClick();
        settle();
        main.onOptionsItemSelected(item(main, R.id.colab));
        settle();
        assertNotNull(snackbar(main, "Internet not connected!"));
        assertFalse(main.isCabMode);

        setOnline(true);
        main.onNavigationItemSelected(drawerItem(main, R.id.back_restore));
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadPausesWhenTheConnectionDropsAndResumesWhenItReturns() throws Exception {
        String email = "transfer29@example.com";
        String key = email.replace(".", ",");
        signUpWithProfile(email);
        NoteTodoRecording cloud = new NoteTodoRecording();
        cloud.setRecording(true);
        cloud.setColor("#f9f9f9");
        cloud.setAlarm("0");
        cloud.setLocation("");
        cloud.setOwner("");
        cloud.setTitle("Cloud memo");
        cloud.setContent("");
        cloud.setDate(5000);
        cloud.setSuperUuid("cloud-memo");
        cloud.setUuid("/elsewhere/NoteKeeper/media/audio/memo.mp3");
        FirebaseDatabase.getInstance().getReference().child("data").child(key).child("cloud-memo").setValue(cloud);
        File sound = new File(app().getCacheDir(), "memo.mp3");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        FirebaseStorage.getInstance().getReference().child(key).child("cloud-memo").child("memo.mp3").putFile(Uri.fromFile(sound));
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppDriver.startMain().get();

        main.onNavigationItemSelected(drawerItem(main, R.id.back_restore));
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.restore).performClick();
        settle();
        yes();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restore = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.lanvavia.a_man.keeper.RESTORE_ALL".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                restore = alarm;
            }
        }
        assertNotNull(restore);
        alarms.fireAlarm(restore);
        // The restore is received while online (the one queued task: the alarm's broadcast); the
        // connection then drops, and its broadcast is queued ahead of the download's work.
        shadowOf(Looper.getMainLooper()).runOneTask();
        setOnline(false);
        settle(3000);
        File local = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio/memo.mp3");
        assertTrue(local.exists());
        assertEquals(0, local.length());
        assertEquals(new ArrayList<String>(), shown(main));

        setOnline(true);
        settle();
        assertEquals(4, local.length());
        assertEquals(Arrays.asList("Cloud memo"), shown(main));
    }

    // ---- helpers ----

    private static Realm realm() {
        return Realm.getInstance(new RealmConfiguration.Builder(app()).name("notes.realm").build());
    }

    /**
     * Stores an item as the editors do: 'n' a text note, 't' a todo list, 'r' a recording (whose file is missing).
     */
    private static NoteTodoRecording store(char kind, String title, String content, long date) {
        Realm realm = realm();
        realm.beginTransaction();
        NoteTodoRecording item = realm.createObject(NoteTodoRecording.class);
        item.setNote(kind == 'n');
        item.setTodo(kind == 't');
        item.setRecording(kind == 'r');
        item.setColor("#f9f9f9");
        item.setAlarm("0");
        item.setLocation("");
        item.setOwner("");
        item.setTitle(title);
        item.setContent(content);
        item.setDate(date);
        item.setSuperUuid("super " + title);
        item.setUuid(kind == 'r' ? new File(app().getFilesDir(), date + ".mp3").getPath() : (kind == 'n' ? "note " : "todo ") + date);
        RealmList<TodoHolder> rows = new RealmList<>();
        if (kind == 't') {
            TodoHolder row = realm.createObject(TodoHolder.class);
            row.setContent("a row");
            rows.add(row);
        }
        item.setListForTodo(rows);
        realm.commitTransaction();
        return item;
    }

    private static void signUpWithProfile(String email) {
        AppDriver.signUp(email, "secret12");
        User user = new User();
        user.setName("Mia");
        user.setBackupSummary("Last backup made on 1 Jan");
        FirebaseDatabase.getInstance().getReference().child("users").child(email.replace(".", ",")).setValue(user);
        idle();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs what is due now and lets layout passes and short animations finish. */
    private static void settle() {
        settle(600);
    }

    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MyRecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recyclerview);
    }

    /** The titles of the cards on screen, top to bottom (left to right in the grid). */
    private static List<String> shown(android.app.Activity activity) {
        settle();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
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

    private static View card(MainActivity main, int position) {
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes a card to the right with the finger, as far as most of the list's width. */
    private static void swipe(MainActivity main, int position) {
        MyRecyclerView list = list(main);
        View card = card(main, position);
        float y = card.getTop() + card.getHeight() / 2f;
        float x = list.getWidth() / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, x + 8 * list.getWidth() / 10f, y, 0));
        settle();
    }

    private static MenuItem item(MainActivity main, int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static MenuItem drawerItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Titles of the selection toolbar's visible actions. */
    private static List<String> cabActions(MainActivity main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static View snackbar(MainActivity main, String text) {
        return findByText(main.findViewById(R.id.coordinatorLayout), text);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static HashSet<String> showOnly(MainActivity main, String kind) {
        return new HashSet<>(showOnlyInOrder(main, kind));
    }

    /** Long press on the sort item, then the kind in the show-only dialog. */
    private static List<String> showOnlyInOrder(MainActivity main, String kind) {
        settle();
        View sort = main.findViewById(R.id.action_sort);
        assertNotNull(sort);
        assertTrue(sort.performLongClick());
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View choice = findByText(dialog.getWindow().getDecorView(), kind);
        ((View) choice.getParent()).performClick();
        settle();
        assertFalse(dialog.isShowing());
        return shown(main);
    }

    /** The titles the recycle bin lists, opened from the drawer. */
    private static List<String> recycleBin(MainActivity main) {
        main.onNavigationItemSelected(drawerItem(main, R.id.recycle_bin));
        return shown(AppDriver.next(main, RecycleBin.class).get());
    }

    private static HashSet<String> set(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }
}
