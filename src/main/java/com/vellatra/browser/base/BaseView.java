package com.vellatra.browser.base;

/**
 * View side of a contract, bound to its presenter type.
 */
public interface BaseView<T> {
}
