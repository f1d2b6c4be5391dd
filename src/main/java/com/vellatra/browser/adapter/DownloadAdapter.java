/*
 * Lists DownloadModel rows: the title on top, and below it the date, two spaces and the saved
 * file's path. A tap calls onItemClick on the listener given to setOnItemClickListener, with the
 * row's adapter position; long presses are not handled.
 */
package com.vellatra.browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.DownloadModel;

import java.util.List;

/**
 * Finished downloads: name, date and where the file lies.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadHolder> {

    /**
     * Kept by reference, so rows the caller adds or removes show after it notifies the adapter.
     */
    private final List<DownloadModel> list;
    private OnItemClickListener onItemClickListener;

    public DownloadAdapter(List<DownloadModel> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public DownloadHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_download_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadHolder holder, int position) {
        DownloadModel model = list.get(position);
        holder.tvTitle.setText(model.getTitle());
        holder.tvUrl.setText(model.getDate() + "  " + model.getFileUrl());
        // The listener field is read at tap time, so a listener set after binding still gets taps.
        // The position is also read then, so it follows any moves since binding.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class DownloadHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvUrl;

        DownloadHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvSimple_title);
            tvUrl = itemView.findViewById(R.id.tvSimple_url);
        }
    }
}
