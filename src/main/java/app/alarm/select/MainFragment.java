/*
 * Shows the main screen: a live clock with the solar and lunar date and a moon picture, plus
 * controls that save the user's choices in AlarmPreferences and then ask OnTimeAlarm to recompute
 * the next alarm. onAttach keeps the context, the activity and the application-level alarm object,
 * onCreate gets the preferences, and onCreateView inflates and binds the views. Each onResume then
 * restores the controls from saved values, wires their listeners and starts the clock thread. That
 * thread loops once a second, posting text to the UI thread through runOnUiThread, and rebuilds
 * the date section only when the day of month differs from lastDay. Interrupting the thread ends
 * its loop.
 */
package app.alarm.select;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import app.alarm.dialog.MainButtonHandler;
import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import logging.AppLog;
import logging.AppUtils;
import lunar.LunaDate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * Clicks on the buttons listed in buttonIds come to onClick here and are passed on to
 * MainButtonHandler.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
	/**
	 * Used as the log tag for AppLog entries.
	 */
	private final String tag = this.getClass().getSimpleName();
	
	private Context context;
	private MainActivity activity;
	
	private View rootView;
	
	// 화면 설정
	private TextView dateText, lunarDateText, versionText, timeText, 
		weekdayText, phoneText, noticeText, 
		ageText, amText, pmText;
	private LinearLayout lunarLayout;
	private ImageView lunarImage;
	private ToggleButton alarmToggle, hour24Toggle;
	private Button testStopButton, testStartButton;
	
	private RadioGroup minuteGroup;
	private RadioButton radio60, radio50, radio45, radio40, radio30;
	private CheckBox sayDateCheck, goneNoticeCheck;		// 날짜 말하기 체크 박스, 공지 숨김 여부
	
	private MainButtonHandler clickHandler;			// 버튼 이벤트 핸들러
	
	private AlarmPreferences prefs;			// 사용자 설정값 관리
	private OnTimeAlarm alarm;					// 설정된 알람 관리
	
	private int lastDay;				// 마지막으로 설정한 날짜. 음력 데이터 갱신용
	
	// 스레드 관련
	private Thread timeThread;			// 시간 갱신용 스레드
	/**
	 * Read once each time a clock thread is created. It sets the formatting language and decides
	 * whether the Korean-only lunar details are shown.
	 */
	private Locale locale;				// 시계 스레드에서 사용하는 언어 설정
	
	/**
	 * 고정일(생일)로부터 흐른 날짜 계산 후 설정
	 *
	 * @return String
	 */
	private String formatAge() {
		// The result is whole days since a fixed date, split into 365-day years and leftover days.
		// Both Calendar instances carry the current time of day, so the millisecond difference is
		// close to a whole number of days.
		Calendar cal = Calendar.getInstance();
		cal.set(2011, Calendar.APRIL, 5);
		// Counted in seconds, because the millisecond difference is divided by 1000 before this
		// divisor.
		long oneDay = 24 * 60 * 60;
		long distDay = ((Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) / 1000) / oneDay;
		
		// Leap days are not counted. For example, 800 elapsed days gives year 2 and day 70.
		int year = (int)(distDay / 365);
		int day = (int)(distDay % 365);
		
		return String.format(getString(R.string.main_frag_tv_from_birth), year, day);
	}
	
	// 새로운 인스턴스 생성
	public static Fragment newInstance() {
		// Takes no arguments. All state comes from preferences and the application object after
		// attach.
		return new MainFragment();
	}
	
	// 기타 설정
	private void setupViews(View v) {
		// Called from every onResume. It restores each control from preferences and registers the
		// listeners that write changes back.
		ageText.setText(formatAge());		// 고정일로부터 흐른 기간 표시
		
		// 날짜 말하기 체크 설정
		sayDateCheck.setChecked(prefs.getBoolean("isSayDate", false));
		// Each change is saved at once under "isSayDate". The saved value is set before this
		// listener is added, so restoring it writes nothing.
		sayDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setBoolean("isSayDate", isChecked);
			}
		});
		
		// 별표 주기 화면으로 이동
		String modelName = Build.MODEL + "(" + AppUtils.capitalize(Build.MANUFACTURER) + ") Android " + Build.VERSION.RELEASE + "\n" + getString(R.string.main_frag_tv_star_point);
		phoneText.setText(modelName);
		// Tapping the device description opens the app's store page through AppUtils.openMarket.
		phoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openMarket(context, "kr.or.pridazo.ontimealarm");
			}
		});
		
		// 공지 숨김 여부
		boolean isGoneHide = prefs.getBoolean("isGoneNotice", false);
		goneNoticeCheck.setChecked(isGoneHide);
		goneNoticeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setBoolean("isGoneNotice", isChecked);
				noticeText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		// Sets the starting visibility from the saved flag. From then on the checkbox listener
		// above keeps the two in step.
		if (isGoneHide) {
			noticeText.setVisibility(View.GONE);
		} else {
			noticeText.setVisibility(View.VISIBLE);
		}
		
		// 공지 표시
		Spanned value = AppUtils.toHtml(getString(R.string.main_frag_tv_notice));
		noticeText.setText(value);
		noticeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the notice page in whichever app handles ACTION_VIEW for that address.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.app-notice.example/bbs/board.php?bo_table=apps&wr_id=62"));
				startActivity(intent);
			}
		});
		
		// 현재 앱 버전으로 설정
		String version = getString(R.string.free_app) + " / Ver. 6.8.4";
		versionText.setText(version);
		
		// 음력 표시 여부 설정
		if (prefs.getBoolean("isShowLayoutLunar", true)) {
			// Shown by default when "isShowLayoutLunar" has never been saved.
			lunarLayout.setVisibility(View.VISIBLE);
		} else {
			lunarLayout.setVisibility(View.GONE);
		}
		
		// 현재 시간 클릭 시 음력 영역 표시 여부 전환
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the lunar section and saves the new state, so the next setupViews
				// restores it.
				if (lunarLayout.getVisibility() == View.VISIBLE) {
					lunarLayout.setVisibility(View.GONE);
					prefs.setBoolean("isShowLayoutLunar", false);
				} else {
					lunarLayout.setVisibility(View.VISIBLE);
					prefs.setBoolean("isShowLayoutLunar", true);
				}
			}
		});
		
		// 24시간 버튼 변경 이벤트 리스너
		hour24Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 시간 설정 변경
				if (timeThread != null && timeThread.isAlive()) {
					// The running thread captured is24Hour when it was created. It is stopped, and
					// the field is cleared so that startClockThread below builds a new thread that
					// reads the value just saved.
					timeThread.interrupt();
					timeThread = null;
				}
				
				if (isChecked) {
					prefs.setBoolean("is24HourStyle", true);
				} else {
					prefs.setBoolean("is24HourStyle", false);
				}
				
				// The preference is written before this call, so the new thread and
				// refreshNextAlarm both see the new style.
				startClockThread();
				alarm.refreshNextAlarm(context);		// 알람 대기 시간 설정
			}
		});
		
		// 알람 On/Off 버튼 이벤트 리스너
		alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Recolours the text first, then saves "isOn" and recomputes the next alarm from
				// the new value.
				applyToggleColor(context, isChecked);
				// 값 설정
				if (isChecked) {
					prefs.setBoolean("isOn", true);
				} else {
					prefs.setBoolean("isOn", false);
				}
				alarm.refreshNextAlarm(context);
			}
		});
		
		// 미디어 재생 중지(테스트용)
		testStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarm.stopMediaPlayer(context);
			}
		});
		
		// 미디어 재생(테스트용)
		testStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback starts only when the activity reports that battery optimization is
				// ignored; otherwise the activity shows its dialog instead. It is also skipped
				// while isVolumeAdjusted returns true. startAlarm runs on a separate thread, off
				// the UI thread.
				if (activity.isIgnoringBatteryOptimizations()) {
					if (!alarm.isVolumeAdjusted()) {
						new Thread(new Runnable() {
							@Override public void run() {
								alarm.startAlarm(context);
							}
						}).start();
					}
				} else {
					activity.showIgnoreBatteryDialog();
				}
			}
		});
		
		// 분 라디오 그룹 이벤트 처리
		final int[] intervals = getResources().getIntArray(R.array.minute_interval_array_int);
		String[] minutes = getResources().getStringArray(R.array.minute_interval_array);
		
		int minute = 60;
		for (int i = 0; i < intervals.length; i++) {
			if (prefs.getIndexedBoolean("minuteIntervalChecked_", i, false)) {
				minute = intervals[i];
				break;
			}
		}
		// Expects at least five labels. radio60 through radio30 take entries 0 to 4 in that order.
		radio60.setText(minutes[0]);
		radio50.setText(minutes[1]);
		radio45.setText(minutes[2]);
		radio40.setText(minutes[3]);
		radio30.setText(minutes[4]);
		
		// If the restored value matches none of the five intervals, no radio button is checked.
		// jumpDrawablesToCurrentState shows the checked state without the change animation.
		if (minute == 60) {
			radio60.setChecked(true);
			radio60.jumpDrawablesToCurrentState();
		} else if (minute == 50) {
			radio50.setChecked(true);
			radio50.jumpDrawablesToCurrentState();
		} else if (minute == 45) {
			radio45.setChecked(true);
			radio45.jumpDrawablesToCurrentState();
		} else if (minute == 40) {
			radio40.setChecked(true);
			radio40.jumpDrawablesToCurrentState();
		} else if (minute == 30) {
			radio30.setChecked(true);
			radio30.jumpDrawablesToCurrentState();
		}
		
		// The group's child index picks the interval. For example, checking the third child gives
		// position 2, so the flags become {false, false, true, false, false} and "minuteInterval"
		// becomes intervals[2]. This relies on the child order matching the resource array order.
		minuteGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// 선택된 라디오 버튼 인덱스 얻기
				RadioButton button = radioGroup.findViewById(i);
				int position = radioGroup.indexOfChild(button);
				
				// 라디오가 선택되었음을 설정
				int childCount = radioGroup.getChildCount();
				boolean[] value = new boolean[childCount];
				for (int j = 0; j < childCount; j++) {
					value[j] = j == position;
				}
				prefs.setBooleanArray("minuteIntervalChecked_", value);
				
				// 분 설정값 저장
				prefs.setInt("minuteInterval", intervals[position]);
				
				// 디버그용
				AppLog.info(tag, "minute: " + prefs.getInt("minuteInterval", 60));
				
				alarm.refreshNextAlarm(context);		// 알람 대기 시간 설정
			}
		});
		
		// 24시간 버튼 설정
		boolean is24Hour = prefs.getBoolean("is24HourStyle", false);
		// The listener is already registered, so if the saved value differs from the toggle's
		// current state, this call fires it. That restarts the clock thread and refreshes the
		// alarm.
		hour24Toggle.setChecked(is24Hour);
		hour24Toggle.jumpDrawablesToCurrentState();
		
		// 시작/정지 버튼 값
		boolean isOn = prefs.getBoolean("isOn", true);
		// As with the 24-hour toggle, a change here fires the listener, which saves "isOn" and
		// refreshes the alarm. The colour is also applied directly for the case where the state
		// does not change.
		alarmToggle.setChecked(isOn);
		alarmToggle.jumpDrawablesToCurrentState();
		applyToggleColor(context, isOn);
		
		// 버튼 이벤트 리스너 설정
		for (int childId : buttonIds) {
			// Every listed button uses this fragment as its click listener. The handler they reach
			// is created on the next line.
			Button b = v.findViewById(childId);
			b.setOnClickListener(this);
		}
		
		clickHandler = new MainButtonHandler(context, activity);
	}
	
	/**
	 * 시작/정지 버튼의 색상 설정
	 *
	 * @param context
	 * @param isChecked
	 */
	private void applyToggleColor(Context context, boolean isChecked) {
		// The text is blue when the alarm is on and gray when it is off.
		if (isChecked) {
			alarmToggle.setTextColor(ContextCompat.getColor(context, R.color.blue));
		} else {
			alarmToggle.setTextColor(ContextCompat.getColor(context, R.color.gray));
		}
	}
	
	/**
	 * 오전/오후 표시 여부 설정
	 *
	 * @param isVisible
	 */
	private void setAmPmVisible(boolean isVisible) {
		// Both labels are hidden in 24-hour mode, since the hour already tells morning from
		// afternoon.
		if (isVisible) {
			amText.setVisibility(View.VISIBLE);
			pmText.setVisibility(View.VISIBLE);
		} else {
			amText.setVisibility(View.GONE);
			pmText.setVisibility(View.GONE);
		}
	}
	
	// 시계 스레드 설정
	private void startClockThread() {
		// A thread is created only when none is stored. In this class only the 24-hour listener
		// sets the field back to null.
		if (timeThread == null) {
			// Fixed for the whole life of this thread.
			final boolean is24Hour = prefs.getBoolean("is24HourStyle", false);
			setAmPmVisible(!is24Hour);		// 오전/오후 처리 설정
			
			locale = OnTimeAlarm.getLocale();		// 언어 설정 불러오기
			
			timeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(true) {
						Calendar cal = Calendar.getInstance();
						// Joda takes its zone from the id of the Calendar's default zone, so the
						// clock follows the device time zone.
						DateTimeZone zone = DateTimeZone.forID(cal.getTimeZone().getID());
						DateTime dtTime = new DateTime(cal.getTimeInMillis(), zone);
						
						// For 13:05:09, "hh" gives "01:05:09" and "HH" gives "13:05:09".
						String temp = dtTime.toString("hh:mm:ss", locale);
						if (is24Hour) temp = dtTime.toString("HH:mm:ss", locale);
						
						final String timeValue = temp;
						// Gives the locale's AM/PM marker.
						final String ampm = dtTime.toString("a", locale);
						
						int hour = dtTime.getHourOfDay();
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timeText.setText(timeValue);
								
								// The marker goes into the label that matches the hour, and the
								// other label is cleared. For example, hour 13 fills pmText and
								// empties amText.
								if (hour < 12) {
									amText.setText(ampm);
									pmText.setText("");
								} else {
									pmText.setText(ampm);
									amText.setText("");
								}
							}
						});
						
						// The date, lunar text and moon image are rebuilt only when the day
						// changes. lastDay is set to 0 in onCreate and onCreateView so that the
						// first pass after a new view fills them.
						if (lastDay != dtTime.getDayOfMonth()) {
							// 음력 정보 설정
							LunaDate lunaDate = LunaDate.fromSolarDate(dtTime.toDate());
							
							// 한국어일 때만 윤달 여부와 간지 표시
							String lunarTail = "", lunarDdi = "";
							// Only the Korean locale gets the leap-month word and the
							// lunaDate.getDdi() text. Every other locale gets a fixed tail.
							if (locale == Locale.KOREAN) {
								lunarTail = " " + (lunaDate.isLeap() ? context.getString(R.string.leap_month) : context.getString(R.string.leap_month_no));
								lunarDdi = "(" + lunaDate.getDdi() + ")";		// 간지
							} else {
								lunarTail = " (Lunar.Kor)";
							}
							
							final String dateValue = dtTime.toString("yyyy-MM-dd", locale);
							final String weekday = dtTime.toString("(E)", locale);
							// Month and day are padded to two digits. For example, lunar month 3,
							// day 7 gives "year-03-07" followed by the tail.
							final String lunar = lunaDate.getYear() + "-" + formatTwoDigits(lunaDate.getMonth(), locale) + "-" + formatTwoDigits(lunaDate.getDay(), locale) + lunarTail + lunarDdi;
							
							// The asset is decoded on the clock thread. Only the view updates are
							// posted to the UI thread.
							final Bitmap moonImage = loadMoonImage(context, lunaDate.getDay());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dateText.setText(dateValue);
									weekdayText.setText(weekday);
									lunarDateText.setText(lunar);
									lunarImage.setImageBitmap(moonImage);
									
									// 요일별 색상 변경
									int dayOfWeek = dtTime.getDayOfWeek();
									if (dayOfWeek == DateTimeConstants.SATURDAY) {		// 토요일
										weekdayText.setTextColor(ContextCompat.getColor(context, R.color.blue));
									} else if (dayOfWeek == DateTimeConstants.SUNDAY) {		// 일요일
										weekdayText.setTextColor(ContextCompat.getColor(context, R.color.red));
									} else {
										weekdayText.setTextColor(ContextCompat.getColor(context, R.color.black));
									}
								}
							});
							
							// Set after posting, so the date block is rebuilt at most once per
							// change of day of month.
							lastDay = dtTime.getDayOfMonth();
						}
						
						try {
							// An interrupt during the sleep throws here and ends the loop. An
							// interrupt that arrives while the loop body runs is also raised at
							// this sleep, because the interrupted status is still set.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// 스레드 종료
							AppLog.error(tag, "run: CurrentTime Thread interrupted");
							break;
						}
					}
				}
			});
			
			timeThread.start();
		}
	}
	
	// 숫자를 앞에 0을 하나 더 붙인 두자리 수로 변경
	private String formatTwoDigits(int n, Locale locale) {
		// For example, 7 becomes "07", formatted with the given locale.
		return String.format(locale, "%02d", n);
	}
	
	// 음력 이미지 불러오기
	private Bitmap loadMoonImage(Context context, int day) {
		// The image is chosen by lunar day: "images_moon/<day>.png". If the asset cannot be
		// opened, null is returned and setImageBitmap(null) leaves the view empty.
		AssetManager am = context.getResources().getAssets();
		Bitmap imageBitmap = null;
		
		try {
			String imagePath = "images_moon/" + day + ".png";
			InputStream is = am.open(imagePath);
			imageBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return imageBitmap;
	}
	
	
	
	// 버튼 제어 목록
	int buttonIds[] = new int[] {
		R.id.main_frag_btn_weekday,			// 평일 설정
		R.id.main_frag_btn_weekend,			// 주말 설정
		R.id.main_frag_btn_volume,			// 음량 설정
		R.id.main_frag_btn_media,				// 미디어 설정
		R.id.main_frag_btn_notification,		// 기본 알림음 설정
		R.id.main_frag_btn_clock				// 시계 설정
	};
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// 액티비티 및 컨텍스트 가져오기
		this.context = context;
		// The application-level alarm object is taken only when an activity is present. Later
		// listeners call it without a check.
		this.activity = (MainActivity)getActivity();
		// 공유 변수 가져오기
		if (activity != null) {
			this.alarm = (OnTimeAlarm)activity.getApplication();
		}
	}
	
	@Override
	public void onClick(View v) {
		// clickHandler is created at the end of setupViews.
		clickHandler.onMainButtonClick(v);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the context stored in onAttach, which runs before onCreate.
		this.prefs = AlarmPreferences.getInstance(context);
		
		this.lastDay = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// A new view starts empty, so the running clock thread fills its date again.
		this.lastDay = 0;
		
		// Each new view replaces these references, so the running clock thread writes into the
		// current layout.
		ageText = rootView.findViewById(R.id.main_frag_tv_from_birth);
		versionText = rootView.findViewById(R.id.main_frag_tv_version);
		dateText = rootView.findViewById(R.id.main_frag_tv_current_date);
		weekdayText = rootView.findViewById(R.id.main_frag_tv_current_dayofweek);
		lunarLayout = rootView.findViewById(R.id.main_frag_layout_lunar);
		lunarImage = rootView.findViewById(R.id.main_frag_iv_lunar);
		lunarDateText = rootView.findViewById(R.id.main_frag_tv_current_date_lunar);
		timeText = rootView.findViewById(R.id.main_frag_tv_current_time);
		amText = rootView.findViewById(R.id.main_frag_tv_current_time_am);
		pmText = rootView.findViewById(R.id.main_frag_tv_current_time_pm);
		alarmToggle = rootView.findViewById(R.id.main_frag_btn_toggle);
		hour24Toggle = rootView.findViewById(R.id.main_frag_btn_toggle_24hour);
		testStopButton = rootView.findViewById(R.id.main_frag_btn_test_stop);
		testStartButton = rootView.findViewById(R.id.main_frag_btn_test_start);
		minuteGroup = rootView.findViewById(R.id.main_frag_radiogroup_minutes);
		radio60 = rootView.findViewById(R.id.main_frag_rb_60minutes);
		radio50 = rootView.findViewById(R.id.main_frag_rb_50minutes);
		radio45 = rootView.findViewById(R.id.main_frag_rb_45minutes);
		radio40 = rootView.findViewById(R.id.main_frag_rb_40minutes);
		radio30 = rootView.findViewById(R.id.main_frag_rb_30minutes);
		sayDateCheck = rootView.findViewById(R.id.main_frag_cb_say_date);
		phoneText = rootView.findViewById(R.id.main_frag_tv_phone);
		goneNoticeCheck = rootView.findViewById(R.id.main_frag_cb_gone_notice);
		noticeText = rootView.findViewById(R.id.main_frag_tv_notice);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Stops the clock thread at its next sleep once the fragment leaves its activity.
		if (timeThread != null && timeThread.isAlive()) {
			timeThread.interrupt();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume and re-reads all preferences. startClockThread does nothing while a
		// thread is still stored.
		setupViews(rootView);
		startClockThread();
	}
}
