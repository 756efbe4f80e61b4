/*
 * Draws one tab-wide bar whose position follows the linked HzScrollPageView's horizontal scroll.
 * The pager calls invalidate on this view whenever it scrolls, so the bar moves during drags and
 * animations. The view width is split into one tab for each page.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面指示线：跟随HzScrollPageView的滚动位置，在当前页的标签下画一条线。
 */
public class HzLinePageIndicator extends View {
	private HzScrollPageView mPageView;
	private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mGapWidth = 0;	//线两侧留空(px)

	public HzLinePageIndicator(Context context) {
		this(context, null);
	}

	public HzLinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintSelected.setColor(0xFF2196F3);
		mPaintUnselected.setColor(0x00000000);
	}

	public void setViewPager(HzScrollPageView view) {
		mPageView = view;
		//不占用翻页监听：由翻页容器在滚动时通知重画
		view.mIndicator = this;
		invalidate();
	}

	public void setSelectedColor(int color) {
		mPaintSelected.setColor(color);
		invalidate();
	}

	public void setUnselectedColor(int color) {
		mPaintUnselected.setColor(color);
		invalidate();
	}

	public void setGapWidth(float gapWidth) {
		mGapWidth = gapWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageView == null || mPageView.getChildCount() == 0) return;
		int count = mPageView.getChildCount();
		float tabWidth = (float) getWidth() / count;
		// The gap is capped at 40% of a tab, so the bar is always at least 20% of a tab wide.
		float gap = Math.min(mGapWidth, tabWidth * 0.4f);
		// The unselected paint is transparent unless it is changed.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaintUnselected);
		// Fractional page position. For example, scrollX 540 in a 1080-wide pager gives 0.5, which
		// puts the bar halfway between tabs 0 and 1. Before layout, when the width is 0, the
		// current page index is used.
		float offset = mPageView.getWidth() > 0
				? (float) mPageView.getScrollX() / mPageView.getWidth() : mPageView.getCurrentPage();
		float left = offset * tabWidth + gap;
		canvas.drawRect(left, 0, left + tabWidth - gap * 2, getHeight(), mPaintSelected);
	}
}
