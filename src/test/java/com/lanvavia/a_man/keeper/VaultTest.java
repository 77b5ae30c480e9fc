/*
 * Robolectric tests that drive the app through AppDriver helpers for the recycle bin, vault
 * set-up, the vault itself and the forgotten vault password. Each test first seeds Realm with
 * items (store/item) or vault credentials. It then starts an activity and idles it before clicking
 * cards, menus and dialog buttons. Its checks read the titles on screen, dialog and toast texts,
 * Realm rows and files under the app's audio directory. The private helpers at the end write a
 * credentials row, create a recording file, type into the toolbar search view and send a bare
 * touch to a dialog field.
 */
package com.lanvavia.a_man.keeper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;

import com.lanvavia.a_man.keeper.activities.Locker;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.RecycleBin;
import com.lanvavia.a_man.keeper.models.LockerCredentials;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;

import static com.lanvavia.a_man.keeper.AppDriver.answer;
import static com.lanvavia.a_man.keeper.AppDriver.assertShows;
import static com.lanvavia.a_man.keeper.AppDriver.card;
import static com.lanvavia.a_man.keeper.AppDriver.click;
import static com.lanvavia.a_man.keeper.AppDriver.drawer;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.idle;
import static com.lanvavia.a_man.keeper.AppDriver.item;
import static com.lanvavia.a_man.keeper.AppDriver.menu;
import static com.lanvavia.a_man.keeper.AppDriver.realm;
import static com.lanvavia.a_man.keeper.AppDriver.signUpWithProfile;
import static com.lanvavia.a_man.keeper.AppDriver.store;
import static com.lanvavia.a_man.keeper.AppDriver.text;
import static com.lanvavia.a_man.keeper.AppDriver.titles;
import static com.lanvavia.a_man.keeper.AppDriver.toolbarItem;
import static com.lanvavia.a_man.keeper.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-21: recycle bin, vault set-up, the vault itself and the forgotten vault password. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    // ---- job 18 ----

    @Test
    public void recycleBinShowsRestoresDeletesForeverAndSearches() throws IOException {
        // Three of the four seeded items are marked recycled, so the main list expected below
        // holds only "Kept". The last item argument sets the order: lists expected here put the
        // larger value first.
        store(item('n', "note 1", "Milk", "buy two", 1000)).setRecycled(true);
        // The recording's uuid is its file path, so deleting forever can be checked both on disk
        // and by a Realm lookup on that path.
        File audio = mediaFile("2000.mp3");
        store(item('r', audio.getPath(), "Voice memo", "from the car", 2000)).setRecycled(true);
        store(item('n', "note 2", "Bread", "Stale loaf", 1500)).setRecycled(true);
        store(item('n', "note 3", "Kept", "", 3000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        assertEquals(Arrays.asList("Kept"), titles(main.get()));

        drawer(main.get(), R.id.recycle_bin);
        ActivityController<RecycleBin> bin = AppDriver.next(main.get(), RecycleBin.class);
        // The bin lists only recycled items, ordered by the last item argument: 2000, 1500, 1000.
        assertEquals(Arrays.asList("Voice memo", "Bread", "Milk"), titles(bin.get()));

        // A plain click in the bin opens a read-only description dialog showing the item's title
        // and content, and it must be closed before the next step.
        card(bin.get(), "Milk").performClick();
        idle();
        Dialog description = ShadowDialog.getLatestDialog();
        assertEquals("Milk", text(description, R.id.description_title));
        assertEquals("buy two", text(description, R.id.description_content));
        description.findViewById(R.id.description_done).performClick();
        idle();

        // A long click starts selection mode, and the toolbar text counts the selected cards.
        card(bin.get(), "Milk").performLongClick();
        idle();
        assertEquals("1 selected", text(bin.get(), R.id.toolbar_text));
        menu(bin.get(), R.id.restore);
        // Passing true accepts the confirmation; the set-up test below passes false and expects
        // nothing to be saved.
        answer("Restore!", true);
        assertEquals(Arrays.asList("Voice memo", "Bread"), titles(bin.get()));

        card(bin.get(), "Voice memo").performLongClick();
        menu(bin.get(), R.id.delete_forever);
        answer("Delete forever!", true);
        // Deleting a recording forever removes both its file and its Realm row.
        assertFalse("the recording's file goes too", audio.exists());
        assertNull(realm().where(NoteTodoRecording.class).equalTo("uuid", audio.getPath()).findFirst());
        assertEquals(Arrays.asList("Bread"), titles(bin.get()));
        // "Milk" was restored, so the query finds nothing even though "Milk" was once in the bin.
        search(bin.get(), "milk");
        assertEquals(new ArrayList<String>(), titles(bin.get()));

        AppDriver.back(bin, main);
        // Restoring puts "Milk" back in the main list, after "Kept" because 3000 is greater than
        // 1000.
        assertEquals(Arrays.asList("Kept", "Milk"), titles(main.get()));

        // A fresh bin instance shows that the restore and deletion were persisted, and that an
        // empty search result shows the empty-bin message.
        drawer(main.get(), R.id.recycle_bin);
        bin = AppDriver.next(main.get(), RecycleBin.class);
        search(bin.get(), "milk");
        assertEquals(new ArrayList<String>(), titles(bin.get()));
        assertShows(bin.get(), "Recycle bin is empty");
        // "STALE" matches only the content "Stale loaf" of "Bread", so search ignores case and
        // looks at content as well as titles.
        search(bin.get(), "STALE");
        assertEquals(Arrays.asList("Bread"), titles(bin.get()));
    }

    @Test
    public void deleteForeverOnASearchedItemLeavesTheBinWithoutIt() {
        // Checks that deleting forever while a query is active leaves "Bread" listed, even though
        // "milk" is still in the search view.
        store(item('n', "note 1", "Milk", "", 1000)).setRecycled(true);
        store(item('n', "note 2", "Bread", "", 2000)).setRecycled(true);
        // Building the bin directly skips MainActivity; setup() runs the lifecycle up to resume,
        // and idle() lets queued work fill the list.
        ActivityController<RecycleBin> bin = Robolectric.buildActivity(RecycleBin.class).setup();
        idle();
        search(bin.get(), "milk");
        card(bin.get(), "Milk").performLongClick();
        menu(bin.get(), R.id.delete_forever);
        answer("Delete forever!", true);
        assertEquals(Arrays.asList("Bread"), titles(bin.get()));
    }

    // ---- job 19 ----

    @Test
    public void vaultSetUpWithPinFromTheDrawer() {
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.vault);
        Dialog setup = ShadowDialog.getLatestDialog();
        // Touching the PIN field picks PIN mode before typing; a touch on the password field later
        // clears the PIN.
        touch(setup, R.id.password_pin);
        type(setup, R.id.password_pin, "1234");
        type(setup, R.id.password_question, "First pet");
        type(setup, R.id.password_answer, "Rex");
        click(setup, R.id.password_done);
        answer("Confirm credentials", true);

        // Credentials are stored only after the "Confirm credentials" dialog is accepted.
        LockerCredentials saved = realm().where(LockerCredentials.class).findFirst();
        assertEquals("1234", saved.getPassword());
        assertEquals("First pet", saved.getQuestion());
        assertEquals("Rex", saved.getAnswer());
        drawer(main.get(), R.id.vault);
        // With credentials stored, the same drawer entry opens the login dialog instead of set-up.
        assertNotNull("the vault now asks for its password", ShadowDialog.getLatestDialog().findViewById(R.id.vault_enter));
    }

    @Test
    public void vaultSetUpFromMoveToVaultRefusesWrongSizesAndEmptyFields() {
        store(item('n', "note 1", "Diary", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        card(main.get(), "Diary").performLongClick();
        menu(main.get(), R.id.secure);
        Dialog setup = ShadowDialog.getLatestDialog();
        // Moving an item to the vault while no credentials exist opens the set-up dialog first.
        assertNotNull("moving to a vault with no password sets one up", setup.findViewById(R.id.password_done));

        touch(setup, R.id.password_pin);
        // Three digits fail the four-digit PIN rule.
        type(setup, R.id.password_pin, "123");
        type(setup, R.id.password_question, "First pet");
        type(setup, R.id.password_answer, "Rex");
        click(setup, R.id.password_done);
        assertShows(setup, "Enter proper four digit pin");

        touch(setup, R.id.password_password);
        assertEquals("a touch on the password clears the pin", "", text(setup, R.id.password_pin));
        // Lengths 5 and 13 lie just outside the 6-12 range; assertSame checks that the dialog
        // stays open after each rejection.
        for (String wrongSize : new String[]{"abcde", "abcdefghijklm"}) {
            type(setup, R.id.password_password, wrongSize);
            click(setup, R.id.password_done);
            assertShows(setup, "Enter password of length 6-12");
            assertSame(setup, ShadowDialog.getLatestDialog());
        }
        // Twelve characters is the upper bound and passes, so the empty answer alone triggers the
        // recovery message.
        type(setup, R.id.password_password, "abcdefghijkl");
        type(setup, R.id.password_answer, "");
        click(setup, R.id.password_done);
        assertShows(setup, "Kindly setup question and answer help in password recovery");
        assertSame(setup, ShadowDialog.getLatestDialog());

        type(setup, R.id.password_answer, "Rex");
        click(setup, R.id.password_done);
        // Declining the confirmation leaves Realm with no credentials and leaves "Diary" in the
        // main list.
        answer("Confirm credentials", false);
        assertNull(realm().where(LockerCredentials.class).findFirst());
        assertEquals(Arrays.asList("Diary"), titles(main.get()));
    }

    // ---- job 20 ----

    @Test
    public void moveToVaultOpenWithPasswordAndUnlockBack() throws IOException {
        // Seeding credentials directly makes "secure" go straight to the "Vault!" confirmation.
        credentials("secret1", "First pet", "Rex");
        File audio = mediaFile("2000.mp3");
        store(item('r', audio.getPath(), "Voice memo", "from the car", 2000));
        store(item('n', "note 1", "Diary", "dear diary", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();

        // After a long click, a plain click on another card adds it to the selection, giving "2
        // selected".
        card(main.get(), "Voice memo").performLongClick();
        card(main.get(), "Diary").performClick();
        idle();
        assertEquals("2 selected", text(main.get(), R.id.toolbar_text));
        menu(main.get(), R.id.secure);
        answer("Vault!", true);
        assertEquals(new ArrayList<String>(), titles(main.get()));
        // Moving a recording to the vault renames its file to the same name with a leading dot, in
        // the same directory.
        File hidden = new File(audio.getParentFile(), ".2000.mp3");
        assertFalse(audio.exists());
        assertTrue("the recording is hidden with a leading dot", hidden.exists());

        drawer(main.get(), R.id.vault);
        Dialog login = ShadowDialog.getLatestDialog();
        type(login, R.id.vault_credential, "secret2");
        click(login, R.id.vault_enter);
        assertShows(login, "Password incorrect");
        // A wrong password starts no activity, and the dialog stays open for another try.
        assertNull(shadowOf(main.get()).peekNextStartedActivity());
        type(login, R.id.vault_credential, "secret1");
        click(login, R.id.vault_enter);
        ActivityController<Locker> locker = AppDriver.next(main.get(), Locker.class);
        assertEquals(Arrays.asList("Voice memo", "Diary"), titles(locker.get()));
        // The locker card still shows the recording's content while its file is hidden.
        assertNotNull("the hidden recording still plays", findByText(card(locker.get(), "Voice memo"), "from the car"));

        card(locker.get(), "Voice memo").performLongClick();
        menu(locker.get(), R.id.unlock);
        // Unlocking a recording renames its file back, and it leaves the locker list.
        answer("Restore!", true);
        assertEquals(Arrays.asList("Diary"), titles(locker.get()));
        assertTrue(audio.exists());
        assertFalse(hidden.exists());

        AppDriver.back(locker, main);
        // Back in main, the unlocked recording reappears with its content shown.
        assertEquals(Arrays.asList("Voice memo"), titles(main.get()));
        assertNotNull(findByText(card(main.get(), "Voice memo"), "from the car"));
    }

    @Test
    public void lockerKeepsLayoutAndOrderAndSearches() {
        // Only items marked secure appear in the locker, so "Open" is never listed.
        store(item('n', "note 1", "Alpha", "first", 1000)).setSecure(true);
        store(item('n', "note 2", "Beta", "second", 2000)).setSecure(true);
        store(item('n', "note 3", "Open", "", 3000));
        ActivityController<Locker> locker = Robolectric.buildActivity(Locker.class).setup();
        idle();
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(locker.get()));

        // Toggling the view and the sort flips the order to ascending: 1000 before 2000.
        menu(locker.get(), R.id.action_toggle_view);
        menu(locker.get(), R.id.action_sort);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(locker.get()));
        // Back during selection is expected to end selection while the locker stays open, so the
        // toolbar item titles can be read afterwards.
        card(locker.get(), "Alpha").performLongClick();
        locker.get().onBackPressed();
        idle();
        assertEquals("Show listed", toolbarItem(locker.get(), R.id.action_toggle_view).getTitle().toString());
        // "SECOND" matches Beta's content regardless of case.
        search(locker.get(), "SECOND");
        assertEquals(Arrays.asList("Beta"), titles(locker.get()));
        // The locker is destroyed and rebuilt to check that the grid layout, the sort choice and
        // the order all persist across instances.
        locker.pause().stop().destroy();

        locker = Robolectric.buildActivity(Locker.class).setup();
        idle();
        assertTrue(((RecyclerView) locker.get().findViewById(R.id.recyclerview)).getLayoutManager()
                instanceof StaggeredGridLayoutManager);
        assertEquals("Show listed", toolbarItem(locker.get(), R.id.action_toggle_view).getTitle().toString());
        assertEquals("Recent up", toolbarItem(locker.get(), R.id.action_sort).getTitle().toString());
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(locker.get()));
    }

    @Test
    public void lockerSharesOneItemAndDeletesForeverWithTheFile() throws IOException {
        // A file named with a leading dot stands for a recording already hidden in the vault.
        File hidden = mediaFile(".2000.mp3");
        store(item('r', hidden.getPath(), "Voice memo", "from the car", 2000)).setSecure(true);
        store(item('n', "note 1", "Diary", "dear diary", 1000)).setSecure(true);
        ActivityController<Locker> locker = Robolectric.buildActivity(Locker.class).setup();
        idle();

        card(locker.get(), "Voice memo").performLongClick();
        menu(locker.get(), R.id.share);
        Intent chooser = shadowOf(locker.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(hidden), send.getParcelableExtra(Intent.EXTRA_STREAM));

        card(locker.get(), "Diary").performClick();
        idle();
        assertEquals("2 selected", text(locker.get(), R.id.toolbar_text));
        // With two items selected the share action is hidden.
        assertFalse("one item only is shared", toolbarItem(locker.get(), R.id.share).isVisible());
        menu(locker.get(), R.id.delete_forever);
        answer("Delete forever!", true);
        assertFalse(hidden.exists());
        assertEquals(new ArrayList<String>(), titles(locker.get()));
        // Deleting both forever leaves no NoteTodoRecording rows at all.
        assertNull(realm().where(NoteTodoRecording.class).findFirst());
    }

    // ---- job 21 ----

    @Test
    public void forgottenPasswordWritesAHiddenNoteThatStaysOut() {
        // A four-digit password, as a PIN would produce.
        credentials("4321", "First pet", "Rex");
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.vault);
        Dialog login = ShadowDialog.getLatestDialog();
        click(login, R.id.vault_forgot);
        // "Forgot" swaps the message for the stored question with "?" appended.
        assertEquals("First pet?", text(login, R.id.vault_message));
        type(login, R.id.vault_credential, "Max");
        click(login, R.id.vault_enter);
        assertShows(login, "Incorrect answer!");
        // "rex" is accepted against the stored "Rex", so the answer check ignores case.
        type(login, R.id.vault_credential, "rex");
        click(login, R.id.vault_enter);
        assertShows(login, "Note'll be deleted when read.");
        findByText(login.getWindow().getDecorView(), "ok").performClick();
        idle();

        // A correct answer writes a single note titled "PASSWORD TO VAULT" into the main list.
        assertEquals(Arrays.asList("PASSWORD TO VAULT"), titles(main.get()));
        View note = card(main.get(), "PASSWORD TO VAULT");
        // The card masks the password with twelve asterisks and never shows "4321".
        assertNotNull(findByText(note, "************"));
        assertNull(findByText(note, "4321"));

        note.performLongClick();
        menu(main.get(), R.id.share);
        // Sharing the password note is refused with a message, and no activity is started.
        assertShows(main.get(), "Password to vault cant be shared");
        assertNull(shadowOf(main.get()).peekNextStartedActivity());

        menu(main.get(), R.id.secure);
        answer("Vault!", true);
        // Even after "Vault!" is accepted, the move is refused with a toast and the note stays in
        // the main list.
        assertEquals("Password of vault cannot be moved to vault", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("PASSWORD TO VAULT"), titles(main.get()));
    }

    @Test
    public void passwordNoteCannotBeCollaborated() {
        String email = "vault.colab@example.com";
        // Signing up with a profile gives MainActivity a user, so the collaborate action is
        // reachable.
        signUpWithProfile(email, "secret99", "Val", "");
        store(item('n', "notepr", "PASSWORD TO VAULT", "4321", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        assertNotNull("signed in with a profile", main.get().user);

        card(main.get(), "PASSWORD TO VAULT").performLongClick();
        Dialog before = ShadowDialog.getLatestDialog();
        menu(main.get(), R.id.colab);
        // No dialog is opened for the password note; only a message is shown.
        assertSame("no collaboration dialog", before, ShadowDialog.getLatestDialog());
        assertShows(main.get(), "Password to vault cant be collaborated");
    }

    @Test
    public void passwordNoteIsDeletedOnceRead() {
        store(item('n', "notepr", "PASSWORD TO VAULT", "4321", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        assertEquals(Arrays.asList("PASSWORD TO VAULT"), titles(main.get()));

        card(main.get(), "PASSWORD TO VAULT").performClick();
        // Opening the note shows the real password in the editor.
        ActivityController<MakeNote> note = AppDriver.open(main, MakeNote.class);
        assertEquals("4321", text(note.get(), R.id.note_content));
        AppDriver.back(note, main);
        // Leaving the editor deletes the note from the list and from Realm.
        assertEquals(new ArrayList<String>(), titles(main.get()));
        assertNull(realm().where(NoteTodoRecording.class).equalTo("uuid", "notepr").findFirst());
    }

    // ---- helpers ----

    private static void credentials(String password, String question, String answer) {
        Realm realm = realm();
        // The credentials row is created and filled inside a single transaction, so the vault sees
        // a complete row.
        realm.beginTransaction();
        LockerCredentials credentials = realm.createObject(LockerCredentials.class);
        credentials.setPassword(password);
        credentials.setQuestion(question);
        credentials.setAnswer(answer);
        realm.commitTransaction();
    }

    /** A file where the app keeps its recordings. */
    private static File mediaFile(String name) throws IOException {
        // The directory sits under external storage, named by MainActivity's audio-directory
        // constant; mkdirs lets the first call create it.
        File dir = new File(Environment.getExternalStorageDirectory(), MainActivity.DIRECTORY_NAME_AUDIO);
        dir.mkdirs();
        File file = new File(dir, name);
        // Three bytes are written so the file exists with content before the app renames or
        // deletes it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private static void search(Activity activity, String query) {
        ((SearchView) toolbarItem(activity, R.id.search).getActionView()).setQuery(query, false);
        idle();
    }

    private static void touch(Dialog dialog, int id) {
        // Only an ACTION_DOWN at (1, 1) is sent, with down time and event time equal, and no click
        // follows.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        dialog.findViewById(id).dispatchTouchEvent(down);
        idle();
    }
}
