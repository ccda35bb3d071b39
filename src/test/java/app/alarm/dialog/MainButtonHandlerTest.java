/*
 * Robolectric tests of the main page's buttons. Each test opens a dialog and waits out its loading
 * placeholder by advancing the main looper. It then changes rows or controls and checks what Save
 * wrote to AlarmPreferences, which services started and what the media player did. setUp starts
 * MainActivity and gives media sources fake durations; tearDown runs the activity down. The
 * helpers find the dialog's RecyclerView and lay it out so a row's views exist before they are
 * clicked.
 */
package app.alarm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.alarm.select.MultiSelectAdapter;
import app.alarm.select.SingleSelectAdapter;
import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import kr.or.pridazo.ontimealarm.TableClockActivity;

@RunWith(RobolectricTestRunner.class)
public class MainButtonHandlerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AlarmPreferences settings;

    @Before
    public void setUp() {
        // Every media source reports a 400 ms length with no preparation delay, so preview players
        // can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        controller = AppTestSupport.startMain();
        activity = controller.get();
        settings = AlarmPreferences.getInstance(activity);
        // Drains the services started during launch, so later checks see only those the test
        // causes.
        AppTestSupport.startedServices();
    }

    @After
    public void tearDown() {
        // Runs the activity through the rest of its lifecycle so each test starts fresh.
        controller.pause().stop().destroy();
    }

    /**
     * Taps a main-screen button and returns its dialog once the loading placeholder is gone.
     */
    private AlertDialog open(int buttonId) {
        // Page 0 holds the main buttons, and the pager keeps it created.
        AppTestSupport.page(activity, 0).getView().findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save stays hidden while the placeholder shows.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Advancing the looper clock by 3 s runs the delayed work that swaps in the real list and
        // reveals Save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        return dialog;
    }

    /**
     * Save's click reaches its listener through the dialog's handler.
     */
    private static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click reaches its listener through the dialog's handler, so the looper must run
        // before its effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search; the first RecyclerView found is taken as the dialog's list.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling brings a row below the first screen into the bound range.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 320 by 400 pixel layout makes the list bind its rows; without it
        // findViewHolderForAdapterPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void weekdayHoursAreSavedAfterThePlaceholderGoes() {
        AppTestSupport.page(activity, 0).getView().findViewById(R.id.main_frag_btn_weekday).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = list(dialog);
        // the placeholder stands in for the 24 rows until Save shows
        assertFalse(list.getAdapter() instanceof MultiSelectAdapter);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(list.getAdapter() instanceof MultiSelectAdapter);
        assertEquals(24, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // Clicking hour 3's box unticks it, since it starts ticked.
        row(list, 3).findViewById(R.id.item_value).performClick();
        save(dialog);

        assertFalse(settings.getIndexedBoolean("weekdayChecked_", 3, true));
        // Neighbouring hours keep their stored state.
        assertTrue(settings.getIndexedBoolean("weekdayChecked_", 4, false));
        // Saving starts ServiceOnTimeAlarm with the refresh action for the next alarm.
        assertTrue(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bothSchedulesEmptyIsRefused() {
        // All weekend hours are turned off first, so unticking every weekday hour leaves no alarm
        // hour at all.
        for (int i = 0; i < 24; i++) {
            settings.setBoolean("weekendChecked_" + i, false);
        }
        AlertDialog dialog = open(R.id.main_frag_btn_weekday);
        MultiSelectAdapter adapter = (MultiSelectAdapter) list(dialog).getAdapter();
        // Each of the 24 hours starts ticked, so one click on each clears them all.
        for (int i = 0; i < 24; i++) {
            CheckBox box = row(list(dialog), i).findViewById(R.id.item_value);
            box.performClick();
        }
        for (int i = 0; i < 24; i++) {
            assertFalse(adapter.items.get(i).isChecked());
        }
        save(dialog);

        // Save is refused with a toast, which keeps the stored hours and starts no service.
        assertEquals(activity.getString(R.string.time_array_boolean_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getIndexedBoolean("weekdayChecked_", 0, false));
        assertFalse(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));

        // with the weekday hours stored, an empty weekend is accepted
        save(open(R.id.main_frag_btn_weekend));
        assertFalse(settings.getIndexedBoolean("weekendChecked_", 0, true));
        assertTrue(AppTestSupport.startedServices().contains(".ServiceOnTimeAlarm ACTION_REFRESH_NEXT_ALARM_HOUR_2011"));
    }

    @Test
    public void volumeDialogSavesItsSevenSettings() {
        AlertDialog dialog = open(R.id.main_frag_btn_volume);
        View view = dialog.getWindow().getDecorView();
        ((SeekBar) view.findViewById(R.id.volume_set_sb)).setProgress(3);
        view.findViewById(R.id.volume_normal_ringermodevibration_cb).performClick();
        // Ticking this box reveals its radio group, which must be visible before its button is
        // clicked.
        view.findViewById(R.id.volume_notnormal_ringermode_cb).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.volume_notnormal_ringermode_radiogroup).getVisibility());
        view.findViewById(R.id.volume_notnormal_ringermode_radiobutton_1).performClick();
        view.findViewById(R.id.volume_headset_cb).performClick();
        view.findViewById(R.id.volume_headset_radiobutton_0).performClick();
        view.findViewById(R.id.volume_callstatesilent_cb).performClick();
        save(dialog);

        assertEquals(3, settings.getInt("VolumeSize", 0));
        assertTrue(settings.getBoolean("isNormalRingerModeVibration", false));
        assertTrue(settings.getBoolean("isNotNormalRingerMode", false));
        // getFirstCheckedIndex over two entries gives the position of the chosen radio button,
        // here 1.
        assertEquals(1, settings.getFirstCheckedIndex("isNotNormalRingerModeChecked_", 2));
        assertTrue(settings.getBoolean("isHeadset", false));
        assertTrue(settings.getIndexedBoolean("isHeadsetChecked_", 0, false));
        assertFalse(settings.getIndexedBoolean("isHeadsetChecked_", 1, true));
        // One click turned this box off, so it opened ticked.
        assertFalse(settings.getBoolean("isCallStateSilent", true));
    }

    @Test
    public void volumeDialogCancelEndsThePreviewTone() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player created; the last one created by the time open returns is the
        // preview player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AlertDialog dialog = open(R.id.main_frag_btn_volume);
        MediaPlayer preview = players.get(players.size() - 1);
        // a drag of the bar ends: the tone plays
        SeekBar bar = dialog.getWindow().getDecorView().findViewById(R.id.volume_set_sb);
        // Calls the end-of-drag callback directly, as a real release of the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // waitFor polls until the preview player reports that it is playing.
        assertTrue(AppTestSupport.waitFor(preview::isPlaying));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state a released player reaches, so Cancel released the preview.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    @Test
    public void voiceDialogKeepsOneChoicePreviewsAndSaves() throws IOException {
        AlertDialog dialog = open(R.id.main_frag_btn_media);
        RecyclerView list = list(dialog);
        SingleSelectAdapter adapter = (SingleSelectAdapter) list.getAdapter();
        // Clicking row 5 must uncheck every other row, leaving a single choice.
        row(list, 5).findViewById(R.id.item_value).performClick();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(i == 5, adapter.items.get(i).isChecked());
        }
        RadioButton radio = row(list, 5).findViewById(R.id.item_value);
        assertTrue(radio.isChecked());

        // tapping a name plays that voice's file for this hour
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        row(list, 1).findViewById(R.id.item_name).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(adapter.player).getState());
        // The name uses the current hour in 12-hour form: at 14:00 it is korean_male_2.mp3. Row 1
        // plays from the 1_korean_male folder.
        String file = "media/1_korean_male/korean_male_" + new SimpleDateFormat("h").format(new Date()) + ".mp3";
        try (AssetFileDescriptor asset = activity.getAssets().openFd(file)) {
            assertEquals(DataSource.toDataSource("asset@" + asset.getStartOffset()), shadowOf(adapter.player).getDataSource());
        }
        // Clears the transform so later tests see plain data sources.
        DataSource.reset();

        save(dialog);
        // The choice made before previewing is the one saved; tapping a name does not move it.
        assertEquals(5, settings.getFirstCheckedIndex("mediaChecked_", adapter.getItemCount()));
        assertFalse(settings.getIndexedBoolean("mediaChecked_", 2, true));
    }

    @Test
    public void notificationTimeDialogSavesTheChoice() {
        AlertDialog dialog = open(R.id.main_frag_btn_notification);
        row(list(dialog), 3).findViewById(R.id.item_value).performClick();
        save(dialog);
        // The fourth row's choice is stored as 60 in the notification setting.
        assertEquals(60, settings.getNotificationSound(activity));
    }

    @Test
    public void clockButtonOpensTheTableClock() {
        AppTestSupport.page(activity, 0).getView().findViewById(R.id.main_frag_btn_clock).performClick();
        // The clock button starts TableClockActivity instead of opening a dialog.
        assertEquals(TableClockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
