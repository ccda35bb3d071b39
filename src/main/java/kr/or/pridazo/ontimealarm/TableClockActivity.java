/*
 * Shows a full-screen desk clock that can appear over the lock screen, with time, solar and lunar
 * date, moon picture, battery level, memo and a banner ad. onCreate sets the window flags,
 * preferences, ad, text-to-speech and battery receiver. Every onResume rebuilds the views through
 * initViews, restarts the once-a-second clock worker and shows the control buttons for ten
 * seconds. The worker builds the display strings off the UI thread and hands each result over with
 * runOnUiThread; it redraws the date lines only when the day of month changes. The lastDay,
 * buttonsVisible, configChanged and rotateLocked fields carry state between these callbacks.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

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

/**
 * 탁상용 시계 액티비티
 */
public class TableClockActivity extends AppCompatActivity {
    private final String tag = getClass().getSimpleName();
    private Context appContext;
    /**
     * The Application object cast in onCreate; tapping the app name uses it to check the volume
     * state and start the alarm.
     */
    private OnTimeAlarm alarm;
    private AlarmPreferences settings;
    private Handler handler;
    private Button fontButton, finishButton;
    private Locale locale;
    private LinearLayout adContainer;
    private AdView adView;
    private TextView batteryText, amText, pmText, currentTimeText, dateText, dayOfWeekText, lunarDateText, memoText, appNameText;
    private ImageView lunarImage;
    private SeekBar brightnessBar;
    private ToggleButton hour24Toggle, minuteToggle;
    private CheckBox rotateLockBox;
    private ConstraintLayout topLayout, buttonLayout;
    private Thread clockThread;
    /**
     * lastDay is the day of month the worker last drew, and 0 forces a redraw because days run 1
     * to 31. uiFlags holds the system UI bits computed in setLockScreenFlags and reapplied
     * whenever the window regains focus.
     */
    private int lastDay, uiFlags;
    /**
     * buttonsVisible stops showButtons from posting a second hide task. configChanged is set only
     * by onConfigurationChanged and never cleared here. rotateLocked restores the lock checkbox
     * each time initViews runs again.
     */
    private boolean buttonsVisible = false, configChanged = false, rotateLocked = false;
    private TtsSpeaker tts;
    private String memo;
    private View decorView;
    /**
     * The most recently posted hide task, kept so onPause can cancel it.
     */
    private Runnable hideButtonsTask;
    /**
     * Every delivered intent is passed straight to updateBattery, which reads the level from it,
     * or from the last battery broadcast when it carries none.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBattery(intent);
        }
    };

    /**
     * Zero-pads to at least two digits with the given locale, e.g. 3 becomes "03" and 12 stays
     * "12".
     */
    private String formatTwoDigits(int value, Locale locale) {
        return String.format(locale, "%02d", value);
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner, e.g. 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float dp = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        // If the ad hasn't been laid out, return an adaptive ad based on the currently available screen width.
        if (adWidthPixels == 0)
            adWidthPixels = outMetrics.widthPixels;
        // The int cast truncates, so the requested width never exceeds the available space.
        int adWidth = (int) (adWidthPixels / dp);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * 비트맵 형태로 달 이미지 로드
     *
     * @param context 컨텍스트
     * @param name    음력 일자
     * @return 해당 달 비트맵
     */
    private Bitmap loadMoonBitmap(Context context, int name) {
        // Reads the asset named after the lunar day, e.g. day 15 opens images_moon/15.png. On an
        // IOException it prints the trace and returns null, and it also returns null when decoding
        // fails.
        InputStream is;
        AssetManager am = context.getResources().getAssets();
        Bitmap bm = null;
        try {
            is = am.open("images_moon/" + name + ".png"); // 확장자는 png로 고정
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }
    /**
     * 기본 시간대의 현재 시간 가져오기
     *
     * @return 현재 시간 값
     */
    private DateTime getCurrentDateTime() {
        // The default time zone is read on every call rather than cached, so each tick uses
        // whatever zone is current.
        DateTimeZone zoneInfo = DateTimeZone.forTimeZone(TimeZone.getDefault());
        return DateTime.now().withZone(zoneInfo);
    }

    /**
     * 버튼 표시하기. 10초 후 다시 숨김
     */
    private void showButtons() {
        // While the buttons are already shown, further touches do nothing, so the hide still
        // happens ten seconds after the first touch and is not pushed back by later ones.
        if (!buttonsVisible) {
            buttonsVisible = true;
            brightnessBar.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);

            // A fresh task is stored in the field so onPause can remove exactly the one that is
            // pending.
            hideButtonsTask = new Runnable() {
                @Override
                public void run() {
                    brightnessBar.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.GONE);
                    finishButton.setVisibility(View.GONE);
                    // Clearing the flag lets the next touch show the buttons and schedule a new
                    // hide.
                    buttonsVisible = false;
                    AppLog.d(tag, "Runnable is finished! hide buttons");
                }
            };
            handler.postDelayed(hideButtonsTask, 10 * 1000); // 10*1000ms = 10초
            AppLog.d(tag, "Runnable is started! - visible buttons");
        } else {
            AppLog.d(tag, "Runnable is running now - visible buttons");
        }
    }

    /**
     * 광고 로드
     */
    private void loadAd() {
        // AdView를 생성한다.
        adView = new AdView(this);
        // Clearing the container keeps a single AdView in it. The view is added before getAdSize
        // runs because that method reads the container's width.
        adView.setAdUnitId(getString(R.string.admob_banner_id_table_clock));

        // adContainer 내에 이미 추가된 AdView가 있다면 제거한다
        adContainer.removeAllViews();
        // AdView를 adContainer에 추가한다.
        adContainer.addView(adView);

        // AdSize를 획득한다.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // 광고를 로드한다.
        adView.loadAd(adRequest);
    }

    /**
     * 액티비티에서 사용하는 UI 초기화 및 설정
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Runs on every onResume through refreshViews, so the view state and listeners set here
        // are applied again each time.
        lastDay = 0;
        topLayout = findViewById(R.id.clock_activity_layout_top);
        // Keeps the display on while this layout is shown; onDestroy turns it off again.
        topLayout.setKeepScreenOn(true);
        // Returning true consumes every touch on the background, but only ACTION_DOWN shows the
        // buttons.
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) { // 버튼 보이기
                    showButtons();
                }
                return true;
            }
        });
        buttonLayout = findViewById(R.id.clock_activity_layout_btn);
        // 앱 이름
        appNameText = findViewById(R.id.clock_activity_tv_app_name);
        String appName = getString(R.string.app_name) + " Ver. ";
        appName += "6.8.4";
        appNameText.setText(appName);
        appNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the app name starts the alarm on a separate thread, and only while
                // isVolumeAdjusted reports false.
                if (!alarm.isVolumeAdjusted()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            alarm.startAlarm(appContext);
                        }
                    }).start();
                }
            }
        });
        // 배터리 상태
        batteryText = findViewById(R.id.clock_activity_tv_battery_percent);
        amText = findViewById(R.id.clock_activity_tv_current_time_am);
        pmText = findViewById(R.id.clock_activity_tv_current_time_pm);
        currentTimeText = findViewById(R.id.clock_activity_tv_current_time);
        // Starting from Typeface.DEFAULT lets the font button's identity check below toggle
        // between the two fonts.
        currentTimeText.setTypeface(Typeface.DEFAULT);
        dateText = findViewById(R.id.clock_activity_tv_current_date);
        dayOfWeekText = findViewById(R.id.clock_activity_tv_current_dayofweek);
        lunarDateText = findViewById(R.id.clock_activity_tv_current_date_lunar);
        lunarImage = findViewById(R.id.clock_activity_iv_lunar);
        // The 24-hour and minutes-only toggles start from saved preferences, with default false.
        // jumpDrawablesToCurrentState shows the restored state without the check animation.
        boolean is24HourType = settings.getBoolean("ClockReservationIs24HourType", false);
        hour24Toggle = findViewById(R.id.clock_activity_btn_toggle_24hour_type);
        hour24Toggle.setChecked(is24HourType);
        hour24Toggle.jumpDrawablesToCurrentState();
        hour24Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The worker captures the format flags when it starts, so either toggle restarts
                // it to take effect.
                startClockThread();
            }
        });
        boolean isMinuteType = settings.getBoolean("ClockReservationIsMinuteType", false);
        minuteToggle = findViewById(R.id.clock_activity_btn_toggle_minute_type);
        minuteToggle.setChecked(isMinuteType);
        minuteToggle.jumpDrawablesToCurrentState();
        minuteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startClockThread();
            }
        });
        // 텍스트로 현재 시간 읽어주기
        currentTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the time speaks the current time together with the memo.
                tts.speakTime(getCurrentDateTime(), memo);
            }
        });
        // 폰트 변경
        fontButton = findViewById(R.id.clock_activity_btn_change_font);
        fontButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Typeface typeFace = ResourcesCompat.getFont(appContext, R.font.consola);
                // Any typeface other than the DEFAULT instance switches back to default, so two
                // taps return to the starting font.
                if (currentTimeText.getTypeface() == Typeface.DEFAULT) {
                    currentTimeText.setTypeface(typeFace);
                } else {
                    currentTimeText.setTypeface(Typeface.DEFAULT);
                }
            }
        });
        // 화면 회전 잠금
        rotateLockBox = findViewById(R.id.clock_activity_cb_rotate_lock);
        rotateLockBox.setChecked(rotateLocked);
        rotateLockBox.jumpDrawablesToCurrentState();
        rotateLockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // LOCKED holds the current rotation and FULL_SENSOR lets the sensor rotate freely.
                // rotateLocked records the choice for the next initViews.
                if (isChecked) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    rotateLocked = true;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    rotateLocked = false;
                }
            }
        });
        // 종료 버튼
        finishButton = findViewById(R.id.clock_activity_btn_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // 텍스트 메모
        memoText = findViewById(R.id.clock_activity_tv_memo);
        // The memo was read from preferences once in onCreate.
        memoText.setText(memo);
        memoText.setMovementMethod(new ScrollingMovementMethod()); // 스크롤 가능하게 하고/ 글자 선택은 못 하게 함
        // 밝기 설정
        brightnessBar = findViewById(R.id.clock_activity_seekbar_brightness);
        brightnessBar.incrementProgressBy(1);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int brightness, boolean fromUser) {
                // Progress 0 is pushed back to 1, so the window gets at least 1/255 and never
                // brightness 0.
                if (brightness < 1) {
                    seekBar.setProgress(1);
                    brightness = 1;
                }
                setBrightness(brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // init 화면에 필요한 설정값
        boolean isSpeakTime = settings.getBoolean("ClockReservationIsSpeakTime", true);
        // Defaults are spoken time on and brightness 125 out of the bar's 255 scale used by
        // setBrightness.
        int brightness = settings.getInt("ClockReservationBrightness", 125);
        // Once a configuration change has set configChanged, later resumes no longer speak the
        // time.
        if (!configChanged && isSpeakTime)
            tts.speakTime(getCurrentDateTime(), memo);
        // setProgress calls the listener only when the value changes, which in turn calls
        // setBrightness.
        brightnessBar.setProgress(brightness);
        // Before Android 8.0 the bar is fixed and disabled. setBrightness(-255) runs after the
        // setProgress(125) callback, so the final value is -255/255 = -1.0,
        // BRIGHTNESS_OVERRIDE_NONE, which lets the system brightness apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // 8.0 이전
            brightnessBar.setProgress(125);
            brightnessBar.setEnabled(false);
            setBrightness(-255);
        }
        // Passing null makes updateBattery read the last battery broadcast, so the level shows
        // before any event arrives.
        updateBattery(null);
    }

    /**
     * 화면 갱신
     */
    private void refreshViews() {
        // initViews must run first: it resets lastDay and restores the toggles that
        // startClockThread reads.
        initViews();
        startClockThread();
        showButtons();
    }

    /**
     * 센서에 따라 화면 회전 허용
     */
    private void allowSensorRotation() {
        // Called once from onCreate; the rotation-lock checkbox may change this later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    }

    /**
     * The reading and the text update both happen on the UI thread, because the worker only posts
     * the work back.
     */
    private void updateBattery(final Intent batteryIntent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent;
                        // Registering a null receiver for this sticky action only returns the last
                        // broadcast; nothing stays registered, so nothing needs unregistering. Power
                        // connect and disconnect intents carry no level, so they read it there too.
                        if (batteryIntent == null || !batteryIntent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
                            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // 이 브로드캐스트를 등록만 한다 (액션만 가져오기 위해서)
                            intent = appContext.registerReceiver(null, intentFilter);
                        } else {
                            intent = batteryIntent;
                        }
                        if (intent != null) {
                            // 현재 배터리 레벨 얻어오기
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            // Level divided by scale, rounded to a whole percent, e.g. level 57 of
                            // scale 100 gives 57%, and level 45 of scale 50 gives 90%.
                            float batteryPct = level / (float) scale;
                            int roundTo = 100;
                            int percent = Math.round(batteryPct * roundTo);
                            batteryText.setText(percent + "%");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 밝기 설정하기
     *
     * @param brightness 밝기 값
     */
    private void setBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Maps the 0 to 255 bar to the window's 0 to 1 range, e.g. 125 gives about 0.49 and 255
        // gives 1.0.
        params.screenBrightness = ((brightness * 1.0f) / 255.0f); // 0 < brightness < 1 범위로 환산해야 함
        window.setAttributes(params);
        AppLog.d(tag, "brightness: " + params.screenBrightness);
    }

    /**
     * 잠금 화면 설정
     *
     * @param activity 잠금 화면을 적용할 액티비티
     */
    private void setLockScreenFlags(Activity activity) {
        // Computes uiFlags and decorView here but applies them only in onWindowFocusChanged, so
        // this must run in onCreate before focus arrives.
        Window window = activity.getWindow();

        // 이 액티비티를 둘러싼 모든 화면 부분까지 포함하여 몰입형 깊이 표시
        decorView = window.getDecorView();

        // Starts from the current visibility bits so existing flags are kept and the three below
        // are added.
        uiFlags = decorView.getSystemUiVisibility();
        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // Navigation 바 숨기기
        uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // 상태 바 숨기기
        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 스와이프로 잠깐 보인 뒤 다시 숨김

        // 잠금화면 위에서 어떻게 표시할 것인가
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // API 27 and up use the activity methods. API 26 uses window flags plus
        // requestDismissKeyguard. Older versions use FLAG_DISMISS_KEYGUARD instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { // 8.1 이상은 권장 사용
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true); // 화면이 꺼져있을 때 화면을 켬
            if (keyguardManager != null) {
                // The null callback means the result of the dismiss request is not observed.
                keyguardManager.requestDismissKeyguard(activity, null);
            }
        } else { // 8.1 미만
            // 잠금 화면 해제 하기
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // 잠금화면 위에서 액티비티를 표시
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //화면이 꺼져있을 때 화면을 켬
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                if (keyguardManager != null) {
                    keyguardManager.requestDismissKeyguard(activity, null);
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 화면을 계속 켜놓음 (이 액티비티에서 만)
    }

    /**
     * 오전/오후 표시 설정하기
     *
     * @param isVisible open/hide 설정값
     */
    private void setAmPmVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the labels' space, so hiding them in 24-hour mode does
        // not shift the layout.
        int value = isVisible ? View.VISIBLE : View.INVISIBLE;
        amText.setVisibility(value);
        pmText.setVisibility(value);
    }
    /**
     * 현재 시간 표시하는 스레드 시작
     */
    private void startClockThread() {
        // The old worker stops when interrupted. If the interrupt lands outside sleep, the flag
        // stays set and the next sleep throws at once, ending the loop.
        if (clockThread != null && clockThread.isAlive()) {
            clockThread.interrupt();
            clockThread = null;
        }
        // The format choice is read once per thread; later toggle changes reach the display only
        // by restarting the worker.
        boolean hour24Type = hour24Toggle.isChecked();
        final boolean minuteType = minuteToggle.isChecked();
        setAmPmVisible(!hour24Type);
        // The locale is refreshed from OnTimeAlarm on every restart and used for all strings this
        // worker builds.
        locale = OnTimeAlarm.getLocale();
        clockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // 현재 시간 가져오기
                    final DateTime nowTime = getCurrentDateTime();
                    // 실시간 시간 표시
                    String dateTime = nowTime.toString("hh:mm:ss", locale);
                    if (minuteType) {
                        dateTime = nowTime.toString("hh:mm", locale);
                    }
                    if (hour24Type) {
                        dateTime = nowTime.toString("HH:mm:ss", locale);
                        if (minuteType) {
                            dateTime = nowTime.toString("HH:mm", locale);
                        }
                    }
                    final String dateTimePm = dateTime;
                    // "a" yields the locale's AM/PM text. The hour then picks the label: 11:59
                    // fills amText and 12:00 fills pmText.
                    final String amPm = nowTime.toString("a", locale);
                    final int hour = nowTime.getHourOfDay();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentTimeText.setText(dateTimePm);
                            if (hour < 12) { // AM
                                amText.setText(amPm);
                                pmText.setText("");
                            } else { //    pm
                                amText.setText("");
                                pmText.setText(amPm);
                            }
                            // The memo is rewritten every tick, so text set by the TTS onPrepare
                            // callback lasts at most about a second.
                            memoText.setText(memo);
                        }
                    });
                    // The date, weekday and lunar lines are rebuilt only when nowTime.getDayOfMonth() differs
                    // from lastDay. initViews resets lastDay to 0 on every resume, so the first
                    // pass after it redraws them. The moon bitmap is decoded here on the worker
                    // thread, not on the UI thread.
                    if (lastDay != nowTime.getDayOfMonth()) {
                        // 음력으로 변환하기
                        LunaDate lunar = LunaDate.fromSolarDate(nowTime.toDate());
                        // 음력 날짜 표시 갱신
                        String lunarStr = "";
                        String ddi = "";
                        // The Korean locale adds the leap or non-leap month label and the getDdi
                        // value in parentheses; other locales get a fixed suffix.
                        if (locale == Locale.KOREAN) {
                            lunarStr = " " + (lunar.isLeap() ? getString(R.string.leap_month) : getString(R.string.leap_month_no));
                            ddi = "(" + lunar.getDdi() + ")";
                        } else {
                            lunarStr = " (Lunar.Kor)";
                        }
                        // 날짜 표시
                        final String date = nowTime.toString("yyyy-MM-dd", locale);
                        // 요일 표시
                        final String dayOfTheWeek = nowTime.toString("(E)", locale);
                        // 음력 날짜 표시
                        final String lunarDate = lunar.getYear() + "-" + formatTwoDigits(lunar.getMonth(), locale) + "-" + formatTwoDigits(lunar.getDay(), locale) + lunarStr + ddi;
                        // 음력 이미지 표시
                        final Bitmap bitmap = loadMoonBitmap(appContext, lunar.getDay());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // UI 갱신
                                dateText.setText(date);
                                dayOfWeekText.setText(dayOfTheWeek);
                                lunarDateText.setText(lunarDate);
                                lunarImage.setImageBitmap(bitmap);
                                // Saturday is drawn blue, Sunday red, and every other day black.
                                int day = nowTime.getDayOfWeek();
                                if (day == DateTimeConstants.SATURDAY) { // 토요일
                                    dayOfWeekText.setTextColor(ContextCompat.getColor(appContext, R.color.blue));
                                } else if (day == DateTimeConstants.SUNDAY) { // 일요일
                                    dayOfWeekText.setTextColor(ContextCompat.getColor(appContext, R.color.red));
                                } else {
                                    dayOfWeekText.setTextColor(ContextCompat.getColor(appContext, R.color.black));
                                }
                            }
                        });
                        // lastDay is updated only after the UI update is posted, so later ticks
                        // the same day skip this block.
                        lastDay = nowTime.getDayOfMonth();
                    }
                    try {
                        // A fixed one-second sleep, not aligned to second boundaries, so the shown
                        // seconds can lag the clock by up to about a second.
                        Thread.sleep(1 * 1000); // 1 * 1000ms = 1초
                    } catch (InterruptedException e) {
                        // 스레드 멈춤
                        AppLog.d(tag, "run: CurrentTime Thread interrupted");
                        break;
                    }
                }
            }
        });
        clockThread.start();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back only shows a toast and the finish button is the way out.
        Toast.makeText(appContext, getString(R.string.clock_activity_toast_backbutton), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.d(tag, "onConfigurationChanged");
        // After this is set, initViews no longer speaks the time on later resumes.
        configChanged = true;
        LinearLayout.LayoutParams params;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 가로
            amText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            pmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            dayOfWeekText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            lunarDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            // The moon image size is converted from dp to pixels and truncated, e.g. 25 dp at
            // density 3 gives 75 px; portrait uses 20 dp.
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    25, // 가로 세로 dp
                    getResources().getDisplayMetrics()
            );
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    25, // 가로 세로 dp
                    getResources().getDisplayMetrics()
            );
            params = new LinearLayout.LayoutParams(width, height);
            lunarImage.setLayoutParams(params);
        } else {
            // 세로
            amText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            pmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dayOfWeekText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            lunarDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20, // 가로 세로 dp
                    getResources().getDisplayMetrics()
            );
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20, // 가로 세로 dp
                    getResources().getDisplayMetrics()
            );
            params = new LinearLayout.LayoutParams(width, height);
            lunarImage.setLayoutParams(params);
        }
    }

    @SuppressLint({"ObsoleteSdkInt", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tableclock);
        // 잠금화면 설정
        setLockScreenFlags(this);
        // appContext is the activity itself, so the receiver registered through it below matches
        // the unregisterReceiver call in onDestroy.
        appContext = this;
        alarm = (OnTimeAlarm) getApplication();
        settings = AlarmPreferences.getInstance(appContext);
        lastDay = 0;
        memo = settings.getString("ClockReservationMemo", ""); // 메모값 가져오기
        // Created on the main thread, so the hide task posted to it runs on the UI thread.
        handler = new Handler();
        // admob banner 초기화
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(AppUtils.testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        adContainer = findViewById(R.id.admob_banner_container_table_clock);
        // Posting to the container delays loadAd until after layout, so getAdSize usually sees a
        // real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
        // TTS 초기화
        tts = TtsSpeaker.create(appContext);
        // Text being prepared for speech is shown in the memo view, with null or empty replaced by
        // "". The next clock tick puts the memo back.
        tts.setCallback(new TtsSpeaker.TtsCallback() {
            @Override
            public void onPrepare(String text) {
                 if(TextUtils.isEmpty(text)){
                     text="";
                 }
                 final String displayText = text;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        memoText.setText(displayText);
                    }
                });
            }
        });
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
        // Power connect and disconnect events carry no level.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        appContext.registerReceiver(batteryReceiver, intentFilter);
        allowSensorRotation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the clock loop at its next sleep, so it stops posting UI updates to a
        // destroyed activity.
        if (clockThread != null && clockThread.isAlive()) {
            clockThread.interrupt();
            clockThread = null;
        }
        // The engine is shut down only when TtsSpeaker created one.
        if (tts.tts != null) {
            tts.tts.shutdown();
            AppLog.d(tag, "TTS Destroyed");
        }
        topLayout.setKeepScreenOn(false);
        // 브로드 캐스트 수신자 해제
        unregisterReceiver(batteryReceiver);
        // Destroy the AdView.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending hide and clears the flag, so the showButtons call in the next
        // onResume posts a new ten-second timer; the buttons stay visible meanwhile.
        handler.removeCallbacks(hideButtonsTask);
        buttonsVisible = false;
        AppLog.d(tag, "remove mHideButtonRunnable");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
        AppLog.d(tag, "onResume()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Navigation Bar를 숨긴다.
        if (hasFocus) {
            // Reapplies the immersive flags from setLockScreenFlags each time the window regains
            // focus.
            decorView.setSystemUiVisibility(uiFlags);
        }
    }
}
