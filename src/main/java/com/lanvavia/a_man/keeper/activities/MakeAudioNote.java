/*
 * Records a new audio note to external storage or plays back an existing one, and keeps its title,
 * content and colour in a Realm row whose uuid field holds the audio file's path. The static
 * NoteTodoRecording.isNew flag picks the mode in onCreate: a new note shows the record button,
 * while an existing one loads its row, hides the button and sets up playback. Recording runs
 * through a MediaRecorder with a one-second timer, and stopping it writes the row. Playback is
 * handed to AudioBackgroundService through mode-coded intents, while a 10 ms handler loop moves
 * the seek bar and timer from wall-clock time. Leaving by back or up saves edits first, and back
 * may schedule a sync for shared notes.
 */
package com.lanvavia.a_man.keeper.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.helpers.AudioBackgroundService;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.helpers.UploadDownloadService;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class MakeAudioNote extends AppCompatActivity {

    /**
     * Non-null only between a successful start and releaseRecorder or releaseFailedRecorder;
     * releaseRecorder relies on this to do nothing when no recording is running.
     */
    private MediaRecorder recorder = null;
    /**
     * The playback progress loop reposts whatever this field holds, so assigning a new callback
     * redirects the running loop to it.
     */
    private UpdateTimeCallback updateTimeCallback = null;

    private EditText record_title_edit, record_content_edit;
    private TextView timerText;
    private SeekBar recordSeeker;
    private Button record_start_stop;
    private CoordinatorLayout cl;

    private SimpleDateFormat df;
    private File audioDir;
    private Intent intentOldNewChecker;
    private BroadcastReceiver colorReceiver;

    /**
     * PathString is the audio file path, which is also the row's uuid; recording_file_name is set
     * by getRecordingFileName and cleared once a row is inserted, so the same file is not added
     * twice.
     */
    private String recording_file_name, color, PathString, passedUuid, passedSuperUuid;
    private Menu menu;
    private Toolbar toolbar;

    /**
     * Row loaded in onCreate for an existing note; initPlayerMode reads its title, content, super
     * uuid and secure flag.
     */
    private NoteTodoRecording getThat;

    private Handler handler;

    /**
     * Wall-clock start of the current playback stretch; the shown position is now minus begin plus
     * the callback's seek offset.
     */
    private long begin = 0;
    private MusicReceiver musicReceiver;
    private MediaMetadataRetriever metaRetriever = null;
    /**
     * Seek target in milliseconds, worked out from the 0 to 100 bar position while the user drags
     * and sent to the service when the drag ends.
     */
    private static int seekBarProgress;
    /**
     * Set when playback ended or a recording was just stopped, so the next play press starts the
     * file from its beginning.
     */
    private boolean startFromStart = false;
    private Realm rRecordDb;
    /**
     * doTitleAndContent is true after a new row was inserted with empty title and content, so
     * leaving the screen writes the text typed afterwards into that row.
     */
    private boolean passedSecure = false, doTitleAndContent = false;
    private IntentFilter filter;
    /**
     * Time the user paused playback, used on resume to push begin forward by the paused span.
     */
    private long pauseTimeMills;
    /**
     * Start of the current recording, read by the one-second timer.
     */
    private long startTime;
    /**
     * gotDir and gotMic gate record(); both start true and are cleared when the directory can't be
     * made or a permission is refused or still pending.
     */
    private boolean isRecording = false, gotDir = true, gotMic = true;
    /**
     * Set once a recording has been saved, letting setMenuButtons show the play item for a note
     * that began as new.
     */
    private boolean addInContinues = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intentOldNewChecker = getIntent();
        // A launch from the widget always opens a blank note, whatever the static flag held
        // before.
        if (intentOldNewChecker.getBooleanExtra("widget", false)) {

            NoteTodoRecording.isNew = true;
        }

        color = "#f9f9f9";
        // The same named Realm file is opened here and closed in onDestroy; every read and write
        // on this screen goes through it.
        rRecordDb = Realm.getInstance(new RealmConfiguration.Builder(getApplicationContext())
                .name("notes.realm")
                .build());

        if (!NoteTodoRecording.isNew) {

            // For an existing note the PathString extra is both the row's uuid and the audio path,
            // since saveIt stores the file path as the uuid.
            passedUuid = intentOldNewChecker.getStringExtra("PathString");
            getThat = rRecordDb.where(NoteTodoRecording.class).equalTo("uuid", passedUuid).findFirst();
            PathString = intentOldNewChecker.getStringExtra("PathString");
            color = getThat.getColor();
        }

        // The theme must be set before setContentView so the inflated views pick up the note's
        // colour.
        setTheme(MyUtils.getTheme(color));
        setContentView(R.layout.activity_make_audio_note);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        cl = findViewById(R.id.coordinatorLayout);
        record_title_edit = findViewById(R.id.record_title);
        record_content_edit = findViewById(R.id.record_content);
        timerText = findViewById(R.id.timer_text);
        recordSeeker = findViewById(R.id.record_seek);
        record_start_stop = findViewById(R.id.record_start_stop);

        record_title_edit.setMovementMethod(LinkMovementMethod.getInstance());
        record_content_edit.setMovementMethod(LinkMovementMethod.getInstance());

        df = new SimpleDateFormat("dd MMM yyyy");

        // Recordings are written under this folder of shared external storage; checkDirectory
        // creates it once storage permission is held.
        audioDir = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio");

        // Shade 1 of the note colour is the idle button colour; when it equals the listed dark
        // colour the text is white, otherwise black, for contrast.
        record_start_stop.setBackgroundColor(MyUtils.getColor(color, 1));
        if (MyUtils.getColor(color, 1) == Color.parseColor("#795548")) {
            record_start_stop.setTextColor(Color.WHITE);
        } else {
            record_start_stop.setTextColor(Color.BLACK);
        }

        getSupportActionBar().setTitle("Audio note");

        // Both the recording timer and the playback loop run on this main-thread handler, so they
        // can update views directly.
        handler = new Handler();
        musicReceiver = new MusicReceiver();
        filter = new IntentFilter();

        // Player mode uses handler, filter and musicReceiver, so it runs only after they exist.
        if (!NoteTodoRecording.isNew) {
            initPlayerMode();
        }

        cl.setBackgroundColor(Color.parseColor(color));

        // When the permission is missing the call asks for it, and the answer arrives in
        // onRequestPermissionsResult, which runs checkDirectory on a grant.
        if (isStoragePermissionGranted()) {

            checkDirectory();
        } else {

            gotDir = false;
        }


        record_start_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the colour receiver is only registered once a colour is being picked and
        // unregisters itself after one answer. The music receiver stays registered until
        // onDestroy, so the end of playback still reaches the screen after a pause.
        try {

            if (colorReceiver != null) {

                unregisterReceiver(colorReceiver);
            }
        } catch (IllegalArgumentException e) {

            colorReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds a fresh colour receiver on each resume; it is registered only when the colour
        // item is tapped.
        registerColorReceiver();
    }

    /**
     * This method controlls the initial layout of the activity.
     */
    private void initPlayerMode() {

        // In player mode the seek bar is pinned to the bottom, where the hidden record button was.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordSeeker.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        params.setMargins(5, 5, 5, 10);
        record_start_stop.setVisibility(View.GONE);
        recordSeeker.setLayoutParams(params);

        File recordingFile = new File(intentOldNewChecker.getStringExtra("PathString"));

        // Without the file no metadata retriever or seek listener is set up, but the row's text is
        // still shown.
        if (recordingFile.exists()) {

            metaRetriever = new MediaMetadataRetriever();
            // The duration read from this retriever is what converts between bar percentages and
            // milliseconds.
            metaRetriever.setDataSource(PathString);
            initialPlaying();

            setSeekerClickListner();
        }
        record_title_edit.setText(getThat.getTitle());
        record_content_edit.setText(getThat.getContent());
        passedSuperUuid = getThat.getSuperUuid();
        passedSecure = getThat.isSecure();
    }


    /**
     * This method sets a listerner on the seekBar passed from layout.
     */
    private void setSeekerClickListner() {

        recordSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Converts the 0 to 100 bar position to milliseconds, e.g. progress 40 on a 30000
                // ms file gives 12000; only user drags count, so setProgress calls from the
                // progress loop don't change the seek target.
                if (fromUser)
                    seekBarProgress = (int) ((progress * Float.valueOf(metaRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Mode 3 with a progress extra is the seek command, carrying the target
                // millisecond.
                playService(3, seekBarProgress);
                // A pause's time moves with the seek, so a later resume carries on from the seek
                // point.
                begin = pauseTimeMills = System.currentTimeMillis();
                // The new callback counts from the seek point; since the loop reposts the field,
                // the running loop switches to it on its next tick.
                updateTimeCallback = new UpdateTimeCallback(seekBarProgress);
            }
        });
    }

    /**
     * This method calls the first time music is played and initilizes some variables.
     */
    private void initialPlaying() {

        // Starts the progress loop from zero and listens for the service's playback-ended
        // broadcast; it does not itself send any command to the service.
        begin = System.currentTimeMillis();

        updateTimeCallback = new UpdateTimeCallback(0);
        handler.post(updateTimeCallback);

        filter.addAction("com.lanvavia.a_man.keeper.UPDATE_VIEW");
        // musicReceiver is unregistered in onDestroy, which tolerates it never having been
        // registered.
        registerReceiver(musicReceiver, filter);
        recordSeeker.setVisibility(View.VISIBLE);
    }


    /**
     * Every playback command goes to AudioBackgroundService as a MediaMode code plus the file
     * path: code 1 is sent when starting over, 2 when pausing, 3 after a seek and 5 when resuming
     * after a pause.
     */
    private void playService(int mode) {

        Intent serviceIntent = new Intent(this, AudioBackgroundService.class);
        serviceIntent.putExtra("PathString", PathString);
        serviceIntent.putExtra("MediaMode", mode);
        startService(serviceIntent);
    }

    /**
     * Same as above, plus the seek position in milliseconds under the progress extra.
     */
    private void playService(int mode, int progress) {
        Intent serviceIntent = new Intent(this, AudioBackgroundService.class);
        serviceIntent.putExtra("PathString", PathString);
        serviceIntent.putExtra("MediaMode", mode);
        serviceIntent.putExtra("progress", progress);
        startService(serviceIntent);
    }

    /**
     * This method checks if the destination directory exists if not, it creates
     * a directory for it.
     */
    private void checkDirectory() {

        // The microphone permission is only checked, and if missing requested, once the directory
        // is known to exist, so the storage and microphone requests come one after the other.
        if (!audioDir.exists()) {

            if (!audioDir.mkdirs()) {

                Toast.makeText(this, "Unable to fetch storage directory", Toast.LENGTH_LONG).show();
                gotDir = false;
            } else {

                gotDir = true;
                if (!isMicrophonePermissionGranted()) {

                    gotMic = false;
                }
            }
        } else {

            gotDir = true;
            if (!isMicrophonePermissionGranted()) {

                gotMic = false;
            }
        }

        // An empty .nomedia file tells the Android media scanner to skip this folder, keeping the
        // recordings out of media apps; a failure to create it is only logged.
        File nomedia = new File(audioDir + "/.nomedia");

        if (!nomedia.exists()) {

            try {

                nomedia.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * This method checks for microphone permission and requests for one.
     *
     * @return a boolean value true if permission is already granted and false on the other hand.
     */
    private boolean isMicrophonePermissionGranted() {

        boolean result = true;
        // Before Android 6.0 permissions are granted at install, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                result = true;
            } else {

                // Request code 2 marks the microphone in onRequestPermissionsResult; the request
                // is asynchronous, so false here means only that the answer is still to come.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                result = false;
            }
        }
        return result;
    }

    /**
     * This method checks for external storage permission and requests for one.
     *
     * @return a boolean value true if permission is already granted and false on the other hand.
     */
    private boolean isStoragePermissionGranted() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                result = true;

            } else {

                // Request code 1 marks storage in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                result = false;
            }
        }
        return result;
    }

    /**
     * This method is a call back from the two permission methods above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // an interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }

        // A storage grant runs checkDirectory, which in turn may ask for the microphone, chaining
        // the two requests.
        if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            checkDirectory();
        } else if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            gotDir = false;
            // The snackbar stays until tapped, and its action asks for the permission again.
            Snackbar.make(cl, "Storage Access needed in order to proceed!", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.YELLOW)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            isStoragePermissionGranted();
                        }
                    }).show();
        }


        if (requestCode == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Granting the microphone only sets the flag; recording starts on the next button
            // press.
            gotMic = true;

        } else if (requestCode == 2 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            gotMic = false;
            Snackbar.make(cl, "Microphone access needed in order to proceed!", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.YELLOW)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            isMicrophonePermissionGranted();
                        }
                    }).show();
        }

    }

    /**
     * This method returns the new unique temp file name to be saved.
     */
    String getRecordingFileName() {

        // The name is the typed title, if any, plus the day in dd MMM yyyy form and the current
        // milliseconds, which keeps two recordings on one day apart; the result is also kept in
        // recording_file_name for releaseRecorder and saveIt.
        if (record_title_edit.getText().toString().length() > 0) {
            recording_file_name = record_title_edit.getText().toString() + " on " + df.format(Calendar.getInstance().getTime()) + " " + String.valueOf(System.currentTimeMillis());
        } else {
            recording_file_name = "On " + df.format(Calendar.getInstance().getTime()) + " " + String.valueOf(System.currentTimeMillis());
        }

        return recording_file_name;
    }


    private void record() {

        // Both flags must be set; otherwise the else branch tells the user which one is missing.
        if ((gotDir && gotMic)) {

            if (!isRecording) {

                // A new recorder is made for each take; MediaRecorder needs the source set before
                // the output format, and the format before the encoder and prepare.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // getRecordingFileName sets recording_file_name here, which releaseRecorder later
                // uses to rebuild the same path.
                recorder.setOutputFile(audioDir + "/" + getRecordingFileName() + ".mp3");

                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);

                try {
                    recorder.prepare();
                    recorder.start();

                    // The timer reads startTime, so it is set only after start succeeds.
                    startTime = System.currentTimeMillis();

                    handler.post(startTimer);

                    isRecording = true;
                    adjustEditText();
                    setMenuButtons();
                    record_start_stop.setText("Stop");

                    // While recording, the button uses shade 0 of the note colour, with white text
                    // only when that shade equals the listed dark colour.
                    record_start_stop.setBackgroundColor(MyUtils.getColor(color, 0));
                    if (MyUtils.getColor(color, 0) == Color.parseColor("#5D4037")) {
                        record_start_stop.setTextColor(Color.WHITE);
                    } else {
                        record_start_stop.setTextColor(Color.BLACK);
                    }
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                    // Either failure drops the recorder and its file name, so no row is saved for
                    // it.
                    releaseFailedRecorder();

                } catch (IOException e) {
                    e.printStackTrace();
                    releaseFailedRecorder();
                }
            } else {

                // The recording is saved and released before adjustEditText clears the title and
                // content, so saveIt still reads what the user typed.
                releaseRecorder();
                handler.removeCallbacks(startTimer);

                // The next play press then starts the newly saved file from its beginning.
                startFromStart = true;


                adjustEditText();
                setMenuButtons();
                record_start_stop.setText("Start");

                record_start_stop.setBackgroundColor(MyUtils.getColor(color, 1));
                if (MyUtils.getColor(color, 1) == Color.parseColor("#795548")) {
                    record_start_stop.setTextColor(Color.WHITE);
                } else {
                    record_start_stop.setTextColor(Color.BLACK);
                }
            }
        } else {

            if (!gotDir) {

                // If storage permission is held, the directory itself could not be made; if not,
                // this call has just asked for the permission again.
                if (isStoragePermissionGranted()) {

                    final Snackbar snack = Snackbar.make(cl, "Storage directory unreachable, check storage!", Snackbar.LENGTH_INDEFINITE);
                    snack.setAction("Ok :(", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            snack.dismiss();
                        }
                    }).setActionTextColor(Color.YELLOW);
                    snack.show();
                }
            } else if (!gotMic) {

                Snackbar.make(cl, "Microphone access needed in order to proceed!", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(Color.YELLOW)
                        .setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                isMicrophonePermissionGranted();
                            }
                        }).show();
            }
        }
    }

    /**
     * Used to make visible or invisible some objects if it is seeking or recording.
     */
    private void adjustEditText() {

        // Recording hides the seek bar; once stopped, the text fields are emptied for a fresh note
        // and the bar comes back.
        if (isRecording) {

            recordSeeker.setVisibility(View.GONE);
        } else {

            record_content_edit.setText("");
            record_title_edit.setText("");

            record_title_edit.setEnabled(true);
            record_title_edit.setClickable(true);

            recordSeeker.setVisibility(View.VISIBLE);
        }
        setMenuButtons();
    }

    /**
     * This method stops recording, saves the recording entry and releases the recorder.
     */
    private void releaseRecorder() {

        if (recorder != null) {

            isRecording = false;

            // Rebuilds the path from the name given at start, so PathString points at the file
            // just recorded; saveIt then writes its row.
            PathString = audioDir + "/" + recording_file_name + ".mp3";
            saveIt();

            handler.removeCallbacks(startTimer);
            // stop ends the file; after release the object can't be used again, so the field is
            // cleared.
            recorder.stop();
            recorder.reset();           // clears recorder configuration
            recorder.release();         // releases resources
            recorder = null;
            addInContinues = true;
        }
    }

    /**
     * A recorder that could not start is released with its file name, so leaving the screen saves
     * no note for a file that was never written.
     */
    private void releaseFailedRecorder() {

        recorder.release();
        recorder = null;
        recording_file_name = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen goes away is stopped and saved here.
        releaseRecorder();
        handler.removeCallbacks(updateTimeCallback);
        try {

            unregisterReceiver(musicReceiver);
        } catch (IllegalArgumentException e) {

            // Only registered once something was played.
        }
        // The Realm is closed last, after releaseRecorder may have written to it.
        rRecordDb.close();
    }

    @Override
    public void onBackPressed() {

        // Sets the shared updated flag before saving; saveIt clears it again when it inserts a new
        // row.
        NoteTodoRecording.updated = true;
        releaseRecorder();
        saveCoverItUp();
        // passedSuperUuid is only filled in initPlayerMode, so only existing notes with a
        // non-empty super uuid reach the sync check.
        if (passedSuperUuid != null) {

            if (!passedSuperUuid.isEmpty()) {
                checkAndUpdateIt();
            }
        }

        // If the parent screen isn't in this task it is rebuilt with its back stack; otherwise the
        // normal back handling finishes this one.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            super.onBackPressed();
        }
    }

    private void checkAndUpdateIt() {

        // Finds the row by its super uuid and, only when it is shared, asks UploadDownloadService
        // through an alarm to upload the change half a second later.
        NoteTodoRecording getThat = rRecordDb.where(NoteTodoRecording.class).equalTo("superUuid", passedSuperUuid).findFirst();

        if (getThat.isShared()) {

            Intent intent = new Intent(this, UploadDownloadService.class);
            intent.setAction("com.lanvavia.a_man.keeper.UPDATE");
            intent.putExtra("itemId", getThat.getSuperUuid());

            // The request code is the current milliseconds cut to an int, so separate calls don't
            // overwrite each other's pending intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From KitKat on, set is inexact and may be deferred, so setExact is used to keep the
            // 500 ms delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            } else {

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
            }
        }
    }

    private void saveCoverItUp() {


        // After a new row was inserted with no text, the row found by the file path gets the
        // current title, content and colour; in every other case saveIt decides whether anything
        // is written.
        if (doTitleAndContent) {

            rRecordDb.beginTransaction();
            NoteTodoRecording tobeadded = rRecordDb.where(NoteTodoRecording.class).equalTo("uuid", PathString).findFirst();
            tobeadded.setTitle(record_title_edit.getText().toString());
            tobeadded.setContent(record_content_edit.getText().toString());
            tobeadded.setColor(color);
            rRecordDb.commitTransaction();
        } else {

            saveIt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_recording, menu);

        // setMenuButtons works on this stored menu.
        this.menu = menu;

        setMenuButtons();

        return true;
    }

    /**
     * Used to set play button visible or not if it is recording.
     */
    private void setMenuButtons() {

        // Item 0 is the play/pause action; a new note hides it first, and the next check keeps it
        // hidden until a recording has been saved.
        if (NoteTodoRecording.isNew) {

            menu.getItem(0).setVisible(false);
        }

        if (NoteTodoRecording.isNew && !addInContinues) {


        } else {

            // Hidden while recording; otherwise its icon follows the static isPlayingRecording
            // flag.
            if (isRecording) {

                menu.getItem(0).setVisible(false);
            } else if (!isRecording) {

                menu.getItem(0).setVisible(true);

                if (NoteTodoRecording.isPlayingRecording) {

                    menu.getItem(0).setIcon(R.drawable.ic_pause);
                } else {

                    menu.getItem(0).setIcon(R.drawable.ic_play);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_play_pause: {

                // Pausing stops the progress loop and notes the time, so resume can leave out the
                // paused span.
                if (NoteTodoRecording.isPlayingRecording) {

                    playService(2);
                    handler.removeCallbacks(updateTimeCallback);
                    pauseTimeMills = System.currentTimeMillis();
                    menu.getItem(0).setIcon(R.drawable.ic_play);
                } else if (NoteTodoRecording.isPlayingRecording && !startFromStart) {

                } else if (startFromStart) {

                    // Starting over: the service is sent code 1 and the progress loop restarts
                    // from zero.
                    playService(1);
                    menu.getItem(0).setIcon(R.drawable.ic_pause);

                    // The length is read again, since a new recording may have changed the file.
                    if (metaRetriever == null) {

                        // A note that started as new has no retriever or seek listener yet, so
                        // both are made on its first play.
                        metaRetriever = new MediaMetadataRetriever();
                        setSeekerClickListner();
                    }
                    metaRetriever.setDataSource(PathString);
                    begin = System.currentTimeMillis();
                    updateTimeCallback = new UpdateTimeCallback(0);

                    handler.post(updateTimeCallback);

                    // Listens for the service's playback-ended broadcast, which sets
                    // startFromStart again.
                    filter = new IntentFilter();
                    filter.addAction("com.lanvavia.a_man.keeper.UPDATE_VIEW");
                    registerReceiver(musicReceiver, filter);
                    startFromStart = false;

                } else {

                    playService(5);
                    // Moves begin forward by the paused span: with begin 1000, paused at 6000
                    // (offset 5000) and resumed at 9000, begin becomes 4000, so the offset at 9000
                    // is again 5000.
                    begin = (System.currentTimeMillis() - pauseTimeMills) + begin;
                    handler.post(updateTimeCallback);
                    menu.getItem(0).setIcon(R.drawable.ic_pause);
                }
                break;
            }
            case android.R.id.home: {

                // Up saves the same way as back, but without setting the updated flag or
                // scheduling a sync.
                releaseRecorder();

                saveCoverItUp();

                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            }
            case R.id.action_color: {

                // The receiver made in onResume is registered only for this pick and unregisters
                // itself after one colour arrives.
                IntentFilter filter = new IntentFilter("com.lanvavia.a_man.keeper.COLOR");
                registerReceiver(colorReceiver, filter);

                MyUtils utils = new MyUtils(this);
                utils.promtPickColor();
                // Returning false lets normal menu processing continue.
                result = false;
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
     * This method saves or updates the data with the newly changed title and content
     * also has the updated color and tells the activity a resume happened.
     */
    private void saveIt() {

        // Nothing is saved without the storage directory.
        if (gotDir) {

            if (!NoteTodoRecording.isNew) {

                rRecordDb.beginTransaction();
                // An existing note is found by its original uuid; mod counts its edits, and the
                // uuid is set to PathString, the current audio path.
                NoteTodoRecording toBeUpdated = rRecordDb.where(NoteTodoRecording.class).equalTo("uuid", passedUuid).findFirst();
                toBeUpdated.setMod(toBeUpdated.getMod() + 1);
                toBeUpdated.setColor(color);

                toBeUpdated.setSecure(passedSecure);
                toBeUpdated.setTitle(record_title_edit.getText().toString().trim());
                toBeUpdated.setContent(record_content_edit.getText().toString().trim());
                toBeUpdated.setUuid(PathString);
                rRecordDb.commitTransaction();

                NoteTodoRecording.updated = true;
            } else if (recording_file_name != null) {

                rRecordDb.beginTransaction();
                // Defaults for a fresh recording are no alarm, not secure or shared, no owner and
                // a random super uuid; the uuid is the file path, which is how the row is found
                // again.
                NoteTodoRecording toBeAdded = rRecordDb.createObject(NoteTodoRecording.class);
                toBeAdded.setRecording(true);
                toBeAdded.setColor(color);
                toBeAdded.setAlarm("0");

                toBeAdded.setSecure(false);
                toBeAdded.setShared(false);
                toBeAdded.setOwner("");
                toBeAdded.setSuperUuid(String.valueOf(UUID.randomUUID()));

                toBeAdded.setTitle(record_title_edit.getText().toString().trim());
                toBeAdded.setContent(record_content_edit.getText().toString().trim());
                toBeAdded.setDate(System.currentTimeMillis());
                toBeAdded.setMod(0);
                toBeAdded.setUuid(audioDir + "/" + recording_file_name + ".mp3");
                rRecordDb.commitTransaction();

                // Empty title and content mark the row for saveCoverItUp to fill in when the user
                // leaves.
                if (record_title_edit.getText().length() == 0 && record_content_edit.getText().length() == 0) {

                    doTitleAndContent = true;
                } else {

                    doTitleAndContent = false;
                }

                // Clearing the name stops a later saveIt from inserting this file a second time.
                recording_file_name = null;
                NoteTodoRecording.updated = false;
                NoteTodoRecording.inserted = true;
            }
        }
    }

    /**
     * This method returns the calculated time in millisecond passed to it, to hours, minutes
     * and seconds. Take for this to be correctly caculated that you've supplied time in
     * milliseconds
     */
    private String timeFormater(float time) {

        String hours, minutes, seconds;

        // Each unit is cut from the total milliseconds, then seconds and minutes wrap at 60 while
        // hours do not; e.g. 3723500 ms gives 3723 s, 62 min and 1 h, shown as 01:02:03.
        Long secs = (long) (time / 1000);
        Long mins = (long) ((time / 1000) / 60);
        Long hrs = (long) (((time / 1000) / 60) / 60);

        secs = secs % 60;
        seconds = String.valueOf(secs);

        // A value of 0 becomes 00 and 1 to 9 get a leading zero; larger values stay as they are.
        if (secs == 0) {

            seconds = "00";
        }

        if (secs < 10 && secs > 0) {

            seconds = "0" + seconds;
        }

        mins = mins % 60;
        minutes = String.valueOf(mins);

        if (mins == 0) {

            minutes = "00";
        }

        if (mins < 10 && mins > 0)
            minutes = "0" + minutes;

        hours = String.valueOf(hrs);

        if (hrs == 0)
            hours = "00";
        if (hrs < 10 && hrs > 0)
            hours = "0" + hours;

        return hours + ":" + minutes + ":" + seconds;
    }

    private void registerColorReceiver() {

        // Only builds the receiver; registration happens when the colour item is chosen.
        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.lanvavia.a_man.keeper.COLOR")) {

                    color = intent.getStringExtra("color");
                    setColors();
                    // After this self-unregister, the unregister in onPause throws, and its catch
                    // clears the field.
                    unregisterReceiver(colorReceiver);
                }
            }
        };
    }

    private void setColors() {

        cl.setBackgroundColor(Color.parseColor(color));
        // Shade 1 colours the toolbar and shade 2 the status bar, which can only be set from
        // Lollipop on.
        toolbar.setBackgroundColor(MyUtils.getColor(color, 1));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(MyUtils.getColor(color, 2));
        }

        // The button keeps the shade that matches its current state, as in record().
        if (isRecording) {

            record_start_stop.setBackgroundColor(MyUtils.getColor(color, 0));
            if (MyUtils.getColor(color, 0) == Color.parseColor("#5D4037")) {
                record_start_stop.setTextColor(Color.WHITE);
            } else {
                record_start_stop.setTextColor(Color.BLACK);
            }
        } else {

            record_start_stop.setBackgroundColor(MyUtils.getColor(color, 1));
            if (MyUtils.getColor(color, 1) == Color.parseColor("#795548")) {
                record_start_stop.setTextColor(Color.WHITE);
            } else {
                record_start_stop.setTextColor(Color.BLACK);
            }
        }
    }


    Runnable startTimer = new Runnable() {

        @Override
        public void run() {

            // Shows the time since recording started and runs again each second until record() or
            // releaseRecorder removes it.
            final Long elapsedTime = System.currentTimeMillis() - startTime;
            timerText.setText(timeFormater(elapsedTime));

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * This class is a call back method the sets the seekbar's progess according to
     * real time music playing time elapse. It also accepts a position in playing
     * the music when it is not being played from begenning.
     */
    class UpdateTimeCallback implements Runnable {

        /**
         * Milliseconds into the file where this stretch of playback began: 0 when playing from the
         * start, or the seek target after a drag.
         */
        int seekTo = 0;

        public UpdateTimeCallback(int seekTo) {

            this.seekTo = seekTo;
        }

        public void run() {

            // E.g. 12000 ms since begin with no seek on a 30000 ms file sets the bar to 40 and the
            // timer to 00:00:12.
            Long offset = (System.currentTimeMillis() - begin) + seekTo;

            try {


                // Past the file's length the bar and timer are left as they are; a missing
                // retriever or unreadable duration is caught and skipped.
                if (metaRetriever != null && offset <= Long.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) {

                    recordSeeker.setProgress((int) Math.floor((offset * 100) / Long.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))));
                    timerText.setText(timeFormater(offset));

                }
            } catch (Exception e) {
            }
            // Reposts the field, not this object, every 10 ms whether or not anything changed;
            // only removeCallbacks ends the loop.
            handler.postDelayed(updateTimeCallback, 10);

        }
    }

    /**
     * Resets the playback progress when the player service broadcasts a view update.
     */
    public class MusicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ends the progress loop, resets begin and refreshes the menu icon; startFromStart
            // makes the next play press begin the file again.
            if (intent.getAction().equals("com.lanvavia.a_man.keeper.UPDATE_VIEW")) {

                handler.removeCallbacks(updateTimeCallback);
                begin = System.currentTimeMillis();
                setMenuButtons();
                startFromStart = true;
            }
        }

    }

}
