/*
 * Tests page 7 of MainActivity, where one box turns the date display on and off. Save writes the
 * box to AlarmPreferences, starts the date service and shows a toast; Cancel reads the stored
 * value back, returns the pager to page 0 and sets the brand text from the device maker again.
 * setUp empties the started-service record so the service check sees only the start caused by
 * Save.
 */
package app.alarm.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.AppTestSupport;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;

@RunWith(RobolectricTestRunner.class)
public class SetUserShowDateFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        controller = AppTestSupport.startMain();
        activity = controller.get();
        // The fragment's view is used without bringing the page to the front; the tests click
        // buttons or set the pager directly.
        page = AppTestSupport.page(activity, 7).getView();
        AppTestSupport.startedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void saveStoresTheBoxAndStartsTheDateService() {
        CheckBox use = page.findViewById(R.id.set_user_show_date_check_use);
        // The box starts checked, so unchecking it makes Save store false against a default of
        // true.
        assertTrue(use.isChecked());
        use.setChecked(false);
        page.findViewById(R.id.set_user_show_date_btn_save).performClick();

        assertFalse(AlarmPreferences.getInstance(activity).getBoolean("UserShowDateIsOn", true));
        assertTrue(AppTestSupport.startedServices().contains(".ServiceUserShowDate ACTION_START_SERVICE_2011"));
        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelReloadsAndGoesToTheFirstPageAndTheTextFollowsTheMaker() {
        TextView brand = page.findViewById(R.id.set_user_show_date_tv_phone_brand);
        assertEquals(activity.getString(R.string.set_user_show_date_tv_phone_brand_not_samsung), brand.getText().toString());
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(7);
        ((CheckBox) page.findViewById(R.id.set_user_show_date_check_use)).setChecked(false);
        // The maker is changed only after the page first set its text, so the brand text below
        // changes only if Cancel reads the maker again.
        ShadowBuild.setManufacturer("samsung");
        page.findViewById(R.id.set_user_show_date_btn_cancel).performClick();

        // Nothing was saved, so Cancel puts the box back to its stored, checked state.
        assertTrue(((CheckBox) page.findViewById(R.id.set_user_show_date_check_use)).isChecked());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(activity.getString(R.string.set_user_show_date_tv_phone_brand_samsung), brand.getText().toString());
    }
}
