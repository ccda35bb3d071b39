/*
 * Tests page 4 of MainActivity, which lists 24 hours each with a chosen sound file, and the
 * MediaSelectDialog opened from a row to pick a file from a fake media library. setUp gives every
 * MediaPlayer source a 400 ms length with no preparation delay, so previews prepare at once, then
 * shows the page. Helpers scroll a RecyclerView and idle the looper before reading a row, because
 * rows are bound later and rows never laid out have no view holder. Choices reach AlarmPreferences
 * only on Save; Cancel reads them back and returns the pager to page 0.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.FakeMediaStore;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;

@RunWith(RobolectricTestRunner.class)
public class MediaSettingsFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AlarmPreferences settings;
    private View page;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        controller = AppTestSupport.startMain();
        activity = controller.get();
        settings = AlarmPreferences.getInstance(activity);
        page = AppTestSupport.showPage(activity, 4);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling then idling binds the row; without it findViewHolderForAdapterPosition returns
        // null for a row never laid out and itemView throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private MediaSelectDialog openDialog(int hour) {
        row(page.findViewById(R.id.set_user_media_recycler_view), hour).findViewById(R.id.set_user_media_btn_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag "MediaSettingsFragment", so a null result means it was
        // not shown.
        return (MediaSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("MediaSettingsFragment");
    }

    /**
     * Joins each row's file name with one space and trims the last, giving for example "bells.mp3
     * alarm.mp3 Zoo.mp3".
     */
    private static String fileNames(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(rowText(list, i, R.id.set_user_media_dialog_tv_filename)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void aFileChosenFromTheLibraryIsSavedForItsHour() throws Exception {
        // Each array is a name, a path and a number; the first order lists them as 300, 200, 100,
        // so the larger number is the newer file. The returned uris follow install order, so
        // uris[1] belongs to Zoo.mp3.
        Uri[] uris = FakeMediaStore.install(
                new String[] { "bells.mp3", "/sdcard/Music/bells.mp3", "300" },
                new String[] { "Zoo.mp3", "/sdcard/Music/Zoo.mp3", "100" },
                new String[] { "alarm.mp3", "/sdcard/Music/alarm.mp3", "200" });
        RecyclerView hours = page.findViewById(R.id.set_user_media_recycler_view);
        // One row per hour, 0 to 23, whether or not any files exist.
        assertEquals(24, hours.getAdapter().getItemCount());

        MediaSelectDialog dialog = openDialog(5);
        View view = dialog.getView();
        RecyclerView files = view.findViewById(R.id.recycler_view);
        // newest first, then by name, then back to the order they were added in, newest first
        assertEquals("bells.mp3 alarm.mp3 Zoo.mp3", fileNames(files));
        view.findViewById(R.id.dialog_fragment_set_user_media_btn_order).performClick();
        // The name sort is case-sensitive: "Zoo" comes before "alarm" because upper-case letters
        // sort first.
        assertEquals("Zoo.mp3 alarm.mp3 bells.mp3", fileNames(files));
        // After the name sort the button reads "By time" and a toast names the order now in use.
        assertEquals("By time", ((Button) view.findViewById(R.id.dialog_fragment_set_user_media_btn_order)).getText().toString());
        assertEquals("Sorted by name.", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.dialog_fragment_set_user_media_btn_order).performClick();
        // A third press lists the files in reverse of install order: alarm, Zoo, bells.
        assertEquals("alarm.mp3 Zoo.mp3 bells.mp3", fileNames(files));

        // a tap previews the file and makes it the choice
        row(files, 1).findViewById(R.id.set_user_media_dialog_tv_filename).performClick();
        // Reads the dialog's private player field by reflection, so renaming that field breaks
        // this test.
        Field playerField = MediaSelectDialog.class.getDeclaredField("player");
        playerField.setAccessible(true);
        // Row 1 in the current order is Zoo.mp3, installed second, so the player's source must be
        // uris[1].
        assertEquals(uris[1], shadowOf((android.media.MediaPlayer) playerField.get(dialog)).getSourceUri());
        assertEquals("Zoo.mp3", ((TextView) view.findViewById(R.id.dialog_fragment_set_user_media_tv_name_selected)).getText().toString());

        view.findViewById(R.id.dialog_fragment_set_user_media_btn_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Select closes the dialog; afterwards no fragment holds the tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MediaSettingsFragment"));
        // The hour row shows only the file name, while Save stores the full path.
        assertEquals("Zoo.mp3", rowText(hours, 5, R.id.set_user_media_tv_filepath));

        ((CheckBox) page.findViewById(R.id.set_user_media_check_use)).setChecked(true);
        page.findViewById(R.id.set_user_media_btn_save).performClick();
        assertEquals("/sdcard/Music/Zoo.mp3", settings.getString("UserMediaChecked_5", null));
        // An hour with no file is saved as an empty string, not left absent, so the null default
        // is never returned.
        assertEquals("", settings.getString("UserMediaChecked_6", null));
        assertTrue(settings.getBoolean("UserMediaIsOn", false));
    }

    @Test
    public void cancelReloadsTheSavedFiles() {
        // Written straight to settings after the page loaded, so only a reload from settings can
        // put it on screen.
        settings.setString("UserMediaChecked_2", "/sdcard/Music/two.mp3");
        ((CheckBox) page.findViewById(R.id.set_user_media_check_use)).setChecked(true);
        page.findViewById(R.id.set_user_media_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("two.mp3", rowText(page.findViewById(R.id.set_user_media_recycler_view), 2, R.id.set_user_media_tv_filepath));
        // Cancel also sets the use box back to its stored value, false here since nothing stored
        // true.
        assertFalse(((CheckBox) page.findViewById(R.id.set_user_media_check_use)).isChecked());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void playAndStopWithNothingChosenSayNone() {
        // Installs an empty library, so no file can be chosen.
        FakeMediaStore.install();
        View view = openDialog(0).getView();
        view.findViewById(R.id.dialog_fragment_set_user_media_tv_name_selected).performClick();
        assertEquals("No file is chosen.", ShadowToast.getTextOfLatestToast());
        // Reset so the next check sees only the stop button's toast and not the first one again.
        ShadowToast.reset();
        view.findViewById(R.id.dialog_fragment_set_user_media_btn_stop_play).performClick();
        assertEquals("No file is chosen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultSaysWhatWasGranted() {
        // Results are matched to requests by position, in the order read, write, phone.
        String[] asked = { "read", "write", "phone" };
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, asked, new int[] { granted, denied, granted });
        // Read granted with write denied still gives only the call message, so file access needs
        // both read and write.
        assertEquals("Permissions set.\nThe alarm stays silent during calls.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(0, asked, new int[] { granted, granted, denied });
        // With read and write granted and phone denied, the message speaks only of sound files.
        assertEquals("Permissions set.\nSound files can be read and saved.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(0, asked, new int[] { denied, denied, denied });
        assertEquals("Permissions set.\nNo permission was granted.", ShadowToast.getTextOfLatestToast());
    }
}
