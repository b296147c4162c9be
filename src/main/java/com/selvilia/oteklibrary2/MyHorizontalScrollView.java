package com.selvilia.oteklibrary2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells when a drag or fling has come to rest: after
 * startScrollerTask() it checks the scroll position every 100 ms and calls onScrollStopped() once
 * it stops changing.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	private static final int kCheckInterval = 100;
	private int m_iLastPosition;
	private OnScrollStoppedListener onScrollStoppedListener = null;

	public interface OnScrollStoppedListener {
		void onScrollStopped();
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private final Runnable scrollerTask = new Runnable() {
		public void run() {
			// Two equal readings 100 ms apart mean the view has stopped; the check then ends and
			// is not posted again.
			if (m_iLastPosition == getScrollX()) {
				if (onScrollStoppedListener != null) {
					onScrollStoppedListener.onScrollStopped();
				}
			} else {
				m_iLastPosition = getScrollX();
				// Still moving: keep this position and look again, so the task re-posts itself
				// until two readings match.
				postDelayed(scrollerTask, kCheckInterval);
			}
		}
	};

	public void setOnScrollStoppedListener(MyHorizontalScrollView.OnScrollStoppedListener listener) {
		onScrollStoppedListener = listener;
	}

	// a new start replaces a check still pending, so the listener is called once per stop
	public void startScrollerTask() {
		removeCallbacks(scrollerTask);
		// The position is read here, so a view already at rest reports a stop after one 100 ms
		// interval.
		m_iLastPosition = getScrollX();
		postDelayed(scrollerTask, kCheckInterval);
	}
}
