/*
 * Places each home-screen widget through Robolectric's shadow AppWidgetManager, reads the drawn
 * views back by id, and checks their texts, colours and the refresh alarm that
 * AppTestSupport.alarmFor finds for the provider class. setUp resets the preferences and stores
 * one fixed next-alarm string, so the next-alarm lines compare against a known value. The date and
 * time checks are computed from DateTime.now() in the test itself. HomeWidget draws and schedules
 * on a thread of its own, so its checks wait or sleep before reading.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Locale;

import lunar.LunaDate;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AlarmPreferences settings;
    /**
     * Creates widget instances for a provider class and keeps the views last drawn for each widget
     * id; getViewFor returns those latest views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AlarmPreferences.getInstance(app);
        // Runs before each test so that settings changed by another test, such as isOn or
        // is24HourStyle, start again from their defaults.
        settings.resetDefaults();
        // Both widgets show this string unchanged, so the next-alarm lines can be compared with it
        // literally.
        settings.setString("reservedNextAlarmTime", "12-16(Wed) PM 03:00");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Casts the found view to TextView, so an id that is missing from the layout or is not a
     * TextView fails the test with an exception rather than an assertion.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The next refresh is due at the next whole minute.
     */
    private static void assertRefreshAtTheNextMinute(Class<?> provider) {
        // alarmFor gives the refresh alarm scheduled for the provider, or null when there is none,
        // which the tests after a stop or disable rely on.
        long at = AppTestSupport.alarmFor(provider).triggerAtTime;
        long now = System.currentTimeMillis();
        // A multiple of 60000 ms is a whole minute in epoch time; at 12:00:41.500, for example,
        // the only value that passes both checks is 12:01:00.000.
        assertEquals(0, at % 60000);
        // The upper bound includes now + 60000, which is reached when now itself falls exactly on
        // a whole minute.
        assertTrue(at > now && at <= now + 60000);
    }

    @Test
    public void dateWidgetDrawsTheDayAndTheNextAlarmAndRefreshesEachMinute() {
        // createWidget runs the provider's update, which both draws the views and schedules the
        // refresh checked below.
        int id = widgets.createWidget(ReceiverHomeWidget.class, R.layout.homewidget_layout);
        View view = widgets.getViewFor(id);
        DateTime now = DateTime.now();
        LunaDate lunar = LunaDate.fromSolarDate(now.toDate());

        assertEquals(now.toString("yyyy-MM-dd"), text(view, R.id.homewidget_tv_nowdate));
        assertEquals(now.toString("(E)", Locale.ENGLISH), text(view, R.id.homewidget_tv_nowdate_dayofweek));
        // Joda numbers the days from Monday 1 to Sunday 7, so Saturday (6) is blue, Sunday (7) is
        // red and every other day is black.
        int dayColor = now.getDayOfWeek() == 6 ? R.color.blue : now.getDayOfWeek() == 7 ? R.color.red : R.color.black;
        assertEquals(app.getColor(dayColor), ((TextView) view.findViewById(R.id.homewidget_tv_nowdate_dayofweek)).getCurrentTextColor());
        // Month and day are padded to two digits, so lunar New Year 2024 reads 2024-01-01.
        assertEquals(String.format(Locale.ENGLISH, "%d-%02d-%02d", lunar.getYear(), lunar.getMonth(), lunar.getDay()),
                text(view, R.id.homewidget_tv_nowdate_lunar));
        assertNotNull(((ImageView) view.findViewById(R.id.homewidget_iv_nowdate_lunar)).getDrawable());
        // Only the two-digit shape is checked here, for example 03:00; the exact value is checked
        // only after the 24-hour style is set.
        assertTrue(text(view, R.id.homewidget_tv_nowtime).matches("\\d\\d:\\d\\d"));
        // The AM/PM marker sits in one of two TextViews chosen by the hour: before 12 the am view,
        // from 12 onward the pm view.
        int marker = now.getHourOfDay() < 12 ? R.id.homewidget_tv_nowtime_am : R.id.homewidget_tv_nowtime_pm;
        assertEquals(now.toString("a", Locale.ENGLISH), text(view, marker));
        assertEquals("OnTime Alarm Ver. 6.8.4", text(view, R.id.homewidget_tv_version));
        assertEquals("[ Next alarm ]", text(view, R.id.homewidget_tv_nextalarmtime_title));
        assertEquals("12-16(Wed) PM 03:00", text(view, R.id.homewidget_tv_nextalarmtime_msg));
        assertEquals(app.getColor(R.color.white), ((TextView) view.findViewById(R.id.homewidget_tv_nextalarmtime_msg)).getCurrentTextColor());
        assertRefreshAtTheNextMinute(ReceiverHomeWidget.class);
        // it neither wakes the device nor stands as the device's next alarm clock
        assertEquals(AlarmManager.RTC, AppTestSupport.alarmFor(ReceiverHomeWidget.class).type);
        assertNull(((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock());

        // 24-hour form, the alarm off, then the stop action
        settings.setBoolean("is24HourStyle", true);
        settings.setBoolean("isOn", false);
        // An empty intent is enough to redraw with the new settings; the views are then fetched
        // again because getViewFor returns only the latest drawing.
        new ReceiverHomeWidget().onReceive(app, new Intent());
        view = widgets.getViewFor(id);
        // GONE hides the marker and also takes away its space.
        assertEquals(View.GONE, view.findViewById(R.id.homewidget_tv_nowtime_am).getVisibility());
        // HH runs from 00 to 23, so 3 pm shows 15:00 here.
        assertEquals(DateTime.now().toString("HH:mm"), text(view, R.id.homewidget_tv_nowtime));
        TextView off = view.findViewById(R.id.homewidget_tv_nextalarmtime_msg);
        // With isOn false the next-alarm line turns gray instead of white.
        assertEquals(app.getColor(R.color.gray), off.getCurrentTextColor());
        // the strip behind it lets it be read
        assertNotEquals(((ColorDrawable) ((View) off.getParent()).getBackground()).getColor(), off.getCurrentTextColor());
        // After the stop action no refresh alarm stays scheduled for this provider.
        new ReceiverHomeWidget().onReceive(app, new Intent("ACTION_STOP_SERVICE_2011"));
        assertNull(AppTestSupport.alarmFor(ReceiverHomeWidget.class));
    }

    @Test
    public void withNoWidgetLeftTheRefreshesEnd() throws InterruptedException {
        // the disabled broadcast, or a refresh left over, with no widget placed
        new HomeWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        new ReceiverHomeWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // the clock widget would schedule on its own thread
        Thread.sleep(300);
        assertNull(AppTestSupport.alarmFor(HomeWidget.class));
        assertNull(AppTestSupport.alarmFor(ReceiverHomeWidget.class));

        // the disabled broadcast comes to a new instance, which cancels the pending refresh
        widgets.createWidget(ReceiverHomeWidget.class, R.layout.homewidget_layout);
        assertNotNull(AppTestSupport.alarmFor(ReceiverHomeWidget.class));
        // This fresh instance never scheduled the refresh, yet it has to cancel it, so cancelling
        // cannot depend on fields of the instance that set the alarm.
        new ReceiverHomeWidget().onDisabled(app);
        assertNull(AppTestSupport.alarmFor(ReceiverHomeWidget.class));
    }

    @Test
    public void clockWidgetDrawsItsTextsAndTheStoredNextAlarm() {
        // The clock widget uses the homewidget layout, not homewidget_layout, although both
        // layouts share ids such as homewidget_tv_nowtime.
        int id = widgets.createWidget(HomeWidget.class, R.layout.homewidget);
        // it draws on its own thread
        assertTrue(AppTestSupport.waitFor(() -> !text(widgets.getViewFor(id), R.id.homewidget_tv_nowtime).isEmpty()));
        View view = widgets.getViewFor(id);
        // \d{1,2} allows a one-digit hour such as 3:05, unlike the fixed two digits of the date
        // widget.
        assertTrue(text(view, R.id.homewidget_tv_nowtime).matches("\\d{1,2}:\\d\\d"));
        assertTrue(text(view, R.id.homewidget_tv_nowdate).endsWith(" / OnTime Alarm [ V. 6.8.4 ]"));
        assertEquals("[ Next OnTimeAlarm ]", text(view, R.id.homewidget_tv_nextalarm));
        assertEquals("12-16(Wed) PM 03:00", text(view, R.id.homewidget_tv_nextalarm_msg));
        assertRefreshAtTheNextMinute(HomeWidget.class);
    }
}
