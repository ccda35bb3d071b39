/*
 * Shows a settings screen with one on/off checkbox for the "UserShowDateIsOn" preference, a phone
 * brand label and an info text. setupViews reads the stored value into the checkbox and wires the
 * two buttons. It runs once from onCreateView, again on every pull-to-refresh and again on cancel,
 * so each run discards any checkbox change that was not saved. Save writes the checkbox to
 * AlarmPreferences and then calls the application's startUserShowDate. onAttach must run before
 * onCreate, because the preferences instance is built from the context stored there.
 */
package app.alarm.select;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import logging.AppUtils;

/**
 날짜 보여주기
 */
public class SetUserShowDateFragment extends Fragment {

    public static SetUserShowDateFragment newInstance() {
        return new SetUserShowDateFragment();
    }

    private Context context;
    private MainActivity activity;
    private OnTimeAlarm app;
    private AlarmPreferences settings;

    private View rootView;
    private TextView infoText;
    private TextView phoneBrandText;
    private CheckBox useCheckBox;
    private Button cancelButton, saveButton;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Rebuilds the screen from preferences. Running it again on the same root replaces the click
     * listeners rather than adding more, since a view holds a single click listener.
     */
    private void setupViews(final View root) {
        phoneBrandText = root.findViewById(R.id.set_user_show_date_tv_phone_brand);

        // If either AppUtils check is true, the first of the two brand strings is shown.
        final boolean isSamsung = AppUtils.isSamsungManufacturer() || AppUtils.isSamsungBrand();
        String phoneBrand = isSamsung ? getString(R.string.set_user_show_date_tv_phone_brand_samsung) : getString(R.string.set_user_show_date_tv_phone_brand_not_samsung);
        phoneBrandText.setText(phoneBrand);

        infoText = root.findViewById(R.id.set_user_show_date_tv_info);
        String info = context.getString(R.string.set_user_show_date_tv_info);
        infoText.setText(info);

        useCheckBox = root.findViewById(R.id.set_user_show_date_check_use);

        // The default is true, so with nothing saved yet the checkbox starts ticked.
        boolean useIsOn = settings.getBoolean("UserShowDateIsOn", true);
        useCheckBox.setChecked(useIsOn);
        // Skips the check animation so the loaded state appears at once.
        useCheckBox.jumpDrawablesToCurrentState();

        cancelButton = root.findViewById(R.id.set_user_show_date_btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the saved value into the checkbox, dropping any unsaved change, before
                // switching to the first tab.
                setupViews(root);

                activity.goToFirstTab();
            }
        });

        saveButton = root.findViewById(R.id.set_user_show_date_btn_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before startUserShowDate is called, and the toast is
                // shown after that call returns.
                settings.setBoolean("UserShowDateIsOn", useCheckBox.isChecked());
                app.startUserShowDate(context);

                Toast.makeText(context, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        // Stops the spinner started by a pull. refreshLayout must already be assigned here, which
        // is why onCreateView looks it up before its first setupViews call.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        activity = (MainActivity) getActivity();
        if (activity != null) {
            app = (OnTimeAlarm) activity.getApplication();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the context stored in onAttach, so this needs onAttach to have run first.
        settings = AlarmPreferences.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_set_user_show_date, container, false);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews(rootView);
            }
        });

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
