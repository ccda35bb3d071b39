/*
 * Checks page 5, where a memo is written per hour in MemoDialog and kept in the list until Save
 * writes all 24 hours to AlarmPreferences. The test seeds hour 3, reloads with Cancel, edits the
 * memo in the dialog and confirms that settings change only on Save. There is no setUp: the test
 * creates the controller itself, and tearDown relies on it having done so.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;

@RunWith(RobolectricTestRunner.class)
public class MemoSettingsFragmentTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aMemoWrittenForAnHourIsSaved() {
        controller = AppTestSupport.startMain();
        MainActivity activity = controller.get();
        AlarmPreferences settings = AlarmPreferences.getInstance(activity);
        // Stored before any reload; Cancel below is what brings it into the list.
        settings.setString("UserMemoChecked_3", "Old memo");
        View page = AppTestSupport.showPage(activity, 5);
        // Cancel reads the stored memos again
        page.findViewById(R.id.set_user_memo_btn_cancel).performClick();
        // Page 5 is shown again after Cancel before its rows are looked up.
        AppTestSupport.showPage(activity, 5);

        RecyclerView list = page.findViewById(R.id.set_user_memo_recycler_view);
        assertEquals(24, list.getAdapter().getItemCount());
        // Row 3 is read without scrolling; it sits near the top, so its holder is already bound.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.set_user_memo_btn_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((MemoDialog) activity.getSupportFragmentManager().findFragmentByTag("MemoSettingsFragment")).getView();
        EditText memo = dialog.findViewById(R.id.dialog_fragment_set_user_memo_et_memo);
        // The dialog title is built from the hour: row 3 gives "3:00 memo".
        assertEquals("3:00 memo", ((TextView) dialog.findViewById(R.id.dialog_fragment_set_user_memo_tv_title)).getText().toString());
        assertEquals("Old memo", memo.getText().toString());
        dialog.findViewById(R.id.dialog_fragment_set_user_memo_btn_delete_content).performClick();
        assertEquals("", memo.getText().toString());
        memo.setText("Call mom.");
        dialog.findViewById(R.id.dialog_fragment_set_user_memo_btn_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call mom.", ((TextView) list.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.set_user_memo_tv_content)).getText().toString());
        // Writing in the dialog changes only the list row; the stored memo stays the old one until
        // Save.
        assertEquals("Old memo", settings.getString("UserMemoChecked_3", ""));

        ((CheckBox) page.findViewById(R.id.set_user_memo_check_use)).setChecked(true);
        page.findViewById(R.id.set_user_memo_btn_save).performClick();
        assertEquals("Call mom.", settings.getString("UserMemoChecked_3", ""));
        // Hours without a memo are saved as empty strings, not left absent.
        assertEquals("", settings.getString("UserMemoChecked_4", null));
        assertTrue(settings.getBoolean("UserMemoIsOn", false));
    }
}
