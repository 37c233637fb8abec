/*
 * Prefixes a given suffix with the app's fixed package name.
 */
package app.util;

public abstract class AppPackageNames {
	public static String withAppPackage(String suffix) {
		return Const.APP_PACKAGE + suffix;
	}

	static class Const {
		static final String APP_PACKAGE = "com.example.music";
	}
}
