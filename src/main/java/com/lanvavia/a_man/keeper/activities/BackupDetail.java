/*
 * Shows the signed-in user's cloud backups as a list and lets each one be deleted or restored. A
 * Realtime Database value listener on data/<key> refills the list and the adapter on every change
 * and toggles the empty text from the list size. The listener is removed again in onDestroy. The
 * adapter calls askOneMoreTime, whose dialog leads to deleteFromCloud or restoreThis. Both of
 * these check ConnectivityReceiver first, and a restore is not run here but handed to
 * UploadDownloadService by an alarm a few seconds later.
 */
package com.lanvavia.a_man.keeper.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.adapters.MyBackupDetailAdapter;
import com.lanvavia.a_man.keeper.helpers.ConnectivityReceiver;
import com.lanvavia.a_man.keeper.helpers.UploadDownloadService;
import com.lanvavia.a_man.keeper.models.NoteTodoRecordingPojo;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the items backed up under data/<email, "." as ",">. Each can be deleted from the cloud or
 * restored on the device (through UploadDownloadService).
 */
public class BackupDetail extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private DatabaseReference backupRef;
    private StorageReference mStorageRef;
    private CoordinatorLayout cl;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private MyBackupDetailAdapter adapter;
    /**
     * The adapter is given this same list instance, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<NoteTodoRecordingPojo> dataList;
    private ValueEventListener backupListener;
    private String emailKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Backups");

        cl = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.recyclerview);
        emptyText = findViewById(R.id.empty_text);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mStorageRef = FirebaseStorage.getInstance().getReference();
        // A signed-in user is required: with none, getCurrentUser() returns null and this line
        // throws.
        emailKey = mAuth.getCurrentUser().getEmail().replace(".", ",");

        dataList = new ArrayList<>();
        adapter = new MyBackupDetailAdapter(this, dataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        backupListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change delivers the whole subtree, so the list is rebuilt from scratch
                // rather than patched.
                dataList.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Each child under the user's key is one backed-up item, mapped onto
                    // NoteTodoRecordingPojo.
                    dataList.add(data.getValue(NoteTodoRecordingPojo.class));
                }
                adapter.notifyDataSetChanged();
                if (dataList.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // The reference is kept so that onDestroy removes the listener from the same node it was
        // added to.
        backupRef = mDatabase.child("data").child(emailKey);
        backupRef.addValueEventListener(backupListener);
    }

    @Override
    protected void onDestroy() {
        // Without this, the listener would keep firing after the activity is gone and would update
        // its destroyed views.
        backupRef.removeEventListener(backupListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by MyBackupDetailAdapter. Action 1 deletes the item from the cloud, 2 restores it on
     * the device.
     */
    public void askOneMoreTime(String title, String message, final int action, final NoteTodoRecordingPojo item) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any other action value only closes the dialog.
                switch (action) {
                    case 1:
                        deleteFromCloud(item);
                        break;
                    case 2:
                        restoreThis(item);
                        break;
                }
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Removes data/<email>/<superUuid>; for a media item (a uuid that is a file path, as
     * UploadDownloadService tells them apart) also its file <email>/<superUuid>/<file name>.
     */
    private void deleteFromCloud(NoteTodoRecordingPojo item) {
        if (ConnectivityReceiver.isConnected()) {
            if (!item.getUuid().startsWith("note ") && !item.getUuid().startsWith("todo ")) {
                mStorageRef.child(emailKey).child(item.getSuperUuid())
                        .child(new File(item.getUuid()).getName()).delete();
            }
            // Setting null removes the node and its children, and the value listener then drops
            // the item from the list. Neither delete is awaited, so the Snackbar reports that the
            // request was made, not its outcome.
            mDatabase.child("data").child(emailKey).child(item.getSuperUuid()).setValue(null);
            Snackbar.make(cl, "Item deleted from the cloud", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
        }
    }

    private void restoreThis(NoteTodoRecordingPojo item) {
        if (ConnectivityReceiver.isConnected()) {
            Intent intent = new Intent(BackupDetail.this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.RESTORE_THIS");
            // Only the superUuid travels with the intent.
            intent.putExtra("superUuid", item.getSuperUuid());
            // A request code of its own, so a second restore soon after does not replace this one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(BackupDetail.this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // setExact exists from KitKat on; before that, set already fired at the exact time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep, so the
                // restore starts about three seconds after the tap.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
            }
            Snackbar.make(cl, "Item will be restored shortly", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(cl, "Internet not connected!", Snackbar.LENGTH_LONG).show();
        }
    }
}
