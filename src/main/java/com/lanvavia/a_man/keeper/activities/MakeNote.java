/*
 * Creates or edits one note in the local Realm file notes.realm. The static
 * NoteTodoRecording.isNew flag decides two things: whether onCreate loads an existing record by
 * the "passeduuid" extra, and whether saveIt creates an object or updates that record. Colour,
 * reminder and drawing are collected while the screen is open. A colour arrives through a one-shot
 * broadcast receiver, a drawing through a shared preference read in onResume, and a reminder
 * becomes an AlarmManager alarm. Nothing is written until back or up, when saveIt stores the note
 * and sets the static updated and inserted flags. For a shared note, an UPDATE broadcast follows.
 */
package com.lanvavia.a_man.keeper.activities;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.helpers.AlarmReceiver;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.helpers.UploadDownloadService;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

/**
 * The text note editor. A note's uuid is "note <millis>" for a text note, or the path of its image
 * for a note with a drawing.
 */
public class MakeNote extends AppCompatActivity {

    private EditText note_title_edit, note_content_edit;
    private ImageView note_image;
    private CoordinatorLayout cl;
    private Toolbar toolbar;
    private BroadcastReceiver colorReceiver;

    /**
     * color defaults to "#f9f9f9" and alarm to "0", meaning no reminder. uuid changes from "note
     * <millis>" to an image path once a drawing is taken. passedUuid stays null for a new note.
     */
    private String color, alarm, uuid, passedUuid;
    /**
     * This is the Realm-managed record being edited; any change to it must happen inside a
     * transaction on rNoteDb.
     */
    private NoteTodoRecording getThat;
    private Realm rNoteDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        color = "#f9f9f9";
        alarm = "0";
        // The new uuid is stamped with the current time, but it is only stored if saveIt keeps the
        // note.
        uuid = "note " + System.currentTimeMillis();
        rNoteDb = Realm.getInstance(new RealmConfiguration.Builder(getApplicationContext())
                .name("notes.realm")
                .build());

        if (!NoteTodoRecording.isNew) {

            passedUuid = getIntent().getStringExtra("passeduuid");
            // The extra must name a stored note, because the next lines read straight from
            // findFirst's result.
            getThat = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", passedUuid).findFirst();
            color = getThat.getColor();
            alarm = getThat.getAlarm();
            // Keeping the stored uuid means an image note keeps its image path unless a new
            // drawing replaces it.
            uuid = passedUuid;
        }

        // The theme has to be set before setContentView, or the inflated views would not pick it
        // up.
        setTheme(MyUtils.getTheme(color));
        setContentView(R.layout.activity_make_note);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Note");

        cl = findViewById(R.id.coordinatorLayout);
        note_title_edit = findViewById(R.id.note_title);
        note_content_edit = findViewById(R.id.note_content);
        note_image = findViewById(R.id.note_image);

        note_title_edit.setMovementMethod(LinkMovementMethod.getInstance());
        note_content_edit.setMovementMethod(LinkMovementMethod.getInstance());

        if (!NoteTodoRecording.isNew) {

            note_title_edit.setText(getThat.getTitle());
            note_content_edit.setText(getThat.getContent());
        }

        // Color.parseColor expects a string such as "#f9f9f9"; the stored colour is used as it is.
        cl.setBackgroundColor(Color.parseColor(color));
        showImage();

        note_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MakeNote.this, FullScreenImageView.class);
                // The image view is only made visible when uuid is a path to an existing file, so
                // the viewer receives a real image path.
                intent.putExtra("imagePath", uuid);
                intent.putExtra("imageTitle", note_title_edit.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The colour receiver unregisters itself after one answer, so it may not be registered.
        try {

            if (colorReceiver != null) {

                unregisterReceiver(colorReceiver);
            }
        } catch (IllegalArgumentException e) {

            // onResume builds a fresh receiver anyway, so clearing the field here loses nothing.
            colorReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only builds the receiver; it is registered when the colour action is chosen.
        registerColorReceiver();
        // FullScreenDraw is started without asking for a result, so its drawing is picked up here
        // each time this screen comes back to the front.
        takeDrawing();
    }

    /**
     * A drawing saved by FullScreenDraw becomes a jpg in the photo folder and the note's image;
     * the preference is removed so that it is not taken twice.
     */
    private void takeDrawing() {

        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        if (sharedpreferences.contains("DrawingData")) {

            // mkdirs does nothing when the folder already exists. Naming the file by the current
            // millis keeps each drawing in its own file.
            File directory = new File(Environment.getExternalStorageDirectory(), MyUtils.DIRECTORY_NAME_PHOTO);
            directory.mkdirs();
            File drawing = new File(directory, System.currentTimeMillis() + ".jpg");

            try {

                FileOutputStream outputStream = new FileOutputStream(drawing);
                // The stored text is Base64 and is decoded back into the image bytes. The ""
                // default is never used, because contains was checked above.
                outputStream.write(Base64.decode(sharedpreferences.getString("DrawingData", ""), Base64.DEFAULT));
                outputStream.close();
                // From here on, the note's uuid is this path, so a text note becomes an image note
                // when it is saved.
                uuid = drawing.getPath();
                showImage();
            } catch (IOException e) {

                e.printStackTrace();
            }
            // The preference is removed even when the write failed, so a failed drawing is dropped
            // rather than retried.
            sharedpreferences.edit().remove("DrawingData").apply();
        }
    }

    /**
     * A uuid not starting with "note " is the path of the note's image.
     */
    private void showImage() {

        // The exists check means a note whose image file is gone simply shows no image.
        if (!uuid.startsWith("note ") && new File(uuid).exists()) {

            note_image.setVisibility(View.VISIBLE);
            MyUtils.loadImage(this, uuid, note_image);
        }
    }

    /**
     * The vault's password note ("notepr") is deleted once it has been read; any other note is
     * saved.
     */
    @Override
    public void onBackPressed() {

        // passedUuid is null for a new note, so the constant is placed first in the comparison.
        if ("notepr".equals(passedUuid)) {

            rNoteDb.beginTransaction();
            // The record is deleted without saving any edits. The static recycled flag is set
            // instead of inserted or updated.
            getThat.removeFromRealm();
            rNoteDb.commitTransaction();
            NoteTodoRecording.recycled = true;
        } else {

            saveIt();
        }

        // If this screen was opened outside the app's own task, the parent stack is built afresh
        // before finishing; otherwise an ordinary back is done.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_make_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item handled here returns true; unknown items are passed to the superclass.
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home: {

                // Up runs the same save path as back.
                onBackPressed();
                break;
            }
            case R.id.action_color: {

                // The receiver must be registered before the picker is shown so the chosen colour
                // is not missed.
                registerReceiver(colorReceiver, new IntentFilter("com.lanvavia.a_man.keeper.COLOR"));
                // The picked colour comes back as the COLOR broadcast that the receiver registered
                // just above handles.
                new MyUtils(this).promtPickColor();
                break;
            }
            case R.id.action_reminder: {

                pickReminder();
                break;
            }
            case R.id.action_draw: {

                startActivity(new Intent(this, FullScreenDraw.class));
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Asks a date, then a time. A time already passed is refused; otherwise the alarm becomes
     * "<millis>,<requestCode>" on the whole minute and AlarmReceiver is scheduled for it.
     */
    private void pickReminder() {

        final Calendar now = Calendar.getInstance();

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {

                new TimePickerDialog(MakeNote.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day, hour, minute, 0);
                        // Seconds and milliseconds are zeroed so the reminder falls on the whole
                        // minute, for example 14:30:00.000.
                        cal.set(Calendar.MILLISECOND, 0);

                        // A time equal to the current millisecond is refused as well.
                        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {

                            Toast.makeText(MakeNote.this, "This time has already passed!", Toast.LENGTH_LONG).show();
                        } else {

                            // The cast keeps the low 32 bits of the current millis. Two reminders
                            // set at different milliseconds therefore get different request codes,
                            // so neither PendingIntent replaces the other.
                            int requestCode = (int) System.currentTimeMillis();
                            // The string pairs the trigger time with the request code; trigger
                            // 5000 and code 42 give "5000,42".
                            alarm = cal.getTimeInMillis() + "," + requestCode;
                            // The alarm is scheduled at once, but the alarm string is only stored
                            // when the note is saved. The intent carries no note data.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(MakeNote.this, requestCode,
                                    new Intent(MakeNote.this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            ((AlarmManager) getSystemService(ALARM_SERVICE))
                                    .setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                        }
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(MakeNote.this)).show();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A new note is stored unless it is empty; an edited one keeps its superUuid, owner, shared
     * and secure flags and date, and takes mod + 1.
     */
    private void saveIt() {

        // Both fields are trimmed, so a note holding only spaces counts as empty.
        String title = note_title_edit.getText().toString().trim();
        String content = note_content_edit.getText().toString().trim();

        // A new note with no title, no content and no drawing is discarded. A new note with a
        // drawing is kept even with empty text, because its uuid no longer starts with "note ".
        if (NoteTodoRecording.isNew && title.isEmpty() && content.isEmpty() && uuid.startsWith("note ")) {

            return;
        }

        rNoteDb.beginTransaction();
        NoteTodoRecording toBeSaved;
        if (NoteTodoRecording.isNew) {

            // A new note starts with no location or owner, unshared and not secure, with a random
            // superUuid, a creation time of now, and mod 0.
            toBeSaved = rNoteDb.createObject(NoteTodoRecording.class);
            toBeSaved.setNote(true);
            toBeSaved.setLocation("");
            toBeSaved.setOwner("");
            toBeSaved.setShared(false);
            toBeSaved.setSecure(false);
            // The superUuid is the key BackupDetail uses for a backup, as
            // data/<email>/<superUuid>.
            toBeSaved.setSuperUuid(String.valueOf(UUID.randomUUID()));
            toBeSaved.setDate(System.currentTimeMillis());
            toBeSaved.setMod(0);
        } else {

            toBeSaved = getThat;
            // mod counts saves of an existing note: 0 when it is created, 3 after three edits.
            toBeSaved.setMod(toBeSaved.getMod() + 1);
        }
        // These fields are written on every save, whether the note is new or edited.
        toBeSaved.setColor(color);
        toBeSaved.setAlarm(alarm);
        toBeSaved.setTitle(title);
        toBeSaved.setContent(content);
        toBeSaved.setUuid(uuid);
        rNoteDb.commitTransaction();

        // The static flags are set only after the commit, so whoever reads them finds the record
        // already stored.
        if (NoteTodoRecording.isNew) {

            NoteTodoRecording.updated = false;
            NoteTodoRecording.inserted = true;
        } else {

            NoteTodoRecording.updated = true;
            // Only edits can be shared, because a new note is created with shared set to false.
            checkAndUpdateIt(toBeSaved);
        }
    }

    /**
     * An edit of a shared note reaches the others through the UPDATE broadcast, 500 ms later.
     */
    private void checkAndUpdateIt(NoteTodoRecording saved) {

        if (saved.isShared()) {

            Intent intent = new Intent(this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.UPDATE");
            intent.putExtra("itemId", saved.getSuperUuid());

            // The request code comes from the current millis, so an update saved soon after
            // another does not replace the earlier pending one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // The UPDATE broadcast fires about half a second after the save.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            } else {

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            }
        }
    }

    private void registerColorReceiver() {

        // A new receiver is built on every resume, replacing any earlier instance held in the
        // field.
        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The filter already limits the receiver to this action; the check repeats it.
                if (intent.getAction().equals("com.lanvavia.a_man.keeper.COLOR")) {

                    // The colour changes only in memory until saveIt stores it.
                    color = intent.getStringExtra("color");
                    setColors();
                    // The receiver takes one answer per registration; choosing the colour action
                    // registers it again.
                    unregisterReceiver(colorReceiver);
                }
            }
        };
    }

    private void setColors() {

        cl.setBackgroundColor(Color.parseColor(color));
        // The toolbar and status bar colours are computed from the picked colour by
        // MyUtils.getColor.
        toolbar.setBackgroundColor(MyUtils.getColor(color, 1));

        // setStatusBarColor exists from Lollipop on; earlier releases keep their status bar
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(MyUtils.getColor(color, 2));
        }
    }
}
