package com.lanvavia.a_man.keeper.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvavia.a_man.keeper.MainApplication;
import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.accounts.SignInActivity;
import com.lanvavia.a_man.keeper.adapters.EmailsAdapter;
import com.lanvavia.a_man.keeper.adapters.MyColabInfoRecyclerAdapter;
import com.lanvavia.a_man.keeper.adapters.MyMainRecyclerAdapter;
import com.lanvavia.a_man.keeper.helpers.ConnectivityReceiver;
import com.lanvavia.a_man.keeper.helpers.MyRecyclerAdapterTouchHelper;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.helpers.UploadDownloadService;
import com.lanvavia.a_man.keeper.models.CustomAutoCompleteTextView;
import com.lanvavia.a_man.keeper.models.Emails;
import com.lanvavia.a_man.keeper.models.LockerCredentials;
import com.lanvavia.a_man.keeper.models.MyEditText;
import com.lanvavia.a_man.keeper.models.MyRecyclerView;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.SharedItem;
import com.lanvavia.a_man.keeper.models.SharedItemLog;
import com.lanvavia.a_man.keeper.models.User;
import com.lanvavia.a_man.keeper.models.UserName;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own navigation-drawer listener, so drawer entries arrive in
 * onNavigationItemSelected and are routed from there to dialogs, other activities or list filters.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public FirebaseAuth mAuth;
    public DatabaseReference mDatabase;
    /**
     * Profile read from users/<email key>. It stays null until the first read returns, or when no
     * profile node exists, and most account actions check it before they go on.
     */
    public User user;
    /**
     * Opened in onCreate on the "notes.realm" file and closed in onDestroy; every local query and
     * write in this class goes through this one instance.
     */
    private Realm myRealm;
    private Toolbar toolbar;
    /**
     * cl anchors most snackbars. colabCl and backupRestoreCl are assigned only when their dialogs
     * open, so they are null until then.
     */
    private CoordinatorLayout cl, colabCl, backupRestoreCl;
    private DrawerLayout drawer;
    /**
     * Email field of the collaboration dialog. It is reassigned each time that dialog opens, and
     * the contacts task in setEmailsAdapter sets its adapter on whichever field is current when
     * the task finishes.
     */
    private CustomAutoCompleteTextView email;
    private MyRecyclerView recyclerView;
    /**
     * Starts null and is created once by setAdapterDataSort; later calls only swap its list. Many
     * methods cast it to MyMainRecyclerAdapter, so it must be that type.
     */
    private RecyclerView.Adapter adapter = null;
    private RecyclerView.LayoutManager lManager;
    private FabSpeedDial fabSpeedDial;
    private SharedPreferences sharedpreferences;
    /**
     * queryResult is the Realm query for the current view (all items, one type, shared items or
     * reminders), and results is its output. results is the base list that search filters and that
     * undoSelectionPrepared restores.
     */
    private RealmQuery<NoteTodoRecording> queryResult;
    private List<NoteTodoRecording> results;

    /**
     * stag true means a two-column staggered grid; down true means ascending date order. Both are
     * written to "MyPrefs" in onPause and read back in onCreate and onResume.
     */
    private boolean stag = false;
    private boolean down = false;
    /**
     * Menu from onCreateOptionsMenu. Its items at index 1 (view toggle) and index 2 (sort) get new
     * icons and titles when they are tapped.
     */
    private Menu menu;
    /**
     * Records which field of the vault setup dialog was touched last. The Done button uses it to
     * choose between the four-character PIN rule and the 6–12 character password rule.
     */
    private boolean pinMode;
    /**
     * Vault credentials held between the setup dialog and the confirmation dialog. They are
     * written by saveThisPassword and set to null after a save or when the user answers No.
     */
    private String savePassword, saveQuestion, saveAnswer;
    private ImageView cabImage;
    private TextView cabText, emptyViewText;
    /**
     * isCabMode is true while items are being selected. all holds the state that the select-all
     * image last passed on, and prepareToSelect resets it to false.
     */
    public boolean isCabMode = false;
    public boolean all = false;
    /**
     * True while the reminders list is shown with the FAB hidden. The back button and the type
     * filters use it to restore the normal view.
     */
    private boolean visitingReminders = false;
    /**
     * When true, the vault login dialog compares the input with the recovery answer instead of the
     * password.
     */
    private boolean forgotMode = false;
    /**
     * Shared items passed to UploadDownloadService. The list is rebuilt from scratch on each
     * snapshot of the user's shares node.
     */
    public ArrayList<SharedItem> sharedItems;
    /**
     * Built lazily by registerReceiverForUpdates and reused across registrations. It is set to
     * null when an unregister attempt throws, so the next registration builds a new one.
     */
    private BroadcastReceiver saveReceiver = null;
    /**
     * Created by the collaboration-info menu action and reused, with a new title, by
     * dialogToColabInfo and removeMeFromShare.
     */
    private ProgressDialog progressDialog;
    public static final String DIRECTORY_NAME_AUDIO = "NoteKeeper/media/audio";
    public static final String DIRECTORY_NAME_PHOTO = "NoteKeeper/media/photo";
    /**
     * Set by storagePermissionCheck; checkDirectory dereferences both, so storagePermissionCheck
     * must run first, including before the permission callback.
     */
    private File audioDir;
    private File directory;
    private ToggleButton backupToggle;
    /**
     * Makes sayHello greet only once per activity instance, although the profile listener can fire
     * many times.
     */
    private boolean welcomed;
    /**
     * Starts true and turns false when storage permission is missing or the audio directory cannot
     * be created. The restore button reads it when tapped.
     */
    private boolean gotDir = true;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * sharesRef and sharesListener are kept so the live listener on the user's items can be
     * detached when it is replaced or when the activity is destroyed.
     */
    private DatabaseReference sharesRef;
    private ValueEventListener sharesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Realm and preferences are set up before setUpRecyclerView, whose query needs myRealm and
        // whose layout and sort need stag and down.
        super.onCreate(savedInstanceState);

        RealmConfiguration realmConfig = new RealmConfiguration.Builder(MainApplication.getInstance()).
                name("notes.realm").
                build();
        myRealm = Realm.getInstance(realmConfig);

        sharedpreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Passed to MyRecyclerView as its empty view.
        View emptyView = findViewById(R.id.empty_view);

        cl = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.recyclerview);
        emptyViewText = findViewById(R.id.empty_text);
        cabImage = findViewById(R.id.toolbar_image);
        cabText = findViewById(R.id.toolbar_text);

        // The select-all image and the selection counter belong to selection mode, so they start
        // hidden; prepareToSelect shows them.
        cabText.setVisibility(View.GONE);
        cabImage.setVisibility(View.GONE);

        recyclerView.setEmptyView(emptyView);

        // Alternates select-all and unselect-all. The adapter receives the state before the
        // toggle: the first tap passes false and sets all to true, and the second tap passes true
        // and sets it back to false.
        cabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!all) {
                    selectAll(all);
                    all = true;
                } else {
                    selectAll(all);
                    all = false;
                }
            }
        });

        // contains() is checked so the field keeps its false default when nothing has been saved
        // yet.
        if (sharedpreferences.contains("LayoutPreference")) {
            stag = sharedpreferences.getBoolean("LayoutPreference", false);
        }
        if (sharedpreferences.contains("SortPreference")) {
            down = sharedpreferences.getBoolean("SortPreference", false);
        }

        fabSpeedDial = findViewById(R.id.fab_speed_dial);
        fabSpeedDial.setMenuListener(new SimpleMenuListenerAdapter() {


            // Runs each time the dial opens. It reapplies title and icon to each of the three
            // entries, and returning true lets the menu show.
            @Override
            public boolean onPrepareMenu(NavigationMenu navigationMenu) {
                setMenuItemTitle(navigationMenu, R.id.action_note);
                setMenuItemTitle(navigationMenu, R.id.action_todo);
                setMenuItemTitle(navigationMenu, R.id.action_record);

                return true;
            }


            // Each entry sets the static NoteTodoRecording.isNew flag before opening its editor
            // activity. Returning false comes after the editor has already been started.
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                Intent intent;
                switch (menuItem.getItemId()) {
                    case R.id.action_note:
                        intent = new Intent(getApplicationContext(), MakeNote.class);
                        NoteTodoRecording.isNew = true;
                        startActivity(intent);
                        break;
                    case R.id.action_todo:
                        intent = new Intent(getApplicationContext(), MakeTodo.class);
                        NoteTodoRecording.isNew = true;
                        startActivity(intent);
                        break;
                    case R.id.action_record:
                        intent = new Intent(getApplicationContext(), MakeAudioNote.class);
                        NoteTodoRecording.isNew = true;
                        startActivity(intent);
                        break;

                }
                return false;
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        setDrawerToggle();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Firebase calls this when it is registered and on each sign-in or sign-out. Only with a
        // signed-in user does it load the profile and register the save receiver.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    getUserInfo();
                    registerReceiverForUpdates();
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        // Runs after stag and down are read, so the first sort and layout match the saved
        // preferences.
        setUpRecyclerView();
    }

    private void getUserInfo() {
        mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ",")).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each profile change replaces user. A missing node yields null, and then neither
                // the greeting nor the share reload runs.
                user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    sayHello();
                    getUserShareList();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void sayHello() {

        if (!welcomed) {
            Snackbar.make(cl, "Hello " + user.getName(), Snackbar.LENGTH_LONG).show();
            welcomed = true;
        }

    }

    /**
     * Follows shares/<email key>/items live and feeds every snapshot to processSavesAndDeletes.
     */
    private void getUserShareList() {
        // A new list each call, so a listener detached by the next call cannot keep filling the
        // list that the new listener uses.
        sharedItems = new ArrayList<>();
        // Each profile change calls this again, so the listener it added before goes first.
        if (sharesRef != null) {
            sharesRef.removeEventListener(sharesListener);
        }
        sharesRef = mDatabase.child("shares").child(mAuth.getCurrentUser().getEmail().replace(".", ",")).child("items");
        // addValueEventListener returns the listener, which is stored so this method and onDestroy
        // can detach it later.
        sharesListener = sharesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so each snapshot rebuilds the list and entries removed on the
                // server disappear.
                sharedItems.clear();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    SharedItem item = snap.getValue(SharedItem.class);

                    // Matches a shared item to a local note through the note's superUuid field.
                    NoteTodoRecording localBaseNote = myRealm.where(NoteTodoRecording.class).equalTo("superUuid", item.getItemId()).findFirst();
                    // Drops only items that have no local copy and are no longer shared. Local
                    // items, and shared items not yet stored locally, go on to the service.
                    if (localBaseNote == null && !item.isShared()) {
                        continue;
                    } else {
                        sharedItems.add(item);
                    }

                }
                processSavesAndDeletes(sharedItems);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Schedules one broadcast to UploadDownloadService carrying the whole shared-item list under
     * bundle "b", key "si". Nothing is scheduled while offline, and the next snapshot tries again.
     */
    private void processSavesAndDeletes(ArrayList<SharedItem> sharedItems) {
        if (ConnectivityReceiver.isConnected()) {
            Intent intent = new Intent(MainActivity.this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.SAVE_DELETE");
            Bundle b = new Bundle();
            b.putParcelableArrayList("si", sharedItems);
            intent.putExtra("b", b);
            // Fixed request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
            // its extras with the newest list. Setting an alarm for that same PendingIntent
            // replaces one still pending, so rapid snapshots collapse into one run.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 77, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From KitKat on, set() may be deferred and batched, so setExact keeps the 500 ms
            // delay; older versions use set() with 1000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            }
        }
    }

    private void registerReceiverForUpdates() {
        // The auth callback can arrive while the activity is paused. Registering only while
        // visible keeps the receiver tied to the visible period, since onStop unregisters it.
        if (activityVisible) {
            if (saveReceiver == null) {
                saveReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.lanvavia.a_man.keeper.SAVED")) {
                            // The broadcast does not say which items changed, so the whole list is
                            // rebound.
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter("com.lanvavia.a_man.keeper.SAVED");
            registerReceiver(saveReceiver, filter);
            Log.e("REGISTERED", "CALLED");
        }
    }

    /**
     * Forwards the previous select-all state to the adapter; see the select-all click handler in
     * onCreate.
     */
    private void selectAll(boolean all) {
        ((MyMainRecyclerAdapter) adapter).selectAll(all);
    }

    private void setDrawerToggle() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState draws the hamburger icon to match the drawer's current open or closed state.
        toggle.syncState();
    }

    /**
     * Set true in onResume and false in onPause; registerReceiverForUpdates reads it.
     */
    private boolean activityVisible;


    @Override
    protected void onResume() {
        activityVisible = true;
        // With a profile already loaded, only the receiver needs registering. Otherwise, a
        // signed-in user without a loaded profile gets a one-time read.
        if (user != null) {
            registerReceiverForUpdates();
        } else if (mAuth.getCurrentUser() != null) {
            mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ",")).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    user = dataSnapshot.getValue(User.class);
                    if (user == null) {
                        // No profile node exists for this account, so the user is asked to
                        // complete one; action code 9 opens dialogToProfile.
                        askOneMoreTime(getString(R.string.profile_complete_heading), getString(R.string.profile_complete_message), 9);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // Rereads the preferences saved in onPause and rebuilds the layout manager and the sort,
        // which also swaps the adapter's list back to the sorted base list.
        if (sharedpreferences.contains("LayoutPreference")) {
            stag = sharedpreferences.getBoolean("LayoutPreference", false);
            setLayoutManagerType();
        }
        if (sharedpreferences.contains("SortPreference")) {
            down = sharedpreferences.getBoolean("SortPreference", false);
            setAdapterDataSort();
        }
        // Selection mode is dropped on return so the toolbar and the adapter's selection start
        // clean.
        if (isCabMode) {
            undoSelectionPrepared();
        }

        // The static NoteTodoRecording flags report what happened in another screen. When both an
        // insert and an update are flagged, one full refresh covers them, and clearing both flags
        // keeps the single-item branches below from running too.
        if (NoteTodoRecording.inserted && NoteTodoRecording.updated) {
            adapter.notifyDataSetChanged();
            NoteTodoRecording.updated = false;
            NoteTodoRecording.inserted = false;

        }
        // Only one item changed at updatedAt: rebind that row and scroll to it.
        if (NoteTodoRecording.updated) {
            adapter.notifyItemChanged(NoteTodoRecording.updatedAt);
            recyclerView.scrollToPosition(NoteTodoRecording.updatedAt);
            NoteTodoRecording.updated = false;
        } else if (NoteTodoRecording.inserted) {
            // The inserted item is taken to be the adapter's last row.
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
            NoteTodoRecording.inserted = false;
        } else if (NoteTodoRecording.recycled) {
            adapter.notifyDataSetChanged();
            NoteTodoRecording.recycled = false;
        }
        super.onResume();

    }

    private void setUpRecyclerView() {

        // Builds the base query that setAdapterDataSort sorts.
        queryResult = MyUtils.getListOfNotes(this, 1, true);

        // The adapter is created here first. The ItemTouchHelper callback below casts it, so this
        // order matters: with a null adapter the callback would get null.
        setAdapterDataSort();

        setLayoutManagerType();

        // Attaches swipe and drag handling through MyRecyclerAdapterTouchHelper, which gets both
        // the adapter and the list view.
        ItemTouchHelper.Callback callback = new MyRecyclerAdapterTouchHelper((MyMainRecyclerAdapter) adapter, recyclerView);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Sorts queryResult by "date": down true gives ascending, so the oldest comes first, and false
     * gives descending, so the newest comes first. It then either creates the adapter on first use
     * or swaps its list and does a full refresh.
     */
    private void setAdapterDataSort() {
        if (down) {
            results = queryResult.findAllSorted("date", Sort.ASCENDING);
        } else {
            results = queryResult.findAllSorted("date", Sort.DESCENDING);
        }
        if (adapter == null) {
            adapter = new MyMainRecyclerAdapter(this, cl, results);
            recyclerView.setAdapter(adapter);
        } else {
            ((MyMainRecyclerAdapter) adapter).updateList(results);
            adapter.notifyDataSetChanged();
        }


    }


    /**
     * Builds a new layout manager on each call because a RecyclerView takes its own instance; the
     * staggered grid has two vertical columns.
     */
    private void setLayoutManagerType() {
        if (stag) {
            lManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(lManager);
        } else {
            lManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(lManager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        this.menu = menu;

        // Index 1 is the layout toggle and index 2 the sort item, the same indexes that
        // onOptionsItemSelected relabels. The icon shows the mode a tap will switch to.
        if (stag) {
            menu.getItem(1).setIcon(R.drawable.ic_list_view);
            menu.getItem(1).setTitle("Show listed");
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_stag_view);
            menu.getItem(1).setTitle("Show staggered");
        }
        if (down) {
            menu.getItem(2).setIcon(R.drawable.ic_sort_up);
            menu.getItem(2).setTitle("Recent up");
        } else {
            menu.getItem(2).setIcon(R.drawable.ic_sort_down);
            menu.getItem(2).setTitle("Recent down");
        }


        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters from results, not from the adapter's current list, so deleting
                // characters widens the match again.
                List<NoteTodoRecording> filteredModelList = filter(results, query);
                ((MyMainRecyclerAdapter) adapter).updateList(filteredModelList);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                List<NoteTodoRecording> filteredModelList = filter(results, newText);
                ((MyMainRecyclerAdapter) adapter).updateList(filteredModelList);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        // The sort item's view may not exist until the toolbar lays out the new menu. Posting
        // delays the lookup, and the null check covers a view that is still missing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.action_sort);
                if (v != null) {
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Long press opens the type filter dialog; a short press on the same
                            // item flips the order in onOptionsItemSelected.
                            dialogToSort();
                            return true;
                        }
                    });
                }
            }
        });

        return true;
    }

    /**
     * Dialog of type filters. Each choice leaves selection mode, sets the title, rebuilds
     * queryResult and swaps the adapter list, and it also leaves reminder mode if that was
     * showing.
     */
    private void dialogToSort() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_show_only);

        final LinearLayout note = dialog.findViewById(R.id.only_note);
        LinearLayout todo = dialog.findViewById(R.id.only_todo);
        LinearLayout audio = dialog.findViewById(R.id.only_recording);
        LinearLayout colabed = dialog.findViewById(R.id.collaborated);
        LinearLayout all = dialog.findViewById(R.id.only_all);

        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("Notes");
                // Each type filter adds one equalTo condition to a new query and uses findAll, so
                // these views are not sorted by date.
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                results = queryResult.equalTo("isNote", true).findAll();
                ((MyMainRecyclerAdapter) adapter).updateList(results);
                adapter.notifyDataSetChanged();
                // A filter chosen from the reminder view restores the FAB and the empty text
                // through setFabAndEmptyViewText.
                if (visitingReminders) {
                    setFabAndEmptyViewText();
                }
                dialog.dismiss();
            }


        });
        todo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("Todo's");
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                results = queryResult.equalTo("isTodo", true).findAll();
                ((MyMainRecyclerAdapter) adapter).updateList(results);
                adapter.notifyDataSetChanged();
                if (visitingReminders) {
                    setFabAndEmptyViewText();
                }
                dialog.dismiss();
            }
        });
        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("Voice notes");
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                results = queryResult.equalTo("isRecording", true).findAll();
                ((MyMainRecyclerAdapter) adapter).updateList(results);
                adapter.notifyDataSetChanged();
                if (visitingReminders) {
                    setFabAndEmptyViewText();
                }
                dialog.dismiss();
            }
        });
        colabed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("Collaborated");
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                results = queryResult.equalTo("isShared", true).findAll();
                ((MyMainRecyclerAdapter) adapter).updateList(results);
                adapter.notifyDataSetChanged();
                if (visitingReminders) {
                    setFabAndEmptyViewText();
                }
                dialog.dismiss();
            }
        });
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("NoteKeeper");
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                // "All" uses setAdapterDataSort instead, so the saved date order applies.
                setAdapterDataSort();
                if (visitingReminders) {
                    setFabAndEmptyViewText();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Switches between the two layout managers and relabels the toggle to show the other
            // mode. The new value reaches the preferences in onPause.
            case R.id.action_toggle_view:
                if (!stag) {
                    lManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(lManager);
                    menu.getItem(1).setIcon(R.drawable.ic_list_view);
                    menu.getItem(1).setTitle("Show listed");
                    stag = true;
                } else {
                    lManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(lManager);
                    menu.getItem(1).setIcon(R.drawable.ic_stag_view);
                    menu.getItem(1).setTitle("Show staggered");
                    stag = false;
                }
                return true;
            case R.id.action_sort:
                // The hint snackbar about long press runs first; the order flip happens on every
                // tap regardless.
                showExtraOptions();
                if (down) {
                    down = false;
                    setAdapterDataSort();
                    menu.getItem(2).setIcon(R.drawable.ic_sort_down);
                    menu.getItem(2).setTitle("Recent down");
                } else {
                    down = true;
                    setAdapterDataSort();
                    menu.getItem(2).setIcon(R.drawable.ic_sort_up);
                    menu.getItem(2).setTitle("Recent up");
                }
                return true;
            // Collaboration needs a connection, a signed-in account, a completed profile and
            // exactly one selected item that is not the vault password note. Each failed check
            // except the selection count shows a message and leaves selection mode.
            case R.id.colab:
                if (ConnectivityReceiver.isConnected()) {

                    if (mAuth.getCurrentUser() != null) {
                        if (user != null) {
                            // With zero or several items selected, nothing happens and selection
                            // mode stays on.
                            if (((MyMainRecyclerAdapter) adapter).selectedData.size() == 1) {
                                // "notepr" is the uuid given to the note that holds the vault
                                // password (see dialogToLoginLocker), so that note is kept out of
                                // collaboration.
                                if (!((MyMainRecyclerAdapter) adapter).selectedData.get(0).getUuid().contentEquals("notepr")) {
                                    dialogToColab();
                                } else {
                                    Snackbar.make(cl, "Password to vault cant be collaborated", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        } else {

                            Snackbar.make(cl, "You should complete your profile first", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogToProfile();
                                    Toast.makeText(MainActivity.this, "Give your nice name", Toast.LENGTH_SHORT).show();
                                }
                            }).setActionTextColor(Color.YELLOW).show();
                            undoSelectionPrepared();

                        }
                    } else {
                        Snackbar.make(cl, "You are currently logged out", Snackbar.LENGTH_SHORT)
                                .setAction("Login", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(MainActivity.this, SignInActivity.class));
                                    }
                                }).setActionTextColor(Color.YELLOW).show();
                        undoSelectionPrepared();

                    }
                } else {
                    Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
                    undoSelectionPrepared();
                }
                return true;
            case R.id.colab_info:
                if (ConnectivityReceiver.isConnected()) {
                    if (mAuth.getCurrentUser() != null) {
                        if (user != null) {
                            // The progress dialog is built for every collaboration-info request
                            // but shown only when exactly one item is selected.
                            progressDialog = new ProgressDialog(this);
                            progressDialog.setTitle("Gathering info");
                            progressDialog.setMessage("just a sec");
                            progressDialog.setCancelable(true);
                            if (((MyMainRecyclerAdapter) adapter).selectedData.size() == 1) {
                                progressDialog.show();
                                // Reads, once, the log at shares/<owner key>/log/<superUuid>. The
                                // owner comes from the item, so a collaborator reads the owner's
                                // log and not their own.
                                mDatabase.child("shares").
                                        child(((MyMainRecyclerAdapter) adapter).selectedData.get(0).getOwner().replace(".", ",")).
                                        child("log").
                                        child(((MyMainRecyclerAdapter) adapter).selectedData.get(0).getSuperUuid()).
                                        addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                progressDialog.dismiss();
                                                SharedItemLog itemLog = dataSnapshot.getValue(SharedItemLog.class);
                                                // A log without a sharedWith list opens no dialog
                                                // but still leaves selection mode; a missing log
                                                // only shows a toast.
                                                if (itemLog != null) {
                                                    if (itemLog.getSharedWith() != null) {
                                                        dialogToColabInfo(itemLog);
                                                    }
                                                    undoSelectionPrepared();
                                                } else {
                                                    Toast.makeText(MainActivity.this, "No log were found!", Toast.LENGTH_SHORT).show();
                                                }

                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                progressDialog.dismiss();
                                                Toast.makeText(MainActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }

                        }
                    } else {
                        Snackbar.make(cl, "You are currently logged out", Snackbar.LENGTH_LONG).show();
                        undoSelectionPrepared();

                    }
                } else {
                    Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Sharing, like the other single-item actions, needs exactly one selected item,
                // and the vault password note is refused.
                if (((MyMainRecyclerAdapter) adapter).selectedData.size() == 1) {
                    NoteTodoRecording toBeSend = ((MyMainRecyclerAdapter) adapter).selectedData.get(0);
                    if (toBeSend.getUuid().contentEquals("notepr")) {
                        Snackbar.make(cl, "Password to vault cant be shared", Snackbar.LENGTH_LONG).show();
                    } else {
                        Intent shareIntent = new Intent();

                        if (toBeSend.isNote() && !toBeSend.getUuid().startsWith("note")) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(toBeSend.getUuid())));
                            shareIntent.setType("image/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, "Share note"));
                        } else if (toBeSend.isNote() && toBeSend.getUuid().startsWith("note")) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, "Share note"));
                        } else if (toBeSend.isTodo()) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, "Share todo list"));

                        } else if (toBeSend.isRecording()) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(toBeSend.getUuid())));
                            shareIntent.setType("audio/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, "Share audio note"));
                        }
                    }
                }
                return true;
            // Moving to the vault first needs credentials. Without them the setup dialog opens
            // instead, and the move has to be started again afterwards.
            case R.id.secure:
                //first check if vault credentials are set
                LockerCredentials credentials = myRealm.where(LockerCredentials.class).findFirst();
                if (credentials != null) {
                    askOneMoreTime("Vault!", "Are you sure you want to move selected items to the vault?", 4);
                } else {
                    dialogToSetupLocker();
                }
                return true;
            case R.id.delete:
                // Action code 1 sends the selected items to the recycle bin through the adapter
                // and then leaves selection mode.
                askOneMoreTime("Recycle!", "Are you sure you want to move selected items to recycle bin?", 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the long-press hint until the user taps "Got it" once. That tap opens the filter
     * dialog and stores "MoreOptions" as true, after which the hint no longer appears.
     */
    private void showExtraOptions() {
        if (!sharedpreferences.getBoolean("MoreOptions", false)) {
            Snackbar.make(cl, "Long press'll show more options", Snackbar.LENGTH_INDEFINITE).
                    setAction("Got it", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogToSort();
                            SharedPreferences.Editor editior = sharedpreferences.edit();
                            editior.putBoolean("MoreOptions", true);
                            editior.apply();
                        }
                    }).setActionTextColor(Color.YELLOW).show();
        }
    }

    /**
     * Shows who shares an item. The owner, found by comparing the signed-in email with the log's
     * owner, sees a list of collaborators. Anyone else sees the owner's email and a button to
     * remove their own access.
     */
    private void dialogToColabInfo(final SharedItemLog itemLog) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_colab_info);

        Button okay = dialog.findViewById(R.id.okay);
        final Button remove = dialog.findViewById(R.id.remove);
        TextView ownerName = dialog.findViewById(R.id.owner);
        final TextView message = dialog.findViewById(R.id.colab_info_message);
        RecyclerView rcv = dialog.findViewById(R.id.listUsers);

        if (mAuth.getCurrentUser().getEmail().contentEquals(itemLog.getOwner())) {
            ownerName.setText("Owned by you");
            message.setText("Collaborated users with this item");
            rcv.setVisibility(View.VISIBLE);
            MyColabInfoRecyclerAdapter adpt = new MyColabInfoRecyclerAdapter(this, itemLog);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            rcv.setLayoutManager(llm);
            rcv.setAdapter(adpt);
        } else {
            // Reuses the progress dialog created by the collaboration-info action, so this dialog
            // depends on that action having run first.
            progressDialog.setTitle("Removing access");
            remove.setVisibility(View.VISIBLE);
            ownerName.setText("Owned by " + itemLog.getOwner());
            message.setText("Currently you are collaborated with this item");
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.show();
                    UserName me = null;
                    // Finds the signed-in user's entry in the log's collaborator list; without a
                    // match, the button does nothing and the dialog stays open.
                    for (UserName u : itemLog.getSharedWith()) {
                        if (u.getEmail().contentEquals(mAuth.getCurrentUser().getEmail())) {
                            me = u;
                            break;
                        }
                    }
                    if (me != null) {
                        removeMeFromShare(me, itemLog);
                        Snackbar.make(cl, "Your access to this item will be removed", Snackbar.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            });
        }
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Revokes the signed-in user's access to one shared item through chained Realtime Database
     * calls. The progress dialog is dismissed only when the final log write completes.
     */
    private void removeMeFromShare(final UserName me, final SharedItemLog itemLog) {

        progressDialog.show();

        // With other collaborators left, only this user's item entry is marked unshared and they
        // are removed from the log. When this user is the last collaborator, the else branch also
        // marks the owner's item entry and the owner's data node as unshared.
        if (itemLog.getSharedWith().size() > 1) {
            mDatabase.child("shares").child(me.getEmail().replace(".", ",")).child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<SharedItem> items = new ArrayList<>();

                    for (DataSnapshot s : dataSnapshot.getChildren()) {
                        SharedItem shareItem = s.getValue(SharedItem.class);
                        // Marks only the entry for this item; every other entry is copied
                        // unchanged so the rewrite below keeps it.
                        if (shareItem.getItemId().contentEquals(itemLog.getItemId())) {
                            shareItem.setShared(false);
                        }
                        items.add(shareItem);
                    }

                    // setValue on the items node replaces the whole node with this list, which is
                    // why every entry was collected above and not just the changed one.
                    mDatabase.child("shares").child(me.getEmail().replace(".", ",")).child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // me was taken from this same sharedWith list, so remove finds that
                            // exact instance.
                            itemLog.getSharedWith().remove(me);

                            mDatabase.child("shares").child(itemLog.getOwner().replace(".", ",")).child("log").child(itemLog.getItemId()).
                                    setValue(itemLog).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


        } else {
            mDatabase.child("shares").child(me.getEmail().replace(".", ",")).child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<SharedItem> items = new ArrayList<>();
                    for (DataSnapshot s : dataSnapshot.getChildren()) {
                        SharedItem shareItem = s.getValue(SharedItem.class);
                        if (shareItem.getItemId().contentEquals(itemLog.getItemId())) {
                            shareItem.setShared(false);
                        }
                        items.add(shareItem);
                    }
                    mDatabase.child("shares").child(me.getEmail().replace(".", ",")).child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // Last collaborator: the owner's own items list gets the same rewrite,
                            // turning its shared flag off.
                            mDatabase.child("shares").child(itemLog.getOwner().replace(".", ",")).child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    ArrayList<SharedItem> items = new ArrayList<>();
                                    for (DataSnapshot s : dataSnapshot.getChildren()) {
                                        SharedItem shareItem = s.getValue(SharedItem.class);
                                        if (shareItem.getItemId().contentEquals(itemLog.getItemId())) {
                                            shareItem.setShared(false);
                                        }
                                        items.add(shareItem);
                                    }
                                    mDatabase.child("shares").child(itemLog.getOwner().replace(".", ",")).child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                            // Clears the shared flag on the owner's data node for
                                            // the item before the log is rewritten without this
                                            // user.
                                            mDatabase.child("shares").child(itemLog.getOwner().replace(".", ",")).child("data").
                                                    child(itemLog.getItemId()).child("shared").setValue(false);

                                            itemLog.getSharedWith().remove(me);

                                            mDatabase.child("shares").child(itemLog.getOwner().replace(".", ",")).child("log").child(itemLog.getItemId()).
                                                    setValue(itemLog).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Collects an email and asks UploadDownloadService to share the single selected item,
     * identified by its superUuid, with that address.
     */
    private void dialogToColab() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_colab);

        colabCl = dialog.findViewById(R.id.colab_cl);
        final Button add = dialog.findViewById(R.id.colab_add);
        Button cancel = dialog.findViewById(R.id.colab_cancel);

        email = dialog.findViewById(R.id.colab_email);
        setEmailsAdapter();
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a non-empty value matching the platform email pattern; otherwise a
                // snackbar offers to return focus to the field and the dialog stays open.
                if (!email.getText().toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {

                    if (((MyMainRecyclerAdapter) adapter).selectedData.size() == 1) {
                        Intent intent = new Intent(MainActivity.this, UploadDownloadService.class);
                        intent.setAction("com.lanvavia.a_man.keeper.COLAB");
                        intent.putExtra("itemId", ((MyMainRecyclerAdapter) adapter).selectedData.get(0).getSuperUuid());
                        intent.putExtra("email", email.getText().toString());
                        // The request code comes from the current time, so each invitation gets
                        // its own PendingIntent and does not overwrite one still waiting. For
                        // example, two invitations a second apart get different codes.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
                        }

                        // Leaves selection mode after scheduling; the dialog is closed just below
                        // whether or not scheduling happened.
                        undoSelectionPrepared();
                    } else {
                        Toast.makeText(MainActivity.this, "oops! something went wrong.\nPlease try again.", Toast.LENGTH_LONG).show();
                    }
                    dialog.cancel();
                } else {
                    Snackbar.make(colabCl, "Enter a valid email!", Snackbar.LENGTH_LONG).
                            setAction("ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    email.requestFocus();
                                }
                            }).setActionTextColor(Color.YELLOW).
                            show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                undoSelectionPrepared();
            }
        });


        dialog.show();
    }

    /**
     * Fills the email field's suggestions from the device contacts, reading them on a background
     * thread. From Marshmallow on, it first asks for READ_CONTACTS when that is not granted.
     */
    private void setEmailsAdapter() {
        AsyncTask<Void, Void, ArrayList<Emails>> task = new AsyncTask<Void, Void, ArrayList<Emails>>() {

            @Override
            protected ArrayList<Emails> doInBackground(Void... params) {
                return loadContacts();
            }

            @Override
            protected void onPostExecute(final ArrayList<Emails> emails) {
                super.onPostExecute(emails);
                // onPostExecute runs on the UI thread, so setting the adapter on the field is
                // allowed here.
                EmailsAdapter eAdapter = new EmailsAdapter(MainActivity.this, R.layout.activity_main, emails);
                email.setAdapter(eAdapter);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The answer comes back in onRequestPermissionsResult with code 55, which calls
                // setEmailsAdapter again when access is granted.
                askContactsPermission();
            } else {
                task.execute();
            }
        } else {
            task.execute();
        }
    }

    private void askContactsPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 55);
    }

    /**
     * Runs inside doInBackground. It builds one Emails entry per email row, so a contact with two
     * addresses appears twice, and it returns an empty list when the query gives no cursor.
     */
    private ArrayList<Emails> loadContacts() {
        ArrayList<Emails> emailList = new ArrayList<>();

        String PROJECTION[] = {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA};

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                null, null, null);
        if (cursor != null) {
            try {
                int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                while (cursor.moveToNext()) {

                    String name = cursor.getString(displayNameIndex);

                    String email = cursor.getString(emailIndex);

                    Emails emails = new Emails(email, name);

                    emailList.add(emails);
                }
            } finally {
                // finally closes the cursor even if reading a row throws.
                cursor.close();
            }
        }

        return emailList;
    }

    /**
     * Case-insensitive substring match on title or content; null fields are skipped and an empty
     * query returns a copy of the full list. For example, "Milk" becomes "milk" and matches a note
     * titled "Buy MILK".
     */
    private List<NoteTodoRecording> filter(List<NoteTodoRecording> results, String newText) {
        newText = newText.toLowerCase();

        final List<NoteTodoRecording> filteredModelList = new ArrayList<>();
        if (newText.length() == 0) {
            filteredModelList.addAll(results);
        } else {
            for (NoteTodoRecording model : results) {
                if ((model.getTitle() != null && model.getTitle().toLowerCase().contains(newText)) ||
                        ((model.getContent() != null && model.getContent().toLowerCase().contains(newText)))) {
                    filteredModelList.add(model);
                }
            }
        }
        return filteredModelList;
    }

    /**
     * Back leaves one mode at a time: reminder view first, then an open drawer, then selection
     * mode. Only then does it unregister the receiver, start an auto backup when the profile has
     * it enabled, and let the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (visitingReminders) {
            exitReminderMode();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isCabMode) {
            undoSelectionPrepared();
        } else {
            tryToUnregister();
            if (user != null && user.getAutoBackup()) {
                autoBackupIntent();
            }
            super.onBackPressed();
        }
    }

    /**
     * Same broadcast as backupAll with the same request code 99, so a manual backup still pending
     * is replaced by this one, which fires after one second.
     */
    private void autoBackupIntent() {
        if (ConnectivityReceiver.isConnected()) {
            Intent intent = new Intent(MainActivity.this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.BACKUP_ALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            }
        }
    }

    /**
     * Returns to the full sorted list and restores the FAB and the empty-view text.
     */
    private void exitReminderMode() {
        getSupportActionBar().setTitle("NoteKeeper");
        queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
        setAdapterDataSort();
        setFabAndEmptyViewText();
        visitingReminders = false;
    }

    /**
     * Clears visitingReminders too, so callers outside exitReminderMode also leave reminder mode.
     */
    private void setFabAndEmptyViewText() {
        fabSpeedDial.setVisibility(View.VISIBLE);
        emptyViewText.setText("Nothing to show, start adding!");
        visitingReminders = false;
    }

    @Override
    protected void onPause() {
        // Cleared first so a profile callback arriving while paused does not register the
        // receiver.
        activityVisible = false;
        // Saves the layout and sort choices made through the menu; onCreate and onResume read them
        // back.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("LayoutPreference", stag);
        editor.putBoolean("SortPreference", down);
        editor.apply();
        super.onPause();
    }


    @Override
    protected void onStop() {
        // Pairs with the registration done while visible; tryToUnregister tolerates a receiver
        // that was never registered.
        tryToUnregister();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaches the auth and shares listeners before Realm closes, since the shares callback
        // queries myRealm.
        mAuth.removeAuthStateListener(mAuthListener);
        if (sharesRef != null) {
            sharesRef.removeEventListener(sharesListener);
        }
        myRealm.close();
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which happens after onBackPressed and onStop both run. The catch also drops the receiver so
     * a new one is built next time.
     */
    private void tryToUnregister() {
        try {
            unregisterReceiver(saveReceiver);
            Log.e("UN REGISTERED", "CALLED");
        } catch (IllegalArgumentException e) {
            saveReceiver = null;
        }
    }

    /**
     * Reapplies the item's existing title and sets a fixed icon per action.
     */
    private void setMenuItemTitle(NavigationMenu menu, int menuItemId) {
        final MenuItem menuItem = menu.findItem(menuItemId);
        menuItem.setTitle(menuItem.getTitle());
        if (menuItemId == R.id.action_note) {
            menuItem.setIcon(R.drawable.ic_note_add_black_48px);
        } else if (menuItemId == R.id.action_todo) {
            menuItem.setIcon(R.drawable.ic_list_add_black_48px);
        } else if (menuItemId == R.id.action_record) {
            menuItem.setIcon(R.drawable.ic_record_voice_over_add_black_48px);
        }
    }

    // NavigationView Item selected listener
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        drawer.closeDrawer(GravityCompat.START);

        switch (item.getItemId()) {

            case R.id.recycle_bin:
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                getSupportActionBar().setTitle("NoteKeeper");
                startActivity(new Intent(getApplicationContext(), RecycleBin.class));
                break;
            case R.id.manage_reminder:
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                // Reminders are the notes whose alarm field is not the string "0"; the vault
                // password note created in this class, for example, gets "0" and is left out. The
                // FAB is hidden and the empty text changed until the view is left.
                queryResult = MyUtils.getListOfNotes(MainActivity.this, 1, false);
                results = queryResult.notEqualTo("alarm", "0").findAll();
                ((MyMainRecyclerAdapter) adapter).updateList(results);
                adapter.notifyDataSetChanged();
                getSupportActionBar().setTitle("All reminders");
                fabSpeedDial.setVisibility(View.GONE);
                emptyViewText.setText("No reminders Scheduled yet!");
                visitingReminders = true;
                break;
            case R.id.vault: {
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                // first check if vault credentials are set
                LockerCredentials credentials = myRealm.where(LockerCredentials.class).findFirst();
                // Without stored credentials the vault starts with setup; otherwise the login
                // dialog opens.
                if (credentials == null) {
                    dialogToSetupLocker();
                } else {
                    dialogToLoginLocker();
                }
                break;
            }
            case R.id.profile:
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                // The profile dialog needs a connection; signed-out users are sent to
                // SignInActivity instead.
                if (ConnectivityReceiver.isConnected()) {
                    if (mAuth.getCurrentUser() != null) {
                        dialogToProfile();
                    } else {
                        startActivity(new Intent(this, SignInActivity.class));
                    }
                } else {
                    Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.back_restore:
                if (isCabMode) {
                    undoSelectionPrepared();
                }
                if (ConnectivityReceiver.isConnected()) {
                    if (mAuth.getCurrentUser() != null) {
                        // The storage check runs before the dialog opens, so by the time restore
                        // is tapped, gotDir reflects the directories or the permission answer.
                        if (user != null) {
                            storagePermissionCheck();
                            dialogToBackupRestore();
                        } else {
                            if (mAuth.getCurrentUser() != null) {
                                Snackbar.make(cl, "You should complete your profile first", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogToProfile();
                                        Toast.makeText(MainActivity.this, "Give your nice name", Toast.LENGTH_SHORT).show();
                                    }
                                }).setActionTextColor(Color.YELLOW).show();
                            }
                        }
                    } else {
                        startActivity(new Intent(this, SignInActivity.class));
                    }
                } else {
                    Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
                }

                break;
            case R.id.invite:
                Toast.makeText(this, R.string.invite, Toast.LENGTH_SHORT).show();
                // Invitation gets the message text and the screen title as extras.
                Intent intent = new Intent(this, Invitation.class);
                intent.putExtra("message", "Install NoteKeeper buddy.\nIts simple and awesome!");
                intent.putExtra("title", "Invite friends");
                startActivity(intent);
                break;
            case R.id.about:
                dialogToAbout();
                break;
        }
        return true;
    }

    /**
     * Defines the audio and photo folders under external storage. Folder creation happens now if
     * write permission is held; otherwise the permission request starts and gotDir stays false
     * until the answer arrives.
     */
    private void storagePermissionCheck() {
        audioDir = new File(Environment.getExternalStorageDirectory(), MainActivity.DIRECTORY_NAME_AUDIO);
        directory = new File(Environment.getExternalStorageDirectory(), MainActivity.DIRECTORY_NAME_PHOTO);
        if (isStoragePermissionGranted()) {
            checkDirectory();
        } else {
            gotDir = false;
        }
    }

    /**
     * Creates both folders if they are missing. Only the audio folder decides gotDir; a failed
     * photo folder only shows a toast.
     */
    private void checkDirectory() {
        if (!audioDir.exists()) {
            if (!audioDir.mkdirs()) {
                Toast.makeText(this, "Unable to fetch storage directory", Toast.LENGTH_LONG).show();
                gotDir = false;
            } else {
                gotDir = true;
            }
        } else {
            gotDir = true;
        }
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Toast.makeText(this, "Unable to fetch storage directory", Toast.LENGTH_LONG).show();
            }
        }

        // A ".nomedia" file tells the platform media scanner to skip the folder, keeping these
        // files out of gallery and music apps; a failure to create it is only logged.
        File mediaStoreCheckerFile = new File(audioDir + "/.nomedia");
        if (!mediaStoreCheckerFile.exists()) {
            try {
                mediaStoreCheckerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mediaStoreCheckerFile = new File(directory + "/.nomedia");
        if (!mediaStoreCheckerFile.exists()) {
            try {
                mediaStoreCheckerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when write access is already held, including below Marshmallow, where install
     * grants it. Otherwise it starts the request with code 77 and returns false.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 77);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        // Code 77 is the storage request; on grant, the folders are created now, using the paths
        // storagePermissionCheck set.
        if ((requestCode == 77) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            checkDirectory();
        } else if ((requestCode == 77) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
            gotDir = false;
            if (backupRestoreCl != null) {
                Snackbar.make(backupRestoreCl, R.string.storage_access_need, Snackbar.LENGTH_INDEFINITE).
                        setActionTextColor(Color.YELLOW).setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isStoragePermissionGranted();
                    }
                }).
                        show();
            } else {
                Snackbar.make(cl, R.string.storage_access_need, Snackbar.LENGTH_INDEFINITE).
                        setActionTextColor(Color.YELLOW).setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isStoragePermissionGranted();
                    }
                }).
                        show();
            }
        } else if ((requestCode == 55) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {

            // Code 55 is the contacts request from the collaboration dialog, so colabCl has been
            // set by then; "Ok" asks again.
            Snackbar.make(colabCl, R.string.email_access_needed, Snackbar.LENGTH_INDEFINITE).
                    setActionTextColor(Color.YELLOW).setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    askContactsPermission();
                }
            }).
                    show();
        } else if ((requestCode == 55) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Granted: loading the contact emails starts over now that the permission check
            // passes.
            setEmailsAdapter();
        }
    }

    /**
     * Edits the profile. With a loaded profile, it updates name, auto-backup and, if picked, date
     * of birth. Without one, it creates a new user node and then asks for a password.
     */
    private void dialogToProfile() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_profile_edit);

        // One-element array, because an anonymous listener can only capture effectively final
        // locals; it records whether a date was picked.
        final boolean[] dateSet = {false};
        final Calendar mCal = Calendar.getInstance();
        // Starts at epoch zero, so a new profile saved without a picked date stores "0" as its
        // date of birth.
        mCal.setTimeInMillis(0);

        CoordinatorLayout uCl = dialog.findViewById(R.id.profile_update_cl);
        TextView uEmail = dialog.findViewById(R.id.userid);
        TextView uChangePassword = dialog.findViewById(R.id.changePassword);
        final EditText uName = dialog.findViewById(R.id.username);
        final TextView uDob = dialog.findViewById(R.id.userdob);
        final ToggleButton autoBackup = dialog.findViewById(R.id.backup_toggle);
        Button uUpdate = dialog.findViewById(R.id.update_profile);
        Button uLogOut = dialog.findViewById(R.id.update_signout);
        final Button uOkay = dialog.findViewById(R.id.okay);
        uChangePassword.setPaintFlags(uChangePassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        uChangePassword.setText(R.string.change_password);
        uChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditDialog();
                dialog.dismiss();
            }
        });
        uDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                int lYear = c.get(Calendar.YEAR);
                int lMonth = c.get(Calendar.MONTH);
                int lDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        dateSet[0] = true;
                        mCal.set(year, month, dayOfMonth);
                        // DatePicker months count from zero, hence month + 1 for display: picking
                        // 5 March 2000 gives month 2 and shows "5 / 3 / 2000".
                        uDob.setText("Born on " + dayOfMonth + " / " + (month + 1) + " / " + year);
                    }
                }, lYear, lMonth, lDay);
                datePickerDialog.show();
            }
        });
        uEmail.setText(mAuth.getCurrentUser().getEmail());
        if (user != null) {
            uName.setText(user.getName());

            Calendar caldob = Calendar.getInstance();
            // The stored date of birth is a string of epoch milliseconds; an empty string leaves
            // the field's default text.
            if (!user.getDateOfBirth().isEmpty()) {
                caldob.setTimeInMillis(Long.parseLong(user.getDateOfBirth()));
                uDob.setText("Born on " + caldob.get(Calendar.DAY_OF_MONTH) + " / " + (caldob.get(Calendar.MONTH) + 1) + " / " + caldob.get(Calendar.YEAR));
            }
            autoBackup.setChecked(user.getAutoBackup());
        }

        uUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uName.getText().toString().isEmpty()) {
                    Snackbar.make(uCl, "give a name to update!", Snackbar.LENGTH_LONG).show();
                } else {
                    if (user != null) {
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().
                                setDisplayName(uName.getText().toString()).build();
                        // The name reaches the database node only after the account's display name
                        // update completes; auto-backup and date of birth are written right away.
                        mAuth.getCurrentUser().updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                        .child("name").setValue(uName.getText().toString());
                            }
                        });
                        mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                .child("autoBackup").setValue(autoBackup.isChecked());
                        // The date is written only when one was picked in this dialog, so an
                        // unchanged date is not overwritten.
                        if (dateSet[0]) {
                            mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                    .child("dateOfBirth").setValue(String.valueOf(mCal.getTimeInMillis()));
                        }
                        dialog.dismiss();
                    } else {
                        // New profile path: the account's display name is updated, and a complete
                        // User is written with the join time and an empty backup summary.
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().
                                setDisplayName(uName.getText().toString()).build();
                        mAuth.getCurrentUser().updateProfile(profileUpdates);
                        User newUser = new User();
                        newUser.setName(uName.getText().toString());
                        newUser.setDateOfBirth(String.valueOf(mCal.getTimeInMillis()));
                        newUser.setTimeJoined(String.valueOf(System.currentTimeMillis()));
                        newUser.setBackupSummary("");
                        newUser.setAutoBackup(autoBackup.isChecked());
                        mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ",")).setValue(newUser).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // After the profile write, a persistent snackbar asks for a
                                // password; its action opens passwordEditDialog and closes this
                                // dialog.
                                Snackbar.make(uCl, "As a new user, you must provide a Password to use native SignIn option as well.", Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        passwordEditDialog();
                                        dialog.dismiss();
                                    }
                                }).setActionTextColor(Color.YELLOW).show();
                            }
                        });
                    }
                }
            }
        });
        uLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action code 8 signs out after confirmation.
                askOneMoreTime("Logout?", "Logout of account\n" + mAuth.getCurrentUser().getEmail(), 8);
                dialog.dismiss();
            }
        });
        uOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void passwordEditDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_password_edit);

        CoordinatorLayout pCl = dialog.findViewById(R.id.password_update_cl);
        TextView pHeading = dialog.findViewById(R.id.changePasswordHeading);
        final EditText pPass = dialog.findViewById(R.id.new_password_one);
        final EditText pRePass = dialog.findViewById(R.id.new_password_two);
        ImageView passwordPeekOne = dialog.findViewById(R.id.userpasswordpeekone);
        ImageView passwordPeekTwo = dialog.findViewById(R.id.userpasswordpeektwo);
        Button pUpdate = dialog.findViewById(R.id.update_password);

        pHeading.setText("Change password for\n" + mAuth.getCurrentUser().getEmail());
        // Shows the password as plain text while the icon is pressed and masks it again on
        // release; returning true consumes the touch.
        passwordPeekOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pPass.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                        pPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                return true;
            }
        });
        passwordPeekTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pRePass.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                        pRePass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                return true;
            }
        });
        pUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be filled and match before updatePassword runs; any failure
                // message from the task is shown in the dialog.
                if (!pPass.getText().toString().isEmpty() && !pRePass.getText().toString().isEmpty()) {
                    if (!pPass.getText().toString().contentEquals(pRePass.getText().toString())) {
                        Snackbar.make(pCl, "password retype mismatch!", Snackbar.LENGTH_LONG).show();
                    } else {
                        mAuth.getCurrentUser().updatePassword(pPass.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Snackbar.make(pCl, "password updated!", Snackbar.LENGTH_LONG).show();
                                    dialog.dismiss();
                                } else {
                                    Snackbar.make(pCl, task.getException().getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    Snackbar.make(pCl, "no field can be left empty!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Needs a non-null user, which the drawer entry checks before calling. It shows the account,
     * the auto-backup switch and the backup summary.
     */
    private void dialogToBackupRestore() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_backup_restore);

        backupRestoreCl = dialog.findViewById(R.id.backup_restore_cl);
        TextView backupInfo = dialog.findViewById(R.id.backup_info);
        TextView name = dialog.findViewById(R.id.name);
        TextView email = dialog.findViewById(R.id.email);
        backupToggle = dialog.findViewById(R.id.backup_toggle);
        Button backup = dialog.findViewById(R.id.backup);
        Button restore = dialog.findViewById(R.id.restore);
        Button okay = dialog.findViewById(R.id.okay);

        name.setText(user.getName());
        email.setText(mAuth.getCurrentUser().getEmail());
        backupToggle.setChecked(user.getAutoBackup());
        // An empty summary means no backup exists, so restore is disabled and greyed out.
        if (user.getBackupSummary().isEmpty()) {
            backupInfo.setText(R.string.no_backups);
            restore.setEnabled(false);
            restore.setTextColor(Color.parseColor("#66000000"));
        } else {
            SpannableString spannableString = new SpannableString(user.getBackupSummary());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(MainActivity.this, BackupDetail.class));
                    dialog.dismiss();
                }
            };
            // The part of the summary from character 20 to its end becomes a link that opens
            // BackupDetail.
            spannableString.setSpan(clickableSpan, 20, user.getBackupSummary().length(), 0);
            backupInfo.setMovementMethod(LinkMovementMethod.getInstance());
            backupInfo.setText(spannableString);
            restore.setEnabled(true);
            restore.setTextColor(Color.parseColor("#5D4037"));
        }

        // Turning auto-backup off is written at once. Turning it on first asks with action code 5,
        // which writes true and sets the switch checked once the write completes.
        backupToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backupToggle.isChecked()) {
                    mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ",")).child("autoBackup").setValue(false);
                } else {
                    askOneMoreTime("Automatic backups", "Are you sure you want to enable automatic backups? Items will be backed up on application exit!", 5);
                }
            }
        });

        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action code 7 schedules the backup after confirmation.
                askOneMoreTime("Backup", "Backup data to account\n" + mAuth.getCurrentUser().getEmail(), 7);
                dialog.dismiss();
            }
        });

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore is offered only when storage folders are available (gotDir); action code
                // 6 schedules it.
                if (gotDir) {
                    askOneMoreTime("Restore", "Restore data from account\n" + mAuth.getCurrentUser().getEmail(), 6);
                } else {
                    Toast.makeText(MainActivity.this, "Unable to fetch storage directory", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    private void dialogToAbout() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);

        TextView mainAbout = dialog.findViewById(R.id.main_about);
        WebView webv = dialog.findViewById(R.id.osl);
        // Loads the bundled licenses page from the app's assets.
        webv.loadUrl("file:///android_asset/www/licenses.html");
        mainAbout.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.show();
    }


    /**
     * Vault login: with the stored credentials, either checks the password and opens Locker, or,
     * after "forgot", checks the recovery answer and writes the password into a note.
     */
    private void dialogToLoginLocker() {

        final LockerCredentials credentials = myRealm.where(LockerCredentials.class).findFirst();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_locker_login);

        CoordinatorLayout coord = dialog.findViewById(R.id.vault_cl);

        final TextView vaultMessage = dialog.findViewById(R.id.vault_message);
        Button enter = dialog.findViewById(R.id.vault_enter);
        Button forgot = dialog.findViewById(R.id.vault_forgot);
        final MyEditText cred = dialog.findViewById(R.id.vault_credential);

        // Reset on each opening, so a new dialog starts in password mode.
        forgotMode = false;

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the dialog to recovery: shows the stored question, clears the input and
                // switches to plain text so the answer is visible.
                vaultMessage.setText(credentials.getQuestion() + "?");
                cred.setText("");
                cred.setHint("enter answer here");
                cred.setInputType(InputType.TYPE_CLASS_TEXT);
                forgotMode = true;
            }
        });
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!forgotMode) {
                    // The password comparison is exact and case-sensitive; the recovery answer
                    // below is compared in lower case.
                    if (cred.getText().toString().contentEquals(credentials.getPassword())) {
                        startActivity(new Intent(getApplicationContext(), Locker.class));
                        dialog.cancel();
                    } else {
                        Snackbar.make(coord, "Password incorrect", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cred.requestFocus();
                            }
                        }).setActionTextColor(Color.YELLOW).show();
                    }
                } else {
                    //forgot answer
                    if (cred.getText().toString().toLowerCase().contentEquals(credentials.getAnswer().toLowerCase())) {
                        vaultMessage.setText("Now the password of the vault will be written to a note");
                        Snackbar.make(coord, "Note'll be deleted when read.", Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A password note is created only when none exists with uuid
                                // "notepr", so repeated recoveries do not add duplicates; the
                                // Realm transaction wraps the creation.
                                NoteTodoRecording exists = myRealm.where(NoteTodoRecording.class).equalTo("uuid", "notepr").findFirst();
                                if (exists == null) {
                                    myRealm.beginTransaction();
                                    NoteTodoRecording passwordNote = myRealm.createObject(NoteTodoRecording.class);
                                    passwordNote.setNote(true);
                                    passwordNote.setColor("#f9f9f9");
                                    passwordNote.setAlarm("0");
                                    passwordNote.setLocation("");
                                    passwordNote.setDate(System.currentTimeMillis());
                                    passwordNote.setUuid("notepr");
                                    passwordNote.setTitle("PASSWORD TO VAULT");
                                    passwordNote.setContent(credentials.getPassword());
                                    myRealm.commitTransaction();
                                    adapter.notifyDataSetChanged();
                                }
                                dialog.cancel();
                            }
                        }).setActionTextColor(Color.YELLOW).show();
                    } else {
                        Snackbar.make(coord, "Incorrect answer!", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cred.requestFocus();
                            }
                        }).setActionTextColor(Color.YELLOW).show();
                    }
                }
            }
        });
        dialog.show();

    }

    /**
     * Vault setup takes either a four-character PIN or a 6–12 character password, plus a required
     * question and answer, and passes them to a confirmation with action code 3.
     */
    public void dialogToSetupLocker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_locker_setup);

        CoordinatorLayout coord = dialog.findViewById(R.id.password_cl);

        Button done = dialog.findViewById(R.id.password_done);
        Button cancel = dialog.findViewById(R.id.password_cancel);
        final MyEditText pin = dialog.findViewById(R.id.password_pin);
        final MyEditText password = dialog.findViewById(R.id.password_password);
        final MyEditText question = dialog.findViewById(R.id.password_question);
        final MyEditText answer = dialog.findViewById(R.id.password_answer);

        // Touching one field clears the other and sets pinMode, so only the field touched last is
        // used; returning false lets the touch continue normally.
        pin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                password.setText("");
                pinMode = true;
                return false;
            }
        });
        password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pin.setText("");
                pinMode = false;
                return false;
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinMode) {
                    // PIN mode checks only length, so exactly four characters pass; "123" or
                    // "12345" get the message.
                    if (pin.getText().length() != 4) {
                        Snackbar.make(coord, "Enter proper four digit pin", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pin.requestFocus();
                            }
                        }).setActionTextColor(Color.YELLOW).show();
                    } else {
                        if (!question.getText().toString().isEmpty() && !answer.getText().toString().isEmpty()) {
                            // Values are kept in fields because the confirmation dialog writes
                            // them later; this dialog closes right after asking.
                            savePassword = pin.getText().toString();
                            saveQuestion = question.getText().toString();
                            saveAnswer = answer.getText().toString();
                            askOneMoreTime("Confirm credentials", "Are you sure you want to save '" + pin.getText().toString() +
                                    "' as your vault pin\nAnd '" + answer.getText().toString() + "' as your recovery answer?" +
                                    "\nRecovery Question and Answer are important, as they will be the only way to recover vault", 3);
                            dialog.cancel();
                        } else {
                            Snackbar.make(coord, "Kindly setup question and answer help in password recovery", Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Password length is checked inclusively: "abcdef" (6) and twelve characters
                    // pass, "abc12" (5) does not.
                    if (password.getText().length() >= 6 && password.getText().length() <= 12) {
                        if (!question.getText().toString().isEmpty() && !answer.getText().toString().isEmpty()) {
                            savePassword = password.getText().toString();
                            saveQuestion = question.getText().toString();
                            saveAnswer = answer.getText().toString();
                            askOneMoreTime("Confirm credentials", "Are you sure to save '" + password.getText().toString() +
                                    "' as your vault password\nAnd '" + answer.getText().toString() + "' as your recovery answer?" +
                                    "\nRecovery Question and Answer are important, as they will be the only way to recover vault", 3);
                            dialog.cancel();
                        } else {
                            Snackbar.make(coord, "Kindly setup question and answer help in password recovery", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(coord, "Enter password of length 6-12", Snackbar.LENGTH_LONG).setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                password.requestFocus();
                            }
                        }).setActionTextColor(Color.YELLOW).show();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Writes a new LockerCredentials object in a Realm transaction, then clears the pending
     * values. The vault checks elsewhere read the first such object.
     */
    private void saveThisPassword() {

        myRealm.beginTransaction();
        LockerCredentials credentials = myRealm.createObject(LockerCredentials.class);
        credentials.setPassword(savePassword);
        credentials.setQuestion(saveQuestion);
        credentials.setAnswer(saveAnswer);
        myRealm.commitTransaction();

        savePassword = saveAnswer = saveQuestion = null;
    }

    /**
     * Confirmation dialog whose Yes button runs the numbered action: 1 recycle, 2 restore, 3 save
     * vault credentials and 4 vault the selected items, 5 enable auto-backup, 6 restore, 7 backup,
     * 8 sign out, 9 open the profile dialog. Unknown codes only close it.
     */
    private void askOneMoreTime(String title, String message, final int action) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (action) {
                    case 1:
                        ((MyMainRecyclerAdapter) adapter).deleteAllSelected();
                        undoSelectionPrepared();
                        break;
                    case 2:
                        ((MyMainRecyclerAdapter) adapter).restoreAllSelected();
                        undoSelectionPrepared();
                        break;
                    case 3:
                        saveThisPassword();
                        break;
                    case 4:
                        ((MyMainRecyclerAdapter) adapter).moveToVaultAllSelected();
                        undoSelectionPrepared();
                        break;
                    case 5:
                        mDatabase.child("users").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                .child("autoBackup").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                backupToggle.setChecked(true);
                            }
                        });
                        break;
                    case 6:
                        restoreAll();
                        break;
                    case 7:
                        backupAll();
                        break;
                    case 8:
                        mAuth.signOut();
                        break;
                    case 9:
                        dialogToProfile();
                        break;
                }
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No discards any pending vault credentials, whatever the action code was.
                savePassword = saveQuestion = saveAnswer = null;
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Schedules a full backup broadcast three seconds out, sharing request code 99 with
     * autoBackupIntent so only the latest pending one fires.
     */
    private void backupAll() {
        if (ConnectivityReceiver.isConnected()) {
            Intent intent = new Intent(MainActivity.this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.BACKUP_ALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            }
            Snackbar.make(cl, "Data will be backed up shortly", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Schedules a full restore broadcast three seconds out with its own request code 88.
     */
    private void restoreAll() {
        if (ConnectivityReceiver.isConnected()) {
            Intent intent = new Intent(MainActivity.this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.RESTORE_ALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 88, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            }
            Snackbar.make(cl, "Data will be restored shortly", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Leaves selection mode: puts the base list back (undoing any search filter), clears the
     * selection and calls invalidateOptionsMenu so the normal menu replaces the selection menu.
     */
    public void undoSelectionPrepared() {
        ((MyMainRecyclerAdapter) adapter).updateList(results);
        ((MyMainRecyclerAdapter) adapter).clearSelectionList();
        invalidateOptionsMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("NoteKeeper");
        cabText.setVisibility(View.GONE);
        cabImage.setVisibility(View.GONE);
        isCabMode = false;
    }

    /**
     * Enters selection mode by replacing the toolbar menu with menu_main_cab, resetting the
     * select-all state so the first tap selects everything, and showing the counter.
     */
    public void prepareToSelect() {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_main_cab);
        all = false;
        getSupportActionBar().setTitle("");
        cabText.setText("0 selected");
        cabText.setVisibility(View.VISIBLE);
        cabImage.setVisibility(View.VISIBLE);
        isCabMode = true;
    }

    /**
     * Updates the counter and which of the five selection-menu items are visible, by index: none
     * for zero, all but index 1 for several. For exactly one, index 1 shows only if that item is
     * shared.
     */
    public void updateText(int size) {
        cabText.setText(size + " selected");
        if (size == 0) {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
            toolbar.getMenu().getItem(2).setVisible(false);
            toolbar.getMenu().getItem(3).setVisible(false);
            toolbar.getMenu().getItem(4).setVisible(false);

        } else if (size == 1) {
            toolbar.getMenu().getItem(0).setVisible(true);
            toolbar.getMenu().getItem(2).setVisible(true);
            toolbar.getMenu().getItem(3).setVisible(true);
            toolbar.getMenu().getItem(4).setVisible(true);
            if (((MyMainRecyclerAdapter) adapter).selectedData.get(0).isShared()) {
                toolbar.getMenu().getItem(1).setVisible(true);
            } else {
                toolbar.getMenu().getItem(1).setVisible(false);
            }

        } else {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
            toolbar.getMenu().getItem(2).setVisible(false);
            toolbar.getMenu().getItem(3).setVisible(true);
            toolbar.getMenu().getItem(4).setVisible(true);
        }

    }


}
