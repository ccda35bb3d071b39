/*
 * Drives the battery-alert foreground service under Robolectric by starting it with an action
 * intent and feeding it sticky ACTION_BATTERY_CHANGED broadcasts, then reading its notification
 * and what its speech engine said. Preferences are reset and Joda time is frozen at a Wednesday
 * 09:00 before each test, and the clock is released afterwards, so hour-dependent options always
 * see the same moment. send tells that an alert happened by whether a new TextToSpeech instance
 * appeared. battery then completes that engine's init so the spoken sentence can be read back.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServiceUserBatteryAlertTest {
    /**
     * UNPLUGGED is the EXTRA_PLUGGED value for no charger; USB is what makes the notification read
     * "charging(USB)".
     */
    private static final int UNPLUGGED = 0;
    private static final int USB = BatteryManager.BATTERY_PLUGGED_USB;

    private Application app;
    private AlarmPreferences settings;
    /**
     * Kept so a test can send a second start or stop command to the same service instance, as the
     * count and stop tests do.
     */
    private ServiceController<ServiceUserBatteryAlert> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AlarmPreferences.getInstance(app);
        // Runs before any start, so every service in a test begins from default preferences,
        // whatever an earlier test changed.
        settings.resetDefaults();
        // a Wednesday at 09:00
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, 9, 0, DateTimeZone.forTimeZone(TimeZone.getDefault())).getMillis());
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Creates the service and delivers one onStartCommand with start id 1; later commands in a
     * test go through controller with a higher id.
     */
    private ServiceUserBatteryAlert start(String action) {
        controller = Robolectric.buildService(ServiceUserBatteryAlert.class, new Intent(action)).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Sends a battery broadcast; returns the speech engine of its alert, or null when none.
     */
    private TextToSpeech send(int level, int plugged, int status) {
        // Taking the last instance before the broadcast lets the method tell a new alert apart
        // from an engine an earlier alert left behind.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));
        // Idling the main looper delivers the broadcast to the service's receiver; without it
        // nothing would be handled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Identity comparison: if the last instance is unchanged, this broadcast created no
        // engine, so null means "no alert".
        return tts == before ? null : tts;
    }

    /**
     * Sends a battery broadcast; returns what the alert said, or null when it said nothing.
     */
    private String battery(int level, int plugged, int status) {
        TextToSpeech tts = send(level, plugged, status);
        if (tts == null) {
            return null;
        }
        // The shadow does not call onInit by itself; reporting SUCCESS is what lets the service go
        // on to speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the sentence is spoken to its end
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last text is kept, so for one alert this is exactly that alert's sentence.
        return shadowOf(tts).getLastSpokenText();
    }

    private String charging(int level) {
        // Level 100 is sent with STATUS_FULL and any other level with STATUS_CHARGING; the
        // full-charge tests depend on that pairing.
        return battery(level, USB, level == 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING);
    }

    private String unplugged(int level) {
        return battery(level, UNPLUGGED, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    @Test
    public void eachBroadcastUpdatesTheNotificationAndChargingIsAnnounced() {
        ServiceUserBatteryAlert service = start("ACTION_START_SERVICE_2011");
        assertEquals("Charging started.", charging(57));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // The extras 325 and 4123 appear as 32.5℃ and 4.12V, so temperature is read in tenths of a
        // degree and voltage in millivolts shown to two decimals.
        assertEquals("57% charging(USB) / 32.5\u2103, 4.12V", ((TextView) view.findViewById(R.id.noti_battery_alert_tv_percent)).getText().toString());
        assertEquals("Battery", ((TextView) view.findViewById(R.id.noti_battery_alert_tv_title)).getText().toString());
        String icon = app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
        // The icon is named after the level, either plain or with a "_t" suffix, so both forms are
        // accepted.
        assertTrue(icon, icon.equals("battery57") || icon.equals("battery57_t"));

        // Unplugging announces the stop, and the refreshed notification loses the "charging(USB)"
        // part.
        assertEquals("Charging stopped.", unplugged(56));
        view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("56% / 32.5\u2103, 4.12V", ((TextView) view.findViewById(R.id.noti_battery_alert_tv_percent)).getText().toString());
    }

    @Test
    public void chargingIsAnnouncedOncePerPlugIn() {
        start("ACTION_START_SERVICE_2011");
        // Unplugged while already unplugged says nothing: only a change of plug state is
        // announced.
        assertNull(unplugged(60));
        assertEquals("Charging started.", charging(60));
        // Still plugged at a higher level repeats nothing, so the start is announced once per
        // plug-in.
        assertNull(charging(61));
        assertEquals("Charging stopped.", unplugged(61));
        assertNull(unplugged(60));

        // With this option off, neither plugging in nor unplugging is announced.
        settings.setBoolean("UserBatteryAlertIsChargingStarted", false);
        assertNull(charging(60));
        assertNull(unplugged(60));
    }

    @Test
    public void fullIsAnnouncedInAllowedHoursAndLowAtTheThreshold() {
        // With the count option off, full alerts are not limited, so two in a row are both spoken.
        settings.setBoolean("UserBatteryAlertIsAlertCount", false);
        start("ACTION_START_SERVICE_2011");
        assertEquals("The battery is fully charged.", charging(100));
        assertEquals("The battery is fully charged.", charging(100));

        // only in the alarm's hours while that option is on
        settings.setBoolean("weekdayChecked_9", false);
        assertNull(charging(100));
        settings.setBoolean("UserBatteryAlertIsFullUseSettingsHour", false);
        assertEquals("The battery is fully charged.", charging(100));
        settings.setBoolean("UserBatteryAlertIsFull", false);
        assertNull(charging(100));

        // Leaves the charging state first; its own result is not checked.
        unplugged(50);
        // 16 is above the threshold; 15 and anything lower speak, and the low alert repeats as the
        // level keeps falling.
        assertNull(unplugged(16));
        assertEquals("The battery is at or below 15 percent.", unplugged(15));
        assertEquals("The battery is at or below 15 percent.", unplugged(9));
    }

    @Test
    public void anAlertRightAfterAnotherIsSpokenWhole() {
        // Count off, so the second full alert is allowed to speak at all.
        settings.setBoolean("UserBatteryAlertIsAlertCount", false);
        start("ACTION_START_SERVICE_2011");
        TextToSpeech first = send(100, USB, BatteryManager.BATTERY_STATUS_FULL);
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the next broadcast comes while the first is speaking, and the first then ends
        TextToSpeech second = send(100, USB, BatteryManager.BATTERY_STATUS_FULL);
        // The looper idle inside send lets the first sentence end; the second engine must not be
        // shut down by that ending.
        assertFalse(shadowOf(second).isShutdown());
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("The battery is fully charged.", shadowOf(second).getLastSpokenText());
    }

    @Test
    public void theCountLimitsFullAndLowAlertsUntilTheNextStart() {
        // A count of 2 allows two full-or-low alerts, so the third at 10 percent is silent.
        settings.setInt("UserBatteryAlertAlertCount", 2);
        start("ACTION_START_SERVICE_2011");
        assertEquals("The battery is at or below 15 percent.", unplugged(12));
        assertEquals("The battery is at or below 15 percent.", unplugged(11));
        assertNull(unplugged(10));

        // A new start command, id 2, resets the count, so the same level speaks again.
        controller.withIntent(new Intent("ACTION_START_SERVICE_2011")).startCommand(0, 2);
        assertEquals("The battery is at or below 15 percent.", unplugged(10));
    }

    @Test
    public void switchedOffOrStoppedItRemovesTheNotification() {
        ServiceUserBatteryAlert service = start("ACTION_START_SERVICE_2011");
        // The stop action removes the foreground notification and the service stops itself.
        controller.withIntent(new Intent("ACTION_STOP_SERVICE_2011")).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the switch off, a start command stops the service at once, and later broadcasts get
        // no alert.
        settings.setBoolean("UserBatteryAlertIsOn", false);
        service = start("ACTION_START_SERVICE_2011");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(charging(40));
    }
}
