/*
 * Shows a list of CollectModel rows, each with a check box whose state lives in a parallel list of
 * flags rather than in the views, so recycled rows show the right state. setList rebuilds the
 * flags, setChecks sets them all, and each row binding writes box changes back into them. Taps and
 * long presses go to the OnItemClickListener with the row's current adapter position.
 */
package com.vellatra.browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.CollectModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of bookmarks (isCollect) or history, each with its title, its url (after the visit date
 * for history) and a check box. getChecks gives one flag a row, in list order.
 */
public class CollectAdapter extends RecyclerView.Adapter<CollectAdapter.CollectHolder> {

    /**
     * Kept by reference. When its rows change, setList must run again so checks keeps one flag a
     * row and checks.get(position) stays in range.
     */
    private List<CollectModel> list;
    private final boolean isCollect;
    private final List<Boolean> checks = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public CollectAdapter(List<CollectModel> list, boolean isCollect) {
        this.isCollect = isCollect;
        setList(list);
    }

    /**
     * Takes the rows as they are now, every one unchecked.
     */
    public void setList(List<CollectModel> list) {
        this.list = list;
        checks.clear();
        for (int i = 0; i < list.size(); i++) {
            checks.add(false);
        }
    }

    /**
     * Sets every flag to checked. Boxes already on screen show this only once the adapter is
     * notified and rebinds them.
     */
    public void setChecks(boolean checked) {
        for (int i = 0; i < checks.size(); i++) {
            checks.set(i, checked);
        }
    }

    public List<Boolean> getChecks() {
        return checks;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public CollectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CollectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_collect_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CollectHolder holder, int position) {
        CollectModel model = list.get(position);
        holder.tvTitle.setText(model.getTitle());
        holder.tvUrl.setText(isCollect ? model.getUrl() : model.getDate() + "  " + model.getUrl());
        // The old listener is dropped first because a recycled holder still carries one bound to
        // its former row; setChecked would fire it and write this row's state into that row's
        // flag.
        holder.cbCheck.setOnCheckedChangeListener(null);
        holder.cbCheck.setChecked(checks.get(position));
        // The position is read when the box changes, not when the row was bound, so a row that has
        // moved since binding updates its own flag.
        holder.cbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> checks.set(holder.getAdapterPosition(), isChecked));
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
            }
            // Returning true consumes the long press, so no tap follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class CollectHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvUrl;
        CheckBox cbCheck;

        CollectHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvSimple_title);
            tvUrl = itemView.findViewById(R.id.tvSimple_url);
            cbCheck = itemView.findViewById(R.id.cbSimple_check);
        }
    }
}
