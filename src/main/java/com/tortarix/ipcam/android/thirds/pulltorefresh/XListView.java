package com.tortarix.ipcam.android.thirds.pulltorefresh;

/**
 * Only its listener is used: onRefresh asks for the list again, onLoadMore for the next page.
 */
public class XListView {
    public interface LoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }
}
