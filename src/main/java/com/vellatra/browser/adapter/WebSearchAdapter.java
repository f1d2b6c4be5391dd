/*
 * Shows search history strings and adds one footer row after the last entry that holds a clear
 * control. With an empty list there are no rows at all, so the footer never appears alone. getList
 * and setList read and replace the backing list without notifying the adapter.
 */
package com.vellatra.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;

import java.util.ArrayList;

public class WebSearchAdapter extends RecyclerView.Adapter<WebSearchAdapter.WebSearchHolder> {

    private ArrayList<String> list;
    private Context context;

    public WebSearchAdapter(ArrayList<String> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setList(ArrayList<String> list) {
        this.list = list;
    }

    public ArrayList<String> getList() {
        return list;
    }

    @NonNull
    @Override
    public WebSearchAdapter.WebSearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.simple_web_search_item, parent, false);
        return new WebSearchHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WebSearchAdapter.WebSearchHolder holder, int position) {
        // With an empty list the holder is left untouched.
        if (list.size() > 0) {
            // Position list.size() is the footer. Only there is tvClear visible, and tvTitle is
            // hidden on that row.
            if (position == list.size()) {
                holder.tvClear.setVisibility(View.VISIBLE);
                holder.tvTitle.setVisibility(View.GONE);
            } else {
                // Both visibilities are set again on entry rows so that a holder reused from the
                // footer shows its title.
                holder.tvClear.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(list.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 entries give 4 rows, with positions 0 to 2 as titles and position 3 as
        // the footer, while 0 entries give 0 rows rather than 1.
        return list.size() == 0 ? 0 : list.size() + 1;
    }

    class WebSearchHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvClear;

        WebSearchHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvSimple_title);
            tvClear = itemView.findViewById(R.id.tvSimple_clear);
        }
    }
}
