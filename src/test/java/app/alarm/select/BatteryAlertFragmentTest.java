/*
 * Robolectric tests of the battery alert settings page, which is the ninth pager page. Save must
 * write the page's eight preference keys and start ServiceUserBatteryAlert. The controls must keep
 * their rules among themselves: linked boxes, minimum values and which groups show. Cancel must
 * reload the stored values without starting anything. setUp starts MainActivity, gets page 8's
 * view and drains started services; tearDown runs the activity down.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlertFragmentTest {
    private ActivityController<MainActivity> controller;
    private AlarmPreferences settings;
    private View page;

    @Before
    public void setUp() {
        controller = AppTestSupport.startMain();
        settings = AlarmPreferences.getInstance(controller.get());
        // Index 8 is the last of MainActivity's nine pages. Offscreen pages stay created, so its
        // view exists without scrolling to it.
        page = AppTestSupport.page(controller.get(), 8).getView();
        AppTestSupport.startedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private CheckBox box(int id) {
        return page.findViewById(id);
    }

    private SeekBar bar(int id) {
        return page.findViewById(id);
    }

    private int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void saveWritesAllEightSettingsAndStartsTheService() {
        // Every box is set off and both bars are moved, so each saved key can be told apart from a
        // stored true.
        box(R.id.set_user_battery_alert_check_use).setChecked(false);
        box(R.id.set_user_battery_alert_check_full).setChecked(false);
        box(R.id.set_user_battery_alert_check_low).setChecked(false);
        bar(R.id.set_user_battery_alert_seekbar_low).setProgress(30);
        bar(R.id.set_user_battery_alert_seekbar_alert_count).setProgress(4);
        box(R.id.set_user_battery_alert_check_alert_count).setChecked(false);
        box(R.id.set_user_battery_alert_check_charging_started).setChecked(false);
        page.findViewById(R.id.set_user_battery_alert_btn_save).performClick();

        assertFalse(settings.getBoolean("UserBatteryAlertIsOn", true));
        assertFalse(settings.getBoolean("UserBatteryAlertIsFull", true));
        // No control for this key is set directly, yet it ends false, because unticking full above
        // also unticks it.
        assertFalse(settings.getBoolean("UserBatteryAlertIsFullUseSettingsHour", true));
        assertFalse(settings.getBoolean("UserBatteryAlertIsLow", true));
        assertEquals(30, settings.getInt("UserBatteryAlertLowPercent", 0));
        assertFalse(settings.getBoolean("UserBatteryAlertIsAlertCount", true));
        assertEquals(4, settings.getInt("UserBatteryAlertAlertCount", 0));
        assertFalse(settings.getBoolean("UserBatteryAlertIsChargingStarted", true));
        // Save starts the battery alert service with its start action.
        assertTrue(AppTestSupport.startedServices().contains(".ServiceUserBatteryAlert ACTION_START_SERVICE_2011"));
    }

    @Test
    public void rulesBetweenTheControls() {
        // "full at set hours" needs "full"
        box(R.id.set_user_battery_alert_check_full).setChecked(false);
        // Unticking full clears full-at-hours.
        assertFalse(box(R.id.set_user_battery_alert_check_full_use_settings_hour).isChecked());
        box(R.id.set_user_battery_alert_check_full_use_settings_hour).setChecked(true);
        // Ticking full-at-hours ticks full back on.
        assertTrue(box(R.id.set_user_battery_alert_check_full).isChecked());

        // floors of 10 percent and one alert
        bar(R.id.set_user_battery_alert_seekbar_low).setProgress(5);
        // Values under 10 are raised to 10, and the label follows the raised value.
        assertEquals(10, bar(R.id.set_user_battery_alert_seekbar_low).getProgress());
        assertEquals("10 %", ((TextView) page.findViewById(R.id.set_user_battery_alert_tv_seekbar_low)).getText().toString());
        bar(R.id.set_user_battery_alert_seekbar_alert_count).setProgress(0);
        // The alert-count bar cannot go below 1.
        assertEquals(1, bar(R.id.set_user_battery_alert_seekbar_alert_count).getProgress());

        // each group shows only while its box is checked
        assertEquals(View.VISIBLE, visibility(R.id.set_user_battery_alert_layout_check_low));
        box(R.id.set_user_battery_alert_check_low).setChecked(false);
        assertEquals(View.GONE, visibility(R.id.set_user_battery_alert_layout_check_low));
        assertEquals(View.VISIBLE, visibility(R.id.set_user_battery_alert_layout_check_alert_count));
        box(R.id.set_user_battery_alert_check_alert_count).setChecked(false);
        assertEquals(View.GONE, visibility(R.id.set_user_battery_alert_layout_check_alert_count));
    }

    @Test
    public void cancelReloadsTheStoredSettings() {
        // Stored values are changed behind the page, so Cancel must show these values rather than
        // what was on screen.
        settings.setInt("UserBatteryAlertLowPercent", 40);
        settings.setBoolean("UserBatteryAlertIsAlertCount", false);
        box(R.id.set_user_battery_alert_check_use).setChecked(false);
        page.findViewById(R.id.set_user_battery_alert_btn_cancel).performClick();

        // The use box returns to its stored state, which is ticked.
        assertTrue(box(R.id.set_user_battery_alert_check_use).isChecked());
        assertEquals(40, bar(R.id.set_user_battery_alert_seekbar_low).getProgress());
        // The stored false hides the alert-count group after the reload.
        assertEquals(View.GONE, visibility(R.id.set_user_battery_alert_layout_check_alert_count));
        // Cancel starts no service.
        assertTrue(AppTestSupport.startedServices().isEmpty());
    }
}
