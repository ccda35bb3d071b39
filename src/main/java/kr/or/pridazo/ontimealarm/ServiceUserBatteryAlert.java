/*
 * Keeps an ongoing foreground notification that shows battery percent, charge source, temperature
 * and voltage, and speaks alerts by text-to-speech when charging starts or stops, when the battery
 * reaches 100%, or when it drops to a user-set low percent. A receiver registered in onCreate for
 * battery-changed and power connect/disconnect broadcasts passes each intent to
 * handleBatteryIntent while the alert setting is on. onStartCommand sends a marked intent through
 * the same method to remove the notification and stop the service. handleBatteryIntent chooses
 * what to say from the shared isFirstCharged flag and mTTSSpeechCount, then rebuilds the
 * notification through showNotification. Each spoken message gets a fresh TextToSpeech engine in
 * speak, and the previous engine is released first.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import logging.AppLog;
import logging.AppUtils;

public class ServiceUserBatteryAlert extends Service {
    private final String logTag = getClass().getSimpleName();

    private Context context;
    private AlarmPreferences settings;

    private TextToSpeech tts;
    /**
     * Set once in onCreate and passed to the engine by both speakWithBundle and speakWithMap, so
     * every spoken alert plays on the same audio stream.
     */
    private int streamType;
    /**
     * Counts full and low alerts while the count limit is on. It is reset to 0 by every
     * onStartCommand and after each charging started or stopped message, so each plug or unplug
     * gets a fresh quota.
     */
    private int mTTSSpeechCount = 0;
    /**
     * Starts true and turns false after the first plugged charging broadcast, so "charging
     * started" is spoken once per plug-in and "charging stopped" only after charging was seen. An
     * unplugged broadcast sets it back to true.
     */
    private boolean isFirstCharged = true;

    public ServiceUserBatteryAlert() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        settings = AlarmPreferences.getInstance(this);

        // 배터리 상태에 반응하는 리시버 등록하기
        IntentFilter batteryIntentFilter = new IntentFilter();
        // The power connected and disconnected broadcasts carry no battery extras, so
        // handleBatteryIntent re-reads the sticky battery state when it receives them.
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(batteryReceiver, batteryIntentFilter);

        streamType = AudioManager.STREAM_NOTIFICATION;        // for TTS
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ( batteryReceiver != null ) {
            context.unregisterReceiver(batteryReceiver);    // 리시버 해제하기
        }

        if (tts != null) {
            // Shuts the engine down so it does not outlive the service.
            tts.shutdown();
            AppLog.log(logTag, "TTS Destroyed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mAction = null;
        if (intent != null && intent.getAction() != null) {
            mAction = intent.getAction();
        } else {
            // A null intent arrives when the system restarts this START_STICKY service, and it is
            // then treated as a plain start.
            mAction = "ACTION_START_SERVICE_2011";  // 서비스 시작
        }
        // Resets the count limit on every start command, so it counts from the latest start.
        mTTSSpeechCount = 0;

        // 알림이 꺼져 있거나, 서비스를 멈춰야 하면 noti를 지운다
        if ( !isAlertOn() || mAction.equals("ACTION_STOP_SERVICE_2011")) {    // "ACTION_STOP_SERVICE_2011" 서비스 멈춤
            // 포그라운드 취소 및 noti 지우기
            Intent batteryIntentFore = new Intent();
            // The explicit false makes handleBatteryIntent take its removal branch. That branch
            // calls showNotification("stop"), which posts the notification and then stops the
            // service.
            batteryIntentFore.putExtra("UserBatteryAlertIsOn", false);
            handleBatteryIntent(batteryIntentFore);
        }

        // START_STICKY makes the system recreate the service after it is killed, and the restart
        // arrives with a null intent.
        return START_STICKY;    // START_NOT_STICKY 자동으로 재시작하지 않음
    }

    // 배터리 상태 받을때 실행되는 리시버 선언
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context con, Intent pBatteryIntent) {
            // 알림이 켜져 있으면 실행한다.
            boolean userBatteryAlertIsOn = isAlertOn();
            // While the alert is off, broadcasts are ignored, so the notification is not
            // refreshed.
            if ( userBatteryAlertIsOn ) {
                pBatteryIntent.putExtra("UserBatteryAlertIsOn", userBatteryAlertIsOn);
                handleBatteryIntent(pBatteryIntent);
            }
        }
    };

    private void handleBatteryIntent(Intent batteryIntent) {
        String strNoti = "";

        // Noti 삭제 용
        if ( !batteryIntent.getBooleanExtra("UserBatteryAlertIsOn", true) ) {
            // The 99 only picks the battery99 icon for a notification that is removed right away.
            showNotification("stop", 99);
            return;
        }

        // 현재 충전 / 충전안됨 / 완충 인지 넘어오는 상태 정수를 분석해 보기
        if ( !batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) ) {
            // 배터리 등록하기
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the current sticky battery-changed intent, which
            // supplies the level, plug and temperature extras.
            batteryIntent = context.registerReceiver(null, filter);
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full status also counts as charging, so a phone still plugged in at 100% goes through
        // the charging branch.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        if (isCharging) {
            strNoti = getResources().getString(R.string.charging);  // 충전중
        }

        // Are we charging / charged? 충전기에 연결 했는가 AC: 1, USB: 2, WIRELESS: 4, UNPLUGGED: 0
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = (plugged == BatteryManager.BATTERY_PLUGGED_USB);
        boolean acCharge = (plugged == BatteryManager.BATTERY_PLUGGED_AC);
        boolean isCharging_wireless = false;
        // The wireless constant exists only from API 17.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            isCharging_wireless = (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }

        String chargeType = "";
        if ( usbCharge ) {
            chargeType = "USB";
        } else if ( acCharge ) {
            chargeType = "AC";
        } else if ( isCharging_wireless ) {
            chargeType = getString(R.string.wireless);
        }

        // 현재 배터리 충전 퍼센트 알아오기
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Worked example: level 183 on scale 200 gives 0.915, which becomes 91.5 and rounds to 92.
        // A level of 199/200 rounds up to 100 and counts as full below.
        float batteryPct = level / (float) scale;
        int batteryPercent = Math.round(batteryPct * 100);     // 계산한 백분율 반올림
        String batteryPctStr = String.valueOf(batteryPercent) + "%";
        AppLog.debug(logTag, "Battery Percent: " + batteryPctStr);

        // 현재 배터리 온도 섭씨, 전압 알아오기
        int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // For example, an extra of 312 shows as 31.2 degrees.
        float temperatureF = ((float) temperature) / 10.0f;     // Temperature in 10ths of a degree Celsius
        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // For example, 4123 mV becomes 4.123 and shows as 4.12V.
        float voltageF = ((float) voltage) * 0.001f;    // voltage in millivolts 1000mV -> 1V 아래 노티에는 1/1000 해줌

        boolean isAlarmCountSpeech = settings.getBoolean("UserBatteryAlertIsAlertCount", false);
        // With the limit on and a count of 2, the first two full or low broadcasts are spoken
        // (count 0→1, 1→2). Later ones stay silent while the count keeps rising (2→3 and so on).
        int alarmCountSpeech = settings.getInt("UserBatteryAlertAlertCount", 1);

        // 배터리 충전 상태에 따라 구분해서 실행해 본다.
        if ( isCharging ) { // 충전 중일때
            // Excludes both 0 (unplugged) and -1 (extra missing).
            if ( plugged > 0 ) { //SDK 17 consider wireless ; AC, USB

                if ( batteryPercent == 100 ) { // 완충
                    if ( settings.getBoolean("UserBatteryAlertIsFull", true) ) {
                        // Outside the allowed day and hour nothing is spoken, and the counter is
                        // left unchanged.
                        if( !isFullAlertTime() ) {
                            AppLog.log(logTag, "Pass... 100% Charged Speech TTS");
                            // 완충 알림 시간 체크, 아닐경우 패스
                        } else {
                            String speechFull = getString(R.string.set_user_battery_alert_tv_full_subtitle);
                            if ( !isAlarmCountSpeech ) {
                                speak(speechFull);
                            } else {
                                if ( mTTSSpeechCount < alarmCountSpeech ) {
                                    speak(speechFull);
                                }
                                mTTSSpeechCount++;
                                AppLog.log(logTag, "mTTSSpeechCount: " + mTTSSpeechCount);
                            }
                        }
                    }

                } else {    // 완충 아닐 때
                    if ( settings.getBoolean("UserBatteryAlertIsChargingStarted", true) ) {
                        // 충전을 시작하거나 멈춤 알림이 켜져 있으면 작동

                        String strSpeak = "";
                        // 0%부터 100% 올때까지 한번만 실행되는 플래그
                        if ( isFirstCharged ) {
                            strSpeak = getString(R.string.set_user_battery_alert_tv_charging_started_tts);
                            speak(strSpeak);

                            if ( isAlarmCountSpeech ) {
                                // Restarts the quota, so the coming full alert can be spoken again
                                // up to the limit.
                                mTTSSpeechCount = 0;
                                AppLog.log(logTag, "mTTSSpeechCount: " + mTTSSpeechCount);
                            }
                        }
                    }

                }
                // Set after any plugged charging broadcast, including one at 100%, so unplugging
                // after a full charge still speaks the stopped message when the battery is above
                // the low threshold.
                isFirstCharged = false;
            }

            // 대기중이거나 연결을 해제하면
        } else {    // 배터리 충전 상태가 아닌 상태 (즉 unplugged, 대기중...)
            // Only a plug value of 0 counts here. A value of -1, or plugged but not charging,
            // leaves the flag and speech untouched.
            if ( plugged == 0 ) { // unplugged
                int alarmBatteryPct = settings.getInt("UserBatteryAlertLowPercent", 15);
                // With threshold 15, a battery at 15% gets the low alert, while 16% falls to the
                // stopped-message branch.
                if ( batteryPercent <= alarmBatteryPct) {	// 배터리 부족 상태

                    if ( settings.getBoolean("UserBatteryAlertIsLow", true) ) {
                        String strSpeak = getString(R.string.set_user_battery_alert_tv_low_subtitle_1);
                        // The message includes the configured threshold, not the current percent.
                        strSpeak += alarmBatteryPct + getString(R.string.set_user_battery_alert_tv_low_subtitle_2);

                        if ( !isAlarmCountSpeech ) {
                            speak(strSpeak);
                        } else {
                            if ( mTTSSpeechCount < alarmCountSpeech ) {
                                speak(strSpeak);
                            }
                            mTTSSpeechCount++;
                            AppLog.log(logTag, "mTTSSpeechCount: " + mTTSSpeechCount);
                        }
                    }

                } else {
                    if ( settings.getBoolean("UserBatteryAlertIsChargingStarted", true) ) {
                        // 충전을 시작하거나 멈춤 알림이 켜져 있으면 작동

                        String strSpeak = "";
                        // The flag is false only after a plugged charging broadcast, and it is set
                        // true just below, so the stopped message is spoken once per unplug.
                        if ( !isFirstCharged ) {
                            // 충전 중에 flag가 false로 바뀐 뒤 충전을 중단했을 때만 실행
                            strSpeak = getString(R.string.set_user_battery_alert_tv_charging_stopped_tts);
                            speak(strSpeak);

                            if ( isAlarmCountSpeech ) {
                                mTTSSpeechCount = 0;
                                AppLog.log(logTag, "mTTSSpeechCount: " + mTTSSpeechCount);
                            }
                        }
                    }
                }

                // Reset on every unplugged broadcast, low or not, so the next plug-in announces
                // charging again.
                isFirstCharged = true;
            }

        }

        // Noti에 보여줄 부가적인 정보 글자 만들기
        String strChargeInfo = "";
        // Shown while charging, e.g. "57%" + " <charging>(USB)" followed by " / 31.2℃, 4.12V".
        // When not charging only the percent, temperature and voltage remain.
        if ( isCharging ) {
            strChargeInfo = " " + strNoti + "(" + chargeType + ")";
        }

        // The decimal separator in the temperature and voltage follows this app locale.
        Locale locale = OnTimeAlarm.getLocale();

        strChargeInfo += " / " + String.format(locale, "%.1f", temperatureF) + "\u2103, "
                + String.format(locale, "%.2f", voltageF) + "V";

        // 최종 Noti 문자, 퍼센트 메시지
        strNoti = batteryPctStr + strChargeInfo;

        showNotification(strNoti, batteryPercent);
    }

    private boolean isAlertOn() {
        // Counts as on when the key has never been saved, since true is passed as the fallback.
        return settings.getBoolean("UserBatteryAlertIsOn", true);
    }

    // '완전' 충전에 대한 설정 알림을 받을 시간인지 체크
    private boolean isFullAlertTime() {

        // 사용자 설정 시간 사용이 꺼져 있으면 항상 알림을 받는다.
        if ( !settings.getBoolean("UserBatteryAlertIsFullUseSettingsHour", true) ) {
            // With the per-hour restriction off, full alerts are allowed at any hour.
            return true;
        }

        // [100%] 충전시 사용자 설정 시간만 알림 여부
        DateTime dateTime = currentDate();
        int hour = dateTime.getHourOfDay();
        // Looks up the current hour's flag in the weekday set or the weekend set.
        if ( !isDayChecked(dateTime, hour) ) {
            return false;
        }

        // 설정되어 있으면 해당 시간대에 알림 받음
        return true;
    }

    // 현재 시간
    private DateTime currentDate() {
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // Converts the time to the device's default time zone so the hour matches local time.
        return DateTime.now().withZone(zone);
    }
    private boolean isWeekday(DateTime dateTime) {
        int dayOfWeek = dateTime.getDayOfWeek();
        // In Joda-Time Monday is 1 and Sunday is 7, so 1 to 5 counts as a weekday.
        return dayOfWeek >= DateTimeConstants.MONDAY && dayOfWeek <= DateTimeConstants.FRIDAY;
    }
    private boolean isDayChecked(DateTime dateTime, int hour) {
        if ( isWeekday(dateTime) ) {
            return isPrefChecked("weekdayChecked_", hour);
        } else {
            return isPrefChecked("weekendChecked_", hour);
        }
    }
    private boolean isPrefChecked(String prefKeyPrefix, int hour) {
        // For example, a weekday at 14:00 reads "weekdayChecked_14". Hours run 0 to 23, and a key
        // never saved counts as checked.
        String key = prefKeyPrefix + hour;
        return settings.getBoolean(key, true);
    }

    // Noti 생성하기
    private void showNotification(String strContents, int batteryPct) {
        //// 인텐트 관련
        Intent intentContent = new Intent(context, MainActivity.class);
        intentContent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = 3;
        // Request code 3 keeps this PendingIntent apart from the one the date service creates with
        // code 2.
        PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intentContent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //// 아이콘 관련
        int resId = getResources().getIdentifier("battery" + batteryPct, "drawable", getPackageName());
        int resIdSmall = getResources().getIdentifier("battery" + batteryPct, "drawable", getPackageName());
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // 롤리팝에서부터 md 스타일에 맞추어 작은 아이콘을 흰색으로 만들음
            if ( !(AppUtils.isCustomSkin() || AppUtils.isCustomTheme())) {
                // The small icon switches to the "_t" variant, e.g. battery57_t, only on API 21+
                // without a custom skin or theme. The large icon in the layout keeps the plain
                // one.
                resIdSmall = getResources().getIdentifier("battery" + batteryPct + "_t", "drawable", getPackageName());
            }
        }

        //// Noti 빌드
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.noti_battery_alert);

        remoteView.setImageViewResource(R.id.noti_battery_alert_iv_percent, resId);
        remoteView.setTextViewText(R.id.noti_battery_alert_tv_title, getString(R.string.set_user_battery_alert_subtitle));
        remoteView.setTextViewText(R.id.noti_battery_alert_tv_percent, strContents);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_ID_USER_BATTERY_ALERT")
                        .setSmallIcon(resIdSmall)
                        .setContent(remoteView)
                        .setContentIntent(pIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setChannelId("CHANNEL_ID_USER_BATTERY_ALERT")
                        .setGroup("GROUP_ID_USER_BATTERY_ALERT")
                        .setGroupSummary(false)
                        .setAutoCancel(false)
                        .setOngoing(true);

        int serviceId = 3;
        // Every update reuses id 3, so the ongoing notification is replaced rather than
        // duplicated. The stop path also passes through here before the notification is removed.
        startForeground(serviceId, mBuilder.build());

        // "stop" comes only from the removal branch of handleBatteryIntent. stopForeground(true)
        // removes the notification before the service ends.
        if ( strContents.equals("stop") ) {
            stopForeground(true);
            stopSelf();
            AppLog.log(logTag, "stop");
        }
    }

    private void speak(final String toBeSpoken) {
        try {
            // A previous engine is stopped and released here, speaking or not.
            releaseTts();

            // The engine starts up asynchronously, so speaking waits for onInit. If startup fails,
            // nothing is spoken.
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status == TextToSpeech.SUCCESS) {
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                AppLog.log(logTag, "speakTTS: start TTS" );
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // Releases the engine once its utterance has finished, so no idle
                                // engine is kept between alerts.
                                tts.shutdown();
                                tts = null;
                                AppLog.log(logTag, "speakTTS: done TTS" );
                            }

                            @Override
                            public void onError(String utteranceId) {
                                AppLog.log(logTag, "speakTTS: error TTS" );
                            }

                            @Override
                            public void onStop(String utteranceId, boolean interrupted) {
                                super.onStop(utteranceId, interrupted);
                                AppLog.log(logTag, "speakTTS: stopped TTS" );
                            }
                        });

                        tts.setLanguage(OnTimeAlarm.getLocale());
                        speakText(toBeSpoken);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // api 21 이상 api 20이하 구분
    private void speakText(final String toBeSpoken) {
        // The Bundle overload of speak exists from API 21. Older devices use the map form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakWithBundle(toBeSpoken);
        } else {
            speakWithMap(toBeSpoken);
        }
    }

    private void releaseTts() {
        stopTts();
    }

    private void stopTts() {
        if (tts != null) {
            // Its listener comes off first, so that its late onDone, which acts on the field,
            // leaves the engine of the next alert alone.
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakWithBundle(final String toBeSpoken) {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
        // QUEUE_FLUSH drops anything still queued. The utterance id is what triggers the progress
        // listener, including onDone, which releases the engine.
        tts.speak(toBeSpoken, TextToSpeech.QUEUE_FLUSH, params, "UserBatteryAlert");
    }

    // Called when API < 21 (Lollipop)
    @SuppressWarnings("deprecation")
    private void speakWithMap(final String toBeSpoken) {
        HashMap<String, String> myHashAlarm = new HashMap<>();
        // On older APIs the utterance id goes in the parameter map. Without it the progress
        // callbacks are not delivered.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UserBatteryAlert");
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
        tts.speak(toBeSpoken, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }
}
