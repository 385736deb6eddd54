package app.tagbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.receiver.CommandReceiver;

import java.util.Calendar;

/**
 * Sets the gateway's daily alarms. Each alarm asks CommandReceiver to restart the services.
 */
public class AlarmScheduler {

    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * Sets a wake-up alarm at the next hour:minute. An hour past 23 falls on the next day, and a
     * time already past today is taken tomorrow. Each time of day has its own alarm.
     */
    public void setAlarm(int hour, int minute) {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        if (alarmTime.getTimeInMillis() < System.currentTimeMillis()) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, CommandReceiver.class).setAction("com.cyvitix.intent.restart_services");
        PendingIntent pi = PendingIntent.getBroadcast(context, hour * 60 + minute, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pi);
    }
}
