/*
 * Drives MainActivity under Robolectric to check the main list: layout and sort toggles that
 * survive a restart, the show-only dialog behind a long press on the sort item, search, swiping to
 * the recycle bin, selection mode, and cloud actions while offline. Most tests seed the Realm with
 * AppDriver.store(item(...)) before starting the activity, then act through menus, synthesized
 * touches and snackbars, calling settle() after each step so queued work has run before an
 * assertion. The private helpers at the end wrap the recurring gestures: finding a card's view, a
 * finger swipe, switching the fake network, reading the visible selection actions, picking a kind
 * in show-only, and opening the recycle bin.
 */
package com.lanvavia.a_man.keeper;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.RecycleBin;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.lanvavia.a_man.keeper.AppDriver.alarms;
import static com.lanvavia.a_man.keeper.AppDriver.answer;
import static com.lanvavia.a_man.keeper.AppDriver.app;
import static com.lanvavia.a_man.keeper.AppDriver.drawer;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.grant;
import static com.lanvavia.a_man.keeper.AppDriver.item;
import static com.lanvavia.a_man.keeper.AppDriver.list;
import static com.lanvavia.a_man.keeper.AppDriver.menu;
import static com.lanvavia.a_man.keeper.AppDriver.realm;
import static com.lanvavia.a_man.keeper.AppDriver.settle;
import static com.lanvavia.a_man.keeper.AppDriver.signUpWithProfile;
import static com.lanvavia.a_man.keeper.AppDriver.snackbar;
import static com.lanvavia.a_man.keeper.AppDriver.store;
import static com.lanvavia.a_man.keeper.AppDriver.titles;
import static com.lanvavia.a_man.keeper.AppDriver.toolbarItem;
import static com.lanvavia.a_man.keeper.AppDriver.upload;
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
        // The two items differ only in their last argument; the first assertion shows the default
        // order lists the larger value (2000, "Newer") first.
        store(item('n', "note 1000", "Older", "", 1000));
        store(item('n', "note 2000", "Newer", "", 2000));
        ActivityController<MainActivity> first = AppDriver.startMain();
        MainActivity main = first.get();
        assertEquals(Arrays.asList("Newer", "Older"), titles(main));
        assertTrue(list(main).getLayoutManager() instanceof LinearLayoutManager);

        // Both toggles are flipped before one settle, then checked together: grid layout and the
        // reversed, oldest-first order.
        menu(main, R.id.action_toggle_view);
        menu(main, R.id.action_sort);
        settle();
        assertTrue(list(main).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("Older", "Newer"), titles(main));

        // The first activity is fully torn down and a new one started, so the layout, the order
        // and the two menu titles must come from state kept outside the activity instance.
        first.pause().stop().destroy();
        MainActivity again = AppDriver.startMain().get();
        assertTrue(list(again).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Arrays.asList("Older", "Newer"), titles(again));
        assertEquals("Show listed", toolbarItem(again, R.id.action_toggle_view).getTitle().toString());
        assertEquals("Recent up", toolbarItem(again, R.id.action_sort).getTitle().toString());

        // Flipping both again restores the linear, newest-first start state, so each toggle has
        // exactly two states.
        menu(again, R.id.action_toggle_view);
        menu(again, R.id.action_sort);
        settle();
        assertTrue(list(again).getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(Arrays.asList("Newer", "Older"), titles(again));
    }

    // ---- job 10 ----

    @Test
    public void longPressOnSortShowsOnlyTheChosenKind() {
        store(item('n', "note 1000", "Plain note", "", 1000));
        store(item('t', "todo 2000", "Shopping", "", 2000));
        // A recording's uuid is its file path; the file is never created here, since only the kind
        // matters for show-only.
        store(item('r', new File(app().getFilesDir(), "3000.mp3").getPath(), "Voice memo", "", 3000));
        // store returns the stored item, so setShared chains on it; this note must then appear
        // under both "Notes" and "Collaborated".
        store(item('n', "note 4000", "Shared note", "", 4000)).setShared(true);
        MainActivity main = AppDriver.startMain().get();

        // showOnly compares as a set, so only membership is checked; the "All" case uses the
        // ordered variant to show the newest-first order and the app title come back.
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
        store(item('n', "note 1000", "Only", "", 1000));
        MainActivity main = AppDriver.startMain().get();
        // The first tap on sort shows a hint snackbar whose "Got it" action opens the show-only
        // dialog, recognised by its only_todo view.
        menu(main, R.id.action_sort);
        settle();
        assertNotNull(snackbar(main, "Long press'll show more options"));
        snackbar(main, "Got it").performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.only_todo));
        dialog.dismiss();
        // Waiting 3000 ms lets the hint snackbar go, so the null check after the second tap proves
        // the hint is not shown again rather than still lingering.
        settle(3000);

        menu(main, R.id.action_sort);
        settle();
        assertNull(snackbar(main, "Long press'll show more options"));
    }

    // ---- job 11 ----

    @Test
    public void searchFiltersByTitleOrTextIgnoringCase() {
        store(item('n', "note 1000", "Groceries", "milk", 1000));
        store(item('t', "todo 2000", "Call mum", "about the GROUP trip", 2000));
        store(item('n', "note 3000", "Meeting", "at noon", 3000));
        MainActivity main = AppDriver.startMain().get();
        MenuItem search = toolbarItem(main, R.id.search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();

        view.setQuery("gRo", false);
        settle();
        assertEquals(Arrays.asList("Call mum", "Groceries"), titles(main));
        // Submitting (true) filters the same way as typing does.
        view.setQuery("NOON", true);
        settle();
        assertEquals(Arrays.asList("Meeting"), titles(main));
        view.setQuery("nothing like it", false);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        // An empty query restores the full list, hiding the empty view again.
        view.setQuery("", false);
        settle();
        assertEquals(Arrays.asList("Meeting", "Call mum", "Groceries"), titles(main));
    }

    @Test
    public void searchAndShowOnlyWorkAgainAfterASelectionEnds() {
        store(item('n', "note 1000", "Rye bread", "", 1000));
        store(item('n', "note 2000", "Milk", "", 2000));
        MainActivity main = AppDriver.startMain().get();
        // A long press enters selection mode and back leaves it; the rest checks that search and
        // show-only still work after that round trip.
        card(main, 0).performLongClick();
        settle();
        main.onBackPressed();
        settle();

        MenuItem search = toolbarItem(main, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("rye", false);
        settle();
        assertEquals(Arrays.asList("Rye bread"), titles(main));
        // performLongClick returns true only when a listener consumed it, so true means the sort
        // item's long-press handler is still attached.
        assertTrue("show only opens again", main.findViewById(R.id.action_sort).performLongClick());
    }

    // ---- job 12 ----

    @Test
    public void swipedCardGoesToTheRecycleBinAndUndoBringsItBack() {
        store(item('n', "note 1000", "Keep", "", 1000));
        store(item('n', "note 2000", "Swiped", "", 2000));
        MainActivity main = AppDriver.startMain().get();

        // Position 0 is "Swiped", the newer item; the card leaves the list at once with an undo
        // snackbar.
        swipe(main, 0);
        assertEquals(Arrays.asList("Keep"), titles(main));
        assertNotNull(snackbar(main, "Moved to recycle bin!"));
        snackbar(main, "UNDO").performClick();
        settle();
        assertEquals(Arrays.asList("Swiped", "Keep"), titles(main));

        swipe(main, 0);
        // After the undo, the second swipe waits 4000 ms so the snackbar times out and the move is
        // final before the bin is checked.
        settle(4000);
        assertEquals(Arrays.asList("Keep"), titles(main));
        assertEquals(Arrays.asList("Swiped"), recycleBin(main));
    }

    @Test
    public void swipingThePasswordNoteDeletesItForGood() {
        // This item, with uuid "notepr", is handled differently on swipe: a "Deleted" snackbar
        // with no undo, and its Realm record is gone.
        store(item('n', "notepr", "PASSWORD TO VAULT", "1234", 1000));
        MainActivity main = AppDriver.startMain().get();

        swipe(main, 0);
        assertNotNull(snackbar(main, "Deleted"));
        assertNull(snackbar(main, "UNDO"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertNull(realm().where(NoteTodoRecording.class).equalTo("uuid", "notepr").findFirst());
    }

    // ---- job 13 ----

    @Test
    public void selectionModeCountsOffersActionsPerCountAndDeletes() {
        store(item('n', "note 1000", "One", "", 1000));
        store(item('t', "todo 2000", "Two", "", 2000)).setShared(true);
        store(item('r', new File(app().getFilesDir(), "3000.mp3").getPath(), "Three", "", 3000));
        MainActivity main = AppDriver.startMain().get();
        TextView count = main.findViewById(R.id.toolbar_text);

        // Selecting one plain note offers four actions; adding a second drops Collaborate and
        // Share, which are offered only for a single selection.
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

        // The toolbar image toggles select-all: the first tap selects all 3, the second clears to
        // 0, leaving selection mode open with no actions visible.
        main.findViewById(R.id.toolbar_image).performClick();
        settle();
        assertEquals("3 selected", count.getText().toString());
        main.findViewById(R.id.toolbar_image).performClick();
        settle();
        assertEquals("0 selected", count.getText().toString());
        assertEquals(new ArrayList<String>(), cabActions(main));
        card(main, 1).performClick();
        settle();
        // A lone shared item adds "Collaboration info" to the single-item actions; the next click
        // deselects it again.
        assertEquals(Arrays.asList("Collaborate", "Collaboration info", "Share", "Move to vault", "Delete"), cabActions(main));
        card(main, 1).performClick();

        // Selects "Three" and "One", deletes, and confirms the "Recycle!" dialog; afterwards the
        // count is hidden and the normal toolbar items are back.
        card(main, 0).performClick();
        card(main, 2).performClick();
        settle();
        menu(main, R.id.delete);
        settle();
        answer("Recycle!", true);
        settle();
        assertEquals(Arrays.asList("Two"), titles(main));
        assertEquals(View.GONE, count.getVisibility());
        assertNotNull(toolbarItem(main, R.id.action_sort));
        // The bin's order is not asserted, hence the set comparison.
        assertEquals(set("Three", "One"), new HashSet<>(recycleBin(main)));
    }

    @Test
    public void selectAllSelectsEveryCardInALaterSelection() {
        store(item('n', "note 1000", "One", "", 1000));
        store(item('n', "note 2000", "Two", "", 2000));
        MainActivity main = AppDriver.startMain().get();
        TextView count = main.findViewById(R.id.toolbar_text);
        // Two rounds check that select-all still selects every card in a selection started after
        // back ended the first one.
        for (int selection = 1; selection <= 2; selection++) {
            card(main, 0).performLongClick();
            main.findViewById(R.id.toolbar_image).performClick();
            settle();
            assertEquals("2 selected", count.getText().toString());
            main.onBackPressed();
            settle();
        }
    }

    @Test
    public void backAndSwipeEndSelectionModeAndCollaboratingNeedsSigningIn() {
        store(item('n', "note 1000", "First", "", 1000));
        store(item('n', "note 2000", "Second", "", 2000));
        MainActivity main = AppDriver.startMain().get();

        card(main, 0).performLongClick();
        settle();
        main.onBackPressed();
        settle();
        // Back in selection mode only leaves the mode; the activity is not finishing and the
        // normal menu returns.
        assertFalse(main.isFinishing());
        assertFalse(main.isCabMode);
        assertNotNull(toolbarItem(main, R.id.action_toggle_view));

        card(main, 0).performLongClick();
        settle();
        // Position 1 is "First"; swiping it while selecting ends selection mode and removes that
        // card.
        swipe(main, 1);
        assertFalse(main.isCabMode);
        assertEquals(Arrays.asList("Second"), titles(main));

        card(main, 0).performLongClick();
        settle();
        // With no signed-in user, Collaborate shows the logged-out snackbar and also ends
        // selection mode.
        menu(main, R.id.colab);
        settle();
        assertNotNull(snackbar(main, "You are currently logged out"));
        assertFalse(main.isCabMode);
    }

    // ---- job 29 ----

    @Test
    public void offlineCloudActionsSayInternetNotConnected() {
        store(item('n', "note 1000", "Note", "", 1000));
        // A signed-in profile is set up first, so the snackbars below come from the missing
        // connection, not from being logged out.
        signUpWithProfile("offline29@example.com", "secret12", "Mia", "Last backup made on 1 Jan");
        MainActivity main = AppDriver.startMain().get();
        // The network drops after the activity starts, so receivers it registered get the
        // connectivity broadcast.
        setOnline(false);

        drawer(main, R.id.back_restore);
        settle();
        assertNotNull(snackbar(main, "Internet not connected!"));
        assertNull(ShadowDialog.getLatestDialog());
        // Waiting 4000 ms lets the first snackbar go, so the next lookup finds a new one.
        settle(4000);

        card(main, 0).performLongClick();
        settle();
        menu(main, R.id.colab);
        settle();
        assertNotNull(snackbar(main, "Internet not connected!"));
        assertFalse(main.isCabMode);

        setOnline(true);
        drawer(main, R.id.back_restore);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadPausesWhenTheConnectionDropsAndResumesWhenItReturns() throws Exception {
        String email = "transfer29@example.com";
        signUpWithProfile(email, "secret12", "Mia", "Last backup made on 1 Jan");
        // The uploaded recording has 4 bytes, which is the length the local copy must reach once
        // the download finishes.
        upload(email, item('r', "/elsewhere/NoteKeeper/media/audio/memo.mp3", "Cloud memo", "", 5000), new byte[]{1, 2, 3, 4});
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppDriver.startMain().get();

        drawer(main, R.id.back_restore);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.restore).performClick();
        settle();
        // Confirming the restore schedules an alarm; the loop finds it by its intent action,
        // keeping the last match.
        answer("Restore", true);
        settle();
        ShadowAlarmManager alarms = alarms();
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
        // While offline the file exists but is empty and the list has nothing, so the download is
        // paused rather than failed.
        settle(3000);
        File local = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio/memo.mp3");
        assertTrue(local.exists());
        assertEquals(0, local.length());
        assertEquals(new ArrayList<String>(), titles(main));

        // Back online, the transfer finishes: 4 bytes on disk and the item listed.
        setOnline(true);
        settle();
        assertEquals(4, local.length());
        assertEquals(Arrays.asList("Cloud memo"), titles(main));
    }

    // ---- helpers ----

    private static void setOnline(boolean online) {
        // Online sets a connected Wi-Fi NetworkInfo as the active network; offline sets none.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Without this broadcast only code that queries ConnectivityManager itself would notice
        // the change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static View card(MainActivity main, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers only use positions on screen.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes a card to the right with the finger, as far as most of the list's width. */
    private static void swipe(MainActivity main, int position) {
        // The finger goes down at 10% of the list width and moves 8 steps of 10% each, 20 ms
        // apart, lifting at 90% after 180 ms; with a width of 1000 it travels from 100 to 900.
        RecyclerView list = list(main);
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

    /** Titles of the selection toolbar's visible actions. */
    private static List<String> cabActions(MainActivity main) {
        // Hidden items are skipped, so the result is what the user sees in the current mode.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static HashSet<String> showOnly(MainActivity main, String kind) {
        return new HashSet<>(showOnlyInOrder(main, kind));
    }

    /** Long press on the sort item, then the kind in the show-only dialog. */
    private static List<String> showOnlyInOrder(MainActivity main, String kind) {
        // Settling first lets the toolbar rebuild, and the null check fails early when the sort
        // item is absent in the current mode.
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
        return titles(main);
    }

    /** The titles the recycle bin lists, opened from the drawer. */
    private static List<String> recycleBin(MainActivity main) {
        drawer(main, R.id.recycle_bin);
        // The drawer starts RecycleBin; next builds that started activity so its list titles can
        // be read.
        return titles(AppDriver.next(main, RecycleBin.class).get());
    }

    private static HashSet<String> set(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }
}
