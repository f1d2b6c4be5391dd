/*
 * Shows a list of WebTum pages as cards, each with its snapshot bitmap and header title. The
 * holder also offers onAnimation, which a caller can run on a bound holder to shrink its card. The
 * adapter keeps the list reference it was given and reads it on every bind and count, so changes a
 * caller makes to that list appear after the caller notifies the adapter.
 */
package com.vellatra.browser.adapter;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.R;
import com.vellatra.browser.model.WebTum;

import java.util.ArrayList;

public class WebPagerAdapter extends RecyclerView.Adapter<WebPagerAdapter.WebPagerHolder> {

    private Context mContext;
    /**
     * The same ArrayList object passed to the constructor; size() here sets the row count.
     */
    private ArrayList<WebTum> list;

    public WebPagerAdapter(Context context, ArrayList<WebTum> list) {
        this.mContext = context;
        this.list = list;
    }

    @NonNull
    @Override
    public WebPagerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.simple_web_pager_item, parent, false);
        return new WebPagerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WebPagerHolder holder, int position) {
        WebTum tum = list.get(position);
        holder.ivPager.setImageBitmap(tum.getImage());
        holder.tvTitle.setText(tum.getHeaderTitle());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class WebPagerHolder extends RecyclerView.ViewHolder {

        ImageView ivPager;
        TextView tvTitle;

        WebPagerHolder(@NonNull View itemView) {
            super(itemView);
            ivPager = itemView.findViewById(R.id.ivSimple_icon);
            tvTitle = itemView.findViewById(R.id.tvSimple_title);
        }

        /**
         * Scales the whole card on both axes at once from 1 to 0.6 over 600 ms. The animator is
         * not reversed and onBindViewHolder never resets scale, so a view reused after this call
         * keeps the 0.6 scale.
         */
        public void onAnimation() {
            PropertyValuesHolder scaleX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.6f);
            PropertyValuesHolder scaleY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.6f);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(itemView, scaleX1, scaleY1);
            animator.setDuration(600);
            animator.start();
        }
    }
}
