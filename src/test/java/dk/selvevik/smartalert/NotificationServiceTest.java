/*
 * Runs NotificationService under Robolectric and sends fake screen broadcasts, moving the main
 * looper forward in minutes so the delayed alarm can fire or be cancelled. window() saves a
 * daytime window relative to the current time, plus a five-minute delay, before the service reads
 * it. The alarm reads the window again each time it fires, so a test can change the window
 * mid-count. Started activities are read from the shadow application to see whether Popup opened.
 * The last test follows BOOT_COMPLETED through BootReceiver to MainActivity starting the service
 * again.
 */
package dk.selvevik.smartalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Saves a daytime window from the given hours before now to the given hours after now. */
    private void window(long hoursBefore, long hoursAfter) {
        long now = System.currentTimeMillis();
        // Absolute epoch milliseconds are saved; inDaytime reduces them modulo a day, so only
        // their time of day matters.
        prefs.edit().putLong("DAY_START_TIME", now - hoursBefore * HOUR)
                .putLong("DAY_STOP_TIME", now + hoursAfter * HOUR).putInt("DELAY_BEFORE_ALARM_STARTS", 5).commit();
    }

    private ServiceController<NotificationService> startWatch() {
        // create() registers the screen receiver and shows the foreground notification;
        // startCommand stands for a startService call.
        return Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
    }

    private void screen(String action, int minutes) {
        app.sendBroadcast(new Intent(action));
        // Sends the broadcast, then runs the main looper forward so the receiver and any alarm due
        // in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void screenOffForTheDelayInsideTheWindowOpensThePopup() {
        window(1, 1);
        ServiceController<NotificationService> watch = startWatch();
        Notification notification = shadowOf(watch.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        screen(Intent.ACTION_SCREEN_OFF, 4);
        // Four of the five minutes have passed, so no popup yet.
        assertNull(startedActivity());
        // The fifth minute fires the alarm inside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(Popup.class.getName(), popup.getComponent().getClassName());
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void screenOnStoppingOrOutsideTheWindowOpensNothing() {
        window(1, 1);
        ServiceController<NotificationService> watch = startWatch();
        screen(Intent.ACTION_SCREEN_OFF, 4);
        // Screen-on removes the pending alarm, so ten more minutes open nothing.
        screen(Intent.ACTION_SCREEN_ON, 10);
        assertNull(startedActivity());

        screen(Intent.ACTION_SCREEN_OFF, 4);
        // destroy() removes the alarm and the receiver, so the count started just before never
        // fires.
        watch.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(startedActivity());

        // From an hour after now, past midnight, to an hour before now
        window(-1, -1);
        watch = startWatch();
        screen(Intent.ACTION_SCREEN_OFF, 6);
        // The alarm fired at five minutes outside the window and posted a new five-minute count.
        assertNull(startedActivity());
        // The count goes on, and opens the popup once now is inside the window, here from an hour
        // before now, past midnight, to two hours before now
        window(1, -2);
        // The second count ends here; the alarm reads the preferences again, so the new window
        // applies without restarting the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Popup.class.getName(), startedActivity());
    }

    @Test
    public void afterARebootTheWatchComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        prefs.edit().putBoolean("SMART_ALERT_ON", true).commit();
        // The broadcast reaches BootReceiver, which queues MainActivity with BOOT set to true.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("BOOT", false));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With BOOT set, the activity starts the watch and finishes during setup.
        assertTrue(activity.isFinishing());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
