/*
 * Keeps the app's image folder path and the year the chart data was last uploaded. imageFolderPath
 * stays null until initAppData runs, so havePic returns false before that. The upload year is kept
 * in the SharedPreferences file that UserInfo also uses, so setThisYear and isOtherYear share that
 * state across launches.
 */
package cn.galvalix.tuoguang.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;

/**
 * 应用数据：图片目录、已下载图片登记、命盘数据上传的年份。
 */
public class AppData {
	private static final String TAG = "AppData";
	// 与 UserInfo 共用的配置文件
	private static final String PREFERENCES_NAME = "SharedPreferences_TuoGaung";
	private static final String KEY_MINGPAN_YEAR = "MingPanSavedYear";
	private static final String IMAGE_FOLDER = "images";

	// 图片目录，末尾不带 "/"
	public static String imageFolderPath = null;

	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final AppData mAppData = new AppData();

	private AppData() {
	}

	public static AppData getInstance() {
		return mAppData;
	}

	// 图片目录设为应用私有 files/images，不存在则创建；可重复调用
	public void initAppData(Context context) {
		File folder = new File(context.getFilesDir(), IMAGE_FOLDER);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		imageFolderPath = folder.getAbsolutePath();
	}

	// 图片文件确实在图片目录中才返回 true
	public static boolean havePic(String fileName) {
		return fileName != null && imageFolderPath != null
				&& new File(imageFolderPath, fileName).isFile();
	}

	// 刚下载完成的图片已写进图片目录，havePic 直接看文件，无需另记
	public static void addNewPic(String fileName) {
	}

	// 记下命盘数据上传成功的年份
	public static void setThisYear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		// commit writes synchronously, so a following isOtherYear sees the new value at once. The
		// year comes from the device's local calendar.
		settings.edit().putInt(KEY_MINGPAN_YEAR, Calendar.getInstance().get(Calendar.YEAR)).commit();
	}

	// 从未上传或上传于其他年份时返回 true
	public boolean isOtherYear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		// -1 never equals a real year, so a missing key makes this return true.
		int year = settings.getInt(KEY_MINGPAN_YEAR, -1);
		return year != Calendar.getInstance().get(Calendar.YEAR);
	}
}
