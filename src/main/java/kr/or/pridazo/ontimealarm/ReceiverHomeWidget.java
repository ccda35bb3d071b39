/*
 * Home-screen widget that shows the solar date with its weekday, the lunar date with a moon
 * picture, the current time in 12- or 24-hour style and the next alarm time, and redraws itself
 * once a minute. Every broadcast goes through onReceive, which collects the widget IDs and calls
 * onUpdate. onUpdate stores the context and managers in fields and builds the RemoteViews with
 * tap-to-open actions; updateWidget then fills the views and schedules the next refresh broadcast
 * back to this receiver. The fields hold valid values only after onUpdate has run on the same
 * instance.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import logging.AppLog;
import lunar.LunaDate;

public class ReceiverHomeWidget extends AppWidgetProvider
{
    private final String tag = getClass().getSimpleName();

    private Context context;
    private AlarmPreferences settings;
    private AlarmManager alarmManager;
    private AppWidgetManager widgetManager;
    private PendingIntent refreshIntent;
    private Locale locale;
    /**
     * Last received action; ACTION_STOP_SERVICE_2011 makes updateWidget cancel the refresh it has
     * just scheduled.
     */
    private String action;
    private String appVersion;
    private String appName;
    private int[] widgetIds;
    private RemoteViews views;

    /**
     * Zero-pads to two digits using the locale's digits, so 7 gives "07" and 12 stays "12".
     */
    private String formatTwoDigits(int value, Locale locale)
    {
        return String.format(locale, "%02d", value);
    }

    /**
     * Reads asset images_moon/<n>.png, where the caller passes the lunar day, so day 15 reads
     * images_moon/15.png. Returns null when the file cannot be opened, and uses the context field
     * set by onUpdate.
     */
    private Bitmap loadMoonImage(int moonRes)
    {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        Bitmap moonImage = null;

        try
        {
            InputStream ims = assetManager.open("images_moon/" + moonRes + ".png");
            moonImage = BitmapFactory.decodeStream(ims);
            ims.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return moonImage;
    }

    /**
     * An identical intent with request code 0 yields the same PendingIntent for all four views.
     * NEW_TASK is needed to start an activity from outside one, and CLEAR_TOP closes any
     * activities above an existing MainActivity.
     */
    private PendingIntent createOpenAppIntent(Context context)
    {
        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /***
     * 현재 날짜, 음력 날짜, 현재 시각, 다음 알람 시각을 위젯에 표시하고 다음 위젯 갱신을 예약한다.
     */
    private void updateWidget(Context context)
    {
        String dateString;
        String dayOfWeekString;
        String msg;

        // The Joda time is built in the Calendar's default zone, so the widget shows local time.
        Calendar calendar = Calendar.getInstance();
        DateTimeZone zoneInfo = DateTimeZone.forID(calendar.getTimeZone().getID());
        DateTime date = new DateTime(calendar.getTimeInMillis(), zoneInfo);

        dateString = date.toString("yyyy-MM-dd", locale);
        dayOfWeekString = date.toString("(E)", locale);

        LunaDate luna = LunaDate.fromSolarDate(date.toDate());

        String isLeap = "";
        // Reference comparison works because OnTimeAlarm.getLocale returns the Locale.KOREAN
        // constant itself; only then is a leap or non-leap label appended.
        if (locale == Locale.KOREAN)
        {
            isLeap = " " + context.getString(luna.isLeap() ? R.string.leap_month : R.string.leap_month_no);
        }

        // Example: lunar month 3, day 7 on a Korean locale gives "<year>-03-07" followed by a
        // space and the non-leap or leap label.
        msg = luna.getYear()
                + "-"
                + formatTwoDigits(luna.getMonth(), locale)
                + "-"
                + formatTwoDigits(luna.getDay(), locale)
                + isLeap;

        Bitmap moonImage = loadMoonImage(luna.getDay());

        views.setTextViewText(R.id.homewidget_tv_nowdate, dateString);
        views.setTextViewText(R.id.homewidget_tv_nowdate_dayofweek, dayOfWeekString);
        views.setImageViewBitmap(R.id.homewidget_iv_nowdate_lunar, moonImage);
        views.setTextViewText(R.id.homewidget_tv_nowdate_lunar, msg);

        views.setTextViewText(R.id.homewidget_tv_version, appName + " Ver. " + appVersion);
        views.setTextViewText(R.id.homewidget_tv_nextalarmtime_title, "[ " + context.getString(R.string.nextalarmtime_title) + " ]");
        // Shows whatever text is stored under reservedNextAlarmTime, or "none" before anything is
        // stored.
        views.setTextViewText(R.id.homewidget_tv_nextalarmtime_msg, settings.getString("reservedNextAlarmTime", "none"));

        // 알람 ON/OFF에 따른 다음 알람시각 표시 색상변경
        if (settings.getBoolean("isOn", true))
        {
            // Set Active text color
            views.setTextColor(R.id.homewidget_tv_nextalarmtime_msg, ContextCompat.getColor(context, R.color.white));
        }
        else
        {
            // Set Deactive text color
            views.setTextColor(R.id.homewidget_tv_nextalarmtime_msg, ContextCompat.getColor(context, R.color.gray));
        }

        // 오늘 요일 표시 색상변경 (토요일=파란색, 일요일=빨간색, 평일=검은색 변경)
        int dayOfWeek = date.getDayOfWeek(); // 1=MONDAY ... 6=SATURDAY, 7=SUNDAY
        if (dayOfWeek == DateTimeConstants.SATURDAY)
        {
            // 토요일에 파란색 지정
            views.setTextColor(R.id.homewidget_tv_nowdate_dayofweek, ContextCompat.getColor(this.context, R.color.blue));
        }
        else if (dayOfWeek == DateTimeConstants.SUNDAY)
        {
            // 일요일에 붉은색 지정
            views.setTextColor(R.id.homewidget_tv_nowdate_dayofweek, ContextCompat.getColor(this.context, R.color.red));
        }
        else
        {
            // 일반요일은 검은색 지정
            views.setTextColor(R.id.homewidget_tv_nowdate_dayofweek, ContextCompat.getColor(this.context, R.color.black));
        }

        // 현재시간 설정
        String hourMinutes = "";
        String amPmString = "";

        // Both strings are formatted up front; the 24-hour branch overwrites hourMinutes.
        hourMinutes = date.toString("hh:mm", locale);
        amPmString = date.toString("a", locale);

        // 설정값에 따라, 12/24시간 표기 표시 설정
        boolean bUse24HourStyle = settings.getBoolean("is24HourStyle", false);
        int hour24 = date.getHourOfDay(); // 0-23

        if (!bUse24HourStyle)
        {
            // 12시간 표기
            views.setViewVisibility(R.id.homewidget_tv_nowtime_am, View.VISIBLE);
            views.setViewVisibility(R.id.homewidget_tv_nowtime_pm, View.VISIBLE);

            views.setTextViewText(R.id.homewidget_tv_nowtime, hourMinutes);

            // The marker goes to the half-day view that matches the hour. At 13:05 the widget
            // shows "01:05" with the marker in the pm view and the am view blanked.
            if (hour24 < 12)
            {
                views.setTextViewText(R.id.homewidget_tv_nowtime_am, amPmString);
                views.setTextViewText(R.id.homewidget_tv_nowtime_pm, "");
            }
            else
            {
                views.setTextViewText(R.id.homewidget_tv_nowtime_am, "");
                views.setTextViewText(R.id.homewidget_tv_nowtime_pm, amPmString);
            }
        }
        else
        {
            // 24시간 표기 (am, pm 표시 안함)
            views.setViewVisibility(R.id.homewidget_tv_nowtime_am, View.GONE);
            views.setViewVisibility(R.id.homewidget_tv_nowtime_pm, View.GONE);

            // At 13:05 the widget shows "13:05" with both marker views hidden.
            hourMinutes = date.toString("HH:mm", locale);
            views.setTextViewText(R.id.homewidget_tv_nowtime, hourMinutes);
        }

        // 다음 위젯 갱신 시각 예약
        DateTime refreshDateTime = date.plusMinutes(1).withSecondOfMinute(0).withMillisOfSecond(0);

        // Example: drawn at 10:15:42.300, the next refresh is at 10:16:00.000, so the clock
        // changes on the minute.
        Intent refreshIntent = new Intent(context, ReceiverHomeWidget.class);
        // This action-less intent with request code 0 is the same PendingIntent that onDisabled
        // looks up, so each schedule replaces the previous one rather than adding another.
        this.refreshIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long time = refreshDateTime.getMillis();

        // From KitKat on, plain set() is inexact, hence setExact. From M on the refresh neither
        // wakes the device (it is delivered when the device wakes) nor shows up as the device's
        // next alarm clock, which is left to the user's real alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC, time, this.refreshIntent);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, this.refreshIntent);
            }
            else
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, this.refreshIntent);
            }
        }

        // The stop action still draws the widget but cancels the refresh just scheduled, leaving
        // none pending.
        if ("ACTION_STOP_SERVICE_2011".equals(action))
        {
            alarmManager.cancel(this.refreshIntent);
            this.refreshIntent.cancel();
            AppLog.debug(tag, "alarm cancel");
        }

        // Pushes the filled views to every widget ID this instance collected.
        widgetManager.updateAppWidget(widgetIds, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        // The system delivers this to a new instance, so the pending refresh is looked up here;
        // it is null when none is pending.
        refreshIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReceiverHomeWidget.class), PendingIntent.FLAG_NO_CREATE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (refreshIntent != null)
        {
            alarmManager.cancel(refreshIntent);
            refreshIntent.cancel();
        }

        AppLog.debug(tag, "onDisabled: ");
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // The refresh broadcast scheduled in updateWidget carries no action, so it falls back to
        // ACTION_START_SERVICE_2011 and draws normally.
        if (intent != null && intent.getAction() != null)
        {
            action = intent.getAction();
        }
        else
        {
            action = "ACTION_START_SERVICE_2011";
        }

        ComponentName cn = new ComponentName(context, ReceiverHomeWidget.class);
        widgetManager = AppWidgetManager.getInstance(context);
        // IDs are looked up on each broadcast, so widgets added or removed in between are
        // included.
        widgetIds = widgetManager.getAppWidgetIds(cn);

        // For ACTION_APPWIDGET_UPDATE, super.onReceive has already called onUpdate, so that
        // broadcast draws twice. With no widget left, nothing is drawn and no refresh scheduled.
        if (widgetIds.length > 0)
            onUpdate(context, widgetManager, widgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Every field set here must be in place before updateWidget, which reads all of them.
        this.context = context;
        locale = OnTimeAlarm.getLocale();

        appVersion = UtilStatic.getVersionName(this.context);
        appName = this.context.getString(R.string.app_name);

        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        settings = AlarmPreferences.getInstance(this.context);

        widgetManager = appWidgetManager;
        widgetIds = appWidgetIds;
        // A fresh RemoteViews on each draw, so no earlier setting carries over.
        views = new RemoteViews(context.getPackageName(), R.layout.homewidget_layout);

        views.setOnClickPendingIntent(R.id.homewidget_ib, createOpenAppIntent(context));
        views.setOnClickPendingIntent(R.id.homewidget_tv_nowtime, createOpenAppIntent(context));
        views.setOnClickPendingIntent(R.id.homewidget_tv_nowtime_am, createOpenAppIntent(context));
        views.setOnClickPendingIntent(R.id.homewidget_tv_nowtime_pm, createOpenAppIntent(context));

        // 위젯 강제업데이트
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        // The push just above installs only the tap actions; updateWidget then fills the same
        // views and pushes them again.
        updateWidget(this.context);
    }
}
