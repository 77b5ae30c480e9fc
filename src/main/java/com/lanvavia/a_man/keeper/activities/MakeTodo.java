package com.lanvavia.a_man.keeper.activities;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.adapters.MyTodoRecyclerAdapter;
import com.lanvavia.a_man.keeper.helpers.AlarmReceiver;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.helpers.UploadDownloadService;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.TodoHolder;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * The todo list editor. The items are edited in a copy of the stored list; a todo's uuid is
 * "todo <millis>".
 */
public class MakeTodo extends AppCompatActivity {

    private EditText todo_title_edit;
    private MyTodoRecyclerAdapter adapter;
    /**
     * The adapter holds this same list, so items added or edited through it are what saveIt reads.
     */
    private ArrayList<TodoHolder> list = new ArrayList<>();
    private CoordinatorLayout cl;
    private Toolbar toolbar;
    private BroadcastReceiver colorReceiver;

    /**
     * color defaults to "#f9f9f9" and alarm to "0", meaning no reminder, until a stored list or
     * the user changes them.
     */
    private String color, alarm;
    private NoteTodoRecording getThat;
    private Realm rTodoDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        color = "#f9f9f9";
        alarm = "0";
        rTodoDb = Realm.getInstance(new RealmConfiguration.Builder(getApplicationContext())
                .name("notes.realm")
                .build());

        if (!NoteTodoRecording.isNew) {

            // The extra must name a stored list, because the next lines read straight from
            // findFirst's result.
            getThat = rTodoDb.where(NoteTodoRecording.class).equalTo("uuid", getIntent().getStringExtra("passeduuid")).findFirst();
            color = getThat.getColor();
            alarm = getThat.getAlarm();
            // The items are copied into unmanaged objects, so editing them needs no transaction
            // and changes reach the database only in saveIt.
            for (TodoHolder stored : getThat.getListForTodo()) {

                TodoHolder todoHolder = new TodoHolder();
                todoHolder.setContent(stored.getContent());
                todoHolder.setTodoChecked(stored.isTodoChecked());
                list.add(todoHolder);
            }
        } else {

            // A new list opens with one blank, unchecked item to type into.
            list.add(newTodoHolder());
        }

        // The theme has to be set before setContentView, or the inflated views would not pick it
        // up.
        setTheme(MyUtils.getTheme(color));
        setContentView(R.layout.activity_make_todo);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Todo list");

        cl = findViewById(R.id.coordinatorLayout);
        todo_title_edit = findViewById(R.id.todo_title);
        RecyclerView recyclerView = findViewById(R.id.todo_list);

        todo_title_edit.setMovementMethod(LinkMovementMethod.getInstance());

        if (!NoteTodoRecording.isNew) {

            todo_title_edit.setText(getThat.getTitle());
        }

        cl.setBackgroundColor(Color.parseColor(color));

        // The adapter also receives the recycler view and the layout. The list it is given is the
        // instance saveIt reads.
        adapter = new MyTodoRecyclerAdapter(this, list, recyclerView, cl);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.todo_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap adds another blank item through the adapter.
                adapter.addListItem(newTodoHolder());
            }
        });
    }

    /**
     * Content starts as "" rather than null, because saveIt calls getContent().isEmpty() on every
     * item.
     */
    private TodoHolder newTodoHolder() {

        TodoHolder todoHolder = new TodoHolder();
        todoHolder.setContent("");
        todoHolder.setTodoChecked(false);
        return todoHolder;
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

            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // onResume builds a fresh receiver anyway.
            colorReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only builds the receiver; it is registered when the colour action is chosen.
        registerColorReceiver();
    }

    @Override
    public void onBackPressed() {

        // Back always saves; there is no item that is deleted on leaving, unlike the note editor's
        // password note.
        saveIt();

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

        getMenuInflater().inflate(R.menu.menu_make_todo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home: {

                onBackPressed();
                break;
            }
            case R.id.action_color: {

                // The receiver must be registered before the picker is shown so the chosen colour
                // is not missed.
                registerReceiver(colorReceiver, new IntentFilter("com.lanvavia.a_man.keeper.COLOR"));
                new MyUtils(this).promtPickColor();
                break;
            }
            case R.id.action_reminder: {

                pickReminder();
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

                new TimePickerDialog(MakeTodo.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day, hour, minute, 0);
                        // Seconds and milliseconds are zeroed so the reminder falls on the whole
                        // minute.
                        cal.set(Calendar.MILLISECOND, 0);

                        // A time equal to or before the current millisecond is refused.
                        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {

                            Toast.makeText(MakeTodo.this, "This time has already passed!", Toast.LENGTH_LONG).show();
                        } else {

                            // The low 32 bits of the current millis give each reminder its own
                            // request code, so an earlier PendingIntent is not replaced.
                            int requestCode = (int) System.currentTimeMillis();
                            // For example, trigger 5000 and code 42 are stored as "5000,42", but
                            // only once saveIt runs.
                            alarm = cal.getTimeInMillis() + "," + requestCode;
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(MakeTodo.this, requestCode,
                                    new Intent(MakeTodo.this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            ((AlarmManager) getSystemService(ALARM_SERVICE))
                                    .setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                        }
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(MakeTodo.this)).show();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The items with text are stored in their order, and their texts one a line as the content.
     * A new list is stored unless it is empty; an edited one keeps its superUuid, owner, shared
     * and secure flags and date, and takes mod + 1.
     */
    private void saveIt() {

        String title = todo_title_edit.getText().toString().trim();
        String content = "";
        // Items "milk", "" and "eggs" give the content "milk\neggs": the empty item is skipped,
        // and trim removes the last newline. Checked states are not part of the content.
        for (TodoHolder todoHolder : list) {

            if (!todoHolder.getContent().isEmpty()) {

                content = content + todoHolder.getContent() + "\n";
            }
        }
        content = content.trim();

        // A new list whose title and items are all empty is not stored; a single blank first item
        // counts as empty.
        if (NoteTodoRecording.isNew && title.isEmpty() && content.isEmpty()) {

            return;
        }

        rTodoDb.beginTransaction();
        // The stored list is rebuilt on every save and then replaces the record's list through
        // setListForTodo.
        RealmList<TodoHolder> listForTodo = new RealmList<>();
        for (TodoHolder todoHolder : list) {

            if (!todoHolder.getContent().isEmpty()) {

                // copyToRealm needs an open transaction, which is why this loop runs after
                // beginTransaction. It stores each kept item as a new object.
                listForTodo.add(rTodoDb.copyToRealm(todoHolder));
            }
        }
        NoteTodoRecording toBeSaved;
        if (NoteTodoRecording.isNew) {

            toBeSaved = rTodoDb.createObject(NoteTodoRecording.class);
            toBeSaved.setTodo(true);
            toBeSaved.setLocation("");
            toBeSaved.setOwner("");
            toBeSaved.setShared(false);
            toBeSaved.setSecure(false);
            toBeSaved.setSuperUuid(String.valueOf(UUID.randomUUID()));
            toBeSaved.setDate(System.currentTimeMillis());
            toBeSaved.setMod(0);
            // Unlike a note, the uuid is set only when the list is created; an edited list keeps
            // its stored uuid.
            toBeSaved.setUuid("todo " + System.currentTimeMillis());
        } else {

            toBeSaved = getThat;
            // mod counts saves of an existing list: 0 when it is created, 2 after two edits.
            toBeSaved.setMod(toBeSaved.getMod() + 1);
        }
        toBeSaved.setColor(color);
        toBeSaved.setAlarm(alarm);
        toBeSaved.setTitle(title);
        toBeSaved.setContent(content);
        toBeSaved.setListForTodo(listForTodo);
        rTodoDb.commitTransaction();

        // The static flags are set only after the commit, so whoever reads them finds the record
        // already stored.
        if (NoteTodoRecording.isNew) {

            NoteTodoRecording.updated = false;
            NoteTodoRecording.inserted = true;
        } else {

            NoteTodoRecording.updated = true;
            // Only edits can be shared, because a new list is created with shared set to false.
            checkAndUpdateIt(toBeSaved);
        }
    }

    /**
     * An edit of a shared todo list reaches the others through the UPDATE broadcast, 500 ms later.
     */
    private void checkAndUpdateIt(NoteTodoRecording saved) {

        if (saved.isShared()) {

            Intent intent = new Intent(this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.UPDATE");
            intent.putExtra("itemId", saved.getSuperUuid());

            // The request code comes from the current millis, so a later update does not replace a
            // pending one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            } else {

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            }
        }
    }

    private void registerColorReceiver() {

        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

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
