package kr.or.pridazo.ontimealarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen clock shown briefly. It refreshes every second and closes on its own.
 */
public class ShowTimeActivity extends Activity {

	// ### Start // XML presets // ###
	private TextView showtime_tv_date, showtime_tv_time, showtime_tv_msg,
			showtime_tv_time_morning, showtime_tv_time_afternoon;
	private ImageButton showtime_imgbtn_exit;

	// ### End // XML presets // ###

	private Context mContext;
	private Resources mRes;
	private Timer mTimer = null;
	private Calendar mCal;
	private String mVersionName;
	private String mApp_name;
	/**
	 * Seconds left before closing; counted down once per timer tick.
	 */
	private int exit_time = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showtime);

		mContext = this;
		mRes = mContext.getResources();
		mCal = Calendar.getInstance();
		mVersionName = UtilStatic.getVersionName(mContext);
		mApp_name = getResources().getString(R.string.app_name);

		showtime_tv_date = findViewById(R.id.showtime_tv_date);
		showtime_tv_date.setTypeface(Typeface.DEFAULT);
		showtime_tv_time = findViewById(R.id.showtime_tv_time);
		showtime_tv_time.setTypeface(Typeface.DEFAULT_BOLD);
		showtime_tv_time_morning = findViewById(R.id.showtime_tv_time_morning);
		showtime_tv_time_afternoon = findViewById(R.id.showtime_tv_time_afternoon);
		
		// Prepare to do: Exit button
		showtime_imgbtn_exit = findViewById(R.id.showtime_imgbtn_exit);
		showtime_imgbtn_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});

		showtime_tv_msg = findViewById(R.id.showtime_tv_msg);
		showtime_tv_msg.setText(mRes.getString(R.string.showtime_msg));
		UtilStatic.adView(this, R.id.adView_showtime, 1);

		startTimer();

	}

	@Override
	protected void onApplyThemeResource(Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	// Refreshes the clock every second and closes after exit_time seconds
	private void startTimer() {
		mTimer = new Timer();
		// Ticks start at once and repeat every 1000 ms on the Timer's own thread. With exit_time
		// 20, the tick at 0 s leaves 19 and the tick at about 19 s reaches 0 and closes the
		// screen; the system then calls onDestroy on the main thread, which stops the timer.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerMethod();
				exit_time--;
				if (exit_time <= 0) {
					finish();

				}
			}
		}, 0, 1000);
	}

	private void timerMethod() {
		// Views may only be touched on the UI thread, so the redraw is posted there.
		this.runOnUiThread(doRun);
	}

	private Runnable doRun = new Runnable() {

		@Override
		public void run() {
			// Update current time
			mCal.setTimeInMillis(System.currentTimeMillis());
			int dateVal = mCal.get(Calendar.AM_PM);
			// Update current moment time
			String nowDate = DateFormat.format("yyyy-MM-dd E", mCal).toString();
			String nowTime = DateFormat.format("h:mm:ss", mCal).toString();
			String morningOrAfternoon = DateFormat.format("aa", mCal)
					.toString();
			
			showtime_tv_date.setText(nowDate + " / " + mApp_name + " [ V. "
					+ mVersionName + " ]");
			showtime_tv_time.setText(nowTime);
			
			// Only the label for the current half of the day is written; the other keeps the text
			// it already has.
			if (dateVal == Calendar.AM) {
				showtime_tv_time_morning.setText(morningOrAfternoon);
				showtime_tv_time_morning.setTextColor(Color.WHITE);
			} else {
				showtime_tv_time_afternoon.setText(morningOrAfternoon);
				showtime_tv_time_afternoon.setTextColor(Color.WHITE);
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The exit button and the countdown only finish the screen; the system calls this once.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		finish();
	}
}
