/*
 * Shows a checklist in which each MultiItem row has a name and a checkbox, and any number of rows
 * may be checked at once. A checkbox tap writes the new state into the items list, which is public
 * so the owner can read the selection afterwards. It then rebinds that row so its custom drawable
 * follows the state.
 */
package app.alarm.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.or.pridazo.ontimealarm.R;
import model.MultiItem;

public class MultiSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    public ArrayList<MultiItem> items;

    static class MultiRowHolder extends RecyclerView.ViewHolder {
        MultiRowHolder(View v) {
            super(v);
        }
    }

    public MultiSelectAdapter(Context context, ArrayList<MultiItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.multi_selection_row, parent, false);
        return new MultiRowHolder(v);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TextView tv_name = holder.itemView.findViewById(R.id.item_name);
        CheckBox chb_checked = holder.itemView.findViewById(R.id.item_value);
        View view_divider = holder.itemView.findViewById(R.id.divider);

        // The divider is hidden only below the last row, e.g. position 3 of 4 items; visibility is
        // set both ways since recycled rows keep the old value.
        final int lastPosition = getItemCount() - 1;
        if(position == lastPosition)
            view_divider.setVisibility(View.GONE);
        else
            view_divider.setVisibility(View.VISIBLE);

        MultiItem item = items.get(position);
        tv_name.setText(item.getName());
        chb_checked.setChecked(item.isChecked());

        // checkbox drawable
        applyCheckDrawable(chb_checked);

        chb_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                // By the time onClick runs the checkbox has already toggled itself, so its state
                // is the item's new value.
                items.get(position).setChecked(checked);

                // Rebinding reruns applyCheckDrawable, which otherwise would keep showing the old
                // drawable.
                notifyItemChanged(position);    // update current item
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Chooses the drawable from the button's current state, so it must run after setChecked.
     */
    private void applyCheckDrawable(CompoundButton buttonView) {
        Drawable drawable = buttonView.isChecked()?
            ContextCompat.getDrawable(this.context, R.drawable.checkbox_checked):
                ContextCompat.getDrawable(this.context, R.drawable.checkbox_unchecked);
        buttonView.setButtonDrawable(drawable);
    }
}
