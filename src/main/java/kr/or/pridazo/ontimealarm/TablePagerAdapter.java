/*
 * Supplies the fragment for each main-screen page to a FragmentPagerAdapter. getCount returns the
 * page count fixed at construction, and getItem maps positions 1 to 8 to their fragments. Position
 * 0 and any position without a case fall back to MainFragment.
 */
package kr.or.pridazo.ontimealarm;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.alarm.select.BatteryAlertFragment;
import app.alarm.select.MainFragment;
import app.alarm.select.MediaSettingsFragment;
import app.alarm.select.MemoSettingsFragment;
import app.alarm.select.NewsTodayFragment;
import app.alarm.select.SetUserShowDateFragment;
import app.alarm.select.SponsorFragment;
import app.alarm.select.TableClockFragment;
import app.alarm.select.UserVibrationFragment;

/**
 * 메인 화면 페이지 어댑터
 */
public class TablePagerAdapter extends FragmentPagerAdapter {
    private int pageCount;

    /**
     * pageCount is not checked against the nine positions getItem handles.
     */
    TablePagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; FragmentPagerAdapter calls getItem only when no
        // fragment exists yet for that position. With pageCount above 9, positions 9 and up would
        // each show MainFragment.
        switch (position) {
            case 1:
                return SponsorFragment.newInstance();
            case 2:
                return TableClockFragment.newInstance();
            case 3:
                return NewsTodayFragment.newInstance();
            case 4:
                return MediaSettingsFragment.newInstance();
            case 5:
                return MemoSettingsFragment.newInstance();
            case 6:
                return UserVibrationFragment.newInstance();
            case 7:
                return SetUserShowDateFragment.newInstance();
            case 8:
                return BatteryAlertFragment.newInstance();
        }
        return MainFragment.newInstance();
    }
}
