package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * The app's copy of the library's expandable list (StickyListHeaders 2.7.0): sections expand and
 * collapse by header id. This copy adds setListItemClick; the rest of the library is the served
 * 2.7.0.
 */
public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {
    public interface IAnimationExecutor {
        public void executeAnim(View target, int animType);
    }

    public final static int ANIMATION_COLLAPSE = 1;
    public final static int ANIMATION_EXPAND = 0;

    ExpandableStickyListHeadersAdapter mExpandableStickyListHeadersAdapter;

    // Without animation: expanding shows the rows of the section, collapsing hides them.
    IAnimationExecutor mDefaultAnimExecutor = new IAnimationExecutor() {
        @Override
        public void executeAnim(View target, int animType) {
            if (animType == ANIMATION_EXPAND) {
                target.setVisibility(VISIBLE);
            } else if (animType == ANIMATION_COLLAPSE) {
                target.setVisibility(GONE);
            }
        }
    };

    public ExpandableStickyListHeadersListView(Context context) {
        super(context);
    }

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ExpandableStickyListHeadersAdapter getAdapter() {
        return mExpandableStickyListHeadersAdapter;
    }

    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        mExpandableStickyListHeadersAdapter = new ExpandableStickyListHeadersAdapter(adapter);
        super.setAdapter(mExpandableStickyListHeadersAdapter);
    }

    public void expand(long headerId) {
        if (!mExpandableStickyListHeadersAdapter.isHeaderCollapsed(headerId)) {
            return;
        }
        mExpandableStickyListHeadersAdapter.expand(headerId);
        // the rows of the section that are on screen now
        List<View> itemViews = mExpandableStickyListHeadersAdapter.getItemViewsByHeaderId(headerId);
        if (itemViews == null) {
            return;
        }
        for (View view : itemViews) {
            animateView(view, ANIMATION_EXPAND);
        }
    }

    public void collapse(long headerId) {
        if (mExpandableStickyListHeadersAdapter.isHeaderCollapsed(headerId)) {
            return;
        }
        mExpandableStickyListHeadersAdapter.collapse(headerId);
        List<View> itemViews = mExpandableStickyListHeadersAdapter.getItemViewsByHeaderId(headerId);
        if (itemViews == null) {
            return;
        }
        for (View view : itemViews) {
            animateView(view, ANIMATION_COLLAPSE);
        }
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
        int iListPosition = position + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(iListPosition - list.getFirstVisiblePosition()), iListPosition, -1);
    }

    private void animateView(final View target, final int type) {
        if (ANIMATION_EXPAND == type && target.getVisibility() == VISIBLE) {
            return;
        }
        if (ANIMATION_COLLAPSE == type && target.getVisibility() != VISIBLE) {
            return;
        }
        if (mDefaultAnimExecutor != null) {
            mDefaultAnimExecutor.executeAnim(target, type);
        }
    }
}
