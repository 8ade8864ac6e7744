/*
 * Runs as a foreground service with an ongoing low-importance notification and watches screen-on
 * and screen-off broadcasts on the main looper. A screen-off event, or a screen already dark at
 * creation, posts the alarm runnable after the saved delay in minutes. Every screen broadcast
 * first removes any pending alarm, so screen-on cancels the count and a repeated screen-off
 * restarts it. When the alarm fires inside the saved daytime window it starts Popup; otherwise it
 * posts itself again for another full delay. onDestroy removes the pending alarm and the receiver,
 * so nothing fires after a stop.
 */
package dk.selvevik.smartalert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

/**
 * The watch. While it runs it shows an ongoing notification. When the screen has been off for
 * DELAY_BEFORE_ALARM_STARTS minutes it opens Popup, if that is inside the daytime window, and
 * else counts again. The screen coming on cancels the count.
 */
public class NotificationService extends Service {
    private static final String CHANNEL_ID = "smart_alert";

    /**
     * The receiver and the alarm both run on the main thread, so removing and posting the alarm
     * never interleave.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable alarm = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(NotificationService.this);
            // The defaults are milliseconds of the UTC day, the form inDaytime reads: 28800000 is
            // 08:00 and 79200000 is 22:00.
            long dayStartTime = sharedPrefs.getLong("DAY_START_TIME", 28800000);
            long dayStopTime = sharedPrefs.getLong("DAY_STOP_TIME", 79200000);
            if (inDaytime(System.currentTimeMillis(), dayStartTime, dayStopTime)) {
                Intent popup = new Intent(NotificationService.this, Popup.class);
                popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(popup);
            } else {
                // Outside the window the count starts over, so the popup comes at the first full
                // delay that ends inside the window, not at the window's start.
                startCount();
            }
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing first means a repeated SCREEN_OFF restarts the count instead of queuing a
            // second alarm.
            handler.removeCallbacks(alarm);
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                startCount();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel created above must exist before this notification is used on API 26 and
        // later.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        // A screen that is already off sends no broadcast, so the count is started here instead.
        if (!getSystemService(PowerManager.class).isInteractive()) {
            startCount();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // registers the receiver again and restarts the count if the screen is off.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(alarm);
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startCount() {
        // The default is 60 minutes. An int times the long MINUTE_IN_MILLIS is computed in long,
        // so large delays do not overflow.
        int delayBeforeAlertTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("DELAY_BEFORE_ALARM_STARTS", 60);
        handler.postDelayed(alarm, delayBeforeAlertTime * DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The window runs from start to stop, both in milliseconds of the day in UTC, and may wrap
     * past midnight.
     */
    private static boolean inDaytime(long now, long start, long stop) {
        // floorMod keeps every value in 0..DAY_IN_MILLIS-1, even for negative input, so saved
        // epoch times before or after today reduce to their time of day.
        long time = Math.floorMod(now, DateUtils.DAY_IN_MILLIS);
        start = Math.floorMod(start, DateUtils.DAY_IN_MILLIS);
        stop = Math.floorMod(stop, DateUtils.DAY_IN_MILLIS);
        // Example: start 22:00 and stop 06:00 wrap past midnight, so 23:00 (time >= start) and
        // 05:00 (time < stop) are inside and 12:00 is not. Equal start and stop give an empty
        // window.
        return start <= stop ? time >= start && time < stop : time >= start || time < stop;
    }
}
