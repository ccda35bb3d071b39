/*
 * Tests MainActivity's first run, its user vibration page and the one-time popup after an update.
 * Each test starts the activity through AppTestSupport.startMain and tears it down afterwards. The
 * vibration test goes past the page: the values saved through AlarmPreferences are then read by
 * ServiceOnTimeAlarm when it receives its alarm action, so the setting is checked end to end.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start(). tearDown uses it, so every test must call start() at least once.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Ends the lifecycle of whichever activity start() built last.
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = AppTestSupport.startMain();
        return controller.get();
    }

    @Test
    public void firstRunWritesDefaultsStartsTheServicesAndShowsNinePages() {
        MainActivity activity = start();
        AlarmPreferences settings = AlarmPreferences.getInstance(activity);

        // Setup is expected to write the default settings and clear the first-run flag.
        assertFalse(settings.isFirst());
        assertTrue(settings.getBoolean("isOn", false));
        assertEquals(60, settings.getInt("minuteInterval", 0));
        // outside Korean the third voice is the default one
        assertEquals(2, settings.getFirstCheckedIndex("mediaChecked_", settings.getMediaCount(activity)));

        // Drains the started-service queue that setup filled.
        List<String> started = AppTestSupport.startedServices();
        assertTrue(started.toString(), started.contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));
        assertTrue(started.contains(".ServiceUserShowDate ACTION_START_SERVICE_2011"));
        assertTrue(started.contains(".ServiceUserBatteryAlert ACTION_START_SERVICE_2011"));

        // The permission request must ask for exactly these three, in this order.
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ViewPager pager = activity.findViewById(R.id.main_viewpager);
        assertEquals(9, pager.getAdapter().getCount());
        // Moving to page 5 first makes the return to position 0 observable.
        pager.setCurrentItem(5);
        activity.goToFirstTab();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void savedUserVibrationIsWhatTheAlarmPlays() {
        MainActivity activity = start();
        // Page 6 is the user vibration page. Its views already exist because all pages are created
        // at start.
        Fragment page = AppTestSupport.page(activity, 6);
        ((CheckBox) page.getView().findViewById(R.id.set_user_vibration_check_use)).setChecked(true);
        ((EditText) page.getView().findViewById(R.id.set_user_vibration_et_pattern)).setText("0,300,200,300");
        ((EditText) page.getView().findViewById(R.id.set_user_vibration_et_repeat)).setText("1");
        // Saving writes the switch, the pattern text and the repeat count as separate settings.
        page.getView().findViewById(R.id.set_user_vibration_btn_save).performClick();

        AlarmPreferences settings = AlarmPreferences.getInstance(activity);
        assertTrue(settings.getBoolean("UserVibrationIsOn", false));
        assertEquals("0,300,200,300", settings.getString("UserVibrationPattern", ""));
        assertEquals(1, settings.getInt("UserVibrationPatternRepeat", -1));

        // silent mode with "vibrate only" chosen: the alarm vibrates instead of sounding
        settings.setBoolean("isNotNormalRingerMode", true);
        // startCommand delivers the alarm action to a fresh service instance, which reads the
        // settings just saved.
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Robolectric.buildService(ServiceOnTimeAlarm.class, new Intent("ACTION_ALARM_ON_2011")).create().startCommand(0, 1);

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern text 0,300,200,300 becomes the same four-element timing array, and repeat 1
        // reaches the vibrator as its repeat index.
        assertArrayEquals(new long[] { 0, 300, 200, 300 }, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void anUpdatedAppShowsItsPopupOnce() {
        // settings of an earlier version: not a first run, and this version's popup not shown yet
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isFirst", false).commit();
        // The flag is written to the default SharedPreferences before start, so the activity
        // treats this as a later run.
        start();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(controller.get().getString(R.string.popup_message),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        // Showing the popup leaves the first-run flag false.
        assertFalse(AlarmPreferences.getInstance(controller.get()).isFirst());
        popup.dismiss();
        // The first controller is ended here. start() then replaces it, and tearDown ends the
        // second one.
        controller.pause().stop().destroy();

        // no new dialog on the next start
        start();
        // The latest dialog is still the dismissed one, so no popup appeared on the second start.
        assertSame(popup, ShadowDialog.getLatestDialog());
    }
}
