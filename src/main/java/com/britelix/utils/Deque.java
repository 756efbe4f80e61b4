/*
 * Wraps ArrayDeque so that each add and poll is synchronized on the instance. The capacity is only
 * the initial size, and the queue grows past it.
 */
package com.britelix.utils;

import java.util.ArrayDeque;

/**
 * 线程安全的双端队列; 空时 poll 返回 null.
 */
public class Deque<T> {

	private final ArrayDeque<T> mItems;

	public Deque(int capacity) {
		mItems = new ArrayDeque<>(capacity);
	}

	public synchronized void addFirst(T item) {
		mItems.addFirst(item);
	}

	public synchronized void addLast(T item) {
		mItems.addLast(item);
	}

	public synchronized T pollFirst() {
		return mItems.pollFirst();
	}

	public synchronized T pollLast() {
		return mItems.pollLast();
	}
}
