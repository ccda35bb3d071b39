/*
 * Clears a static field of AlarmPreferences by reflection before the application's own onCreate
 * runs.
 */
package kr.or.pridazo.ontimealarm;

import java.lang.reflect.Field;

/**
 * The app under test: OnTimeAlarm itself, with the AlarmPreferences singleton dropped first, so
 * each test's settings belong to that test's application and not to an earlier one.
 */
public class OnTimeAlarmUnderTest extends OnTimeAlarm {
    @Override
    public void onCreate() {
        try {
            Field instance = AlarmPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null receiver sets the static field. Clearing it before super.onCreate() means
            // anything read during startup comes from a new instance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
