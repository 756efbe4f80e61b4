package com.britelix.ucam_phone.forum;

import android.app.Activity;

/**
 * 上传到个人云空间：和 ShareDialog 的文件模式一样上传，post_status=private，只在云空间里看得到。
 */
public class PersonalSpaceDialog extends ShareDialog {

	public PersonalSpaceDialog(Activity activity) {
		super(activity);
		mPostStatus = "private";
	}
}
