package com.britelix.ucam_phone.photo;

import java.io.File;

/**
 * 本地相册的一个文件：按扩展名区分图片和视频
 */
public class MediaFileInfo {
	private static final String[] PICTURE_EXT = { "jpg", "jpeg", "png", "bmp", "gif" };
	private static final String[] VIDEO_EXT = { "mp4", "mov", "avi", "3gp", "mkv", "ts" };

	private File mFile;
	private String mExt = "";
	private boolean mbCheck = false;

	public void setFile(File file) {
		mFile = file;
		String name = file.getName();
		mExt = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
	}

	public File getFile() {
		return mFile;
	}

	public String getPath() {
		return mFile.getAbsolutePath();
	}

	public boolean isPicture() {
		return hasExt(PICTURE_EXT);
	}

	public boolean isVideo() {
		return hasExt(VIDEO_EXT);
	}

	public boolean isChecked() {
		return mbCheck;
	}

	public void setCheck(boolean check) {
		mbCheck = check;
	}

	private boolean hasExt(String[] exts) {
		for (String ext : exts) {
			if (ext.equals(mExt)) return true;
		}
		return false;
	}
}
