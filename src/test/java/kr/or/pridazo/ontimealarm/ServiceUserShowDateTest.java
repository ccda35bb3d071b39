/*
 * Checks the date-notification service: started with an action intent, it posts an ongoing
 * foreground notification with the date, weekday, lunar date and a day icon, and registers an
 * alarm for the next midnight. startOn freezes Joda time at 15:20 of the chosen day before the
 * service is built, and tearDown returns Joda to the system clock. AppTestSupport.alarmFor reports
 * whether the service's alarm is registered, which is how the off switch and the stop action are
 * shown to cancel it.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServiceUserShowDateTest {
    /**
     * The device default zone, used both to freeze the clock and to build the expected midnight,
     * so the two agree.
     */
    private static final DateTimeZone ZONE = DateTimeZone.forTimeZone(TimeZone.getDefault());

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset so the on switch and the other options start at their defaults.
        AlarmPreferences.getInstance(app).resetDefaults();
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * The clock is fixed before the service is built, so anything it reads while starting is 15:20
     * on that day.
     */
    private static ServiceController<ServiceUserShowDate> startOn(int year, int month, int day, String action) {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(year, month, day, 15, 20, ZONE).getMillis());
        return Robolectric.buildService(ServiceUserShowDate.class, new Intent(action)).create().startCommand(0, 1);
    }

    /**
     * Inflates the RemoteViews of the last foreground notification into a real view tree, so its
     * TextViews can be read.
     */
    private View notificationView(ServiceUserShowDate service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTodayAndComesBackAtMidnight() {
        ServiceUserShowDate service = startOn(2026, 12, 16, "ACTION_START_SERVICE_2011").get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String icon = app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
        // The day icon has a white form with a "_t" suffix and a black form; either is accepted.
        assertTrue(icon, icon.equals("white_wed_16_t") || icon.equals("black_wed_16"));

        View view = notificationView(service);
        assertEquals("2026-12-16", text(view, R.id.noti_date_tv_title));
        assertEquals("(Wed)", text(view, R.id.noti_date_tv_title_dayofmonth));
        // A weekday is shown in black; the Korean test checks blue for Saturday and red for
        // Sunday.
        assertEquals(Color.BLACK, ((TextView) view.findViewById(R.id.noti_date_tv_title_dayofmonth)).getCurrentTextColor());
        // In the default locale the lunar date carries the "(Lunar.Kor)" label.
        assertEquals("2026-11-08 (Lunar.Kor)", text(view, R.id.noti_date_tv_contents));
        assertNotNull(((ImageView) view.findViewById(R.id.noti_date_iv_lunar)).getDrawable());
        assertNotNull(((ImageView) view.findViewById(R.id.noti_date_iv_icon)).getDrawable());

        // Started at 15:20, the next trigger is 00:00 of the following day.
        assertEquals(new DateTime(2026, 12, 17, 0, 0, ZONE).getMillis(), AppTestSupport.alarmFor(ServiceUserShowDate.class).triggerAtTime);
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanShowsTheLeapLabelAndTheAnimalAndWeekendColours() {
        // 2023-03-22 is the first day of the leap second month of the year of the rabbit
        View view = notificationView(startOn(2023, 3, 22, "ACTION_START_SERVICE_2011").get());
        assertEquals("2023-02-01 " + app.getString(R.string.leap_month) + "(토끼)", text(view, R.id.noti_date_tv_contents));
        assertEquals("(수)", text(view, R.id.noti_date_tv_title_dayofmonth));

        // A Saturday shows the non-leap label and a blue weekday.
        view = notificationView(startOn(2026, 12, 19, "ACTION_START_SERVICE_2011").get());
        assertEquals("2026-11-11 " + app.getString(R.string.leap_month_no) + "(말)", text(view, R.id.noti_date_tv_contents));
        assertEquals(app.getColor(R.color.blue), ((TextView) view.findViewById(R.id.noti_date_tv_title_dayofmonth)).getCurrentTextColor());
        // A Sunday shows the weekday in red.
        view = notificationView(startOn(2026, 12, 20, "ACTION_START_SERVICE_2011").get());
        assertEquals(app.getColor(R.color.red), ((TextView) view.findViewById(R.id.noti_date_tv_title_dayofmonth)).getCurrentTextColor());
    }

    @Test
    public void switchedOffOrStoppedItCancelsAndStops() {
        // With the switch off, starting registers no alarm, stops the service and removes its
        // foreground notification.
        AlarmPreferences.getInstance(app).setBoolean("UserShowDateIsOn", false);
        ServiceUserShowDate service = startOn(2026, 12, 16, "ACTION_START_SERVICE_2011").get();
        assertNull(AppTestSupport.alarmFor(ServiceUserShowDate.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        AlarmPreferences.getInstance(app).setBoolean("UserShowDateIsOn", true);
        ServiceController<ServiceUserShowDate> controller = startOn(2026, 12, 16, "ACTION_START_SERVICE_2011");
        assertNotNull(AppTestSupport.alarmFor(ServiceUserShowDate.class));
        // The stop action cancels the alarm the earlier start registered and stops the service.
        controller.withIntent(new Intent("ACTION_STOP_SERVICE_2011")).startCommand(0, 2);
        assertNull(AppTestSupport.alarmFor(ServiceUserShowDate.class));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
