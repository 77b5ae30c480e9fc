/*
 * Drives the account, backup, restore, backup-detail, sharing and invitation screens through
 * AppDriver and checks the results on screen and in Firebase auth, database and storage. Accounts
 * are set up before the main screen starts. Work the app queues is checked only after fireAlarms
 * lets it run. The helpers read a database node through a one-shot listener followed by idle, and
 * read storage into a temp file. They stand in for a second phone by emptying the Realm store and
 * starting the app under another account. Collaborators are signed up first so their accounts
 * exist when the owner shares with them.
 */
package com.lanvavia.a_man.keeper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.lanvavia.a_man.keeper.accounts.SignInActivity;
import com.lanvavia.a_man.keeper.activities.BackupDetail;
import com.lanvavia.a_man.keeper.activities.Invitation;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.NoteTodoRecordingPojo;
import com.lanvavia.a_man.keeper.models.SharedItem;
import com.lanvavia.a_man.keeper.models.SharedItemLog;
import com.lanvavia.a_man.keeper.models.User;
import com.lanvavia.a_man.keeper.models.UserName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.lanvavia.a_man.keeper.AppDriver.answer;
import static com.lanvavia.a_man.keeper.AppDriver.assertShows;
import static com.lanvavia.a_man.keeper.AppDriver.card;
import static com.lanvavia.a_man.keeper.AppDriver.click;
import static com.lanvavia.a_man.keeper.AppDriver.close;
import static com.lanvavia.a_man.keeper.AppDriver.drawer;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.fireAlarms;
import static com.lanvavia.a_man.keeper.AppDriver.idle;
import static com.lanvavia.a_man.keeper.AppDriver.item;
import static com.lanvavia.a_man.keeper.AppDriver.key;
import static com.lanvavia.a_man.keeper.AppDriver.layOut;
import static com.lanvavia.a_man.keeper.AppDriver.menu;
import static com.lanvavia.a_man.keeper.AppDriver.open;
import static com.lanvavia.a_man.keeper.AppDriver.realm;
import static com.lanvavia.a_man.keeper.AppDriver.row;
import static com.lanvavia.a_man.keeper.AppDriver.signUpWithProfile;
import static com.lanvavia.a_man.keeper.AppDriver.store;
import static com.lanvavia.a_man.keeper.AppDriver.text;
import static com.lanvavia.a_man.keeper.AppDriver.titles;
import static com.lanvavia.a_man.keeper.AppDriver.type;
import static com.lanvavia.a_man.keeper.AppDriver.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-27: account, backup, restore, backup detail, collaboration and invitations. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * switchAccount always signs in with this value, so every account a test switches to must be
     * created with it. It is longer than the six-character minimum the password dialog enforces.
     */
    private static final String PASSWORD = "secret99";

    // ---- job 22 ----

    @Test
    public void registeringAsksForTheProfileAndGreets() {
        // Registration goes through the drawer's profile entry. With no user signed in, that entry
        // opens the sign-in screen.
        String email = "new.user@example.com";
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.profile);
        ActivityController<SignInActivity> signIn = open(main, SignInActivity.class);
        type(signIn.get(), R.id.sign_in_email, email);
        type(signIn.get(), R.id.sign_in_password, PASSWORD);
        AppDriver.tap(signIn.get(), "Register");
        close(signIn, main);

        // The app asks for a profile only after sign-in has closed and control is back on the main
        // screen.
        answer("Complete your profile", true);
        Dialog profile = ShadowDialog.getLatestDialog();
        // The profile dialog comes prefilled with the email that was just registered.
        assertEquals(email, text(profile, R.id.userid));
        type(profile, R.id.username, "Ann");
        click(profile, R.id.update_profile);
        // After saving the profile, the dialog reminds a new user to set a password.
        assertShows(profile, "As a new user, you must provide a Password to use native SignIn option as well.");
        // Users are stored under key(email), not the raw email.
        User saved = cloud("users", key(email)).getValue(User.class);
        assertEquals("Ann", saved.getName());
        assertEquals("", saved.getBackupSummary());
        // The running main screen's user field is updated too, not just the database.
        assertEquals("the app took up the new profile", "Ann", main.get().user.getName());
    }

    /**
     * One long flow, in order: sign in, edit the profile, change the password, log out, then sign
     * in with the new password. Each stage depends on the state the previous one left.
     */
    @Test
    public void signInGreetsAndTheProfileUpdatesChangesPasswordAndLogsOut() {
        String email = "profile.user@example.com";
        signUpWithProfile(email, PASSWORD, "Bob", "");
        FirebaseAuth.getInstance().signOut();
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.back_restore);
        ActivityController<SignInActivity> signIn = open(main, SignInActivity.class);
        signIn(signIn, email, PASSWORD);
        close(signIn, main);
        assertShows(main.get(), "Hello Bob");

        drawer(main.get(), R.id.profile);
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Bob", text(profile, R.id.username));
        // An empty name is refused without saving, and the dialog stays usable for the next
        // attempt.
        type(profile, R.id.username, "");
        click(profile, R.id.update_profile);
        assertShows(profile, "give a name to update!");
        type(profile, R.id.username, "Bobby");
        click(profile, R.id.userdob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month index 4 is shown as 5 in the reopened
        // dialog below.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((ToggleButton) profile.findViewById(R.id.backup_toggle)).setChecked(true);
        // The toggle was set directly rather than clicked, so this save is what carries autoBackup
        // into the user record.
        click(profile, R.id.update_profile);
        User saved = cloud("users", key(email)).getValue(User.class);
        assertEquals("Bobby", saved.getName());
        assertTrue(saved.getAutoBackup());
        Calendar born = Calendar.getInstance();
        // The date of birth is stored as epoch milliseconds in a string, so it is parsed and
        // checked one field at a time.
        born.setTimeInMillis(Long.parseLong(saved.getDateOfBirth()));
        assertEquals(Arrays.asList(1990, 4, 17), Arrays.asList(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)));

        drawer(main.get(), R.id.profile);
        profile = ShadowDialog.getLatestDialog();
        assertEquals("Born on 17 / 5 / 1990", text(profile, R.id.userdob));
        assertTrue(((ToggleButton) profile.findViewById(R.id.backup_toggle)).isChecked());
        click(profile, R.id.changePassword);
        Dialog password = ShadowDialog.getLatestDialog();
        type(password, R.id.new_password_one, "abc");
        type(password, R.id.new_password_two, "abc");
        click(password, R.id.update_password);
        // A password that is too short is refused with the auth error text, and the dialog stays
        // open.
        assertShows(password, "The password is too weak: it must be at least 6 characters long.");
        assertTrue(password.isShowing());
        type(password, R.id.new_password_one, "newpass1");
        type(password, R.id.new_password_two, "newpass2");
        click(password, R.id.update_password);
        assertShows(password, "password retype mismatch!");
        type(password, R.id.new_password_two, "newpass1");
        // This matching pair is accepted; the proof comes later, when the old password fails and
        // this one works.
        click(password, R.id.update_password);

        drawer(main.get(), R.id.profile);
        click(ShadowDialog.getLatestDialog(), R.id.update_signout);
        // Logging out asks for confirmation first; the current user is cleared only after
        // answering yes.
        answer("Logout?", true);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        drawer(main.get(), R.id.profile);
        signIn = open(main, SignInActivity.class);
        signIn(signIn, email, PASSWORD);
        // A refused sign-in leaves the screen open, so isFinishing is how these tests tell failure
        // from success.
        assertShows(signIn.get(), "The password is invalid or the user does not have a password.");
        assertFalse(signIn.get().isFinishing());
        signIn(signIn, email, "newpass1");
        assertTrue(signIn.get().isFinishing());
    }

    /**
     * recreate swaps in a fresh MainActivity; turned keeps the old instance so the test can check
     * that it no longer hears the sign-in.
     */
    @Test
    public void aMainScreenLeftByARotationNoLongerHearsSignIns() {
        ActivityController<MainActivity> main = AppDriver.startMain();
        MainActivity turned = main.get();
        main.recreate();
        idle();
        // The sign-in happens after the rotation, so only the new instance should pick up the
        // user.
        signUpWithProfile("turned.phone@example.com", PASSWORD, "Tia", "");
        assertEquals("Tia", main.get().user.getName());
        assertNull(turned.user);
    }

    /**
     * The checks run in order: missing fields first, then the email format, then the auth error
     * for a taken address. None of them sign anyone in.
     */
    @Test
    public void signInRefusesMissingOrInvalidFieldsAndATakenEmail() {
        AppDriver.signUp("taken.one@example.com", PASSWORD);
        FirebaseAuth.getInstance().signOut();
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.profile);
        ActivityController<SignInActivity> signIn = open(main, SignInActivity.class);
        signIn(signIn, "", PASSWORD);
        assertShows(signIn.get(), "Email and password are needed");
        signIn(signIn, "taken.one@example.com", "");
        assertShows(signIn.get(), "Email and password are needed");
        // An address without a domain fails the format check before any network call.
        signIn(signIn, "taken.one", PASSWORD);
        assertShows(signIn.get(), "Not a valid email");
        type(signIn.get(), R.id.sign_in_email, "taken.one@example.com");
        AppDriver.tap(signIn.get(), "Register");
        assertShows(signIn.get(), "The email address is already in use by another account.");
        assertFalse(signIn.get().isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // ---- job 23 ----

    @Test
    public void backUpAllSendsItemsAndMediaAndWritesTheSummary() throws IOException {
        String email = "backup.all@example.com";
        signUpWithProfile(email, PASSWORD, "Bea", "");
        // Three items are stored, but the recycled one must not be uploaded, so only two titles
        // reach the cloud.
        NoteTodoRecording note = store(item('n', "note 1", "Shopping", "eggs", 1000));
        File photo = photo("2000.jpg", new byte[]{4, 5, 6});
        // A photo item's uuid is its file path, and its media is uploaded under
        // key/superUuid/filename.
        NoteTodoRecording picture = store(item('n', photo.getPath(), "Sunset", "beach", 1000));
        store(item('n', "note 3", "Old", "", 1000)).setRecycled(true);
        ActivityController<MainActivity> main = AppDriver.startMain();

        drawer(main.get(), R.id.back_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before any backup, the dialog shows the default text and keeps restore disabled.
        assertEquals("No backup made yet", text(dialog, R.id.backup_info));
        assertFalse(dialog.findViewById(R.id.restore).isEnabled());
        click(dialog, R.id.backup);
        answer("Backup", true);
        assertShows(main.get(), "Data will be backed up shortly");
        // Clicking backup only schedules the work, and the upload happens when the alarms fire.
        fireAlarms();

        assertEquals(Arrays.asList("Shopping", "Sunset"), cloudTitles(email));
        assertEquals("eggs", cloud("data", key(email), note.getSuperUuid(), "content").getValue(String.class));
        assertArrayEquals(new byte[]{4, 5, 6}, stored(key(email) + "/" + picture.getSuperUuid() + "/2000.jpg"));
        String summary = cloud("users", key(email), "backupSummary").getValue(String.class);
        // The summary doubles as the assertion message, so a failure shows the text that was
        // written.
        assertTrue(summary, summary.startsWith("Last backup made on "));

        drawer(main.get(), R.id.back_restore);
        dialog = ShadowDialog.getLatestDialog();
        // The dialog now shows the stored summary word for word, and restore becomes enabled.
        assertEquals(summary, text(dialog, R.id.backup_info));
        assertTrue(dialog.findViewById(R.id.restore).isEnabled());
    }

    /**
     * Switching on the toggle in the backup dialog asks for confirmation and saves autoBackup at
     * once. Leaving the app then triggers the upload.
     */
    @Test
    public void automaticBackupSetInTheDialogBacksUpOnLeaving() {
        String email = "auto.backup@example.com";
        signUpWithProfile(email, PASSWORD, "Cid", "");
        store(item('n', "note 1", "Plan", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();

        drawer(main.get(), R.id.back_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToggleButton toggle = dialog.findViewById(R.id.backup_toggle);
        toggle.performClick();
        answer("Automatic backups", true);
        assertTrue(toggle.isChecked());
        assertEquals(Boolean.TRUE, cloud("users", key(email), "autoBackup").getValue(Boolean.class));
        click(dialog, R.id.okay);

        // Pressing back leaves the main screen; the backup runs only once the alarms fire.
        main.get().onBackPressed();
        idle();
        fireAlarms();
        assertEquals(Arrays.asList("Plan"), cloudTitles(email));
    }

    // ---- job 24 ----

    @Test
    public void restoreAllBringsBackMissingItemsAndDownloadsTheirMedia() throws IOException {
        String email = "restore.all@example.com";
        // A non-empty backup summary is passed so the dialog offers restore, the way it does after
        // a real backup.
        signUpWithProfile(email, PASSWORD, "Dee", "Last backup made on an earlier day");
        upload(email, item('n', "/another/phone/3000.jpg", "Garden", "roses", 1000), new byte[]{7, 8});
        NoteTodoRecording todo = item('t', "todo 4", "Chores", "", 1000);
        todo.getListForTodo().get(0).setContent("sweep");
        upload(email, todo, null);
        NoteTodoRecording kept = upload(email, item('n', "note 5", "Recipe", "cloud copy", 1000), null);
        // A local copy shares the cloud item's superUuid but has a different title. Restore must
        // keep the local edit and not duplicate the item.
        NoteTodoRecording local = store(item('n', "note 5", "Recipe (edited)", "", 1000));
        local.setSuperUuid(kept.getSuperUuid());
        ActivityController<MainActivity> main = AppDriver.startMain();

        drawer(main.get(), R.id.back_restore);
        click(ShadowDialog.getLatestDialog(), R.id.restore);
        answer("Restore", true);
        assertShows(main.get(), "Data will be restored shortly");
        fireAlarms();

        // Titles are sorted because the list order after restore is not part of what is checked.
        assertEquals(Arrays.asList("Chores", "Garden", "Recipe (edited)"), sorted(titles(main.get())));
        // The photo from the other phone's path is downloaded into this phone's photo folder, and
        // the restored item's uuid points there.
        File photo = new File(Environment.getExternalStorageDirectory(), MainActivity.DIRECTORY_NAME_PHOTO + "/3000.jpg");
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(photo.toPath()));
        assertNotNull(realm().where(NoteTodoRecording.class).equalTo("uuid", photo.getPath()).findFirst());
        NoteTodoRecording chores = realm().where(NoteTodoRecording.class).equalTo("uuid", "todo 4").findFirst();
        assertEquals("sweep", chores.getListForTodo().get(0).getContent());
    }

    // ---- job 25 ----

    @Test
    public void backupDetailListsRestoresOneAndDeletesOne() throws IOException {
        String email = "backup.detail@example.com";
        signUpWithProfile(email, PASSWORD, "Eve", "Last backup made on an earlier day");
        upload(email, item('n', "note 1", "Letter", "dear", 1000), null);
        NoteTodoRecording holiday = upload(email, item('n', "/another/phone/4000.jpg", "Holiday", "", 1000), new byte[]{9});
        ActivityController<MainActivity> main = AppDriver.startMain();

        drawer(main.get(), R.id.back_restore);
        // The backup info text holds a clickable span, and clicking it opens BackupDetail.
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.backup_info);
        ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class)[0].onClick(info);
        idle();
        ActivityController<BackupDetail> detail = AppDriver.next(main.get(), BackupDetail.class);
        assertEquals("Backups", detail.get().getSupportActionBar().getTitle());
        // BackupDetail lists every item in the cloud backup, whatever is on the phone.
        assertEquals(Arrays.asList("Holiday", "Letter"), sorted(titles(detail.get())));

        card(detail.get(), "Letter").findViewById(R.id.backup_restore).performClick();
        answer("Restore?", true);
        // Restoring a single item is also scheduled, and it lands in Realm after the alarms fire.
        assertShows(detail.get(), "Item will be restored shortly");
        fireAlarms();
        assertNotNull(realm().where(NoteTodoRecording.class).equalTo("uuid", "note 1").findFirst());

        // Holiday's restore is asked for, but Holiday is deleted before its turn comes.
        card(detail.get(), "Holiday").findViewById(R.id.backup_restore).performClick();
        // The restore is confirmed, but the delete below runs before any alarm fires.
        answer("Restore?", true);
        card(detail.get(), "Holiday").findViewById(R.id.backup_delete).performClick();
        answer("Delete?", true);
        // Deleting removes the database node and the stored media right away, with no alarm
        // needed.
        assertNull(cloud("data", key(email), holiday.getSuperUuid()).getValue(Object.class));
        assertNull(stored(key(email) + "/" + holiday.getSuperUuid() + "/4000.jpg"));
        assertEquals(Arrays.asList("Letter"), titles(detail.get()));
        // The pending Holiday restore fires now and must bring nothing back, as the main list
        // below shows.
        fireAlarms();

        AppDriver.back(detail, main);
        assertEquals(Arrays.asList("Letter"), titles(main.get()));
    }

    // ---- job 26 ----

    @Test
    public void sharedItemReachesTheOtherAccountEditsComeBackAndOwnerRemovesAccess() {
        // The friend signs up first so the account exists, and the owner signs up last so the
        // owner is the one signed in.
        String owner = "owner.one@example.com";
        String friend = "friend.one@example.com";
        signUpWithProfile(friend, PASSWORD, "Fay", "");
        FirebaseAuth.getInstance().signOut();
        signUpWithProfile(owner, PASSWORD, "Otto", "");
        NoteTodoRecording trip = store(item('n', "note 1", "Trip", "pack bags", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        share(main, "Trip", friend);
        // The toast names the collaborator by profile name, not by email.
        assertEquals("Collaborated with Fay", ShadowToast.getTextOfLatestToast());
        assertTrue(trip.isShared());
        assertEquals(owner, trip.getOwner());

        // The owner's items are set aside so the friend's "phone" starts with an empty store; they
        // are put back before switching to the owner again.
        List<NoteTodoRecording> ownersPhone = takePhone();
        main = switchAccount(main, friend);
        assertEquals(Arrays.asList("Trip"), titles(main.get()));
        // Editing the shared note on the friend's side and going back saves it. The alarm then
        // sends the edit back through the share.
        card(main.get(), "Trip").performClick();
        ActivityController<MakeNote> note = AppDriver.next(main.get(), MakeNote.class);
        type(note.get(), R.id.note_content, "pack bags and tickets");
        AppDriver.back(note, main);
        fireAlarms();

        takePhone();
        putPhone(ownersPhone);
        main = switchAccount(main, owner);
        // The friend's edit reaches the owner's copy once the owner's app starts again.
        assertNotNull(findByText(card(main.get(), "Trip"), "pack bags and tickets"));

        card(main.get(), "Trip").performLongClick();
        menu(main.get(), R.id.colab_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Owned by you", text(info, R.id.owner));
        // The info dialog's RecyclerView has no rows until it is laid out, and row() needs them.
        layOut(info.getWindow().getDecorView());
        View fay = row((RecyclerView) info.findViewById(R.id.listUsers), "Fay");
        assertNotNull(findByText(fay, friend));
        fay.findViewById(R.id.remove).performClick();
        idle();
        // The friend's first share entry is marked unshared, and the owner's log is left with no
        // collaborators after the only one is removed.
        assertEquals(Boolean.FALSE, cloud("shares", key(friend), "items", "0", "shared").getValue(Boolean.class));
        assertNull(cloud("shares", key(owner), "log", trip.getSuperUuid()).getValue(SharedItemLog.class).getSharedWith());
        fireAlarms();
        // The local item stops being shared only after the alarms have run.
        assertFalse(trip.isShared());
    }

    /**
     * The owner's media folder is deleted before the friend's app starts, so the download has to
     * create the folder again.
     */
    @Test
    public void sharedDrawingArrivesOnAPhoneWithoutTheMediaFolder() throws IOException {
        String owner = "owner.drawing@example.com";
        String friend = "friend.drawing@example.com";
        signUpWithProfile(friend, PASSWORD, "Hal", "");
        FirebaseAuth.getInstance().signOut();
        signUpWithProfile(owner, PASSWORD, "Ona", "");
        File drawing = photo("5000.jpg", new byte[]{4, 2});
        store(item('n', drawing.getPath(), "Sketch", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        share(main, "Sketch", friend);

        takePhone();
        // Deleting a directory fails while it still holds files, so this also checks that the
        // drawing was the only file in it.
        assertTrue(drawing.delete() && drawing.getParentFile().delete());
        main = switchAccount(main, friend);
        assertEquals(Arrays.asList("Sketch"), titles(main.get()));
        assertArrayEquals(new byte[]{4, 2}, Files.readAllBytes(drawing.toPath()));
    }

    /**
     * Builds the shared state directly in the database. The owner's copy is an older text note,
     * while the friend's held copy is a drawing with mod 1.
     */
    @Test
    public void heldSharedItemKeepsItsNewerDrawingAndTakesEachChangeOnce() throws IOException {
        String owner = "owner.held@example.com";
        String friend = "friend.held@example.com";
        signUpWithProfile(friend, PASSWORD, "Ida", "");
        // The owner shared a text note; on the friend's phone it has since become a drawing.
        NoteTodoRecording shared = item('n', "note 1", "Poster", "", 1000);
        // The owner's copy lives under shares/key(owner)/data/superUuid, which is the node the
        // friend's app follows.
        shared.setOwner(owner);
        shared.setShared(true);
        DatabaseReference node = db().child("shares").child(key(owner)).child("data").child(shared.getSuperUuid());
        node.setValue(shared);
        SharedItem entry = new SharedItem();
        entry.setItemId(shared.getSuperUuid());
        entry.setUserFrom(owner);
        entry.setUserTo(friend);
        entry.setShared(true);
        // The friend's items list gets one entry pointing at that node, so this entry is index 0.
        db().child("shares").child(key(friend)).child("items").setValue(Collections.singletonList(entry));
        File drawing = photo("6000.jpg", new byte[]{6});
        NoteTodoRecording held = store(item('n', drawing.getPath(), "Poster", "", 1000));
        // The held copy takes the shared superUuid, so the app treats it as the same item.
        held.setSuperUuid(shared.getSuperUuid());
        held.setOwner(owner);
        held.setShared(true);
        held.setMod(1);

        // The app is opened three times, and each time it goes through the friend's shared items.
        for (int opened = 0; opened < 3; opened++) {
            // Each opening starts and fully destroys the main screen, so any listener it leaves
            // behind would still be attached at the end.
            AppDriver.startMain().pause().stop().destroy();
            fireAlarms();
        }
        assertTrue("the newer drawing is kept", drawing.exists());
        // The newer local drawing is kept and pushed to the owner's side, replacing the text
        // note's uuid there.
        assertEquals(drawing.getPath(), cloud("shares", key(owner), "data", shared.getSuperUuid(), "uuid").getValue(String.class));

        // The owner changes it once: the app takes the change once, however often it was opened.
        int taken = ShadowLog.getLogsForTag("no need").size();
        // Counts the "no need" log entries before the change. After one change there must be
        // exactly one more, not one per opening.
        node.child("mod").setValue(2);
        idle();
        assertEquals(taken + 1, ShadowLog.getLogsForTag("no need").size());
        assertEquals(2, held.getMod());

        // The shared item disappears from the owner's side.
        node.setValue(null);
        // Removing the owner's node must not delete the friend's drawing file.
        idle();
        assertTrue(drawing.exists());
    }

    /**
     * The collaborator opens the info dialog, which names the owner by email, and removes
     * themselves. After the alarms the item is gone locally and marked unshared in the owner's
     * data.
     */
    @Test
    public void collaboratorRemovingOwnAccessLosesTheItem() {
        String owner = "owner.two@example.com";
        String friend = "friend.two@example.com";
        signUpWithProfile(friend, PASSWORD, "Gus", "");
        FirebaseAuth.getInstance().signOut();
        signUpWithProfile(owner, PASSWORD, "Olga", "");
        NoteTodoRecording budget = store(item('n', "note 1", "Budget", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        share(main, "Budget", friend);

        takePhone();
        main = switchAccount(main, friend);
        card(main.get(), "Budget").performLongClick();
        menu(main.get(), R.id.colab_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Owned by " + owner, text(info, R.id.owner));
        click(info, R.id.remove);
        assertShows(main.get(), "Your access to this item will be removed");
        fireAlarms();
        assertEquals(Collections.emptyList(), titles(main.get()));
        // The owner's copy is marked unshared, since its only collaborator left.
        assertEquals(Boolean.FALSE, cloud("shares", key(owner), "data", budget.getSuperUuid(), "shared").getValue(Boolean.class));
    }

    /**
     * Two collaborators are added and Ida's remove button is tapped twice. The second tap must not
     * remove Jon, even though Jon's row may have taken Ida's place.
     */
    @Test
    public void aSecondTapOnRemoveTakesNoOtherUser() {
        String owner = "owner.four@example.com";
        signUpWithProfile("ida@example.com", PASSWORD, "Ida", "");
        FirebaseAuth.getInstance().signOut();
        signUpWithProfile("jon@example.com", PASSWORD, "Jon", "");
        FirebaseAuth.getInstance().signOut();
        signUpWithProfile(owner, PASSWORD, "Oda", "");
        NoteTodoRecording dinner = store(item('n', "note 1", "Dinner", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        share(main, "Dinner", "ida@example.com");
        share(main, "Dinner", "jon@example.com");

        card(main.get(), "Dinner").performLongClick();
        menu(main.get(), R.id.colab_info);
        Dialog info = ShadowDialog.getLatestDialog();
        layOut(info.getWindow().getDecorView());
        View remove = row((RecyclerView) info.findViewById(R.id.listUsers), "Ida").findViewById(R.id.remove);
        remove.performClick();
        remove.performClick();
        idle();
        List<UserName> left = cloud("shares", key(owner), "log", dinner.getSuperUuid()).getValue(SharedItemLog.class).getSharedWith();
        // Names are compared before the size, so a failure shows who is left.
        assertEquals(Arrays.asList("Jon"), Arrays.asList(left.get(0).getName()));
        assertEquals(1, left.size());
        // Jon's share entry is still marked shared after the double tap.
        assertEquals(Boolean.TRUE, cloud("shares", key("jon@example.com"), "items", "0", "shared").getValue(Boolean.class));
    }

    @Test
    public void collaboratingWithAnUnknownEmailLeadsToTheInvitation() {
        signUpWithProfile("owner.three@example.com", PASSWORD, "Ola", "");
        NoteTodoRecording plan = store(item('n', "note 1", "Plan", "", 1000));
        ActivityController<MainActivity> main = AppDriver.startMain();
        card(main.get(), "Plan").performLongClick();
        menu(main.get(), R.id.colab);
        Dialog colab = ShadowDialog.getLatestDialog();
        // A malformed address is refused in the dialog itself, before any lookup.
        type(colab, R.id.colab_email, "not an email");
        click(colab, R.id.colab_add);
        assertShows(colab, "Enter a valid email!");
        type(colab, R.id.colab_email, "nobody.here@example.com");
        click(colab, R.id.colab_add);
        // The lookup for an unknown address runs after the alarms and ends in an invitation, not a
        // share.
        fireAlarms();

        assertFalse(plan.isShared());
        assertEquals("Invite nobody.here@example.com to NoteKeeper", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Invitation.class.getName(), started.getComponent().getClassName());
        // A cancelled result makes the app show the failure toast. The returned intent also
        // carries the title and message for a collaboration invite.
        Intent invite = invite(started, Activity.RESULT_CANCELED);
        assertEquals("The invitation could not be sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Invite friend", invite.getStringExtra(AppInviteInvitation.EXTRA_TITLE));
        assertEquals("Install NoteKeeper buddy.\nGotta collaborate you onto something, its simple!",
                invite.getStringExtra(AppInviteInvitation.EXTRA_MESSAGE));
    }

    // ---- job 27 ----

    @Test
    public void inviteFriendsHandsTheInviteToAppInvites() {
        // The drawer's invite entry goes through Invitation too, with different text from the
        // collaboration invite. It also carries the launcher icon as an android.resource URI built
        // from the package name and the mipmap id.
        ActivityController<MainActivity> main = AppDriver.startMain();
        drawer(main.get(), R.id.invite);
        assertEquals("Invite friends", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Invitation.class.getName(), started.getComponent().getClassName());
        Intent invite = invite(started, Activity.RESULT_OK);
        assertEquals("Invite friends", invite.getStringExtra(AppInviteInvitation.EXTRA_TITLE));
        assertEquals("Install NoteKeeper buddy.\nIts simple and awesome!", invite.getStringExtra(AppInviteInvitation.EXTRA_MESSAGE));
        assertEquals(Uri.parse("android.resource://com.lanvavia.a_man.keeper/" + R.mipmap.ic_launcher),
                invite.getParcelableExtra(AppInviteInvitation.EXTRA_CUSTOM_IMAGE));
    }

    // ---- helpers ----

    /** Brings up Invitation with {@code started}; returns the app-invite intent it starts, after it answers {@code result} and it closes. */
    private static Intent invite(Intent started, int result) {
        // Invitation is built from the intent the app really started, so whatever that intent
        // carries reaches it.
        ActivityController<Invitation> invitation = Robolectric.buildActivity(Invitation.class, started).setup();
        idle();
        // Invitation is expected to ask for a result at once; that request is the app-invite
        // intent that gets returned.
        Intent invite = shadowOf(invitation.get()).getNextStartedActivityForResult().intent;
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
        assertFalse(invitation.get().isFinishing());
        // Invitation finishes only after it gets the result, which the asserts on either side
        // check.
        shadowOf(invitation.get()).receiveResult(invite, result, null);
        assertTrue(invitation.get().isFinishing());
        return invite;
    }

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The node at the path, as the database stand-in gives it to a reader. */
    private static DataSnapshot cloud(String... path) {
        // Each path segment is one child step, so cloud("users", k, "name") reads users/k/name.
        DatabaseReference ref = db();
        for (String child : path) {
            ref = ref.child(child);
        }
        // A one-element array lets the listener hand the snapshot out. It stays null if the read
        // is cancelled, which the assert below reports.
        final DataSnapshot[] read = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Idling delivers the listener's answer before the snapshot is returned.
        idle();
        assertNotNull("the database answered", read[0]);
        return read[0];
    }

    /**
     * Reads every item under data/key(email) as a pojo and returns the titles sorted, so the
     * comparison does not depend on database order.
     */
    private static List<String> cloudTitles(String email) {
        List<String> titles = new ArrayList<>();
        for (DataSnapshot item : cloud("data", key(email)).getChildren()) {
            titles.add(item.getValue(NoteTodoRecordingPojo.class).getTitle());
        }
        return sorted(titles);
    }

    /** What storage holds at the path, or null. */
    private static byte[] stored(String path) throws IOException {
        // The download goes into a temp file, and the flag is set only on success.
        File to = File.createTempFile("stored", ".bin");
        final boolean[] done = {false};
        FirebaseStorage.getInstance().getReference().child(path).getFile(to).addOnSuccessListener(snapshot -> done[0] = true);
        idle();
        // A failed download, such as a deleted object, leaves the flag false and gives null, which
        // the delete test relies on.
        return done[0] ? Files.readAllBytes(to.toPath()) : null;
    }

    /** Empties the store as another phone's would be, and hands back what this phone held. */
    private static List<NoteTodoRecording> takePhone() {
        // Copying the results into a list first means the loop removes items without walking the
        // live query it is changing.
        List<NoteTodoRecording> items = new ArrayList<>(realm().where(NoteTodoRecording.class).findAll());
        for (NoteTodoRecording item : items) {
            item.removeFromRealm();
        }
        return items;
    }

    /**
     * Stores each item back, one by one, in list order.
     */
    private static void putPhone(List<NoteTodoRecording> items) {
        for (NoteTodoRecording item : items) {
            store(item);
        }
    }

    /** Leaves the app, signs the other account in and starts the app again; due alarms run. */
    private static ActivityController<MainActivity> switchAccount(ActivityController<MainActivity> main, String email) {
        // The old screen is destroyed before the sign-in so it cannot react to the new account.
        main.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        // Idling lets the sign-in finish before the main screen starts, so it starts as the new
        // user.
        idle();
        ActivityController<MainActivity> next = AppDriver.startMain();
        fireAlarms();
        return next;
    }

    /** Collaborates the card titled {@code title} with {@code email} through the selection menu. */
    private static void share(ActivityController<MainActivity> main, String title, String email) {
        // A long click selects the card, which is what brings up the collaborate menu entry.
        card(main.get(), title).performLongClick();
        menu(main.get(), R.id.colab);
        Dialog colab = ShadowDialog.getLatestDialog();
        type(colab, R.id.colab_email, email);
        click(colab, R.id.colab_add);
        // The collaborator lookup and the share itself run when the alarms fire.
        fireAlarms();
    }

    /**
     * Writes the bytes into the app's photo folder on external storage, creating the folder if
     * needed. The path returned is what tests use as a photo item's uuid.
     */
    private static File photo(String name, byte[] bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), MainActivity.DIRECTORY_NAME_PHOTO);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Both fields are typed every time, so passing an empty string clears a field left over from
     * an earlier try.
     */
    private static void signIn(ActivityController<SignInActivity> signIn, String email, String password) {
        type(signIn.get(), R.id.sign_in_email, email);
        type(signIn.get(), R.id.sign_in_password, password);
        AppDriver.tap(signIn.get(), "Sign in");
    }

    /**
     * Sorts the list in place and returns the same list, so callers should pass a list they own.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
