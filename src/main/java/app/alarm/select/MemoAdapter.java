/*
 * Lists one row per MemoItem with its hour label, its memo text and a write button. A tap on that
 * button hands the button's view id and the row position to the listener registered through
 * setListener. The adapter never edits the items, so new memo text only appears after the caller
 * updates the list and notifies the adapter.
 */
package app.alarm.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.or.pridazo.ontimealarm.R;
import model.MemoItem;

public class MemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<MemoItem> items;

    private MemoActionListener listener;
    public interface MemoActionListener {
        /**
         * vId is the id of the clicked view, here the write button.
         */
        void onItemAction(int vId, int position);
    }

    static class MemoRowHolder extends RecyclerView.ViewHolder {
        MemoRowHolder(View v) {
            super(v);
        }
    }

    MemoAdapter(Context context, ArrayList<MemoItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_set_user_memo_row, parent, false);
        return new MemoRowHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        TextView tv_no_label = holder.itemView.findViewById(R.id.set_user_memo_tv_no_label);
        TextView tv_content = holder.itemView.findViewById(R.id.set_user_memo_tv_content);
        Button btn_write = holder.itemView.findViewById(R.id.set_user_memo_btn_write);

        // Each bind rewrites both texts because recycled rows still hold the previous item's
        // values.
        tv_no_label.setText(items.get(position).getHour() + context.getString(R.string.clock));
        tv_content.setText(items.get(position).getMemo());

        btn_write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // v is the view this listener was attached to, so its id is always the write
                    // button's; with no listener the tap is dropped.
                    listener.onItemAction(v.getId(), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setListener(MemoActionListener listener) {
        this.listener = listener;
    }
}
