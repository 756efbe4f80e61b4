/*
 * Checks MaterialRefreshLayout's pull gestures by sending synthetic touch streams to a layout
 * sized 480 by 800 around a ListView, and records the listener's calls. The expected event list
 * shows which finish calls report, and that a pull up loads more only after setLoadMore(true).
 */
package com.britelix.view.MaterialRefresh;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pull down to refresh, pull up to load more (only once allowed), and the finish callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MaterialRefreshLayoutTest {

	private final List<String> mEvents = new ArrayList<>();

	/**
	 * Sends down, two moves and up at x = 100, 20 ms apart on one down time. The first move lies
	 * halfway, so a drag from 100 to 500 sends y values 100, 300, 500 and 500.
	 */
	private static void drag(MaterialRefreshLayout layout, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { fromY, (fromY + toY) / 2, toY, toY };
		for (int i = 0; i < actions.length; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void pullsRefreshAndLoadMore() {
		Context ctx = RuntimeEnvironment.getApplication();
		ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		MaterialRefreshLayout layout = new MaterialRefreshLayout(ctx);
		layout.addView(list);
		// Called by hand because the layout is built in code rather than inflated, so no inflater
		// calls it.
		layout.onFinishInflate();
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
		layout.setMaterialRefreshListener(new MaterialRefreshListener() {
			public void onRefresh(MaterialRefreshLayout l) { mEvents.add("refresh"); }
			public void onRefreshLoadMore(MaterialRefreshLayout l) { mEvents.add("more"); }
			public void onFinishRefresh() { mEvents.add("refreshed"); }
			public void onFinishRefreshLoadMore() { mEvents.add("loaded"); }
		});

		drag(layout, 100, 500);
		// No load is running, so this adds no "loaded" event; the finishRefresh that follows adds
		// "refreshed".
		layout.finishRefreshLoadMore();
		layout.finishRefresh();
		// A pull up before setLoadMore(true) records nothing.
		drag(layout, 600, 100);
		layout.setLoadMore(true);
		drag(layout, 600, 100);
		layout.finishRefreshLoadMore();
		// The refresh already finished above, so this adds nothing and the list ends with
		// "loaded".
		layout.finishRefresh();
		assertEquals(Arrays.asList("refresh", "refreshed", "more", "loaded"), mEvents);
	}
}
