/*
 * Shows strings as single-line text rows, graying those that begin with "[" and showing only the
 * part before the first 'h'.
 */
package com.vellatra.browser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;

public class WebNavigationAdapter extends RecyclerView.Adapter<WebNavigationAdapter.WebNavigationHolder> {

    private String[] list;
    private Context mContext;

    public WebNavigationAdapter(String[] list, Context context) {
        this.list = list;
        mContext = context;
    }

    @NonNull
    @Override
    public WebNavigationAdapter.WebNavigationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_text_item, parent, false);
        return new WebNavigationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WebNavigationAdapter.WebNavigationHolder holder, int position) {
        String url = list[position];
        // An empty entry throws here, so each entry needs at least one character.
        if (url.substring(0, 1).equals("[")){
            holder.textView.setTextColor(Color.parseColor("#888888"));
        }else {
            holder.textView.setTextColor(Color.parseColor("#333333"));
        }
        int i = url.indexOf('h');
        if (i > 0) {
            holder.textView.setText(url.substring(0, i));
        } else {
            holder.textView.setText(url);
        }
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    class WebNavigationHolder extends RecyclerView.ViewHolder {

        TextView textView;

        WebNavigationHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvSimple_title);
        }
    }
}
