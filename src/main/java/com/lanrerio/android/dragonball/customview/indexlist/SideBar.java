/*
 * Draws 27 index letters in equal vertical cells. While touched, it highlights the cell under the
 * finger and reports that cell's letter each time the cell changes. Lifting or cancelling clears
 * the highlight.
 */
package com.lanrerio.android.dragonball.customview.indexlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar A-Z and #; reports the letter under the finger.
 */
public class SideBar extends View {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a 540 px height each cell is 20 px. With 24 px text, letter i's baseline sits at
		// 20i + 22, half the text size below the cell centre.
		float cell = (float) getHeight() / LETTERS.length();
		for (int i = 0; i < LETTERS.length(); i++) {
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.DKGRAY);
			canvas.drawText(LETTERS, i, i + 1, getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
		} else {
			// With a 540 px height, y = 95 gives 95 / 540 * 27 = 4.75, which truncates to index 4,
			// the letter E.
			int index = (int) (event.getY() / getHeight() * LETTERS.length());
			// An index outside 0 to 26 is ignored, and staying in the current cell reports nothing
			// again.
			if (index != mChoose && index >= 0 && index < LETTERS.length()) {
				mChoose = index;
				mListener.onTouchingLetterChanged(LETTERS.substring(index, index + 1));
			}
		}
		// Redraws after every event so the highlight follows mChoose.
		invalidate();
		return true;
	}
}
