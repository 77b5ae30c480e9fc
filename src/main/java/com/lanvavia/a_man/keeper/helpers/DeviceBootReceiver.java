/*
 * After a reboot, re-registers with AlarmManager each stored alarm that is still in the future and
 * marks the past ones as missed, since alarms set before a reboot are gone.
 */
package com.lanvavia.a_man.keeper.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

public class DeviceBootReceiver extends BroadcastReceiver {
    public DeviceBootReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Realm rNotiItemDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
            // Alarm strings have the form "millis,requestCode"; "0" means none and is filtered out
            // here, and strings without a comma are skipped below.
            RealmResults<NoteTodoRecording> toGetList = rNotiItemDb.where(NoteTodoRecording.class).notEqualTo("alarm", "0").findAll();
            if (toGetList.size() > 0) {
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                for (NoteTodoRecording data : toGetList) {
                    if (data.getAlarm() != null && data.getAlarm().contains(",")) {
                        // Both times are cut to whole seconds. "90000,7" is rescheduled for millis
                        // 90000 with request code 7 if that is still ahead, else it is rewritten
                        // as "*90000", which has no comma and is skipped on later boots.
                        if (System.currentTimeMillis() / 1000 * 1000 < Long.valueOf(data.getAlarm().substring(0, data.getAlarm().indexOf(",")))) {
                            // Every PendingIntent wraps the same AlarmReceiver intent; only the
                            // stored request code keeps them apart.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(data.getAlarm().substring(data.getAlarm().indexOf(",") + 1, data.getAlarm().length())), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            manager.set(AlarmManager.RTC_WAKEUP, ((Long.valueOf(data.getAlarm().substring(0, data.getAlarm().indexOf(","))) / 1000) * 1000), pendingIntent);
                            Log.e("alarm", "refreshed");
                        } else {
                            rNotiItemDb.beginTransaction();
                            data.setAlarm("*" + data.getAlarm().substring(0, data.getAlarm().indexOf(",")));
                            rNotiItemDb.commitTransaction();
                            Log.e("alarm", "missed");
                        }
                    }
                }
            }
            rNotiItemDb.close();
        }
    }
}
