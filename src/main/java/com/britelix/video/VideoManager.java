/*
 * Keeps one VideoManager, created on the first get() under the class lock.
 */
package com.britelix.video;

/**
 * 视频模块的全局实例, 应用启动时创建。
 */
public class VideoManager {
	private static VideoManager sVideoManager = null;

	public static synchronized VideoManager get() {
		if (sVideoManager == null) {
			sVideoManager = new VideoManager();
		}
		return sVideoManager;
	}
}
