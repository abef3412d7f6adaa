/*
 * Callback for a long press on a row's avatar, given that row's adapter position.
 */
package com.lanrerio.android.dragonball.adapter;

public interface OnAvatarLongClickListener {
	void onAavatarLongClick(int position);
}
