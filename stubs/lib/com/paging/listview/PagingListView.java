// Stand-in for PagingListView (com.paging.listview; not served on Maven Central): a ListView that
// asks its Pagingable for more rows once the user scrolls to the end, showing a loading footer
// while more rows are expected.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

public class PagingListView extends ListView {
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean isLoading;
    private boolean hasMoreItems;
    private boolean footerAdded;
    private Pagingable pagingableListener;
    private View loadingView;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        loadingView = new ProgressBar(getContext());
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLoading && hasMoreItems && pagingableListener != null && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /**
     * Shows the loading footer while more items are expected. Adding it re-sets the adapter the
     * footer wraps, so an adapter that is not wrapped in a HeaderViewListAdapter throws
     * ClassCastException.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        if (!hasMoreItems) {
            removeFooterView(loadingView);
            footerAdded = false;
        } else if (!footerAdded) {
            addFooterView(loadingView);
            footerAdded = true;
            ListAdapter adapter = getAdapter();
            if (adapter != null) {
                setAdapter(((HeaderViewListAdapter) adapter).getWrappedAdapter());
            }
        }
    }

    /** Ends a load: appends the new items when the adapter is a PagingBaseAdapter. */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        setHasMoreItems(hasMoreItems);
        isLoading = false;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (newItems != null && adapter instanceof PagingBaseAdapter) {
            ((PagingBaseAdapter<Object>) adapter).addMoreItems((List<Object>) newItems);
        }
    }
}
