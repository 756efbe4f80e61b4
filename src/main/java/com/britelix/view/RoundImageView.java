/*
 * Clips the ImageView's normal drawing to a shape rebuilt on each draw from the current size. Any
 * mode other than MODE_ROUND gives a circle on the shorter side; MODE_ROUND gives a rectangle
 * rounded by setRound dp. Both setters invalidate so the next draw uses them.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形/圆角图片: mode 1 (the default, for avatars) draws the picture in a circle, mode 2 with rounded
 * corners of setRound(dp).
 */
public class RoundImageView extends ImageView {

	public static final int MODE_CIRCLE = 1;
	public static final int MODE_ROUND = 2;

	private int mRoundMode = MODE_CIRCLE;
	private int mRound = 0;
	private Path mClipPath = new Path();
	private RectF mRect = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoundMode(int mode) {
		mRoundMode = mode;
		invalidate();
	}

	/** corner radius in dp, for mode 2 */
	public void setRound(int round) {
		mRound = round;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		if (mRoundMode == MODE_ROUND) {
			// The dp radius becomes pixels here, for example 8 dp at density 2 gives 16 px.
			float radius = mRound * getResources().getDisplayMetrics().density;
			mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		} else {
			// For a 100 by 60 view this is a circle of radius 30 at its centre.
			mClipPath.addCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2,
					Path.Direction.CW);
		}
		// save and restore keep the clip from outliving this view's drawing.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
