/*
 * Plays one audio file at a time in a started service, driven by intents whose MediaMode extra
 * selects play, pause, seek, stop or resume. Starting playback posts an ongoing "Playing"
 * notification whose tap sends a STOP_PLAY_SERVICE broadcast to a receiver registered at the same
 * moment. That receiver, the end of playback and a failed start each stop the service, remove the
 * notification and broadcast UPDATE_VIEW. The static NoteTodoRecording.isPlayingRecording flag is
 * kept in step with playback for other code to read, and onDestroy stops and releases the player.
 */
package com.lanvavia.a_man.keeper.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

public class AudioBackgroundService extends Service {
    private MediaPlayer mediaPlayer;
    /**
     * Shared by every notification this service posts and by the stop PendingIntent's request
     * code, so each post replaces the one before.
     */
    public static int NOTIFICATION_ID = 11;
    /**
     * One builder is reused, so settings such as setOngoing(true) and the content intent carry
     * over into the paused, resumed and ended posts.
     */
    private Notification.Builder notificationBuilder;
    private NotificationManager notManager;
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so
     * completion and onDestroy check this flag first.
     */
    private boolean stopServiceRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MusicPlayCompleteListener());
        notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder.setAutoCancel(true);
        notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Modes are 1 play, 2 pause, 3 seek to the progress extra in milliseconds, 4 stop and 5
     * resume. A missing MediaMode means play and an unknown one does nothing. START_STICKY keeps
     * the service restartable after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command, including pause, seek and stop, needs a non-empty PathString. A missing
        // or empty one drops the command, as does the null intent of a sticky restart.
        String PathString = intent != null ? intent.getStringExtra("PathString") : null;
        if (PathString != null && !PathString.isEmpty()) {
            int mediaMode = intent.getIntExtra("MediaMode", 1);

            switch (mediaMode) {
                case 1:
                    playMusic(PathString);
                    break;
                case 2:
                    pauseMusic();
                    break;
                case 3:
                    int progress = intent.getIntExtra("progress", 0);
                    mediaPlayer.seekTo(progress);
                    // Seeking while paused stays paused; while playing, continueMusic re-posts the
                    // ongoing notification with a "Resumed!" ticker.
                    if (mediaPlayer.isPlaying()) {
                        continueMusic();
                    }
                    break;
                case 4:
                    stopMusic();
                    break;
                case 5:
                    continueMusic();
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Only a playing player is stopped and its notification removed; stopping while paused leaves
     * both as they are.
     */
    private void stopMusic() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            notManager.cancel(NOTIFICATION_ID);
        }
    }


    /**
     * reset clears any earlier source so a new path can be set. prepare is synchronous, so start
     * runs on a ready player, and a failure in any of these steps lands in the catch.
     */
    public void playMusic(String toPlay) {
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(toPlay);
            mediaPlayer.prepare();
            mediaPlayer.start();
            showNotification();
            NoteTodoRecording.isPlayingRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing plays, so the service ends and listeners are told, as when playback ends.
            NoteTodoRecording.isPlayingRecording = false;
            notManager.cancel(NOTIFICATION_ID);
            stopSelf();
            sendBroadcast(new Intent("com.lanvavia.a_man.keeper.UPDATE_VIEW"));
        }
    }

    /**
     * The receiver is registered before the notification is posted, so a tap cannot arrive with
     * nobody listening; the PendingIntent broadcasts the bare action, which the registered filter
     * matches.
     */
    private void showNotification() {
        registerReceiver(stopService, new IntentFilter("com.lanvavia.a_man.keeper.STOP_PLAY_SERVICE"));
        PendingIntent pIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID, new Intent("com.lanvavia.a_man.keeper.STOP_PLAY_SERVICE"), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Playing")
                .setContentIntent(pIntent)
                .setContentText("Click to stop!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Playback!").setOngoing(true).build());
        } else {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Playback!").setOngoing(true).getNotification());
        }
        stopServiceRegistered = true;
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.myminiicon : R.mipmap.ic_launcher;
    }


    /**
     * Stops the service and clears the notification; the player itself is stopped and the playing
     * flag cleared by onDestroy, which follows stopSelf.
     */
    BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
            notManager.cancel(NOTIFICATION_ID);
            AudioBackgroundService.this.unregisterReceiver(stopService);
            stopServiceRegistered = false;
            Intent sendIntent = new Intent("com.lanvavia.a_man.keeper.UPDATE_VIEW");
            sendBroadcast(sendIntent);
        }
    };

    /**
     * Posts a "Paused!" ticker and then cancels the same id at once, so no notification is left
     * after a pause; the stop receiver stays registered.
     */
    public void pauseMusic() {
        mediaPlayer.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Paused!").build());
        } else {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Paused!").getNotification());
        }
        notManager.cancel(NOTIFICATION_ID);
        NoteTodoRecording.isPlayingRecording = false;
    }

    /**
     * start on a paused player resumes from where it stopped, and the ongoing notification is
     * posted again.
     */
    public void continueMusic() {
        mediaPlayer.start();
        NoteTodoRecording.isPlayingRecording = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Resumed!").setOngoing(true).build());
        } else {
            notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Resumed!").setOngoing(true).getNotification());
        }
    }

    /**
     * release is unconditional, so the player cannot be used after this; the receiver is
     * unregistered only if showNotification registered it and nothing has unregistered it since.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            NoteTodoRecording.isPlayingRecording = false;
            notManager.cancel(NOTIFICATION_ID);
        }
        mediaPlayer.release();
        if (stopServiceRegistered) {
            unregisterReceiver(stopService);
        }
    }

    /**
     * Runs when a file plays to its end and does the same clean-up as the stop receiver, plus
     * clearing the playing flag, with an "Ended!" ticker posted and cancelled at once.
     */
    private class MusicPlayCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopSelf();
            if (stopServiceRegistered) {
                AudioBackgroundService.this.unregisterReceiver(stopService);
                stopServiceRegistered = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Ended!").build());
            } else {
                notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Ended!").getNotification());
            }

            NoteTodoRecording.isPlayingRecording = false;
            notManager.cancel(NOTIFICATION_ID);
            Intent sendIntent = new Intent("com.lanvavia.a_man.keeper.UPDATE_VIEW");
            sendBroadcast(sendIntent);
        }
    }


}
