/*
 * Shows a single-choice list of CheckItem rows with radio buttons and writes the choice into the
 * public items list. Choosing a row unchecks every other row, then rebinds the affected rows so
 * their drawables follow. When the mode is "mediaChecked_", the constructor also prepares a
 * MediaPlayer, an AudioManager and the numerically sorted names of the folders under the media
 * assets. In that mode a tap on a row's name plays a clip picked from the row position and the
 * current hour. In other modes those members stay null and names are not tappable.
 */
package app.alarm.select;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kr.or.pridazo.ontimealarm.AlarmPreferences;
import kr.or.pridazo.ontimealarm.OnTimeAlarm;
import kr.or.pridazo.ontimealarm.R;
import logging.AppLog;
import model.CheckItem;

public class SingleSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag = SingleSelectAdapter.class.getSimpleName();
    private Context context;
    private OnTimeAlarm app;
    private AlarmPreferences settings;
    private AudioManager audioManager;
    public MediaPlayer player;
    private AssetManager assets;
    private String[] mediaNames;
    public ArrayList<CheckItem> items;
    /**
     * Only the value "mediaChecked_" enables the media members and name taps.
     */
    private String mode;

    static class SingleRowHolder extends RecyclerView.ViewHolder {
        SingleRowHolder(View v) {
            super(v);
        }
    }

    public SingleSelectAdapter(Context context, ArrayList<CheckItem> items
            , String mode, Activity activity) {
        this.context = context;
        this.app = (OnTimeAlarm) activity.getApplication();
        this.settings = AlarmPreferences.getInstance(this.context);
        this.items = items;
        this.mode = mode;

        // onBindViewHolder checks the same string before using the media members, since they are
        // null in other modes.
        if(mode.equals("mediaChecked_")) {
            assets = this.context.getAssets();
            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

            player = new MediaPlayer();
            settings.applyAudioStream(player);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resetting on completion returns the player to idle, where setDataSource is
                    // allowed for the next clip.
                    mp.reset();
                }
            });

            loadMediaNames();

            // Exception handling
            if (app.isVolumeAdjusted()) {
                app.stopMediaPlayer(this.context);
                Toast.makeText(this.context, this.context.getString(R.string.toast_stop_play_to_settings), Toast.LENGTH_SHORT).show();
            }

            AppLog.log(tag, "volume origin: " + app.getVolumeOrigin());
        }
    }

    // [미디어] 시간 참조
    private String getCurrentHour() {
        // Formats the hour on a 12-hour clock without padding, 1 to 12, in the default time zone;
        // e.g. 13:05 gives "1", which names the hourly clip.
        long unixtime = System.currentTimeMillis();
        Date date = new Date(unixtime);
        return new SimpleDateFormat("h").format(date);
    }

    // [미디어] 이름 참조
    private void loadMediaNames() {
        try {
            // load local names
            String[] names = assets.list("media");
            // Orders folder names numerically by the integer before the first underscore, so 10_x
            // follows 2_x instead of 1_x; a name without such an integer makes the comparator
            // throw AssertionError.
            Arrays.sort(names, new Comparator<String>(){
                @Override
                public int compare(String s1, String s2) {
                    try {
                        String[] p1 = s1.split("_", 2);
                        String[] p2 = s2.split("_",2);
                        int first = Integer.parseInt(p1[0]);
                        int second = Integer.parseInt(p2[0]);
                        return first - second;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            });
            // mediaNames keeps the part after the first underscore in sorted order, e.g. 2_x at
            // index 2 becomes x; index i is later matched with row position i.
            mediaNames = new String[names.length];
            for(int i=0; i<names.length; i++) {
                String [] apart = names[i].split("_", 2);
                mediaNames[i] = apart[1];
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // [미디어] 재생
    private void playAsset(String filenames) {
        try {
            // setDataSource is only valid on an idle player, so a clip still playing is reset
            // first.
            if (player.isPlaying()) {
                player.reset();
            }

            AppLog.log(tag, "volume current: " + settings.getStreamVolume());
            AppLog.log(tag, "volume origin: " + app.getVolumeOrigin());

            // Assets are read from inside the APK, so the start offset and length are required.
            // The descriptor is closed as soon as setDataSource returns, or fails.
            try (AssetFileDescriptor afd = context.getAssets().openFd(filenames)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            // prepare loads the clip synchronously; on any failure the player is reset so the next
            // tap again starts from idle.
            player.prepare();
            player.start();
        } catch(Exception e) { e.printStackTrace(); player.reset(); }
    }

    /**
     * Picks the drawable from the current checked state, so it is called after setChecked on every
     * bind.
     */
    private void applyRadioDrawable(CompoundButton buttonView) {
        Drawable drawable = buttonView.isChecked()?
            ContextCompat.getDrawable(this.context, R.drawable.radiobutton_checked):
                ContextCompat.getDrawable(this.context, R.drawable.radiobutton_unchecked);
        buttonView.setButtonDrawable(drawable);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.single_selection_row, parent, false);
        return new SingleRowHolder(v);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TextView tv_name = holder.itemView.findViewById(R.id.item_name);
        final RadioButton rb_checked = holder.itemView.findViewById(R.id.item_value);
        View view_divider = holder.itemView.findViewById(R.id.divider);

        final CheckItem item = items.get(position);

        // The divider is hidden only below the last row and is set both ways because recycled rows
        // keep their old visibility.
        final int lastPosition = getItemCount() - 1;
        if(position == lastPosition)
            view_divider.setVisibility(View.GONE);
        else
            view_divider.setVisibility(View.VISIBLE);

        tv_name.setText(item.getName());

        if(mode.equals("mediaChecked_")) {
            tv_name.setBackgroundResource(R.drawable.background);
            tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no music is active, the stream volume is set to the saved VolumeSize
                    // value, falling back to the current volume; otherwise the current volume is
                    // written back unchanged.
                    if (!audioManager.isMusicActive()) {
                        settings.setStreamVolume(settings.getInt("VolumeSize", settings.getStreamVolume()));
                    } else {
                        settings.setStreamVolume(settings.getStreamVolume());
                    }

                    // The row position serves both as folder prefix and as index into mediaNames.
                    // Rows 0 to 5 play an hourly clip and later rows play one fixed clip, e.g.
                    // position 2 named x at 7 o'clock plays media/2_x/x_7.mp3, and position 8
                    // named y plays media/8_y/y.mp3.
                    final String currentHour = getCurrentHour();

                    // Exception handling
                    String filenames = position < 6?
                            "media/" + position + "_" + mediaNames[position] + "/" + mediaNames[position] + "_" + currentHour + ".mp3":
                                "media/" + position + "_" + mediaNames[position] + "/" + mediaNames[position] + ".mp3";
                    playAsset(filenames);
                }
            });
        }

        rb_checked.setChecked(item.isChecked());

        // radiobutton drawable
        applyRadioDrawable(rb_checked);

        rb_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                // A radio button cannot be unchecked by tapping it, so only the checked case needs
                // work.
                if (checked) {
                    // 1. find already checked and update
                    // 2. change current checked and update
                    for (int i = 0; i < items.size(); i++) {
                        // Every other checked row is cleared and rebound, so afterwards only this
                        // row is checked even if several were checked before.
                        if (i != position) {
                            CheckItem _item = items.get(i);
                            // find the checked item
                            if (_item.isChecked()) {
                                _item.setChecked(false);
                                notifyItemChanged(i);    // update checked item
                            }
                        }
                    }
                    items.get(position).setChecked(checked);
                    // Rebinding this row reapplies the checked drawable.
                    notifyItemChanged(position);    // update current item
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
