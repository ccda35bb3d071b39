/*
 * Shows the sponsorship page as a fragment with no state of its own: newInstance makes a blank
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
 * 후원 안내
 */
public class SponsorFragment extends Fragment {

    public static SponsorFragment newInstance() {
        return new SponsorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sponsor, container, false);
    }
}
