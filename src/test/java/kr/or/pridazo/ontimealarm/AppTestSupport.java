/*
 * Helpers the tests call to drive the app through Robolectric's shadows. They start MainActivity
 * and flush its main-looper work, read the queue of started services, find scheduled alarms by
 * their target component, reach the pager's fragments and poll for work done off the main thread.
 * All of them read global Robolectric state of the current test's application, so what they return
 * depends on what earlier steps of the same test did.
 */
package kr.or.pridazo.ontimealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Starts the main screen and lets its first work run.
     */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling here runs what the activity posted during setup, such as service starts, before
        // the test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The services started since the last call, as "ShortClassName ACTION".
     */
    public static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue and a
        // second call sees only later starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        return started;
    }

    /**
     * The pending alarm that starts the given component, or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The first scheduled alarm whose PendingIntent targets the class is returned. The match
        // is on the saved intent's component class name, so an alarm for another class is never
        // returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (component.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * A page of MainActivity's pager; all nine are created at start.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MainActivity activity, int position) {
        // Looks the page up by the tag FragmentPagerAdapter gives its fragments, built from the
        // pager id and the position. The unchecked cast relies on the caller naming the right
        // type.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
    }

    /**
     * Swipes MainActivity's pager to a page and returns the page's view.
     */
    public static View showPage(MainActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(position);
        // Idling lets the page change settle before the page's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return page(activity, position).getView();
    }

    /**
     * Runs the main looper until the condition holds (work done on other threads), at most 5 s.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // 250 rounds with a 20 ms sleep bound the wait near 5 s. The looper is idled before each
        // check, so results posted from other threads are delivered first.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
