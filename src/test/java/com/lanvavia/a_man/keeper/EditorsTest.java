package com.lanvavia.a_man.keeper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvavia.a_man.keeper.activities.FullScreenDraw;
import com.lanvavia.a_man.keeper.activities.FullScreenImageView;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.helpers.HandleSecureNotificationClick;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.models.LockerCredentials;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static com.lanvavia.a_man.keeper.AppDriver.alarms;
import static com.lanvavia.a_man.keeper.AppDriver.answer;
import static com.lanvavia.a_man.keeper.AppDriver.app;
import static com.lanvavia.a_man.keeper.AppDriver.back;
import static com.lanvavia.a_man.keeper.AppDriver.card;
import static com.lanvavia.a_man.keeper.AppDriver.click;
import static com.lanvavia.a_man.keeper.AppDriver.close;
import static com.lanvavia.a_man.keeper.AppDriver.drawer;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.fireAlarms;
import static com.lanvavia.a_man.keeper.AppDriver.idle;
import static com.lanvavia.a_man.keeper.AppDriver.list;
import static com.lanvavia.a_man.keeper.AppDriver.menu;
import static com.lanvavia.a_man.keeper.AppDriver.open;
import static com.lanvavia.a_man.keeper.AppDriver.realm;
import static com.lanvavia.a_man.keeper.AppDriver.settle;
import static com.lanvavia.a_man.keeper.AppDriver.snackbar;
import static com.lanvavia.a_man.keeper.AppDriver.speedDial;
import static com.lanvavia.a_man.keeper.AppDriver.startMain;
import static com.lanvavia.a_man.keeper.AppDriver.text;
import static com.lanvavia.a_man.keeper.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The note and todo editors (jobs 2, 3, 4, 5, 8, 15, 16 and 17), driven from the main screen. The
 * app's classes are instrumented so that their System.currentTimeMillis is Robolectric's clock,
 * which the reminder tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lanvavia.a_man.keeper")
public class EditorsTest {

    // Job 2
    @Test
    public void newNoteIsListed() {
        ActivityController<MainActivity> main = startMain();
        note(main, "Shopping", "milk and bread");

        // Exactly one item shows that saving a new note adds a single card.
        assertEquals(1, list(main.get()).getAdapter().getItemCount());
        assertNotNull(findByText(card(main.get(), "Shopping"), "milk and bread"));
        // stored fails the test when no record has this title, so this also proves the note was
        // written to Realm.
        assertTrue(stored("Shopping").isNote());
    }

    // Job 3
    @Test
    public void editedNoteShowsTheChange() {
        ActivityController<MainActivity> main = startMain();
        note(main, "Shopping", "milk");

        // The card click should start MakeNote carrying the item's uuid as the "passeduuid" extra,
        // which the next lines check against the stored record.
        card(main.get(), "Shopping").performClick();
        ActivityController<MakeNote> note = open(main, MakeNote.class);
        assertEquals(stored("Shopping").getUuid(), note.get().getIntent().getStringExtra("passeduuid"));
        assertEquals("milk", text(note.get(), R.id.note_content));
        type(note.get(), R.id.note_content, "milk and eggs");
        back(note, main);

        assertEquals(1, list(main.get()).getAdapter().getItemCount());
        assertNotNull(findByText(card(main.get(), "Shopping"), "milk and eggs"));
        // Still one card and a mod count of 1 show that the edit updated the same record instead
        // of adding a second one.
        assertEquals(1, stored("Shopping").getMod());
    }

    // Job 4
    @Test
    public void newTodoListWithCheckDeleteAndUndo() {
        ActivityController<MainActivity> main = startMain();
        speedDial(main.get(), "Todo");
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        type(todo.get(), R.id.todo_title, "Chores");
        items(todo.get(), "one", "two", "three", "four", "five", "six");

        // Checking row 0 moves it to the end of the list: six rows, so "one" lands at position 5
        // with strike-through paint.
        rowView(todo.get(), 0, R.id.todocheck).performClick();
        idle();
        EditText last = (EditText) rowView(todo.get(), 5, R.id.todoedit);
        assertEquals("one", last.getText().toString());
        assertTrue((last.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // A quick second tap reaches the row while it goes.
        View delete = rowView(todo.get(), 1, R.id.tododeleteimage);
        // The rows are now two, three, four, five, six, one, so position 1 is "three".
        delete.performClick();
        delete.performClick();
        idle();
        // Only "three" went; had the second tap removed another row, "five" would sit at position
        // 1.
        assertEquals("four", rowText(todo.get(), 1));
        // The UNDO action has to bring back the deleted row at its old place, so the count returns
        // to 6 and "three" to position 1.
        AppDriver.tap(todo.get(), "UNDO");
        settle(1000);
        assertEquals(6, list(todo.get()).getAdapter().getItemCount());
        assertEquals("three", rowText(todo.get(), 1));
        back(todo, main);

        View card = card(main.get(), "Chores");
        // The card shows the rows in stored order, so the first five are "two" to "six", and the
        // sixth row sets the overflow mark.
        assertEquals("two", text(card, R.id.todotext1));
        assertEquals("six", text(card, R.id.todotext5));
        assertEquals(View.VISIBLE, card.findViewById(R.id.todooverflowindication).getVisibility());
        NoteTodoRecording item = stored("Chores");
        // Content joins the row texts with newlines in list order, with the checked row last.
        assertEquals("two\nthree\nfour\nfive\nsix\none", item.getContent());
        assertTrue(item.getListForTodo().get(5).isTodoChecked());
    }

    // Job 5
    @Test
    public void editedTodoListShowsTheChange() {
        ActivityController<MainActivity> main = startMain();
        todoList(main, "Breakfast", "eggs", "ham");

        card(main.get(), "Breakfast").performClick();
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        assertEquals(stored("Breakfast").getUuid(), todo.get().getIntent().getStringExtra("passeduuid"));
        assertEquals("eggs", rowText(todo.get(), 0));
        // Checking "eggs" moves it below "ham", which the card reflects on its first two lines
        // with the second box checked.
        rowView(todo.get(), 0, R.id.todocheck).performClick();
        idle();
        back(todo, main);

        View card = card(main.get(), "Breakfast");
        assertEquals(1, list(main.get()).getAdapter().getItemCount());
        assertEquals("ham", text(card, R.id.todotext1));
        assertEquals("eggs", text(card, R.id.todotext2));
        assertTrue(((CheckBox) card.findViewById(R.id.todocheck2)).isChecked());
        // With only two rows nothing overflows the card, so the mark stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.todooverflowindication).getVisibility());
        assertEquals(1, stored("Breakfast").getMod());
    }

    // Job 8
    @Test
    public void pickedColourTakesScreenCardAndTheme() {
        ActivityController<MainActivity> main = startMain();
        ActivityController<MakeNote> note = newNote(main, "Rosy");
        // A colour swatch sets two values: the lighter one for the screen background and the card,
        // and the darker one for the toolbar.
        pickColour(note.get(), R.id.color_red);
        assertEquals(Color.parseColor("#FFCDD2"), background(note.get().findViewById(R.id.coordinatorLayout)));
        assertEquals(Color.parseColor("#E57373"), background(note.get().findViewById(R.id.toolbar)));
        back(note, main);
        assertEquals(Color.parseColor("#FFCDD2"), ((CardView) card(main.get(), "Rosy")).getCardBackgroundColor().getDefaultColor());

        card(main.get(), "Rosy").performClick();
        note = open(main, MakeNote.class);
        TypedValue primary = new TypedValue();
        // resolveAttribute with resolveRefs true leaves the resolved colour in data, so the
        // reopened editor must apply the stored colour through its theme's colorPrimary.
        note.get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(Color.parseColor("#E57373"), primary.data);
        back(note, main);

        todoList(main, "Garden", "weeds");
        card(main.get(), "Garden").performClick();
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        pickColour(todo.get(), R.id.color_green);
        assertEquals(Color.parseColor("#A5D6A7"), background(todo.get().findViewById(R.id.coordinatorLayout)));
        back(todo, main);
        assertEquals(Color.parseColor("#A5D6A7"), ((CardView) card(main.get(), "Garden")).getCardBackgroundColor().getDefaultColor());
    }

    // Job 15
    @Test
    public void reminderIsListedFiresAndOpensTheNote() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // An item with no reminder is saved first so the reminder list below must filter it out.
        note(main, "Groceries", "");
        ActivityController<MakeNote> note = newNote(main, "Dentist");
        // One day ahead at 09:30, counted from Robolectric's clock.
        long at = remind(note.get(), 1, 9, 30);
        back(note, main);

        NoteTodoRecording item = stored("Dentist");
        // With a reminder the card's date line shows the reminder time instead of another date.
        assertEquals("Reminder on " + MyUtils.makeDateFromMillis(at), text(card(main.get(), "Dentist"), R.id.list_date));
        assertEquals(at, alarms().getScheduledAlarms().get(0).triggerAtTime);
        // A window length of 0 means the alarm was set for an exact time rather than inexactly.
        assertEquals("set exactly", 0, alarms().getScheduledAlarms().get(0).getWindowLengthMs());

        drawer(main.get(), R.id.manage_reminder);
        // Only one of the two items is listed, the one that has a reminder.
        assertEquals(1, list(main.get()).getAdapter().getItemCount());
        assertNotNull(findByText(list(main.get()), "Dentist"));

        // The clock is moved 5 seconds past the reminder so its alarm is due, and exactly one
        // notification must be posted.
        Notification shown = fireAt(at);
        assertEquals("Reminder", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dentist", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // item is a managed Realm object, so it reads the current value: once fired, the reminder
        // field is cleared to "0".
        assertEquals("0", item.getAlarm());
        // Sending the content intent acts as a tap on the notification, which must start MakeNote
        // on this item.
        send(shown);
        Intent opened = started();
        assertEquals(MakeNote.class.getName(), opened.getComponent().getClassName());
        assertEquals(item.getUuid(), opened.getStringExtra("passeduuid"));
    }

    // Job 15: the reminder opens the note even once the process that posted it is gone
    @Test
    public void reminderOpensTheNoteAfterTheProcessIsKilled() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<MakeNote> note = newNote(main, "Dentist");
        long at = remind(note.get(), 1, 9, 30);
        back(note, main);
        Notification shown = fireAt(at);
        // The process is killed: the receivers it registered at run time go, the manifest's stay.
        main.pause().stop().destroy();
        // Receivers whose class has an enclosing class (nested, inner, local or anonymous) are
        // removed, while top-level receivers, as declared in a manifest, stay registered.
        for (ShadowApplication.Wrapper registered : shadowOf((Application) app()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver.getClass().getEnclosingClass() != null) {
                app().unregisterReceiver(registered.broadcastReceiver);
            }
        }

        // The tap must still reach a manifest receiver or activity that can open the note without
        // the lost run-time receivers.
        send(shown);
        Intent opened = started();
        assertNotNull("the tap opened nothing", opened);
        assertEquals(MakeNote.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored("Dentist").getUuid(), opened.getStringExtra("passeduuid"));
    }

    // Job 15: a secure item's reminder opens only after the vault password
    @Test
    public void secureReminderAsksTheVaultPassword() throws Exception {
        ActivityController<MainActivity> main = startMain();
        speedDial(main.get(), "Todo");
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        type(todo.get(), R.id.todo_title, "Secret plan");
        // Two days ahead at 18:00.
        long at = remind(todo.get(), 2, 18, 0);
        back(todo, main);
        assertEquals("set exactly", 0, alarms().getScheduledAlarms().get(0).getWindowLengthMs());
        NoteTodoRecording item = stored("Secret plan");
        // Writes to managed Realm objects must happen inside a transaction; the item is marked
        // secure and a vault password is created in the same one.
        realm().beginTransaction();
        item.setSecure(true);
        realm().createObject(LockerCredentials.class).setPassword("1234");
        realm().commitTransaction();

        // A secure item's notification starts the password handler instead of the editor.
        send(fireAt(at));
        Intent handle = started();
        assertEquals(HandleSecureNotificationClick.class.getName(), handle.getComponent().getClassName());
        // setup runs the handler through create, start and resume so its password dialog is shown.
        ActivityController<HandleSecureNotificationClick> ask = Robolectric.buildActivity(HandleSecureNotificationClick.class, handle).setup();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.vault_credential, "9999");
        click(dialog, R.id.vault_enter);
        assertNotNull(findByText(dialog.findViewById(R.id.vault_cl), "Password incorrect"));
        // started() consumes the queue, so null here means the wrong password started nothing
        // after the handler itself.
        assertNull(started());

        type(dialog, R.id.vault_credential, "1234");
        click(dialog, R.id.vault_enter);
        Intent opened = started();
        assertEquals(MakeTodo.class.getName(), opened.getComponent().getClassName());
        assertEquals(item.getUuid(), opened.getStringExtra("passeduuid"));
        assertTrue(ask.get().isFinishing());
    }

    // Job 15: after a reboot future reminders are set again and passed ones show as missed
    @Test
    public void rebootSetsFutureRemindersAndMarksMissedOnes() {
        ActivityController<MainActivity> main = startMain();
        ActivityController<MakeNote> note = newNote(main, "Passport");
        // soon is one day ahead at 10:00 and later three days ahead at 10:00, so they are two days
        // apart.
        long soon = remind(note.get(), 1, 10, 0);
        back(note, main);
        speedDial(main.get(), "Todo");
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        type(todo.get(), R.id.todo_title, "Packing");
        long later = remind(todo.get(), 3, 10, 0);
        back(todo, main);
        assertEquals("Reminder on " + MyUtils.makeDateFromMillis(later), text(card(main.get(), "Packing"), R.id.main_todo_list_date));

        // Cancelling every scheduled alarm mimics a reboot, so only the boot handling can set
        // alarms again.
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        // The clock lands one day after soon: for a start day D, soon is D+1 10:00, the clock D+2
        // 10:00 and later D+3 10:00, so soon has passed and later has not.
        clockTo(soon + Duration.ofDays(1).toMillis());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(later, set.get(0).triggerAtTime);
        // A passed reminder is kept as its time with a leading "*" instead of being dropped.
        assertEquals("*" + soon, stored("Passport").getAlarm());
        // A fresh main screen builds its cards from the stored records, so it shows the missed
        // mark.
        main = startMain();
        assertEquals("Reminder missed on " + MyUtils.makeDateFromMillis(soon), text(card(main.get(), "Passport"), R.id.list_date));
    }

    // Job 16
    @Test
    public void drawingBecomesTheNotesImage() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<MakeNote> note = newNote(main, "Sketch");
        ActivityController<FullScreenDraw> draw = draw(note);
        View canvas = draw.get().findViewById(R.id.drawing);
        // Red pen, two size steps up and a blue background are chosen before any stroke.
        menu(draw.get(), R.id.action_pic_color_red);
        menu(draw.get(), R.id.action_size_plus);
        menu(draw.get(), R.id.action_size_plus);
        menu(draw.get(), R.id.action_pic_color_background_blue);
        stroke(canvas, 100);
        // The green stroke at y 250 is then undone, so only the red stroke at y 100 should remain.
        menu(draw.get(), R.id.action_pic_color_green);
        stroke(canvas, 250);
        menu(draw.get(), R.id.action_undo);
        save(draw, note);

        // Saving must not leave any drawing data behind in the shared preferences.
        assertFalse(app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("DrawingData"));
        assertEquals(View.VISIBLE, note.get().findViewById(R.id.note_image).getVisibility());
        back(note, main);
        // For a note with a drawing the uuid field holds the image file path, whose parent must be
        // the photo directory on external storage.
        File image = new File(stored("Sketch").getUuid());
        assertEquals(new File(Environment.getExternalStorageDirectory(), MyUtils.DIRECTORY_NAME_PHOTO), image.getParentFile());
        byte[] jpeg = Files.readAllBytes(image.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // x 160 lies inside both strokes, which run from x 40 to 280.
        assertTrue(isColour(picture.getPixel(160, 100), Color.RED));
        // Two "size plus" make the stroke 30 px wide instead of 20.
        assertTrue(isColour(picture.getPixel(160, 112), Color.RED));
        // Blue where the undone green stroke was shows that undo removed it and the background
        // shows through.
        assertTrue(isColour(picture.getPixel(160, 250), Color.BLUE));
        assertTrue(isColour(picture.getPixel(160, 400), Color.BLUE));
        assertEquals(View.VISIBLE, card(main.get(), "Sketch").findViewById(R.id.noteimage).getVisibility());
    }

    // Job 17
    @Test
    public void notesImageOpensFullScreenAndTapTogglesTheTitle() {
        ActivityController<MainActivity> main = startMain();
        ActivityController<MakeNote> note = newNote(main, "Sketch");
        ActivityController<FullScreenDraw> draw = draw(note);
        stroke(draw.get().findViewById(R.id.drawing), 100);
        save(draw, note);
        back(note, main);

        card(main.get(), "Sketch").performClick();
        note = open(main, MakeNote.class);
        note.get().findViewById(R.id.note_image).performClick();
        ActivityController<FullScreenImageView> view = open(note, FullScreenImageView.class);
        // The full-screen view receives the stored image path as its "imagePath" extra.
        assertEquals(stored("Sketch").getUuid(), view.get().getIntent().getStringExtra("imagePath"));
        View root = view.get().findViewById(R.id.coordinatorLayout);
        View image = view.get().findViewById(R.id.imageFullView);
        // The title starts hidden; each tap on the image toggles it, given time to animate.
        assertNull(findByText(root, "Sketch"));
        image.performClick();
        settle(1000);
        assertNotNull(findByText(root, "Sketch"));
        image.performClick();
        settle(1000);
        assertNull(findByText(root, "Sketch"));
    }

    // Rules the editors keep: nothing stored for an empty new item, empty rows dropped, one
    // blank row at a time, passed times refused, an edit of a shared item sent on.
    @Test
    public void emptyItemsPassedTimesAndSharedEdits() {
        ActivityController<MainActivity> main = startMain();
        speedDial(main.get(), "Note");
        back(open(main, MakeNote.class), main);
        speedDial(main.get(), "Todo");
        back(open(main, MakeTodo.class), main);
        assertEquals(0, list(main.get()).getAdapter().getItemCount());

        speedDial(main.get(), "Todo");
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        items(todo.get(), "bread", "");
        // Adding while the last row is still empty is refused: the count stays 2 and a snackbar
        // asks to fill it in.
        todo.get().findViewById(R.id.todo_add).performClick();
        idle();
        assertEquals(2, list(todo.get()).getAdapter().getItemCount());
        assertNotNull(snackbar(todo.get(), "Kindly fill in this first!"));
        // Zero days ahead at 00:00 is the start of today, already passed, so a toast refuses it
        // and no alarm is set.
        remind(todo.get(), 0, 0, 0);
        assertEquals("This time has already passed!", ShadowToast.getTextOfLatestToast());
        back(todo, main);
        NoteTodoRecording item = stored("");
        assertEquals(1, item.getListForTodo().size());
        assertEquals("0", item.getAlarm());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        realm().beginTransaction();
        item.setShared(true);
        realm().commitTransaction();
        // Once the item is shared, opening and leaving its editor counts as an edit that has to be
        // sent on.
        card(main.get(), "bread").performClick();
        back(open(main, MakeTodo.class), main);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        // The one scheduled alarm carries an UPDATE broadcast naming the item by its superUuid.
        Intent update = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals("com.lanvavia.a_man.keeper.UPDATE", update.getAction());
        assertEquals(item.getSuperUuid(), update.getStringExtra("itemId"));
    }

    // ---- helpers ----

    private static ActivityController<MakeNote> newNote(ActivityController<MainActivity> main, String title) {
        // Leaves the editor open with only the title typed; the caller must call back to save it.
        speedDial(main.get(), "Note");
        ActivityController<MakeNote> note = open(main, MakeNote.class);
        type(note.get(), R.id.note_title, title);
        return note;
    }

    /**
     * An empty text is allowed, giving a note with a title only.
     */
    private static void note(ActivityController<MainActivity> main, String title, String text) {
        ActivityController<MakeNote> note = newNote(main, title);
        type(note.get(), R.id.note_content, text);
        back(note, main);
    }

    private static void todoList(ActivityController<MainActivity> main, String title, String... texts) {
        speedDial(main.get(), "Todo");
        ActivityController<MakeTodo> todo = open(main, MakeTodo.class);
        type(todo.get(), R.id.todo_title, title);
        items(todo.get(), texts);
        back(todo, main);
    }

    /** Types each text in the last row, adding a row before every text but the first. */
    private static void items(MakeTodo todo, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            // Each row after the first needs an add click, and idle lets the new row be bound
            // before rowView looks it up.
            if (i > 0) {
                todo.findViewById(R.id.todo_add).performClick();
                idle();
            }
            ((EditText) rowView(todo, i, R.id.todoedit)).setText(texts[i]);
        }
    }

    private static View rowView(MakeTodo todo, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // assert names the missing position.
        RecyclerView.ViewHolder holder = list(todo).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView.findViewById(id);
    }

    private static String rowText(MakeTodo todo, int position) {
        return ((EditText) rowView(todo, position, R.id.todoedit)).getText().toString();
    }

    private static void pickColour(Activity editor, int colour) {
        // The colour menu item opens a dialog, and the swatch with the given id is clicked in it.
        menu(editor, R.id.action_color);
        click(ShadowDialog.getLatestDialog(), colour);
    }

    private static int background(View view) {
        // Fails with a cast exception if the background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Sets a reminder through the editor's date and time dialogs; returns its time. */
    private static long remind(Activity editor, int daysAhead, int hour, int minute) {
        // Builds the expected time from Robolectric's clock: with the clock at 15:00 on day D,
        // remind(editor, 1, 9, 30) gives D+1 at 09:30:00.000.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ShadowSystemClock.currentTimeMillis());
        at.add(Calendar.DAY_OF_MONTH, daysAhead);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The reminder item opens the date dialog first; its positive button, after idle, opens
        // the time dialog.
        menu(editor, R.id.action_reminder);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The returned time is what the app is expected to store and schedule, computed in the
        // same default time zone.
        return at.getTimeInMillis();
    }

    /** Moves the clock to {@code at}, fires the alarms and returns the notification posted. */
    private static Notification fireAt(long at) {
        // Five seconds past the trigger time makes the alarm due when the alarms are fired.
        clockTo(at + 5000);
        fireAlarms();
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification in total, so tests that fire a reminder must have posted no
        // other.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static void clockTo(long millis) {
        // advanceBy takes a difference, so the target is turned into one: with the clock at 1000
        // and a target of 6000 it moves 5000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis - ShadowSystemClock.currentTimeMillis()));
    }

    private static void send(Notification notification) throws Exception {
        // Sends the PendingIntent as a tap would; idle runs whatever it started or broadcast.
        notification.contentIntent.send();
        idle();
    }

    private static ActivityController<FullScreenDraw> draw(ActivityController<MakeNote> note) {
        // The draw menu item must start FullScreenDraw from the note.
        menu(note.get(), R.id.action_draw);
        return open(note, FullScreenDraw.class);
    }

    private static void stroke(View canvas, float y) {
        // Draws a horizontal line at height y: down at x 40, twelve moves every 20 px from 60 to
        // 280, then up at 280, with event times rising with x so the events stay in order.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int x = 60; x <= 280; x += 20) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 280, y, 0));
        idle();
    }

    /** Leaves the drawing with back and "Yes", and returns to the note as the system would. */
    private static void save(ActivityController<FullScreenDraw> draw, ActivityController<MakeNote> note) {
        // Back in the drawing screen asks whether to save, answered "Yes", and close finishes it
        // and resumes the note with its result.
        draw.get().onBackPressed();
        idle();
        answer("Save", true);
        close(draw, note);
    }

    private static boolean isColour(int pixel, int colour) {
        // Sums the absolute channel differences and accepts under 60, which tolerates JPEG loss: a
        // pixel of (250, 5, 3) against red (255, 0, 0) is off by 13.
        int off = Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour));
        return off + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 60;
    }

    private static Intent started() {
        // Takes the next started activity off the shadow queue, so each call returns a different
        // intent, or null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static NoteTodoRecording stored(String title) {
        // Returns the first record with this exact title; the tests keep titles unique so the
        // match is the intended item.
        NoteTodoRecording item = realm().where(NoteTodoRecording.class).equalTo("title", title).findFirst();
        assertNotNull("nothing stored as \"" + title + "\"", item);
        return item;
    }
}
