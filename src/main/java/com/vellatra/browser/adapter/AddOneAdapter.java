/*
 * Shows a list of title strings in which one row, picked by index, is drawn as selected with a
 * blue title, a visible line image and a white background, while every other row gets dark text
 * and the layout background color. Callers move the selection with setIndex, which redraws all
 * rows.
 */
package com.vellatra.browser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;

public class AddOneAdapter extends RecyclerView.Adapter<AddOneAdapter.AddOneHolder> {

    private String[] list;
    private Context mContext;

    /**
     * Selected position; it starts at 0, so the first row is highlighted before any setIndex call,
     * and a value outside 0 to length-1 leaves no row highlighted.
     */
    private int index = 0;

    public AddOneAdapter(Context context, String[] list) {
        this.list = list;
        this.mContext = context;
    }

    @NonNull
    @Override
    public AddOneAdapter.AddOneHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_add_main_item, parent, false);
        return new AddOneHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddOneAdapter.AddOneHolder holder, int position) {
        // Both branches set the line, the text color and the background, because a recycled holder
        // keeps whatever look it had for the row it showed before.
        if (index == position) {
            holder.ivLine.setVisibility(View.VISIBLE);
            holder.tvTitle.setTextColor(Color.parseColor("#189eec"));
            holder.itemView.setBackgroundColor(Color.WHITE);
        } else {
            holder.ivLine.setVisibility(View.GONE);
            holder.tvTitle.setTextColor(Color.parseColor("#333333"));
            holder.itemView.setBackgroundResource(R.color.layout_background);
        }
        holder.tvTitle.setText(list[position]);
    }

    public void setIndex(int index) {
        this.index = index;
        // A full rebind repaints both the old and the new selected rows, since only the index is
        // stored and not the previous position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    class AddOneHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivLine;

        AddOneHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvSimple_title);
            ivLine = itemView.findViewById(R.id.ivSimple_line);
        }
    }
}
