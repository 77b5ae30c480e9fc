/*
 * Activity that receives ACTION_SEND shares of plain text, images or audio and shows a dialog
 * where the user edits a title and content before saving. The handler for the shared type fills
 * the dialog, sets typeOfNote and shows the dialog only when there is something to save; the Save
 * button then acts on typeOfNote. Text is stored at once as a note. Image and audio streams are
 * first copied by an AsyncTask into a NoteKeeper folder on external storage, then stored as a note
 * or recording whose uuid is the copied file's path. Each successful save closes the dialog and
 * finishes the activity.
 */
package com.lanvavia.a_man.keeper.helpers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class HandleIncomingData extends AppCompatActivity {
    private Dialog dialog;
    private Realm rDialogDb;
    private EditText title;
    private EditText content;
    private SubsamplingScaleImageView image;
    /**
     * 0 nothing to save, 1 text, 2 image, 3 audio; set by the handle methods and read by saveIt,
     * createFile and onPostExecute.
     */
    private int typeOfNote = 0;
    /**
     * Stream of a shared image or audio, kept until Save passes it to importMedia.
     */
    private Uri uri;
    /**
     * directory and fileName are set by createFile on the background thread and read back in
     * onPostExecute to build the stored path, so it names the file actually written.
     */
    private File directory;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        rDialogDb = Realm.getInstance(new RealmConfiguration.Builder(getApplicationContext()).name("notes.realm").build());
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_handle_incoming_data);
        title = dialog.findViewById(R.id.dialog_incoming_title);
        content = dialog.findViewById(R.id.dialog_incoming_content);
        image = dialog.findViewById(R.id.dialog_incoming_image);
        Button save = dialog.findViewById(R.id.dialog_incoming_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIt();
            }
        });
        // Other actions, a missing type or an unlisted type leave typeOfNote at 0 and the dialog
        // unshown.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleIncomingText(intent);
            } else if (type.startsWith("image/")) {
                handleIncomingImage(intent);
            } else if (type.startsWith("audio/")) {
                handleIncomingAudio(intent);
            }
        }
    }

    /**
     * With typeOfNote 0 nothing is saved and the dialog stays.
     */
    private void saveIt() {
        switch (typeOfNote) {
            case 1: // text only
                rDialogDb.beginTransaction();
                NoteTodoRecording noteTextOnly = rDialogDb.createObject(NoteTodoRecording.class);
                noteTextOnly.setNote(true);
                noteTextOnly.setColor("#f9f9f9");
                noteTextOnly.setAlarm("0");
                noteTextOnly.setOwner("");
                noteTextOnly.setMod(0);
                noteTextOnly.setShared(false);
                noteTextOnly.setSecure(false);
                // The random superUuid is what AlarmReceiver puts into the notification's action
                // to find the item again; uuid is "note " plus the current millis.
                noteTextOnly.setSuperUuid(String.valueOf(UUID.randomUUID()));
                noteTextOnly.setTitle(title.getText().toString());
                noteTextOnly.setLocation("");
                noteTextOnly.setContent(content.getText().toString());
                noteTextOnly.setDate(System.currentTimeMillis());
                noteTextOnly.setUuid("note " + System.currentTimeMillis());
                rDialogDb.commitTransaction();
                dialog.dismiss();
                finish();
                break;
            case 2: // note with image
                // Cases 2 and 3 differ only later, in the folder, extension and flag that
                // createFile and onPostExecute pick from typeOfNote.
                importMedia(uri);
                break;
            case 3: // audio recording
                importMedia(uri);
                break;
        }

    }

    private void importMedia(Uri receivedUri) {
        // Both streams are fields of the task so onCancelled and onPostExecute can close them; any
        // failure calls cancel(false), which makes onCancelled run in place of onPostExecute.
        AsyncTask<Uri, Void, Void> fileCreator = new AsyncTask<Uri, Void, Void>() {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            @Override
            protected Void doInBackground(Uri... uri) {
                try {
                    inputStream = getContentResolver().openInputStream(uri[0]);
                } catch (FileNotFoundException e) {
                    Log.e("inputStream", e.getMessage());
                    cancel(false);
                    return null;
                }

                try {
                    outputStream = new FileOutputStream(createFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    cancel(false);
                    return null;
                }
                // Transfer bytes from in to out
                byte[] buf = new byte[512 * 1024];
                int len;
                try {
                    while ((len = inputStream.read(buf)) != -1) {
                        try {
                            outputStream.write(buf, 0, len);
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(false);
                        }
                    }
                } catch (IOException e) {
                    cancel(false);
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Runs on the main thread instead of onPostExecute when the stream could not be opened
             * or copied: nothing is saved and the dialog stays for another try.
             */
            @Override
            protected void onCancelled() {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(HandleIncomingData.this.getApplicationContext(), "something went wrong! \n please try again!", Toast.LENGTH_SHORT).show();
            }

            // Reached only when nothing called cancel, so both streams were opened.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                rDialogDb.beginTransaction();
                NoteTodoRecording note = rDialogDb.createObject(NoteTodoRecording.class);
                // Audio becomes a recording with an .mp3 path and an image a note with a .jpg
                // path; either path repeats the one createFile wrote to.
                if (typeOfNote == 3) {
                    note.setRecording(true);
                    note.setUuid(String.valueOf(directory) + "/" + fileName + ".mp3");
                } else {
                    note.setNote(true);
                    note.setUuid(String.valueOf(directory) + "/" + fileName + ".jpg");
                }
                note.setColor("#f9f9f9");
                note.setAlarm("0");
                note.setSuperUuid(String.valueOf(UUID.randomUUID()));
                note.setMod(0);
                note.setOwner("");
                note.setShared(false);
                note.setSecure(false);
                note.setTitle(title.getText().toString());
                note.setLocation("");
                note.setContent(content.getText().toString());
                note.setDate(System.currentTimeMillis());
                rDialogDb.commitTransaction();
                dialog.dismiss();
                finish();
            }
        };
        fileCreator.execute(receivedUri);
    }

    /**
     * For an image shared at millis 5000 the file is NoteKeeper/media/photo/5000.jpg under
     * external storage; any other typeOfNote uses the audio folder and .mp3.
     */
    private File createFile() {
        if (typeOfNote == 2) {
            // The folders are made here when missing, since the FileOutputStream in importMedia
            // needs them to exist.
            directory = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/photo");
        } else {
            directory = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio");
        }
        directory.mkdirs();
        File outputFile;
        if (typeOfNote == 2) {
            outputFile = new File(String.valueOf(directory) + "/" + setFileName() + ".jpg");
        } else {
            outputFile = new File(String.valueOf(directory) + "/" + setFileName() + ".mp3");
        }
        return outputFile;
    }

    /**
     * Stores the name in fileName as a side effect so onPostExecute can rebuild the path.
     */
    private String setFileName() {
        fileName = String.valueOf(System.currentTimeMillis());
        return fileName;
    }

    /**
     * Decides whether a shared stream points inside this app's own data directory, which the
     * handlers refuse. Only file: URIs are checked, so content: and other schemes return false; a
     * file: URI with no path, or one whose path cannot be canonicalised, counts as private.
     * Canonical paths resolve ".." and links, and the separator test means that with a data dir of
     * /d/app a target of /d/app/x is private while /d/apps/x is not.
     */
    private boolean isAppPrivateFile(Uri streamUri) {
        if (!"file".equalsIgnoreCase(streamUri.getScheme())) {
            return false;
        }
        String path = streamUri.getPath();
        if (path == null) {
            return true;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Null text leaves typeOfNote at 0 and the dialog hidden.
     */
    private void handleIncomingText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            typeOfNote = 1;
            content.setText(sharedText);
            dialog.show();
        }
    }

    /**
     * Any shared text goes into the content field even when the stream is then refused; only an
     * accepted stream sets typeOfNote, shows the image preview and opens the dialog.
     */
    private void handleIncomingImage(Intent intent) {
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            content.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (uri != null && !isAppPrivateFile(uri)) {
            typeOfNote = 2;
            image.setVisibility(View.VISIBLE);
            image.setImage(ImageSource.uri(uri));
            dialog.show();
        }
    }

    /**
     * Works like handleIncomingImage without a preview; only the field hints change to describe
     * audio.
     */
    private void handleIncomingAudio(Intent intent) { // only one shared audio stream is handled per intent
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            content.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (uri != null && !isAppPrivateFile(uri)) {
            typeOfNote = 3;
            title.setHint("audio title");
            content.setHint("audio description");
            dialog.show();
        }
    }
}
