/*
 * Edits 24 text memos, numbered 0 to 23 and stored under "UserMemoChecked_<i>", plus an on/off
 * flag, using the same pattern as the media slots. bindViews loads the texts into items for
 * MemoAdapter. Tapping a row opens MemoDialog with that row's current text, targeted at this
 * fragment with request code 0. onActivityResult puts the edited text back into items in memory.
 * Save writes every item, and Cancel or pull-to-refresh reloads from preferences, dropping unsaved
 * edits.
 */
package app.alarm.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import logging.AppUtils;
import model.MemoItem;

public class MemoSettingsFragment extends Fragment {
    private Context context;
    private AlarmPreferences prefs;
    private MainActivity activity;
    private ArrayList<MemoItem> items;
    private RecyclerView recyclerView;
    private TextView linkText;
    private CheckBox useCheckBox;
    private Button cancelButton;
    private Button saveButton;
    private ViewGroup container;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Used as the fragment tag when the memo dialog is shown.
     */
    private final String tag = this.getClass().getSimpleName();

    public MemoSettingsFragment() {
    }

    public static MemoSettingsFragment newInstance() {
        return new MemoSettingsFragment();
    }

    private void bindViews(View rootView) {
        // A fresh list on each bind, so unsaved edits are lost. An unset slot loads as an empty
        // memo.
        items = new ArrayList<>();
        items.clear();
        for (int i = 0; i < 24; i++) {
            String text = prefs.getString("UserMemoChecked_" + i, "");
            MemoItem item = new MemoItem(i, text);
            items.add(item);
        }

        // 어댑터 생성
        MemoAdapter adapter = new MemoAdapter(context, items);
        recyclerView = rootView.findViewById(R.id.set_user_memo_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Animates row changes with the default item animator.
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        linkText = rootView.findViewById(R.id.set_user_memo_tv_link);
        SpannableString spannableString
                = new SpannableString(context.getString(R.string.set_user_memo_tv_link));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        linkText.setText(spannableString);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this fixed package name to AppUtils.openAppPage.
                final String TTS_ENGINE_PACKAGE = "com.google.android.tts";
                AppUtils.openAppPage(context, TTS_ENGINE_PACKAGE);
            }
        });

        useCheckBox = rootView.findViewById(R.id.set_user_memo_check_use);
        // Memos default to off.
        boolean checked = prefs.getBoolean("UserMemoIsOn", false);
        useCheckBox.setChecked(checked);
        useCheckBox.jumpDrawablesToCurrentState();

        cancelButton = rootView.findViewById(R.id.set_user_memo_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindViews(rootView);
                activity.goToFirstTab();
            }
        });

        saveButton = rootView.findViewById(R.id.set_user_memo_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes every item in the list, which holds 24 after a bind.
                for (int i = 0; i < items.size(); i++) {
                    prefs.setString("UserMemoChecked_" + i, items.get(i).getMemo());
                }
                prefs.setBoolean("UserMemoIsOn", useCheckBox.isChecked());
                Toast.makeText(context, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setListener(new MemoAdapter.MemoActionListener() {
            @Override
            public void onItemAction(int actionId, int position) {
                // Passes the row's current text so the dialog opens with the existing memo.
                MemoDialog memoDialog = MemoDialog.newInstance(position, items.get(position).getMemo());
                memoDialog.setTargetFragment(MemoSettingsFragment.this, 0);
                memoDialog.show(activity.getSupportFragmentManager(), tag);
            }
        });

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // requireNonNull throws a NullPointerException at once if the result carries no
            // extras. A missing "position" falls back to slot 0.
            int position = Objects.requireNonNull(data.getExtras()).getInt("position", 0);
            String memoString = data.getExtras().getString("memoString");
            MemoItem item = new MemoItem(position, memoString);
            // Removing and then inserting at the same index replaces only that slot; for example,
            // position 3 with new text changes only items[3]. The change stays in memory until
            // Save.
            items.remove(position);
            items.add(position, item);
            Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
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
        this.container = container;
        // refreshLayout is set right after inflating, because bindViews stops its spinner at the
        // end.
        rootView = inflater.inflate(R.layout.fragment_set_user_memo, container, false);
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
    public void onResume() {
        super.onResume();
    }
}
