/*
 * Tests the receiver that arms and fires the table clock reservation, with Joda time fixed so
 * every armed time can be compared exactly. The chain runs through the stored
 * ClockReservationTimeMillis setting. Arming moves a passed time forward by whole days and stores
 * it back. Firing opens TableClockActivity on enabled days and arms the next day, and a boot
 * re-arms from the stored value. The last test covers the application's check that re-triggers the
 * reservation, which runs on another thread.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTableClockReservationTest {
    /**
     * The system default zone, so time() builds the same local wall-clock instants the receiver
     * computes.
     */
    private static final DateTimeZone ZONE = DateTimeZone.forTimeZone(TimeZone.getDefault());

    private Application app;
    private AlarmPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AlarmPreferences.getInstance(app);
        // Puts the settings back to defaults before the reservation keys are written.
        settings.resetDefaults();
        // Wednesday 09:30, with the clock reserved for 07:00 today
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, 9, 30, ZONE).getMillis());
        settings.setBoolean("ClockReservationIsOn", true);
        settings.setLong("ClockReservationTimeMillis", time(16, 7));
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Both the fixed clock and the stored reservation use this helper: day of the month and hour,
     * minute zero, in ZONE.
     */
    private static long time(int day, int hour) {
        return new DateTime(2026, 12, day, hour, 0, ZONE).getMillis();
    }

    /**
     * Calls onReceive directly, so no broadcast is needed and its effects can be read right after.
     */
    private void receive(Intent intent) {
        new ReceiverTableClockReservation().onReceive(app, intent);
    }

    /**
     * The two extras choose the path: cancel, make (arm), or neither, which is the fired alarm.
     */
    private static Intent reservation(boolean cancel, boolean make) {
        return new Intent("action_table_clock_reservation")
                .putExtra("is_cancel_reservation", cancel).putExtra("is_make_reservation", make);
    }

    /**
     * Null when no alarm targets the receiver, otherwise that alarm's trigger time.
     */
    private static Long armedAt() {
        return AppTestSupport.alarmFor(ReceiverTableClockReservation.class) == null
                ? null : AppTestSupport.alarmFor(ReceiverTableClockReservation.class).triggerAtTime;
    }

    @Test
    public void aReservationIsArmedAndOpensTheClockOnEnabledDays() {
        // Making a reservation at 09:30, after 07:00 has passed, arms day 17 at 07:00 and writes
        // that back as the stored time.
        receive(reservation(false, true));
        // 07:00 has passed: tomorrow
        assertEquals(time(17, 7), (long) armedAt());
        assertEquals(time(17, 7), settings.getLong("ClockReservationTimeMillis", 0));
        // Arming alone starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // it fires on Thursday: the clock opens and the next day is armed from the stored time
        DateTimeUtils.setCurrentMillisFixed(time(17, 7));
        // At the fire time the stored day 17 07:00 has been reached, so day 18 07:00 is armed
        // next.
        receive(reservation(false, false));
        assertEquals(TableClockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(time(18, 7), (long) armedAt());

        // Cancelling removes the pending alarm.
        receive(reservation(true, false));
        assertNull(armedAt());
    }

    @Test
    public void rulesForDaysTimesAndTheSwitch() {
        // Friday is off: no clock, but the chain goes on
        settings.setString("ClockReservationDayOfWeek", "1111011");
        // Firing on day 18 at 07:00, a day this mask switches off, opens nothing but still arms
        // day 19 at 07:00.
        DateTimeUtils.setCurrentMillisFixed(time(18, 7));
        settings.setLong("ClockReservationTimeMillis", time(18, 7));
        receive(reservation(false, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(time(19, 7), (long) armedAt());

        // a stored time still ahead is armed as it is, after a reboot too
        settings.setLong("ClockReservationTimeMillis", time(18, 22));
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At 07:00 the stored 22:00 on day 18 is still ahead, so the boot path arms it unchanged.
        assertEquals(time(18, 22), (long) armedAt());
        // one that has passed moves a day on
        DateTimeUtils.setCurrentMillisFixed(time(18, 23));
        // At 23:00 the stored 22:00 has passed by one hour and becomes day 19 at 22:00.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(time(19, 22), (long) armedAt());
        // switched off for days: the next 22:00 ahead, not a past one that fires at once
        DateTimeUtils.setCurrentMillisFixed(time(22, 23));
        // From day 22 at 23:00 with day 18 stored, days are added until the time is ahead, giving
        // day 23 at 22:00 rather than day 19.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(time(23, 22), (long) armedAt());

        // switched off, firing does nothing
        settings.setBoolean("ClockReservationIsOn", false);
        // With the switch off, firing neither opens the clock nor leaves an alarm armed.
        receive(reservation(false, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(armedAt());
    }

    @Test
    public void theAppRearmsTheReservationOnlyWhileTheAlarmServiceIsNotRunning() throws InterruptedException {
        OnTimeAlarm alarm = (OnTimeAlarm) app;
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceOnTimeAlarm.class);
        // The shadow's running-service list makes ServiceOnTimeAlarm appear to be running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        alarm.checkTableClockReservation(app);
        // the check runs on its own thread
        Thread.sleep(300);
        // After the pause nothing has been started. A fixed sleep is used because there is no
        // event to wait for in this case.
        assertTrue(AppTestSupport.startedServices().isEmpty());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        alarm.checkTableClockReservation(app);
        // With no running service, the check broadcasts a make reservation, which waitFor polls
        // for, and also starts the alarm service's refresh action.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getBooleanExtra("is_make_reservation", false))));
        assertTrue(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));
    }
}
