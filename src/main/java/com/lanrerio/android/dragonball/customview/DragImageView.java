package com.lanrerio.android.dragonball.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Picture page that zooms with two fingers and, while zoomed, is dragged within the screen.
 */
public class DragImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Activity mActivity;
	private int screen_W;
	private int screen_H;
	private final Matrix mMatrix = new Matrix();
	// Zoom over the fitted picture
	private float mScale = 1f;
	private float mLastX;
	private float mLastY;
	private float mLastDistance;

	public DragImageView(Context context) {
		super(context);
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int width) {
		screen_W = width;
	}

	public void setScreen_H(int height) {
		screen_H = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Nothing to zoom until the picture has arrived
		if (getDrawable() == null) {
			return true;
		}
		int action = event.getActionMasked();
		// Focus of the fingers that stay down
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
			}
		}
		int fingers = skip < 0 ? count : count - 1;
		x /= fingers;
		y /= fingers;
		float distance = count > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// While zoomed the pager must not turn the page
			getParent().requestDisallowInterceptTouchEvent(getScaleType() == ScaleType.MATRIX);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (getScaleType() != ScaleType.MATRIX) {
				mMatrix.set(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				mScale = 1f;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (getScaleType() != ScaleType.MATRIX) {
				break;
			}
			if (count > 1 && mLastDistance > 0) {
				float factor = Math.max(1f, Math.min(MAX_SCALE, mScale * distance / mLastDistance)) / mScale;
				mScale *= factor;
				mMatrix.postScale(factor, factor, x, y);
			}
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			keepInScreen();
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_UP:
			if (mScale <= 1f) {
				setScaleType(ScaleType.FIT_CENTER);
			}
			break;
		}
		mLastX = x;
		mLastY = y;
		mLastDistance = action == MotionEvent.ACTION_POINTER_UP ? 0 : distance;
		return true;
	}

	// A picture larger than the screen keeps its edges outside it; a smaller one stays centred
	private void keepInScreen() {
		if (screen_W == 0) {
			// The sizes are known only after the first layout pass; until then the display gives them
			Point size = new Point();
			mActivity.getWindowManager().getDefaultDisplay().getSize(size);
			screen_W = size.x;
			screen_H = size.y;
		}
		RectF rect = new RectF(getDrawable().getBounds());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(correction(rect.left, rect.right, screen_W, getWidth()),
				correction(rect.top, rect.bottom, screen_H, getHeight()));
	}

	private static float correction(float start, float end, int screen, int view) {
		if (end - start <= screen) {
			return (view - start - end) / 2;
		} else if (start > 0) {
			return -start;
		} else if (end < screen) {
			return screen - end;
		}
		return 0;
	}
}
