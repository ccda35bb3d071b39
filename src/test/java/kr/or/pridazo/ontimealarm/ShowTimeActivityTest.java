/*
 * Tests the time screen: that it fills in the time and date text, that its countdown finishes it,
 * and that the exit button finishes it too. A lifecycle callback registered on the application in
 * setUp counts onDestroy calls, so a test can tell an activity that is only finishing from one
 * that was destroyed. The countdown is shortened by writing its private field through reflection
 * rather than waiting it out.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShowTimeActivityTest {
    /**
     * How often the screen's onDestroy has run.
     */
    private final AtomicInteger destroyed = new AtomicInteger();

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                destroyed.incrementAndGet();
            }
        });
    }

    private static String text(ShowTimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDateAndTimeAndClosesAfterItsCountdown() throws Exception {
        ShowTimeActivity activity = Robolectric.buildActivity(ShowTimeActivity.class).setup().get();
        // waitFor polls until the time reads H:MM:SS or HH:MM:SS, since the text may be set after
        // setup returns.
        assertTrue(AppTestSupport.waitFor(() -> text(activity, R.id.showtime_tv_time).matches("\\d{1,2}:\\d\\d:\\d\\d")));
        // The date line ends with the app name and version as a suffix.
        assertTrue(text(activity, R.id.showtime_tv_date).endsWith(" / OnTime Alarm [ V. 6.8.4 ]"));

        // the last second of the countdown: it finishes, and leaves onDestroy to the system
        Field secondsLeft = ShowTimeActivity.class.getDeclaredField("exit_time");
        secondsLeft.setAccessible(true);
        secondsLeft.setInt(activity, 1);
        assertTrue(AppTestSupport.waitFor(activity::isFinishing));
        // finish only marks the activity as finishing; onDestroy is left to the system, so the
        // count stays 0.
        assertEquals(0, destroyed.get());
    }

    @Test
    public void theExitButtonCloses() {
        ActivityController<ShowTimeActivity> controller = Robolectric.buildActivity(ShowTimeActivity.class).setup();
        controller.get().findViewById(R.id.showtime_imgbtn_exit).performClick();
        assertTrue(controller.get().isFinishing());
        // Driving the lifecycle through the controller is what runs onDestroy and makes the count
        // 1.
        controller.pause().stop().destroy();
        assertEquals(1, destroyed.get());
    }
}
