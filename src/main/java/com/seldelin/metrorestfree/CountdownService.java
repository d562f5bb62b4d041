/*
 * Runs a timed countdown as a foreground service. A start action posts an ongoing notification
 * that reopens one of two info screens, sets a wakeup alarm aimed at MyBroadcastReceiver, and
 * starts a one-second CountDownTimer that rewrites the notification with the time left. When the
 * timer finishes, the notification becomes a completion message that opens PopupActivity. A stop
 * action ends the service, and onDestroy cancels both the timer and the alarm. The notification
 * builder is shared state: onStartCommand creates it before the timer callbacks reuse it.
 */
package com.seldelin.metrorestfree;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class CountdownService extends Service {

    /**
     * Used both for the channel created in onCreate and for every notification builder, so the two
     * must match on Android O and later.
     */
    String channelId = "com.seldelin.metrorest";
    /**
     * Kept so that a new start or onDestroy can cancel the countdown that is running.
     */
    CountDownTimer countDownTimer;
    PendingIntent alarmIntent;
    AlarmManager alarmManager;
    /**
     * Each tick rebuilds the notification from this builder, so the title and content intent stay
     * the same and only the text changes.
     */
    private NotificationCompat.Builder notificationBuilder;

    private Notification notification;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    public static String ACTION_START_FOREGROUND = "com.seldelin.metrorestfree.CountdownService.startforeground";
    public static String ACTION_STOP_FOREGROUND  = "com.seldelin.metrorestfree.CountdownService.stopforeground";


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Has no methods, so binding gives a client nothing beyond a connection to the service.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, so earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(channelId,
                    "My Background metrorest Service",
                    NotificationManager.IMPORTANCE_NONE);
            serviceChannel.setLightColor(Color.BLUE);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the countdown and the pending alarm
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        if(alarmManager != null){
            alarmManager.cancel(alarmIntent);
        }
    }


    // start fg service with notification
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent, so there is no
        // trip to count down
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if(intent.getAction().equals(ACTION_START_FOREGROUND)) {
            // The PendingIntent to launch our activity if the user selects this notification
            Intent startAppIntent;
            // A missing "isCombo" extra counts as false and selects DisplayInfoActivity.
            if (!intent.getBooleanExtra("isCombo", false)) {
                startAppIntent = new Intent(this, DisplayInfoActivity.class);
            } else {
                startAppIntent = new Intent(this, DisplayInfoActivityCombo.class);
            }
            // CLEAR_TOP together with SINGLE_TOP brings back an existing instance of the screen
            // instead of stacking a new copy.
            startAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setContentTitle(getText(R.string.notifTicker));
            notificationBuilder.setContentText(getText(R.string.notifTitle));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notification = notificationBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
            // Id 1 is used for every later startForeground call, so each tick and the finish
            // notice replace this same notification.
            startForeground(1,notification);

            // Duration in milliseconds. When the extra is absent it is 0, so the alarm is due at
            // once and the timer finishes almost immediately.
            long timeout = intent.getLongExtra("ftime",0);

            Intent alarmReceiverIntent = new Intent();
            alarmReceiverIntent.setClass(this, MyBroadcastReceiver.class);
            // The request code is fixed, so every start produces the same PendingIntent. set then
            // replaces any earlier alarm, and cancel in onDestroy matches it.
            alarmIntent = PendingIntent.getBroadcast(this, 234324243, alarmReceiverIntent, 0);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, alarmIntent);
            // A new start replaces the countdown that runs, so the old one cannot finish early.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(timeout, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // For example, 3725000 ms gives 3725 s, shown as 1:02:05 (3725/3600=1,
                    // 125/60=2, 3725%60=5).
                    long seconds = millisUntilFinished / 1000;
                    String timerText = getResources().getString(R.string.timeLeft)+
                            String.format("%01d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
                    notificationBuilder.setContentText(timerText);
                    startForeground(1,notificationBuilder.build());
                }

                @Override
                public void onFinish() {
                    // The finish notice is built from the builder, so it lacks the ongoing and
                    // no-clear flags that were set on the first notification object.
                    stopForeground(true);
                    notificationBuilder.setContentTitle(getResources().getString(R.string.notifDoneTitle));
                    notificationBuilder.setContentText(getResources().getString(R.string.notifDoneText));
                    notificationBuilder.setTicker(getResources().getString(R.string.notifDoneTicker));
                    // set intent to popup activity
                    Intent intent = new Intent();
                    intent.setClass(CountdownService.this, PopupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent notificationIntent = PendingIntent.getActivity(CountdownService.this,
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(notificationIntent);
                    startForeground(1, notificationBuilder.build());
                }

            }.start();

        } else if (intent.getAction().equals(ACTION_STOP_FOREGROUND)) {
            stopForeground(true);
            stopSelf();
        }
        // A sticky restart delivers a null intent, which the check at the top of this method
        // handles.
        return START_STICKY;
    }

}
