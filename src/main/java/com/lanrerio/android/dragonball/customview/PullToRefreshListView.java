/*
 * Adds pull-down and push-up refreshing to the list. Each feature inflates its layout into the
 * header or footer and installs its own RefreshViewListener. That listener drives the row's text,
 * flip arrow and spinner through the stages ListHeaderView reports: ready or not while dragging,
 * then updating, then finished.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;

/**
 * RefreshableListView with the standard header and footer: an arrow that flips when a release
 * would update, and a spinner while updating.
 */
public class PullToRefreshListView extends RefreshableListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addPullDownRefreshFeature(Context context) {
		setContentView(R.layout.layout_pull_to_refresh);
		setOnHeaderViewChangedListener(new RefreshViewListener(context, R.string.refresh_pull_down));
	}

	public void addPushUpRefreshFeature(Context context) {
		setBottomContentView(R.layout.layout_pull_to_refresh_bottom);
		setOnBottomViewChangedListener(new RefreshViewListener(context, R.string.refresh_pull_up));
	}

	/**
	 * One instance serves one row. Its two animations are loaded once and reused on every flip.
	 */
	private static class RefreshViewListener implements OnBottomViewChangedListener {
		private final int mPullText;
		private final Animation mFlip;
		private final Animation mFlipBack;

		RefreshViewListener(Context context, int pullText) {
			// String resource shown while a release would not update, and again after an update
			// ends.
			mPullText = pullText;
			mFlip = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_up);
			mFlipBack = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_down);
		}

		@Override
		public void onViewChanged(View view, boolean visible) {
			// visible: the whole content shows, so a release starts the update
			((TextView) view.findViewById(R.id.refresh_text)).setText(visible ? R.string.refresh_release : mPullText);
			view.findViewById(R.id.refresh_icon).startAnimation(visible ? mFlip : mFlipBack);
		}

		@Override
		public void onViewUpdating(View view) {
			View icon = view.findViewById(R.id.refresh_icon);
			// Clears the flip so the arrow no longer carries it when onViewUpdateFinish shows it
			// again.
			icon.clearAnimation();
			icon.setVisibility(View.GONE);
			view.findViewById(R.id.refresh_loading).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.refresh_text)).setText(R.string.loading);
		}

		@Override
		public void onViewUpdateFinish(View view) {
			view.findViewById(R.id.refresh_icon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.refresh_loading).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.refresh_text)).setText(mPullText);
		}
	}
}
