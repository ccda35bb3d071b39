/*
 * Shows a non-cancelable dialog for editing the memo of one alarm position and returns the edited
 * text to the fragment that opened it. newInstance puts the position and current memo into the
 * arguments, onCreate reads them back, and onCreateView fills the title and text field from them.
 * Save sends position and text to the target fragment's onActivityResult and then dismisses,
 * cancel dismisses with no result, and clear only empties the field.
 */
package app.alarm.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.R;
import logging.AppUtils;

public class MemoDialog extends DialogFragment implements View.OnClickListener {

    /**
     * POSITION_KEY and MEMO_KEY must equal the keys written in newInstance.
     */
    private final String POSITION_KEY = "param1";
    private final String MEMO_KEY = "param2";

    private TextView titleView;
    private EditText memoEditText;
    private Button clearButton, cancelButton, saveButton;

    private Context context;
    private MainActivity activity;

    /**
     * Defaults used when the dialog was created without arguments.
     */
    private int position = 0;
    private String memo = "";

    public MemoDialog() {

    }

    public static MemoDialog newInstance(int param, String memo) {
        MemoDialog f = new MemoDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("param1", param);
        bundle.putString("param2", memo);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_fragment_set_user_memo_btn_delete_content:
                // Clears only the field; nothing is sent until save is pressed.
                memoEditText.setText("");
                break;
            case R.id.dialog_fragment_set_user_memo_btn_cancel:
                Objects.requireNonNull(getDialog()).dismiss();
                break;
            case R.id.dialog_fragment_set_user_memo_btn_write:
                Intent intent = new Intent();
                // The whole field text is sent, empty included, under "position" and "memoString".
                intent.putExtra("position", position);
                intent.putExtra("memoString", memoEditText.getText().toString());
                // requireNonNull throws if the caller set no target fragment.
                Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                Objects.requireNonNull(getDialog()).dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);

        AlarmPreferences.getInstance(context);

        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(POSITION_KEY, 0);
            // The default also covers a null value, so newInstance(2, null) opens with an empty
            // field.
            memo = args.getString(MEMO_KEY, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_set_user_memo, container, false);
        titleView = rootView.findViewById(R.id.dialog_fragment_set_user_memo_tv_title);
        // The position number prefixes the title text.
        String strTitle = (position) + context.getString(R.string.dialog_fragment_set_user_memo_tv_title);
        titleView.setText(strTitle);

        memoEditText = rootView.findViewById(R.id.dialog_fragment_set_user_memo_et_memo);
        memoEditText.setText(memo);
        clearButton = rootView.findViewById(R.id.dialog_fragment_set_user_memo_btn_delete_content);
        cancelButton = rootView.findViewById(R.id.dialog_fragment_set_user_memo_btn_cancel);
        saveButton = rootView.findViewById(R.id.dialog_fragment_set_user_memo_btn_write);

        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The memo field may have raised the soft keyboard, so it is hidden when the view goes
        // away.
        AppUtils.hideKeyboard(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same sizing as the media dialog: full width, content height, centered once the dialog
        // window exists.
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }
}
