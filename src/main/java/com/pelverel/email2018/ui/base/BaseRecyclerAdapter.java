/*
 * Paged email list adapter built on a swipe-capable RecyclerView adapter. It adds one extra row
 * below the emails while more are loading or after a load failed. The loadingMore and loadFailed
 * flags decide both the row count and whether that row shows as loading or retry.
 * startLoadingMore, stopLoadingMore, onLoadFailed and reset move between these states. setItems
 * swaps lists with either a full refresh or a DiffUtil diff keyed on messageId, and subclasses
 * supply the layouts, view holders and binding for each row type.
 */
package com.pelverel.email2018.ui.base;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.email2018.data.model.Email;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T extends Email,
        BasicVH extends RecyclerView.ViewHolder,
        LoadingVH extends RecyclerView.ViewHolder,
        RetryVH extends RecyclerView.ViewHolder> extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and dispatched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_BASIC = 0;
    private final int TYPE_LOADING = 1;
    private final int TYPE_FOOTER = 2;
    private final int TYPE_RETRY = 3;
    private boolean loadingMore = false;
    private boolean loadFailed = false;
    private List<T> items;

    public BaseRecyclerAdapter(List<T> items) {
        super();

        this.items = items;
    }

    public void setItems(List<T> newItems) {
        // A full refresh is used when either side is empty, since there is nothing worth diffing.
        // The diff path then assigns items before dispatching updates, so the adapter counts agree
        // with the new list.
        if (items == null || items.isEmpty() || newItems.isEmpty()) {
            this.items = newItems;
            notifyDataSetChanged();
        } else {
            android.support.v7.util.DiffUtil.DiffResult diffResult = android.support.v7.util.DiffUtil.calculateDiff(new android.support.v7.util.DiffUtil.Callback() {

                @Override
                public int getOldListSize() {
                    // Both counts come from countItems with the current flags, so an extra row
                    // counts on both the old and the new side alike.
                    return countItems(items);
                }

                @Override
                public int getNewListSize() {
                    return countItems(newItems);
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Position equal to the list size is the extra loading or retry row. Two such
                    // rows match each other, and an extra row never matches an email.
                    if (oldItemPosition == items.size() && newItemPosition == newItems.size()) {
                        return true;
                    }

                    if (oldItemPosition == items.size() || newItemPosition == newItems.size()) {
                        return false;
                    }

                    T n = newItems.get(newItemPosition);
                    T o = items.get(oldItemPosition);

                    // Emails match by messageId, ignoring case.
                    return o.messageId.equalsIgnoreCase(n.messageId);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    if (oldItemPosition == items.size() && newItemPosition == newItems.size()) {
                        return true;
                    }

                    if (oldItemPosition == items.size() || newItemPosition == newItems.size()) {
                        return false;
                    }

                    T n = newItems.get(newItemPosition);
                    T o = items.get(oldItemPosition);

                    // Any change in subject, snippet, read or flag state, date or folder makes the
                    // row rebind.
                    return n.messageId.equalsIgnoreCase(o.messageId)
                            && n.subject.equalsIgnoreCase(o.subject)
                            && n.snippet.equalsIgnoreCase(o.snippet)
                            && n.isUnRead == o.isUnRead
                            && n.isFlagged == o.isFlagged
                            && n.dateLong == o.dateLong
                            && TextUtils.equals(n.folder, o.folder);
                }
            });

            // update data
            this.items = newItems;
            // dispatch the computed changes to this adapter
            diffResult.dispatchUpdatesTo(this);
        }
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int pos) {
        if (items == null) {
            // A missing list is an error. A position past the emails returns null, which marks the
            // extra row.
            throw new IllegalArgumentException("DataSet is null");
        }

        if (pos >= items.size()) {
            return null;
        }

        return items.get(pos);
    }

    public void startLoadingMore() {
        loadingMore = true;
        // Clears any earlier failure, so the extra row shows as loading rather than retry.
        loadFailed = false;
        notifyDataSetChanged();
    }

    public void stopLoadingMore() {
        loadingMore = false;
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // The last email is a footer only when the count is not a multiple of 15 and no load is
        // pending or failed. With 23 emails, 23 % 15 = 8, so position 22 is a footer. With 30
        // emails it is basic.
        if (items != null && items.size() % 15 != 0 && position == items.size() - 1 && !loadingMore && !loadFailed) {
            return TYPE_FOOTER;
        } else if (getItem(position) != null) {
            return TYPE_BASIC;
        } else if (loadFailed) {
            return TYPE_RETRY;
        } else {
            return TYPE_LOADING;
        }
    }

    @Override
    public int getItemCount() {
        return countItems(items);
    }

    private int countItems(List<T> data) {
        if (data == null || data.isEmpty()) {
            return 0;
        } else {
            // One extra row while loading more or after a failure. An empty list gets no extra
            // row, even when a flag is set.
            if (loadingMore || loadFailed) {
                return data.size() + 1;
            } else {
                return data.size();
            }
        }
    }

    public int getDataSize() {
        // Counts only the emails, never the extra row.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_BASIC) {
            return createBasicViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getBasicLayoutId(), parent, false));
        } else if (viewType == TYPE_FOOTER) {
            // The footer is a normal email row inflated with a different layout, so it uses the
            // basic holder.
            return createBasicViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getFooterLayoutId(), parent, false));
        } else if (viewType == TYPE_LOADING) {
            return createLoadingViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getLoadingLayoutId(), parent, false));
        } else if (viewType == TYPE_RETRY) {
            return createRetryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getRetryLayoutId(), parent, false));
        } else {
            throw new IllegalStateException("Invalid type, this type ot items " + viewType + " can't be handled");
        }
    }

    protected abstract int getBasicLayoutId();

    protected abstract int getFooterLayoutId();

    protected abstract int getRetryLayoutId();

    protected abstract int getLoadingLayoutId();

    public abstract BasicVH createBasicViewHolder(View view);

    public abstract RetryVH createRetryViewHolder(View view);

    public abstract LoadingVH createLoadingViewHolder(View view);

    public abstract void bindBasicViewHolder(BasicVH viewHolder, int pos);

    public abstract void bindRetryViewHolder(RetryVH viewHolder, int pos);

    public abstract void bindLoadingViewHolder(LoadingVH viewHolder, int pos);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_LOADING) {
            bindLoadingViewHolder((LoadingVH) holder, position);
        } else if (getItemViewType(position) == TYPE_BASIC) {
            bindBasicViewHolder((BasicVH) holder, position);
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            // The footer is bound like a basic row, to match the holder it was created with.
            bindBasicViewHolder((BasicVH) holder, position);
        } else if (getItemViewType(position) == TYPE_RETRY) {
            bindRetryViewHolder((RetryVH) holder, position);
        }
    }

    public int getPosition(T item) {
        // Found with equals. Returns -1 when the item is not in the list.
        return items.indexOf(item);
    }

    /**
     * Empties the list and drops the loading and retry rows.
     */
    public void reset() {
        // Flags are cleared before setItems, so the empty list takes the full-refresh path and the
        // count drops to 0.
        loadingMore = false;
        loadFailed = false;
        setItems(new ArrayList<>());
    }

    public void onLoadFailed() {
        // Ignored unless a load is pending. Otherwise the loading row turns into a retry row.
        if (loadingMore) {
            loadFailed = true;
            loadingMore = false;
            notifyDataSetChanged();
        }
    }
}
