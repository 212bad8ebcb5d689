// Stand-in for PagingListView (com.paging.listview; not served on Maven Central): the adapter base
// whose items onFinishLoading appends to.
package com.paging.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {
    protected List<T> items;

    public PagingBaseAdapter() {
        this(new ArrayList<T>());
    }

    public PagingBaseAdapter(List<T> items) {
        this.items = items;
    }

    public void addMoreItems(List<T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }
}
