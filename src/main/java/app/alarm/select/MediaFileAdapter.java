/*
 * Lists one row per MediaItem with an hour label and the file name taken from its path. Tapping
 * the file name asks the system to open that file as audio. The select button only reports its
 * view id and the row position to a listener registered through setListener, and that listener
 * decides what to do with the item.
 */
package app.alarm.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import kr.or.pridazo.ontimealarm.R;
import model.MediaItem;

public class MediaFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<MediaItem> items;

    private MediaFileAdapter.MediaActionListener listener;
    /**
     * vId is the id of the view that was clicked, here the select button.
     */
    public interface MediaActionListener {
        void onItemAction(int vId, int position);
    }

    static class MediaRowHolder extends RecyclerView.ViewHolder {
         MediaRowHolder(View v) {
            super(v);
        }
    }

    MediaFileAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_set_user_media_row, parent, false);
        return new MediaFileAdapter.MediaRowHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        TextView tv_no_label = holder.itemView.findViewById(R.id.set_user_media_tv_time_label);
        TextView tv_filepath = holder.itemView.findViewById(R.id.set_user_media_tv_filepath);
        Button btn_select = holder.itemView.findViewById(R.id.set_user_media_btn_select);

        // The label is the item's hour followed by the localized clock suffix string.
        tv_no_label.setText(items.get(position).getHour() + context.getString(R.string.clock));

        // view file
        final String path = items.get(position).getFilePath();
        // Only the text after the last slash is shown, e.g. /a/b/song.mp3 shows song.mp3; a path
        // without slashes is shown whole.
        String [] pieces = path.split("/");
        final String name = pieces[pieces.length-1];
        tv_filepath.setText(name);
        tv_filepath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row with an empty path does nothing.
                if(!TextUtils.isEmpty(path)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(path);
                        Uri uriFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uriFile = FileProvider.getUriForFile(context, "kr.or.pridazo.ontimealarm.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {// 누가버전 이하는 이전 버전과 동일
                            uriFile = Uri.fromFile(file);
                        }
                        intent.setDataAndType(uriFile, "audio/*");
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing.
                if(listener != null) {
                    listener.onItemAction(btn_select.getId(), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setListener(MediaActionListener listener) {
        this.listener = listener;
    }
}
