/*
 * Displays the name of each FileNameItem in its own text row and forwards a tap on a name to an
 * optional listener, together with that row's position. The adapter keeps the caller's list
 * reference rather than a copy, so the caller owns the data and must use the RecyclerView notify
 * calls after changing it.
 */
package app.alarm.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.or.pridazo.ontimealarm.R;
import model.FileNameItem;

public class FileNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<FileNameItem> items;

    private FileNameClickListener listener;
    /**
     * Receives the tapped TextView and the position the row was bound with.
     */
    public interface FileNameClickListener {
        void onItemClick(View view, int position);
    }

    static class FileNameRowHolder extends RecyclerView.ViewHolder {
        FileNameRowHolder(View v) {
            super(v);
        }
    }

    public FileNameAdapter(Context context, ArrayList<FileNameItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.dialog_fragment_set_user_media_row, parent, false);
        return new FileNameRowHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        final TextView tv_filename = holder.itemView.findViewById(R.id.set_user_media_dialog_tv_filename);
        // Text and click handler are both set on every bind because row views are recycled for
        // other positions.
        tv_filename.setText(items.get(i).getName());
        tv_filename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setListener has been called.
                if (listener != null) {
                    listener.onItemClick(tv_filename, i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FileNameClickListener listener) {
        this.listener = listener;
    }
}
