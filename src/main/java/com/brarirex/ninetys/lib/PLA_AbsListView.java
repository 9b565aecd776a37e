package com.brarirex.ninetys.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Base of the waterfall list: holds the scroll listener its subclass reports to.
 */
public abstract class PLA_AbsListView extends ViewGroup {

	public interface OnScrollListener {
		/** scrollState: 0 idle, 1 dragging, 2 flinging */
		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	protected OnScrollListener scrollListener;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}
}
