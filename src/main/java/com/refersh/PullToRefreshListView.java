package com.refersh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. With scroll-load on, scrolling to the last row loads the
 * next page once. Callers keep the ListView's own OnScrollListener slot for themselves.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	// Whether the last row was showing at the previous scroll step; a load starts on arrival only.
	private boolean wasAtEnd = false;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new EndListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return !getRefreshableView().canScrollList(-1);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return !getRefreshableView().canScrollList(1);
	}

	private class EndListView extends ListView {

		EndListView(Context context) {
			super(context);
		}

		/** The list calls this after each scroll step and each layout pass. */
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// The end counts once the list has been scrolled from its top and shows its last row.
			boolean atEnd = getCount() > 0 && getLastVisiblePosition() == getCount() - 1 && canScrollList(-1);
			if (atEnd && !wasAtEnd) {
				// Posted, since this can run inside a layout pass.
				post(new Runnable() {
					@Override
					public void run() {
						onScrolledToEnd();
					}
				});
			}
			wasAtEnd = atEnd;
		}
	}
}
