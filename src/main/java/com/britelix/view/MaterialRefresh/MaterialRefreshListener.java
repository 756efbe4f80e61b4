package com.britelix.view.MaterialRefresh;

/**
 * 下拉刷新/上拉加载的回调 of MaterialRefreshLayout. onFinishRefresh and onFinishRefreshLoadMore follow
 * finishRefresh() and finishRefreshLoadMore() when that refresh or load was running.
 */
public interface MaterialRefreshListener {

	void onRefresh(MaterialRefreshLayout materialRefreshLayout);

	void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);

	void onFinishRefresh();

	void onFinishRefreshLoadMore();
}
