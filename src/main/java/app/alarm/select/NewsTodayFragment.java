/*
 * Shows the today's-news page as a fragment with no state of its own: newInstance makes a blank
 * instance and onCreateView only inflates its layout, leaving attachment to the container.
 */
package app.alarm.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kr.or.pridazo.ontimealarm.R;

/**
 * 오늘의 소식
 */
public class NewsTodayFragment extends Fragment {

    public static NewsTodayFragment newInstance() {
        return new NewsTodayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_today, container, false);
    }
}
