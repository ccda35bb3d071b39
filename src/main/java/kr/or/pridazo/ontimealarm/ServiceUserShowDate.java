/*
 * Keeps an ongoing foreground notification showing today's date, the day of the week and the
 * matching lunar date with a moon image, and re-runs itself every midnight. Each onStartCommand
 * stores the action and locale in fields, then showDateNotification builds and posts the
 * notification and calls scheduleNextAlarm. That method sets an alarm for the next 00:00 which
 * starts this service again. scheduleAlarm instead cancels that alarm and stops the service when
 * the action is the stop action or the show-date setting is off. mAction and mLocale must be set
 * before showDateNotification runs, because the later steps read them.
 */
package kr.or.pridazo.ontimealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import logging.AppLog;
import logging.AppUtils;
import lunar.LunaDate;

public class ServiceUserShowDate extends Service {
    private final String logTag = getClass().getSimpleName();

    private Context context;
    private AlarmPreferences settings;

    /**
     * Set on every start and read by scheduleAlarm to choose between rescheduling and stopping.
     */
    private String mAction;
    /**
     * Set on every start before the notification is built. It is used for number padding, drawable
     * choice and date text.
     */
    private Locale mLocale;

    public ServiceUserShowDate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        settings = AlarmPreferences.getInstance(this);
    }

    private String appendZero(int intTime) {
        // For example, 7 becomes "07" and 12 stays "12".
        return String.format(mLocale, "%02d", intTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            mAction = intent.getAction();
        } else {
            // The midnight alarm intent carries no action, and neither does a sticky restart, so
            // both take this start path.
            mAction = "ACTION_START_SERVICE_2011";  // "ACTION_START_SERVICE_2011" 서비스 시작
        }

        mLocale = OnTimeAlarm.getLocale();

        DateTime dateTime = currentDate();
        showDateNotification(context, dateTime);
        return START_STICKY;    // START_NOT_STICKY 자동으로 재시작하지 않음
    }

    private Bitmap loadMoonImage(Context context, int lunarDay) {
        Bitmap bitmap = null;
        //? assets 에서 달 이미지를 읽기 위해 AssetManager를 가져옵니다.
        AssetManager assetManager = context.getResources().getAssets();
        try {
            //? 이미지 경로를 설정합니다.
            InputStream is = assetManager.open("images_moon/" + lunarDay + ".png");
            //? is에서 읽어온 값을 비트맵으로 디코딩 합니다.
            bitmap = BitmapFactory.decodeStream(is);
            //? InputStream을 닫습니다.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // 현재 시간
    private DateTime currentDate() {
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        return DateTime.now().withZone(zone);
    }

    // 알람을 등록시키는 부분..
    private void scheduleAlarm(Context context, PendingIntent pendingIntent, DateTime nextDate, boolean isUserShowDateOn) {

        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long dateStartTime = nextDate.getMillis();

        // The stop action cancels the scheduled alarm and the PendingIntent itself, then removes
        // the notification and ends the service.
        if ( mAction.equals("ACTION_STOP_SERVICE_2011") ) {    // "ACTION_STOP_SERVICE_2011" 서비스 종료, 날짜 노티 완전 종료
            mAlarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            stopForeground(true);
            stopSelf();
            AppLog.log(logTag, "stop, alarm cancel");
        } else {
            if ( isUserShowDateOn ) {   // 알림 받도록 등록

                // setAlarmClock is used on API 23+, setExact on 19–22 and plain set below, so
                // midnight is hit as exactly as each API level allows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AlarmManager.AlarmClockInfo ac =
                            new AlarmManager.AlarmClockInfo(dateStartTime, null);
                    mAlarmManager.setAlarmClock(ac, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, dateStartTime, pendingIntent);
                } else {
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, dateStartTime, pendingIntent);
                }

                // 알림 꺼둠, 취소
            } else {
                // With the setting off the same cleanup runs, so the notification just posted is
                // removed at once.
                mAlarmManager.cancel(pendingIntent);
                pendingIntent.cancel();

                stopForeground(true);
                stopSelf();
                AppLog.log(logTag, "stop, ShowDate off");
            }

        }

    }

    // 다음날 0시에 다시 실행되도록 알람 등록
    private void scheduleNextAlarm(Context context, DateTime dateTime, boolean isUserShowDateOn) {

        // For example, a run at 21:00 schedules 00:00:00.000 of the next day. The minute and
        // second fields are already zero from showDateNotification, but they are set again here.
        dateTime = dateTime.plusDays(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        Intent intent = new Intent(context, ServiceUserShowDate.class);    // 알람에 의해 실행되는 인텐트
        PendingIntent pendingIntent;
        // On API 26+ the alarm starts the service through getForegroundService, which the platform
        // requires for starting a service in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each day, so
            // the new alarm replaces the old one and a cancel finds it.
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        scheduleAlarm(context, pendingIntent, dateTime, isUserShowDateOn);
    }

    private void showDateNotification(Context context, DateTime dateTime) {
        // Only the date fields are used, and zeroing minutes, seconds and millis leaves the hour
        // for scheduleNextAlarm to reset.
        dateTime = dateTime.withMinuteOfHour(0);
        dateTime = dateTime.withSecondOfMinute(0);
        dateTime = dateTime.withMillisOfSecond(0);

        String weekStr = "";
        int day = dateTime.getDayOfMonth();
        int weekDay = dateTime.getDayOfWeek();

        // Joda-Time day constants map to the three-letter tag used in the drawable names.
        if (weekDay == DateTimeConstants.SUNDAY) {
            weekStr = "sun";
        } else if (weekDay == DateTimeConstants.MONDAY) {
            weekStr = "mon";
        } else if (weekDay == DateTimeConstants.TUESDAY) {
            weekStr = "tue";
        } else if (weekDay == DateTimeConstants.WEDNESDAY) {
            weekStr = "wed";
        } else if (weekDay == DateTimeConstants.THURSDAY) {
            weekStr = "thu";
        } else if (weekDay == DateTimeConstants.FRIDAY) {
            weekStr = "fri";
        } else if (weekDay == DateTimeConstants.SATURDAY) {
            weekStr = "sat";
        }

        boolean isWhiteColorTheme = false;
        // 롤리팝부터 흰색(_t) 아이콘을 사용할지 정함
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if ( AppUtils.isCustomSkin() || AppUtils.isCustomTheme() ) {
                isWhiteColorTheme = false;  // 검정 아이콘 사용
            } else {
                isWhiteColorTheme = true;   // 흰색 아이콘 사용 (invert 테마...)
            }
        }

        // For example, in the Korean locale a Monday the 7th gives ko_black_mon_7, or
        // ko_white_mon_7_t with the white icon. Other locales use black_mon_7 or white_mon_7_t.
        String drawableName = "ko_black_" + weekStr + "_" + day;
        // drawableNameOrigin always stays the black variant and sets the icon inside the layout,
        // while drawableName becomes the small status-bar icon.
        String drawableNameOrigin = "ko_black_" + weekStr + "_" + day;
        if ( mLocale.equals(Locale.KOREAN) ) { // 한국어
            if ( isWhiteColorTheme ) {  // 롤리팝 이하 검정고정, 롤리팝 이상 해당 트루인 때 발동
                drawableName = "ko_white_" + weekStr + "_" + day + "_t";
            }

        } else {    // 영어
            if ( isWhiteColorTheme ) {  // 롤리팝 이하 검정고정, 롤리팝 이상 해당 트루인 때 발동
                drawableName = "white_" + weekStr + "_" + day + "_t";
            } else {
                drawableName = "black_" + weekStr + "_" + day;
            }
            drawableNameOrigin = "black_" + weekStr + "_" + day;    // 노티 레이아웃 아이콘용
        }

        // Converts the solar date to a lunar date that supplies the year, month, day, leap flag
        // and getDdi text shown below.
        LunaDate lunarCalendar = LunaDate.fromSolarDate(dateTime.toDate());

        String tempLunarExtra = "";
        String contentStr = "";
        String yearStr = "";
        if ( mLocale == Locale.KOREAN) {
            // In Korean the text reads year-MM-dd, then the leap or non-leap month label, then the
            // getDdi text in parentheses. Other locales get " (Lunar.Kor)" instead.
            String monthStr = lunarCalendar.isLeap() ? " " + context.getString(R.string.leap_month) : " " + context.getString(R.string.leap_month_no);
            yearStr = lunarCalendar.getDdi();
            tempLunarExtra = "(" + yearStr + ")";

            contentStr = lunarCalendar.getYear() + "-" + appendZero(lunarCalendar.getMonth()) + "-" + appendZero(lunarCalendar.getDay())
                    + monthStr + tempLunarExtra;
        } else {
            contentStr = lunarCalendar.getYear() + "-" + appendZero(lunarCalendar.getMonth()) + "-" + appendZero(lunarCalendar.getDay())
                    + " (Lunar.Kor)";
        }

        // getIdentifier returns 0 when no drawable matches the name.
        int resId = getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        int resIdOrigin = getResources().getIdentifier(drawableNameOrigin, "drawable", context.getPackageName());

        String titleDate = dateTime.toString("yyyy-MM-dd", mLocale);
        String titleDayOfWeek = dateTime.toString("(E)", mLocale);

        Bitmap moonIcon = loadMoonImage(context, lunarCalendar.getDay());

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.noti_date);
        remoteView.setImageViewResource(R.id.noti_date_iv_icon, resIdOrigin);

        remoteView.setTextViewText(R.id.noti_date_tv_title, titleDate);
        remoteView.setTextViewText(R.id.noti_date_tv_title_dayofmonth, titleDayOfWeek);

        remoteView.setImageViewBitmap(R.id.noti_date_iv_lunar, moonIcon);
        remoteView.setTextViewText(R.id.noti_date_tv_contents, contentStr);
        remoteView.setTextViewText(R.id.noti_date_tv_app_name, getString(R.string.app_name));

        // Saturday's weekday text is blue, Sunday's red and every other day black.
        remoteView.setTextColor(R.id.noti_date_tv_title_dayofmonth, ContextCompat.getColor(context, (weekDay == DateTimeConstants.SATURDAY ? R.color.blue : (weekDay == DateTimeConstants.SUNDAY ? R.color.red : R.color.black))));

        Intent intentContent = new Intent(context, MainActivity.class);
        intentContent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 2 keeps this PendingIntent apart from the battery service's code 3.
        int requestCode = 2;
        PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intentContent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_ID_USER_SHOW_DATE")
                        .setSmallIcon(resId)
                        .setContent(remoteView)
                        .setContentIntent(pIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setChannelId("CHANNEL_ID_USER_SHOW_DATE")
                        .setGroup("GROUP_ID_USER_SHOW_DATE")
                        .setGroupSummary(false)
                        .setAutoCancel(false)
                        .setOngoing(true);

        int serviceId = 2;
        // Reusing id 2 each day replaces the previous date notification instead of adding a new
        // one.
        startForeground(serviceId, mBuilder.build());

        // 별다른 문제 없으면 다음, 다다음을 위한 함수를 호출하여 알람을 등록한다.
        boolean isUserShowDateOn = settings.getBoolean("UserShowDateIsOn", true);
        // Scheduling happens after posting, so with the setting off the notification is shown and
        // then removed at once by scheduleAlarm.
        scheduleNextAlarm(context, dateTime, isUserShowDateOn);
    }
}
