package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShowTimeActivityTest {

    private static String text(ShowTimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDateAndTimeAndClosesAfterItsCountdown() throws Exception {
        ShowTimeActivity activity = Robolectric.buildActivity(ShowTimeActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> text(activity, R.id.showtime_tv_time).matches("\\d{1,2}:\\d\\d:\\d\\d")));
        assertTrue(text(activity, R.id.showtime_tv_date).endsWith(" / OnTime Alarm [ V. 6.8.4 ]"));

        // the last second of the countdown
        Field secondsLeft = ShowTimeActivity.class.getDeclaredField("exit_time");
        secondsLeft.setAccessible(true);
        secondsLeft.setInt(activity, 1);
        assertTrue(AppTestSupport.waitFor(activity::isFinishing));
    }

    @Test
    public void theExitButtonCloses() {
        ShowTimeActivity activity = Robolectric.buildActivity(ShowTimeActivity.class).setup().get();
        activity.findViewById(R.id.showtime_imgbtn_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
