/*
 * Wraps its first child, a scrolling list, with two ProgressBars and turns vertical drags into
 * refresh and load-more requests. onInterceptTouchEvent claims a drag once it passes the touch
 * slop while the list cannot scroll further that way. onTouchEvent then follows the finger at half
 * speed and, on release, starts a refresh or a load if that half distance reached mTrigger. mDownY
 * is shared by both touch methods. mbRefreshing and mbLoadingMore block new gestures until the
 * matching finish method clears them.
 */
package com.britelix.view.MaterialRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 下拉刷新, 上拉加载更多 around one list (ListView or GridView, its only child in the layout): pulling the
 * list down from its top calls onRefresh, pulling it up from its end calls onRefreshLoadMore (once
 * setLoadMore(true)); a progress sign shows until finishRefresh() or finishRefreshLoadMore(). With
 * setIsOverLay(true) the sign lies over the list, otherwise the list moves aside for it.
 */
public class MaterialRefreshLayout extends FrameLayout {

	/**
	 * Pull distance in dp that starts an action; at density 2 it gives mTrigger 120 px and
	 * progress signs of 80 px.
	 */
	private static final int TRIGGER_DP = 60;

	private View mChildView;
	private ProgressBar mHeadView;
	private ProgressBar mFootView;
	private MaterialRefreshListener mListener;
	private boolean mbOverLay = false;
	private boolean mbLoadMore = false;
	private boolean mbRefreshing = false;
	private boolean mbLoadingMore = false;
	private float mDownY;
	/**
	 * Pixels a finger must travel before the drag is taken from the list.
	 */
	private int mTouchSlop;
	private int mTrigger;

	public MaterialRefreshLayout(Context context) {
		this(context, null);
	}

	public MaterialRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTrigger = (int) (TRIGGER_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The ProgressBars are added after this, so index 0 stays the list and the bars draw above
		// it.
		mChildView = getChildAt(0);
		int size = mTrigger * 2 / 3;
		mHeadView = new ProgressBar(getContext());
		mHeadView.setVisibility(GONE);
		addView(mHeadView, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mFootView = new ProgressBar(getContext());
		mFootView.setVisibility(GONE);
		addView(mFootView, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setMaterialRefreshListener(MaterialRefreshListener listener) {
		mListener = listener;
	}

	public void setIsOverLay(boolean bOverLay) {
		mbOverLay = bOverLay;
	}

	public void setLoadMore(boolean bLoadMore) {
		mbLoadMore = bLoadMore;
	}

	private boolean isBusy() {
		// Without a child there is nothing to test scrolling on, and while a refresh or load runs
		// no new pull may start.
		return mChildView == null || mbRefreshing || mbLoadingMore;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isBusy()) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Both touch methods measure from this point, because the DOWN that started the
			// gesture may have gone to the list.
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			// canScrollVertically(-1) is false only when the list is at its top, so a downward
			// drag there becomes a pull.
			if (dy > mTouchSlop && !mChildView.canScrollVertically(-1)) {
				return true;
			}
			// An upward drag is claimed only with load-more enabled and the list at its end.
			if (dy < -mTouchSlop && mbLoadMore && !mChildView.canScrollVertically(1)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isBusy()) {
			return super.onTouchEvent(ev);
		}
		// Half the finger travel, so a 240 px drag gives pull 120, which reaches a 120 px trigger.
		float pull = (ev.getY() - mDownY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The list did not take the DOWN, so the layout keeps the whole gesture.
			return true;
		case MotionEvent.ACTION_MOVE:
			mHeadView.setVisibility(pull > 0 ? VISIBLE : GONE);
			mFootView.setVisibility(pull < 0 ? VISIBLE : GONE);
			// The shift is clamped to ±mTrigger, so a pull of 200 against a trigger of 120 moves
			// the list 120.
			moveChild(Math.max(-mTrigger, Math.min(mTrigger, pull)));
			return true;
		case MotionEvent.ACTION_UP:
			// The unclamped pull decides the action on release; anything short of the trigger
			// springs back.
			if (pull >= mTrigger) {
				startRefresh();
			} else if (-pull >= mTrigger && mbLoadMore) {
				startLoadMore();
			} else {
				reset();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void moveChild(float y) {
		// In overlay mode the list stays put and the progress sign simply shows over it.
		if (!mbOverLay) {
			mChildView.setTranslationY(y);
		}
	}

	private void reset() {
		mHeadView.setVisibility(GONE);
		mFootView.setVisibility(GONE);
		moveChild(0);
	}

	/** 开始刷新, as if the user had pulled the list down */
	private void startRefresh() {
		mbRefreshing = true;
		mFootView.setVisibility(GONE);
		mHeadView.setVisibility(VISIBLE);
		// The list stays shifted by the head's height so the spinner keeps its room while the
		// refresh runs.
		moveChild(mHeadView.getLayoutParams().height);
		// The busy flag is set before the callback, so a listener that calls finishRefresh at once
		// clears it again.
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/** 开始加载更多, as if the user had pulled the list up */
	private void startLoadMore() {
		mbLoadingMore = true;
		mHeadView.setVisibility(GONE);
		mFootView.setVisibility(VISIBLE);
		moveChild(-mFootView.getLayoutParams().height);
		if (mListener != null) {
			mListener.onRefreshLoadMore(this);
		}
	}

	public void finishRefresh() {
		// Returning early when no refresh runs means onFinishRefresh fires at most once per
		// refresh.
		if (!mbRefreshing) {
			return;
		}
		mbRefreshing = false;
		reset();
		if (mListener != null) {
			mListener.onFinishRefresh();
		}
	}

	public void finishRefreshLoadMore() {
		if (!mbLoadingMore) {
			return;
		}
		mbLoadingMore = false;
		reset();
		if (mListener != null) {
			mListener.onFinishRefreshLoadMore();
		}
	}
}
