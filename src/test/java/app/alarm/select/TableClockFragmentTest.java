/*
 * Tests page 2 of MainActivity, which books a table clock for a chosen time, and the options it
 * writes to AlarmPreferences as they change. setUp fixes Joda's clock at 09:30 in the default
 * zone, so the day a picked time lands on is known; tearDown restores the system clock, or later
 * tests would see frozen time. A reservation stores a flag and the time in milliseconds and sends
 * a broadcast to ReceiverTableClockReservation; cancelling clears both and sends one with the
 * cancel extra. Nothing is booked without the overlay permission.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.warkiz.widget.IndicatorSeekBar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.TimeZone;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import kr.or.pridazo.ontimealarm.ReceiverTableClockReservation;
import kr.or.pridazo.ontimealarm.TableClockActivity;

@RunWith(RobolectricTestRunner.class)
public class TableClockFragmentTest {
    /**
     * Built from the JVM default zone so expected times match those the page computes from the
     * current time.
     */
    private static final DateTimeZone ZONE = DateTimeZone.forTimeZone(TimeZone.getDefault());

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AlarmPreferences settings;
    private View page;

    @Before
    public void setUp() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, 9, 30, ZONE).getMillis());
        controller = AppTestSupport.startMain();
        activity = controller.get();
        settings = AlarmPreferences.getInstance(activity);
        page = AppTestSupport.showPage(activity, 2);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        controller.pause().stop().destroy();
    }

    /**
     * Walks the broadcasts from newest to oldest and returns the latest with the reservation
     * action, or null if none was sent.
     */
    private Intent lastReservationBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("action_table_clock_reservation".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void pick(int hour, int minute) {
        TimePicker picker = page.findViewById(R.id.set_user_table_clock_timepicker);
        // setHour and setMinute change the picker without any click; the page reads them when the
        // reservation button is pressed.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    @Test
    public void reserveStoresTheNextSuchTimeAndArmsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        // 07:00 has passed at 09:30, so the clock opens tomorrow
        pick(7, 0);
        page.findViewById(R.id.set_user_table_clock_btn_reservation).performClick();
        assertTrue(settings.getBoolean("ClockReservationIsOn", false));
        // 07:00 is earlier than the fixed 09:30, so the stored time is 07:00 on the next day.
        DateTime tomorrow = new DateTime(2026, 12, 17, 7, 0, ZONE);
        assertEquals(tomorrow.getMillis(), settings.getLong("ClockReservationTimeMillis", 0));
        assertTrue(lastReservationBroadcast().getBooleanExtra("is_make_reservation", false));
        assertEquals(ReceiverTableClockReservation.class.getName(), lastReservationBroadcast().getComponent().getClassName());
        // The label is the time formatted as "a hh:mm" plus a string, e.g. "AM 07:00 " followed by
        // run_reservation.
        assertEquals(tomorrow.toString("a hh:mm ") + activity.getString(R.string.run_reservation),
                ((TextView) page.findViewById(R.id.set_user_table_clock_tv_reservation)).getText().toString());

        // a time still ahead stays today
        pick(21, 15);
        page.findViewById(R.id.set_user_table_clock_btn_reservation).performClick();
        // 21:15 is after 09:30, so it stays on the same day; the second reservation replaces the
        // first.
        assertEquals(new DateTime(2026, 12, 16, 21, 15, ZONE).getMillis(), settings.getLong("ClockReservationTimeMillis", 0));

        page.findViewById(R.id.set_user_table_clock_btn_reservation_cancel).performClick();
        assertFalse(settings.getBoolean("ClockReservationIsOn", true));
        // The default of -1 shows that cancelling stores 0 rather than removing the key.
        assertEquals(0, settings.getLong("ClockReservationTimeMillis", -1));
        assertTrue(lastReservationBroadcast().getBooleanExtra("is_cancel_reservation", false));
        assertEquals(activity.getString(R.string.set_user_table_clock_tv_reservation_none),
                ((TextView) page.findViewById(R.id.set_user_table_clock_tv_reservation)).getText().toString());
    }

    @Test
    public void withoutOverlayPermissionNothingIsStored() {
        // With overlays not allowed the button shows a dialog and writes nothing.
        ShadowSettings.setCanDrawOverlays(false);
        page.findViewById(R.id.set_user_table_clock_btn_reservation).performClick();
        assertFalse(settings.getBoolean("ClockReservationIsOn", false));
        assertEquals(0, settings.getLong("ClockReservationTimeMillis", 0));
        // the dialog leads to the overlay setting
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsAreWrittenAsTheyChange() {
        ((CheckBox) page.findViewById(R.id.set_user_table_clock_cb_wed)).setChecked(false);
        ((CheckBox) page.findViewById(R.id.set_user_table_clock_cb_sun)).setChecked(false);
        // One character per weekday; clearing Wednesday and Sunday zeroes the third and seventh,
        // so the string starts on Monday and all boxes began checked.
        assertEquals("1101110", settings.getString("ClockReservationDayOfWeek", ""));

        page.findViewById(R.id.set_user_table_clock_rb_24h).performClick();
        assertTrue(settings.getBoolean("ClockReservationIs24HourType", false));
        page.findViewById(R.id.set_user_table_clock_rb_minute).performClick();
        assertTrue(settings.getBoolean("ClockReservationIsMinuteType", false));
        page.findViewById(R.id.set_user_table_clock_cb_is_speak_time).performClick();
        // The speak-time box starts checked, so one click stores false.
        assertFalse(settings.getBoolean("ClockReservationIsSpeakTime", true));

        // the memo keeps at most five lines
        EditText memo = page.findViewById(R.id.set_user_table_clock_et_memo);
        memo.setText("1\n2\n3\n4\n5");
        assertEquals("1\n2\n3\n4\n5", settings.getString("ClockReservationMemo", ""));
        memo.append("\n6");
        // The sixth line is refused: the text returns to five lines and the stored memo stays the
        // same.
        assertEquals("1\n2\n3\n4\n5", memo.getText().toString());
        assertEquals("1\n2\n3\n4\n5", settings.getString("ClockReservationMemo", ""));

        // the brightness is stored when a drag ends
        IndicatorSeekBar brightness = page.findViewById(R.id.set_user_table_clock_seekbar_brightness);
        // The listener is taken from the shadow so the test can call drag start and end itself.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(brightness);
        brightness.setProgress(200);
        // During a drag the stored brightness keeps its earlier value, 125 here.
        assertEquals(125, settings.getInt("ClockReservationBrightness", 0));
        drag.onStopTrackingTouch(brightness);
        // Only the drag end writes the progress, 200.
        assertEquals(200, settings.getInt("ClockReservationBrightness", 0));

        page.findViewById(R.id.set_user_table_clock_btn_start).performClick();
        // Start opens TableClockActivity directly, with no reservation needed.
        assertEquals(TableClockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
