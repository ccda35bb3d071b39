/*
 * Speaks the current time, with an optional memo, through a new TextToSpeech engine on each call.
 * speakTime first releases any earlier engine, then builds a new one. The engine starts
 * asynchronously, and only its init callback composes the sentence and speaks it. When speech
 * finishes, stops or fails, the progress listener shuts the engine down, clears the field and
 * calls the application's stopAlarmSound.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

import logging.AppLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class TtsSpeaker {

    interface TtsCallback {
        void onPrepare(String memoText);
    }

    private Locale locale;
    /**
     * Replaced on every speakTime and set to null by stopSpeaking and by the listener callbacks,
     * so it is non-null only while an engine is active.
     */
    TextToSpeech tts;
    private Context context;
    private OnTimeAlarm alarm;
    private AlarmPreferences prefs;
    private TtsCallback callback;

    private TtsSpeaker(Context context) {
        this.context = context;
        this.alarm = (OnTimeAlarm) context.getApplicationContext();
        this.prefs = AlarmPreferences.getInstance(context);
    }

    private String getAmPm(DateTime dateTime, Locale locale) {
        int hour = dateTime.getHourOfDay();
        // The Korean branch formats the Joda "a" pattern. Any other locale gets "am" for hours
        // 0–11 and "pm" otherwise.
        return locale.equals(Locale.KOREAN)
                ? dateTime.toString("a")
                : hour < 12 ? "am" : "pm";
    }

    private String getWeekdayName(DateTime dateTime, Locale locale) {
        return dateTime.toString("EEEE",
                locale.equals(Locale.KOREAN)
                        ? Locale.KOREAN
                        : Locale.ENGLISH);
    }

    private int getHour12(DateTime dateTime) {
        // hourOfHalfday runs from 0 to 11, so both 00:30 and 12:30 are spoken as hour 12.
        int hour12 = dateTime.get(DateTimeFieldType.hourOfHalfday());
        return hour12 == 0  // 1~12시
                ? 12
                : hour12;
    }

    private int getMinute(DateTime dateTime) {
        return dateTime.getMinuteOfHour();
    }

    public static TtsSpeaker create(Context context) {
        return new TtsSpeaker(context);
    }

    private void speakText(String ttsMsg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speakLollipop(ttsMsg);
        } else {
            speakLegacy(ttsMsg);
        }
    }

    /**
     * Stops the engine of an earlier call, speaking or not, releases it and clears the field. Its
     * listener comes off first, so that its late callbacks, which act on the field, leave the
     * engine that replaces it alone.
     */
    private void stopSpeaking() {
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakLollipop(String speakMsg) {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, prefs.getAudioStreamType());
        // QUEUE_FLUSH drops anything still queued on this engine. The stream parameter sends
        // speech to the same stream that the volume settings control.
        tts.speak(speakMsg, TextToSpeech.QUEUE_FLUSH, params, "OnTimeAlarmTTS_2011");
    }

    @SuppressWarnings("deprecation")
    private void speakLegacy(String speakMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "OnTimeAlarmTTS_2011");
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(prefs.getAudioStreamType()));
        // The legacy API takes the utterance id inside the params map; without it, the progress
        // listener would not be called for this utterance.
        tts.speak(speakMsg, TextToSpeech.QUEUE_FLUSH, params);
    }

    void setCallback(TtsCallback callback) {
        this.callback = callback;
    }

    void speakTime(final DateTime dateTime, final String memoText) {
        try {
            // Releasing the previous engine first means that at most one engine from this object
            // is alive, and the older engine's callbacks cannot clear the new field.
            stopSpeaking();

            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On any status other than SUCCESS nothing is spoken. That engine stays in the
                    // field until the next speakTime releases it.
                    if (status == TextToSpeech.SUCCESS) {
                        // Registered before speaking so that onDone, onStop or onError sees this
                        // utterance and releases the engine.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                AppLog.debug("TTSEngine", "speakTTS: start TTS");
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                AppLog.debug("TTSEngine", "speakTTS: done TTS");

                                tts.shutdown();
                                tts = null;
                                // Stops the alarm sound once speech has finished, whatever the
                                // outcome.
                                alarm.stopAlarmSound(null);
                            }

                            @Override
                            public void onStop(String utteranceId, boolean interrupted) {
                                super.onStop(utteranceId, interrupted);

                                AppLog.debug("TTSEngine", "speakTTS: stopped TTS");

                                tts.shutdown();
                                tts = null;
                                alarm.stopAlarmSound(null);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                AppLog.error("TTSEngine", "speakTTS: error TTS");

                                tts.shutdown();
                                tts = null;
                                alarm.stopAlarmSound(null);
                            }
                        });

                        locale = OnTimeAlarm.getLocale();
                        tts.setLanguage(locale);

                        // Volume is adjusted before speaking so the spoken time uses the alarm
                        // volume.
                        alarm.adjustVolumeForAlarm(context);

                        int hour = getHour12(dateTime);
                        int minute = getMinute(dateTime);
                        String amPm = getAmPm(dateTime, locale);
                        String weekday = getWeekdayName(dateTime, locale);
                        String speakTimeMsg;

                        if (locale.equals(Locale.KOREAN)) {
                            // Hour and minute are not zero-padded here. For example, 3:05 is
                            // spoken with 3 and 5.
                            speakTimeMsg = amPm + " " + hour + "시 " + minute + "분, " + weekday + "입니다.";
                        } else {
                            // Minute takes two digits. For example, 9:05 pm on Monday gives
                            // "It is 9:05 pm, Monday."
                            speakTimeMsg = "It is " + hour + ":" + String.format(Locale.ENGLISH, "%02d", minute) + " " + amPm + ", " + weekday + ".";
                        }

                        if (callback != null) {
                            // The callback gets the memo before speech starts, even when the memo
                            // is null or empty.
                            callback.onPrepare(memoText);
                        }
                        // The memo follows the time sentence after a space, and only when it is
                        // non-empty.
                        if (!TextUtils.isEmpty(memoText)) {
                            speakTimeMsg += " " + memoText;
                        }
                        speakText(speakTimeMsg);
                    }
                }
            });
        } catch (Exception e) {
            // Catches only failures while creating the engine. onInit runs later, outside this try
            // block.
            e.printStackTrace();
        }
    }
}
