package com.vellatra.browser.weight.banner;

/**
 * A tap on a banner page, with the position of its data in the list.
 */
public interface OnItemClickListener {

    void onItemClick(int position);
}
