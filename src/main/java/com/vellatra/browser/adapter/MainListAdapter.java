/*
 * Binds MainUrl entries to tiles. LogoUtil.getLogo maps the name to a drawable; a name with no
 * drawable (result 0) gets a background colour from LogoUtil.getLogoColor, chosen by a key
 * character, and shows the name's first character as its text. Taps and long presses reach the
 * OnItemClickListener with the adapter position.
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
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.utils.LogoUtil;

import java.util.ArrayList;

/**
 * The desktop tiles, drawn like AddTwoAdapter: the site's logo, else a coloured tile with the
 * first character of its name. The list is the caller's own, so its changes show after a notify.
 */
public class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.MainListHolder> {

    private final Context mContext;
    private final ArrayList<MainUrl> list;
    private OnItemClickListener onItemClickListener;

    public MainListAdapter(Context context, ArrayList<MainUrl> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MainListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor rather than the parent's.
        return new MainListHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_web_logo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MainListHolder holder, int position) {
        String name = list.get(position).getText();
        int logo = LogoUtil.getLogo(name);
        if (logo == 0) {
            // An empty name (a page put on the desktop before its title came) gets a plain tile.
            String letter = name.isEmpty() ? "" : name.substring(0, 1);
            // If the first character falls in the pattern's Chinese range, the key comes from
            // LogoUtil.getAlphabet. Any other name gets a trailing space, so key.charAt(0) always
            // has a character: an empty name gives letter "", which does not match the pattern,
            // and key " ".
            String key = letter.matches("[\\u4e00-\\u9fa5]+") ? LogoUtil.getAlphabet(name) : name + " ";
            holder.ivIcon.setBackgroundResource(LogoUtil.getLogoColor(key.charAt(0)));
            holder.ivIcon.setText(letter);
        } else {
            holder.ivIcon.setBackgroundResource(logo);
            // The text is cleared because a recycled tile may still show the letter of a name that
            // had no logo.
            holder.ivIcon.setText("");
        }
        holder.tvText.setText(name);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
            }
            // Consuming the long press keeps a tap from following it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class MainListHolder extends RecyclerView.ViewHolder {

        TextView ivIcon;
        TextView tvText;

        MainListHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.tvSimple_logo);
            tvText = itemView.findViewById(R.id.tvSimple_text);
        }
    }
}
