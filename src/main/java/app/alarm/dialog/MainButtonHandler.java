/*
 * Turns taps on the main screen's buttons into settings dialogs and saves the user's choices into
 * AlarmPreferences. onMainButtonClick branches on the view id. Weekday and weekend open a
 * multi-select list of time labels, media and notification open a single-select list, volume opens
 * the panel built by VolumeSettingView, and the clock button starts TableClockActivity. Each list
 * is filled from the saved boolean array under its key prefix, and Save writes the adapter's
 * checked flags back under that same prefix. Every dialog hides its Save button behind a skeleton
 * placeholder for three seconds, and setCancelable(false) stops Back or an outside tap from
 * cancelling it.
 */
package app.alarm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.select.MultiSelectAdapter;
import app.alarm.select.SingleSelectAdapter;

import skeleton.SkeletonBuilder;
import skeleton.SkeletonLoader;

import logging.AppLog;

import model.CheckItem;
import model.MultiItem;

import java.util.ArrayList;
import java.util.Arrays;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import kr.or.pridazo.ontimealarm.TableClockActivity;

public class MainButtonHandler {
    /**
     * Log tag passed to AppLog.log.
     */
    private final String tag = MainButtonHandler.class.getSimpleName();

    private Context context;
    private MainActivity mainActivity;
    /**
     * One builder per handler, reused by the weekday, weekend, media and notification dialogs.
     * Each use sets the title, view, both buttons and cancelable again before show(), so no
     * earlier dialog's content is left on the dialog being shown.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlarmPreferences settings;
    /**
     * Application object cast to OnTimeAlarm. It refreshes the next alarm after schedule saves and
     * stops preview players when dialogs close.
     */
    private OnTimeAlarm alarmApp;

    public MainButtonHandler(Context context, MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
        // The cast throws ClassCastException unless mainActivity's application object is an
        // OnTimeAlarm.
        alarmApp = (OnTimeAlarm) mainActivity.getApplication();
        dialogBuilder = new AlertDialog.Builder(this.context);
        settings = AlarmPreferences.getInstance(context);
    }

    /**
     * Create the title view for the dialog
     */
    private View createTitleView(String mainTitle, String subTitle) {
        // Inflated with no parent because the dialog attaches it as its custom title; mainTitle
        // goes into the layout's title TextView.
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_alert_title, null);
        TextView titleTv = view.findViewById(R.id.dialog_alert_tv_title);
        titleTv.setText(mainTitle);
        return view;
    }

    /***
     * Select weekdays/weekend and set time, validate at least one option is selected
     */
    private boolean isWeekendSelectionEmpty(boolean[] items) {
        // True only when neither the saved weekday schedule nor the proposed weekend flags holds a
        // true entry. A weekend save is therefore refused only if it would leave no time selected
        // in either schedule. Example: saved weekday flags all false and items all false gives
        // true, while a single true in either array gives false. An empty items array counts as
        // all false.
        boolean[] weekdaySelection = settings.getWeekdaySchedule();
        boolean isWeekdayEmpty = true;
        boolean isWeekendEmpty = true;
        for (boolean item : weekdaySelection) {
            if (item) {
                isWeekdayEmpty = false;
                break;
            }
        }
        for (boolean item : items) {
            if (item) {
                isWeekendEmpty = false;
                break;
            }
        }
        return isWeekdayEmpty && isWeekendEmpty;
    }

    /**
     * Mirror of isWeekendSelectionEmpty for the weekday dialog: the proposed weekday flags are
     * checked against the saved weekend schedule, and both must be all false for the result to be
     * true.
     */
    private boolean isWeekdaySelectionEmpty(boolean[] items) {
        boolean[] weekendSelection = settings.getWeekendSchedule();
        boolean isWeekendEmpty = true;
        boolean isWeekdayEmpty = true;
        for (boolean item : weekendSelection) {
            if (item) {
                isWeekendEmpty = false;
                break;
            }
        }
        for (boolean item : items) {
            if (item) {
                isWeekdayEmpty = false;
                break;
            }
        }
        return isWeekendEmpty && isWeekdayEmpty;
    }

    /**
     * Sizes the dialog window to 95% of the display width, truncated to int, with height following
     * the content. Example: a display 1080 px wide gives 1026 px. Callers run this after show(),
     * once getWindow() returns the shown dialog's window.
     */
    private void setDialogWidth(Dialog dialog) {
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (deviceWidth * 0.95);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }

    /***
     * Create time list with saved selections
     * Using RecyclerView as the base structure
     */
    private RecyclerView createTimeList(Context context, String arrayKey) {
        // Builds one MultiItem per entry of R.array.time_array, in array order. Its checked flag
        // is read from settings at the same index under arrayKey, or false when nothing was
        // stored. Row i therefore matches index i of the boolean array that the Save handler
        // writes back under the same key.
        Resources res = context.getResources();
        /** Actual time and select/unselect display by view **/
        String[] timeLabels = res.getStringArray(R.array.time_array);

        ArrayList<String> timeList = new ArrayList<>(Arrays.asList(timeLabels));
        ArrayList<MultiItem> timeMultiList = new ArrayList<>();
        for (int i = 0; i < timeList.size(); i++) {
            boolean isSelected = settings.getIndexedBoolean(arrayKey, i, false);
            timeMultiList.add(new MultiItem(timeList.get(i), isSelected));
        }
        // Inflated from R.layout.recycler_view with no parent, then given a vertical
        // LinearLayoutManager and the multi-select adapter; the dialog's setView attaches it.
        RecyclerView listView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.recycler_view, null);
        listView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        RecyclerView.Adapter timeMultiAdapter = new MultiSelectAdapter(context, timeMultiList);
        listView.setAdapter(timeMultiAdapter);

        return listView;
    }

    /***
     * Load check list items with settings base
     * Using RecyclerView as the base structure
     **/
    private RecyclerView createChecklistView(Context context,
                                             String arrayKey,
                                             int arrayId,
                                             Activity parentActivity) {
        // Same construction as createTimeList, but labels come from arrayId, rows are CheckItem,
        // and the SingleSelectAdapter also receives arrayKey and parentActivity.
        Resources res = context.getResources();
        String[] itemsLabels = res.getStringArray(arrayId);
        ArrayList<String> itemsList = new ArrayList<>(Arrays.asList(itemsLabels));
        ArrayList<CheckItem> itemsCheckList = new ArrayList<>();
        for (int i = 0; i < itemsList.size(); i++) {
            boolean isSelected = settings.getIndexedBoolean(arrayKey, i, false);
            itemsCheckList.add(new CheckItem(itemsList.get(i), isSelected));
        }
        RecyclerView listView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.recycler_view, null);
        listView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        RecyclerView.Adapter itemsAdapter = new SingleSelectAdapter(context, itemsCheckList, arrayKey, parentActivity);
        listView.setAdapter(itemsAdapter);

        return listView;
    }

    /***
     * Handles the click events of the main buttons
     */
    public void onMainButtonClick(View v) {

        AlertDialog timedDialog;
        // Only the clock branch opens no dialog. An id matching none of the branches does nothing
        // beyond the ad call below.
        int id_element = v.getId();

        // Runs before the branch is chosen, for every id except the clock button, including ids no
        // branch handles.
        if (id_element != R.id.main_frag_btn_clock)
            mainActivity.showInterstitialAd();

        if (id_element == R.id.main_frag_btn_weekday) {
            // Rows are restored from "weekdayChecked_" and Save writes back under the same string,
            // so the two literals must stay equal.
            final RecyclerView listViewTime = createTimeList(context, "weekdayChecked_");
            timedDialog = dialogBuilder
                    .setCustomTitle(createTitleView(
                            context.getString(R.string.main_frag_btn_weekday_title),
                            ""))
                    .setView(listViewTime)
                    .setPositiveButton(context.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                        // Read when the listener is built, after createTimeList has set the
                        // adapter, so the cast to MultiSelectAdapter holds.
                        MultiSelectAdapter multiAdapter = (MultiSelectAdapter) listViewTime.getAdapter();
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int size = multiAdapter.getItemCount();
                            // One flag per adapter row, copied in row order, so the stored array
                            // length equals the number of time labels.
                            boolean[] timeResult = new boolean[size];

                            for (int j = 0; j < size; j++) {
                                timeResult[j] = multiAdapter.items.get(j).isChecked();
                            }
                            // If this weekday selection and the saved weekend schedule are both
                            // all false, the toast is shown and nothing is stored or refreshed.
                            if (isWeekdaySelectionEmpty(timeResult)) {
                                Toast.makeText(context, context.getString(R.string.time_array_boolean_toast),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The new flags are stored before alarmApp.refreshNextAlarm runs,
                                // so the refresh sees the updated weekday schedule.
                                settings.setBooleanArray("weekdayChecked_", timeResult);
                                alarmApp.refreshNextAlarm(context);
                                dialogInterface.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            // Sized after show(); then Save is hidden until the delayed task below restores it, so
            // nothing can be saved during the first three seconds.
            setDialogWidth(timedDialog);
            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            // Lays the layout_loading_img_skeleton placeholder over the list: one shimmering item,
            // angle 20, 1000 ms animation, driven by the list's own adapter. The loader is kept so
            // the delayed task can hide it.
            final SkeletonLoader skeletonLoader = SkeletonBuilder.bindRecyclerView(listViewTime)
                    .adapter(listViewTime.getAdapter())
                    .load(R.layout.layout_loading_img_skeleton)
                    .shimmer(true)
                    .count(1)
                    .angle(20)
                    .duration(1000)
                    .frozen(true)
                    .show();
            // Queued on the list view; after 3000 ms it hides the placeholder and, through
            // runOnUiThread, makes the dialog's Save button visible again.
            listViewTime.postDelayed(new Runnable() {
                public void run() {
                    skeletonLoader.hide();
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 3000);
        } else if (id_element == R.id.main_frag_btn_weekend) {
            // Same flow as the weekday branch, with prefix "weekendChecked_" and the check against
            // the saved weekday schedule.
            final RecyclerView listViewTime = createTimeList(context, "weekendChecked_");
            timedDialog = dialogBuilder
                    .setCustomTitle(createTitleView(
                            context.getString(R.string.main_frag_btn_weekend_title),
                            ""))
                    .setView(listViewTime)
                    .setPositiveButton(context.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                        MultiSelectAdapter multiAdapter = (MultiSelectAdapter) listViewTime.getAdapter();
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int size = multiAdapter.getItemCount();
                            boolean[] timeResult = new boolean[size];

                            for (int j = 0; j < size; j++) {
                                timeResult[j] = multiAdapter.items.get(j).isChecked();
                            }
                            // Example: saved weekday flags all false and every weekend row
                            // unchecked gives true, so the toast shows and neither the schedule
                            // nor the next alarm changes.
                            if (isWeekendSelectionEmpty(timeResult)) {
                                Toast.makeText(context, context.getString(R.string.time_array_boolean_toast),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                settings.setBooleanArray("weekendChecked_", timeResult);
                                alarmApp.refreshNextAlarm(context);
                                dialogInterface.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            setDialogWidth(timedDialog);
            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            final SkeletonLoader skeletonLoader = SkeletonBuilder.bindRecyclerView(listViewTime)
                    .adapter(listViewTime.getAdapter())
                    .load(R.layout.layout_loading_img_skeleton)
                    .shimmer(true)
                    .count(1)
                    .angle(20)
                    .duration(1000)
                    .frozen(true)
                    .show();
            listViewTime.postDelayed(new Runnable() {
                public void run() {
                    skeletonLoader.hide();
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 3000);
        } else if (id_element == R.id.main_frag_btn_volume) {
            // This dialog uses a fresh AlertDialog.Builder, not the shared one. The
            // VolumeSettingView constructor prepares the preview player first. createView then
            // inflates and fills the panel, and the cast requires the layout's root to be a
            // ScrollView.
            final VolumeSettingView volumeSettingView = new VolumeSettingView(context, R.layout.volume_view, settings, alarmApp);
            final ScrollView scrollableView = (ScrollView) volumeSettingView.createView();
            timedDialog = new AlertDialog.Builder(context)
                    .setCustomTitle(createTitleView(
                            context.getString(R.string.main_frag_btn_volume_title),
                            ""))
                    .setView(scrollableView)
                    .setPositiveButton(context.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Copies each control's state into preferences under fixed keys. These
                            // match the keys VolumeSettingView.createView reads when restoring the
                            // controls, so changing one side alone loses the saved value on the
                            // next open.
                            settings.setInt("VolumeSize", volumeSettingView.getVolumeProgress());
                            settings.setBoolean("isNormalRingerModeVibration", volumeSettingView.isNormalVibrationChecked());
                            settings.setBoolean("isNotNormalRingerMode", volumeSettingView.isNotNormalModeChecked());
                            settings.setBooleanArray("isNotNormalRingerModeChecked_", volumeSettingView.getNotNormalSelection());
                            settings.setBoolean("isHeadset", volumeSettingView.isHeadsetChecked());
                            settings.setBooleanArray("isHeadsetChecked_", volumeSettingView.getHeadsetSelection());
                            settings.setBoolean("isCallStateSilent", volumeSettingView.isCallStateSilent());
                            // Passes the panel's preview player to alarmApp.stopAlarmSound before
                            // closing, as the Cancel handler also does.
                            alarmApp.stopAlarmSound(volumeSettingView.player);
                            // Logs the value just stored by reading it back, with the default
                            // volume as fallback.
                            AppLog.log(tag, "volume setting: " + settings.getInt("VolumeSize", settings.getDefaultVolume()));
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // As on Save, stops any preview tone and releases its player.
                            alarmApp.stopAlarmSound(volumeSettingView.player);
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            setDialogWidth(timedDialog);
            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            // Bound to the scroll view itself rather than a RecyclerView, with only the layout and
            // a 1000 ms duration configured.
            final SkeletonLoader skeletonLoader = SkeletonBuilder.bindView(scrollableView)
                    .load(R.layout.layout_loading_img_skeleton)
                    .duration(1000)
                    .show();
            // new Handler() binds to the calling thread's Looper; this click handler runs on the
            // UI thread, so the task is queued there after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    skeletonLoader.hide();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 3000);
        } else if (id_element == R.id.main_frag_btn_media) {
            // Single-select rows for R.array.media_array, restored from and saved under
            // "mediaChecked_"; mainActivity is handed to the adapter as its parent activity.
            final RecyclerView listViewItems = createChecklistView(context,
                    "mediaChecked_",
                    R.array.media_array,
                    mainActivity);
            timedDialog = dialogBuilder
                    .setCustomTitle(createTitleView(
                            context.getString(R.string.main_frag_btn_media_title),
                            ""))
                    .setView(listViewItems)
                    .setPositiveButton(context.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                        // The adapter exposes its rows as items and a player field. Save and
                        // Cancel both pass that player to alarmApp.stopAlarmSound when the dialog
                        // closes.
                        SingleSelectAdapter singleAdapter = (SingleSelectAdapter) listViewItems.getAdapter();
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int size = singleAdapter.getItemCount();
                            boolean[] itemResult = new boolean[size];

                            for (int j = 0; j < size; j++) {
                                itemResult[j] = singleAdapter.items.get(j).isChecked();
                            }
                            // Unlike the schedule dialogs, there is no empty-selection check: an
                            // all-false array is stored as it is.
                            settings.setBooleanArray("mediaChecked_", itemResult);
                            alarmApp.stopAlarmSound(singleAdapter.player);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reads the adapter at click time instead of holding a field; it is
                            // the same instance createChecklistView set.
                            SingleSelectAdapter singleAdapter = (SingleSelectAdapter) listViewItems.getAdapter();
                            alarmApp.stopAlarmSound(singleAdapter.player);
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            setDialogWidth(timedDialog);
            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            final SkeletonLoader skeletonLoader = SkeletonBuilder.bindRecyclerView(listViewItems)
                    .adapter(listViewItems.getAdapter())
                    .load(R.layout.layout_loading_img_skeleton)
                    .shimmer(true)
                    .count(1)
                    .angle(20)
                    .duration(1000)
                    .frozen(true)
                    .show();
            listViewItems.postDelayed(new Runnable() {
                public void run() {
                    skeletonLoader.hide();
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 3000);
        } else if (id_element == R.id.main_frag_btn_notification) {
            // Same list construction with "notificationChecked_" and R.array.notification_array; a
            // subtitle string is also passed to createTitleView.
            final RecyclerView listViewItems = createChecklistView(context,
                    "notificationChecked_",
                    R.array.notification_array,
                    mainActivity);
            String dialogTitle = context.getString(R.string.main_frag_btn_notification_title);
            String dialogSubtitle = context.getString(R.string.main_frag_btn_notification_subtitle);
            timedDialog = dialogBuilder
                    .setCustomTitle(createTitleView(
                            dialogTitle,
                            dialogSubtitle))
                    .setView(listViewItems)
                    .setPositiveButton(context.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                        SingleSelectAdapter singleAdapter = (SingleSelectAdapter) listViewItems.getAdapter();
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int size = singleAdapter.getItemCount();
                            boolean[] itemResult = new boolean[size];

                            for (int j = 0; j < size; j++) {
                                itemResult[j] = singleAdapter.items.get(j).isChecked();
                            }
                            // Stores the flags without stopping any player or refreshing the next
                            // alarm.
                            settings.setBooleanArray("notificationChecked_", itemResult);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            setDialogWidth(timedDialog);
            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            final SkeletonLoader skeletonLoader = SkeletonBuilder.bindRecyclerView(listViewItems)
                    .adapter(listViewItems.getAdapter())
                    .load(R.layout.layout_loading_img_skeleton)
                    .shimmer(true)
                    .count(1)
                    .angle(20)
                    .duration(1000)
                    .frozen(true)
                    .show();
            listViewItems.postDelayed(new Runnable() {
                public void run() {
                    skeletonLoader.hide();
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            timedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 3000);
        } else if (id_element == R.id.main_frag_btn_clock) {
            // Starts TableClockActivity from mainActivity; this branch shows no dialog and skips
            // the ad call.
            Intent show_clock = new Intent(context, TableClockActivity.class);
            mainActivity.startActivity(show_clock);
        }
    }

}
