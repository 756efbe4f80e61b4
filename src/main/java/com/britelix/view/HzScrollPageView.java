/*
 * A horizontal pager. Every child is measured at the container's full size and laid out side by
 * side, so page i starts at x = i × width and scrollX selects the visible page.
 * onInterceptTouchEvent takes over horizontal drags. onTouchEvent moves the scroll with the
 * finger, and on release chooses a page by nearest position or fling direction. setCurrentPage
 * animates to that page with a Scroller, which computeScroll advances on each draw. Any scroll
 * change redraws the linked indicator.
 */
package com.britelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页容器：布局里的每个子View是一页，拖动或setCurrentPage切换页面。
 */
public class HzScrollPageView extends ViewGroup {
	public interface PageSwitchListener {
		void onPageSwitchBefore(View currentView, int nCurPage);
		void onPageSwitchAfter(View currentView, int nNowPage);
	}

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private PageSwitchListener mListener;
	private int mCurPage = 0;
	private int mHitsEdge = 0;		//首页和末页可拖出边界的距离(px)
	private boolean mbScrollCycle = false;	//末页之后回到首页
	private int mTouchSlop;
	private int mMinVelocity;
	private float mLastX, mDownX, mDownY;
	private boolean mbDragging = false;
	View mIndicator;	//跟随滚动重画的指示器

	public HzScrollPageView(Context context) {
		this(context, null);
	}

	public HzScrollPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		// A fling has to be four times the system minimum velocity to turn the page.
		mMinVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setPageSwitchListener(PageSwitchListener listener) {
		mListener = listener;
	}

	public void setHitsEdge(int edge) {
		mHitsEdge = edge < 0 ? 0 : edge;
	}

	public void setScrollCycle(boolean cycle) {
		mbScrollCycle = cycle;
	}

	public int getCurrentPage() {
		return mCurPage;
	}

	public void setCurrentPage(int page) {
		int count = getChildCount();
		if (count == 0) return;
		if (mbScrollCycle) {
			// Wraps in both directions. With 3 pages, -1 becomes ((-1 % 3) + 3) % 3 = 2, and 3
			// becomes 0.
			page = (page % count + count) % count;
		} else if (page < 0 || page >= count) {
			page = page < 0 ? 0 : count - 1;
		}
		// The before callback receives the old page, and only when the page actually changes.
		if (page != mCurPage && mListener != null) {
			mListener.onPageSwitchBefore(getChildAt(mCurPage), mCurPage);
		}
		int old = mCurPage;
		mCurPage = page;
		// Pixels left to the target. The animation takes |dx| ms, capped at 400. Wrapping from the
		// last page to the first scrolls back across every page.
		int dx = page * getWidth() - getScrollX();
		if (dx != 0) {
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
		}
		invalidate();
		// Runs right after the animation starts, not after it finishes.
		if (page != old && mListener != null) {
			mListener.onPageSwitchAfter(getChildAt(page), page);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childW, childH);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// After a size change the pager snaps to the current page's new offset, but only when no
		// animation is running.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurPage * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each step moves the scroll and asks for another draw until the Scroller finishes.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mIndicator != null) mIndicator.invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			// A touch during an animation starts a drag at once, so the user can catch a moving
			// page.
			mbDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Only a move past the touch slop that is more horizontal than vertical becomes a
			// drag; vertical moves stay with the children.
			if (dx > mTouchSlop && dx > dy) {
				mbDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mbDragging = false;
			break;
		}
		return mbDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) mScroller.abortAnimation();
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The content moves opposite to the finger.
			int x = getScrollX() + (int) (mLastX - ev.getX());
			mLastX = ev.getX();
			int max = (getChildCount() - 1) * width;
			if (!mbScrollCycle) {
				// Without cycling, the scroll may go mHitsEdge pixels past the first and last
				// pages.
				x = Math.max(-mHitsEdge, Math.min(max + mHitsEdge, x));
			}
			scrollTo(x, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Nearest page by integer division. For example, width 1080 and scrollX 600 give (600
			// + 540) / 1080 = 1.
			int page = width > 0 ? (getScrollX() + width / 2) / width : mCurPage;
			// A fast swipe overrides position: positive velocity means the finger moved right,
			// which selects the previous page, and negative selects the next. setCurrentPage then
			// clamps or wraps the index.
			if (velocity > mMinVelocity) {
				page = mCurPage - 1;
			} else if (velocity < -mMinVelocity) {
				page = mCurPage + 1;
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mbDragging = false;
			setCurrentPage(page);
			break;
		}
		// Every event is consumed so the drag receives the full gesture.
		return true;
	}
}
