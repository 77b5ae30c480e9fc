package com.lanvavia.a_man.keeper.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.lanvavia.a_man.keeper.MainApplication;
import com.lanvavia.a_man.keeper.activities.Invitation;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.NoteTodoRecordingPojo;
import com.lanvavia.a_man.keeper.models.SharedItem;
import com.lanvavia.a_man.keeper.models.SharedItemLog;
import com.lanvavia.a_man.keeper.models.TodoHolder;
import com.lanvavia.a_man.keeper.models.User;
import com.lanvavia.a_man.keeper.models.UserName;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A new receiver instance handles each broadcast, so per-broadcast state lives in instance fields
 * set by create(). create() also registers the instance with MainApplication as its connectivity
 * listener, and onNetworkConnectionChanged uses that to pause or resume this instance's transfers.
 */
public class UploadDownloadService extends BroadcastReceiver implements ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Folder for recording files. A local mp3 path is always rebuilt as audioDir + "/" + file
     * name, both when deleting and when saving a downloaded record.
     */
    private File audioDir;
    /**
     * Folder for photo files, used the same way as audioDir for jpg paths.
     */
    private File directory;
    /**
     * Root of the Realtime Database. The code uses "data/<email key>/<superUuid>" for personal
     * backups, "shares/<email key>/data", "items" and "log" for sharing, and "users/<email key>"
     * for accounts. An email key is the address with each period replaced by a comma, because
     * database keys may not contain periods.
     */
    private DatabaseReference mDatabase;
    private StorageReference mStorageRef;
    /**
     * Scratch reference that is reassigned right before each Storage delete, upload or download.
     * The async callbacks never read it, so reusing it across items is harmless.
     */
    private StorageReference mediaRef;
    /**
     * Realm handle opened in create(). Every write below is wrapped in beginTransaction and
     * commitTransaction on this handle, and every lookup is by the superUuid field.
     */
    private Realm myRealm;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    //upload and download tasks, paused and resumed on connectivity changes
    private StorageTask<UploadTask.TaskSnapshot> upTask;
    /**
     * Like upTask, this holds only the latest transfer. A later putNewFile call in the same
     * broadcast overwrites it, so only the most recent download can be paused or resumed.
     */
    private StorageTask<FileDownloadTask.TaskSnapshot> downTask;

    //media items (mp3 / jpg) found on firebase
    private List<NoteTodoRecordingPojo> fireDataMediaNoteList;
    /**
     * fireShareMediaNoteList holds the media entries read from an owner's shares node, and
     * fireDataMediaNoteList holds those from the user's own backup. Each is recreated right before
     * the read that fills it, and uploadToColab, updateItem and backup read them to find a Storage
     * file to replace.
     */
    private List<NoteTodoRecordingPojo> fireShareMediaNoteList;
    /**
     * The owner's share log for one item, read and then written back inside colabItOut.
     */
    private SharedItemLog itemLog;


    //local reference to be updated
    private NoteTodoRecording tobeupdated;
    /**
     * The value listener attached to each shared item held locally, by item id. It is static
     * because every broadcast reaches a new receiver, and one listener per item is enough.
     */
    private static final Map<String, ValueEventListener> sharedItemListeners = new HashMap<String, ValueEventListener>();

    //will respond to intents that started it
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once here; later branches call intent.getAction() again and get the same value.
        String action = intent.getAction();
        // create() must run first, because every field used below, including mAuth and myRealm, is
        // set there. It runs even when offline, so the listener removal at the end of onReceive
        // always has a listener to remove.
        create();
        // Offline or signed out, the broadcast does nothing more than create() and the listener
        // removal, and nothing is queued to run later.
        if (ConnectivityReceiver.isConnected()) {
            if (mAuth.getCurrentUser() != null) {
                // Restores the whole personal backup under "data/<email key>".
                if (action.equals("com.lanvavia.a_man.keeper.RESTORE_ALL")) {
                    //get all data and copy to realm, only those that dont exist locally so unsaved data is not overwritten
                    mDatabase.child("data").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                                        NoteTodoRecordingPojo fireBaseNote = data.getValue(NoteTodoRecordingPojo.class);
                                        NoteTodoRecording localBaseNote = myRealm.where(NoteTodoRecording.class)
                                                .equalTo("superUuid", fireBaseNote.getSuperUuid()).findFirst();
                                        if (localBaseNote == null) {
                                            if (fireBaseNote.getUuid().startsWith("note ") || fireBaseNote.getUuid().startsWith("todo ")) {
                                                saveNote(fireBaseNote, fireBaseNote.getTodo());
                                            } else {
                                                // getName keeps only the last path segment. For
                                                // example, a remote uuid ending in "/photo/abc.jpg"
                                                // gives "abc.jpg", which is both the Storage object
                                                // name and the new local file name.
                                                File fileFire = new File(fireBaseNote.getUuid());
                                                // isNew is true, so saveNote runs after the
                                                // download. The current user's email is the Storage
                                                // key because a personal backup is stored under the
                                                // user's own key.
                                                putNewFile(fileFire.getName(), fireBaseNote, true, mAuth.getCurrentUser().getEmail());
                                            }
                                        }
                                    }
                                }

                                // A cancelled read is ignored: nothing is restored and no message
                                // is shown.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                } else if (action.equals("com.lanvavia.a_man.keeper.RESTORE_THIS")) {
                    //restore a single item if it doesnt exist locally
                    String superUuid = intent.getStringExtra("superUuid");
                    // Same restore logic as RESTORE_ALL, but it reads the single node "data/<email
                    // key>/<superUuid>".
                    mDatabase.child("data").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                            .child(superUuid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            NoteTodoRecordingPojo fireBaseNote = dataSnapshot.getValue(NoteTodoRecordingPojo.class);
                            // The item can be gone from the backup by now, and then nothing is
                            // restored.
                            if (fireBaseNote == null) {
                                return;
                            }
                            NoteTodoRecording localBaseNote = myRealm.where(NoteTodoRecording.class)
                                    .equalTo("superUuid", fireBaseNote.getSuperUuid()).findFirst();
                            if (localBaseNote == null) {
                                if (fireBaseNote.getUuid().startsWith("note ") || fireBaseNote.getUuid().startsWith("todo ")) {
                                    saveNote(fireBaseNote, fireBaseNote.getTodo());
                                } else {
                                    File fileFire = new File(fireBaseNote.getUuid());
                                    putNewFile(fileFire.getName(), fireBaseNote, true, mAuth.getCurrentUser().getEmail());
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else if (action.equals("com.lanvavia.a_man.keeper.SAVE_DELETE")) {
                    //take each shared item, check if it exists locally, then save, remove or update it
                    Bundle bundle = intent.getBundleExtra("b");
                    // The class loader must be set before unparcelling, or the bundle cannot
                    // rebuild the SharedItem objects.
                    bundle.setClassLoader(SharedItem.class.getClassLoader());
                    // The list travels in a bundle extra "b" under the key "si". A missing list
                    // leads to the toast at the end of this branch.
                    ArrayList<SharedItem> sharedItems = bundle.getParcelableArrayList("si");
                    if (sharedItems != null) {
                        for (SharedItem item : sharedItems) {
                            // Each item's action depends on two facts: whether it is held locally
                            // and whether it is still marked shared.
                            NoteTodoRecording localBaseNote = myRealm.where(NoteTodoRecording.class)
                                    .equalTo("superUuid", item.getItemId()).findFirst();
                            if (localBaseNote == null) {//not available locally
                                // Missing locally and shared means fetch a copy. Missing locally
                                // and no longer shared needs no work.
                                if (item.isShared()) {
                                    // A shared copy lives under the sharer's key, so the path is
                                    // "shares/<userFrom key>/data/<itemId>", not the current
                                    // user's data.
                                    mDatabase.child("shares")
                                            .child(item.getUserFrom().replace(".", ","))
                                            .child("data").child(item.getItemId())
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    NoteTodoRecordingPojo fireBaseNote = dataSnapshot.getValue(NoteTodoRecordingPojo.class);
                                                    if (fireBaseNote != null) {
                                                        if (fireBaseNote.getUuid().startsWith("note ") || fireBaseNote.getUuid().startsWith("todo ")) {
                                                            saveNote(fireBaseNote, fireBaseNote.getTodo());
                                                        } else {
                                                            File fileFire = new File(fireBaseNote.getUuid());
                                                            // The record's owner, not the current user, is the
                                                            // Storage key, because shared media was uploaded
                                                            // under the owner's key.
                                                            putNewFile(fileFire.getName(), fireBaseNote, true, fireBaseNote.getOwner());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                }
                            } else {//available locally
                                // Held locally but no longer shared: the recipient drops the item,
                                // while the owner keeps it and only clears the flag.
                                if (!item.isShared()) {//no longer shared
                                    // This compares raw email addresses, not the comma keys. Any
                                    // sender other than the current user means this device holds
                                    // someone else's item.
                                    if (!mAuth.getCurrentUser().getEmail().contentEquals(item.getUserFrom())) {
                                        //remove the item and its media file
                                        myRealm.beginTransaction();
                                        // Only mp3 and jpg uuids have a file to delete. The file
                                        // lives in the matching local folder under its last path
                                        // segment. File deletion is not undone if the transaction
                                        // fails.
                                        if (localBaseNote.getUuid().endsWith("mp3")) {
                                            File temp = new File(localBaseNote.getUuid());
                                            File toDelete = new File(audioDir + "/" + temp.getName());
                                            toDelete.delete();
                                        } else if (localBaseNote.getUuid().endsWith("jpg")) {
                                            File temp = new File(localBaseNote.getUuid());
                                            File toDelete = new File(directory + "/" + temp.getName());
                                            toDelete.delete();
                                        }
                                        // Removing from Realm requires the open transaction above.
                                        localBaseNote.removeFromRealm();
                                        myRealm.commitTransaction();
                                        // SAVED tells other parts of the app that local data
                                        // changed.
                                        Intent notify = new Intent("com.lanvavia.a_man.keeper.SAVED");
                                        MainApplication.getInstance().sendBroadcast(notify);
                                    } else {//user from is current user
                                        // The owner's copy keeps its data, and the flag is cleared
                                        // only when set, so no needless SAVED broadcast is sent.
                                        if (localBaseNote.isShared()) {
                                            myRealm.beginTransaction();
                                            localBaseNote.setShared(false);
                                            myRealm.commitTransaction();
                                            Intent notify = new Intent("com.lanvavia.a_man.keeper.SAVED");
                                            MainApplication.getInstance().sendBroadcast(notify);
                                        }
                                    }

                                } else {
                                    if (item.isShared()) {

                                        // This is the one read that stays attached. Every later
                                        // change to the shared node runs the callback again. A
                                        // later SAVE_DELETE broadcast that reaches this branch
                                        // replaces the item's listener rather than adding one.
                                        DatabaseReference sharedRef = mDatabase.child("shares")
                                                .child(item.getUserFrom().replace(".", ","))
                                                .child("data").child(item.getItemId());
                                        // The map is keyed by item id alone. The old listener is
                                        // detached from the reference built from this item's
                                        // current userFrom before the new one is stored.
                                        if (sharedItemListeners.containsKey(item.getItemId())) {
                                            sharedRef.removeEventListener(sharedItemListeners.get(item.getItemId()));
                                        }
                                        // addValueEventListener returns the listener it was given,
                                        // so the map stores exactly the object that a later
                                        // removeEventListener call needs.
                                        sharedItemListeners.put(item.getItemId(), sharedRef
                                                .addValueEventListener(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                                        NoteTodoRecordingPojo fireBaseNote = dataSnapshot.getValue(NoteTodoRecordingPojo.class);
                                                        // The shared node can be gone by now, and
                                                        // then there is nothing to apply.
                                                        if (fireBaseNote == null) {
                                                            return;
                                                        }
                                                        // The local record is looked up again on each
                                                        // change, because it may have been deleted since the
                                                        // listener was attached. When it is gone, the change
                                                        // is ignored.
                                                        NoteTodoRecording pulLocalBaseNote = myRealm.where(NoteTodoRecording.class)
                                                                .equalTo("superUuid", fireBaseNote.getSuperUuid()).findFirst();
                                                        // The remote owner is passed on as the Storage key
                                                        // for any media download that fetchUpdate starts.
                                                        String pulEmail = fireBaseNote.getOwner();
                                                        if (pulLocalBaseNote != null) {
                                                            fetchUpdate(fireBaseNote, pulLocalBaseNote, pulEmail);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                }));
                                    }
                                }
                            }
                        }
                    } else {
                        // Shown when the bundle carries no "si" list. No item is processed.
                        Toast.makeText(context, "something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else if (intent.getAction().equals("com.lanvavia.a_man.keeper.BACKUP_ALL")) {
                    // Backs up every item not in the recycle bin. Items marked shared are filtered
                    // out later, in backup().
                    RealmQuery<NoteTodoRecording> resultQuery = myRealm.where(NoteTodoRecording.class)
                            .equalTo("isRecycled", false);
                    // The sorted results are captured for the callback below, and backup()
                    // iterates them only after the remote read finishes.
                    final List<NoteTodoRecording> dataList = resultQuery.findAllSorted("date", Sort.DESCENDING);
                    fireDataMediaNoteList = new ArrayList<NoteTodoRecordingPojo>();
                    mDatabase.child("data").child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Only media entries are kept. backup() uses them to find a
                                    // Storage file to replace for an item whose local file name
                                    // changed.
                                    for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                                        NoteTodoRecordingPojo noteTodoRecordingPojo = firebaseData.getValue(NoteTodoRecordingPojo.class);
                                        if (noteTodoRecordingPojo.getUuid().endsWith("mp3") || noteTodoRecordingPojo.getUuid().endsWith("jpg")) {
                                            fireDataMediaNoteList.add(firebaseData.getValue(NoteTodoRecordingPojo.class));
                                        }
                                    }
                                    // backup runs inside the callback so the media list is
                                    // complete before any comparison. If the read is cancelled, no
                                    // backup happens.
                                    backup(dataList);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                } else if (intent.getAction().equals("com.lanvavia.a_man.keeper.COLAB")) {
                    // Address of the person to share with, passed on to colabItIn after the
                    // upload.
                    final String email = intent.getStringExtra("email");
                    // The item to share, found by the "itemId" extra.
                    final NoteTodoRecording toColab = myRealm.where(NoteTodoRecording.class)
                            .equalTo("superUuid", intent.getStringExtra("itemId")).findFirst();
                    //get reference of media items
                    fireShareMediaNoteList = new ArrayList<NoteTodoRecordingPojo>();
                    // An item with no owner that is not shared has never been written under
                    // "shares". With the empty media list, uploadToColab treats it as having no
                    // remote file, so there is nothing to read first.
                    if (toColab.getOwner().isEmpty() && !toColab.isShared()) {//not yet collaborated on
                        uploadToColab(toColab, email);
                    } else {
                        // Otherwise the owner's shared records are read first, so uploadToColab
                        // can delete a remote file that no longer matches.
                        mDatabase.child("shares").child(toColab.getOwner().replace(".", ",")).child
                                ("data")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                                            NoteTodoRecordingPojo noteTodoRecordingPojo = firebaseData.getValue(NoteTodoRecordingPojo.class);
                                            if (noteTodoRecordingPojo.getUuid().endsWith("mp3") || noteTodoRecordingPojo.getUuid().endsWith("jpg")) {
                                                fireShareMediaNoteList.add(firebaseData.getValue(NoteTodoRecordingPojo.class));
                                            }
                                        }
                                        uploadToColab(toColab, email);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                    }
                } else if (intent.getAction().equals("com.lanvavia.a_man.keeper.UPDATE")) {
                    // Pushes the local version of a shared item to the owner's shares node.
                    String superUuid = intent.getStringExtra("itemId");
                    final NoteTodoRecording toUpdate = myRealm.where(NoteTodoRecording.class)
                            .equalTo("superUuid", superUuid).findFirst();
                    fireShareMediaNoteList = new ArrayList<NoteTodoRecordingPojo>();
                    // The path uses the item's owner, so a recipient's edit is written to the
                    // owner's copy that every participant reads.
                    mDatabase.child("shares").child(toUpdate.getOwner().replace(".", ",")).child
                            ("data")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                                        NoteTodoRecordingPojo noteTodoRecordingPojo = firebaseData.getValue(NoteTodoRecordingPojo.class);
                                        if (noteTodoRecordingPojo.getUuid().endsWith("mp3") || noteTodoRecordingPojo.getUuid().endsWith("jpg")) {
                                            fireShareMediaNoteList.add(firebaseData.getValue(NoteTodoRecordingPojo.class));
                                        }
                                    }
                                    // updateItem runs only after the media list is filled.
                                    updateItem(toUpdate);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            }
        }
        // create() adds this listener on every broadcast, so it is removed once the broadcast is
        // handled.
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Applies a newer remote version of a shared item to its local copy; called from the lasting
     * listener. userFrom is the owner's email, used as the Storage key for downloads. A text-only
     * remote version goes straight to updateNote. A media version with the same file name as the
     * local one only updates fields. A media version with a different name, or with a text-only
     * local copy, is downloaded again with isNew false, which ends in updateNote.
     */
    private void fetchUpdate(NoteTodoRecordingPojo fireBaseNote, NoteTodoRecording localBaseNote, String userFrom) {
        // The remote item has no media, so its fields are applied first and then any local media
        // file left from the old version is removed. The local path is read before updateNote
        // rewrites it, and the file goes only when the newer remote version replaces the record.
        if (fireBaseNote.getUuid().startsWith("note ") || fireBaseNote.getUuid().startsWith("todo ")) {
            String localUuid = localBaseNote.getUuid();
            // This is the same strict test updateNote uses. For example, local mod 5 and remote
            // mod 7 gives true, so the old file is removed. Equal mods of 7 give false, so the
            // file stays and no fields change.
            boolean replaced = localBaseNote.getMod() < fireBaseNote.getMod();
            updateNote(fireBaseNote, fireBaseNote.getTodo());
            if (replaced && localUuid.endsWith("mp3")) {
                File temp = new File(localUuid);
                File toDelete = new File(audioDir + "/" + temp.getName());
                toDelete.delete();
            } else if (replaced && localUuid.endsWith("jpg")) {
                File temp = new File(localUuid);
                File toDelete = new File(directory + "/" + temp.getName());
                toDelete.delete();
            }
        } else {
            //check if item in local is same as new one, no need for updates
            File fileFire = new File(fireBaseNote.getUuid());
            // Only a local media record has a file name to compare with the remote one.
            if (localBaseNote.getUuid().endsWith("mp3") || localBaseNote.getUuid().endsWith("jpg")) {
                File fileOwn = new File(localBaseNote.getUuid());
                // Matching names mean the media is unchanged, so no download is needed and only
                // the fields are applied.
                if (fileOwn.getName().contentEquals(fileFire.getName())) {
                    updateNote(fireBaseNote, fireBaseNote.getTodo());
                    Log.e("no need", "no delete " + fireBaseNote.getTitle());
                } else {//file name not same, delete and download
                    // The old local file is deleted before the new name is downloaded, because the
                    // new download uses a different name and would otherwise leave the old file
                    // behind.
                    if (localBaseNote.getUuid().endsWith("mp3")) {
                        File temp = new File(localBaseNote.getUuid());
                        File toDelete = new File(audioDir + "/" + temp.getName());
                        toDelete.delete();
                    } else if (localBaseNote.getUuid().endsWith("jpg")) {
                        File temp = new File(localBaseNote.getUuid());
                        File toDelete = new File(directory + "/" + temp.getName());
                        toDelete.delete();
                    }
                    putNewFile(fileFire.getName(), fireBaseNote, false, userFrom);
                }
            } else {
                // The local copy is text-only but the remote one has media, so the file is fetched
                // and updateNote then rewrites the uuid to the local path.
                putNewFile(fileFire.getName(), fireBaseNote, false, userFrom);
            }
        }
    }

    /**
     * Writes a local item to "shares/<owner key>/data/<superUuid>", first reconciling the Storage
     * file with it. It reads fireShareMediaNoteList, so that list must be filled for this owner
     * before the call. Text items are written at once. A media record is written only after its
     * upload succeeds, unless the remote file already has the same name.
     */
    private void updateItem(final NoteTodoRecording toUpdate) {
        // A local "note " item has no media, so any remote file still stored for it is stale. The
        // first match is deleted, and the loop stops there.
        if (toUpdate.getUuid().startsWith("note ")) {
            //delete old media and upload new
            for (NoteTodoRecordingPojo fi : fireShareMediaNoteList) {
                if (fi.getSuperUuid().contentEquals(toUpdate.getSuperUuid())) {
                    mediaRef = mStorageRef.child(toUpdate.getOwner().replace(".", ","))
                            .child(toUpdate.getSuperUuid())
                            .child(new File(fi.getUuid()).getName());
                    mediaRef.delete();
                    break;
                }
            }
            mDatabase.child("shares")
                    .child(toUpdate.getOwner().replace(".", ",")).child("data")
                    .child(toUpdate.getSuperUuid()).setValue(toUpdate);
        } else if (toUpdate.getUuid().startsWith("todo ")) {
            mDatabase.child("shares")
                    .child(toUpdate.getOwner().replace(".", ",")).child("data")
                    .child(toUpdate.getSuperUuid()).setValue(toUpdate);
        } else {
            NoteTodoRecordingPojo fireBaseMediaNote = null;
            // There is no break here, so when several entries share the superUuid, the last one
            // wins.
            for (NoteTodoRecordingPojo fi : fireShareMediaNoteList) {
                if (fi.getSuperUuid().contentEquals(toUpdate.getSuperUuid())) {
                    fireBaseMediaNote = fi;
                }
            }
            if (fireBaseMediaNote != null) {
                File fireBase = new File(fireBaseMediaNote.getUuid());
                File noteOrRecord = new File(toUpdate.getUuid());
                // Different names mean the local file was replaced. The old remote object is
                // deleted and the new file is uploaded under its own name.
                if (!fireBase.getName().contentEquals(noteOrRecord.getName())) {
                    mediaRef = mStorageRef.child(toUpdate.getOwner().replace(".", ","))
                            .child(toUpdate.getSuperUuid())
                            .child(new File(fireBaseMediaNote.getUuid()).getName());
                    mediaRef.delete();
                    File file = new File(toUpdate.getUuid());
                    // The record is written only from the upload success callback, so when the
                    // local file is missing no record write happens on this path.
                    if (file.exists()) {
                        mediaRef = mStorageRef.child(toUpdate.getOwner().replace(".", ","))
                                .child(toUpdate.getSuperUuid())
                                .child(file.getName());
                        // Kept in upTask so a connectivity change can pause or resume the upload.
                        upTask = mediaRef.putFile(Uri.fromFile(file));
                        upTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                mDatabase.child("shares")
                                        .child(toUpdate.getOwner().replace(".", ",")).child("data")
                                        .child(toUpdate.getSuperUuid()).setValue(toUpdate);
                            }
                        });
                    }
                } else {
                    // Same file name means the Storage object is current, so only the record is
                    // rewritten.
                    mDatabase.child("shares")
                            .child(toUpdate.getOwner().replace(".", ",")).child("data")
                            .child(toUpdate.getSuperUuid()).setValue(toUpdate);
                }
            } else {
                // No media entry was found remotely, so the file is uploaded for the first time
                // when it exists on disk.
                File file = new File(toUpdate.getUuid());
                if (file.exists()) {
                    mediaRef = mStorageRef.child(toUpdate.getOwner().replace(".", ","))
                            .child(toUpdate.getSuperUuid())
                            .child(file.getName());
                    upTask = mediaRef.putFile(Uri.fromFile(file));
                    upTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            mDatabase.child("shares")
                                    .child(toUpdate.getOwner().replace(".", ",")).child("data")
                                    .child(toUpdate.getSuperUuid()).setValue(toUpdate);
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts sharing an item with an email address. It marks the item shared, fixes its owner,
     * writes it under the owner's shares node, and calls colabItIn once the write is done. Like
     * updateItem, it reads fireShareMediaNoteList to replace a stale remote file.
     */
    private void uploadToColab(final NoteTodoRecording toColab, final String email) {
        // setShared and setOwner must change the managed Realm object inside a transaction. The
        // commit comes before the owner is read for the paths below.
        myRealm.beginTransaction();
        toColab.setShared(true);
        // An item with no owner becomes the current user's, so every path below uses the current
        // user's key.
        if (toColab.getOwner().isEmpty()) {
            toColab.setOwner(mAuth.getCurrentUser().getEmail());
        }
        myRealm.commitTransaction();
        if (toColab.getUuid().startsWith("note ")) {
            //delete old media and upload new
            for (NoteTodoRecordingPojo fi : fireShareMediaNoteList) {
                if (fi.getSuperUuid().contentEquals(toColab.getSuperUuid())) {
                    mediaRef = mStorageRef.child(toColab.getOwner().replace(".", ","))
                            .child(toColab.getSuperUuid())
                            .child(new File(fi.getUuid()).getName());
                    mediaRef.delete();
                    break;
                }
            }
            mDatabase.child("shares")
                    .child(toColab.getOwner().replace(".", ",")).child("data")
                    .child(toColab.getSuperUuid()).setValue(toColab).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    colabItIn(email, toColab);
                }
            });

        } else if (toColab.getUuid().startsWith("todo ")) {
            mDatabase.child("shares")
                    .child(toColab.getOwner().replace(".", ",")).child("data")
                    .child(toColab.getSuperUuid()).setValue(toColab).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    colabItIn(email, toColab);
                }
            });
        } else {
            NoteTodoRecordingPojo fireBaseMediaNote = null;
            for (NoteTodoRecordingPojo fi : fireShareMediaNoteList) {
                if (fi.getSuperUuid().contentEquals(toColab.getSuperUuid())) {
                    fireBaseMediaNote = fi;
                }
            }
            if (fireBaseMediaNote != null) {
                File fireBase = new File(fireBaseMediaNote.getUuid());
                File noteOrRecord = new File(toColab.getUuid());
                // A changed file name means the old remote object is deleted and the new one
                // uploaded. The record is written and the recipient added only after the upload
                // succeeds.
                if (!fireBase.getName().contentEquals(noteOrRecord.getName())) {
                    mediaRef = mStorageRef.child(toColab.getOwner().replace(".", ","))
                            .child(toColab.getSuperUuid())
                            .child(new File(fireBaseMediaNote.getUuid()).getName());
                    mediaRef.delete();
                    File file = new File(toColab.getUuid());
                    if (file.exists()) {
                        mediaRef = mStorageRef.child(toColab.getOwner().replace(".", ","))
                                .child(toColab.getSuperUuid())
                                .child(file.getName());
                        upTask = mediaRef.putFile(Uri.fromFile(file));
                        upTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                mDatabase.child("shares")
                                        .child(toColab.getOwner().replace(".", ",")).child("data")
                                        .child(toColab.getSuperUuid()).setValue(toColab).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        colabItIn(email, toColab);
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(MainApplication.getInstance(), "Sharing failed, Upload interrupted!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    mDatabase.child("shares")
                            .child(toColab.getOwner().replace(".", ",")).child("data")
                            .child(toColab.getSuperUuid()).setValue(toColab).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            colabItIn(email, toColab);
                        }
                    });
                }
            } else {
                // No remote media entry exists for this item, so the file goes up for the first
                // time. This path also runs when the media list is empty because the item was
                // never shared.
                File file = new File(toColab.getUuid());
                if (file.exists()) {
                    mediaRef = mStorageRef.child(toColab.getOwner().replace(".", ","))
                            .child(toColab.getSuperUuid())
                            .child(file.getName());
                    upTask = mediaRef.putFile(Uri.fromFile(file));
                    upTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            mDatabase.child("shares")
                                    .child(toColab.getOwner().replace(".", ",")).child("data")
                                    .child(toColab.getSuperUuid()).setValue(toColab).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    colabItIn(email, toColab);
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(MainApplication.getInstance(), "Sharing failed, Upload interrupted!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Downloads the Storage object "<email key>/<superUuid>/<name>" into the photo folder when the
     * record is a note, or the audio folder when it is a recording. When the download succeeds, it
     * calls saveNote for a new item or updateNote for an existing one. The email must be the key
     * the media was uploaded under: the user's own for a backup, the owner's for a share.
     */
    private void putNewFile(String name, final NoteTodoRecordingPojo fireBaseNote, final boolean isNew, String email) {
        //download the media file to disk, then save or update the note
        File localFile = null;
        if (fireBaseNote.getNote()) {
            localFile = new File(directory + "/" + name);
            mediaRef = mStorageRef.child(email.replace(".", ","))
                    .child(fireBaseNote.getSuperUuid()).child(name);
        } else if (fireBaseNote.getRecording()) {
            localFile = new File(audioDir + "/" + name);
            mediaRef = mStorageRef.child(email.replace(".", ","))
                    .child(fireBaseNote.getSuperUuid()).child(name);
        }
        // The target always starts as a fresh empty file in its folder, made first, so a stale
        // copy with the same name is not kept. If createNewFile fails, the error is only printed.
        localFile.getParentFile().mkdirs();
        // An existing file is deleted and then created again, so a download that stops early
        // cannot leave old content mixed with the new file under the same name.
        if (!localFile.exists()) {
            try {
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            localFile.delete();
            try {
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // addOnSuccessListener returns the same download task, so downTask can pause and resume
        // it. The Realm write happens only on success. A failed download leaves an empty file on
        // disk and no record.
        downTask = mediaRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // isNew chooses creation through saveNote or the mod-compared overwrite
                        // through updateNote.
                        if (isNew) {
                            saveNote(fireBaseNote, fireBaseNote.getTodo());
                        } else {
                            updateNote(fireBaseNote, fireBaseNote.getTodo());
                        }
                    }
                });
        // This logs right after the download starts, not after it finishes.
        Log.e("downloading new", "for " + fireBaseNote.getTitle());
    }

    /**
     * Reconciles a local record with a remote version by comparing mod values. For example, local
     * 10 and remote 12 overwrites the local fields. Local 12 and remote 10 pushes the local copy
     * to the owner's shares node through updateItem. Equal values change nothing. It does not copy
     * date or superUuid.
     */
    private void updateNote(NoteTodoRecordingPojo fireBaseNote, Boolean todo) {
        // Stored in a field because the anonymous listener below needs this record after the
        // method returns.
        tobeupdated = myRealm.where(NoteTodoRecording.class)
                .equalTo("superUuid", fireBaseNote.getSuperUuid()).findFirst();
        if (tobeupdated != null) {
            if (tobeupdated.getMod() < fireBaseNote.getMod()) {
                myRealm.beginTransaction();
                tobeupdated.setNote(fireBaseNote.getNote());
                tobeupdated.setTodo(fireBaseNote.getTodo());
                tobeupdated.setRecording(fireBaseNote.getRecording());
                tobeupdated.setColor(fireBaseNote.getColor());
                // Records taken from remote always arrive with secure cleared.
                tobeupdated.setSecure(false);
                tobeupdated.setMod(fireBaseNote.getMod());
                tobeupdated.setOwner(fireBaseNote.getOwner());
                tobeupdated.setShared(fireBaseNote.getShared());
                tobeupdated.setAlarm(fireBaseNote.getAlarm());
                tobeupdated.setTitle(fireBaseNote.getTitle());
                tobeupdated.setLocation(fireBaseNote.getLocation());
                tobeupdated.setContent(fireBaseNote.getContent());
                // A media uuid from another device holds that device's path, so it is rebuilt from
                // the local folder and the file name, the same place putNewFile downloads to.
                if (!fireBaseNote.getUuid().startsWith("note ") && !fireBaseNote.getUuid().startsWith("todo ")) {
                    File file = new File(fireBaseNote.getUuid());
                    if (fireBaseNote.getNote()) {
                        tobeupdated.setUuid(directory + "/" + file.getName());
                    } else if (fireBaseNote.getRecording()) {
                        tobeupdated.setUuid(audioDir + "/" + file.getName());
                    }
                } else {
                    tobeupdated.setUuid(fireBaseNote.getUuid());
                }
                if (todo) {
                    RealmList<TodoHolder> newList = new RealmList<>();
                    for (TodoHolder tHolder : fireBaseNote.getListForTodo()) {
                        if (!tHolder.getContent().isEmpty()) {
                            newList.add(myRealm.copyToRealm(tHolder));
                        }
                    }
                    tobeupdated.setListForTodo(newList);
                }
                myRealm.commitTransaction();
                NoteTodoRecording.updated = true;
                NoteTodoRecording.inserted = true;
                Intent notify = new Intent("com.lanvavia.a_man.keeper.SAVED");
                MainApplication.getInstance().sendBroadcast(notify);
                Log.e("updated", tobeupdated.getTitle());
            } else if (tobeupdated.getMod() > fireBaseNote.getMod()) {
                fireShareMediaNoteList = new ArrayList<NoteTodoRecordingPojo>();
                // The path uses the local record's owner, the same key updateItem writes under.
                mDatabase.child("shares")
                        .child(tobeupdated.getOwner().replace(".", ","))
                        .child("data")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                                    NoteTodoRecordingPojo noteTodoRecordingPojo = firebaseData.getValue(NoteTodoRecordingPojo.class);
                                    if (noteTodoRecordingPojo.getUuid().endsWith("mp3") || noteTodoRecordingPojo.getUuid().endsWith("jpg")) {
                                        fireShareMediaNoteList.add(firebaseData.getValue(NoteTodoRecordingPojo.class));
                                    }
                                }
                                //local copy is newer, push it to the shared data
                                updateItem(tobeupdated);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        } else {
            Log.e("not updated", "got null");
        }
    }

    /**
     * Creates a local record from a remote one, but only when no record has the same superUuid.
     * The check is repeated here because a download that ends later may find the item already
     * saved by another path. Unlike updateNote, it also copies superUuid and date.
     */
    private void saveNote(NoteTodoRecordingPojo fireBaseNote, Boolean todo) {
        NoteTodoRecording test = myRealm.where(NoteTodoRecording.class)
                .equalTo("superUuid", fireBaseNote.getSuperUuid()).findFirst();
        if (test == null) {
            myRealm.beginTransaction();
            // createObject must run inside the transaction opened above. Every field is set before
            // the commit, so readers never see a half-filled record.
            NoteTodoRecording tobeadded = myRealm.createObject(NoteTodoRecording.class);
            tobeadded.setNote(fireBaseNote.getNote());
            tobeadded.setTodo(fireBaseNote.getTodo());
            tobeadded.setRecording(fireBaseNote.getRecording());
            tobeadded.setColor(fireBaseNote.getColor());
            tobeadded.setSecure(false);
            tobeadded.setMod(fireBaseNote.getMod());
            tobeadded.setOwner(fireBaseNote.getOwner());
            tobeadded.setShared(fireBaseNote.getShared());
            tobeadded.setSuperUuid(fireBaseNote.getSuperUuid());
            tobeadded.setAlarm(fireBaseNote.getAlarm());
            tobeadded.setTitle(fireBaseNote.getTitle());
            tobeadded.setLocation(fireBaseNote.getLocation());
            tobeadded.setContent(fireBaseNote.getContent());
            tobeadded.setDate(fireBaseNote.getDate());
            // Media paths are rebuilt from the local folders, the same way updateNote does it.
            if (!fireBaseNote.getUuid().startsWith("note ") && !fireBaseNote.getUuid().startsWith("todo ")) {
                File file = new File(fireBaseNote.getUuid());
                if (fireBaseNote.getNote()) {
                    tobeadded.setUuid(directory + "/" + file.getName());
                } else if (fireBaseNote.getRecording()) {
                    tobeadded.setUuid(audioDir + "/" + file.getName());
                }
            } else {
                tobeadded.setUuid(fireBaseNote.getUuid());
            }
            if (todo) {
                RealmList<TodoHolder> newList = new RealmList<>();
                for (TodoHolder tHolder : fireBaseNote.getListForTodo()) {
                    if (!tHolder.getContent().isEmpty()) {
                        newList.add(myRealm.copyToRealm(tHolder));
                    }
                }
                tobeadded.setListForTodo(newList);
            }
            myRealm.commitTransaction();
            NoteTodoRecording.updated = true;
            NoteTodoRecording.inserted = true;
            // Listeners for SAVED refresh after each new record. RESTORE_ALL therefore sends one
            // broadcast per restored item.
            Intent notify = new Intent("com.lanvavia.a_man.keeper.SAVED");
            MainApplication.getInstance().sendBroadcast(notify);
            Log.e("saved", tobeadded.getTitle());
        } else {
            Log.e("not saved", "already existed " + test.getTitle());
        }
    }

    /**
     * Checks whether the email has an account under "users". If it does, the item is added to or
     * re-enabled in the recipient's "shares/<key>/items" list, and colabItOut records the share on
     * the owner's side. If not, the item's shared flag is reverted and an invitation screen opens.
     */
    private void colabItIn(final String email, final NoteTodoRecording toColab) {//check if the user has an account
        mDatabase.child("users")
                .child(email.replace(".", ","))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing users node reads as null, which means no account.
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null) {//he has account on here so make changes
                            mDatabase.child("shares").child(email.replace(".", ",")).child
                                    ("items").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The whole list is rebuilt and written back with setValue,
                                    // replacing the stored list rather than adding a single child.
                                    ArrayList<SharedItem> items = new ArrayList<SharedItem>();
                                    boolean shared = false;
                                    boolean reShared = false;
                                    // An entry for this item is in one of three states: already
                                    // shared, so nothing changes; present but unshared, so it is
                                    // switched back on; or absent, so a new entry is appended
                                    // below.
                                    for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                                        SharedItem shareItem = firebaseData.getValue(SharedItem.class);
                                        // Null entries are skipped and dropped from the list that
                                        // is written back.
                                        if (shareItem != null) {
                                            if (shareItem.getItemId().contentEquals(toColab.getSuperUuid())) {
                                                if (shareItem.isShared()) {
                                                    shared = true;
                                                } else {
                                                    shareItem.setShared(true);
                                                    reShared = true;
                                                }
                                            }
                                            items.add(shareItem);
                                        }
                                    }
                                    if (!shared && !reShared) {
                                        SharedItem item = new SharedItem();
                                        item.setItemId(toColab.getSuperUuid());
                                        item.setUserFrom(toColab.getOwner());
                                        item.setUserTo(email);
                                        item.setShared(true);
                                        items.add(item);
                                        mDatabase.child("shares").child(email.replace(".", ","))
                                                .child("items").setValue(items);
                                        Toast.makeText(MainApplication.getInstance(), "Collaborated with " +
                                                user.getName(), Toast.LENGTH_LONG).show();
                                        // colabItOut is called in all three cases, so the owner's
                                        // list and log are brought up to date even when the
                                        // recipient already had the item.
                                        colabItOut(user.getName(), email, toColab);
                                    } else if (reShared) {
                                        mDatabase.child("shares").child(email.replace(".", ","))
                                                .child("items").setValue(items);
                                        Toast.makeText(MainApplication.getInstance(), "Collaborated with " +
                                                user.getName(), Toast.LENGTH_LONG).show();
                                        colabItOut(user.getName(), email, toColab);
                                    } else {
                                        Toast.makeText(MainApplication.getInstance(), "Already collaborated with " +
                                                user.getName(), Toast.LENGTH_LONG).show();
                                        colabItOut(user.getName(), email, toColab);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        } else {//give invitation
                            // No recipient exists, so the item is set back to not shared, undoing
                            // the flag uploadToColab set. Its copy under "shares" stays written.
                            myRealm.beginTransaction();
                            toColab.setShared(false);
                            myRealm.commitTransaction();
                            Toast.makeText(MainApplication.getInstance(), "Invite " + email + " to NoteKeeper", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(MainApplication.getInstance(), Invitation.class);
                            // The activity is started from the application context rather than
                            // from an activity, so it must run in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("message", "Install NoteKeeper buddy.\nGotta collaborate you onto something, its simple!");
                            intent.putExtra("title", "Invite friend");
                            MainApplication.getInstance().startActivity(intent);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Records the share on the owner's side with two reads that start together and run in no fixed
     * order. One updates "shares/<owner key>/items" the way colabItIn updates the recipient's
     * list. The other adds the recipient's name and email to the owner's log for the item.
     */
    private void colabItOut(final String name, final String email, final NoteTodoRecording toColab) {//record the share on the owner's side
        mDatabase.child("shares").child(toColab.getOwner().replace(".", ",")).child
                ("items").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<SharedItem> items = new ArrayList<SharedItem>();
                boolean shared = false;
                boolean reShared = false;
                for (DataSnapshot firebaseData : dataSnapshot.getChildren()) {
                    SharedItem shareItem = firebaseData.getValue(SharedItem.class);
                    if (shareItem.getItemId().contentEquals(toColab.getSuperUuid())) {
                        if (shareItem.isShared()) {
                            shared = true;
                        } else {
                            shareItem.setShared(true);
                            reShared = true;
                        }
                    }
                    items.add(shareItem);
                }
                // A new entry is appended only when none exists for this item, and a disabled
                // entry is switched back on. When the entry is already shared, nothing is written.
                if (!shared && !reShared) {
                    SharedItem item = new SharedItem();
                    item.setItemId(toColab.getSuperUuid());
                    item.setUserFrom(toColab.getOwner());
                    item.setUserTo(email);
                    item.setShared(true);
                    items.add(item);
                    mDatabase.child("shares").child(toColab.getOwner().replace(".", ","))
                            .child("items").setValue(items);
                }
                if (reShared) {
                    mDatabase.child("shares").child(toColab.getOwner().replace(".", ","))
                            .child("items").setValue(items);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The log lives at "shares/<owner key>/log/<superUuid>" and lists everyone the item was
        // shared with.
        mDatabase.child("shares").
                child(toColab.getOwner().replace(".", ",")).child("log").
                child(toColab.getSuperUuid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stored in itemLog and written back at the end of this callback, whether it was
                // created here or changed.
                itemLog = dataSnapshot.getValue(SharedItemLog.class);
                if (itemLog == null) {
                    itemLog = new SharedItemLog();
                    itemLog.setItemId(toColab.getSuperUuid());
                    itemLog.setOwner(toColab.getOwner());
                    ArrayList<UserName> sharedWith = new ArrayList<UserName>();
                    sharedWith.add(new UserName(name, email));
                    itemLog.setSharedWith(sharedWith);
                } else {
                    ArrayList<UserName> sharedWith = new ArrayList<UserName>();
                    boolean isInLog = false;
                    // A stored log may have no sharedWith list, and then a new list with just this
                    // user is made.
                    if (itemLog.getSharedWith() != null) {
                        sharedWith.addAll(itemLog.getSharedWith());
                        for (UserName user : sharedWith) {
                            // Users are matched by email only. For example, with two users logged
                            // and this email already present, the list stays at two and the stored
                            // name is not updated.
                            if (user.getEmail().contentEquals(email)) {
                                isInLog = true;
                                break;
                            }
                        }
                        if (!isInLog) {
                            sharedWith.add(new UserName(name, email));
                        }
                        itemLog.setSharedWith(sharedWith);
                    } else {
                        sharedWith.add(new UserName(name, email));
                        itemLog.setSharedWith(sharedWith);
                    }
                }
                // The whole log object is written back, even when the user was already in it.
                mDatabase.child("shares").
                        child(toColab.getOwner().replace(".", ",")).child("log").
                        child(toColab.getSuperUuid()).setValue(itemLog);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Writes each non-shared item to "data/<current user key>/<superUuid>", because shared items
     * are kept under "shares" instead. Media items are reconciled against fireDataMediaNoteList: a
     * stale Storage file is deleted and the new one uploaded, and the record is written only after
     * the upload succeeds. Each completed write calls saveInfo.
     */
    private void backup(final List<NoteTodoRecording> dataList) {
        for (NoteTodoRecording data : dataList) {//not shared items only
            if (!data.isShared()) {
                if (!data.getUuid().contentEquals("notepr")) {

                    // A "note " item has no media now, so any file still stored for it in the
                    // backup is deleted. The first match is deleted, and the loop stops there.
                    if (data.getUuid().startsWith("note ")) {
                        //delete old media and upload new
                        for (NoteTodoRecordingPojo fi : fireDataMediaNoteList) {
                            if (fi.getSuperUuid().contentEquals(data.getSuperUuid())) {
                                mediaRef = mStorageRef.child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                        .child(data.getSuperUuid())
                                        .child(new File(fi.getUuid()).getName());
                                mediaRef.delete();
                                break;
                            }
                        }
                        mDatabase.child("data")
                                .child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                .child(data.getSuperUuid()).setValue(data);
                        saveInfo();
                    } else if (data.getUuid().startsWith("todo ")) {
                        mDatabase.child("data")
                                .child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                .child(data.getSuperUuid()).setValue(data);
                        saveInfo();
                    } else {
                        NoteTodoRecordingPojo fireBaseMediaNote = null;
                        // A final copy is needed so the upload callbacks can reach the current
                        // item after the loop has moved on.
                        final NoteTodoRecording noteOrRecording = data;
                        // Unlike updateItem and uploadToColab, this loop stops at the first match.
                        for (NoteTodoRecordingPojo fi : fireDataMediaNoteList) {
                            if (fi.getSuperUuid().contentEquals(noteOrRecording.getSuperUuid())) {
                                fireBaseMediaNote = fi;
                                break;
                            }
                        }
                        if (fireBaseMediaNote != null) {
                            File fireBase = new File(fireBaseMediaNote.getUuid());
                            File noteOrRecord = new File(noteOrRecording.getUuid());
                            // A changed file name means the old object is deleted and the current
                            // file uploaded under its own name.
                            if (!fireBase.getName().contentEquals(noteOrRecord.getName())) {
                                mediaRef = mStorageRef.child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                        .child(data.getSuperUuid())
                                        .child(new File(fireBaseMediaNote.getUuid()).getName());
                                mediaRef.delete();
                                File file = new File(noteOrRecording.getUuid());
                                if (file.exists()) {
                                    mediaRef = mStorageRef.child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                            .child(noteOrRecording.getSuperUuid())
                                            .child(file.getName());
                                    // The task returned by addOnSuccessListener is the upload
                                    // itself, so upTask can still pause and resume it. Only the
                                    // last upload started in this loop is kept there.
                                    upTask = mediaRef.putFile(Uri.fromFile(file)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            mDatabase.child("data")
                                                    .child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                                    .child(noteOrRecording.getSuperUuid()).setValue(noteOrRecording);
                                            saveInfo();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // A failed upload leaves the old record in the backup.
                                            // The old Storage file has already been deleted at
                                            // this point.
                                            Toast.makeText(MainApplication.getInstance(), "Backup interrupted!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                mDatabase.child("data")
                                        .child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                        .child(noteOrRecording.getSuperUuid()).setValue(noteOrRecording);
                            }
                        } else {
                            // The item has never had media backed up, so the file is uploaded when
                            // it exists on disk. When it is missing, the item is left out of this
                            // backup.
                            File file = new File(noteOrRecording.getUuid());
                            if (file.exists()) {
                                mediaRef = mStorageRef.child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                        .child(noteOrRecording.getSuperUuid())
                                        .child(file.getName());
                                upTask = mediaRef.putFile(Uri.fromFile(file)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        mDatabase.child("data")
                                                .child(mAuth.getCurrentUser().getEmail().replace(".", ","))
                                                .child(noteOrRecording.getSuperUuid()).setValue(noteOrRecording);
                                        saveInfo();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(MainApplication.getInstance(), "Backup interrupted!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }
                }
            }
        }


    }

    /**
     * Writes a "Last backup made on" text with the current time to "users/<key>/backupSummary".
     * backup calls it once per item written, so the last write sets the stored time.
     */
    private void saveInfo() {
        mDatabase.child("users")
                .child(mAuth.getCurrentUser().getEmail().replace(".", ",")).child("backupSummary")
                .setValue("Last backup made on " + MyUtils.makeDateFromMillis(System.currentTimeMillis()));

    }

    /**
     * Sets every field for this broadcast, and must run before anything else in onReceive. Both
     * media folders sit under the external storage root. They are not created here; putNewFile
     * creates them with mkdirs when it needs one.
     */
    private void create() {
        audioDir = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio");
        directory = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/photo");
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mStorageRef = FirebaseStorage.getInstance().getReference();
        // The Realm file name must match the one the rest of the app opens, or records saved here
        // would not appear there.
        myRealm = Realm.getInstance(new RealmConfiguration.Builder(MainApplication.getInstance()).name("notes.realm").build());
        mAuth = FirebaseAuth.getInstance();
        // Added here and removed at the end of onReceive, so each broadcast starts and ends with
        // at most one listener from this receiver.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                firebaseAuth.getCurrentUser();
            }
        };
        mAuth.addAuthStateListener(mAuthListener);
        // Registers this instance so onNetworkConnectionChanged reaches the tasks it started.
        MainApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Pauses a running transfer when the connection drops and resumes a paused one when it
     * returns. Each task is null until the first upload or download, so both are checked first.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (upTask != null) {
            // Only a task still in progress can be paused. A finished or failed task is left
            // alone.
            if (!isConnected) {
                if (upTask.isInProgress()) {
                    upTask.pause();
                }
            }
            if (isConnected) {
                if (upTask.isPaused()) {
                    upTask.resume();
                }
            }
        }
        if (downTask != null) {
            if (!isConnected) {
                if (downTask.isInProgress()) {
                    downTask.pause();
                }
            }
            if (isConnected) {
                // Resuming affects only a task this receiver paused. A task that already failed
                // stays failed.
                if (downTask.isPaused()) {
                    downTask.resume();
                }
            }
        }
    }
}
