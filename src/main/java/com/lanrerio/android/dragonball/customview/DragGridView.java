/*
 * A long press calls startDrag. It snapshots the cell into a bitmap, records where the finger sits
 * inside the cell, and asks the adapter to hide that cell. From then on dispatchTouchEvent handles
 * every touch itself: each move over another swappable cell makes the adapter reorder the items
 * and hide the new position, while dispatchDraw paints the snapshot under the finger. Up or cancel
 * ends the drag and shows every cell again. If anything moved, the change listener is called.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Grid whose cells can be reordered: a long press lifts a cell, which follows the finger and
 * swaps with each cell it passes; the adapter must implement IDragGridBaseAdapter.
 */
public class DragGridView extends GridView {

	public interface OnChanageListener {
		void onChange();
	}

	private OnChanageListener mOnChangeListener;
	/**
	 * INVALID_POSITION means no drag is in progress, and dispatchTouchEvent then hands events to
	 * the grid as usual.
	 */
	private int mDragPosition = INVALID_POSITION;
	private boolean mChanged;
	// Picture of the lifted cell, drawn under the finger
	private Bitmap mDragBitmap;
	/**
	 * The latest touch point in grid coordinates. It is recorded on every event, so it is already
	 * current when the long press fires and startDrag needs it.
	 */
	private int mTouchX;
	private int mTouchY;
	private int mOffsetX;
	private int mOffsetY;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startDrag(view, position);
			}
		});
	}

	public void setOnChangeListener(OnChanageListener listener) {
		mOnChangeListener = listener;
	}

	private boolean startDrag(View view, int position) {
		// A cell that takes no drop (the add cell) is not lifted either
		if (!((IDragGridBaseAdapter) getAdapter()).isSwap(position, position)) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(mDragBitmap));
		// The finger's offset inside the cell, so the snapshot stays held at the same point while
		// it moves.
		mOffsetX = mTouchX - view.getLeft();
		mOffsetY = mTouchY - view.getTop();
		mDragPosition = position;
		mChanged = false;
		((IDragGridBaseAdapter) getAdapter()).setHideItem(position);
		// Keeps a scrolling parent from taking over the gesture while the cell is lifted.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mTouchX = (int) ev.getX();
		mTouchY = (int) ev.getY();
		if (mDragPosition == INVALID_POSITION) {
			return super.dispatchTouchEvent(ev);
		}
		IDragGridBaseAdapter adapter = (IDragGridBaseAdapter) getAdapter();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition(mTouchX, mTouchY);
			// For example, dragging cell 2 over cell 3 reorders 2 to 3, hides cell 3, and
			// continues the drag from 3. Cells the adapter refuses are passed over.
			if (position != INVALID_POSITION && position != mDragPosition && adapter.isSwap(mDragPosition, position)) {
				adapter.reorderItems(mDragPosition, position);
				adapter.setHideItem(position);
				mDragPosition = position;
				mChanged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragPosition = INVALID_POSITION;
			mDragBitmap = null;
			adapter.setHideItem(-1);
			if (mChanged) {
				// setOnChangeListener must have been called before any drag that changes the
				// order, because the listener is called without a null check.
				mOnChangeListener.onChange();
			}
			break;
		}
		// Redraws so the snapshot follows the finger.
		invalidate();
		// While dragging, every event is consumed here, so the grid neither scrolls nor reports
		// clicks.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, null);
		}
	}
}
