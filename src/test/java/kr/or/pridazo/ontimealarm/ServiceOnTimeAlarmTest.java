/*
 * Tests ServiceOnTimeAlarm by starting it with action strings under a fixed Joda clock and reading
 * the results from Robolectric's shadows: the media player created and its data source, the speech
 * engine's last text, the vibrator, the stream volume, the foreground notification and the next
 * scheduled alarm. setUp makes asset-backed players comparable by keying each data source on the
 * asset's offset. It also records every created player in players, so a test can inspect the last
 * one. Spoken text only appears once the engine is reported ready, which speechReady does by hand.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServiceOnTimeAlarmTest {
    /**
     * The local default zone, matching the local times the service computes from the fixed clock.
     */
    private static final DateTimeZone ZONE = DateTimeZone.forTimeZone(TimeZone.getDefault());

    private Application app;
    private AlarmPreferences settings;
    private AudioManager audioManager;
    /**
     * Every MediaPlayer created in the test, in order, filled by the create listener set in setUp.
     * It is only cleared where a test does so itself.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AlarmPreferences.getInstance(app);
        // Each test begins from the default settings and then changes only the keys it is about.
        settings.resetDefaults();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // a data source names its asset by the asset's place in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 400 ms duration and no preparation delay, so players can prepare
        // and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Recording each player lets tests reach players that the service creates internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        // Clears the file descriptor transform so it does not carry into other tests.
        DataSource.reset();
    }

    /**
     * Wednesday 2026-12-16 at the given time.
     */
    private static void at(int hour, int minute) {
        // The seconds are 10, so at(9, 0) is 09:00:10 rather than exactly on the hour.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, hour, minute, 10, ZONE).getMillis());
    }

    /**
     * startCommand uses start id 1. Idling then runs whatever the service posted to the main
     * looper.
     */
    private ServiceController<ServiceOnTimeAlarm> start(String action) {
        ServiceController<ServiceOnTimeAlarm> controller =
                Robolectric.buildService(ServiceOnTimeAlarm.class, new Intent(action)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static long nextAlarm() {
        // Expects an alarm for the service to exist. With none, alarmFor returns null and this
        // line throws.
        return AppTestSupport.alarmFor(ServiceOnTimeAlarm.class).triggerAtTime;
    }

    /**
     * Builds the same asset@offset key the transform gives a descriptor, so this DataSource equals
     * the one the service set whenever both point to the same asset.
     */
    private static DataSource assetSource(String path) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private MediaPlayer lastPlayer() {
        // Null when no player has been created yet in the test, or none since players was cleared.
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    /**
     * Unchecks all 24 weekday and weekend hours, then checks only the listed hours under one
     * prefix. With weekdayChecked_, no weekend hour stays checked.
     */
    private void onlyHours(String prefix, int... hours) {
        for (int i = 0; i < 24; i++) {
            settings.setBoolean("weekdayChecked_" + i, false);
            settings.setBoolean("weekendChecked_" + i, false);
        }
        for (int hour : hours) {
            settings.setBoolean(prefix + hour, true);
        }
    }

    private void setInterval(int minutes) {
        settings.setInt("minuteInterval", minutes);
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent and reads one TextView from
     * it.
     */
    private String notificationText(ServiceOnTimeAlarm service, int id) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The speech engine made last reports that it is ready; returns what it was then told to say.
     */
    private static String speechReady() {
        // Calling the init listener with SUCCESS lets the service act on its init callback. The
        // result is null if nothing was then spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void hourlyAlarmPlaysTheChosenVoiceShowsTheNotificationAndSchedulesTheNextHour() throws IOException {
        at(9, 0);
        // Volume 3 is the user's level before the alarm; VolumeSize 10 is the level the alarm is
        // expected to play at.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        settings.setInt("VolumeSize", 10);
        ServiceOnTimeAlarm service = start("ACTION_ALARM_ON_2011").get();

        // the third voice, the default outside Korean, for 9 o'clock
        MediaPlayer player = players.get(players.size() - 1);
        // Hour 9 maps to the file numbered 9 in the third voice's asset folder.
        assertEquals(assetSource("media/2_english_female/english_female_9.mp3"), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // While the voice plays, the music stream is raised from 3 to 10.
        assertEquals(10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(app.getString(R.string.memo_default), notificationText(service, R.id.noti_tv_current_memo));
        // The shown time is 12-hour with an AM/PM marker, taken from the fixed clock.
        assertEquals(new DateTime().toString("a hh:mm"), notificationText(service, R.id.noti_tv_time));
        assertEquals("Stop", notificationText(service, R.id.noti_btn_stop_player));
        // With the default hourly interval, 09:00:10 gives 10:00 that day as the next alarm. It is
        // shown with the (Next) prefix and stored in reservedNextAlarmTime without it.
        DateTime next = new DateTime(2026, 12, 16, 10, 0, ZONE);
        assertEquals(next.getMillis(), nextAlarm());
        assertEquals("(Next) " + next.toString("MM-dd(E) a hh:mm"), notificationText(service, R.id.noti_tv_next_alarm));
        assertEquals(next.toString("MM-dd(E) a hh:mm"), settings.getString("reservedNextAlarmTime", ""));
        // The home widget receiver is among the components sent a broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ReceiverHomeWidget.class.getName().equals(i.getComponent().getClassName())));

        // when the voice ends, nothing more is said and the volume goes back
        shadowOf(player).invokeCompletionListener();
        // With no date or memo enabled, completion triggers no speech, and the saved volume 3 is
        // restored.
        assertNull(speechReady());
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nextAlarmFollowsTheIntervalAndTheCheckedHours() {
        // hourly at 09:17 with only 12 o'clock checked
        onlyHours("weekdayChecked_", 12);
        at(9, 17);
        start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        // From 09:17 on the hourly interval, the next checked hour is 12, so 10 and 11 are
        // skipped.
        assertEquals(new DateTime(2026, 12, 16, 12, 0, ZONE).getMillis(), nextAlarm());

        // every :30 at 09:10 with 9 o'clock checked: later this same hour
        onlyHours("weekdayChecked_", 9);
        setInterval(30);
        at(9, 10);
        start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        // At 09:10 with a 30 minute interval, the :30 mark of the current hour is still ahead.
        assertEquals(new DateTime(2026, 12, 16, 9, 30, ZONE).getMillis(), nextAlarm());
        // past the mark: the same hour the next weekday
        at(9, 40);
        start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        // At 09:40 that mark has passed and no later hour is checked, so the search runs on to
        // 09:30 the next day.
        assertEquals(new DateTime(2026, 12, 17, 9, 30, ZONE).getMillis(), nextAlarm());

        // Sunday 23:20 with only 1 o'clock on weekdays: the week wraps to Monday
        onlyHours("weekdayChecked_", 1);
        setInterval(60);
        // A Sunday at 23:20 with no weekend hour checked: the next alarm is Monday 01:00.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 20, 23, 20, ZONE).getMillis());
        start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        DateTime monday = new DateTime(2026, 12, 21, 1, 0, ZONE);
        assertEquals(monday.getMillis(), nextAlarm());
        assertEquals(monday.toString("MM-dd(E) a hh:mm"), settings.getString("reservedNextAlarmTime", ""));

        settings.setBoolean("is24HourStyle", true);
        ServiceOnTimeAlarm service = start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011").get();
        // With is24HourStyle on, the stored next time and the notification both use the 24-hour
        // form.
        assertEquals(monday.toString("MM-dd(E) HH:mm"), settings.getString("reservedNextAlarmTime", ""));
        assertEquals("23:20", notificationText(service, R.id.noti_tv_time));
        settings.setBoolean("isOn", false);
        start("ACTION_REFRESH_NEXT_ALARM_HOUR_2011");
        // With the main switch off, the stored next time becomes the literal OFF.
        assertEquals("OFF", settings.getString("reservedNextAlarmTime", ""));
    }

    @Test
    public void checksBeforePlayingRunInOrder() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        at(9, 0);

        settings.setBoolean("isOn", false);
        // Neither the disabled alarm nor the unchecked hour plays. The single null check below
        // covers both starts, because players was empty before them.
        start("ACTION_ALARM_ON_2011");
        settings.setBoolean("isOn", true);
        settings.setBoolean("weekdayChecked_9", false);
        start("ACTION_ALARM_ON_2011");
        assertNull(lastPlayer());
        settings.setBoolean("weekdayChecked_9", true);

        // silent mode with its option on: "vibrate only" vibrates, "stay silent" does nothing
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        settings.setBoolean("isNotNormalRingerMode", true);
        // The two flags choose between vibrating and staying silent; here the second is set, which
        // gives no vibration.
        settings.setBooleanArray("isNotNormalRingerModeChecked_", new boolean[] { false, true });
        start("ACTION_ALARM_ON_2011");
        assertFalse(shadowOf(vibrator).isVibrating());
        settings.setBooleanArray("isNotNormalRingerModeChecked_", new boolean[] { true, false });
        start("ACTION_ALARM_ON_2011");
        // With the first flag set, the service vibrates instead of playing.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(lastPlayer());
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        vibrator.cancel();

        // a plugged headset with its option on: "vibrate only"
        settings.setBoolean("isHeadset", true);
        // The sticky headset intent with state 1 is what the service reads as a plugged headset.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        start("ACTION_ALARM_ON_2011");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(lastPlayer());
        settings.setBoolean("isHeadset", false);
        vibrator.cancel();

        // during a call the alarm stays silent unless told otherwise
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // With the phone off-hook and isCallStateSilent left at its default, nothing plays.
        start("ACTION_ALARM_ON_2011");
        assertNull(lastPlayer());
        settings.setBoolean("isCallStateSilent", false);
        start("ACTION_ALARM_ON_2011");
        assertNotNull(lastPlayer());
        // Turning that option off makes the sound play, and without isNormalRingerModeVibration no
        // vibration starts.
        assertFalse(shadowOf(vibrator).isVibrating());

        // vibration after the sound when asked for
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settings.setBoolean("isNormalRingerModeVibration", true);
        // Clearing players makes the next check show that this start created a new player.
        players.clear();
        start("ACTION_ALARM_ON_2011");
        assertNotNull(lastPlayer());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void otherIntervalsSpeakTheTimeWithTheHoursMemo() {
        setInterval(30);
        // At 14:31 with a 30 minute interval, the spoken time is the 14:30 mark and no media
        // player is used.
        at(14, 31);
        start("ACTION_ALARM_ON_2011");
        assertNull(lastPlayer());
        assertEquals("It is 2:30 pm, Wednesday.", speechReady());

        settings.setBoolean("UserMemoIsOn", true);
        settings.setString("UserMemoChecked_14", "Take a break.");
        start("ACTION_ALARM_ON_2011");
        // The memo for hour 14 is appended after the time sentence.
        assertEquals("It is 2:30 pm, Wednesday. Take a break.", speechReady());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanSentences() {
        setInterval(30);
        at(14, 31);
        start("ACTION_ALARM_ON_2011");
        // Under the ko qualifier, the same moment is spoken as a Korean sentence.
        assertEquals("오후 2시 30분, 수요일입니다.", speechReady());

        setInterval(60);
        settings.setBoolean("isSayDate", true);
        start("ACTION_ALARM_ON_2011");
        // On the hourly interval the voice file plays first; the date sentence is spoken only
        // after it completes.
        shadowOf(lastPlayer()).invokeCompletionListener();
        assertEquals("12월 16일 수요일입니다.", speechReady());
    }

    @Test
    public void afterTheMediaTheDateAndMemoAreSpoken() {
        at(9, 0);
        settings.setBoolean("isSayDate", true);
        settings.setBoolean("UserMemoIsOn", true);
        settings.setString("UserMemoChecked_9", "Meeting at ten.");
        start("ACTION_ALARM_ON_2011");
        shadowOf(lastPlayer()).invokeCompletionListener();
        // After the 9 o'clock voice ends, the date sentence and the hour's memo are spoken
        // together.
        assertEquals("It is 2026-12-16, Wednesday Meeting at ten.", speechReady());

        settings.setBoolean("isSayDate", false);
        start("ACTION_ALARM_ON_2011");
        shadowOf(lastPlayer()).invokeCompletionListener();
        // With isSayDate off, only the memo is spoken.
        assertEquals("Meeting at ten.", speechReady());
    }

    @Test
    public void userMediaPlaysTheHoursFileOrFallsBack() throws IOException {
        // One audio row, whose path is the one stored for hour 9.
        Uri[] uris = FakeMediaStore.install(new String[] { "nine.mp3", "/sdcard/Music/nine.mp3", "100" });
        settings.setBoolean("UserMediaIsOn", true);
        settings.setString("UserMediaChecked_9", "/sdcard/Music/nine.mp3");
        at(9, 0);
        start("ACTION_ALARM_ON_2011");
        // The player is given the store's content URI for that row, not the file path.
        assertEquals(uris[0], shadowOf(lastPlayer()).getSourceUri());

        // an hour with no file of its own plays the chosen voice
        at(10, 0);
        start("ACTION_ALARM_ON_2011");
        // Hour 10 has no user file of its own, so the default voice's file for 10 plays.
        assertEquals(assetSource("media/2_english_female/english_female_10.mp3"), shadowOf(lastPlayer()).getDataSource());
    }

    @Test
    public void stopActionsEndThePlayingAndTheService() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        at(9, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        settings.setBoolean("isNormalRingerModeVibration", true);
        ServiceController<ServiceOnTimeAlarm> controller = start("ACTION_ALARM_ON_2011");
        MediaPlayer player = lastPlayer();
        assertTrue(shadowOf(vibrator).isVibrating());

        // withIntent reuses the same service instance, and each further command gets the next
        // start id.
        controller.withIntent(new Intent("ACTION_MEDIAPLAYER_STOP_2011")).startCommand(0, 2);
        // Stopping releases the player, stops the vibration and restores volume 3.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the time spoken at another interval, stopped before it is heard
        setInterval(30);
        at(9, 31);
        controller.withIntent(new Intent("ACTION_ALARM_ON_2011")).startCommand(0, 3);
        // At 09:31 on the 30 minute interval, the time is spoken rather than played from a file.
        assertEquals("It is 9:30 am, Wednesday.", speechReady());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.withIntent(new Intent("ACTION_MEDIAPLAYER_STOP_2011")).startCommand(0, 4);
        // A stop during speech both stops and shuts down the engine.
        assertTrue(shadowOf(tts).isStopped() && shadowOf(tts).isShutdown());

        // Drains earlier starts, so the next read holds only what the stop-service action started.
        AppTestSupport.startedServices();
        controller.withIntent(new Intent("ACTION_STOP_SERVICE_2011")).startCommand(0, 5);
        assertTrue(AppTestSupport.startedServices().containsAll(List.of(
                ".ServiceUserShowDate ACTION_STOP_SERVICE_2011", ".ServiceUserBatteryAlert ACTION_STOP_SERVICE_2011")));
        assertNull(AppTestSupport.alarmFor(ServiceOnTimeAlarm.class));
        // The stop-service action also stops the helper services, removes the next alarm and stops
        // the service itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
