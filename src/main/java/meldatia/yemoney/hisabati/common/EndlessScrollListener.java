package meldatia.yemoney.hisabati.common;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled to its last rows, once for each growth of the item
 * count.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int loadedCount = 0;
    private int page = 0;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loadedCount makes each total fire only once. With 20 items and the end reached,
        // onLoadMore(1, 20) runs, and nothing more happens until the count passes 20. An empty
        // list never fires.
        if (totalItemCount > loadedCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadedCount = totalItemCount;
            page++;
            onLoadMore(page, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
