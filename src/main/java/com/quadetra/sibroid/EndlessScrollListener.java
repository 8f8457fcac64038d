/*
 * Turns scroll callbacks into page requests. onScroll checks whether the last visible row is
 * within five rows of the end and, once per row count, calls the subclass's onLoadMore with the
 * next page number. The page and the row count it last asked at are kept per instance, so each
 * list needs its own listener.
 */
package com.quadetra.sibroid;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to near its end. It asks once for each row
 * count, so a page that adds no rows is not asked for again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private int page = 1;
    private int lastTotalItemCount = 0;

    /**
     * Loads the given page; totalItemsCount is the number of rows shown so far.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 25 rows, the first visible at 14 and 6 visible, 14 + 6 + 5 = 25 reaches
        // the end. Page 2 is asked for and 25 is stored, and no further request comes until the
        // row count grows past 25.
        if (totalItemCount > lastTotalItemCount && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            lastTotalItemCount = totalItemCount;
            page++;
            onLoadMore(page, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
