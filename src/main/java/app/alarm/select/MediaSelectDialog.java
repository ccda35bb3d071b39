/*
 * Shows a non-cancelable dialog that lists the device's external audio files, lets the user
 * preview one, and hands the chosen file path back to the fragment that opened it. newInstance
 * puts the alarm position into the arguments. onAttach captures the context and application,
 * onCreate builds the preview player and the query columns, and onCreateView wires the buttons and
 * fills the list. Item taps, the name label and the stop button all go through playMedia, while
 * the sort button reorders the same list the adapter displays. Select reports position and path
 * through the target fragment's onActivityResult.
 */
package app.alarm.select;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.MainActivity;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import logging.AppLog;
import model.FileNameItem;

public class MediaSelectDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Log tag, the runtime simple class name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Must equal the key that newInstance writes, or position falls back to 0.
     */
    private final String POSITION_KEY = "param1";

    private TextView titleView;
    private RecyclerView recyclerView;
    private Button stopPlayButton;
    private Button orderButton;
    private Button cancelButton;
    private Button selectButton;
    private TextView selectedNameView;

    /**
     * Set in onCreate, which runs after onAttach has stored context.
     */
    private ContentResolver resolver;
    private Cursor cursor;
    private String[] projection;
    private MainActivity activity;
    private Context context;

    /**
     * The adapter receives this same list object, so sorting it in place and notifying the adapter
     * reorders the screen, and tap positions index into its current order.
     */
    private ArrayList<FileNameItem> mediaItems;

    private OnTimeAlarm app;
    private int position;
    /**
     * Both stay empty until an item is tapped; every play, stop and select path tests selectedPath
     * for empty to choose between acting and showing the none toast.
     */
    private String selectedName = "";
    private String selectedPath = "";
    private String mediaId;
    /**
     * Created in onCreate, so it is null before that callback has run.
     */
    private MediaPlayer player = null;
    private AlarmPreferences audioHelper;

    /**
     * 0 : 최신 변경순상태 (내림차순)
     * 1 : 이름 순  (오름차순)
     * ---- 변경 아이콘 0 : name, 1 : time
     */
    private int sortMode = 0;

    public MediaSelectDialog() {

    }

    /**
     * Rebuilds mediaItems from the media store, attaches a vertical adapter over it, and installs
     * the tap handler that records the selection and starts a preview.
     */
    private void loadMediaList(View view) {
        mediaItems = new ArrayList<>();
        try {
            // Newest-modified first, which is the order sortMode 0 describes.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "DATE_MODIFIED DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Columns are looked up by the projection names, so the four values reach the
                    // item in projection order: id, display name, file path, modification date.
                    FileNameItem item = new FileNameItem(
                            cursor.getString(cursor.getColumnIndex(projection[0])),
                            cursor.getString(cursor.getColumnIndex(projection[1])),
                            cursor.getString(cursor.getColumnIndex(projection[2])),
                            cursor.getString(cursor.getColumnIndex(projection[3]))
                    );
                    mediaItems.add(item);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each value was already read out as a String, so the cursor can be closed before the
            // list is shown.
            if (cursor != null) {
                cursor.close();
            }
        }
        FileNameAdapter adapter = new FileNameAdapter(context, mediaItems);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new FileNameAdapter.FileNameClickListener() {
            @Override
            public void onItemClick(final View v, final int _pos) {
                // _pos indexes mediaItems as currently sorted, so after a reorder a tap still
                // resolves to the row the user sees.
                selectedPath = mediaItems.get(_pos).getPath();
                selectedName = mediaItems.get(_pos).getName();
                mediaId = mediaItems.get(_pos).getId();
                selectedNameView.setText(selectedName);

                if (!TextUtils.isEmpty(selectedPath)) {
                    playMedia(selectedPath, 1);
                } else {
                    Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_none),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the alarm position under "param1", the key onCreate reads back through POSITION_KEY.
     */
    public static MediaSelectDialog newInstance(int param) {
        MediaSelectDialog f = new MediaSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("param1", param);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Mode 1 loads filePath into the shared player, and mode 0 stops it if it is playing; any
     * other mode only logs the volumes.
     */
    private void playMedia(String filePath, int mode) {
        try {
            // Both volumes are only logged; neither value changes what is played.
            int volume_origin = app.getVolumeOrigin();
            int volume_current = audioHelper.getStreamVolume();
            AppLog.debug(tag, "volume_origin: " + String.valueOf(volume_origin));
            AppLog.debug(tag, "volume_current: " + String.valueOf(volume_current));

            if (mode == 1) {
                // Reset returns a playing player to the idle state, so a new data source can be
                // set while a previous preview is still sounding.
                if (player.isPlaying()) {
                    player.reset();
                }
                // The app turns the stored file path into the Uri handed to the player.
                Uri playUri = app.getAudioMediaUri(filePath);
                player.setDataSource(context, playUri);
                // Prepare is synchronous, so the player is already prepared when the listeners
                // below are attached.
                player.prepare();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                // Resetting on completion leaves the player idle, ready for the next preview's
                // data source.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.reset();
                    }
                });
            } else if (mode == 0) {
                // Stopping is done by reset and only when playing; an idle or finished player is
                // left alone.
                if (player.isPlaying()) {
                    player.reset();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failed preview leaves the player in its error state; reset lets the next one load.
            player.reset();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MainActivity) getActivity();
        this.app = (OnTimeAlarm) activity.getApplication();
    }

    @Override
    public void onClick(View v) {
        Intent intentData;

        switch (v.getId()) {
            // Tapping the selected-name label replays the current choice.
            case R.id.dialog_fragment_set_user_media_tv_name_selected:
                if (!TextUtils.isEmpty(selectedPath)) {
                    playMedia(selectedPath, 1);
                } else {
                    Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_none),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.dialog_fragment_set_user_media_btn_stop_play:
                if (!TextUtils.isEmpty(selectedPath)) {
                    playMedia(selectedPath, 0);
                } else {
                    Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_none),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.dialog_fragment_set_user_media_btn_order:
                Toast toast;
                // Toggles between the two orders: from 0 it sorts by name ascending and the button
                // then offers time order; from 1 it sorts by id descending, as numbers. The name
                // sort is case-sensitive, so "Zebra" comes before "apple".
                if (sortMode == 0) {
                    Collections.sort(mediaItems, new Comparator<FileNameItem>() {
                        @Override
                        public int compare(FileNameItem t0, FileNameItem t1) {
                            return t0.getName().compareTo(t1.getName());
                        }
                    });
                    sortMode = 1;
                    orderButton.setText(context.getString(R.string.dialog_fragment_set_user_media_btn_order_time));
                    toast = Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_order_name),
                            Toast.LENGTH_SHORT);

                } else {
                    Collections.sort(mediaItems, new Comparator<FileNameItem>() {
                        @Override
                        public int compare(FileNameItem t0, FileNameItem t1) {
                            return Long.valueOf(t1.getId()).compareTo(Long.valueOf(t0.getId()));
                        }
                    });
                    sortMode = 0;
                    orderButton.setText(context.getString(R.string.dialog_fragment_set_user_media_btn_order_name));
                    toast = Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_order_time),
                            Toast.LENGTH_SHORT);
                }
                toast.show();
                // The list the adapter shares was sorted in place, so a full refresh is enough.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                Objects.requireNonNull(adapter).notifyDataSetChanged();
                break;
            case R.id.dialog_fragment_set_user_media_btn_cancel:
                // Dismisses without sending a result; with setCancelable(false), this button and
                // select are the only ways to close the dialog.
                Objects.requireNonNull(getDialog()).dismiss();
                break;
            case R.id.dialog_fragment_set_user_media_btn_select:
                Toast okToast;
                // The path may be empty if nothing was tapped; the target still receives
                // RESULT_OK, and only the toast differs.
                intentData = new Intent();
                intentData.putExtra("position", position);
                intentData.putExtra("filePath", selectedPath);
                // Delivers the result by calling the target directly, with whatever target
                // fragment and request code the caller set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intentData);

                if (!TextUtils.isEmpty(selectedPath)) {
                    okToast = Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_ok), Toast.LENGTH_SHORT);
                } else {
                    okToast = Toast.makeText(context, context.getString(R.string.dialog_fragment_set_user_media_toast_cancel), Toast.LENGTH_SHORT);
                }
                okToast.show();
                Objects.requireNonNull(getDialog()).dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and back or outside touches do not close the dialog.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);

        audioHelper = AlarmPreferences.getInstance(context);
        // Each dialog gets its own player, routed to the audio stream that AlarmPreferences
        // applies, before any preview can run.
        player = new MediaPlayer();
        audioHelper.applyAudioStream(player);

        app.adjustVolumeForAlarm(context);

        resolver = context.getContentResolver();
        // loadMediaList reads columns by these indexes, so this order must match the item fields
        // it fills.
        projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_MODIFIED};

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, position keeps its default of 0.
            position = args.getInt(POSITION_KEY, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_set_user_media, container, false);
        titleView = rootView.findViewById(R.id.dialog_fragment_set_user_media_tv_title);
        // The position number prefixes the title, for example position 3 gives "3" followed by the
        // title string.
        String strTitle = position + context.getString(R.string.dialog_fragment_set_user_media_tv_title);
        titleView.setText(strTitle);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        selectedNameView = rootView.findViewById(R.id.dialog_fragment_set_user_media_tv_name_selected);
        stopPlayButton = rootView.findViewById(R.id.dialog_fragment_set_user_media_btn_stop_play);
        orderButton = rootView.findViewById(R.id.dialog_fragment_set_user_media_btn_order);
        cancelButton = rootView.findViewById(R.id.dialog_fragment_set_user_media_btn_cancel);
        selectButton = rootView.findViewById(R.id.dialog_fragment_set_user_media_btn_select);

        selectedNameView.setOnClickListener(this);
        stopPlayButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        // Must run after the views are found, because it uses recyclerView and the tap handler
        // writes to selectedNameView.
        loadMediaList(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hands the preview player to the app's stop routine when the view is torn down.
        app.stopAlarmSound(player);
        AppLog.info(tag, "Destroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized here, when the dialog already exists: full width, content height,
        // centered; requireNonNull throws if there is no dialog.
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }
}
