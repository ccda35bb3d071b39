/*
 * Application object that holds app-wide alarm state and helpers. onCreate loads AlarmPreferences,
 * records the starting volume origin and creates the notification channels, and every method that
 * reads settings depends on that having run. adjustVolumeForAlarm and stopAlarmSound bracket alarm
 * playback, sharing volumeOrigin and volumeAdjusted so the pre-alarm volume is saved once and
 * restored once. The start, refresh and stop helpers each send an action string to a foreground
 * service. checkTableClockReservation re-arms the next alarm and the table clock reservation from
 * a background thread when ServiceOnTimeAlarm is not running.
 */
package kr.or.pridazo.ontimealarm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

import logging.AppLog;

public class OnTimeAlarm extends Application
{
    private final String tag = getClass().getSimpleName();

    private AlarmPreferences settings;
    /**
     * Stream volume to restore when the alarm stops; first set in onCreate, then replaced by
     * adjustVolumeForAlarm or setVolumeOrigin.
     */
    private int volumeOrigin;

    /***
     * true when alarm volume adjusted, false if not yet.
     */
    private boolean volumeAdjusted = false;

    /**
     * Registers three silent, badge-free, low-importance channels on Android O and later; earlier
     * versions have no channels, so nothing is done there. Notifications select a channel by these
     * ID strings, so changing one creates a new channel rather than renaming the old one.
     */
    private void createNotificationChannels()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android Settings->Apps & notifications->Appinfo->Notifications: 로 앱관련 채널 확인 가능
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // ON Time Alarm 채널
            NotificationChannel notificationChannel = new NotificationChannel(
                    "CHANNEL_ID_ONTIMEALARM",
                    getString(R.string.channel_id_ontimealarm_title),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            // ON Time Alarm 일자보기 채널
            notificationChannel = new NotificationChannel(
                    "CHANNEL_ID_USER_SHOW_DATE",
                    getString(R.string.channel_id_user_show_date_title),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            // ON Time Alarm 배터리알림 채널
            notificationChannel = new NotificationChannel(
                    "CHANNEL_ID_USER_BATTERY_ALERT",
                    getString(R.string.channel_id_user_battery_alert_title),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Maps the system locale, not the app's, to one of two constants: Locale.KOREAN when the
     * language is Korean and Locale.ENGLISH for anything else, so a French device yields English.
     * Callers may compare the result by reference against Locale.KOREAN because the constant
     * itself is returned.
     */
    public static Locale getLocale()
    {
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);

        AppLog.debug("Current Locale", locale.toString() + ":" + locale.getLanguage() + ", " + locale.getCountry());

        // default: 외국어
        Locale currentLocale = Locale.ENGLISH;

        // Only the language is compared, so ko and ko_KR both match.
        if (locale.getLanguage().equals(new Locale("ko").getLanguage()))
        {
            // Korea
            currentLocale = Locale.KOREAN;
        }
        return currentLocale;
    }

    /**
     * Runs on a new thread so the running-service lookup stays off the caller's thread. Nothing
     * happens while ServiceOnTimeAlarm is running. Otherwise the next alarm is refreshed, and if a
     * reservation is on with a stored time, ReceiverTableClockReservation is asked to re-arm it.
     */
    public void checkTableClockReservation(final Context context)
    {
        // 알람 서비스가 동작 중이 아니면, 다음 알람을 갱신하고 상시시계 예약을 재설정하는 쓰레드 호출
        Thread checkTCReservation = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isServiceStopped(ServiceOnTimeAlarm.class))
                {
                    // 서비스가 동작 중이 아닐 경우 다음 알람 재설정
                    refreshNextAlarm(context);

                    AppLog.verbose(tag, "상시시계 예약 확인");
                    boolean isClockReservationOn = settings.getBoolean("ClockReservationIsOn", false);
                    long alarmTime = settings.getLong("ClockReservationTimeMillis", 0);
                    if (isClockReservationOn && alarmTime > 0)
                    {
                        Intent intent = new Intent(context, ReceiverTableClockReservation.class);
                        intent.setAction("action_table_clock_reservation");
                        intent.putExtra("is_cancel_reservation", false);
                        // With is_make_reservation true, the receiver rolls a past stored time
                        // forward to the next future day instead of showing the clock.
                        intent.putExtra("is_make_reservation", true);

                        // 기존 예약 상시시계 예약의 재설정
                        context.sendBroadcast(intent);
                    }
                }
            }
        });
        checkTCReservation.start();
    }

    /***
     * 현재의 알람볼륨이 조정된 상태인지 리턴
     * @return ( true : ALARM볼륨 조정됨 / false : ALARM볼륨 미조정 )
     */
    public boolean isVolumeAdjusted()
    {
        return volumeAdjusted;
    }

    /**
     * Finds the MediaStore audio row whose DATA column equals the given file path and builds a
     * content Uri from its row ID; only the first matching row is used.
     */
    public Uri getAudioMediaUri(String pathInMedia)
    {
        int audioId;

        String selection = MediaStore.Audio.Media.DATA + " = ?";
        String[] selectionArgs = { pathInMedia };

        // try-with-resources closes the cursor even when reading the ID throws.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null))
        {
            cursor.moveToNext();

            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

            audioId = cursor.getInt(columnIndex);
        }

        // content://media/external/audio/media/19548
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
    }

    /***
     * 알람 실행 전 OS설정 알람볼륨값을 가져온다.
     * @return (OS설정 알람볼륨값)
     */
    public int getVolumeOrigin()
    {
        return volumeOrigin;
    }

    /**
     * Returns false as soon as a running service's class name equals cls's name. Otherwise it
     * returns true, including when the service list cannot be read and the exception is swallowed.
     */
    public boolean isServiceStopped(Class<?> cls)
    {
        try
        {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service so none is missed.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (cls.getName().equals(runningServiceInfo.service.getClassName()))
                    return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /***
     * 알람 시작 시 알람볼륨을 조정하고 원래 볼륨을 기록
     */
    public void adjustVolumeForAlarm(Context context)
    {
        // Must run before playback and be paired with stopAlarmSound. Example with no other audio
        // playing, stream volume 5 and VolumeSize 12: the origin becomes 5 and the stream is set
        // to 12. A second call before stopAlarmSound keeps origin 5, and stopAlarmSound then
        // restores 5.
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        boolean isMusicPlaying = audioManager.isMusicActive();
        AppLog.info(tag, "isMusicActive: " + isMusicPlaying);

        int volumeSetting;

        // When other audio is playing on the first adjustment, the current volume becomes the
        // origin and is written back unchanged, so VolumeSize is not applied.
        if (isMusicPlaying && !volumeAdjusted)
        {
            // 타 앱이 음원을 재생하고 있고 볼륨조정이 된 적 없는 경우, 현재 볼륨을 origin으로 사용하고 그대로 유지한다.
            volumeSetting = settings.getStreamVolume();
            setVolumeOrigin(volumeSetting);
            settings.setStreamVolume(volumeSetting);
            AppLog.info(tag, "volume origin: isMusicActive true/mIsPlaying false: " + volumeSetting);
        }
        else
        {
            // 타 앱이 음원을 미재생 중이거나, 또는 ONTA가 기존에 한 번이라도 볼륨 조정해 본 적이 있는 경우
            if (volumeAdjusted)
            {
                // 이미 ONTA가 볼륨조정한 적 있으면 origin값은 기록되어 있음
                volumeOrigin = getVolumeOrigin();
            }
            else
            {
                // 볼륨조정 한 적 없으면 OS설정상의 현재값을 origin으로 지정 후 기록
                volumeOrigin = settings.getStreamVolume();
            }

            setVolumeOrigin(volumeOrigin);
            AppLog.info(tag, "volume origin: isMusicActive false: " + volumeOrigin);

            // VolumeSize falls back to the origin when it was never stored, which leaves the
            // volume as it was.
            volumeSetting = settings.getInt("VolumeSize", volumeOrigin);
            settings.setStreamVolume(volumeSetting);
        }

        AppLog.info(tag, "volume origin: " + getVolumeOrigin());
        AppLog.info(tag, "volume setting: " + volumeSetting);

        // Set last so repeated calls before stopAlarmSound keep the first origin instead of
        // recording the raised alarm volume.
        volumeAdjusted = true;
    }

    public void setVolumeOrigin(int volume)
    {
        this.volumeOrigin = volume;
    }

    /***
     * 알람사운드 재생중지
     *
     * @param mediaPlayer : releasing..
     */
    public void stopAlarmSound(MediaPlayer mediaPlayer)
    {
        // Release errors are only printed so the volume restore below still runs.
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 알람조정 볼륨 원상복귀
        settings.setStreamVolume(getVolumeOrigin());
        AppLog.info(tag, "set volume origin: " + getVolumeOrigin());

        // Cleared so the next adjustVolumeForAlarm records a fresh origin.
        volumeAdjusted = false;
    }

    public void startAlarm(Context context)
    {
        Intent intent = new Intent(context, ServiceOnTimeAlarm.class);
        intent.setAction("ACTION_ALARM_ON_2011");
        // On Android O and later, a service started this way must call startForeground soon after,
        // or the system stops it.
        ContextCompat.startForegroundService(context, intent);
    }

    public void refreshNextAlarm(Context context)
    {
        // Same service as startAlarm, told apart from it only by the action string.
        Intent intent = new Intent(context, ServiceOnTimeAlarm.class);
        intent.setAction("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        ContextCompat.startForegroundService(context, intent);
    }

    public void startBatteryAlert(Context context)
    {
        Intent intent = new Intent(context, ServiceUserBatteryAlert.class);
        intent.setAction("ACTION_START_SERVICE_2011");
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // 초기 volumeOrigin 값 설정
        settings = AlarmPreferences.getInstance(this);
        // settings must be assigned before any other method here reads it; the first origin is the
        // volume reported at process start.
        volumeOrigin = settings.getStreamVolume();

        // Notification Channel 생성
        createNotificationChannels();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    public void startUserShowDate(Context context)
    {
        Intent intent = new Intent(context, ServiceUserShowDate.class);
        intent.setAction("ACTION_START_SERVICE_2011");
        ContextCompat.startForegroundService(context, intent);
    }

    public void stopMediaPlayer(Context context)
    {
        Intent intent = new Intent(context, ServiceOnTimeAlarm.class);
        intent.setAction("ACTION_MEDIAPLAYER_STOP_2011");
        ContextCompat.startForegroundService(context, intent);
    }
}
