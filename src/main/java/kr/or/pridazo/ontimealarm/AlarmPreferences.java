/*
 * A process-wide singleton that reads and writes the default SharedPreferences through one shared
 * editor, and every write is applied at once. List-like settings are stored as numbered keys
 * (prefix + index), and each list's length comes from the size of a string-array resource.
 * resetDefaults wipes the store and then rewrites every default. The schedule getters expand the
 * stored 24 hourly flags into per-day blocks. All audio calls go through the single stream type
 * returned by getAudioStreamType.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Locale;

import logging.AppLog;
import logging.AppUtils;

/**
 * SharedPreferences 접근을 담당하는 싱글톤.
 */
public class AlarmPreferences {

    /**
     * Created once by getInstance. The Context given on that first call is the one kept for the
     * life of the process.
     */
    private static AlarmPreferences instance = null;
    private final String TAG = AlarmPreferences.class.getSimpleName();

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private AudioManager audioManager;
    /**
     * The constructor replaces this value with the app's version code. The "popup first" flag is
     * therefore tracked separately for each app version.
     */
    private String isPopupFirstKey = "isPopupFirst";

    @SuppressLint("CommitPrefEdits")
    private AlarmPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor is reused for every write. Each put helper calls apply itself, which is
        // why the missing-commit lint warning is suppressed.
        this.editor = prefs.edit();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.isPopupFirstKey = String.valueOf(AppUtils.getVersionCode(context));
    }

    public static AlarmPreferences getInstance(Context context) {
        // Checks twice so that threads racing on the first call still share one instance. Later
        // calls ignore their context argument.
        if (instance == null) {
            synchronized (AlarmPreferences.class) {
                if (instance == null) {
                    instance = new AlarmPreferences(context);
                }
            }
        }
        return instance;
    }

    private void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * Sets prefix0 through prefix(size-1) to true. For example, size 3 on "weekdayChecked_" writes
     * "weekdayChecked_0" to "weekdayChecked_2".
     */
    private void setAllChecked(String key, int size) {
        for (int i = 0; i < size; i++) {
            editor.putBoolean(key + i, true).apply();
        }
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    /**
     * Removes every key, including "isFirst" and the version-specific popup key, not only the ones
     * this class writes.
     */
    private void clearAll() {
        editor.clear();
        editor.apply();
    }

    /**
     * Writes empty strings instead of removing the keys, so later reads return "" rather than the
     * caller's default.
     */
    private void clearStrings(String key, int size) {
        for (int i = 0; i < size; i++) {
            editor.putString(key + i, "").apply();
        }
    }

    /**
     * Leaves exactly one index per group set to true. "mediaChecked_" uses index 2 when the locale
     * is not Korean, "notificationChecked_" uses index 1, and everything else, including
     * "mediaChecked_" under Korean, uses index 0. If size is not larger than the chosen index, no
     * index stays true. For example, notifications with size 3 become false, true, false.
     */
    private void setCheckedItems(String key, int size) {
        Locale locale = OnTimeAlarm.getLocale();

        for (int i = 0; i < size; i++) {
            if (key.equals("mediaChecked_") && !locale.equals(Locale.KOREAN)) {
                //  국가별 음성 알람 옵션 변경
                editor.putBoolean(key + i, false).apply();

                if (i == 2) {
                    editor.putBoolean(key + i, true).apply();
                }
            } else if (key.equals("notificationChecked_")) {
                //  기본 소리를 두 번째로 함
                editor.putBoolean(key + i, false).apply();

                if (i == 1) {
                    editor.putBoolean(key + i, true).apply();
                }
            } else {
                editor.putBoolean(key + i, false).apply();

                if (i == 0) {
                    editor.putBoolean(key + i, true).apply();
                }
            }
        }
    }

    /**
     * 모든 설정을 지우고 기본값으로 초기화한다.
     */
    void resetDefaults() {
        // Clearing first ensures that no key outside the list below survives a reset.
        clearAll();

        // After a reset, isPopupFirst and isFirst both return false, so first-run handling does
        // not run again.
        putBoolean(isPopupFirstKey, false);

        //	처음 실행 여부
        putBoolean("isFirst", false);

        //	알람 설정
        putBoolean("isOn", true);

        //	플로팅 버튼 표시
        putBoolean("isSHowFAB", false);

        //	시간을 24시간 형식으로 표시
        putBoolean("is24HourStyle", false);

        //	음력 표시
        putBoolean("isShowLayoutLunar", true);

        //	알람 간격 (분)
        putInt("minuteInterval", 60);

        //	사용자 녹음 소리
        putBoolean("UserMediaIsOn", false);

        //	사용자 메모
        putBoolean("UserMemoIsOn", false);

        //	사용자 날짜 표시
        putBoolean("UserShowDateIsOn", true);

        //	사용자 배터리 알람 사용 여부
        putBoolean("UserBatteryAlertIsOn", true);

        //	배터리 알람: 100% (완충 시)
        putBoolean("UserBatteryAlertIsFull", true);

        //	배터리 알람: 100% 일 때만 설정된 시간으로 발동
        putBoolean("UserBatteryAlertIsFullUseSettingsHour", true);

        //	배터리 알람: 저전력 설정
        putInt("UserBatteryAlertLowPercent", 15);

        //	배터리 알람: 충전 시작 시
        putBoolean("UserBatteryAlertIsChargingStarted", true);

        //	배터리 알람: 반복 설정
        putBoolean("UserBatteryAlertIsAlertCount", true);

        //	배터리 알람: 반복 설정 횟수
        putInt("UserBatteryAlertAlertCount", 1);

        //	사용자 진동
        putBoolean("UserVibrationIsOn", false);

        //	사용자 진동 패턴
        putString("UserVibrationPattern", "0,100,100,100,100,100,100");

        //	사용자 진동 패턴 반복 시작 지점
        putInt("UserVibrationPatternRepeat", -1);

        //	다음 알람 설정한 시각
        putString("reservedNextAlarmTime", "");

        //	1주일 중 평일에 해당하는 시간 체크
        setAllChecked("weekdayChecked_", getWeekdayCount(context));

        //	1주일 중 휴일에 해당하는 시간 체크
        setAllChecked("weekendChecked_", getWeekendCount(context));

        //	알람 음성 (기본값은 한국 상태에 따라 결정됨)
        setCheckedItems("mediaChecked_", getMediaCount(context));

        //	기본 알람 소리
        setCheckedItems("notificationChecked_", getNotificationCount(context));

        //	볼륨 크기
        putInt("VolumeSize", getMaxVolume() / 2);

        //	일반 모드에서 진동
        putBoolean("isNormalRingerModeVibration", false);

        //	일반 모드가 아닐 때 설정 사용
        putBoolean("isNotNormalRingerMode", false);

        //	일반모드가 아닐 때
        setCheckedItems("isNotNormalRingerModeChecked_", getNotNormalRingerCount(context));

        //	헤드셋에 따른 설정 사용
        putBoolean("isHeadset", false);

        //	헤드셋 착용 시 설정
        setCheckedItems("isHeadsetChecked_", getHeadsetCount(context));

        //	통화 설정 사용
        putBoolean("isCallStateSilent", true);

        //	사용자 알람 소리
        clearStrings("UserMediaChecked_", getUserMediaCount(context));

        //	사용자 메모
        clearStrings("UserMemoChecked_", getUserMemoCount(context));

        //	알람 간격 선택
        setCheckedItems("minuteIntervalChecked_", getMinuteIntervalCount(context));

        //	광고 설정
        putString("interstitialAdDateSaved", "");

        //	푸쉬 알림 ID
        putInt("FireBaseNotificationId", 10);

        //	푸쉬 알림 수신 여부
        putBoolean("isReceiveNotice", true);

        //  날짜 음성 안내
        putBoolean("isSayDate", false);

        //	공지사항 안내 사용 여부
        putBoolean("isGoneNotice", false);

        //	예약 알람 설정: 예약 정보
        putBoolean("ClockReservationIsOn", false);

        //	예약 알람 설정: 요일
        putString("ClockReservationDayOfWeek", "1111111");

        //	예약 알람 설정: 저장한 시간
        putLong("ClockReservationTimeMillis", 0);

        //	예약 알람 설정: 시간 타입 (24시간)
        putBoolean("ClockReservationIs24HourType", false);

        //	예약 알람 설정: 시간 타입 (1분단위 표시)
        putBoolean("ClockReservationIsMinuteType", false);

        //	예약 알람 설정: TTS 방송 여부
        putBoolean("ClockReservationIsSpeakTime", true);

        //	예약 알람 설정: 알람 메모
        putString("ClockReservationMemo", "");

        //	시계 밝기
        putInt("ClockReservationBrightness", 125);

        //	시간.
        putLong("AppNextShowTime", 0);

        //	표시 간격 (분).
        putInt("AppNextIntervalMinute", 120);

        //	음소거 타입.
        putInt("AppNextIsMute", 1);

        //	백버튼 사용 여부.
        putInt("AppNextIsBackButton", 0);

        //  오버레이: 앱 아이콘만 표시
        putBoolean("UserOverlay_OnTimeAlarmIconOnly", true);

        //  오버레이 상태바 아이콘 감추기
        putBoolean("UserOverlay_SystemIconExclude", true);

        //  오버레이 시계 타입
        putInt("UserOverlay_ClockType", 0);

        //  오버레이 아이콘 크기
        putInt("UserOverlay_IconSize", 20);

        //  오버레이 아이콘 개수
        putInt("UserOverlay_IconCount", 2);

        //	오늘 메모
        putString("UserOverlay_TodayMemo", "");

        //	오버레이 Start 상태
        putBoolean("UserOverlay_IsStart", false);
    }

    /**
     * The default of true is returned only when "isFirst" has never been written, for example
     * before the first resetDefaults or after clearAll.
     */
    boolean isFirst() {
        return prefs.getBoolean("isFirst", true);
    }
    boolean isPopupFirst() {
        return prefs.getBoolean(isPopupFirstKey, true);
    }
    /**
     * Writes to the key for the current version code. A newer version reads a different key, so it
     * starts at true again.
     */
    void setPopupFirstDone() {
        putBoolean(isPopupFirstKey, false);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void applyAudioStream(MediaPlayer mediaPlayer) {
        int audioStreamType = getAudioStreamType();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppLog.debug(TAG, "Over LOLLIPOP 21");

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(audioStreamType)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(audioStreamType);
        }
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * Writes prefix0 onward for each element. Keys left from an earlier, longer array at higher
     * indexes are not removed.
     */
    public void setBooleanArray(String prefix, boolean[] values) {
        for (int i = 0; i < values.length; i++) {
            setBoolean(prefix + i, values[i]);
        }
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void setString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void setStreamVolume(int index) {
        // Flag 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(getAudioStreamType(), index, 0);
    }

    /**
     * 진동 장치가 없을 경우 알림
     */
    public void showVibratorNone() {
        Toast.makeText(context, context.getString(R.string.vibrator_is_none), Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the first checked notification index (0 if none is checked) and returns the integer at
     * that position in notification_array_int. The result is 0 when that index is outside the int
     * array.
     */
    public int getNotificationSound(Context context) {
        //	등록된 알림음 중 체크된 하나를 가져옴
        int firstCheckedIndex = getFirstCheckedIndex("notificationChecked_", getNotificationCount(context));

        //	알림음 중 체크된 하나의 값을 가져옴
        int[] notificationArray = context.getResources().getIntArray(R.array.notification_array_int);
        int soundRaw = 0;

        // Works as a bounds-checked lookup: at most one position can match firstCheckedIndex.
        for (int i = 0; i < notificationArray.length; i++) {
            if (firstCheckedIndex == i) {
                soundRaw = notificationArray[i];
            }
        }

        return soundRaw;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean getIndexedBoolean(String keyPrefix, int index, boolean defaultValue) {
        return prefs.getBoolean(keyPrefix + index, defaultValue);
    }

    /**
     * Builds 168 hourly flags (7 × 24). Days 0–4 copy the weekday hours at offset day × 24, and
     * days 5–6 copy the weekend hours at offset 120 + day × 24. For example, hour 9 of day 2 is
     * index 57, and hour 9 of day 6 is index 153. Exactly 24 keys are read, whatever the size of
     * time_array, and unwritten keys count as true.
     */
    public boolean[] getWeeklySchedule() {
        boolean[] weeklySchedule = new boolean[168];

        boolean[] weekSchedule = new boolean[24];
        boolean[] weekendSchedule = new boolean[24];

        for (int i = 0; i < weekSchedule.length; i++) {
            weekSchedule[i] = getBoolean("weekdayChecked_" + i, true);
        }

        for (int i = 0; i < weekendSchedule.length; i++) {
            weekendSchedule[i] = getBoolean("weekendChecked_" + i, true);
        }

        for (int day = 0; day < 5; day++) {
            System.arraycopy(weekSchedule, 0, weeklySchedule, day * 24, weekSchedule.length);
        }

        for (int day = 0; day < 2; day++) {
            System.arraycopy(weekendSchedule,
                    0,
                    weeklySchedule,
                    120 + day * 24,
                    weekendSchedule.length);
        }

        return weeklySchedule;
    }

    /**
     * Holds the five weekday copies only: 120 = 5 × 24, and day d's hour h sits at d × 24 + h.
     */
    public boolean[] getWeekdaySchedule() {
        boolean[] weekSchedule = new boolean[120];
        boolean[] daySchedule = new boolean[24];

        for (int i = 0; i < daySchedule.length; i++) {
            daySchedule[i] = getBoolean("weekdayChecked_" + i, true);
        }

        for (int day = 0; day < 5; day++) {
            System.arraycopy(daySchedule, 0, weekSchedule, day * 24, daySchedule.length);
        }

        return weekSchedule;
    }

    /**
     * Holds the two weekend copies only: 48 = 2 × 24.
     */
    public boolean[] getWeekendSchedule() {
        boolean[] weekSchedule = new boolean[48];
        boolean[] daySchedule = new boolean[24];

        for (int i = 0; i < daySchedule.length; i++) {
            daySchedule[i] = getBoolean("weekendChecked_" + i, true);
        }

        for (int day = 0; day < 2; day++) {
            System.arraycopy(daySchedule, 0, weekSchedule, day * 24, daySchedule.length);
        }

        return weekSchedule;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Returns 0 both when index 0 is checked and when nothing is checked, so callers cannot tell
     * the two cases apart.
     */
    public int getFirstCheckedIndex(String keyPrefix, int arraySize) {
        for (int i = 0; i < arraySize; i++) {
            if (prefs.getBoolean(keyPrefix + i, false)) {
                return i;
            }
        }
        return 0;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getAudioStreamType() {
        // Every volume and playback method in this class, and the text-to-speech stream, uses this
        // same music stream.
        return AudioManager.STREAM_MUSIC;
    }

    public int getStreamVolume() {
        return audioManager.getStreamVolume(getAudioStreamType());
    }

    public int getDefaultVolume() {
        // Matches the "VolumeSize" value that resetDefaults writes. For example, a maximum of 15
        // gives 7.
        return getMaxVolume() / 2;
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(getAudioStreamType());
    }

    /**
     * User media, user memo, weekday and weekend counts all use the length of time_array, so those
     * four key groups always have the same size.
     */
    public int getUserMediaCount(Context context) {
        return context.getResources().getStringArray(R.array.time_array).length;
    }

    public int getUserMemoCount(Context context) {
        return context.getResources().getStringArray(R.array.time_array).length;
    }

    public int getMinuteIntervalCount(Context context) {
        return context.getResources().getStringArray(R.array.minute_interval_array).length;
    }

    public int getHeadsetCount(Context context) {
        return context.getResources().getStringArray(R.array.volume_headset_array).length;
    }

    public int getNotNormalRingerCount(Context context) {
        return context.getResources().getStringArray(R.array.volume_notnormal_ringermode_array).length;
    }

    public int getMediaCount(Context context) {
        return context.getResources().getStringArray(R.array.media_array).length;
    }

    public int getNotificationCount(Context context) {
        return context.getResources().getStringArray(R.array.notification_array).length;
    }

    public int getWeekdayCount(Context context) {
        return context.getResources().getStringArray(R.array.time_array).length;
    }

    public int getWeekendCount(Context context) {
        return context.getResources().getStringArray(R.array.time_array).length;
    }
}
