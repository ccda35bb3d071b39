/*
 * Builds the volume panel for the volume dialog, fills its controls from AlarmPreferences and
 * plays a preview at the chosen level. The constructor runs first and prepares the shared
 * MediaPlayer. createView then inflates the layout, binds every widget field and restores saved
 * values; the getters read those widgets, so they work only after createView. Releasing the seek
 * bar writes the stream volume through AlarmPreferences and plays the default notification sound
 * on a new thread via playRingtone. On Save the caller reads the getters, and on Save or Cancel it
 * hands player to the app to stop.
 */
package app.alarm.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;

import logging.AppLog;

class VolumeSettingView {
    private final String tag = VolumeSettingView.class.getSimpleName();
    /**
     * Preview player, package-visible so MainButtonHandler can pass it to stopAlarmSound. It is
     * used from the UI thread and from the preview threads started by the seek bar.
     */
    MediaPlayer player = null;

    private CheckBox normalVibrateCheck, notNormalModeCheck, headsetCheck, callStateSilentCheck;
    private SeekBar volumeSeekBar;
    private RadioGroup notNormalModeGroup, headsetGroup;
    private RadioButton notNormalModeRadio0, notNormalModeRadio1, headsetRadio0, headsetRadio1;
    private TextView titleText, systemMaxText, setLabel, setValueText;

    private Context context;
    private int layoutId;
    private AlarmPreferences settings;
    private OnTimeAlarm alarm;
    /**
     * Labels for the two radio buttons of each group; createView reads indexes 0 and 1, so each
     * array needs at least two entries.
     */
    private String[] notNormalModeLabels, headsetModeLabels;

    VolumeSettingView(Context context, int layoutId, AlarmPreferences settings, OnTimeAlarm alarm) {
        this.context = context;
        this.layoutId = layoutId;
        this.settings = settings;
        this.alarm = alarm;
        // applyAudioStream runs before any data source is set, so every preview uses the stream
        // settings that AlarmPreferences picks. The completion listener resets the player to idle
        // after each preview, which lets the next setDataSource succeed.
        player = new MediaPlayer();
        this.settings.applyAudioStream(player);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
            }
        });
        notNormalModeLabels = context.getResources().getStringArray(R.array.volume_notnormal_ringermode_array);
        headsetModeLabels = context.getResources().getStringArray(R.array.volume_headset_array);
        // When isVolumeAdjusted reports true, the app's media player is stopped and a toast is
        // shown before the panel is built.
        if (this.alarm.isVolumeAdjusted()) {
            this.alarm.stopMediaPlayer(context);
            Toast.makeText(context, context.getString(R.string.toast_stop_play_to_settings),
                    Toast.LENGTH_SHORT).show();
        }
        AppLog.log(tag, "volume origin: " + this.alarm.getVolumeOrigin());
    }

    private boolean[] buildSelection(int checkedIndex, int size) {
        // One-hot array, true only at checkedIndex. Example: buildSelection(1, 2) gives [false,
        // true]; an index outside 0..size-1 gives all false.
        boolean[] selection = new boolean[size];
        for (int i = 0; i < size; i++) {
            selection[i] = (i == checkedIndex);
        }
        return selection;
    }

    private synchronized void playRingtone(Uri uri) {
        // Runs on a worker thread because prepare() blocks; one drag's thread at a time. A preview
        // that is still playing is reset first so setDataSource is allowed. Any failure is printed,
        // the preview is skipped and the player reset for the next one.
        try {
            if (player.isPlaying()) {
                player.reset();
            }
            AppLog.log(tag, "volume_origin: " + alarm.getVolumeOrigin());
            AppLog.log(tag, "volume_current: " + settings.getStreamVolume());
            player.setDataSource(context, uri);
            player.prepare();
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            player.reset();
        }
    }

    private void setupVolumeSeekBar() {
        setLabel.setText(R.string.volume_set_label);
        // setMax runs before setProgress so the saved level is clamped to the device maximum
        // rather than the bar's default maximum of 100. Example: max 15 and saved VolumeSize 20
        // leaves the bar at 15.
        int api_max = settings.getMaxVolume();
        volumeSeekBar.setMax(api_max);
        systemMaxText.setText(String.valueOf(api_max));
        int current_volume_size = settings.getInt("VolumeSize", settings.getDefaultVolume());
        volumeSeekBar.setProgress(current_volume_size);
        setValueText.setText(String.valueOf(current_volume_size));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only releasing the thumb acts; intermediate changes and the start of a touch are
            // ignored, so one drag plays one preview.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release at 0 is raised to 1 before use, so a drag always applies at least 1.
                // Example: dragging to 0 shows and applies 1.
                if (seekBar.getProgress() == 0) {
                    seekBar.setProgress(1);
                }
                int stopSeekValue = seekBar.getProgress();
                setValueText.setText(String.valueOf(stopSeekValue));
                settings.setStreamVolume(stopSeekValue);
                // getDefaultUri can return null; then the volume is still applied but no preview
                // plays. Each release starts its own thread, and because playRingtone is
                // synchronized those threads take turns on player.
                final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (defaultRingtoneUri != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playRingtone(defaultRingtoneUri);
                        }
                    }).start();
                }
            }
        });
    }

    private void updateGroupVisibility() {
        // Each radio group is visible only while its checkbox is checked. Hiding a group keeps its
        // radio states, so the selection getters still report the last choice.
        if (notNormalModeCheck.isChecked()) {
            notNormalModeGroup.setVisibility(View.VISIBLE);
        } else {
            notNormalModeGroup.setVisibility(View.GONE);
        }
        if (headsetCheck.isChecked()) {
            headsetGroup.setVisibility(View.VISIBLE);
        } else {
            headsetGroup.setVisibility(View.GONE);
        }
    }

    boolean[] getHeadsetSelection() {
        // Returns [true, false] or [false, true] for the checked headset radio button, or an
        // all-false array when neither is checked. Radio 0 wins if both report checked.
        boolean[] selection = new boolean[2];
        int checkedIndex;
        if (headsetRadio0.isChecked()) {
            checkedIndex = 0;
        } else if (headsetRadio1.isChecked()) {
            checkedIndex = 1;
        } else {
            return selection;
        }
        return buildSelection(checkedIndex, selection.length);
    }

    View createView() {
        // Inflated with no parent; the dialog's setView attaches it. Every widget field is bound
        // here, so this must run once before any getter is called.
        View view = LayoutInflater.from(context).inflate(layoutId, null);

        titleText = view.findViewById(R.id.volume_dialog_title);
        titleText.setText(context.getString(R.string.volume_title_label));

        setLabel = view.findViewById(R.id.volume_set_label);
        setValueText = view.findViewById(R.id.volume_set_value);
        systemMaxText = view.findViewById(R.id.volume_system_max);
        volumeSeekBar = view.findViewById(R.id.volume_set_sb);
        // Runs after the four seek-bar views are bound, since it writes to all of them.
        setupVolumeSeekBar();

        normalVibrateCheck = view.findViewById(R.id.volume_normal_ringermodevibration_cb);
        normalVibrateCheck.setText(context.getString(R.string.volume_normal_ringermodevibration_cb));
        normalVibrateCheck.setChecked(settings.getBoolean("isNormalRingerModeVibration", false));
        normalVibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                normalVibrateCheck.setChecked(isChecked);
            }
        });

        notNormalModeCheck = view.findViewById(R.id.volume_notnormal_ringermode_cb);
        notNormalModeCheck.setText(context.getString(R.string.volume_notnormal_ringermode_cb));
        notNormalModeCheck.setChecked(settings.getBoolean("isNotNormalRingerMode", false));
        notNormalModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notNormalModeCheck.setChecked(isChecked);
                updateGroupVisibility();
            }
        });

        notNormalModeGroup = view.findViewById(R.id.volume_notnormal_ringermode_radiogroup);
        notNormalModeRadio0 = view.findViewById(R.id.volume_notnormal_ringermode_radiobutton_0);
        notNormalModeRadio1 = view.findViewById(R.id.volume_notnormal_ringermode_radiobutton_1);
        notNormalModeRadio0.setText(notNormalModeLabels[0]);
        notNormalModeRadio1.setText(notNormalModeLabels[1]);
        // Each radio button is restored by index from the array saved under
        // "isNotNormalRingerModeChecked_"; a missing entry reads as false.
        notNormalModeRadio0.setChecked(settings.getIndexedBoolean("isNotNormalRingerModeChecked_", 0, false));
        notNormalModeRadio1.setChecked(settings.getIndexedBoolean("isNotNormalRingerModeChecked_", 1, false));

        headsetCheck = view.findViewById(R.id.volume_headset_cb);
        headsetCheck.setText(context.getString(R.string.volume_headset_cb));
        headsetCheck.setChecked(settings.getBoolean("isHeadset", false));
        headsetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                headsetCheck.setChecked(isChecked);
                updateGroupVisibility();
            }
        });

        headsetGroup = view.findViewById(R.id.volume_headset_radiogroup);
        headsetRadio0 = view.findViewById(R.id.volume_headset_radiobutton_0);
        headsetRadio1 = view.findViewById(R.id.volume_headset_radiobutton_1);
        headsetRadio0.setText(headsetModeLabels[0]);
        headsetRadio1.setText(headsetModeLabels[1]);
        headsetRadio0.setChecked(settings.getIndexedBoolean("isHeadsetChecked_", 0, false));
        headsetRadio1.setChecked(settings.getIndexedBoolean("isHeadsetChecked_", 1, false));

        callStateSilentCheck = view.findViewById(R.id.volume_callstatesilent_cb);
        callStateSilentCheck.setText(context.getString(R.string.volume_callstatesilent_cb));
        // Unlike the other checkboxes, this one defaults to checked when nothing has been saved.
        callStateSilentCheck.setChecked(settings.getBoolean("isCallStateSilent", true));
        callStateSilentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callStateSilentCheck.setChecked(isChecked);
            }
        });

        // Applied once after all widgets are bound so each group's first visibility matches its
        // restored checkbox. The listeners were attached after setChecked, so the restore calls
        // did not trigger them.
        updateGroupVisibility();

        return view;
    }

    /**
     * Same rule as getHeadsetSelection, applied to the ringer-mode radio buttons.
     */
    boolean[] getNotNormalSelection() {
        boolean[] selection = new boolean[2];
        int checkedIndex;
        if (notNormalModeRadio0.isChecked()) {
            checkedIndex = 0;
        } else if (notNormalModeRadio1.isChecked()) {
            checkedIndex = 1;
        } else {
            return selection;
        }
        return buildSelection(checkedIndex, selection.length);
    }

    /**
     * Current bar position, which the dialog saves as VolumeSize; after any drag it is at least 1.
     */
    int getVolumeProgress() {
        return volumeSeekBar.getProgress();
    }

    boolean isCallStateSilent() {
        return callStateSilentCheck.isChecked();
    }

    boolean isHeadsetChecked() {
        return headsetCheck.isChecked();
    }

    boolean isNormalVibrationChecked() {
        return normalVibrateCheck.isChecked();
    }

    boolean isNotNormalModeChecked() {
        return notNormalModeCheck.isChecked();
    }
}
