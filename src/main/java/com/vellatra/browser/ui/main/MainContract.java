/*
 * Pairs a View that reports completion or an error with a Presenter whose getData takes a URL and
 * a name.
 */
package com.vellatra.browser.ui.main;

import com.vellatra.browser.base.BasePresenter;
import com.vellatra.browser.base.BaseView;

public interface MainContract {
    interface View extends BaseView<Presenter> {

        void showComplete();

        void showError();
    }

    interface Presenter extends BasePresenter {
        void getData(String url, String name);
    }
}
