/*
 * Drives the first ViewPager page of MainActivity under Robolectric and checks what its views show
 * and what their clicks write to AlarmPreferences or send to the alarm service. setUp starts the
 * activity, takes page 0's view as root and clears the record of started services, so each test
 * sees only the starts its own clicks cause. Tests read views by id through text() and compare
 * them with a Joda DateTime taken at the same moment. tearDown walks the controller through pause,
 * stop and destroy so no activity outlives its test.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import lunar.LunaDate;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;
    private AlarmPreferences settings;

    @Before
    public void setUp() {
        controller = AppTestSupport.startMain();
        activity = controller.get();
        // page(activity, 0) returns the fragment whether or not it is the page in front; its view
        // is read once here, so any step that remakes the view must read root again.
        root = AppTestSupport.<MainFragment>page(activity, 0).getView();
        settings = AlarmPreferences.getInstance(activity);
        // The result is dropped on purpose: the call empties the record of services started during
        // launch, which is why exactly 2 refresh starts are counted later.
        AppTestSupport.startedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Casts to TextView, so it only suits ids whose views are TextViews or subclasses; an id not
     * in root makes findViewById return null and getText throw a NullPointerException.
     */
    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void clockShowsTimeDateWeekdayAndLunarDate() {
        // The clock fills its views after the activity starts, so the test waits until the lunar
        // line is non-empty before reading any of them; now is taken after the wait so it matches
        // what is shown.
        assertTrue(AppTestSupport.waitFor(() -> !text(R.id.main_frag_tv_current_date_lunar).isEmpty()));
        DateTime now = DateTime.now();
        LunaDate lunar = LunaDate.fromSolarDate(now.toDate());

        assertEquals(now.toString("yyyy-MM-dd"), text(R.id.main_frag_tv_current_date));
        assertEquals(now.toString("(E)", Locale.ENGLISH), text(R.id.main_frag_tv_current_dayofweek));
        // Month and day are padded to two digits and the year is not, so lunar month 3, day 5 ends
        // in "-03-05 (Lunar.Kor)".
        assertEquals(String.format(Locale.ENGLISH, "%d-%02d-%02d (Lunar.Kor)", lunar.getYear(), lunar.getMonth(), lunar.getDay()),
                text(R.id.main_frag_tv_current_date_lunar));
        assertNotNull(((ImageView) root.findViewById(R.id.main_frag_iv_lunar)).getDrawable());
        assertTrue(text(R.id.main_frag_tv_current_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        // Hours 0 to 11 check the AM view and 12 to 23 the PM view, so noon counts as PM.
        int marker = now.getHourOfDay() < 12 ? R.id.main_frag_tv_current_time_am : R.id.main_frag_tv_current_time_pm;
        assertEquals(now.toString("a", Locale.ENGLISH), text(marker));

        // the page's view made anew while the page and its clock go on: the date is filled again
        MainFragment page = AppTestSupport.page(activity, 0);
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // Detaching throws the old view away, so root must be read again or later lookups would
        // hit the discarded view.
        root = page.getView();
        // Checked with waitFor because the new view is filled after the attach commits, not during
        // it.
        assertTrue(AppTestSupport.waitFor(() -> now.toString("yyyy-MM-dd").equals(text(R.id.main_frag_tv_current_date))));
    }

    @Test
    public void togglesAndBoxesWriteTheirSettings() {
        // Two toggles are clicked before the service record is read, which is why 2 refresh starts
        // are expected.
        root.findViewById(R.id.main_frag_btn_toggle_24hour).performClick();
        // The 24-hour flag defaults to false here, so true shows the click wrote it; in 24-hour
        // mode the AM marker is hidden.
        assertTrue(settings.getBoolean("is24HourStyle", false));
        assertEquals(View.GONE, root.findViewById(R.id.main_frag_tv_current_time_am).getVisibility());
        root.findViewById(R.id.main_frag_btn_toggle).performClick();
        // The default is true, so reading false proves the main toggle wrote the key rather than
        // the key being absent.
        assertFalse(settings.getBoolean("isOn", true));
        // each toggle reschedules the next alarm
        assertEquals(2, AppTestSupport.startedServices().stream()
                .filter(s -> s.equals(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011")).count());

        root.findViewById(R.id.main_frag_cb_say_date).performClick();
        assertTrue(settings.getBoolean("isSayDate", false));
        root.findViewById(R.id.main_frag_cb_gone_notice).performClick();
        assertTrue(settings.getBoolean("isGoneNotice", false));
        // Ticking the gone-notice box hides the notice text at once, in the same click.
        assertEquals(View.GONE, root.findViewById(R.id.main_frag_tv_notice).getVisibility());

        // tapping the time hides and shows the lunar row
        root.findViewById(R.id.main_frag_tv_current_time).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.main_frag_layout_lunar).getVisibility());
        // Each tap flips the lunar row and stores the new state, so a second tap returns to
        // VISIBLE and true.
        assertFalse(settings.getBoolean("isShowLayoutLunar", true));
        root.findViewById(R.id.main_frag_tv_current_time).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.main_frag_layout_lunar).getVisibility());
        assertTrue(settings.getBoolean("isShowLayoutLunar", false));
    }

    @Test
    public void minuteRadiosWriteOneHotIndexAndInterval() {
        root.findViewById(R.id.main_frag_rb_45minutes).performClick();

        // Five radios each store one flag under minuteIntervalChecked_ plus an index; 45 minutes
        // is index 2, so only that flag is true.
        boolean[] expected = { false, false, true, false, false };
        for (int i = 0; i < expected.length; i++) {
            // The default passed in is the opposite of the expected value, so a key that was never
            // written fails instead of passing by chance.
            assertEquals(expected[i], settings.getIndexedBoolean("minuteIntervalChecked_", i, !expected[i]));
        }
        assertEquals(45, settings.getInt("minuteInterval", 0));
        assertTrue(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));

        // the page shows the stored choice again when it comes back
        controller.pause().resume();
        assertTrue(((RadioButton) root.findViewById(R.id.main_frag_rb_45minutes)).isChecked());
    }

    @Test
    public void testButtonsReachTheAlarmService() {
        root.findViewById(R.id.main_frag_btn_test_start).performClick();
        // Without an exemption from battery optimisation the start button shows a dialog and
        // starts no service.
        assertFalse(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_ALARM_ON_2011"));
        // the dialog leads to the battery optimisation setting
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the settings activity has been
        // started before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Robolectric's PowerManager shadow now reports the app as exempt, so the second click
        // skips the dialog.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        root.findViewById(R.id.main_frag_btn_test_start).performClick();
        // The service start is awaited because it happens after the click returns, not within it.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_ALARM_ON_2011")));

        root.findViewById(R.id.main_frag_btn_test_stop).performClick();
        // Stop is checked straight away, so its service start happens within the click.
        assertTrue(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_MEDIAPLAYER_STOP_2011"));
    }
}
