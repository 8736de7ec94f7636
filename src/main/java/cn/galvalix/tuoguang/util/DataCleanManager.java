/*
 * Wipes the app's shared preferences, cache and files directories and every database, then
 * recreates the image folder. Preferences are cleared first with commit, which writes
 * synchronously, so the saved login is gone before any file work starts.
 */
package cn.galvalix.tuoguang.util;

import android.content.Context;

import cn.galvalix.tuoguang.data.AppData;

import java.io.File;

/**
 * 清除应用数据：配置、缓存、文件和数据库。退出登录时调用，之后不会再自动登录。
 */
public class DataCleanManager {
	private static final String TAG = "DataCleanManager";
	private static final String PREFERENCES_NAME = "SharedPreferences_TuoGaung";

	public static void cleanAllAppData(Context context) {
		// 登录信息等配置
		context.getSharedPreferences(PREFERENCES_NAME, 0).edit().clear().commit();
		// 缓存与文件
		deleteContents(context.getCacheDir());
		deleteContents(context.getFilesDir());
		// 数据库
		String[] databases = context.databaseList();
		if (databases != null) {
			for (String name : databases) {
				context.deleteDatabase(name);
			}
		}
		// 图片目录重新建好
		AppData.getInstance().initAppData(context);
	}

	// 删除目录下的全部内容，保留目录本身
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children are removed first, because File.delete fails on a directory that is not
				// empty.
				deleteContents(file);
			}
			if (!file.delete()) {
				TLog.w(TAG, "can't delete " + file);
			}
		}
	}
}
