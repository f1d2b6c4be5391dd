package com.vellatra.browser.listener;

/**
 * A page of MainActivity is told when the pager shrinks to the overview and grows back.
 */
public interface OnZoomListener {

    void narrow(boolean isZoom, int pageIndex);

    void enlarge(boolean isZoom, int pageIndex);
}
