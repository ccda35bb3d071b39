/*
 * Runs the hourly alarm as a started service. Each start command reads the intent's action and,
 * for a scheduled alarm, checks the day, ringer mode, headset and call state to decide between
 * sound and vibration. The sound is bundled or user media, spoken time, or both, followed by an
 * optional spoken date or memo. It then shows a foreground notification and schedules its own next
 * start with AlarmManager. The fields locale and is24Hour are set in onStartCommand, and ACTION
 * and now in handleIntent, before anything reads them. The fields tts, mMediaPlayer and mTimer
 * each hold at most one live object, which is released before it is replaced.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import logging.AppLog;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public class ServiceOnTimeAlarm extends Service {
    private final String tag = getClass().getSimpleName();
    private Context mContext;
    private TextToSpeech tts;
    private Locale locale;
    private Vibrator mVibrator;
    private boolean is24Hour;
    private Timer mTimer;

    private AudioManager audioManager;
    private AlarmPreferences mAlarmPreferences;
    private OnTimeAlarm mApp;
    private MediaPlayer mMediaPlayer = null;
    private TelephonyManager telephonyManager;
    /**
     * Last wired-headset state from the plug broadcast: 1 plugged, 0 unplugged, -1 unknown or
     * missing. onCreate resets it to -1.
     */
    public static int sHeadset_state;
    /**
     * Action of the start command being handled. sendWidgetUpdate and scheduleAlarm read it to
     * tell a stop request from a normal start.
     */
    private String ACTION;
    /**
     * Time captured once per start command. getNextAlarmHourLength reads this field for its minute
     * test, so it must be set before that method runs.
     */
    private DateTime now;

    /*
     * BroadCast Receiver For Headset Plug/Unplug
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ((action != null) && action.equals(Intent.ACTION_HEADSET_PLUG)) {

                // A broadcast without the "state" extra yields -1, which falls to the default case
                // below.
                int state = i.getIntExtra("state", -1);
                switch (state) {
                    case 0 :
                        sHeadset_state = 0;
                        break;
                    case 1 :
                        sHeadset_state = 1;
                        break;
                    default :
                        sHeadset_state = -1;
                }
            }
        }//onReceive
    };

    @Override
    public void onCreate() {

        super.onCreate();
        mApp = (OnTimeAlarm) getApplication();
        mContext = this;
        mAlarmPreferences = AlarmPreferences.getInstance(this);
        mTimer = null;

        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Unknown until the first headset broadcast arrives, so handleHeadsetState relies on
        // Bluetooth detection alone until then.
        sHeadset_state = -1;
        mContext.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private int getMinuteInterval() {
        // Falls back to 60 when unset. getAlarmTimeOffset and computeNextAlarm handle only 60, 50,
        // 45, 40 and 30.
        return mAlarmPreferences.getInt("minuteInterval", 60);
    }

    // Hours until the next checked slot; slots are indexed over the week (day * 24 + hour)
    private int getNextAlarmHourLength(DateTime now) {

        // Stays 1 when no slot is checked, so an empty schedule still books the next alarm one
        // hour ahead.
        int nexAlarmHour = 1;
        int currentHourIndex = 0;
        int minuteInterval = getMinuteInterval();
        boolean[] timePickerChecked = mAlarmPreferences.getWeeklySchedule();

        // The current hour's slot is spent when the interval is 60 or the minute has reached the
        // interval minute. For example, at 10:35 with interval 30 the search starts at the next
        // slot, while at 10:20 the else branch may still return 0 for 10:30.
        if( 60 == minuteInterval || this.now.getMinuteOfHour() >= minuteInterval ) {
            // Joda numbers Monday as 1 through Sunday as 7, so index 0 is Monday 00 h. Wednesday
            // 14 h gives (3 - 1) * 24 + 14 = 62.
            currentHourIndex = (   (now.getDayOfWeek() -1) * 24 ) + now.getHourOfDay();
            AppLog.debug(tag, minuteInterval + " current_hour_index: " + currentHourIndex);
            // At the last slot of the week the search restarts at 0, and the distance becomes i +
            // 1. Slot 0 checked then gives 1 hour, and the inner wrap loop never runs.
            if(currentHourIndex == (24*7)-1) currentHourIndex = -1;

            for (int i = currentHourIndex + 1; i < timePickerChecked.length; i++) {
                if (timePickerChecked[i]) {
                    AppLog.debug(tag, minuteInterval + " i: " + i);
                    // The first checked slot ends the search. At index 62 with slot 65 checked,
                    // the result is 3 hours.
                    nexAlarmHour = i - currentHourIndex;
                    break;
                } else {
                    // Runs whenever a slot after the current one is unchecked. It records the
                    // wrap-around distance to the earliest checked slot up to the current one,
                    // and a later checked slot in the outer loop overrides it. Example with 168
                    // slots: at index 166 with only index 2 checked, 168 - 166 + 2 = 4 hours;
                    // with only index 166 checked, 168 hours, the same hour a week on.
                    for (int j = 0; j <= currentHourIndex; j++) {
                        if (timePickerChecked[j]) {
                            nexAlarmHour = timePickerChecked.length - currentHourIndex + j;
                            AppLog.debug(tag, minuteInterval + " j: " + j);
                            break;
                        }
                    }

                }
            }
        }
        else {
            // Same weekly index as above, but the current slot is included, because its interval
            // minute is still ahead.
            currentHourIndex = (   (now.getDayOfWeek() -1) * 24 ) + now.getHourOfDay();
            AppLog.debug(tag, minuteInterval + " current_hour_index: " + currentHourIndex);

            for (int i = currentHourIndex; i < timePickerChecked.length; i++) {
                if (timePickerChecked[i]) {
                    // A result of 0 means later in this same hour. computeNextAlarm then only
                    // moves the minute, e.g. 10:20 with interval 30 becomes 10:30.
                    nexAlarmHour = i - currentHourIndex;
                    break;
                } else {
                    // The bound is strict because the outer loop already covers the current index.
                    // Only earlier slots are looked at for the wrap to next week.
                    for (int j = 0; j < currentHourIndex; j++) {
                        if (timePickerChecked[j]) {
                            nexAlarmHour = timePickerChecked.length - currentHourIndex + j;
                            break;
                        }
                    }
                }
            }
        }

        AppLog.debug(tag, "NextAlarmHourLength: " + nexAlarmHour);
        return nexAlarmHour;
    }

    private boolean isBluetoothHeadsetConnected(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // From API 23 the output devices are listed, and any A2DP output counts as a connected
        // Bluetooth headset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppLog.info(tag, "Build.VERSION_CODES >= M 23, M(23)부터 지원");
            boolean bluetooth = false;
            AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : audioDevices) {

                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    AppLog.info(tag, "find BlueToothHeadset");
                    bluetooth = true;
                } else {
                    AppLog.info(tag, "find device type: " + deviceInfo.getType() + ", id: " + deviceInfo.getProductName() );
                }
            }
            return bluetooth;
        } else {
            AppLog.info(tag, "Build.VERSION_CODES < M 23, O(26)부터 deprecated");
            // Older releases have no device list, so the A2DP routing flag is used instead.
            return mAudioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * Day 체크 여부
     *
     * @param key
     * @param n
     * @return
     */
    private boolean isDayChecked(String key, int n) {
        // The key is prefix plus hour, e.g. "weekdayChecked_9". An hour never saved counts as
        // checked because the default is true.
        return mAlarmPreferences.getBoolean( key + n , true);
    }

    /**
     * 월,화,수,목,금요일인 경우
     *
     * @param now
     * @return
     */
    private boolean isWeekday(DateTime now) {
        int dayOfWeek = now.getDayOfWeek();
        // Joda day numbers 1 to 5 are Monday to Friday; 6 and 7 go to the weekend keys.
        if ((dayOfWeek >= DateTimeConstants.MONDAY) && (dayOfWeek <= DateTimeConstants.FRIDAY)) {
            return true;
        }

        return false;
    }

    // Removes the foreground notification after the given number of seconds
    private void startAliveTimer(int alive_time_seconds) {
        // Any earlier countdown is cancelled, so only one pending removal exists at a time.
        if( mTimer != null ) {
           mTimer.cancel();
           mTimer = null;
        }

        mTimer = new Timer();
        // The task runs on the Timer's own background thread and only takes the notification down;
        // the service keeps running.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopForeground(true);
                AppLog.info(tag, "alive_time_seconds: " + alive_time_seconds);
            }

        }, alive_time_seconds * 1000);
    }

    private void playAlarm(DateTime now) {
        int currentHour = now.getHourOfDay();
        // With user media off, an hourly interval plays the bundled clip for the hour. Any other
        // interval speaks the time at the interval minute instead, e.g. 10:30 for interval 30.
        if (mAlarmPreferences.getBoolean("UserMediaIsOn", true) == false) {
            if( getMinuteInterval() == 60 ) playDefaultMedia(currentHour, now);
            else speakTime(getAlarmTimeOffset(now));
        } else {
            playUserMedia(now);
        }
    }

    private void playDefaultMedia(int hour, DateTime now) {
        AlarmMediaLoader mediaLoader = new AlarmMediaLoader(mContext);
        // The first checked media set and the hour pick an asset path. Type 0 tells playMediaFile
        // to open it from the assets.
        playMediaFile(mediaLoader.getMediaPath(mAlarmPreferences.getFirstCheckedIndex("mediaChecked_", mAlarmPreferences.getMediaCount(mContext)),
                hour), 0, hour, now);
    }

    private void playUserMedia(DateTime now) {
        int minuteInterval = getMinuteInterval();
        int currentHour = now.getHourOfDay();
        // Each hour has its own URI key. An empty string means no file was chosen, and the code
        // then falls back as playAlarm does.
        String userMediaUri = mAlarmPreferences.getString("UserMediaChecked_" + currentHour, "");
        if (!userMediaUri.equals("")) playMediaFile(userMediaUri, 1, currentHour, now);
        else {
            if( minuteInterval == 60 ) playDefaultMedia(currentHour, now);
            else speakTime(getAlarmTimeOffset(now));
        }
    }

    private void playMediaFile(String filePath, int type, final int currentHour, final DateTime now) {
        try {
            // Releases any earlier player and speech engine, so a new alarm never overlaps a
            // previous one.
            stopMedia();

            AppLog.verbose(tag, "play media");
            mMediaPlayer = new MediaPlayer();
            // When the clip ends, the player is freed and the date or memo speech follows, for the
            // same hour and time.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                    speakMemo(currentHour, now);
                }
            });

            // On a player error the alarm sound is ended through the application instead of going
            // on to speech.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppLog.error(tag, "onError: MediaPlayer Error");
                    if(mMediaPlayer!=null) mMediaPlayer.release();
                    mApp.stopAlarmSound(null);
                    return false;
                }
            });
            // The output stream is applied before a data source is set, since MediaPlayer expects
            // the stream type before preparing.
            mAlarmPreferences.applyAudioStream(mMediaPlayer);

            mApp.adjustVolumeForAlarm(mContext);
            // Type 0 is a bundled asset read through a file descriptor with offset and length. Any
            // other type is a stored URI resolved by the application.
            if (type == 0) {
                AssetFileDescriptor afd = mContext.getAssets().openFd(filePath);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                Uri uri = mApp.getAudioMediaUri(filePath);
                mMediaPlayer.setDataSource(mContext, uri);
            }

            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // As on a player error: release the player and put the volume back.
            mApp.stopAlarmSound(mMediaPlayer);
        }
    }

    private void speakMemo(final int currentHour, final  DateTime now) {

        try {
            // The engine starts asynchronously, so all speaking happens in onInit. A failed init
            // leaves the alarm sound to whatever else ends it.
            tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Done, error and stop each free the engine and end the alarm sound, so
                        // volume handling finishes however the speech ends.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String utteranceId) {
                                AppLog.info(tag, "readMemo: done TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }

                            @Override
                            public void onError(String e) {
                                AppLog.error(tag, "readMemo: error TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }

                            @Override
                            public void onStart(String utteranceId) {
                                AppLog.info(tag, "readMemo: start TTS");
                            }

                            @Override
                            public void onStop (String utteranceId, boolean interrupted) {
                                super.onStop(utteranceId, interrupted);
                                AppLog.info(tag, "readMemo: stopped TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }
                        });
                        tts.setLanguage(locale);

                        String weekStr = getDayOfWeekName(now);
                        int yearFullNow = now.getYear();
                        int monthFullNow = now.getMonthOfYear();
                        int dayFullNow = now.getDayOfMonth();
                        String sentence = "";

                        // Korean gets a month-day-weekday sentence. Any other locale gets
                        // year-month-day in digits without zero padding, followed by the English
                        // weekday name.
                        if (locale.equals(Locale.KOREAN)) {
                            sentence = monthFullNow + "월 " + dayFullNow + "일 " + weekStr + "입니다.";
                        } else {
                            sentence = "It is " + yearFullNow + "-" + monthFullNow + "-" + dayFullNow + ", " + weekStr;
                        }

                        boolean isSayDate = mAlarmPreferences.getBoolean("isSayDate", false);

                        boolean userMemoIsOn = mAlarmPreferences.getBoolean("UserMemoIsOn", false);
                        // When nothing will be spoken, the alarm sound is ended here directly. No
                        // utterance means no progress callback would end it.
                        if(userMemoIsOn) {
                            String userMemo = mAlarmPreferences.getString("UserMemoChecked_" + currentHour, "");

                            if ( !TextUtils.isEmpty(userMemo) ) {
                                if (!isSayDate) {
                                    speak(userMemo);
                                } else {
                                    speak(sentence + " " + userMemo);
                                }
                            } else {
                                if(isSayDate) speak(sentence);
                                else mApp.stopAlarmSound(null);
                            }
                        } //userMemoIsOn
                        else {

                            if( isSayDate ) speak(sentence);
                            else mApp.stopAlarmSound(null);
                        }

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showNotification(Context context, DateTime now) {

        int nHour = now.getHourOfDay();
        // The next alarm is worked out the same way refreshNextAlarm does it, so the notification
        // and the scheduled alarm agree.
        DateTime next_alarmTime = computeNextAlarm(now, getNextAlarmHourLength(now));

        Intent notificationIntent;
        PendingIntent stopMediaPlayerPendingIntent;
        PendingIntent notiIntent;

        String memo;

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification body opens the main screen, reusing it if it is already on top
        // of the task.
        notiIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT) ;


        // The stop button restarts this service with the stop action, which handleIntent turns
        // into stopping media, vibration and sound.
        notificationIntent = new Intent(context, ServiceOnTimeAlarm.class);
        notificationIntent.setAction("ACTION_MEDIAPLAYER_STOP_2011");

        // From API 26 the service is started as a foreground service, matching the startForeground
        // call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopMediaPlayerPendingIntent =
                    PendingIntent.getForegroundService(
                            context,
                            1,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            stopMediaPlayerPendingIntent =
                    PendingIntent.getService(
                            context,
                            1,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        boolean userMemoIsOn =  mAlarmPreferences.getBoolean("UserMemoIsOn", false);
        String userMemo = mAlarmPreferences.getString("UserMemoChecked_" + nHour, "");

        // The per-hour memo is shown only when memos are on and the memo is not empty; otherwise a
        // default text is used.
        if ( userMemoIsOn && !TextUtils.isEmpty(userMemo) ) memo = userMemo;
        else memo = getString(R.string.memo_default);

        // Custom view notification
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.noti);
        view.setTextViewText(R.id.noti_tv_app_name, getString(R.string.app_name) );
        view.setTextViewText(R.id.noti_tv_current_memo, memo );

        // The 12-hour forms are written first and then replaced when the 24-hour style is set.
        view.setTextViewText(R.id.noti_tv_next_alarm, "(" + getString(R.string.noti_next_alarm) +") " + next_alarmTime.toString("MM-dd(E) a hh:mm") );
        view.setTextViewText(R.id.noti_tv_time, now.toString("a hh:mm") );
        if(is24Hour)  {
            view.setTextViewText(R.id.noti_tv_next_alarm, "(" + getString(R.string.noti_next_alarm) +") " + next_alarmTime.toString("MM-dd(E) HH:mm") );
            view.setTextViewText(R.id.noti_tv_time, now.toString("HH:mm") );
        }
        view.setTextViewText(R.id.noti_btn_stop_player, getString(R.string.noti_stop_player) );
        view.setOnClickPendingIntent(R.id.noti_btn_stop_player, stopMediaPlayerPendingIntent);

        int notificationId = 1;
        NotificationCompat.Builder mBuilder = null;
        String channelId = "CHANNEL_ID_ONTIMEALARM";
        mBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ontimealarm_32)
                        .setContent(view)
                        .setContentIntent(notiIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        ;

        // Required when the service was started as a foreground service; it also keeps the service
        // alive between alarms.
        startForeground(notificationId, mBuilder.build());

        // The returned value is used as a count of seconds the notification stays up.
        int alive_time_seconds = mAlarmPreferences.getNotificationSound(context);
        // Only below API 26, and only for a positive value, is the notification removed after that
        // time.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)  && (alive_time_seconds > 0)) startAliveTimer(alive_time_seconds);

        // With the master switch off, the notification is removed at once and any pending removal
        // timer is dropped.
        if (!mAlarmPreferences.getBoolean("isOn", true)) {
            stopForeground(true);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                AppLog.info(tag, "mTimer = null");
            }
        }
   }

    private void speakTime(final DateTime now) {

        try {
            // Ends any earlier clip or speech before a new engine is created.
            stopMedia();

            tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if(status == TextToSpeech.SUCCESS) {
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String utteranceId) {
                                AppLog.info(tag, "speakTTS: done TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }

                            @Override
                            public void onError(String e) {
                                AppLog.error(tag, "speakTTS: error TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }

                            @Override
                            public void onStart(String utteranceId) {
                                AppLog.info(tag, "speakTTS: start TTS");
                            }

                            @Override
                            public void onStop (String utteranceId, boolean interrupted) {
                                super.onStop(utteranceId, interrupted);
                                AppLog.info(tag, "speakTTS: stopped TTS");
                                tts.shutdown();
                                tts = null;
                                mApp.stopAlarmSound(null);
                            }
                        });
                        tts.setLanguage(locale);

                        // The volume is set only once the engine is ready, right before speaking.
                        mApp.adjustVolumeForAlarm(mContext);

                        int hour12 = getHour12(now);
                        int min = getMinute(now);
                        String amPm = getAmPm(now);

                        String weekStr = getDayOfWeekName(now);
                        String sentence = "";

                        // Minutes are not zero-padded. At 14:05 the English form is "It is 2:5 pm,
                        // Wednesday."
                        if(locale.equals(Locale.KOREAN)) sentence = amPm + " " + hour12 + "시 " + min + "분, " + weekStr + "입니다.";
                        else sentence = "It is " + hour12 + ":" + min + " " + amPm + ", " + weekStr + ".";

                        int nHour = now.getHourOfDay();
                        boolean userMemoIsOn = mAlarmPreferences.getBoolean("UserMemoIsOn", false);
                        String userMemo = "";
                        // The memo for the current hour is appended only when memos are on; an
                        // empty memo adds nothing.
                        if(userMemoIsOn) userMemo = mAlarmPreferences.getString("UserMemoChecked_" + nHour, "");
                        if ( !TextUtils.isEmpty(userMemo) )  sentence = sentence + " " + userMemo;

                        speak(sentence);
                    }
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void sendWidgetUpdate() {
        Intent serviceIntent;
        // Only the stop action is passed on to the widget receiver; any other start sends a plain
        // intent without an action.
        if ("ACTION_STOP_SERVICE_2011".equals(ACTION)) {
            serviceIntent = new Intent(mContext, ReceiverHomeWidget.class);
            serviceIntent.setAction(ACTION);
        }
        else serviceIntent = new Intent(mContext, ReceiverHomeWidget.class);

        mContext.sendBroadcast(serviceIntent);
    }

    private void refreshNextAlarm(Context context, DateTime now) {

        // The next alarm always counts from the time captured for this start command, not from the
        // current clock.
        DateTime next_alarmTime = computeNextAlarm(now, getNextAlarmHourLength(now));
        long next_alarm_millis = next_alarmTime.getMillis();

        Intent intent = new Intent(context, ServiceOnTimeAlarm.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time. A new
        // alarm therefore replaces the previous one, and the cancel in scheduleAlarm matches it.
        intent.setAction("ACTION_ALARM_ON_2011");

        PendingIntent startService;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.info(tag, "refreshNextAlarm: Over android 8(O)");
            startService =
                    PendingIntent.getForegroundService(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            startService =
                    PendingIntent.getService(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String alarmTime = next_alarmTime.toString("MM-dd(E) a hh:mm");
        if(is24Hour)  alarmTime = next_alarmTime.toString("MM-dd(E) HH:mm");
        // With the master switch off, the stored text becomes the OFF label, although an alarm is
        // still scheduled below.
        if(!mAlarmPreferences.getBoolean("isOn", true)) alarmTime = getString(R.string.OFF);
        mAlarmPreferences.setString("reservedNextAlarmTime", alarmTime);

        AppLog.debug(tag, "reservedNextAlarmTime: " + alarmTime);

        // Sent after the text is saved.
        sendWidgetUpdate();

        scheduleAlarm(context, startService, next_alarm_millis);
    }

    private void handleIntent(Intent intent) {

        // START_STICKY restarts pass a null intent; those, and intents without an action, are
        // treated as a plain start.
        if (intent == null || (intent.getAction() == null)) ACTION = "ACTION_START_SERVICE_2011";
        else ACTION = intent.getAction();

        now = getNow(); //현재 시간 얻기
        AppLog.debug(tag, "current time: " + now.toString() );

        // Only these two actions act here. Start and stop actions fall through to the common
        // steps, and stop is finished in scheduleAlarm.
        switch (ACTION) {
            case "ACTION_ALARM_ON_2011":
                checkOn();
                break;

            case "ACTION_MEDIAPLAYER_STOP_2011":
                stopMedia();

                // Devices without a vibrator get the preferences' notice instead of a cancel.
                if(mVibrator.hasVibrator()) mVibrator.cancel();
                else mAlarmPreferences.showVibratorNone();
                mApp.stopAlarmSound(null);
                break;
        }

        // Rescheduling comes last because, for the stop action, scheduleAlarm stops the service
        // after the notification has been shown.
        startPrefetchThread();
        showNotification(mContext, now);
        refreshNextAlarm(mContext, now);
    }

    private void scheduleAlarm(Context context, PendingIntent pendingIntent, long alarm_millis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A stop request passes the stop on to the two helper services, cancels the pending alarm
        // and ends this service instead of scheduling.
        if ("ACTION_STOP_SERVICE_2011".equals(ACTION)) {

            Intent serviceIntent = new Intent(mContext, ServiceUserShowDate.class);
            serviceIntent.setAction(ACTION);
            ContextCompat.startForegroundService(mContext, serviceIntent);

            Intent batteryAlertIntent = new Intent(mContext, ServiceUserBatteryAlert.class);
            batteryAlertIntent.setAction(ACTION);
            ContextCompat.startForegroundService(mContext, batteryAlertIntent);

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            stopForeground(true);
            stopSelf();

            AppLog.info(tag, "stop service, alarm cancel");
        }
        else { //알람 설정
            // setAlarmClock fires at the exact time from API 23. KitKat and later need setExact,
            // since plain set became inexact from API 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm_millis, null), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm_millis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarm_millis, pendingIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The locale is reread on every start; speech and day names read it, so this must run
        // before handleIntent.
        AppLog.info("Locale Service", (locale = OnTimeAlarm.getLocale()).toString());
        is24Hour = mAlarmPreferences.getBoolean("is24HourStyle", false);

        handleIntent(intent);
        // A sticky service is restarted after being killed, with a null intent that handleIntent
        // treats as a plain start.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the player, vibration, speech engine and timer. The receiver registered in
        // onCreate is unregistered below.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator.hasVibrator()) {
            mVibrator.cancel();
        }
        if (tts != null) {
            tts.shutdown();
            AppLog.info(tag, "TTS Destroyed");
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (headsetReceiver != null) {
            mContext.unregisterReceiver(headsetReceiver);
        }
    }

    private void checkOn() {

        // The master switch defaults to on; when it is off, the alarm time passes silently.
        if (mAlarmPreferences.getBoolean("isOn", true)) checkDay(now, now.getHourOfDay());
        else AppLog.info(tag, "checkOn(): OFF / 꺼짐");
    }

    /**
     * isNotNormalRingerMode 가 켜져 있고 일반 모드가 아닌 경우 소리 없이 선택값이 0일 때만 진동
     *
     * @param now
     */
    private void handleRingerMode(DateTime now) {
        // In silent or vibrate mode with this option on, no sound plays at all. A vibration
        // happens only when the first checked choice is index 0. Otherwise the headset check
        // follows.
        if (mAlarmPreferences.getBoolean("isNotNormalRingerMode", false) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
            if (mAlarmPreferences.getFirstCheckedIndex("isNotNormalRingerModeChecked_", mAlarmPreferences.getNotNormalRingerCount(mContext)) == 0) {
                vibrate();
            }
        } else {
            handleHeadsetState(now);
        }
    }

    /**
     * 체크한 Day에만 알람이 동작
     *
     * @param now
     * @param nHour
     */
    private void checkDay(DateTime now, int nHour) {

        boolean checkWeek;
        // Weekdays and weekends each keep their own per-hour flags; an unchecked hour does nothing
        // at all.
        if (isWeekday(now)) {
            checkWeek = isDayChecked("weekdayChecked_", nHour);
        } else {
            checkWeek = isDayChecked("weekendChecked_", nHour);
        }

        if (checkWeek) {
            handleRingerMode(now);
        }
    }

    private DateTime getNow() {

        // The device's current default time zone is taken on every call, so a zone change applies
        // to the next alarm.
        DateTimeZone zone = DateTimeZone.forTimeZone( TimeZone.getDefault() );
        return DateTime.now().withZone(zone);
    }

    private String getAmPm(DateTime now) {
        int nHour = now.getHourOfDay();

        // The Korean form takes the marker from Joda's "a" pattern. Other locales get lowercase
        // "am" for hours 0 to 11 and "pm" otherwise.
        if(locale.equals(Locale.KOREAN)) return now.toString("a");

        if (nHour < 12) {
            return "am";
        } else {
            return "pm";
        }
    }

    // 일정 Interval 마다 울릴려는  Alarm
    private DateTime getAlarmTimeOffset(DateTime now) {
        // Moves the time to the interval minute of the current hour with seconds zeroed, e.g.
        // 10:30:12 becomes 10:30:00 for interval 30. For 60 or any other value the time is
        // returned unchanged.
        int minuteInterval = getMinuteInterval();
        int minuteOffset = 0;
        switch (minuteInterval) {
            case 60:
                return now;

            case 50:
                minuteOffset = 50;
                break;

            case 45:
                minuteOffset = 45;
                break;

            case 40:
                minuteOffset = 40;
                break;

            case 30:
                minuteOffset = 30;
                break;

            default:
                return now;
        }
        now = now.withMinuteOfHour(minuteOffset).withSecondOfMinute(0);
        return now;
    }

    private int getHour12(DateTime now) {

        int nHour12 = now.get(DateTimeFieldType.hourOfHalfday());
        // Joda's half-day hour runs 0 to 11, so midnight and noon are turned into 12 for speaking.
        if (nHour12 == 0) {
            nHour12 = 12;
        }
        return nHour12;
    }

    private int getMinute(DateTime now) {

        return now.getMinuteOfHour();
    }

    private String getDayOfWeekName(DateTime date) {
        String pattern = "EEEE";
        // "EEEE" gives the full weekday name, in Korean for the Korean locale and in English for
        // any other.
        Locale nameLocale = locale.equals(Locale.KOREAN) ? Locale.KOREAN : Locale.ENGLISH;
        return date.toString(pattern, nameLocale);
    }

    //알람 시간을 계산
    private DateTime computeNextAlarm(DateTime now, int hourInterval) {
        // The hour count is added, then the minute is set to the interval, or to 0 for 60. 10:20
        // with interval 30 and 0 hours gives 10:30:00.000; 60 with 1 hour from 10:20 gives 11:00.
        // Any unsupported interval returns null.
        int minuteInterval = getMinuteInterval();
        switch (minuteInterval) {
            case 60:
                now = now.plusHours(hourInterval).withMinuteOfHour(0);
                break;

            case 50:
                minuteInterval = 50;
                now = now.plusHours(hourInterval).withMinuteOfHour(minuteInterval);
                break;

            case 45:
                minuteInterval = 45;
                now = now.plusHours(hourInterval).withMinuteOfHour(minuteInterval);
                break;

            case 40:
                minuteInterval = 40;
                now = now.plusHours(hourInterval).withMinuteOfHour(minuteInterval);
                break;

            case 30:
                minuteInterval = 30;
                now = now.plusHours(hourInterval).withMinuteOfHour(minuteInterval);
                break;

            default:
                return null;
        }

        // Zeroing seconds and millis makes the alarm fire at the start of the minute.
        now = now.withSecondOfMinute(0).withMillisOfSecond(0);
        return now;
    }

    private void startPrefetchThread() {

        // Starts the two helper services on a new thread each time a start command is handled.
        Runnable prefetchRunnable = new Runnable() {

            public void run() {
                mApp.startUserShowDate(mContext);
                mApp.startBatteryAlert(mContext);
            }

        };
        new Thread(prefetchRunnable).start();
    }

    private void speak(String message) {
        // API 21 and later take a Bundle and an utterance ID argument; older releases take the ID
        // inside the map. Either way the ID lets the progress listener receive its callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakLollipop(message);
        } else {
            speakLegacy(message);
        }
    }

    private void vibrate() {
        if (mVibrator.hasVibrator()) {
            // Cancels any running pattern before a new one starts.
            mVibrator.cancel();

            AppLog.info(tag, "Vibrator Start");
            // Values alternate between pause and vibration in milliseconds, starting with a 0 ms
            // pause.
            long[] pattern = {
                    0, // Start immediately
                    200, 200, 200, 200, 200, 500,
                    500, 200, 500, 200, 500, 500,
                    200, 200, 200, 200,  200,1000
            };

            // -1 plays the pattern once without repeating.
            int repeat_index = -1;

            if (mAlarmPreferences.getBoolean("UserVibrationIsOn", false)) {
                // A user pattern is a comma-separated list of milliseconds, and its repeat index
                // comes from preferences; -1 is the default.
                String user_vibration_pattern = mAlarmPreferences.getString("UserVibrationPattern", "0,100,100,100,100,100,100");
                repeat_index = mAlarmPreferences.getInt("UserVibrationPatternRepeat", -1);
                String [] pattern_string = user_vibration_pattern.split(",");
                pattern = new long[pattern_string.length];

                for (int i = 0; i < pattern_string.length; i++) {
                    pattern[i] = Long.valueOf(pattern_string[i]);
                }
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the pattern goes through VibrationEffect; older releases use the
                    // long-array call.
                    VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat_index);
                    mVibrator.vibrate(effect);
                } else {
                    mVibrator.vibrate(pattern, repeat_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mAlarmPreferences.showVibratorNone();
        }

    }

    private void stopMedia() {

        // Releases the current player, if any, before new playback or speech is set up.
        if (mMediaPlayer != null ) mMediaPlayer.release();

        // Speech is stopped and released, speaking or not. Its listener comes off first, so that
        // its late callbacks, which act on the field, neither meet a null nor a newer engine.
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakLollipop(String message) {
        Bundle params = new Bundle();
        // Speech is sent to the same audio stream as the media players.
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, mAlarmPreferences.getAudioStreamType());
        // QUEUE_FLUSH drops anything still queued on this engine before the new text.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params, "OnTimeAlarmTTS_2011");
    }

    @SuppressWarnings("deprecation")
    private void speakLegacy(String message) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "OnTimeAlarmTTS_2011");
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mAlarmPreferences.getAudioStreamType()));

        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * 1. CALL_STATE_IDLE   - No activity
     * 2. CALL_STATE_OFFHOOK    - Off-hook or Ringing  시도관련한 통화상태
     * 3. CALL_STATE_RINGING    - 폰이 울리는 중
     */
    private void handleCallState(DateTime now) {
        // When the phone is idle the alarm plays. A vibration is added only when
        // isNormalRingerModeVibration is set.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            AppLog.info(tag, "CALL_STATE_IDLE");
            playAlarm(now);
            if (!(mAlarmPreferences.getBoolean("isNormalRingerModeVibration", false))) {
                return;
            }
        } else {
            // During a call, or while ringing, the alarm stays silent by default; with that option
            // off it plays as if idle.
            if (mAlarmPreferences.getBoolean("isCallStateSilent", true)) {
                AppLog.info(tag, "CALL_STATE_OFFHOOK, Silent");
                return;
            }

            AppLog.info(tag, "CALL_STATE_OFFHOOK, Sound");
            playAlarm(now);
            if (!mAlarmPreferences.getBoolean("isNormalRingerModeVibration", false))
                return;
        }

        // Reached only when the vibration option is set and the alarm has already been played.
        vibrate();
    }

    /**
     * Headset이 켜져있거나 Bluetooth Headset이 연결되어 있는 경우
     */
    private void handleHeadsetState(DateTime now) {
        // A wired headset from the plug broadcast, or a Bluetooth A2DP output, counts as a
        // connected headset.
        if (sHeadset_state == 1 || isBluetoothHeadsetConnected(mContext)) {
            AppLog.info(tag, "Headset Connected");
            // With the headset option on, no sound plays; only a vibration, when the first checked
            // choice is index 0. With it off, the normal call-state path follows.
            if (mAlarmPreferences.getBoolean("isHeadset", false)) {
                if (mAlarmPreferences.getFirstCheckedIndex("isHeadsetChecked_", mAlarmPreferences.getHeadsetCount(mContext)) == 0) {
                    vibrate();
                }
                return;
            }
        }

        handleCallState(now);
    }
}
