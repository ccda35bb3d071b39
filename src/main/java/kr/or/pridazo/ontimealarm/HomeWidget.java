package kr.or.pridazo.ontimealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Home-screen clock widget that redraws itself once a minute by sending an alarm broadcast back to
 * this provider.
 */
public class HomeWidget extends AppWidgetProvider {

	private ComponentName provider;
	private AppWidgetManager appWidgetManager;
	private RemoteViews views;
	private int[] appWidgetIds;
	private Context mContext;
	private SharedPreferences mSharedPref;
	private AlarmManager mAlarmManager;
	private Calendar mCal;
	private Calendar mNextCal;
	private String nowDate = "";
	private String nowTime = "";
	private String morningOrAfternoon = "";
	private String mVersionName;
	private String mApp_name;

	/**
	 * Every broadcast this provider gets, including its own minute alarm, ends in a redraw of all
	 * placed instances of this widget. This is what keeps the once-a-minute cycle going, until the
	 * last widget is removed: with none placed nothing is drawn or scheduled, so the cycle ends.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		provider = new ComponentName(context, HomeWidget.class);
		appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

		if (appWidgetIds.length > 0)
			onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		mContext = context;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		mCal = Calendar.getInstance();
		mNextCal = Calendar.getInstance();
		mAlarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		mVersionName = UtilStatic.getVersionName(mContext);
		mApp_name = mContext.getResources().getString(R.string.app_name);

		// Kept in fields because the Runnable started below reads them from another thread.
		this.appWidgetManager = appWidgetManager;
		this.appWidgetIds = appWidgetIds;

		// Display a touchable area
		views = new RemoteViews(context.getPackageName(), R.layout.homewidget);
		views.setOnClickPendingIntent(R.id.homewidget_ib,
				pendingIntent(context));
		// 실행
		appWidgetManager.updateAppWidget(appWidgetIds, views);

		startTimer(context);
	}

	private PendingIntent pendingIntent(Context context) {

		// Start Activity
		Intent in = new Intent(context, MainActivity.class);
		return PendingIntent.getActivity(context, 0, in,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void startTimer(Context context) {

		// Each call starts a new thread, which reads the widget state from the fields set above.
		Thread widgetThread = new Thread(doRun);
		widgetThread.start();

	}

	private Runnable doRun = new Runnable() {

		// An update broadcast calls onUpdate twice (see onReceive), so two of these threads can
		// run at once on the shared calendar; one at a time, each schedules the next minute.
		@Override
		public synchronized void run() {

			// Update current time
			mCal.setTimeInMillis(System.currentTimeMillis());
			// Update current moment time
			nowDate = DateFormat.format("yyyy-MM-dd (E)", mCal).toString();
			nowTime = DateFormat.format("h:mm", mCal).toString();
			morningOrAfternoon = DateFormat.format("aa", mCal).toString();

			views.setTextViewText(R.id.homewidget_tv_nowdate, nowDate + " / "
					+ mApp_name + " [ V. " + mVersionName + " ]");

			views.setTextViewText(R.id.homewidget_tv_nowtime, nowTime);
			views.setTextViewText(R.id.homewidget_tv_nowtime_ampm,
					morningOrAfternoon);
			views.setTextColor(R.id.homewidget_tv_nowtime_ampm, Color.WHITE);

			views.setTextViewText(R.id.homewidget_tv_creator,
					"Creator: Silver Fox. Lee");

			views.setTextViewText(R.id.homewidget_tv_nextalarm,
					"[ Next OnTimeAlarm ]");
			// Shows an empty line until the alarm service has saved "reservedNextAlarmTime".
			views.setTextViewText(R.id.homewidget_tv_nextalarm_msg,
					mSharedPref.getString("reservedNextAlarmTime", ""));

			// Schedule the next refresh at the start of the next minute
			mNextCal = mCal;
			mNextCal.add(Calendar.MINUTE, 1);
			mNextCal.set(Calendar.SECOND, 0);
			mNextCal.set(Calendar.MILLISECOND, 0);

			// Target, request code and flags are the same every time, so each new alarm replaces
			// the previous one instead of adding another. RTC_WAKEUP fires even while the device
			// sleeps.
			Intent widgetIntent = new Intent(mContext, HomeWidget.class);
			PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0,
					widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP,
					mNextCal.getTimeInMillis(), pIntent);

			// Execute
			appWidgetManager.updateAppWidget(appWidgetIds, views);

		}
	};

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

}
