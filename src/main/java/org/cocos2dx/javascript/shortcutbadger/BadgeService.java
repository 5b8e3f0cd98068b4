/*
 * A started service that polls the clock and sets a launcher badge count of one once per day, and
 * can post an ongoing notification with a countdown or a coins-ready message. onStartCommand
 * creates the Handler once and queues the runnable, which reposts itself every 30 seconds until
 * onDestroy clears the handler's queue. The day and isShow fields let the badge fire once per
 * calendar day. setNotificationBadge builds the notification and channel on first use and reuses
 * them afterwards.
 */
package org.cocos2dx.javascript.shortcutbadger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lydia.wordsgame.word.talent.R;

import java.util.Calendar;

import org.cocos2dx.javascript.AppActivity;

public class BadgeService extends Service {

    /**
     * Static and assigned in onCreate; setNotificationBadge does nothing while it is null.
     */
    private static NotificationManager notificationManager;
    private Notification.Builder builder;
    private NotificationChannel channel;
    private int day;
    private Handler handler;
    /**
     * True once the badge has been set during the current day.
     */
    private boolean isShow;
    private long lastTime;
    // Checks every 30 seconds and sets the badge once per day at 20:00.
    Runnable runnable = new Runnable() {
        public void run() {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // A change in day of month clears isShow so the 20:00 check can fire again.
            if (day != calendar.get(Calendar.DAY_OF_MONTH)) {
                isShow = false;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            Log.e("jfy", "Calenda1r====");
            // With polling every 30 seconds, the hour 20 matches about 120 times; isShow lets only
            // the first match set the badge.
            if (hour == 20 && !isShow) {
                isShow = true;
                Log.e("jfy", "Calenda1r===34=");
                BadgeUtils.setCount(1, BadgeService.this);
            }
            // Reposting keeps the loop alive; it ends only when onDestroy removes the handler's
            // callbacks.
            handler.postDelayed(this, 30000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, e.g. 3725000 gives "01:02:05"; hours
     * are not wrapped, so 90000000 gives "25:00:00".
     */
    private String timeToHours(long time) {
        long seconds = time / 1000;
        return String.format("%02d", seconds / 3600) + ":" + String.format("%02d", (seconds / 60) % 60) + ":" + String.format("%02d", seconds % 60);
    }

    public void onCreate() {
        super.onCreate();
        Log.e("cocos", "time======BadgeService");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public void onDestroy() {
        if (handler != null) {
            // A null token removes every queued callback, including the pending runnable.
            handler.removeCallbacksAndMessages(null);
        }
        // Id 66 is the same id used by notify and startForeground below.
        notificationManager.cancel(66);
        stopForeground(true);
        Log.e("jfy", "onDestroy====");
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands skip this block, so only one polling loop runs.
        if (handler == null) {
            handler = new Handler();
            handler.post(runnable);
            // Set before the queued runnable runs on this thread, so its first pass does not see a
            // day change.
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            Log.e("jfy", "Calenda1r=2===");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void setNotificationBadge(long time, int badgeCount) {
        if (notificationManager != null) {
            if (builder == null) {
                builder = new Notification.Builder(this).setContentTitle("Free coins").setContentText("100 coins are ready for you to collect.").setSmallIcon(R.mipmap.notification_icon).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_DEFAULT).setVibrate(new long[]{0}).setSound(null).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, AppActivity.class), 0));
            }
            // A positive time in milliseconds shows a countdown; zero or negative restores the
            // default text.
            if (time > 0) {
                builder.setContentText("Countdown " + timeToHours(time));
            } else {
                builder.setContentText("100 coins are ready for you to collect.");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel == null) {
                    channel = new NotificationChannel("word_badge", "badge", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setVibrationPattern(new long[]{0});
                    channel.setSound(null, null);
                }
                if (badgeCount > 0) {
                    channel.setShowBadge(true);
                    builder.setNumber(badgeCount);
                } else {
                    channel.setShowBadge(false);
                    builder.setNumber(0);
                }
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId("word_badge");
            }
            Notification notification = builder.build();
            // A positive count is shown through BadgeUtils, and the notification and foreground
            // state are removed instead of posted.
            if (badgeCount > 0) {
                BadgeUtils.setCount(badgeCount, this);
                notificationManager.cancel(66);
                stopForeground(true);
                return;
            }
            // Posting and going foreground under the same id lets a single cancel remove it.
            notificationManager.notify(66, notification);
            startForeground(66, notification);
        }
    }
}
