/*
 * Binds the first row of a two-dimensional string array as items that each have a logo and a
 * label. When LogoUtil has no logo resource for a name, the icon shows the name's first character
 * on a background color chosen from a letter. setList swaps the array without calling any notify
 * method.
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
import com.vellatra.browser.utils.LogoUtil;

public class AddTwoAdapter extends RecyclerView.Adapter<AddTwoAdapter.AddTwoHolder> {

    private String[][] list;
    private Context mContext;

    public AddTwoAdapter(Context context, String[][] list) {
        this.list = list;
        this.mContext = context;
    }

    @NonNull
    @Override
    public AddTwoAdapter.AddTwoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddTwoHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_web_logo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddTwoAdapter.AddTwoHolder holder, int position) {
        // Only list[0] is read here and in getItemCount, so any other rows of the array are
        // ignored.
        String item = list[0][position];
        int logo = LogoUtil.getLogo(item);
        // A resource id of 0 is treated as no logo.
        if (logo == 0) {
            // A name starting with a character in the CJK range is converted by
            // LogoUtil.getAlphabet, so the color comes from the converted first char, while the
            // displayed letter is still taken from the unconverted name; an empty name makes
            // substring throw.
            if (item.substring(0, 1).matches("[\\u4e00-\\u9fa5]+")) {
                item = LogoUtil.getAlphabet(item);
            }
            holder.ivIcon.setBackgroundResource(LogoUtil.getLogoColor(item.charAt(0)));
            holder.ivIcon.setText(list[0][position].substring(0, 1));
        } else {
            holder.ivIcon.setBackgroundResource(logo);
            holder.ivIcon.setText("");
        }
        holder.tvText.setText(list[0][position]);
    }

    public void setList(String[][] lists) {
        this.list = lists;
    }

    @Override
    public int getItemCount() {
        return list[0].length;
    }

    class AddTwoHolder extends RecyclerView.ViewHolder {

        TextView ivIcon;
        TextView tvText;

        AddTwoHolder(@NonNull View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.tvSimple_logo);
            tvText = itemView.findViewById(R.id.tvSimple_text);
        }
    }
}
