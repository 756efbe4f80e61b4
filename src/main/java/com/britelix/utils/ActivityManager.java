/*
 * Keeps one process-wide list of open activities, with no duplicates. Every method synchronizes on
 * the instance, so an activity can be finished, or all activities except one class can be.
 */
package com.britelix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的 Activity 列表.
 */
public class ActivityManager {

	private static ActivityManager sInstance;

	private final List<Activity> mActivities = new ArrayList<>();

	public static synchronized ActivityManager get() {
		if (sInstance == null) {
			sInstance = new ActivityManager();
		}
		return sInstance;
	}

	public synchronized void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	/** 移出列表并结束 */
	public synchronized void finishActivity(Activity activity) {
		// finish is called only if the activity was in the list and is not already finishing.
		if (mActivities.remove(activity) && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/** 结束 cls 之外的所有 Activity */
	public synchronized void finishOthersActivity(Class<?> cls) {
		// Iterates over a copy, because finishActivity removes entries from mActivities.
		for (Activity activity : new ArrayList<>(mActivities)) {
			if (!activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}
}
