package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * The app's own expandable list, in place of the served one (the build leaves that out): its
 * adapter is wrapped so that the sections collapse and expand by header id, and setListItemClick
 * clicks a row from code.
 */
public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {

    ExpandableStickyListHeadersAdapter mExpandableStickyListHeadersAdapter;

    public ExpandableStickyListHeadersListView(Context context) {
        super(context);
    }

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        // Every adapter is wrapped, so collapse state starts over with each one. expand and
        // collapse need an adapter set first.
        mExpandableStickyListHeadersAdapter = new ExpandableStickyListHeadersAdapter(adapter);
        super.setAdapter(mExpandableStickyListHeadersAdapter);
    }

    public void expand(long headerId) {
        // Already expanded: row views are left alone.
        if (!isHeaderCollapsed(headerId)) {
            return;
        }
        mExpandableStickyListHeadersAdapter.expand(headerId);
        showSectionRows(headerId, VISIBLE);
    }

    public void collapse(long headerId) {
        // Already collapsed: row views are left alone.
        if (isHeaderCollapsed(headerId)) {
            return;
        }
        mExpandableStickyListHeadersAdapter.collapse(headerId);
        showSectionRows(headerId, GONE);
    }

    public boolean isHeaderCollapsed(long headerId) {
        return mExpandableStickyListHeadersAdapter.isHeaderCollapsed(headerId);
    }

    /**
     * Clicks the row at position with the id -1. The click listeners take a negative id as
     * "highlight only"; a tap carries the adapter's id (0 or more) and opens the row.
     */
    public void setListItemClick(int position) {
        ListView list = getWrappedList();
        // Header views come before the adapter rows, e.g. position 2 with one header view is list
        // position 3.
        int iListPosition = position + list.getHeaderViewsCount();
        // getChildAt counts from the first visible row, so a row off screen passes a null view.
        list.performItemClick(list.getChildAt(iListPosition - list.getFirstVisiblePosition()), iListPosition, -1);
    }

    /** Shows or hides the rows of the section that are on screen now. */
    private void showSectionRows(long headerId, int visibility) {
        List<View> itemViews = mExpandableStickyListHeadersAdapter.getItemViewsByHeaderId(headerId);
        // Null when the adapter holds no views for this header.
        if (itemViews == null) {
            return;
        }
        for (View view : itemViews) {
            view.setVisibility(visibility);
        }
    }
}
