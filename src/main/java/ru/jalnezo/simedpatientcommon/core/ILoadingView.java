/*
 * A pair of calls that loading code makes before and after its work.
 */
package ru.jalnezo.simedpatientcommon.core;

/**
 * A view that shows a progress indicator while its data loads.
 */
public interface ILoadingView {
    void showLoading();

    void hideLoading();
}
