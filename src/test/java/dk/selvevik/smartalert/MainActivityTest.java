/*
 * Drives MainActivity through Robolectric and checks its effects in the default shared
 * preferences, its views, and the shadow application's started and stopped services. Each test
 * builds a fresh activity with start(). setUp fixes the default zone at GMT+01:00 and grants
 * SEND_SMS, which the activity needs to stay open. Dialog edits go through answerDialog, which
 * types into the latest AlertDialog and idles the main looper before any assertion runs. Times are
 * checked both as shown local text and as saved UTC milliseconds of the day, one hour apart.
 */
package dk.selvevik.smartalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, as an int so it compares directly with getInt values.
     */
    private static final int HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // A fixed offset without daylight saving keeps the shift between UTC and local time at
        // exactly one hour in every assertion.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private MainActivity start() {
        // setup() runs create, start, resume and visible, so the activity has read its preferences
        // and started or stopped the service by the time it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null when no service start is queued; each call consumes one queued start.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String dialogText() {
        // The dialog's custom view is cast to EditText, so this only fits the text-entry dialogs.
        return ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    /** Types the text into the latest dialog's field and taps OK. */
    private static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, so the saved value is in place
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and types the text into its dialog: it is saved, shown and offered again. */
    private void assertEditedSavedAndShown(MainActivity activity, int tapped, String text, String key, int shown) {
        activity.findViewById(tapped).performClick();
        answerDialog(text);
        assertEquals(text, prefs.getString(key, null));
        assertEquals(text, text(activity, shown));
        // The second tap checks that the dialog opens pre-filled with the saved text.
        activity.findViewById(tapped).performClick();
        assertEquals(text, dialogText());
    }

    @Test
    public void startShowsTheSavedSettingsAndStartsTheWatch() {
        prefs.edit().putBoolean("SMART_ALERT_ON", true).putString("SMS_PHONE_NUMBER", "5551234")
                .putString("SMS_ALERT_MESSAGE", "Help").putInt("DELAY_BEFORE_ALARM_STARTS", 30)
                .putBoolean("MY_LOCATION_ON", true).putLong("DAY_START_TIME", 6 * HOUR).commit();
        MainActivity activity = start();

        assertEquals("5551234", text(activity, R.id.sms_number));
        assertEquals("Help", text(activity, R.id.sms_message));
        assertEquals("30", text(activity, R.id.delay_seekbar_value));
        // 6 * HOUR is saved in UTC; plus the one-hour zone it shows as 7:00.
        assertTrue(text(activity, R.id.dailystart).startsWith("7:00"));
        assertTrue(((CheckBox) activity.findViewById(R.id.location_checkbox)).isChecked());
        // The activity saves the zone's offset in milliseconds: GMT+01:00 gives 3600000.
        assertEquals(HOUR, prefs.getInt("TIME_ZONE_OFFSET", 0));
        // The kill timestamp is expected to lie more than six days after now.
        assertTrue(prefs.getLong("kill", 0) > System.currentTimeMillis() + 6 * 24 * HOUR);
        assertEquals(NotificationService.class.getName(), startedService());
        // With SEND_SMS granted and the switch saved on, the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startStopsTheWatchWhenOffAndClosesWhenSmsIsDenied() {
        start();
        // SMART_ALERT_ON is unset here, so the start stops the watch instead of starting it.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // Without SEND_SMS the activity is expected to finish during setup.
        assertTrue(start().isFinishing());
    }

    @Test
    public void daytimeWindowIsPickedSavedAndShown() {
        MainActivity activity = start();
        activity.findViewById(R.id.dailystart).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10:30 picked in GMT+01:00 is saved as UTC: 10*3600000 + 30*60000 - 3600000 = 34200000
        // ms, which is 09:30 UTC.
        assertEquals(10 * HOUR + 30 * 60000 - HOUR, prefs.getLong("DAY_START_TIME", 0));
        assertTrue(text(activity, R.id.dailystart).startsWith("10:30"));

        activity.findViewById(R.id.dailystop).performClick();
        picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(21, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 21:00 local minus one hour gives 20 * HOUR; the label is expected to start with 9:00, a
        // 12-hour form.
        assertEquals(20 * HOUR, prefs.getLong("DAY_STOP_TIME", 0));
        assertTrue(text(activity, R.id.dailystop).startsWith("9:00"));
    }

    @Test
    public void smsTextsAreEditedSavedAndShown() {
        MainActivity activity = start();
        assertEditedSavedAndShown(activity, R.id.sms_message, "Come and see me", "SMS_ALERT_MESSAGE", R.id.sms_message);
        assertEditedSavedAndShown(activity, R.id.sms_ok_message, "False alarm", "SMS_OK_MESSAGE", R.id.sms_ok_message);
    }

    @Test
    public void delayIsSavedAndTheWatchRestartsAfterDragging() {
        prefs.edit().putBoolean("SMART_ALERT_ON", true).commit();
        MainActivity activity = start();
        // Clears the start made by setup, so only the restart after dragging is seen.
        shadowOf(app).clearStartedServices();
        SeekBar seekBar = activity.findViewById(R.id.delay_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        listener.onStartTrackingTouch(seekBar);
        // Progress 119 is saved and shown as 120 minutes, one more than the bar's value.
        seekBar.setProgress(119);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(120, prefs.getInt("DELAY_BEFORE_ALARM_STARTS", 0));
        assertEquals("120", text(activity, R.id.delay_seekbar_value));
        // The watch is not restarted when the drag stops; the test expects the restart only after
        // a pause.
        assertNull(startedService());

        // Four seconds of simulated time on the main looper are enough for the delayed restart to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(NotificationService.class.getName(), startedService());
    }

    @Test
    public void contactIsPickedWhenAllowedAndTypedWhenNot() {
        MainActivity activity = start();
        // Without READ_CONTACTS the photo tap opens a typing dialog instead of the contact picker.
        assertEditedSavedAndShown(activity, R.id.photoImage, "87654321", "SMS_PHONE_NUMBER", R.id.sms_number);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.photoImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());

        // Content URI of contact 7; the fake cursor registered for it returns number, name and
        // photo URI in one row.
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
        cursor.setResults(new Object[][]{{"22334455", "Anna", "content://com.android.contacts/photo/7"}});
        shadowOf(app.getContentResolver()).setCursor(contact, cursor);
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://com.android.contacts/photo/7"),
                new ByteArrayInputStream(new byte[0]));
        // Delivers the picker's result straight to the activity, with the contact URI as its data.
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(contact));
        assertEquals("22334455", prefs.getString("SMS_PHONE_NUMBER", null));
        assertEquals("22334455", text(activity, R.id.sms_number));
        assertEquals("content://com.android.contacts/photo/7", prefs.getString("PHOTO", null));
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // With READ_CONTACTS denied again, the tap falls back to the dialog, now pre-filled with
        // the picked number.
        activity.findViewById(R.id.photoImage).performClick();
        assertEquals("22334455", dialogText());
    }

    @Test
    public void locationIsSentOnlyWithThePermission() {
        MainActivity activity = start();
        CheckBox checkBox = activity.findViewById(R.id.location_checkbox);
        // Without ACCESS_FINE_LOCATION the click is expected to leave the box unchecked and save
        // false.
        checkBox.performClick();
        assertFalse(checkBox.isChecked());
        assertFalse(prefs.getBoolean("MY_LOCATION_ON", true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        checkBox.performClick();
        assertTrue(checkBox.isChecked());
        assertTrue(prefs.getBoolean("MY_LOCATION_ON", false));

        // A third click unchecks the box and saves false again, so the box toggles freely once the
        // permission is held.
        checkBox.performClick();
        assertFalse(checkBox.isChecked());
        assertFalse(prefs.getBoolean("MY_LOCATION_ON", true));
    }

    @Test
    public void switchInTheToolbarTurnsTheWatchOnAndOff() {
        MainActivity activity = start();
        shadowOf(app).clearStartedServices();
        SwitchCompat onSwitch = activity.findViewById(R.id.on_switch);

        // setChecked fires the switch's listener, which is expected to save the flag and start or
        // stop the service.
        onSwitch.setChecked(true);
        assertTrue(prefs.getBoolean("SMART_ALERT_ON", false));
        assertEquals(NotificationService.class.getName(), startedService());

        onSwitch.setChecked(false);
        assertFalse(prefs.getBoolean("SMART_ALERT_ON", true));
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void subscriptionIsQueriedAndTheBuyButtonRunsThePurchaseFlow() throws Exception {
        MainActivity activity = start();
        // The first start saves SUBSCRIPTION as false and hides the buy button; a second start is
        // expected to show the button.
        assertFalse(prefs.getBoolean("SUBSCRIPTION", true));
        assertEquals(View.GONE, activity.findViewById(R.id.buy).getVisibility());

        activity = start();
        View buy = activity.findViewById(R.id.buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        ShadowLog.clear();
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase flow in this test ends with USER_CANCELED, as the first BillingManager log
        // line after clearing shows.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").get(0).msg.contains("response: " + BillingResponse.USER_CANCELED));
        assertFalse(prefs.getBoolean("SUBSCRIPTION", true));

        // Calling the manager's listener directly stands for a completed purchase of sub_1,
        // without the billing UI.
        activity.billingManager.onPurchasesUpdated(BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"sub_1\"}", "")));
        // A second of idling lets any posted work run before the test checks that SUBSCRIPTION is
        // saved and the button is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs.getBoolean("SUBSCRIPTION", false));
        assertTrue(buy.getVisibility() != View.VISIBLE);
    }
}
