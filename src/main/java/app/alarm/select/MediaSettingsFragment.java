/*
 * Lets the user assign a media file path to each of 24 slots, numbered 0 to 23 and stored under
 * "UserMediaChecked_<i>", plus an on/off flag. bindViews loads the paths into items, which
 * MediaFileAdapter shows as a vertical list. Tapping a row stops playback through the application
 * and opens MediaSelectDialog for that position, with this fragment as target and request code 0.
 * The chosen path comes back in onActivityResult and replaces that slot only in memory. Save
 * writes all 24 slots, while Cancel and pull-to-refresh reload them from preferences and so drop
 * unsaved choices.
 */
package app.alarm.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import logging.AppUtils;
import model.MediaItem;

public class MediaSettingsFragment extends Fragment {
    /**
     * Used as the fragment tag when the selection dialog is shown.
     */
    private final String TAG = this.getClass().getSimpleName();

    private Context context;
    private AlarmPreferences prefs;
    private MainActivity activity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt on every bind; onActivityResult edits it, and Save reads slots 0 to 23 from it.
     */
    private ArrayList<MediaItem> items;
    private RecyclerView recyclerView;
    private TextView linkText;
    private CheckBox useCheckBox;
    private Button cancelButton;
    private Button saveButton;
    private View rootView;

    public MediaSettingsFragment() {
    }

    public static MediaSettingsFragment newInstance() {
        return new MediaSettingsFragment();
    }

    private void bindViews(View rootView) {
        // A fresh list on each bind, so any earlier unsaved selection is discarded. An unset slot
        // loads as an empty path.
        items = new ArrayList<>();
        items.clear();
        for (int i = 0; i < 24; i++) {
            String filePath = prefs.getString("UserMediaChecked_" + i, "");
            MediaItem item = new MediaItem(i, filePath);
            items.add(item);
        }

        // 어댑터 생성
        MediaFileAdapter adapter = new MediaFileAdapter(context, items);
        recyclerView = rootView.findViewById(R.id.set_user_media_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Only the row position is used; actionId is ignored.
        adapter.setListener(new MediaFileAdapter.MediaActionListener() {
            @Override
            public void onItemAction(int actionId, int position) {
                ((OnTimeAlarm) activity.getApplication()).stopMediaPlayer(context);

                // The request code 0 given to setTargetFragment matches the requestCode == 0 check
                // in onActivityResult.
                MediaSelectDialog dialog = MediaSelectDialog.newInstance(position);
                dialog.setTargetFragment(MediaSettingsFragment.this, 0);
                dialog.show(activity.getSupportFragmentManager(), TAG);
            }
        });

        linkText = rootView.findViewById(R.id.set_user_media_tv_link);
        SpannableString spannableString = new SpannableString(context.getString(R.string.set_user_media_tv_link));
        // Underlines the whole text so it reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        linkText.setText(spannableString);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed package name to AppUtils.openAppPage.
                AppUtils.openAppPage(context, "kr.or.pridazo.recorder4me");
            }
        });

        useCheckBox = rootView.findViewById(R.id.set_user_media_check_use);
        // Media playback for slots defaults to off.
        boolean checked = prefs.getBoolean("UserMediaIsOn", false);
        useCheckBox.setChecked(checked);
        useCheckBox.jumpDrawablesToCurrentState();

        cancelButton = rootView.findViewById(R.id.set_user_media_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindViews(rootView);
                activity.goToFirstTab();
            }
        });

        saveButton = rootView.findViewById(R.id.set_user_media_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop bound is fixed at 24 to match the load loop, so items must still hold
                // 24 entries here.
                for (int i = 0; i < 24; i++) {
                    prefs.setString("UserMediaChecked_" + i, items.get(i).getFilePath());
                }
                prefs.setBoolean("UserMediaIsOn", useCheckBox.isChecked());
                Toast.makeText(context, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        refreshLayout.setRefreshing(false);
    }

    /**
     * Expects "position" and "filePath" extras. Removing and then inserting at the same index
     * keeps every other slot in place. For example, position 7 with a new path replaces only
     * items[7]. The change is held in memory until Save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // A missing "position" extra falls back to slot 0.
            int position = data.getExtras().getInt("position", 0);
            String filePath = data.getExtras().getString("filePath");
            MediaItem item = new MediaItem(position, filePath);
            items.remove(position);
            items.add(position, item);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AlarmPreferences.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_set_user_media, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                bindViews(rootView);
            }
        });
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringBuilder result = new StringBuilder();
        // Each grant is identified by its index in the requested permissions. Index 0 is counted
        // but adds no text; indexes 1 and 2 each add a line. For example, [granted, denied,
        // granted] gives a count of 2 and appends only the phone line. With nothing granted, the
        // "none" line is added instead.
        if (requestCode == 0 && grantResults.length > 0) {
            int permCount = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permCount++;
                    switch (i) {
                        case 0:
                            break;
                        case 1:
                            result.append("\n");
                            result.append(context.getString(R.string.permission_grant_save));
                            break;
                        case 2:
                            result.append("\n");
                            result.append(context.getString(R.string.permission_grant_phone));
                            break;
                    }
                }
            }
            if (permCount < 1) {
                result.append("\n");
                result.append(context.getString(R.string.permission_grant_none));
            }
            // The summary always starts with the completion message, followed by whatever lines
            // were collected.
            Toast.makeText(context,
                    context.getString(R.string.permission_set_completed) + result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
