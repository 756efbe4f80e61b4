/*
 * Holds the application id and key strings as shared constants.
 */
package com.britelix.ucam_phone.qq;

public class QQConstants {

	public static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final String APP_KEY = "YOUR_QQ_APP_KEY";
}
