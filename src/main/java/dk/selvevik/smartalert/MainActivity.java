/*
 * Builds the settings screen for an alert service. It loads each setting from the default
 * SharedPreferences into fields and views, and every editing control writes its change straight
 * back under the same preference key. notification() starts NotificationService when the on/off
 * flag is set and stops it otherwise. It runs on launch, after a day start or stop time changes,
 * when the toolbar switch flips, and, while the flag is on, once a delay change settles. A contact
 * pick goes through a permission check, an ACTION_PICK activity and onActivityResult into
 * contactPicked. BillingManager callbacks land in MyBillingUpdateListener, which records the
 * subscription flag, while a stored trial end time can gate the screen behind a purchase dialog at
 * launch.
 */
package dk.selvevik.smartalert;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Each handler below updates the in-memory field, its view and its preference together, so the
 * three stay in step within one session.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tag used by every log call in this class, including the photo log in contactPicked.
     */
    private final static String TAG = "BillingManager";
    /**
     * Request code sent with the contact-picker intent; onActivityResult hands a result to
     * contactPicked only when the code matches and the result is RESULT_OK.
     */
    private static final int RESULT_PICK_CONTACT = 100;

    /**
     * Product id used both to start the purchase flow and to recognise a subscription:
     * onPurchasesUpdated accepts any purchase whose SKU contains this text.
     */
    private final static String SUBS_SKU = "sub_1";
    private Boolean smartAlertOn;
    /**
     * The day window bounds are stored as epoch milliseconds of a UTC day, not local time; the
     * pickers add timeZoneOffset to show local hours and subtract it when saving.
     */
    private long dayStartTime;
    private long dayStopTime;
    private FloatingActionButton buy;
    private FloatingActionButton erase;
    /**
     * Part of the trial-expiry test in onCreate: the expiry dialog can appear only while this is
     * false.
     */
    private Boolean freeVersion = true;
    /**
     * In-memory copy of the SUBSCRIPTION preference, read once in onCreate; the billing listener
     * writes the preference, not this field, so its result reaches this field only on the next
     * launch.
     */
    private Boolean subscription;
    String smsAlertMessage;
    String smsOkMessage;
    String smsPhoneNumber;
    Boolean clock24format;
    SeekBar delaySeekBar;
    int delayBeforeAlertTime;
    TextView delaySeekBarText;
    TextView textViewlogging;
    String logging;
    String photoImageString;
    ImageView photoImage;

    TextView smsMessage;
    TextView smsMessageOk;
    ImageView imageViewSmsMessage;
    ImageView imageViewSmsMessageOk;
    TextView smsNumber;
    CheckBox myLocationCheckBox;
    Boolean myLocationOn;

    private TextView startTime;
    ImageView startIcon;

    TextView stopTime;
    ImageView stopIcon;


    /**
     * Holds the time of construction; onCreate adds seven days to it to fix the trial end on a
     * first launch.
     */
    private Calendar cal = Calendar.getInstance();
    ImageView imageViewsmsNumber;
    BillingManager billingManager;


    Calendar calendar = Calendar.getInstance();
    /**
     * Raw UTC offset of the default time zone in milliseconds, as returned by
     * TimeZone.getRawOffset, so daylight saving is not included.
     */
    int timeZoneOffset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Read once so that both time pickers follow the device's 12/24-hour setting.
        this.clock24format = android.text.format.DateFormat.is24HourFormat(getApplicationContext());

        // SMS permission is required for the screen to stay open: a denial closes the activity,
        // and a grant needs no further action.
        final PermissionManager permissionManager = PermissionManager.getInstance(this);
        permissionManager.checkPermissions(Collections.singleton(Manifest.permission.SEND_SMS), new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied() {
                finish();
            }
        });

        // MyBillingUpdateListener answers the end of billing setup by querying existing purchases.
        billingManager = new BillingManager(this, new MyBillingUpdateListener());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        smartAlertOn = sharedPrefs.getBoolean("SMART_ALERT_ON", false);
        dayStartTime = sharedPrefs.getLong("DAY_START_TIME", 28800000); // DefaultValue 08:00 converted to milliseconds
        dayStopTime = sharedPrefs.getLong("DAY_STOP_TIME", 79200000);   // DefaultValue 22:00 converted to milliseconds
        // This stored value is replaced further down by the current zone's offset before any
        // picker reads it.
        timeZoneOffset = sharedPrefs.getInt("TIME_ZONE_OFFSET", 0);
        smsPhoneNumber = sharedPrefs.getString("SMS_PHONE_NUMBER", String.valueOf(12345678));
        smsAlertMessage = sharedPrefs.getString("SMS_ALERT_MESSAGE", getString(R.string.sms_alert_message));
        smsOkMessage = sharedPrefs.getString("SMS_OK_MESSAGE", getString(R.string.sms_ok_message));
        delayBeforeAlertTime = sharedPrefs.getInt("DELAY_BEFORE_ALARM_STARTS", 60);
        logging = sharedPrefs.getString("LOGGING", "Log_start");
        // A null photo means no contact photo has been chosen, so the default account icon is
        // shown instead.
        photoImageString = sharedPrefs.getString("PHOTO", null);
        myLocationOn = sharedPrefs.getBoolean("MY_LOCATION_ON", false);
        // Defaults to true, so on a first launch the buy button is hidden; a later false written
        // by the billing listener shows it again only from the next launch.
        subscription = sharedPrefs.getBoolean("SUBSCRIPTION", true);
        calendar.setTimeInMillis(System.currentTimeMillis());


        buy = findViewById(R.id.buy);
        if (subscription) {
            buy.hide();
        }

        startTime = findViewById(R.id.dailystart);
        // formatDateTime treats the value as an instant and shows it in the local zone; after a
        // picker save the stored value plus the zone offset equals the chosen local time, so the
        // label matches the choice.
        startTime.setText(DateUtils.formatDateTime(this, dayStartTime, DateUtils.FORMAT_SHOW_TIME));
        startTime.setContentDescription(getResources().getString(R.string.daytime_start_title));

        startIcon = findViewById(R.id.daytime_start_icon);


        stopTime = findViewById(R.id.dailystop);
        stopTime.setText(DateUtils.formatDateTime(this, dayStopTime, DateUtils.FORMAT_SHOW_TIME));
        stopTime.setContentDescription(getResources().getString(R.string.daytime_stop_title));

        stopIcon = findViewById(R.id.daytime_stop_icon);

        delaySeekBar = findViewById(R.id.delay_seekbar);
        delaySeekBarText = findViewById(R.id.delay_seekbar_value);
        delaySeekBarText.setText(String.valueOf(delayBeforeAlertTime));
        delaySeekBar.setMax(120);
        // Progress is the delay minus one, so the default 60 becomes progress 59; it is set before
        // the listener is attached further down, so loading the value does not write it back.
        delaySeekBar.setProgress(delayBeforeAlertTime - 1);

        smsNumber = findViewById(R.id.sms_number);
        smsNumber.setText(smsPhoneNumber);

        photoImage = findViewById(R.id.photoImage);
        if (photoImageString == null) {
            photoImage.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_48dp));
        } else {
            // The saved string is the thumbnail URI that contactPicked stored under PHOTO.
            photoImage.setImageURI(Uri.parse(photoImageString));
        }


        smsMessage = findViewById(R.id.sms_message);
        smsMessage.setText(smsAlertMessage);

        imageViewSmsMessage = findViewById(R.id.sms_icon);


        smsMessageOk = findViewById(R.id.sms_ok_message);
        smsMessageOk.setText(smsOkMessage);

        imageViewSmsMessageOk = findViewById(R.id.sms_ok_icon);

        myLocationCheckBox = findViewById(R.id.location_checkbox);
        // The box starts in the saved state; the click handler below keeps the box and
        // myLocationOn aligned.
        myLocationCheckBox.setChecked(myLocationOn);

        TimeZone timezone = TimeZone.getDefault();
        // The current zone's raw offset replaces the loaded value and is saved back at once.
        timeZoneOffset = timezone.getRawOffset();


        // This editor is used again below for the trial end; apply has already queued the offset
        // write.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("TIME_ZONE_OFFSET", timeZoneOffset);
        editor.apply();

        // The trial end is stored as epoch milliseconds under the key "kill"; 0 means it has never
        // been set.
        Long trialEnd = sharedPrefs.getLong("kill", 0);

        // Set trial end date if not set
        if (trialEnd == 0) {
            // First launch: the trial end is now plus seven days, written with commit so it
            // reaches storage synchronously.
            cal.add(Calendar.DATE, 7);
            trialEnd = cal.getTime().getTime();
            editor.putLong("kill", trialEnd);
            editor.commit();
        }
        // If Trialperiod stops show popup and stop activity
        if (trialEnd < System.currentTimeMillis() && !subscription && !freeVersion) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setIcon(R.drawable.ic_launcher_foreground);
            builder.setCancelable(false);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.trial_text);
            builder.setPositiveButton(R.string.buy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the in-memory flag changes here; the stored SUBSCRIPTION value
                            // changes only through the billing listener.
                            subscription = true;
                            billingManager.initiatePurchaseFlow(SUBS_SKU);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the activity, so after the trial ends the settings
                            // stay closed without a purchase.
                            finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // The floating buy button starts the same purchase flow as the expiry dialog.
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscription = true;
                billingManager.initiatePurchaseFlow(SUBS_SKU);
            }
        });

        // Brings the service in line with the saved on/off flag on every launch.
        notification();

        // A launch with the BOOT extra only needs the service start or stop above, so the screen
        // closes straight away; onCreate still finishes wiring the handlers below.
        if (getIntent().getBooleanExtra("BOOT", false)) {
            finish();
        }

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the stored UTC value to local picker fields. Example at UTC+1 (offset
                // 3600000) with dayStartTime 27000000: (27000000 + 3600000) / 3600000 = 8 hours,
                // 30600000 / 60000 = 510 minutes, and 510 % 60 = 30, so the picker opens at 08:30.
                int hour = (int) ((dayStartTime + timeZoneOffset) / DateUtils.HOUR_IN_MILLIS);
                int minute = ((int) ((dayStartTime + timeZoneOffset) / DateUtils.MINUTE_IN_MILLIS)) % 60;
                startTime.setContentDescription("Popup time picker");

                TimePickerDialog timePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        // Inverse of the opening conversion: 08:30 at UTC+1 gives 8*3600000 +
                        // 30*60000 - 3600000 = 27000000. A time earlier than the offset, such as
                        // 00:30 at UTC+1, gives -1800000, which still converts back to 0 hours and
                        // 30 minutes when the picker reopens.
                        dayStartTime = ((hour * DateUtils.HOUR_IN_MILLIS) + (minute * DateUtils.MINUTE_IN_MILLIS) - timeZoneOffset);
                        startTime.setText(DateUtils.formatDateTime(getApplicationContext(), dayStartTime, DateUtils.FORMAT_SHOW_TIME));

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putLong("DAY_START_TIME", dayStartTime);
                        // A display string formatted in the local zone at save time is stored next
                        // to the millis under DAY_START_STRING.
                        editor.putString("DAY_START_STRING", DateUtils.formatDateTime(getApplicationContext(), dayStartTime, DateUtils.FORMAT_SHOW_TIME));
                        editor.apply();
                        // Calls notification() so the service is started again, or stopped, after
                        // the change.
                        notification();

                    }
                }, hour, minute, clock24format);
                timePicker.setTitle("Select Time");
                timePicker.show();
            }
        });

        stopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTime.setContentDescription("Popup time picker");

                // Same UTC-to-local conversion as the start picker, applied to dayStopTime.
                int hour = (int) ((dayStopTime + timeZoneOffset) / DateUtils.HOUR_IN_MILLIS);
                int minute = ((int) ((dayStopTime + timeZoneOffset) / DateUtils.MINUTE_IN_MILLIS)) % 60;

                TimePickerDialog timePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        // Same local-to-UTC conversion as the start time, saved under the DAY_STOP
                        // keys and followed by the same notification() call.
                        dayStopTime = ((hour * DateUtils.HOUR_IN_MILLIS) + (minute * DateUtils.MINUTE_IN_MILLIS) - timeZoneOffset);
                        stopTime.setText(DateUtils.formatDateTime(getApplicationContext(), dayStopTime, DateUtils.FORMAT_SHOW_TIME));
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putLong("DAY_STOP_TIME", dayStopTime);
                        editor.putString("DAY_STOP_STRING", DateUtils.formatDateTime(getApplicationContext(), dayStopTime, DateUtils.FORMAT_SHOW_TIME));


                        editor.apply();
                        notification();

                    }
                }, hour, minute, clock24format);

                timePicker.setTitle("Select Time");
                timePicker.show();
            }
        });


        smsMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.sms_title);
                // The dialog cannot be dismissed by back or an outside tap, so it closes only
                // through OK or Cancel, and only OK applies the edit.
                builder.setCancelable(false);
                final EditText input = new EditText(MainActivity.this);
                input.setPaddingRelative(50, 0, 50, 50);
                input.setText(smsAlertMessage);
                builder.setView(input);


                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                // The text is stored exactly as typed, including an empty string;
                                // field, label and preference all get the same value.
                                editor.putString("SMS_ALERT_MESSAGE", input.getText().toString());
                                editor.apply();
                                smsAlertMessage = input.getText().toString();
                                smsMessage.setText(input.getText().toString());
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                builder.show();
            }

        });

        smsMessageOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.sms_ok_title);
                builder.setCancelable(false);
                final EditText input = new EditText(MainActivity.this);
                input.setText(smsOkMessage);
                input.setPaddingRelative(50, 0, 50, 50);
                builder.setView(input);
                // Same flow as the alert message dialog, but for the SMS_OK_MESSAGE key and the OK
                // message label.
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                editor.putString("SMS_OK_MESSAGE", input.getText().toString());
                                editor.apply();
                                smsOkMessage = input.getText().toString();
                                smsMessageOk.setText(input.getText().toString());
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                builder.show();

            }

        });

        // This is the max that stays in effect: progress 0..119 plus one gives a delay range of
        // 1..120.
        delaySeekBar.setMax(119);
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: progress 0 gives delay 1 and progress 119 gives 120; each change,
                // including each step while dragging, is saved at once.
                delayBeforeAlertTime = progress + 1;

                delaySeekBarText.setText(String.valueOf(delayBeforeAlertTime));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putInt("DELAY_BEFORE_ALARM_STARTS", delayBeforeAlertTime);
                editor.apply();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling on each new touch keeps a countdown from a previous release from
                // firing while the user is still dragging.
                delayTimer.cancel();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Each release starts the 3-second countdown again.
                delayTimer.start();
            }

            // Restarts the service a few seconds after the user stops dragging
            CountDownTimer delayTimer = new CountDownTimer(3 * 1000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // When the switch is off, the finished countdown leaves the service alone.
                    if (smartAlertOn)
                        notification();
                }
            };

        });

        imageViewsmsNumber = findViewById(R.id.phone_number_icon);

        // Tapping the photo chooses the SMS recipient: from the phone book when contacts access is
        // granted, otherwise by typing a number.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Provide permission for accessing contact
                // and define onPermissionGranted and
                // onPermissionDenied method
                permissionManager.checkPermissions(Collections.singleton(Manifest.permission.READ_CONTACTS), new PermissionManager.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {

                        // Define ContactsContract.CommonDataKinds.Phone intent
                        // which will open default phone
                        // book on device
                        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                        // This intent will start activity for result
                        startActivityForResult(i, RESULT_PICK_CONTACT);
                    }

                    @Override
                    public void onPermissionDenied() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.send_sms_to);
                        builder.setCancelable(false);
                        final EditText input = new EditText(MainActivity.this);
                        input.setText(smsPhoneNumber);
                        input.setInputType(InputType.TYPE_CLASS_PHONE);
                        // Without contacts access no contact photo applies, so the view goes back
                        // to the default icon; the PHOTO preference is left unchanged here.
                        photoImage.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_48dp));
                        builder.setView(input);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                        // The typed number is saved as text; the phone input type
                                        // only affects the keyboard.
                                        editor.putString("SMS_PHONE_NUMBER", input.getText().toString());
                                        editor.apply();
                                        smsPhoneNumber = input.getText().toString();
                                        smsNumber.setText(input.getText().toString());
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();

                    }
                });


            }
        });
        myLocationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself when clicked, so setChecked here realigns the box with
                // myLocationOn rather than trusting the click.
                if (myLocationOn) {
                    myLocationOn = false;
                    myLocationCheckBox.setChecked(false);
                } else {
                    // Turning location on requires fine location permission; until it is granted,
                    // myLocationOn stays false.
                    permissionManager.checkPermissions(Collections.singleton(Manifest.permission.ACCESS_FINE_LOCATION), new PermissionManager.PermissionRequestListener() {
                        @Override
                        public void onPermissionGranted() {
                            myLocationOn = true;
                            myLocationCheckBox.setChecked(true);
                            // After a prompt the grant comes later than the save below, so it is saved here too.
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("MY_LOCATION_ON", true).apply();
                        }

                        @Override
                        public void onPermissionDenied() {
                            // Undoes the box's own toggle; myLocationOn is already false on this
                            // path.
                            myLocationCheckBox.setChecked(false);
                        }
                    });
                }
                // Saves the flag as it is at this moment: false after turning off, and still false
                // while a permission request is pending.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("MY_LOCATION_ON", myLocationOn);
                editor.apply();
            }
        });


    } // End onCreate


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check whether the result is ok
        if (resultCode == RESULT_OK) {

            // Check for the request code of the contact picker
            if (requestCode == RESULT_PICK_CONTACT) {

                contactPicked(data);
            }
        } else {

            // Reached for any non-OK result, whatever its request code; the result is only logged.
            Log.e("MainActivity", "Failed to pick contact");
            return;
        }
    }

    /**
     * Reads the number and thumbnail URI from the first row of the picked phone entry and copies
     * them into the field, the views and the preferences.
     */
    private void contactPicked(Intent data) {
        String phoneNo = null;

        String personName = null;

        Uri uri = null;

        String photoUri = null;

        try {

            // Getdata() method will have the Content Uri of the selected contact
            uri = data.getData();

            // Query the content uri
            Cursor cursor = null;
            // Each step is guarded against a null URI or cursor; without a cursor, phoneNo and
            // photoUri stay null.
            if (uri != null) {
                cursor = getContentResolver().query(uri, null, null, null, null);
            }
            if (cursor != null) {
                cursor.moveToFirst();
            }

            // column index of the data1 like phone number

            int phoneIndex = 0;
            if (cursor != null) {
                phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            }

            int nameIndex = 0;
            if (cursor != null) {
                nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            }
            int photoIndex = 0;
            if (cursor != null) {
                photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
            }

            if (cursor != null) {
                // If the cursor has no row, getString throws and the catch below skips every later
                // step, so no preference is written.
                phoneNo = cursor.getString(phoneIndex);
            }
            if (cursor != null) {
                personName = cursor.getString(nameIndex);
            }
            if (cursor != null) {
                photoUri = cursor.getString(photoIndex);
            }


            // A null number keeps the previous recipient in the field, the label and the
            // preference.
            if (phoneNo != null) {
                smsPhoneNumber = phoneNo;
                smsNumber.setText(phoneNo);
            }
            if (photoUri != null)
                photoImage.setImageURI(Uri.parse(photoUri));
            else
                photoImage.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_48dp));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            if (phoneNo != null)
                editor.putString("SMS_PHONE_NUMBER", phoneNo);
            // Storing null under PHOTO removes the key, so the next launch finds no photo and
            // shows the default icon.
            if (photoUri != null) {
                editor.putString("PHOTO", photoUri);
                Log.i(TAG, "PHOTO: " + photoUri);
            } else
                editor.putString("PHOTO", null);
            editor.apply();


            // Close the cursor
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a bad pick leaves the activity running with
            // its earlier settings.
            e.printStackTrace();
        }

    }


    /**
     * Starting a service that is already running delivers another start request rather than a
     * second instance, so this can be called after each settings change.
     */
    public void notification() {
        if (smartAlertOn == true) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        } else {
            Intent intent = new Intent(this, NotificationService.class);
            stopService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The switch lives in the menu item's action view, inflated from use_switch, and starts in
        // the saved on/off state.
        menu.findItem(R.id.mySwitch).setActionView(R.layout.use_switch);
        View view = menu.findItem(R.id.mySwitch).getActionView();
        SwitchCompat onSwitch = view.findViewById(R.id.on_switch);
        // The checked state is set before the listener is attached, so the initial state neither
        // saves nor restarts anything.
        onSwitch.setChecked(smartAlertOn);

        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    smartAlertOn = true;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putBoolean("SMART_ALERT_ON", smartAlertOn);

                    editor.apply();
                } else {
                    smartAlertOn = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putBoolean("SMART_ALERT_ON", smartAlertOn);
                    // Switching off also stores "Clear" under LOGGING in the same write.
                    editor.putString("LOGGING", "Clear");

                    editor.apply();

                }
                // Applies the new state: the service starts when the switch is on and stops when
                // it is off.
                notification();
            }
        });

        return true;
    }

    /**
     * Billing callbacks update only the SUBSCRIPTION preference and hide the buy button; the
     * subscription field is not touched.
     */
    class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            Log.w(TAG, "onBillingClientSetupFinished() OK: ");
            // Once billing setup is finished, existing purchases are queried.
            billingManager.queryPurchases();
        }


        @Override
        public void onConsumeFinished(String token, int result) {
            Log.w(TAG, "onConsumeFinished OK: ");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            // A finished consume is recorded as no subscription.
            editor.putBoolean("SUBSCRIPTION", false);
            editor.apply();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.w(TAG, "onPurchasesUpdated Main OK: ");
            Log.w(TAG, String.valueOf(purchases.size()));
            // An empty list records no subscription; a non-empty list with no matching SKU writes
            // nothing, so the stored flag stays as it was.
            if (purchases.size() == 0) {
                Log.i(TAG, "onPurchasesUpdated() Subscription Missing! ");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("SUBSCRIPTION", false);
                editor.apply();
            } else {
                for (Purchase purchase : purchases) {
                    // Matching is by substring, so any SKU containing "sub_1" counts; each match
                    // writes true and hides the buy button.
                    if (purchase.getSku().contains(SUBS_SKU)) {
                        Log.i(TAG, "onPurchasesUpdated() Subscription OK! ");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putBoolean("SUBSCRIPTION", true);
                        editor.apply();
                        buy.hide();
                    }
                }
            }
        }

    }
}
