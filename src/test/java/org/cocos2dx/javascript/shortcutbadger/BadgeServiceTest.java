/*
 * Robolectric tests for BadgeService as the app starts it: the activity must start it, a second
 * start command must not add a second check loop, destroy must stop the loop, a badge must be
 * broadcast once per local day within the 20 hour, and setNotificationBadge must switch between
 * countdown, ready and badge-count states. The tests fake a launcher by registering a receiver,
 * move local time by installing a shifted default time zone, and advance time by idling the main
 * looper thirty seconds at a time.
 */
package org.cocos2dx.javascript.shortcutbadger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BadgeServiceTest {

    private static final long DAY = 86400000L;
    /**
     * Saved because at() replaces the JVM-wide default zone, which later tests would otherwise
     * inherit.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BadgeService> controller;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // Stands in for the launcher: a receiver of the badge broadcast.
    private void launcher() {
        ComponentName launcher = new ComponentName("launcher", "Badge");
        // ShortcutBadger needs a receiver for this action to broadcast to; without it setCount
        // records no broadcast, as the last test checks.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    // Local time becomes half past the hour, daysBack days earlier.
    private static void at(int hour, int daysBack) {
        // The offset depends only on the time of day: if the UTC time is 03:00 and hour is 20, the
        // target 20:30 minus 03:00 gives 17.5 hours, and floorMod keeps any negative difference
        // within one day.
        long offset = Math.floorMod((hour * 60 + 30) * 60000L - System.currentTimeMillis(), DAY);
        // Subtracting whole days leaves the time of day unchanged and moves only the local date.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset - daysBack * DAY), "test"));
    }

    // Launches the app, then starts the service as the host does.
    private BadgeService launchAt(int hour) {
        launcher();
        at(hour, 0);
        // Fails with a NullPointerException if the activity started no service.
        Intent intent = shadowOf(Robolectric.setupActivity(AppActivity.class)).getNextStartedService();
        assertEquals(BadgeService.class.getName(), intent.getComponent().getClassName());
        // Start id 1 marks the first start; later tests send id 2 through this controller.
        controller = Robolectric.buildService(BadgeService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private List<Integer> badges() {
        // Reads every recorded broadcast, taking 0 where the badge_count extra is missing.
        return shadowOf(app).getBroadcastIntents().stream().map(i -> i.getIntExtra("badge_count", 0)).toList();
    }

    private long checks() {
        // Counts the log lines the service writes for each check, so it measures how often the
        // check loop has run.
        return ShadowLog.getLogsForTag("jfy").stream().filter(log -> log.msg.equals("Calenda1r====")).count();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(66);
    }

    private void idle30s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void launchStartsBadgeService() {
        launchAt(10);
        assertEquals(1, checks());
    }

    @Test
    public void badgeIsSetOnceADayInThe20HourOnly() {
        launchAt(10);
        assertEquals(List.of(), badges());
        at(20, 0);
        idle30s();
        // The second check in the same hour and day must add no badge.
        idle30s();
        assertEquals(List.of(1), badges());
        // A day earlier counts as a new date, so one more badge is expected.
        at(20, 1);
        idle30s();
        assertEquals(List.of(1, 1), badges());
    }

    @Test
    public void secondStartCommandStartsNoSecondLoop() {
        launchAt(10);
        controller.startCommand(0, 2);
        idle30s();
        // Two checks, not three: the initial one plus one after thirty seconds, so only one loop
        // runs.
        assertEquals(2, checks());
    }

    @Test
    public void countdownThenReadyNotification() {
        BadgeService service = launchAt(10);
        // 93725000 ms is 26 hours (93600000) plus 125000 ms, which is 2 minutes 5 seconds.
        service.setNotificationBadge(93725000, 0);
        assertEquals("Countdown 26:02:05", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("word_badge", notification().getChannelId());
        assertEquals(66, shadowOf(service).getLastForegroundNotificationId());
        service.setNotificationBadge(0, 0);
        assertEquals("100 coins are ready for you to collect.", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void badgeCountRemovesNotificationAndForeground() {
        BadgeService service = launchAt(10);
        service.setNotificationBadge(1000, 0);
        service.setNotificationBadge(0, 3);
        assertEquals(List.of(3), badges());
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.setNotificationBadge(1000, 0);
        // A countdown shown after a badge count carries no number on the notification.
        assertEquals(0, notification().number);
    }

    @Test
    public void tappingNotificationOpensApp() throws Exception {
        launchAt(10).setNotificationBadge(1000, 0);
        notification().contentIntent.send();
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyRemovesNotificationAndStopsChecks() {
        launchAt(10).setNotificationBadge(1000, 0);
        controller.destroy();
        assertNull(notification());
        idle30s();
        // The count stays at the launch check, so destroy stopped the loop.
        assertEquals(1, checks());
    }

    @Test
    public void setCountSetsBadgeOnlyWithLauncher() {
        BadgeUtils.setCount(2, app);
        assertEquals(List.of(), badges());
        launcher();
        BadgeUtils.setCount(2, app);
        assertEquals(List.of(2), badges());
    }
}
