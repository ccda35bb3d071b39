/*
 * Edits the user vibration settings, which are kept in AlarmPreferences: whether it is on, the
 * pattern text and the repeat position. onAttach keeps the context and the hosting MainActivity,
 * and onCreate gets the preferences with that context. onCreateView inflates the page and calls
 * setupViews, which loads the stored values into the views and wires Cancel and Save. Save writes
 * the three keys. Cancel and a pull-to-refresh both reload from storage, which drops any edits.
 */
package app.alarm.select;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;

/**
 사용자 진동: 알람의 진동 패턴 (쉼표로 나눈 대기, 진동 시간 ms)과 반복 시작 위치
 */
public class UserVibrationFragment extends Fragment {

    public static UserVibrationFragment newInstance() {
        return new UserVibrationFragment();
    }

    /**
     * Set in onAttach. onCreate needs it before it can read settings, and Save uses it for its
     * toast.
     */
    private Context context;
    /**
     * The hosting screen, cast in onAttach. Cancel uses it to return to the first page, so this
     * fragment only works inside MainActivity.
     */
    private MainActivity activity;
    private AlarmPreferences settings;

    private View rootView;
    private CheckBox useCheckBox;
    private EditText patternEdit, repeatEdit;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Fills every view from stored settings, so each run drops unsaved edits.
     */
    private void setupViews(final View root) {
        useCheckBox = root.findViewById(R.id.set_user_vibration_check_use);
        useCheckBox.setChecked(settings.getBoolean("UserVibrationIsOn", false));
        // Skips the check animation so a reloaded box shows its stored state at once.
        useCheckBox.jumpDrawablesToCurrentState();

        patternEdit = root.findViewById(R.id.set_user_vibration_et_pattern);
        patternEdit.setText(settings.getString("UserVibrationPattern", "0,100,100,100,100,100,100"));

        repeatEdit = root.findViewById(R.id.set_user_vibration_et_repeat);
        // -1 is the default here and is also what parseRepeat gives for unreadable text, so the
        // field shows -1 when no repeat is stored.
        repeatEdit.setText(String.valueOf(settings.getInt("UserVibrationPatternRepeat", -1)));

        Button cancelButton = root.findViewById(R.id.set_user_vibration_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads before leaving, so unsaved edits are gone when the page is seen again.
                setupViews(root);
                activity.goToFirstTab();
            }
        });

        Button saveButton = root.findViewById(R.id.set_user_vibration_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setBoolean("UserVibrationIsOn", useCheckBox.isChecked());
                settings.setString("UserVibrationPattern", patternEdit.getText().toString());
                // A repeat field of " 3 " is stored as 3, while "" or "x" is stored as -1.
                settings.setInt("UserVibrationPatternRepeat", parseRepeat(repeatEdit.getText().toString()));

                Toast.makeText(context, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        // Also ends the spinner after a pull-to-refresh, which reaches here through onRefresh.
        refreshLayout.setRefreshing(false);
    }

    /**
     * An empty or unreadable repeat position means no repeat (-1).
     */
    private int parseRepeat(String text) {
        try {
            // trim lets surrounding spaces pass. A number beyond int range also throws
            // NumberFormatException and so gives -1.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is set by onAttach, which the framework calls before onCreate.
        settings = AlarmPreferences.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_user_vibration, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews(rootView);
            }
        });
        // First fill of the views. refreshLayout must already be found, because setupViews stops
        // its spinner.
        setupViews(rootView);
        return rootView;
    }
}
