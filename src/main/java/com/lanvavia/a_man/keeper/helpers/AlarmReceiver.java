/*
 * Handles two kinds of broadcast in one onReceive. On a plain alarm broadcast it rounds the
 * current time down to the start of its minute and finds the first stored item whose alarm string
 * contains that millisecond value. It then posts a "Reminder" notification whose tap intent is
 * routed back here, and resets the item's alarm to "0". On that tap broadcast, recognised by its
 * action prefix, it looks the item up by the superUuid carried in the action, opens the matching
 * screen and cancels the notification whose id the tap carries. Each call opens and closes its own
 * handle to the notes.realm database.
 */
package com.lanvavia.a_man.keeper.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Calendar;

/**
 * Fires when an alarm goes off. It finds the item whose alarm matches the current minute, posts a
 * "Reminder" notification that opens the item when tapped, and then clears that item's alarm.
 * The tap comes back to this receiver too, and opens the item.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private NotificationManager notManager;
    private Realm rTodoDb;
    private NoteTodoRecording notificatedAtionItem;
    /**
     * Low 32 bits of the receive time, used as both the notification id and the PendingIntent
     * request code; on a tap it is replaced by the id carried in the intent.
     */
    private int NOTIFICATION_ID;
    private BroadcastReceiver receiveAlarmService;

    @Override
    public void onReceive(Context context, Intent intent) {
        long timeToCompare = System.currentTimeMillis();
        NOTIFICATION_ID = (int) timeToCompare;
        // Zeroes the seconds of the current time, but cal.set leaves the milliseconds in place, so
        // the later /1000*1000 strips them. An alarm delivered at 10:30:42.517 is thus searched
        // for as the millis of 10:30:00.000, which matches an alarm string holding that value,
        // such as the first field of the "millis,requestCode" form DeviceBootReceiver parses.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeToCompare);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        cal.set(year, month, day, hour, minute, 0);

        rTodoDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());

        // A tap on the notification is sent to this receiver, which the manifest declares, so it
        // still opens the item after the process that posted the notification has been killed.
        boolean tapped = intent.getAction() != null && intent.getAction().startsWith("com.lanvavia.a_man.keeper.RECEIVE_ALARM");
        // contains is used rather than equalTo because the stored alarm string can hold more than
        // the time; only the first match gets a notification.
        NoteTodoRecording notificatedItem = rTodoDb.where(NoteTodoRecording.class)
                .contains("alarm", String.valueOf((cal.getTimeInMillis() / 1000) * 1000))
                .findFirst();

        // A tapped intent reaches the tap branch even when no item matches the current minute.
        if (notificatedItem != null || tapped) {

            //open activity
            receiveAlarmService = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The action prefix "com.lanvavia.a_man.keeper.RECEIVE_ALARM" is 39 characters,
                    // so substring(39) leaves just the superUuid. Changing the prefix on the
                    // notification's intent means changing this offset too.
                    notificatedAtionItem = rTodoDb.where(NoteTodoRecording.class)
                            .equalTo("superUuid", action.substring(39, action.length()))
                            .findFirst();

                    if (notificatedAtionItem != null) {
                        if (notificatedAtionItem.isSecure()) {
                            Intent callHandleNotificationClick = new Intent(context, HandleSecureNotificationClick.class);
                            callHandleNotificationClick.putExtra("passeduuid", notificatedAtionItem.getUuid());
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a receiver's context, not from an activity.
                            callHandleNotificationClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(callHandleNotificationClick);
                        } else if (notificatedAtionItem.isNote()) {
                            Intent callMakeNote = new Intent(context, MakeNote.class);
                            callMakeNote.putExtra("passeduuid", notificatedAtionItem.getUuid());
                            callMakeNote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Clears the shared static isNew flag before opening the editor on the
                            // existing item's uuid.
                            NoteTodoRecording.isNew = false;
                            context.getApplicationContext().startActivity(callMakeNote);

                        } else if (notificatedAtionItem.isTodo()) {
                            Intent callMakeTodo = new Intent(context, MakeTodo.class);
                            callMakeTodo.putExtra("passeduuid", notificatedAtionItem.getUuid());
                            callMakeTodo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            NoteTodoRecording.isNew = false;
                            context.getApplicationContext().startActivity(callMakeTodo);
                        }
                    }
                    // On a tap the id comes from the notificationId extra, falling back to 0 if it
                    // is missing.
                    notManager.cancel(NOTIFICATION_ID);
                }

            };
            // The tap branch closes the database itself and returns, so the posting code below
            // runs only for a matched alarm, where notificatedItem is non-null.
            if (tapped) {
                NOTIFICATION_ID = intent.getIntExtra("notificationId", 0);
                notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                receiveAlarmService.onReceive(context, intent);
                rTodoDb.close();
                return;
            }

            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Using NOTIFICATION_ID as the request code stops two alarms from sharing and
            // overwriting one PendingIntent under FLAG_UPDATE_CURRENT. The tap carries it, so that
            // notification is the one cancelled.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, new Intent(context, AlarmReceiver.class).setAction("com.lanvavia.a_man.keeper.RECEIVE_ALARM" + notificatedItem.getSuperUuid()).putExtra("notificationId", NOTIFICATION_ID), PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setWhen(cal.getTimeInMillis())
                    .setContentIntent(pIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentTitle("Reminder");
            if (!notificatedItem.getTitle().isEmpty()) {
                notificationBuilder.setContentText(notificatedItem.getTitle());
            } else if (notificatedItem.isNote()) {
                notificationBuilder.setContentText("your note");
            } else if (notificatedItem.isTodo()) {
                notificationBuilder.setContentText("your todo");
            }
            // build() exists from Jelly Bean on; older releases use getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Reminder!").build());
            } else {
                notManager.notify(NOTIFICATION_ID, notificationBuilder.setTicker("Reminder!").getNotification());
            }

            // Setting the alarm to "0" makes DeviceBootReceiver's notEqualTo("alarm", "0") query
            // skip this item, so a reboot does not reschedule it; mod is raised by one in the same
            // transaction.
            rTodoDb.beginTransaction();
            notificatedItem.setAlarm("0");
            notificatedItem.setMod(notificatedItem.getMod() + 1);
            rTodoDb.commitTransaction();
        } else {
            Log.e("alarm", "not found");
        }
        rTodoDb.close();
    }

    /**
     * Lollipop and later get the separate small icon; earlier releases reuse the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.myminiicon : R.mipmap.ic_launcher;
    }

}
