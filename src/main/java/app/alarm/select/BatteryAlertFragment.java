/*
 * Shows and edits the battery alert settings kept in AlarmPreferences. bindViews loads each stored
 * value, or its default, into the checkboxes and seek bars. It then attaches listeners that keep
 * dependent controls in step and that update the labels as a value moves. Nothing is stored while
 * the user edits; only Save writes the controls back under the same keys and then calls
 * app.startBatteryAlert. Cancel and swipe-to-refresh both rerun bindViews, which reloads the
 * stored values over any unsaved edits. The lifecycle order matters: onAttach sets context,
 * activity and app, onCreate uses context, and onCreateView sets refreshLayout before the first
 * bindViews.
 */
package app.alarm.select;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;

public class BatteryAlertFragment extends Fragment {
    /**
     * Set in onAttach; onCreate needs it to get prefs and the audio manager, and the Save toast
     * uses it.
     */
    private Context context;
    private AudioManager audioManager;
    private AlarmPreferences prefs;
    private MainActivity activity;
    /**
     * Left unset if getActivity() returns null in onAttach; Save calls startBatteryAlert through
     * it.
     */
    private OnTimeAlarm app;
    /**
     * Assigned in onCreateView before the first bindViews, because every bindViews call ends by
     * calling setRefreshing(false) on it.
     */
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private TextView fullTitleText;
    private TextView fullSubtitleText;
    private TextView fullHourTitleText;
    private TextView fullHourSubtitleText;
    private TextView lowTitleText;
    private TextView lowSubtitleText;
    private TextView lowValueText;
    private TextView alertCountTitleText;
    private TextView alertCountValueText;
    private TextView chargingTitleText;
    private TextView chargingSubtitleText;
    private TextView contentText;
    private SeekBar lowSeekBar;
    private SeekBar alertCountSeekBar;
    private LinearLayout lowLayout;
    private LinearLayout alertCountLayout;
    private CheckBox fullCheckBox;
    private CheckBox fullHourCheckBox;
    private CheckBox lowCheckBox;
    private CheckBox alertCountCheckBox;
    private CheckBox chargingStartedCheckBox;
    private CheckBox useCheckBox;
    private Button cancelButton;
    private Button saveButton;

    /**
     * The framework rebuilds fragments through a public no-argument constructor, so arguments
     * cannot be passed here.
     */
    public BatteryAlertFragment() {
    }

    public static BatteryAlertFragment newInstance() {
        return new BatteryAlertFragment();
    }

    /**
     * Rebinds every control from the stored preferences and wires its listeners. It is called from
     * onCreateView, from the refresh listener and from Cancel. On the first call each value is set
     * before its listener exists, so loading fires no listener. On later calls the listeners from
     * the previous bind are still attached while the values are set again.
     */
    private void bindViews(View rootView) {
        fullTitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_full_title);
        fullTitleText.setText(getString(R.string.set_user_battery_alert_tv_full_title));
        fullSubtitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_full_subtitle);
        fullSubtitleText.setText(getString(R.string.set_user_battery_alert_tv_full_subtitle));

        fullCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_full);
        // The stored value defaults to true when the key is absent.
        fullCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsFull", true));
        fullCheckBox.jumpDrawablesToCurrentState();
        // Unchecking the full-charge alert also unchecks the hourly option that depends on it.
        // Checking it leaves the hourly option alone.
        fullCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    fullHourCheckBox.setChecked(false);
                }
            }
        });

        fullHourTitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_full_use_settings_hour_title);
        fullHourTitleText.setText(getString(R.string.set_user_battery_alert_tv_full_use_settings_hour_title));
        fullHourSubtitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_full_use_settings_hour_subtitle);
        fullHourSubtitleText.setText(getString(R.string.set_user_battery_alert_tv_full_use_settings_hour_subtitle));

        fullHourCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_full_use_settings_hour);
        fullHourCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsFullUseSettingsHour", true));
        fullHourCheckBox.jumpDrawablesToCurrentState();
        // Checking the hourly option forces the full-charge alert on, so a checked hourly option
        // always comes with a checked full alert. The two listeners cannot loop: each only acts on
        // the state the other one does not set.
        fullHourCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fullCheckBox.setChecked(true);
                }
            }
        });

        lowSeekBar = rootView.findViewById(R.id.set_user_battery_alert_seekbar_low);
        // Sets the step size to 1. The stored percent defaults to 15.
        lowSeekBar.incrementProgressBy(1);
        // On the first bind this value is loaded before the listener below is attached. The
        // percent and subtitle labels are therefore filled in directly below rather than by the
        // listener.
        lowSeekBar.setProgress(prefs.getInt("UserBatteryAlertLowPercent", 15));

        lowTitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_low_title);
        lowTitleText.setText(getString(R.string.set_user_battery_alert_tv_low_title));

        lowSubtitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_low_subtitle);
        // The subtitle is the number placed between two string resources, e.g. progress 15 gives
        // part 1 + "15" + part 2.
        final String lowSubTitle = getString(R.string.set_user_battery_alert_tv_low_subtitle_1)
                + lowSeekBar.getProgress()
                + getString(R.string.set_user_battery_alert_tv_low_subtitle_2);
        lowSubtitleText.setText(lowSubTitle);

        lowCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_low);
        lowCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsLow", true));
        lowCheckBox.jumpDrawablesToCurrentState();

        lowValueText = rootView.findViewById(R.id.set_user_battery_alert_tv_seekbar_low);
        String lowValueMessage = lowSeekBar.getProgress() + " %";
        lowValueText.setText(lowValueMessage);

        lowLayout = rootView.findViewById(R.id.set_user_battery_alert_layout_check_low);
        // The threshold row is shown only while the low-battery option is checked. The listener
        // below applies the same rule when the option changes.
        if (lowCheckBox.isChecked()) {
            lowLayout.setVisibility(View.VISIBLE);
        } else {
            lowLayout.setVisibility(View.GONE);
        }
        lowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lowLayout.setVisibility(View.VISIBLE);
                } else {
                    lowLayout.setVisibility(View.GONE);
                }
            }
        });
        lowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the threshold at 10 or more. If the user drags to 4, setProgress(10) moves
                // the bar back. The labels read seekBar.getProgress() rather than progress, so
                // they show 10, and 10 is what Save stores.
                if (progress < 10) {
                    seekBar.setProgress(10);
                }
                String lowValueMessage = seekBar.getProgress() + " %";
                lowValueText.setText(lowValueMessage);
                String lowSubTitle = getString(R.string.set_user_battery_alert_tv_low_subtitle_1)
                        + seekBar.getProgress()
                        + getString(R.string.set_user_battery_alert_tv_low_subtitle_2);
                lowSubtitleText.setText(lowSubTitle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alertCountSeekBar = rootView.findViewById(R.id.set_user_battery_alert_seekbar_alert_count);
        alertCountSeekBar.incrementProgressBy(1);
        // The stored count defaults to 5, and this option is off by default.
        alertCountSeekBar.setProgress(prefs.getInt("UserBatteryAlertAlertCount", 5));

        alertCountTitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_alert_count_title);
        alertCountTitleText.setText(R.string.set_user_battery_alert_tv_alert_count_title);

        alertCountCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_alert_count);
        alertCountCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsAlertCount", false));
        alertCountCheckBox.jumpDrawablesToCurrentState();

        alertCountValueText = rootView.findViewById(R.id.set_user_battery_alert_tv_seekbar_alert_count);
        // The count is followed by a space and a string resource, e.g. "5 " plus that resource.
        String alertValueMessage = String.valueOf(alertCountSeekBar.getProgress()) + " " + getString(R.string.number_of_times);
        alertCountValueText.setText(alertValueMessage);

        alertCountLayout = rootView.findViewById(R.id.set_user_battery_alert_layout_check_alert_count);
        // The count row is shown only while its checkbox is checked; the listener below keeps this
        // in step.
        if (alertCountCheckBox.isChecked()) {
            alertCountLayout.setVisibility(View.VISIBLE);
        } else {
            alertCountLayout.setVisibility(View.GONE);
        }
        alertCountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alertCountLayout.setVisibility(View.VISIBLE);
                } else {
                    alertCountLayout.setVisibility(View.GONE);
                }
            }
        });
        alertCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the count at 1 or more, in the same way as the low-battery listener: a
                // drag to 0 is reset to 1, and the label shows the clamped value.
                if (progress < 1) {
                    seekBar.setProgress(1);
                }
                String alertValueMessage = String.valueOf(seekBar.getProgress()) + " " + getString(R.string.number_of_times);
                alertCountValueText.setText(alertValueMessage);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        chargingTitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_charging_started_title);
        chargingTitleText.setText(R.string.set_user_battery_alert_tv_charging_started_title);
        chargingSubtitleText = rootView.findViewById(R.id.set_user_battery_alert_tv_charging_started_subtitle);
        chargingSubtitleText.setText(R.string.set_user_battery_alert_tv_charging_started_subtitle);

        chargingStartedCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_charging_started);
        chargingStartedCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsChargingStarted", true));
        chargingStartedCheckBox.jumpDrawablesToCurrentState();

        contentText = rootView.findViewById(R.id.set_user_battery_alert_tv_content);
        // Tapping the volume text opens the system sound settings through
        // Settings.ACTION_SOUND_SETTINGS, where the volume can be changed.
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                startActivity(intent);
            }
        });

        useCheckBox = rootView.findViewById(R.id.set_user_battery_alert_check_use);
        // The master switch defaults to on.
        useCheckBox.setChecked(prefs.getBoolean("UserBatteryAlertIsOn", true));
        useCheckBox.jumpDrawablesToCurrentState();

        cancelButton = rootView.findViewById(R.id.set_user_battery_alert_btn_cancel);
        // Discards unsaved edits by reloading every control from preferences, then switches the
        // activity back to its first tab.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindViews(rootView);
                activity.goToFirstTab();
            }
        });
        saveButton = rootView.findViewById(R.id.set_user_battery_alert_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes all eight settings from the current controls. The two seek bar values are
                // stored exactly as shown, already clamped by their listeners.
                prefs.setBoolean("UserBatteryAlertIsOn", useCheckBox.isChecked());
                prefs.setBoolean("UserBatteryAlertIsFull", fullCheckBox.isChecked());
                prefs.setBoolean("UserBatteryAlertIsFullUseSettingsHour", fullHourCheckBox.isChecked());
                prefs.setBoolean("UserBatteryAlertIsLow", lowCheckBox.isChecked());
                prefs.setInt("UserBatteryAlertLowPercent", lowSeekBar.getProgress());
                prefs.setBoolean("UserBatteryAlertIsAlertCount", alertCountCheckBox.isChecked());
                prefs.setInt("UserBatteryAlertAlertCount", alertCountSeekBar.getProgress());
                prefs.setBoolean("UserBatteryAlertIsChargingStarted", chargingStartedCheckBox.isChecked());

                // start battery alert
                app.startBatteryAlert(context);
                Toast.makeText(context, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        // show notification volume
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // The volume is read again on every bind, so a refresh shows the latest level. For
        // example, current 5 and max 7 append "(5/7)" to the text resource.
        int currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        String volumeMessage = "(" + currentStreamVolume + "/" + maxStreamVolume + ")";
        String contentMessage = getString(R.string.set_user_battery_alert_tv_content) + volumeMessage;
        contentText.setText(contentMessage);

        // Hides the swipe-refresh spinner once reloading is done. This also runs, with no effect,
        // on the first bind and on Cancel.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must be MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) getActivity();
        if (activity != null) {
            this.app = (OnTimeAlarm) activity.getApplication();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so context is already set for both lookups.
        prefs = AlarmPreferences.getInstance(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_user_battery_alert, container, false);
        // Must be assigned before bindViews at the end of this method, which stops the refresh
        // spinner.
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                bindViews(rootView);
            }
        });
        // The refresh spinner cycles through these four colours.
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
