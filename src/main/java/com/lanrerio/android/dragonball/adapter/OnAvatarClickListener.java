/*
 * Callback for a tap on a row's avatar, given that row's adapter position.
 */
package com.lanrerio.android.dragonball.adapter;

public interface OnAvatarClickListener {
	void onAavatarClick(int position);
}
