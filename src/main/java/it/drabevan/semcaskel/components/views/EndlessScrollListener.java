package it.drabevan.semcaskel.components.views;

import android.widget.AbsListView;

/**
 * Requests the next page only when scrolling goes idle near the end of the list. A callback must
 * report completion before another request is made.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // The minimum number of items to have below your current scroll position
    // before loading more.
    private final static int VISIBLE_THRESHOLD_DEFAULT = 5;
    protected int visibleThreshold = VISIBLE_THRESHOLD_DEFAULT;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    private boolean loading = false;

    private boolean stop = false;
    // Sets the starting page index
    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.currentPage = startPage;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener() {
        this(VISIBLE_THRESHOLD_DEFAULT);
    }

    public EndlessScrollListener(int visibleThreshold) {
        this(visibleThreshold,0);
    }

    /**
     * Left empty: loading is decided only in onScrollStateChanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once scrolling stops, if nothing is loading and the visibleThreshold
        // has been breached, onLoadMore fetches the next page.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && !loading && !stop
                && view.getLastVisiblePosition() >= view.getCount() - 1 - visibleThreshold) {
            // Example: 30 items and threshold 5 trigger once the last visible position is 24 or
            // more.
            currentPage++;
            // Blocks further requests until notifyFinishedLoading. notifyEndElements stops paging
            // for good.
            loading = true;
            // totalItemsCount is always passed as 0.
            onLoadMore(currentPage, 0, cb );
        }
    }

    private FinishedLoadingCallback cb = new FinishedLoadingCallback() {
        @Override
        public void notifyFinishedLoading() {
            loading = false;
        }
        @Override
        public void notifyEndElements()  {
            loading = false;
            stop = true;
        }
    };

    public abstract void onLoadMore(int page, int totalItemsCount,
                                    FinishedLoadingCallback callback);

    public interface FinishedLoadingCallback {
        abstract void notifyFinishedLoading();
        abstract void notifyEndElements();
    }
}
