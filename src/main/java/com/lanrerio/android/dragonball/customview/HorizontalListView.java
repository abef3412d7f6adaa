/*
 * Holds one child per adapter item, all rebuilt by fillViews whenever the adapter is set or
 * reports a change, with no view recycling. Children are laid left to right from the left padding
 * and shifted left by mOffset. Scrolling only changes mOffset, clamped by scrollToOffset, and
 * requests a new layout. Touches go to a GestureDetector: drags scroll, and a single tap finds the
 * child under the finger and raises an item click for its index.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Row of all adapter items side by side, scrolled by dragging; a tap on an item is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels scrolled. At 0 the first item starts at the left padding.
	 */
	private int mOffset;
	private int mSelection;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed, or the detector would not report the scroll
				// and tap that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows and the
				// content moves left with the finger.
				scrollToOffset(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Child positions already include the scroll, so the tap's x is compared with
					// them directly. The child index is also the adapter position, since fillViews
					// adds every item in order.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		// adapter must not be null; it is registered and used at once.
		mAdapter.registerDataSetObserver(mDataObserver);
		fillViews();
	}

	private void fillViews() {
		// Drops all children and builds them again from scratch, which also resets the scroll to
		// the start.
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Passing null as convertView makes the adapter produce a new view for every item.
			addViewInLayout(mAdapter.getView(i, null, this), -1, generateDefaultLayoutParams(), true);
		}
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelection);
	}

	@Override
	public void setSelection(int position) {
		mSelection = position;
		// Adding mOffset to the child's scrolled left gives its unscrolled position. For example,
		// with mOffset 100 and a child left of 250, the new offset is 350, which places that
		// child's left edge at the view's left edge before clamping.
		scrollToOffset(getChildAt(position).getLeft() + mOffset);
	}

	private void scrollToOffset(int offset) {
		// The content width is the unscrolled right edge of the last child plus the right padding.
		// For example, a last right of 900 at mOffset 100 with no padding gives 1000.
		int contentWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + mOffset + getPaddingRight();
		// The offset is clamped to 0 through contentWidth minus the view width: content of 1000 in
		// a 600-wide view allows up to 400. Content narrower than the view always gives 0.
		mOffset = Math.max(0, Math.min(offset, contentWidth - getWidth()));
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int padding = getPaddingTop() + getPaddingBottom();
		// A cell sized wrap_content (or match_parent) is as tall as the strip, and as wide.
		int cellSpec = heightMode == MeasureSpec.EXACTLY
				? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - padding, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// A fixed width or height is measured exactly; any other size uses cellSpec.
			child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : cellSpec,
					params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : cellSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// An exact height is kept. Otherwise the strip is as tall as its tallest child plus the
		// vertical padding.
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight + padding;
		// The width is always the size of the width spec, whatever its mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft() - mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child gets its measured size, with its top at the top padding, so shorter
			// children line up at the top.
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}
}
