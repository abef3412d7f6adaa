/*
 * Declares three operations an adapter supplies, each taking int positions: a swap check between
 * two positions, a reorder from an old to a new position, and a position to hide.
 */
package com.lanrerio.android.dragonball.customview;

public interface IDragGridBaseAdapter {
	
	public abstract boolean isSwap(int start, int end);
	
	public abstract void reorderItems(int oldPosition, int newPosition);
	
	public abstract void setHideItem(int hidePosition);
}
