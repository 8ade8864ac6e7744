/*
 * Runs Popup under Robolectric with a fake 60000 ms ringtone, a ring volume of 5 and an added
 * accelerometer, then moves the main looper forward in seconds to follow its countdown. The tests
 * expect the alert SMS 60 s after start, unless a tap or a shake of 2 g cancels it first, and then
 * a yes/no choice about sending the OK SMS. Every ending checks that Popup restarts
 * NotificationService and finishes 3 s later. Sent texts are read from the shadow SmsManager's
 * last sent message.
 */
package dk.selvevik.smartalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the default SmsManager, shared by every Popup built in a test; it records the last
     * text sent.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // Registers media info for the default ringtone URI so the shadow MediaPlayer can prepare
        // it: 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Sets a non-zero ring volume before any popup starts.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Robolectric lists no sensors by default; the popup finds this one when it registers for
        // accelerometer events.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    private Popup start() {
        Popup popup = Robolectric.buildActivity(Popup.class).setup().get();
        // Clears starts made during creation, so assertRestartsAndCloses only sees the restart at
        // the end.
        shadowOf(app).clearStartedServices();
        return popup;
    }

    private static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void shake(float g) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, g * SensorManager.GRAVITY_EARTH}).build());
    }

    /** The popup restarts the watch and closes 3 s later. */
    private void assertRestartsAndCloses(Popup popup) {
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(popup.isFinishing());
        seconds(3);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void countdownEndsInTheAlertSmsAndYesSendsTheOkSms() {
        prefs.edit().putString("SMS_PHONE_NUMBER", "4711").putString("SMS_ALERT_MESSAGE", "Help me")
                .putString("SMS_OK_MESSAGE", "I am fine").commit();
        Popup popup = start();
        // Creation starts vibrating at once with exactly this pattern.
        assertArrayEquals(new long[]{0, 200, 200, 200, 200, 200, 600, 600, 200, 600, 200, 600, 600, 200, 200, 200, 200, 200},
                shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        seconds(5);
        // Five seconds in, the ringtone has not started yet.
        assertFalse(popup.defaultRingtone.isPlaying());
        seconds(1);
        // Six seconds in, the countdown label reads 53 and the ringtone plays, but no SMS has gone
        // out.
        assertEquals("53", popup.textView_Countdown.getText().toString());
        assertTrue(popup.defaultRingtone.isPlaying());
        assertNull(sms.getLastSentTextMessageParams());

        // 54 more seconds make 60 in all: the alert goes to the saved number with the saved text,
        // and the OK question appears.
        seconds(54);
        assertEquals("4711", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Help me", sms.getLastSentTextMessageParams().getText());
        assertEquals(app.getString(R.string.popup_headline_send_ok_question),
                ((TextView) popup.findViewById(R.id.textView_ok_message_question)).getText().toString());

        popup.findViewById(R.id.yes_send_button).performClick();
        // Yes sends the saved OK text as the last message.
        assertEquals("I am fine", sms.getLastSentTextMessageParams().getText());
        assertRestartsAndCloses(popup);
    }

    @Test
    public void noSendsNothingAfterTheAlert() {
        Popup popup = start();
        seconds(61);
        // With no saved settings, the popup sends to 12345678 with the sms_alert_message resource
        // as text.
        assertEquals("12345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sms_alert_message), sms.getLastSentTextMessageParams().getText());
        // Clearing lets the next check tell whether No sent anything.
        sms.clearLastSentTextMessageParams();

        popup.findViewById(R.id.no_send_button).performClick();
        assertNull(sms.getLastSentTextMessageParams());
        assertRestartsAndCloses(popup);
    }

    @Test
    public void tapCancelsTheAlert() {
        Popup popup = start();
        seconds(10);
        // Ten seconds in, a tap on the layout cancels the alert, and a further 60 s still send
        // nothing.
        popup.findViewById(R.id.popup_layout).performClick();
        assertRestartsAndCloses(popup);
        seconds(60);
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void shakeOfTwoGCancelsTheAlert() {
        Popup popup = start();
        seconds(1);
        // 1.99 g leaves the alert pending and 2 g cancels it, so the limit lies above 1.99 g and
        // at most 2 g.
        shake(1.99f);
        assertEquals(app.getString(R.string.popup_headline_pending),
                ((TextView) popup.findViewById(R.id.popup_textview_headline)).getText().toString());

        shake(2f);
        assertEquals(app.getString(R.string.popup_headline_cancelled),
                ((TextView) popup.findViewById(R.id.popup_textview_headline)).getText().toString());
        assertRestartsAndCloses(popup);
        seconds(60);
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void positionGoesOutAfterTheAlertWithLocationOn() {
        prefs.edit().putBoolean("MY_LOCATION_ON", true).commit();
        start();
        seconds(61);
        // MY_LOCATION_ON alone is not enough: without ACCESS_FINE_LOCATION the last SMS is the
        // plain alert.
        assertEquals(app.getString(R.string.sms_alert_message), sms.getLastSentTextMessageParams().getText());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.5);
        location.setLongitude(12.25);
        // The simulated GPS fix at 55.5, 12.25 is expected to come out as a maps link in the last
        // SMS, after the alert.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        seconds(61);
        assertEquals("http://maps.google.com/?q=55.5,12.25", sms.getLastSentTextMessageParams().getText());
    }
}
