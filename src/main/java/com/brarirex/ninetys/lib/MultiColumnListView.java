/*
 * Shows adapter items as child views in two equal-width columns and scrolls them itself. Any data
 * change rebuilds all the children from the adapter. Measuring sizes each child to the column
 * width, place stacks the children, and layout records the content height that every scroll is
 * clamped to. Touches become drags once past the touch slop and flings on release, driven by an
 * OverScroller stepped on animation frames; the listener hears states 0 idle, 1 dragging and 2
 * flinging.
 */
package com.brarirex.ninetys.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Two-column list: every adapter item is a child view, put in the shorter column, in adapter
 * order. The whole content scrolls vertically; drags and flings report to the OnScrollListener.
 */
public class MultiColumnListView extends PLA_AbsListView {

	private ListAdapter adapter;
	/**
	 * Both change and invalidation rebuild every child; nothing is updated in place.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};
	private final OverScroller scroller;
	private final int slop, minFling;
	private VelocityTracker tracker;
	private float lastY;
	private boolean dragging;
	/**
	 * state is 0, 1 or 2 as reported to the listener. contentHeight comes from the last layout and
	 * columnWidth from the last measure.
	 */
	private int state, contentHeight, columnWidth;
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			// Each frame moves to the scroller's current Y and posts itself again until the fling
			// ends, then the state goes back to idle.
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
				postOnAnimation(this);
			} else {
				setState(0);
			}
		}
	};

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(ListAdapter a) {
		if (adapter != null) {
			// The old adapter is unregistered first, so its changes stop rebuilding this view.
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = a;
		if (a != null) {
			a.registerDataSetObserver(observer);
		}
		rebuild();
	}

	private void rebuild() {
		// Children are saved before removeAllViews so getView can reuse them: child i is offered
		// for item i, or null when there were fewer children.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		int n = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < n; i++) {
			// Every item becomes a child at once; there is no recycling while scrolling.
			addView(adapter.getView(i, i < old.length ? old[i] : null, this));
		}
	}

	/** Stacks the children in the shorter column; returns the content height. */
	private int place(boolean layout) {
		// The running bottoms of the two columns, both starting at the top padding.
		int[] y = { getPaddingTop(), getPaddingTop() };
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Column 1 is chosen only when it is strictly shorter, so ties go left. Heights 100,
			// 50 and 80 place items at column 0 y 0, column 1 y 0, then column 1 y 50, plus the
			// top padding.
			int col = y[1] < y[0] ? 1 : 0, left = getPaddingLeft() + col * columnWidth;
			if (layout) {
				c.layout(left, y[col], left + columnWidth, y[col] + c.getMeasuredHeight());
			}
			y[col] += c.getMeasuredHeight();
		}
		// The content height is the taller column plus the bottom padding.
		return Math.max(y[0], y[1]) + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division drops an odd pixel: an inner width of 721 gives columns of 360.
		columnWidth = (w - getPaddingLeft() - getPaddingRight()) / 2;
		int widthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int h = c.getLayoutParams().height;
			// A fixed layout height is measured exactly. MATCH_PARENT and WRAP_CONTENT are
			// negative, so they are measured unspecified and the child takes its natural height.
			c.measure(widthSpec, h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		// place(false) only sums heights; resolveSize lets an EXACTLY or AT_MOST parent spec cap
		// the result.
		setMeasuredDimension(w, resolveSize(place(false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		contentHeight = place(true);
		// Re-clamps the current scroll to the new content height, for example after items are
		// removed.
		scrollTo(0, getScrollY());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Ignores x and clamps y to 0..maxScroll. scrollBy and the fling steps both pass through
		// here.
		super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
	}

	private int maxScroll() {
		// 0 when the content fits, so short content cannot scroll.
		return Math.max(0, contentHeight - getHeight());
	}

	@Override
	protected int computeVerticalScrollRange() {
		return contentHeight;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener == null) {
			return;
		}
		int first = -1, visible = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// A child counts as visible when any part of it lies inside [t, t + height); first is
			// the lowest such index.
			if (c.getBottom() > t && c.getTop() < t + getHeight()) {
				if (first < 0) {
					first = i;
				}
				visible++;
			}
		}
		// first is reported as 0 when no child is visible.
		scrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
	}

	private void setState(int s) {
		// Only real changes reach the listener.
		if (s != state) {
			state = s;
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(this, s);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// A new touch stops any fling and resets the drag. The down itself is not intercepted, so
		// children still get taps.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = e.getY();
			dragging = false;
			scroller.forceFinished(true);
			removeCallbacks(flingStep);
			setState(0);
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - lastY) > slop) {
			startDrag(e);
		}
		// Once a move passes the slop, returning true takes the rest of the gesture from the
		// child.
		return dragging;
	}

	private void startDrag(MotionEvent e) {
		dragging = true;
		lastY = e.getY();
		setState(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Made on the first event and recycled on up or cancel.
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(e.getY() - lastY) > slop) {
				startDrag(e);
			}
			if (dragging) {
				// A finger moving up scrolls the content down: lastY 300 and y 280 give
				// scrollBy(0, 20).
				scrollBy(0, (int) (lastY - e.getY()));
				lastY = e.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000);
			// Pixels per second, negated because scroll Y grows while the finger moves up, which
			// is a negative touch velocity.
			int v = (int) -tracker.getYVelocity();
			tracker.recycle();
			tracker = null;
			// A cancel never flings, and a slow release or a tap just returns to idle.
			if (dragging && e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(v) > minFling) {
				// The fling is bounded to 0..maxScroll, and flingStep then drives it frame by
				// frame.
				scroller.fling(0, getScrollY(), 0, v, 0, 0, 0, maxScroll());
				setState(2);
				postOnAnimation(flingStep);
			} else {
				setState(0);
			}
			dragging = false;
			break;
		}
		// Always consumes, so the gesture's later events keep coming here.
		return true;
	}
}
