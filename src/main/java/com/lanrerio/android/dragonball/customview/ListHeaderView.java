package com.lanrerio.android.dragonball.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Header row of RefreshableListView. Its height follows the pull and its content sits at the
 * bottom edge; an update is due once the whole content shows.
 */
public class ListHeaderView extends ViewGroup {

	private static final int CLOSE_DURATION = 300;

	RefreshableListView.OnHeaderViewChangedListener mOnHeaderViewChangedListener;
	final RefreshableListView mListView;
	private int mHeight;
	private boolean mReady;

	public ListHeaderView(Context context, RefreshableListView listView) {
		super(context);
		mListView = listView;
	}

	private int getContentHeight() {
		View content = getChildAt(0);
		if (content == null) {
			return 0;
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		content.measure(unspecified, unspecified);
		return content.getMeasuredHeight();
	}

	private void setHeight(int height) {
		mHeight = Math.max(height, 0);
		requestLayout();
	}

	/**
	 * Height while dragging; tells the listener when the content becomes fully shown or not.
	 */
	public void setHeaderHeight(int height) {
		setHeight(height);
		boolean ready = isUpdateNeeded();
		if (ready != mReady) {
			mReady = ready;
			if (mOnHeaderViewChangedListener != null) {
				mOnHeaderViewChangedListener.onViewChanged(getChildAt(0), ready);
			}
		}
	}

	public boolean isUpdateNeeded() {
		int contentHeight = getContentHeight();
		return contentHeight > 0 && mHeight >= contentHeight;
	}

	public void moveToUpdateHeight() {
		setHeight(getContentHeight());
	}

	/**
	 * Shows the content at its own height and runs the task on a worker thread.
	 */
	public void startUpdate(Runnable task) {
		moveToUpdateHeight();
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdating(getChildAt(0));
		}
		new Thread(task).start();
	}

	/**
	 * Animates to the height, then frees the list; returns the animation time in ms.
	 */
	public int close(final int height) {
		ValueAnimator animator = ValueAnimator.ofInt(mHeight, height).setDuration(CLOSE_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight((Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				closeImediately(height);
			}
		});
		animator.start();
		return CLOSE_DURATION;
	}

	public void closeImediately(int height) {
		setHeight(height);
		mReady = false;
		mListView.setState(0);
		if (mOnHeaderViewChangedListener != null) {
			mOnHeaderViewChangedListener.onViewUpdateFinish(getChildAt(0));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getChildAt(0);
		if (content != null) {
			measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View content = getChildAt(0);
		if (content != null) {
			content.layout(0, mHeight - content.getMeasuredHeight(), getWidth(), mHeight);
		}
	}
}
