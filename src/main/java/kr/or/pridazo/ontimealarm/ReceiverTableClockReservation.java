/*
 * Schedules and fires a daily table-clock reservation through AlarmManager. A broadcast with
 * is_cancel_reservation cancels the pending alarm, and one with is_make_reservation re-arms the
 * stored time for its next future occurrence. The alarm's own broadcast, which carries neither,
 * opens TableClockActivity if today is an enabled weekday and then books the same time one day
 * later. After a reboot, a reservation that is on is re-armed. The time is kept in
 * ClockReservationTimeMillis so each of these steps can rebuild the schedule.
 */
package kr.or.pridazo.ontimealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import logging.AppLog;

public class ReceiverTableClockReservation extends BroadcastReceiver
{
    private final String tag = getClass().getSimpleName();

    private AlarmPreferences settings;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * The setting is a Monday-first string of seven '1' or '0' flags and must hold at least seven
     * characters. For example, "1111100" checked on a Saturday (day 6) reads index 5 and returns
     * false. The default "1111111" enables every day.
     */
    private boolean isTodayEnabled()
    {
        String dayOfWeekEnabled = settings.getString("ClockReservationDayOfWeek", "1111111");
        char[] dayOfWeekEnabledChar = dayOfWeekEnabled.toCharArray();
        int dayOfWeekNow = DateTime.now().getDayOfWeek(); // 1(월요일)~7(일요일)
        String[] dayOfWeek = new String[] { "월", "화", "수", "목", "금", "토", "일" };
        AppLog.verbose(tag, "isTrueToday(): " + dayOfWeek[dayOfWeekNow - 1] + "요일 : " + (dayOfWeekEnabledChar[dayOfWeekNow - 1] == '1'));

        return dayOfWeekEnabledChar[dayOfWeekNow - 1] == '1';
    }

    /**
     * This intent with request code 1122 identifies the one reservation alarm. Android ignores
     * extras when matching PendingIntents, so the cancel calls below find the alarm whatever
     * extras it was made with. Both extras are false, so when the alarm fires it takes the
     * show-clock path.
     */
    private PendingIntent createReservationIntent(Context context)
    {
        Intent intent = new Intent(context, ReceiverTableClockReservation.class);
        intent.setAction("action_table_clock_reservation");
        intent.putExtra("is_cancel_reservation", false);
        intent.putExtra("is_make_reservation", false);

        return PendingIntent.getBroadcast(context, 1122, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleAlarm(DateTime nextTime)
    {
        long time = nextTime.getMillis();

        // setAlarmClock fires exactly and can wake the device; no show intent is given.
        AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(time, null);
        alarmManager.setAlarmClock(clockInfo, alarmIntent);
        // Stored so later re-arming and reboot recovery start from the time actually scheduled.
        settings.setLong("ClockReservationTimeMillis", time);

        AppLog.verbose(tag, "다음 실행 예약: " + nextTime.toString("yyyy-MM-dd(E) a hh:mm:ss z"));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // These fields are filled at the start of each broadcast, before any helper reads them.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        settings = AlarmPreferences.getInstance(context);
        alarmIntent = createReservationIntent(context);

        boolean isClockReservationOn = settings.getBoolean("ClockReservationIsOn", false);
        long alarmTime = settings.getLong("ClockReservationTimeMillis", 0);

        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        switch (action)
        {
            case "action_table_clock_reservation":
                // Cancelling leaves the stored time and the on flag untouched.
                if (intent.getBooleanExtra("is_cancel_reservation", false))
                {
                    // 기존 예약 취소
                    alarmManager.cancel(alarmIntent);
                    AppLog.verbose(tag, "기존 예약 취소");
                }
                else
                {
                    // 기존 예약정보가 있으면 취소
                    alarmManager.cancel(alarmIntent);

                    if (intent.getBooleanExtra("is_make_reservation", false))
                    {
                        // Example: a stored time of 07:00 checked at 09:00 the same day is
                        // re-armed for 07:00 the next day; a time stored days before moves on to
                        // the next 07:00 ahead.
                        if (isClockReservationOn && alarmTime > 0)
                        {
                            // 예약시각이 이미 지났으면 + 1일 다음날 같은시간으로 설정
                            DateTime scheduleTime = new DateTime(alarmTime);
                            DateTime nextTimePrevious = DateTime.now().withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                            // plusDays keeps the local clock time across daylight-saving changes.
                            while (scheduleTime.getMillis() <= nextTimePrevious.getMillis())
                                scheduleTime = scheduleTime.plusDays(1);

                            scheduleAlarm(scheduleTime);
                        }

                        return;
                    }

                    // A reservation that was switched off but still fires is not re-armed, so it
                    // ends here.
                    if (!isClockReservationOn)
                        return;

                    if (isTodayEnabled())
                    {
                        // 오늘이 예약 요일이면 상시시계 액티비티 실행
                        Intent serviceIntent = new Intent(context, TableClockActivity.class);
                        // NEW_TASK is required to start an activity from a receiver's context.
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(serviceIntent);
                    }

                    if (alarmTime <= 0)
                        return;

                    // The fired time plus one day is the same clock time tomorrow. This step also
                    // runs on disabled weekdays, so the alarm keeps firing and checks the weekday
                    // each day.
                    DateTime scheduleTime = new DateTime(alarmTime);
                    scheduleAlarm(scheduleTime.plusDays(1));

                    AppLog.verbose(tag, "상시시계 액티비티 시작 후, +1일 예약");
                    break;
                }
                break;

            // Alarms are cleared on reboot, so the stored reservation is re-armed using the same
            // past-time rule: after days switched off, it moves on a day at a time until ahead.
            case Intent.ACTION_BOOT_COMPLETED:
                if (isClockReservationOn && alarmTime > 0)
                {
                    DateTime scheduleTime = new DateTime(alarmTime);
                    DateTime nextTimePrevious = DateTime.now().withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                    while (scheduleTime.getMillis() <= nextTimePrevious.getMillis())
                        scheduleTime = scheduleTime.plusDays(1);

                    scheduleAlarm(scheduleTime);

                    AppLog.verbose(tag, "리부팅시 기존 예약 적용");
                }
                break;
        }
    }
}
