/*
 * Exercises voice notes and sharing under Robolectric: recording in MakeAudioNote, playback
 * through AudioBackgroundService with pause, resume, seek and end of file, sharing items out
 * through a chooser, the About licences page, and receiving shares in HandleIncomingData.
 * Robolectric's player and recorder make no real media, so audioFile writes a placeholder file and
 * registers its duration with the shadow player and metadata reader, while a create listener
 * collects each MediaPlayer for inspection. Service commands do not run on their own: tests take
 * the next started-service intent from the activity and hand it to a ServiceController, through
 * deliver or tapToPlay. Saving a share works off the main thread, so several helpers poll with
 * real sleeps and idle().
 */
package com.lanvavia.a_man.keeper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeAudioNote;
import com.lanvavia.a_man.keeper.helpers.AudioBackgroundService;
import com.lanvavia.a_man.keeper.helpers.HandleIncomingData;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvavia.a_man.keeper.AppDriver.app;
import static com.lanvavia.a_man.keeper.AppDriver.assertShows;
import static com.lanvavia.a_man.keeper.AppDriver.back;
import static com.lanvavia.a_man.keeper.AppDriver.card;
import static com.lanvavia.a_man.keeper.AppDriver.findByText;
import static com.lanvavia.a_man.keeper.AppDriver.grant;
import static com.lanvavia.a_man.keeper.AppDriver.idle;
import static com.lanvavia.a_man.keeper.AppDriver.item;
import static com.lanvavia.a_man.keeper.AppDriver.next;
import static com.lanvavia.a_man.keeper.AppDriver.realm;
import static com.lanvavia.a_man.keeper.AppDriver.settle;
import static com.lanvavia.a_man.keeper.AppDriver.snackbar;
import static com.lanvavia.a_man.keeper.AppDriver.startMain;
import static com.lanvavia.a_man.keeper.AppDriver.store;
import static com.lanvavia.a_man.keeper.AppDriver.tap;
import static com.lanvavia.a_man.keeper.AppDriver.text;
import static com.lanvavia.a_man.keeper.AppDriver.toolbarItem;
import static com.lanvavia.a_man.keeper.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice notes (jobs 6, 7), sharing out (14), About (28) and sharing into the app (30). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Filled by the create listener in creation order, so get(0) is the first player made in this
     * test; JUnit makes a new test instance per method, so the list starts empty.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The flag is static on the model and outlives a test, so it is reset here to keep one
        // test's playback state from reaching the next.
        NoteTodoRecording.isPlayingRecording = false;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static File audioDir() {
        return new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/audio");
    }

    private static List<NoteTodoRecording> stored() {
        // Results come in stored order, which tests rely on when they index into the list.
        return realm().where(NoteTodoRecording.class).findAll();
    }

    /** A media file of the given length as Robolectric's player and metadata reader know it. */
    private static File audioFile(File file, int durationMs) throws IOException {
        // The 64 bytes only give the file a nonzero length; the shadows answer duration queries
        // from the info registered below, keyed by the path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /** Hands the service the command {@code from} sent it, as the system does. */
    private static void deliver(Activity from, ServiceController<AudioBackgroundService> service) {
        // getNextStartedService removes the intent it returns, so each call takes the oldest
        // unread command; startCommand passes flags 0 and start id 1.
        Intent command = shadowOf(from).getNextStartedService();
        assertNotNull("no command to the player", command);
        service.withIntent(command).startCommand(0, 1);
        idle();
    }

    private static Notification playing() {
        // Returns null once the notification is cancelled, which the pause and end-of-file checks
        // rely on.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AudioBackgroundService.NOTIFICATION_ID);
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s of real time, running main-looper work each round
        // so callbacks posted from the saving thread are handled.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("the share was not saved", activity.isFinishing());
    }

    @Test
    public void recordingKeepsTitleAndShowsItsCard() throws IOException {
        // Both permissions are granted up front so MakeAudioNote records without asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = startMain();
        AppDriver.speedDial(main.get(), "Record");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        // The audio folder exists as soon as the recorder screen is open.
        assertTrue(audioDir().isDirectory());

        type(audio.get(), R.id.record_title, "Interview");
        type(audio.get(), R.id.record_content, "Questions for Ann");
        tap(audio.get(), "Start");
        assertEquals("Stop", text(audio.get(), R.id.record_start_stop));
        tap(audio.get(), "Stop");
        assertEquals("Start", text(audio.get(), R.id.record_start_stop));

        // Stopping saves one item whose uuid is the recording's path in the audio folder, named
        // from the title followed by " on ".
        assertEquals(1, stored().size());
        NoteTodoRecording saved = stored().get(0);
        assertTrue(saved.isRecording());
        assertEquals("Interview", saved.getTitle());
        assertEquals("Questions for Ann", saved.getContent());
        File recording = new File(saved.getUuid());
        assertEquals(audioDir(), recording.getParentFile());
        assertTrue(recording.getName().startsWith("Interview on "));
        // Robolectric's recorder writes no sound: the file is put where the recording went.
        assertTrue(audioFile(recording, 3000).exists());

        // Returning to the list shows the card with its content and does not add a second item.
        back(audio, main);
        View card = card(main.get(), "Interview");
        assertNotNull(findByText(card, "Questions for Ann"));
        assertEquals(1, stored().size());
    }

    @Test
    public void withoutTheMicrophoneNothingIsRecorded() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = startMain();
        AppDriver.speedDial(main.get(), "Record");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        // With only storage granted, the screen asks for the microphone; the denial is delivered
        // by calling the result callback directly, as the system would.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(audio.get()).getLastRequestedPermission().requestedPermissions[0]);

        audio.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(snackbar(audio.get(), "Microphone access needed in order to proceed!"));
        tap(audio.get(), "Start");
        assertEquals("Start", text(audio.get(), R.id.record_start_stop));

        back(audio, main);
        assertEquals(0, stored().size());
        assertShows(main.get(), "Nothing to show, start adding!");
    }

    /** The device's recorder: prepare opens the output file, so it fails where its folder is missing. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // A missing parent folder makes prepare fail as the device does.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) {
                // The IOException is thrown unchanged through raise, although prepare declares no
                // checked exception.
                DeviceRecorder.<RuntimeException>raise(new IOException("No such file or directory"));
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aRecordingThatCannotStartLeavesNoNote() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = startMain();
        AppDriver.speedDial(main.get(), "Record");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        // If the title goes into the file name, as in the first test, the slash makes the output
        // path's parent a folder that does not exist, so prepare fails; the button stays on Start
        // and no note is saved.
        type(audio.get(), R.id.record_title, "Q1/Q2 review");
        tap(audio.get(), "Start");
        assertEquals("Start", text(audio.get(), R.id.record_start_stop));

        back(audio, main);
        assertEquals(0, stored().size());
        assertShows(main.get(), "Nothing to show, start adding!");
    }

    @Test
    public void aTitleTypedAfterStopGoesOnTheSameRecording() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = startMain();
        AppDriver.speedDial(main.get(), "Record");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        tap(audio.get(), "Start");
        tap(audio.get(), "Stop");
        assertEquals(1, stored().size());
        // With no title the file name starts with "On ".
        assertTrue(new File(stored().get(0).getUuid()).getName().startsWith("On "));

        // Title and text typed after Stop are written onto the already saved item when leaving, so
        // the count stays 1 and the card carries the new title.
        type(audio.get(), R.id.record_title, "Named later");
        type(audio.get(), R.id.record_content, "after the stop");
        back(audio, main);
        assertEquals(1, stored().size());
        assertEquals("after the stop", stored().get(0).getContent());
        card(main.get(), "Named later");
    }

    /** Taps the card of a stored recording; returns the player service the tap started. */
    private ServiceController<AudioBackgroundService> tapToPlay(MainActivity main, String title) {
        card(main, title).performClick();
        idle();
        Intent play = shadowOf(main).getNextStartedService();
        assertNotNull("the card started no player", play);
        ServiceController<AudioBackgroundService> service =
                Robolectric.buildService(AudioBackgroundService.class, play).create().startCommand(0, 1);
        idle();
        return service;
    }

    @Test
    public void tappingARecordingPlaysPausesResumesAndSeeks() throws IOException {
        // A 10000 ms file; the worked seek numbers below use this length.
        File file = audioFile(new File(audioDir(), "Lecture.mp3"), 10000);
        store(item('r', file.getPath(), "Lecture", "Week one", 1000));
        ActivityController<MainActivity> main = startMain();
        ServiceController<AudioBackgroundService> service = tapToPlay(main.get(), "Lecture");
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals("Playback!", playing().tickerText.toString());

        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        assertEquals("Lecture", text(audio.get(), R.id.record_title));
        SeekBar bar = audio.get().findViewById(R.id.record_seek);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("00:00:00", text(audio.get(), R.id.timer_text));

        MenuItem playPause = toolbarItem(audio.get(), R.id.action_play_pause);
        // Play/pause toggles: the first press pauses and cancels the notification, the second
        // resumes with a "Resumed!" ticker.
        audio.get().onOptionsItemSelected(playPause);
        deliver(audio.get(), service);
        assertFalse(player.isPlaying());
        assertNull(playing());

        audio.get().onOptionsItemSelected(playPause);
        deliver(audio.get(), service);
        assertTrue(player.isPlaying());
        assertEquals("Resumed!", playing().tickerText.toString());

        // The user drags the bar to its middle.
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(bar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(bar);
        // Progress is a percentage of the length: 50 on a 10000 ms file seeks to 5000 ms.
        seeker.onProgressChanged(bar, 50, true);
        // The position loop goes on while the finger is on the bar.
        settle(20);
        seeker.onStopTrackingTouch(bar);
        deliver(audio.get(), service);
        assertEquals(5000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        // The screen's clock is the wall clock: within a second of the seek it shows 5 s, 50-59 %.
        settle(50);
        assertEquals("00:00:05", text(audio.get(), R.id.timer_text));
        // Dividing by 10 accepts any progress from 50 to 59.
        assertEquals(5, bar.getProgress() / 10);
    }

    @Test
    public void leavingThePlayerStopsItsClockAndItsListener() throws IOException {
        File file = audioFile(new File(audioDir(), "Talk.mp3"), 10000);
        store(item('r', file.getPath(), "Talk", "", 1000));
        ActivityController<MainActivity> main = startMain();
        tapToPlay(main.get(), "Talk");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        SeekBar bar = audio.get().findViewById(R.id.record_seek);
        back(audio, main);

        // After leaving, nothing moves the bar back from 99, and no receiver for the screen's
        // update broadcast is left registered.
        bar.setProgress(99);
        settle(50);
        assertEquals(99, bar.getProgress());
        assertEquals(0, shadowOf((Application) app()).getReceiversForIntent(
                new Intent("com.lanvavia.a_man.keeper.UPDATE_VIEW")).size());
    }

    @Test
    public void aSecondRecordingPlaysWithItsOwnLength() throws IOException {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = startMain();
        AppDriver.speedDial(main.get(), "Record");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        // Records twice on one screen, giving each new file its own length (3000, then 9000 ms)
        // and pressing play each time.
        for (int length : new int[]{3000, 9000}) {
            tap(audio.get(), "Start");
            tap(audio.get(), "Stop");
            audioFile(new File(stored().get(stored().size() - 1).getUuid()), length);
            audio.get().onOptionsItemSelected(toolbarItem(audio.get(), R.id.action_play_pause));
        }

        SeekBar bar = audio.get().findViewById(R.id.record_seek);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Intent command = null;
        // Drains the queue of started services, keeping only the last command, the one sent by the
        // seek.
        for (Intent next; (next = shadowOf(audio.get()).getNextStartedService()) != null; ) {
            command = next;
        }
        // 50% of 9000 ms is 4500; a stale first length would give 1500.
        assertEquals(4500, command.getIntExtra("progress", 0));
    }

    @Test
    public void seekingWhilePausedResumesFromTheSeekPoint() throws Exception {
        File file = audioFile(new File(audioDir(), "Bird song.mp3"), 8000);
        store(item('r', file.getPath(), "Bird song", "", 1000));
        ActivityController<MainActivity> main = startMain();
        ServiceController<AudioBackgroundService> service = tapToPlay(main.get(), "Bird song");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);
        MenuItem playPause = toolbarItem(audio.get(), R.id.action_play_pause);
        audio.get().onOptionsItemSelected(playPause);
        deliver(audio.get(), service);
        // The screen's clock is the wall clock, so the pause lasts a real 1.2 s.
        Thread.sleep(1200);

        SeekBar bar = audio.get().findViewById(R.id.record_seek);
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(bar).getOnSeekBarChangeListener();
        seeker.onProgressChanged(bar, 50, true);
        seeker.onStopTrackingTouch(bar);
        deliver(audio.get(), service);
        audio.get().onOptionsItemSelected(playPause);
        deliver(audio.get(), service);
        settle(50);
        // 50% of 8000 ms is 4000 ms, so the timer shows 4 s after resuming, not 4 s plus the
        // pause.
        assertEquals("00:00:04", text(audio.get(), R.id.timer_text));
        assertEquals(5, bar.getProgress() / 10);
    }

    @Test
    public void afterTheEndPlayStartsAgainFromTheBeginning() throws IOException {
        File file = audioFile(new File(audioDir(), "Short.mp3"), 2000);
        store(item('r', file.getPath(), "Short", "", 1000));
        ActivityController<MainActivity> main = startMain();
        ServiceController<AudioBackgroundService> service = tapToPlay(main.get(), "Short");
        ActivityController<MakeAudioNote> audio = next(main.get(), MakeAudioNote.class);

        // 2100 ms passes the 2000 ms end: the player stops, the notification goes and the service
        // stops itself.
        settle(2100);
        assertFalse(players.get(0).isPlaying());
        assertNull(playing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        audio.get().onOptionsItemSelected(toolbarItem(audio.get(), R.id.action_play_pause));
        Intent again = shadowOf(audio.get()).getNextStartedService();
        // Pressing play again sends MediaMode 1 to a freshly built service, whose new player
        // starts at position 0.
        assertEquals(1, again.getIntExtra("MediaMode", 0));
        Robolectric.buildService(AudioBackgroundService.class, again).create().startCommand(0, 2);
        idle();
        assertTrue(players.get(1).isPlaying());
        assertEquals(0, players.get(1).getCurrentPosition());
    }

    @Test
    public void aStickyRestartWithNoCommandPlaysNothing() {
        ServiceController<AudioBackgroundService> service = Robolectric.buildService(AudioBackgroundService.class).create();
        // The system restarts the killed service with no intent, as it asked (START_STICKY).
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void aRecordingWhoseFileIsGoneSaysSoAndPlaysNothing() {
        // No file is written at this path, so the card reports it missing and a tap starts neither
        // a service nor an activity.
        store(item('r', new File(audioDir(), "Lost.mp3").getPath(), "Lost", "", 1000));
        ActivityController<MainActivity> main = startMain();
        View card = card(main.get(), "Lost");
        assertNotNull(findByText(card, "Recording file named Lost.mp3 not found"));

        card.performClick();
        idle();
        assertNotNull(snackbar(main.get(), "Oops! File missing"));
        assertNull(shadowOf(main.get()).getNextStartedService());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Shares the one selected item; returns the intent the chooser offers. */
    private static Intent shareSelected(MainActivity main) {
        // Sharing expects exactly one selected item; the chooser carries the actual ACTION_SEND
        // intent in EXTRA_INTENT.
        assertEquals("1 selected", text(main, R.id.toolbar_text));
        MenuItem share = toolbarItem(main, R.id.share);
        assertTrue(share.isVisible());
        main.onOptionsItemSelected(share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void sharingOneItemSendsItsTextImageOrSound() throws IOException {
        File photo = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/photo/Sunset.jpg");
        File sound = audioFile(new File(audioDir(), "Song.mp3"), 1000);
        // A text note shares as text/plain with title and content joined by a newline, and has no
        // stream.
        store(item('n', "note 1", "Groceries", "milk", 1000));
        store(item('n', photo.getPath(), "Sunset", "beach", 2000));
        store(item('r', sound.getPath(), "Song", "hummed", 3000));
        ActivityController<MainActivity> main = startMain();

        card(main.get(), "Groceries").performLongClick();
        idle();
        Intent text = shareSelected(main.get());
        assertEquals("text/plain", text.getType());
        assertEquals("Groceries\nmilk", text.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

        // Clicking the previous card deselects it, so exactly one item stays selected for each
        // share.
        card(main.get(), "Groceries").performClick();
        card(main.get(), "Sunset").performClick();
        idle();
        Intent image = shareSelected(main.get());
        assertEquals("image/*", image.getType());
        assertEquals("Sunset\nbeach", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(photo), image.getParcelableExtra(Intent.EXTRA_STREAM));

        card(main.get(), "Sunset").performClick();
        card(main.get(), "Song").performClick();
        idle();
        Intent audio = shareSelected(main.get());
        assertEquals("audio/*", audio.getType());
        assertEquals("Song\nhummed", audio.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(sound), audio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aboutShowsTheLicencesPage() throws IOException {
        ActivityController<MainActivity> main = startMain();
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        assertEquals("About", drawer.getMenu().findItem(R.id.about).getTitle().toString());
        // Runs the drawer's About action as a tap on it would.
        drawer.getMenu().performIdentifierAction(R.id.about, 0);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.osl);
        assertEquals("file:///android_asset/www/licenses.html", shadowOf(page).getLastLoadedUrl());
        try (Scanner html = new Scanner(app().getAssets().open("www/licenses.html"))) {
            // The \A delimiter makes next() return the whole asset in one piece.
            assertTrue(html.useDelimiter("\\A").next().contains("Apache License 2.0"));
        }
    }

    /** Shares {@code intent} into the app as another app does: the system picks the manifest's receiver. */
    private static ActivityController<HandleIncomingData> receive(Intent intent) {
        // Restricting the intent to this package and checking the first resolved activity proves
        // the manifest filter routes this type to HandleIncomingData.
        intent.setAction(Intent.ACTION_SEND).setPackage(app().getPackageName());
        assertEquals(HandleIncomingData.class.getName(),
                app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        // setup() takes the activity through create, start and resume.
        ActivityController<HandleIncomingData> controller = Robolectric.buildActivity(HandleIncomingData.class, intent).setup();
        idle();
        return controller;
    }

    /** Types a title into the shown share dialog and saves it. */
    private static void saveAs(ActivityController<HandleIncomingData> incoming, String title) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        type(dialog, R.id.dialog_incoming_title, title);
        dialog.findViewById(R.id.dialog_incoming_save).performClick();
        awaitFinish(incoming.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sharedTextImageAndSoundBecomeItems() throws Exception {
        ActivityController<HandleIncomingData> text = receive(new Intent().setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Call Bob at five"));
        // Shared text is prefilled as the item's content.
        assertEquals("Call Bob at five", text(ShadowDialog.getLatestDialog(), R.id.dialog_incoming_content));
        saveAs(text, "Call");

        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/dot.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File photoDir = new File(Environment.getExternalStorageDirectory(), "NoteKeeper/media/photo");
        // The photo folder does not exist yet, so saving must create it.
        assertFalse(photoDir.exists());
        ActivityController<HandleIncomingData> photo = receive(new Intent().setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)).putExtra(Intent.EXTRA_TEXT, "a dot"));
        SubsamplingScaleImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_incoming_image);
        // The preview decodes off the main thread; the loop waits up to 300 × 10 ms for the source
        // width to become known, which should equal the 8-pixel bitmap.
        for (int i = 0; i < 300 && preview.getSWidth() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(8, preview.getSWidth());
        saveAs(photo, "Dot");

        File tune = audioFile(new File(Environment.getExternalStorageDirectory(), "Music/tune.mp3"), 1000);
        saveAs(receive(new Intent().setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tune))), "Tune");

        // Items are stored in share order: text, image, sound.
        assertEquals(3, stored().size());
        NoteTodoRecording image = stored().get(1);
        assertTrue(image.isNote());
        assertEquals(photoDir, new File(image.getUuid()).getParentFile());
        // Equal lengths show the image and sound were copied into the app's folders, not just
        // referenced.
        assertEquals(picture.length(), new File(image.getUuid()).length());
        NoteTodoRecording sound = stored().get(2);
        assertTrue(sound.isRecording());
        assertEquals(audioDir(), new File(sound.getUuid()).getParentFile());
        assertEquals(tune.length(), new File(sound.getUuid()).length());

        ActivityController<MainActivity> main = startMain();
        assertNotNull(findByText(card(main.get(), "Call"), "Call Bob at five"));
        assertNotNull(findByText(card(main.get(), "Dot"), "a dot"));
        // A share with no text shows the placeholder description on its card.
        assertNotNull(findByText(card(main.get(), "Tune"), "<no description, click to add>"));
    }

    /** Saves the share dialog of a stream that fails to copy: the app says so and keeps the dialog. */
    private static void saveFails(ActivityController<HandleIncomingData> incoming) throws InterruptedException {
        // The toast count taken before saving lets the loop wait, up to about 5 s, for a new toast
        // from the copying thread.
        int toasts = ShadowToast.shownToastCount();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_incoming_save).performClick();
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("something went wrong! \n please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(incoming.get().isFinishing());
    }

    @Test
    public void sharedStreamsThatCannotBeReadSaveNothing() throws Exception {
        // On a phone an exception on the copying thread ends the app; here it is only noted.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions from the copy thread are collected instead of ending the run; the
        // old handler is put back in finally so later tests keep it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // This file is never created, so opening the stream fails.
            File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg");
            saveFails(receive(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone))));

            // A stream whose source breaks off while it is read.
            Uri song = Uri.parse("content://media/external/audio/media/7");
            shadowOf(app().getContentResolver()).registerInputStream(song, new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("connection lost");
                }
            });
            saveFails(receive(new Intent().setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, song)));
            // Gives the copying thread time to finish before the collected exceptions are checked.
            Thread.sleep(100);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue("crashed: " + crashes, crashes.isEmpty());
        assertEquals(0, stored().size());
    }

    @Test
    public void sharesWithNothingToKeepShowNoDialog() throws IOException {
        // A text share without EXTRA_TEXT, a file in the app's private folder, and that same file
        // reached through ".." from shared storage must each show no dialog and store nothing.
        receive(new Intent().setType("text/plain"));
        File own = new File(app().getFilesDir(), "private.jpg");
        new FileOutputStream(own).close();
        receive(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
        // The same file reached from the shared storage through "..".
        File escaping = new File(Environment.getExternalStorageDirectory(),
                "../" + Environment.getExternalStorageDirectory().getParentFile().toURI().relativize(own.toURI()).getPath());
        assertFalse(escaping.getPath().startsWith(app().getApplicationInfo().dataDir));
        assertEquals(own.getCanonicalPath(), escaping.getCanonicalPath());
        receive(new Intent().setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(escaping)));

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, stored().size());
    }
}
