package dk.selvevik.smartalert;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Objects;

public class Popup extends AppCompatActivity implements SensorEventListener {
    private static final String TAG = "PopUp fenceService";
    Ringtone defaultRingtone;
    TextView textView_popup_headline;
    TextView textView_send_ok_message;
    TextView textView_Countdown;
    private ConstraintLayout constraintLayout;
    ImageView imageView_popup_icon;
    Vibrator vibrator;
    private SensorManager sensorManager;
    private long lastUpdate;
    Boolean timer;
    FusedLocationProviderClient mFusedLocationClient;
    Button yesButton;
    Button noButton;
    private LocationCallback mLocationCallback;
    Double latitude;
    Double longitude;
    String position;
    private CountDownTimer countDownTimer;
    Boolean myLocationOn;
    String sms_phone_number;

    /**
     * The duration of the countdown in milliseconds.
     */
    private final long ringToneDuration = 60000;

    /**
     * The duration of the countdown timer tick interval in milliseconds (1 second).
     */
    private final long oneSecondInterval = 1000;


    /**
     * The popup stops the notification service and shows a 60 s countdown with vibration and a
     * ringtone. If nobody cancels by shaking or tapping, it sends an alert SMS, plus the position
     * when location tracking is on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Popup activation received");
        setContentView(R.layout.activity_popup);

        //Turn on the screen and make it unlock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //Initiate vibrator and stop notificationService
        vibrator = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // It is started again in shutdown() once the popup is done.
        stopNotificationService();
        //Manage timer state
        timer = true;

        //Get number for SMS
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        myLocationOn = preferences.getBoolean("MY_LOCATION_ON", false);
        sms_phone_number = preferences.getString("SMS_PHONE_NUMBER", String.valueOf(getResources().getInteger(R.integer.sms_phone_number)));
        Log.i(TAG, myLocationOn + " " + sms_phone_number);

        //If location tracking is on then start requesting locations
        //Check permission to fine location; without it the alarm still runs, with no position
        if (myLocationOn && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            //Set up request
            LocationRequest mLocationRequest = new LocationRequest();
            // A fix is requested every 10 s, so the 60 s countdown can see about six updates.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            //Set up callback function
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    //Saved last location in standby
                    for (Location location : locationResult.getLocations()) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        position = "http://maps.google.com/?q="
                                + latitude.toString()
                                + ","
                                + longitude.toString();
                    }
                }
            };

            // Start listening for location updates
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }

        //Keep the screen on and go fullscreen
        View decorView = this.getWindow().getDecorView();
        decorView.setKeepScreenOn(true);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        //Set icon and headline to default
        imageView_popup_icon = findViewById(R.id.popup_icon);
        imageView_popup_icon.setImageResource(R.drawable.ic_vector_hour);
        textView_popup_headline = findViewById(R.id.popup_textview_headline);
        textView_popup_headline.setText(R.string.popup_headline_pending);
        textView_popup_headline.setGravity(Gravity.CENTER);

        //Hid this option by default
        textView_send_ok_message = findViewById(R.id.textView_ok_message_question);
        textView_send_ok_message.setVisibility(View.INVISIBLE);

        // Setup countdown text
        textView_Countdown = findViewById(R.id.popup_countdown);
        textView_Countdown.setGravity(Gravity.CENTER);


        // Get access to the yes and no buttons
        yesButton = findViewById(R.id.yes_send_button);
        noButton = findViewById(R.id.no_send_button);

        // Initially both buttons are hidden
        yesButton.setVisibility(View.INVISIBLE);
        noButton.setVisibility(View.INVISIBLE);

        //Time sequence
        countDownTimer = new AlarmCountDownTimer(ringToneDuration, oneSecondInterval);
        countDownTimer.start();
        //Start vibrator
        customVibratePatternNoRepeat();
        //Setup ringtone
        defaultRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
        //Shake sensor sensitization
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        lastUpdate = SystemClock.elapsedRealtime();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        //OnCLick Listener to make it possible to disable alarm
        constraintLayout = findViewById(R.id.popup_layout);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAndShut();
            }});

        // Makes the "No, do not send" button work.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textView_popup_headline.setVisibility(View.INVISIBLE);
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
                textView_send_ok_message.setVisibility(View.INVISIBLE);
                imageView_popup_icon.setImageResource(R.drawable.ic_vector_annulleret);
                // No SMS is sent on this path. The popup only closes after the shutdown delay.
                shutdown();
            }
        });

        // Makes the "Yes, send" button work.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendOkSms() already calls shutdown(), so this handler only needs to hide the
                // buttons and question.
                sendOkSms();
                noButton.setVisibility(View.INVISIBLE);
                yesButton.setVisibility(View.INVISIBLE);
                textView_send_ok_message.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** When activity retrive Accelerometer, then cancelled it if shake detected **/
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            getAccelerometer(event);
        }
    }

    /** Get Accelerometer change of axis,
     * calculate G force on all axis together,
     * then cancelled it if G-force is above 2 G's
     * @param event the accelerometer event
     */
    private void getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        long actualTime = SystemClock.elapsedRealtime();
        // The sum of squares is divided by g squared, so this compares the squared magnitude: at
        // rest it is about 1, and a value of 4 means a total acceleration of 2 g.
        float normalisedGForce = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        //Cancelled it when G force is above 2 G's
        if (normalisedGForce >= 2 * 2) {
            //Debounce
            if (actualTime - lastUpdate < 200) {
                return;
            }
            lastUpdate = actualTime;
            stopAndShut();
        }
    }

    @Override
    // Accuracy changes are not used.
    public void onAccuracyChanged(Sensor sensor, int i) {
    }


    /**
     * Shutdown Popup Activity, plus shutdown of location updates,
     * then restart NotificationService, finally activity is shutdown
     */
    public void shutdown() {
        //Shutdown location service
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        //Restart the notification service
        restartNotificationService();
        //When sleeping 3 seconds then shutdown activity.
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Send the OK SMS, show it on screen and shut down.
     */
    public void sendOkSms() {
        imageView_popup_icon.setImageResource(R.drawable.ic_vector_flueben);
        textView_popup_headline.setText(R.string.popup_headline_OK_send);
        textView_popup_headline.setGravity(Gravity.CENTER);
        String smsOkMessage = PreferenceManager.getDefaultSharedPreferences(this).getString("SMS_OK_MESSAGE", getString(R.string.sms_ok_message));
        // The sent and delivery intents are null, so the app gets no report of whether the message
        // was delivered.
        SmsManager.getDefault().sendTextMessage(sms_phone_number, null, smsOkMessage, null, null);
        shutdown();
    }

    /**
     * This is reached from a background tap or a shake. Cancelling the countdown here means
     * onFinish() never runs, so no alert SMS is sent.
     */
    public void stopAndShut() {
        imageView_popup_icon.setImageResource(R.drawable.ic_vector_annulleret);
        findViewById(R.id.popup_countdown).setVisibility(View.INVISIBLE);
        textView_popup_headline.setText(R.string.popup_headline_cancelled);
        textView_popup_headline.setGravity(Gravity.CENTER);
        Objects.requireNonNull((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        vibrator.cancel();
        defaultRingtone.stop();
        countDownTimer.cancel();
        // Unregistering stops later shakes from calling this method again while the shutdown delay
        // is running.
        stopSensorManager();
        shutdown();
    }

    private void stopSensorManager() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Inner class to support countdown ring.
     */
    public class AlarmCountDownTimer extends CountDownTimer {

        public AlarmCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timer = false;
            defaultRingtone.stop();
            imageView_popup_icon.setImageResource(R.drawable.ic_vector_udraabstegn);
            textView_popup_headline.setText(R.string.popup_headline_send);
            textView_popup_headline.setGravity(Gravity.CENTER);
            findViewById(R.id.popup_countdown).setVisibility(View.INVISIBLE);
            textView_send_ok_message.setVisibility(View.VISIBLE);
            textView_send_ok_message.setText(R.string.popup_headline_send_ok_question);
            findViewById(R.id.no_send_button).setVisibility(View.VISIBLE);
            findViewById(R.id.yes_send_button).setVisibility(View.VISIBLE);
            // With the listener removed, a shake can no longer reach stopAndShut() after the alert
            // SMS has gone out.
            stopSensorManager();
            String smsAlertMessage = PreferenceManager.getDefaultSharedPreferences(Popup.this).getString("SMS_ALERT_MESSAGE", getString(R.string.sms_alert_message));
            SmsManager.getDefault().sendTextMessage(sms_phone_number, null, smsAlertMessage, null, null);
            //If location tracking is on then also send the position
            if (myLocationOn && position != null) {
                SmsManager.getDefault().sendTextMessage(sms_phone_number, null, position, null, null);
            }
            // Disabling the layout stops a background tap from showing "cancelled" after the alert
            // was already sent.
            constraintLayout.setEnabled(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds, so 59999 ms is displayed as 59.
            textView_Countdown.setText(String.valueOf(millisUntilFinished / 1000));
            // This fires when the whole-second value reaches 53, about seven seconds after start.
            // By then the roughly 5.4-second vibration pattern has ended, so the ringtone follows
            // it.
            if (53 == millisUntilFinished / 1000) {
                defaultRingtone.play();
            }
        }
    }

    /**
     * Restart dk.selvevik.smartalert.NotificationService
     */
    private void restartNotificationService() {
        Intent notificationService = new Intent(getApplicationContext(), NotificationService.class);
        startService(notificationService);
        Log.i(TAG, "ScreenStateService started form PopUp");
    }

    /**
     * Stop dk.selvevik.smartalert.NotificationService
     */
    private void stopNotificationService() {
        Intent notificationService = new Intent(getApplicationContext(), NotificationService.class);
        stopService(notificationService);
    }


    /**
     * Custom vibrating pattern with the given timings, played once.
     */
    public void customVibratePatternNoRepeat() {
        // The timings alternate off and on in milliseconds, starting with a 0 ms delay. They total
        // 5400 ms, and -1 plays the pattern once with no repeat.
        long[] timings = {0, 200, 200, 200, 200, 200, 600, 600, 200, 600, 200, 600, 600, 200, 200, 200, 200, 200};
        vibrator.vibrate(timings, -1);
    }
}
