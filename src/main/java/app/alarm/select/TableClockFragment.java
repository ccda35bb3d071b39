/*
 * Edits the settings of a table clock and schedules or cancels its reserved start. Each control
 * reads its start value from AlarmPreferences in bindViews and writes each change straight back,
 * with no separate save step. bindViews runs on every onResume and again when the title is tapped.
 * The reservation buttons first store the on flag and the time in milliseconds, then broadcast an
 * intent to ReceiverTableClockReservation that carries only a cancel flag and a make flag, then
 * refresh the reservation text from preferences. Weekday choices are kept as a seven-character
 * string of '0' and '1' in dayOfWeekFlags. The start button opens TableClockActivity directly.
 */
package app.alarm.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import kr.or.pridazo.ontimealarm.ReceiverTableClockReservation;
import kr.or.pridazo.ontimealarm.TableClockActivity;
import logging.AppLog;
import logging.AppUtils;

/**
 * 탁상 시계 만들기
 */
public class TableClockFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener
{
    public static TableClockFragment newInstance() {
        return new TableClockFragment();
    }

    private final String tag = getClass().getSimpleName();

    private Context context;
    private MainActivity activity;
    private AlarmPreferences settings;

    /**
     * Index 0 is Monday through index 6 Sunday, the same order as the checkboxes in bindViews. It
     * is reloaded from preferences on every bindViews and written back whole on every weekday
     * change.
     */
    private char[] dayOfWeekFlags;

    private View rootView;
    private ScrollView rootScrollView;
    private TextView titleText;
    private TextView reservationText;
    private TextView nextRunText;
    private CheckBox mondayCheck;
    private CheckBox tuesdayCheck;
    private CheckBox wednesdayCheck;
    private CheckBox thursdayCheck;
    private CheckBox fridayCheck;
    private CheckBox saturdayCheck;
    private CheckBox sundayCheck;

    private TimePicker timePicker;
    private Button reservationButton;
    private Button cancelButton;

    private RadioGroup hourTypeGroup;
    private RadioButton hour12Button;
    private RadioButton hour24Button;

    private RadioGroup minuteTypeGroup;
    private RadioButton secondButton;
    private RadioButton minuteButton;

    private CheckBox speakTimeCheck;
    private IndicatorSeekBar brightnessSeekBar;

    private EditText memoEdit;
    private TextWatcher memoWatcher;

    private Button startButton;

    /**
     * Sends the cancel request. The cancel button clears the stored flag and time before calling
     * this, so the refreshed text shows no reservation.
     */
    private void cancelReservation() {
        Intent receiverIntent = new Intent(context, ReceiverTableClockReservation.class);
        receiverIntent.setAction("action_table_clock_reservation");

        receiverIntent.putExtra("is_cancel_reservation", true);
        receiverIntent.putExtra("is_make_reservation", false);

        context.sendBroadcast(receiverIntent);

        refreshReservationText();

        AppLog.d(tag, "cancelTableClockReservation()");

        Toast.makeText(context, getString(R.string.reservation_cancel), Toast.LENGTH_SHORT).show();
    }

    /**
     현재 시간
     @return 현재 시간
     */
    private DateTime now() {
        // Takes the current instant in the device's default time zone, so its hour and minute
        // fields match the wall clock used by the picker.
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        return DateTime.now().withZone(zone);
    }

    private String formatTime(DateTime dateTime) {
        // 'a' is the AM/PM marker and hh the 12-hour hour, so 19:05 becomes the PM marker followed
        // by 07:05. The trailing space separates it from the run_reservation text that
        // refreshReservationText appends.
        return dateTime.toString("a hh:mm ");
    }

    /**
     * Sends the make request. The intent does not carry the time; the reservation button has
     * already written it to ClockReservationTimeMillis.
     */
    private void makeReservation() {
        Intent receiverIntent = new Intent(context, ReceiverTableClockReservation.class);
        receiverIntent.setAction("action_table_clock_reservation");

        receiverIntent.putExtra("is_cancel_reservation", false);
        receiverIntent.putExtra("is_make_reservation", true);

        context.sendBroadcast(receiverIntent);

        refreshReservationText();

        AppLog.d(tag, "makeTableClockReservation()");

        Toast.makeText(context, getString(R.string.reservation_make), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        int brightnessProgress = settings.getInt("ClockReservationBrightness", 125);
        boolean isSpeakTime = settings.getBoolean("ClockReservationIsSpeakTime", true);

        String daysFlag = settings.getString("ClockReservationDayOfWeek", "1111111");
        dayOfWeekFlags = daysFlag.toCharArray();

        titleText = view.findViewById(R.id.set_user_table_clock_tv_title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads all controls from preferences, then shows the overlay permission dialog.
                bindViews(rootView);
                activity.showOverlayPermissionDialog();
            }
        });

        reservationText = view.findViewById(R.id.set_user_table_clock_tv_reservation);

        nextRunText = view.findViewById(R.id.set_user_table_clock_tv_next_run);

        refreshReservationText();

        // Hidden right after being filled, so only reservationText is visible.
        nextRunText.setVisibility(View.GONE);

        mondayCheck = view.findViewById(R.id.set_user_table_clock_cb_mon);
        tuesdayCheck = view.findViewById(R.id.set_user_table_clock_cb_tue);
        wednesdayCheck = view.findViewById(R.id.set_user_table_clock_cb_wed);
        thursdayCheck = view.findViewById(R.id.set_user_table_clock_cb_thu);
        fridayCheck = view.findViewById(R.id.set_user_table_clock_cb_fri);
        saturdayCheck = view.findViewById(R.id.set_user_table_clock_cb_sat);
        sundayCheck = view.findViewById(R.id.set_user_table_clock_cb_sun);

        // The checkboxes are set before this fragment becomes their listener, so loading them on
        // the first bind writes nothing back.
        mondayCheck.setChecked('1' == dayOfWeekFlags[0]);
        mondayCheck.jumpDrawablesToCurrentState();

        tuesdayCheck.setChecked('1' == dayOfWeekFlags[1]);
        tuesdayCheck.jumpDrawablesToCurrentState();

        wednesdayCheck.setChecked('1' == dayOfWeekFlags[2]);
        wednesdayCheck.jumpDrawablesToCurrentState();

        thursdayCheck.setChecked('1' == dayOfWeekFlags[3]);
        thursdayCheck.jumpDrawablesToCurrentState();

        fridayCheck.setChecked('1' == dayOfWeekFlags[4]);
        fridayCheck.jumpDrawablesToCurrentState();

        saturdayCheck.setChecked('1' == dayOfWeekFlags[5]);
        saturdayCheck.jumpDrawablesToCurrentState();

        sundayCheck.setChecked('1' == dayOfWeekFlags[6]);
        sundayCheck.jumpDrawablesToCurrentState();

        mondayCheck.setOnCheckedChangeListener(this);
        tuesdayCheck.setOnCheckedChangeListener(this);
        wednesdayCheck.setOnCheckedChangeListener(this);
        thursdayCheck.setOnCheckedChangeListener(this);
        fridayCheck.setOnCheckedChangeListener(this);
        saturdayCheck.setOnCheckedChangeListener(this);
        sundayCheck.setOnCheckedChangeListener(this);

        timePicker = view.findViewById(R.id.set_user_table_clock_timepicker);
        // Keeps the picker's inner fields from taking focus, so no soft keyboard opens for them.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker is always in 12-hour mode; the stored 24-hour choice further down does not
        // change it.
        timePicker.setIs24HourView(false);

        // On every bind the picker starts at the current time, not at the stored reservation time.
        DateTime clockTime = now();
        timePicker.setHour(clockTime.getHourOfDay());
        timePicker.setMinute(clockTime.getMinuteOfHour());

        reservationButton = view.findViewById(R.id.set_user_table_clock_btn_reservation);

        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scheduling requires the permission to draw over other apps. Without it, only the
                // permission dialog is shown and nothing is stored.
                if (Settings.canDrawOverlays(activity)) {
                    int hour = timePicker.getHour();
                    int minute = timePicker.getMinute();

                    DateTime currentTime = now();
                    // The reservation is today at the picked hour and minute, with seconds zeroed.
                    // At 23:30, picking 07:00 gives today 07:00, which is earlier than now, so it
                    // becomes tomorrow 07:00. Picking the current minute, say 10:15 at 10:15:20,
                    // gives 10:15:00, which is also earlier, so it also moves to tomorrow.
                    DateTime reservationTime = currentTime.withHourOfDay(hour)
                            .withMinuteOfHour(minute)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);
                    // a time already passed today moves to the next day
                    if (reservationTime.getMillis() < currentTime.getMillis()) {
                        reservationTime = reservationTime.plusDays(1);
                    }

                    String reservationTimeString = reservationTime.toString("yyyy-MM-dd(E) a hh:mm:ss z");
                    AppLog.d(tag, reservationTimeString);

                    long reservationTimeMillis = reservationTime.getMillis();

                    // Both values are stored before makeReservation, so the refreshReservationText
                    // call inside it already shows the new time.
                    settings.setBoolean("ClockReservationIsOn", true);
                    settings.setLong("ClockReservationTimeMillis", reservationTimeMillis);

                    makeReservation();
                } else {
                    activity.showOverlayPermissionDialog();
                }
            }
        });

        cancelButton = view.findViewById(R.id.set_user_table_clock_btn_reservation_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting false and 0 makes both refresh methods show the none text.
                settings.setBoolean("ClockReservationIsOn", false);
                settings.setLong("ClockReservationTimeMillis", 0L);

                cancelReservation();
            }
        });

        hourTypeGroup = view.findViewById(R.id.set_user_table_clock_rg_hour_type);
        hour12Button = view.findViewById(R.id.set_user_table_clock_rb_12h);
        hour24Button = view.findViewById(R.id.set_user_table_clock_rb_24h);

        // The default is 12-hour. As with the weekdays, a button is checked before the group
        // listener is attached on the first bind.
        boolean is24HourType = settings.getBoolean("ClockReservationIs24HourType", false);

        if (is24HourType) {
            hour24Button.setChecked(true);
        } else {
            hour12Button.setChecked(true);
        }

        hour12Button.jumpDrawablesToCurrentState();
        hour24Button.jumpDrawablesToCurrentState();

        hourTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the 24-hour button stores false.
                if (checkedId == R.id.set_user_table_clock_rb_24h) {
                    settings.setBoolean("ClockReservationIs24HourType", true);
                } else {
                    settings.setBoolean("ClockReservationIs24HourType", false);
                }
            }
        });

        minuteTypeGroup = view.findViewById(R.id.set_user_table_clock_rg_minute_type);
        secondButton = view.findViewById(R.id.set_user_table_clock_rb_second);
        minuteButton = view.findViewById(R.id.set_user_table_clock_rb_minute);

        // The default is false, which checks the second button.
        boolean isMinuteType = settings.getBoolean("ClockReservationIsMinuteType", false);

        if (isMinuteType) {
            minuteButton.setChecked(true);
        } else {
            secondButton.setChecked(true);
        }

        secondButton.jumpDrawablesToCurrentState();
        minuteButton.jumpDrawablesToCurrentState();

        minuteTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.set_user_table_clock_rb_minute) {
                    settings.setBoolean("ClockReservationIsMinuteType", true);
                } else {
                    settings.setBoolean("ClockReservationIsMinuteType", false);
                }
            }
        });

        speakTimeCheck = view.findViewById(R.id.set_user_table_clock_cb_is_speak_time);
        speakTimeCheck.setChecked(isSpeakTime);
        speakTimeCheck.jumpDrawablesToCurrentState();

        speakTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, with no save step.
                settings.setBoolean("ClockReservationIsSpeakTime", isChecked);
            }
        });

        memoEdit = view.findViewById(R.id.set_user_table_clock_et_memo);
        // bindViews runs again on the same view, so the watcher of the last run comes off first.
        memoEdit.removeTextChangedListener(memoWatcher);

        // Loaded while no watcher is attached, so setting the text does not write it back to
        // preferences.
        memoEdit.setText(settings.getString("ClockReservationMemo", ""));

        memoEdit.addTextChangedListener(memoWatcher = new TextWatcher() {
            // Holds the text from just before the latest edit, so an edit that goes over the line
            // limit can be undone.
            String previousString = "";

            @Override
            public void afterTextChanged(Editable s) {
                // the memo is limited to 5 lines
                if (memoEdit.getLineCount() > 5) {
                    // Restoring the previous text fires this watcher again. That nested call sees
                    // at most five lines and stores the restored text. The cursor is then put at
                    // the end.
                    memoEdit.setText(previousString);
                    memoEdit.setSelection(memoEdit.length());
                }

                // Runs after every edit, including one that was just undone, so preferences hold
                // the text that is on screen.
                settings.setString("ClockReservationMemo", memoEdit.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousString = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        brightnessSeekBar = view.findViewById(R.id.set_user_table_clock_seekbar_brightness);
        brightnessSeekBar.setProgress(brightnessProgress);

        brightnessSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Brightness is stored only when a drag ends. The other two callbacks store
                // nothing. The default is 125.
                settings.setInt("ClockReservationBrightness", seekBar.getProgress());
            }
        });

        startButton = view.findViewById(R.id.set_user_table_clock_btn_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TableClockActivity.class);
                // With CLEAR_TOP, if TableClockActivity is already in the task, the activities
                // above it are closed instead of a new instance being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Below Android 8.0 the bar is shown at 125 and disabled. Only the display changes; the
        // stored brightness is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            brightnessSeekBar.setProgress(125.0f);
            brightnessSeekBar.setEnabled(false);
        }

    }

    private void refreshNextRunText() {
        boolean isReservationOn = settings.getBoolean("ClockReservationIsOn", false);
        long milliseconds = settings.getLong("ClockReservationTimeMillis", 0);

        String nextRunTime;

        // The none text shows when the reservation is off or the stored time is zero or negative.
        // Otherwise the full date with weekday, seconds and zone is shown.
        if (!isReservationOn || milliseconds <= 0) {
            nextRunTime = getString(R.string.set_user_table_clock_tv_reservation_none);
        } else {
            nextRunTime = new DateTime(milliseconds).toString("yyyy-MM-dd(E) a hh:mm:ss z");
        }

        nextRunText.setText(nextRunTime);
    }

    private void refreshReservationText() {
        boolean isReservationOn = settings.getBoolean("ClockReservationIsOn", false);
        long milliseconds = settings.getLong("ClockReservationTimeMillis", 0);

        // When the flag is off this DateTime is unused. When it is on, the text is the AM/PM hh:mm
        // from formatTime followed by the run_reservation string.
        DateTime dateTime = new DateTime(milliseconds);

        String reservationTime = isReservationOn
                ? formatTime(dateTime) + getString(R.string.run_reservation)
                : getString(R.string.set_user_table_clock_tv_reservation_none);

        reservationText.setText(reservationTime);

        // Also refreshes the hidden next-run text, so both texts follow the same stored values.
        refreshNextRunText();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // settings is built in onCreate from this context, so onAttach must run first.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the checkbox id to its index in dayOfWeekFlags, then stores the whole string.
        // Unticking Wednesday in 1111111 stores 1101111. An unknown id changes no flag but still
        // rewrites the same string.
        int viewId = buttonView.getId();

        switch (viewId) {
            case R.id.set_user_table_clock_cb_mon:
                if (isChecked) {
                    dayOfWeekFlags[0] = '1';
                } else {
                    dayOfWeekFlags[0] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_tue:
                if (isChecked) {
                    dayOfWeekFlags[1] = '1';
                } else {
                    dayOfWeekFlags[1] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_wed:
                if (isChecked) {
                    dayOfWeekFlags[2] = '1';
                } else {
                    dayOfWeekFlags[2] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_thu:
                if (isChecked) {
                    dayOfWeekFlags[3] = '1';
                } else {
                    dayOfWeekFlags[3] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_fri:
                if (isChecked) {
                    dayOfWeekFlags[4] = '1';
                } else {
                    dayOfWeekFlags[4] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_sat:
                if (isChecked) {
                    dayOfWeekFlags[5] = '1';
                } else {
                    dayOfWeekFlags[5] = '0';
                }
                break;
            case R.id.set_user_table_clock_cb_sun:
                if (isChecked) {
                    dayOfWeekFlags[6] = '1';
                } else {
                    dayOfWeekFlags[6] = '0';
                }
                break;
            default:
                break;
        }

        String daysFlag = String.valueOf(dayOfWeekFlags);

        settings.setString("ClockReservationDayOfWeek", daysFlag);

        // Reads the value back from preferences only for the log.
        AppLog.d(tag, settings.getString("ClockReservationDayOfWeek", "1111111"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AlarmPreferences.getInstance(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_set_user_table_clock, container, false);

        rootScrollView = rootView.findViewById(R.id.set_user_table_clock_layout_root);
        rootScrollView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that reaches the scroll view hides the keyboard. Returning false lets
                // the scroll view still handle the touch itself.
                AppUtils.hideKeyboard(activity);

                Log.w(tag, "set_user_table_clock_et_memo: " + memoEdit.isFocused());

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume rebinds the views, so the controls show the stored values again each time
        // the fragment comes back.
        bindViews(rootView);
    }
}
