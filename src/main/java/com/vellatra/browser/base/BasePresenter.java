package com.vellatra.browser.base;

/**
 * Presenter side of a contract.
 */
public interface BasePresenter {
}
