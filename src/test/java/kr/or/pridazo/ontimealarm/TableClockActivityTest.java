/*
 * Exercises the table-clock screen over a locked keyguard at a frozen Saturday 14:05:09, with a
 * memo saved and a sticky battery broadcast at 45 percent. Each test calls open to build the
 * activity and reads its views through text and shows; tearDown destroys the activity before
 * returning Joda to the system clock, so every test must have called open. shows polls through
 * AppTestSupport.waitFor until a view holds the expected text, so values set after setup returns
 * can still be checked. The tests cover the time formats and their saved preference, the spoken
 * time with the memo, font, brightness, the back button and a small landscape layout.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TableClockActivityTest {
    private ActivityController<TableClockActivity> controller;
    private TableClockActivity activity;
    private AlarmPreferences settings;

    @Before
    public void setUp() {
        // Saturday 2026-12-19, 14:05:09
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 19, 14, 5, 9, DateTimeZone.forTimeZone(TimeZone.getDefault())).getMillis());
        settings = AlarmPreferences.getInstance(RuntimeEnvironment.getApplication());
        settings.resetDefaults();
        // The memo is shown on the clock and appended to the spoken time.
        settings.setString("ClockReservationMemo", "Take the pills.");
        // the clock opens over the lock screen
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Sticky, so a receiver registered later still gets the 45 percent at once; it is also the
        // level read again when a charger is connected.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // Uses controller, which only open sets, so a test that never opens the clock would fail
        // here.
        controller.pause().stop().destroy();
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void open() {
        controller = Robolectric.buildActivity(TableClockActivity.class).setup();
        activity = controller.get();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private boolean shows(int id, String value) {
        return AppTestSupport.waitFor(() -> value.equals(text(id).getText().toString()));
    }

    @Test
    public void clockShowsTheTimeDateLunarDateAndBatteryOverTheLockScreen() {
        open();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shows(R.id.clock_activity_tv_current_time, "02:05:09"));
        // In 12-hour form at 14:05 only the PM label has text; the AM label is empty.
        assertEquals("", text(R.id.clock_activity_tv_current_time_am).getText().toString());
        assertEquals("PM", text(R.id.clock_activity_tv_current_time_pm).getText().toString());
        assertTrue(shows(R.id.clock_activity_tv_current_date_lunar, "2026-11-11 (Lunar.Kor)"));
        assertEquals("2026-12-19", text(R.id.clock_activity_tv_current_date).getText().toString());
        assertEquals("(Sat)", text(R.id.clock_activity_tv_current_dayofweek).getText().toString());
        // Saturday shows in blue.
        assertEquals(activity.getColor(R.color.blue), text(R.id.clock_activity_tv_current_dayofweek).getCurrentTextColor());
        assertNotNull(((ImageView) activity.findViewById(R.id.clock_activity_iv_lunar)).getDrawable());
        assertTrue(shows(R.id.clock_activity_tv_battery_percent, "45%"));
        // a charger plugged in: the intent has no level, the last battery broadcast has
        text(R.id.clock_activity_tv_battery_percent).setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(shows(R.id.clock_activity_tv_battery_percent, "45%"));
        assertTrue(shows(R.id.clock_activity_tv_memo, "Take the pills."));

        // the banner is the served ads SDK's, loading with no network
        LinearLayout banner = activity.findViewById(R.id.admob_banner_container_table_clock);
        // The first child of the banner container is the AdView.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void theTogglesChooseTheTimeForm() {
        open();
        // The minute toggle drops the seconds, the 24-hour toggle turns 02:05 into 14:05 and hides
        // PM, and the minute toggle again brings the seconds back.
        activity.findViewById(R.id.clock_activity_btn_toggle_minute_type).performClick();
        assertTrue(shows(R.id.clock_activity_tv_current_time, "02:05"));
        activity.findViewById(R.id.clock_activity_btn_toggle_24hour_type).performClick();
        assertTrue(shows(R.id.clock_activity_tv_current_time, "14:05"));
        assertEquals(View.INVISIBLE, text(R.id.clock_activity_tv_current_time_pm).getVisibility());
        activity.findViewById(R.id.clock_activity_btn_toggle_minute_type).performClick();
        assertTrue(shows(R.id.clock_activity_tv_current_time, "14:05:09"));

        // the saved form is where the clock starts
        settings.setBoolean("ClockReservationIs24HourType", true);
        controller.pause().stop().destroy();
        open();
        assertTrue(shows(R.id.clock_activity_tv_current_time, "14:05:09"));
    }

    @Test
    public void itSpeaksTheTimeWithTheMemo() {
        open();
        // on opening, and again on a tap on the time
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 14:05 is spoken as "2:05 pm", followed by the weekday and the memo.
        assertEquals("It is 2:05 pm, Saturday. Take the pills.", shadowOf(tts).getLastSpokenText());

        // tapped while the first is still speaking: the first one's end leaves the new one alone
        settings.setBoolean("ClockReservationIsSpeakTime", false);
        text(R.id.clock_activity_tv_current_time).performClick();
        TextToSpeech tapped = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotEquals(tts, tapped);
        // Idling lets the first engine's sentence end; the tapped engine must survive that ending.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(tapped).isShutdown());
        shadowOf(tapped).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("It is 2:05 pm, Saturday. Take the pills.", shadowOf(tapped).getLastSpokenText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so that a label that does not fit wraps
    public void buttonsFontBrightnessAndBack() {
        // Speech is off so no engine is created while the layout is checked.
        settings.setBoolean("ClockReservationIsSpeakTime", false);
        open();
        TextView time = text(R.id.clock_activity_tv_current_time);
        activity.findViewById(R.id.clock_activity_btn_change_font).performClick();
        // The font button switches to another typeface, and a second press returns to the default.
        assertNotEquals(Typeface.DEFAULT, time.getTypeface());
        activity.findViewById(R.id.clock_activity_btn_change_font).performClick();
        assertEquals(Typeface.DEFAULT, time.getTypeface());

        SeekBar brightness = activity.findViewById(R.id.clock_activity_seekbar_brightness);
        // The default is 125; a progress of 0 is raised to 1, and the window brightness becomes
        // 1/255.
        assertEquals(125, brightness.getProgress());
        brightness.setProgress(0);
        assertEquals(1, brightness.getProgress());
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        // The first back press only shows a toast and keeps the clock open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.clock_activity_toast_backbutton), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // on a small screen every label shows whole, and turned to landscape FINISH is scrolled to
        assertEquals(1, text(R.id.clock_activity_cb_rotate_lock).getLineCount());
        // Switching to a 470dp by 320dp landscape screen, then passing the new configuration to
        // the activity.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp-land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.clock_activity_layout_top).getParent();
        // Scrolls to the bottom of the content, then checks that FINISH has height and ends within
        // the visible scroll area.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        View finish = activity.findViewById(R.id.clock_activity_btn_finish);
        int[] at = new int[2];
        finish.getLocationInWindow(at);
        assertTrue(finish.getHeight() > 0 && at[1] + finish.getHeight() <= scroll.getHeight());
        finish.performClick();
        assertTrue(activity.isFinishing());
    }
}
