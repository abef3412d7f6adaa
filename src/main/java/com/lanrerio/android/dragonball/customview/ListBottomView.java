package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.view.View;

/**
 * Footer row of RefreshableListView: a ListHeaderView whose content sits at the top edge.
 */
public class ListBottomView extends ListHeaderView {

	public ListBottomView(Context context, RefreshableListView listView) {
		super(context, listView);
	}

	public void setBottomHeight(int height) {
		setHeaderHeight(height);
		// Keeps the growing footer in sight at the end of the list
		mListView.setSelection(mListView.getCount() - 1);
	}

	/** At least 1 px: the list shows a row of no height at its bottom edge as no row at all. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), 1));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View content = getChildAt(0);
		if (content != null) {
			content.layout(0, 0, getWidth(), content.getMeasuredHeight());
		}
	}
}
