/*
 * Keeps a GridLayout's children in three blocks: head views at the front, one child per adapter
 * item in the middle, and tail views at the end, with headCount and tailCount marking where each
 * block ends. setAdapter registers an observer, so each onChanged runs reBuild, which refills the
 * middle block from the adapter. reBuild reuses existing item children, adds missing ones and
 * removes extras, and leaves heads and tails in place. Every child added here gets the
 * photo_wall_space margin, and tail views also get padding and a fixed avatar_size square.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import com.lanrerio.android.dragonball.R;

/**
 * 支持头部和尾部视图、可随适配器数据动态更新子项的GridLayout简单封装
 */
public class PhotoWallGridView extends GridLayout {
	private BaseAdapter adapter;
	/**
	 * Head children occupy indices 0 to headCount-1, so item children start at index headCount.
	 */
	private int headCount;
	/**
	 * Tail children are the last tailCount children, and item children end just before them.
	 */
	private int tailCount;

	/**
	 * Only onChanged triggers a rebuild; an invalidation leaves the current children as they are.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reBuild();
		}

		@Override
		public void onInvalidated() {
		}
	};
	public PhotoWallGridView(Context context) {
		super(context);
	}

	public PhotoWallGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoWallGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
		// reBuild reads adapter.getCount() at once and on every later change, so the adapter
		// passed in must be non-null.
		this.adapter.registerDataSetObserver(dataObserver);
		reBuild();
	}

	public void addHeadView(View view){
		LayoutParams params = generateDefaultLayoutParams();
		// 设置一定的外边距
		int space = getResources().getDimensionPixelSize(R.dimen.photo_wall_space);
		params.leftMargin = space;
		params.rightMargin = space;
		params.topMargin = space;
		params.bottomMargin = space;
		// Inserting at headCount places each new head after earlier heads but before all item and
		// tail children.
		addView(view, headCount, params);
		headCount++;
	}

	public void addTailView(View view){
		// 设置统一的内边距
		int padding = getResources().getDimensionPixelSize(R.dimen.photo_wall_padding);
		view.setPadding(padding, padding, padding, padding);

		LayoutParams params = generateDefaultLayoutParams();
		// 设置头像大小
		int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
		params.width = avatarSize;
		params.height = avatarSize;
		// 设置一定的外边距
		int space = getResources().getDimensionPixelSize(R.dimen.photo_wall_space);
		params.leftMargin = space;
		params.rightMargin = space;
		params.topMargin = space;
		params.bottomMargin = space;

		addView(view, params);
		tailCount++;
	}

	public void addTailView(int index, View view){
		// 设置统一的内边距
		int padding = getResources().getDimensionPixelSize(R.dimen.photo_wall_padding);
		view.setPadding(padding, padding, padding, padding);

		LayoutParams params = generateDefaultLayoutParams();
		// 设置头像大小
		int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
		params.width = avatarSize;
		params.height = avatarSize;
		// 设置一定的外边距
		int space = getResources().getDimensionPixelSize(R.dimen.photo_wall_space);
		params.leftMargin = space;
		params.rightMargin = space;
		params.topMargin = space;
		params.bottomMargin = space;

		// index counts inside the tail block: with 5 children and tailCount 1, index 0 gives
		// position 4, just before the existing tail.
		int position = getChildCount() - tailCount + index;
		addView(view, position, params);
		tailCount++;
	}

	/**
	 * 重新创建子view
	 */
	public void reBuild(){
		// 获取总数据条目
		int itemCount = adapter.getCount();

		// 没有表头和尾巴情况下child的数量
		int childItemCount = getChildCount() - headCount - tailCount;
		// start is the child index of item i, offset past the heads.
		int start = headCount;
		for(int i = 0; i < itemCount; i++, start++){
			// 重用之前的view
			if(i < childItemCount){
				// The existing child is passed to getView as the convertView, so the adapter
				// refills it in place.
				View view = getChildAt(start);
				adapter.getView(i, view, this);
			}
			// 如果缓存view不够的话再创建
			else {
				View view = adapter.getView(i, null, this);
				LayoutParams params = generateDefaultLayoutParams();
				// 设置统一的间隔
				int space = getResources().getDimensionPixelSize(R.dimen.photo_wall_space);
				params.leftMargin = space;
				params.rightMargin = space;
				params.topMargin = space;
				params.bottomMargin = space;
				addView(view, start, params);
				// Keeps childItemCount equal to the number of item children, so the trim check
				// below does not remove the view just added.
				childItemCount++;
			}
		}

		// 删除多余的itemView，尾部视图保留
		if(start - headCount < childItemCount){
			// Example: 1 head, 1 tail, 3 item children (5 in all) and 2 items; start ends at 3 and
			// 2 < 3, so childStart is 4 and removeViews(3, 1) drops the one extra item.
			int childStart = getChildCount() - tailCount;
			removeViews(start, childStart - start);
		}
	}
}
