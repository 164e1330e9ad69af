/*
 * Holds static, non-final update settings: the update descriptor URL, the APK download URL and the
 * current version code.
 */
package com.we.util;

public class Config {
	public static String updateUrl = "http://www.deals.example/update/UpdateVersion.xml";
	public static String apkUrl = "http://www.deals.example/update/App.apk";
	public static int versionCode = 1;
}
