/*
 * Flattens sections into the single position range a RecyclerView expects: each section
 * contributes a header, its items and, when hasFooter says so, a footer. Four parallel arrays map
 * every adapter position to its section, its index inside the section, and whether it is a header
 * or footer. The arrays are rebuilt on attach, on every change notification through the observer
 * the adapter registers on itself, and lazily while still null. View types -1 and -2 route
 * creation and binding to header and footer holders; any other type goes to the item holder.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Indexed by adapter position; all four arrays have length itemCount and are refilled
     * together.
     */
    private int[] sectionIndexes = null;
    private int[] itemIndexes = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    /**
     * Stays 0 until the first rebuild, so getItemCount reports nothing before attach or a
     * notification.
     */
    private int itemCount = 0;

    public SectionedRecyclerViewAdapter() {
        super();
        // The adapter observes its own notifications, so any notify call rebuilds the index from
        // the subclass's current counts.
        this.registerAdapterDataObserver(new DataObserver());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rebuildIndex();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * The order is required: the count sizes the arrays before fillIndex writes them, so a
     * subclass's counts must not change between the two calls.
     */
    private void rebuildIndex() {
        itemCount = countItems();
        allocateIndex(itemCount);
        fillIndex();
    }

    private int countItems() {
        int count = 0;

        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            int sectionItemCount = getSectionItemCount(section);
            count += sectionItemCount + 1; // additional item for header, sectionItemCount could be 0, then only count the section header

            if (hasFooter(section)) {
                count++; // an additional item for the footer per section
            }
        }
        return count;
    }

    /**
     * Example with two sections of 2 and 0 items, both with footers: 0 is header s0, 1 and 2 are
     * items s0, 3 is footer s0, 4 is header s1 and 5 is footer s1. That gives six positions,
     * matching countItems.
     */
    private void fillIndex() {
        int globalIndex = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            // Header
            setIndex(globalIndex, true, false, section, 0);
            globalIndex++;

            // Section Items
            for (int localIndex = 0; localIndex < getSectionItemCount(section); localIndex++) {
                setIndex(globalIndex, false, false, section, localIndex);
                globalIndex++;
            }

            // Footer
            if (hasFooter(section)) {
                setIndex(globalIndex, false, true, section, 0);
                globalIndex++;
            }
        }
    }

    private void allocateIndex(int size) {
        sectionIndexes = new int[size];
        itemIndexes = new int[size];

        headerFlags = new boolean[size];
        footerFlags = new boolean[size];
    }

    private void setIndex(int globalIndex, boolean isHeader, boolean isFooter, int section, int localIndex) {
        headerFlags[globalIndex] = isHeader;
        footerFlags[globalIndex] = isFooter;
        sectionIndexes[globalIndex] = section;
        itemIndexes[globalIndex] = localIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (isHeaderViewType(viewType)) ? createHeaderViewHolder(parent, viewType)
                : (isFooterViewType(viewType)) ? createFooterViewHolder(parent, viewType)
                : createItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers and footers store local index 0, which their bind methods do not use.
        int section = sectionIndexes[position];
        int index = itemIndexes[position];

        if (isHeader(position)) {
            H headerHolder = (H) holder;
            bindHeader(headerHolder, section);
        } else if (isFooter(position)) {
            F footerHolder = (F) holder;
            bindFooter(footerHolder, section);
        } else {
            VH viewHolder = (VH) holder;
            bindItem(viewHolder, section, index);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A lookup before any rebuild builds the index first, so the arrays are never read while
        // null.
        if (sectionIndexes == null) {
            rebuildIndex();
        }

        int section = sectionIndexes[position];
        int index = itemIndexes[position];
        return (isHeader(position)) ? getHeaderViewType(section)
                : (isFooter(position)) ? getFooterViewType(section)
                : getSectionItemViewType(section, index);
    }

    /**
     * A subclass that returns other header or footer types must also override isHeaderViewType and
     * isFooterViewType, since creation dispatches on these values.
     */
    protected int getHeaderViewType(int section) {
        return -1; // RecyclerView.INVALID_TYPE = -1
    }

    protected int getFooterViewType(int section) {
        return -2;
    }

    /**
     * Any type other than -1 and -2 creates an item holder.
     */
    protected int getSectionItemViewType(int section, int position) {
        return -3;
    }

    public boolean isHeader(int position) {
        if (headerFlags == null) {
            rebuildIndex();
        }
        return headerFlags[position];
    }

    public boolean isFooter(int position) {
        if (footerFlags == null) {
            rebuildIndex();
        }
        return footerFlags[position];
    }

    protected boolean isHeaderViewType(int viewType) {
        return viewType == -1;
    }

    protected boolean isFooterViewType(int viewType) {
        return viewType == -2;
    }

    protected abstract int getSectionCount();
    protected abstract int getSectionItemCount(int section);
    protected abstract boolean hasFooter(int section);
    protected abstract H createHeaderViewHolder(ViewGroup parent, int viewType);
    protected abstract F createFooterViewHolder(ViewGroup parent, int viewType);
    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);
    protected abstract void bindHeader(H holder, int section);
    protected abstract void bindFooter(F holder, int section);
    protected abstract void bindItem(VH VHolder, int section, int position);

    /**
     * Every kind of change triggers a full rebuild; the positions carried by the events are
     * ignored.
     */
    class DataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuildIndex();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            rebuildIndex();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            rebuildIndex();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            rebuildIndex();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            rebuildIndex();
        }
    }

}
