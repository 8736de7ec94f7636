/*
 * Reads up to 20000 comma-separated person lines from a text file and runs each birthdate through
 * the JavaScript engine held by MainApplication. It then appends the results, one pipe-separated
 * line per person, to an output file. start fills allPersonInfo, then startGetJS takes the line at
 * iCount and sends JS_Code_BAZI. The handler runs one script per message, and jsInterface stores
 * each result and sends the next code: BaZi, MingPan, extend info, then JS_OK, which writes the
 * line and calls startGetJS again. One record is in flight at a time, kept in the instance fields.
 */
package cn.galvalix.tuoguang;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.galvalix.tuoguang.js.JSInterface;
import cn.galvalix.tuoguang.main.MainApplication;
import cn.galvalix.tuoguang.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class CreateMoreUser {

	/**
	 * Expects at least three comma-separated fields: name, gender flag, birthdate. With fewer
	 * fields this throws ArrayIndexOutOfBoundsException. A flag of "1" gives 女 and any other value
	 * gives 男. Returns false when the line was passed over and the next one already started.
	 */
	private boolean initOldInfo(String info) {
		// _Gender must be set before getJS_SaveUserInfo runs, because that method writes it into
		// the script.
		String strInfo[] = info.split(",");
		_Name = strInfo[0];
		if (strInfo[1].equals("1")) {
			_Gender = "女";
		} else {
			_Gender = "男";
		}
		
		// 格式: yyyy/MM/dd HH:mm:ss
		_oldInfo = strInfo[2];
		try {
			// This call also sets the year field, which the range check below reads, so it must
			// come first; an unparseable birthdate throws here and the line is skipped.
			_JS_info = getJS_SaveUserInfo(strInfo[2]);
		} catch (Exception e) {
			e.printStackTrace();
			// iCount moves past this line and startGetJS starts the next one from here, so the
			// false return tells the caller not to advance iCount or start the chain itself.
			iCount++;
			startGetJS();
			return false;
		}

		// For example, 1899/03/01 00:00:00 gives year 1899 and is skipped the same way.
		if (year < 1901 || year > 2100) {
			iCount++;
			startGetJS();
			return false;
		}
		return true;
	}

	private static final String TAG = "CreateMoreUser";
	// 原数据
	private static final String _InputFilePath = "/mnt/sdcard/tgg_users.txt";

	// 新数据
	private static final String _OUTPutFilePath = "/mnt/sdcard/new_users.txt";
	private static final int COUNT = 20000;

	private Context mContext = null;

	private int iCount = 0;

	public CreateMoreUser(Context context) {
		mContext = context;
	}

	public void start() {
		readUserInfoByLine();
		startGetJS();
	}

	// 开始从数据中拿取下一个用户
	private void startGetJS() {
		// The first null slot marks where readUserInfoByLine stopped filling; if the input file is
		// missing, slot 0 is null and nothing runs.
		if (iCount < allPersonInfo.length && allPersonInfo[iCount] != null) {
			Log.e(TAG, "ICount : " + iCount + " -> " + allPersonInfo[iCount]);
			if (!initOldInfo(allPersonInfo[iCount]))
				return;
			// iCount advances before the chain starts, so the startGetJS call on the JS_OK path
			// picks the following record.
			iCount += 1;

			MainApplication.getInstance().setUserInfo(_JS_info);
			handler.sendEmptyMessage(JS_Code_BAZI);
		}
	}

	// 该JS 设置用户信息
	public String getJS_SaveUserInfo(String mBirthdate) {
		// For "1990/05/17 14:30:00" and 男, the birthday part is 1990-05-17- followed by
		// Tools.getChineseTime(14), and year becomes 1990.
		Date d = Tools.StringToDate(mBirthdate, "yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String result = "javascript:saveUserInfo(\"{'sysFont':'0',";
		result += "'name':'XXX','gender':'" + _Gender + "','birthday':'";

		int hh = d.getHours();
		result += sdf.format(d);
		result += "-" + Tools.getChineseTime(hh);
		result += "', 'isLunarDate' :'false'";
		result += "}\")";
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		year = calendar.get(Calendar.YEAR);
		
		return result;
	}
	
	// 用户的信息
	private String[] allPersonInfo = new String[COUNT];
	private String[] _AllNewPersonInfo = new String[COUNT];

	// 旧信息中所拿取的信息
	private String _Gender = null;
	private String _Birthday = null;
	private String _oldInfo = null;
	private String _newInfo = null;
	int year = 0;

	private String _Name = null;
	private String _JS_info = null;

	/**
	 * A result without the expected marker ("-" for BaZi, "{" for the other two) sends no message,
	 * so that record is not written and no later record starts.
	 */
	private JSInterface jsInterface = new JSInterface() {

		@Override
		public void callback(final int callbackCode, String value) {
			switch (callbackCode) {
			case JS_Code_BAZI:

				if (value.contains("-")) {
					_BaZi = value;
					handler.sendEmptyMessage(JS_CALLBACK_CODE_MingPan);
				}

				break;

			case JS_CALLBACK_CODE_MingPan:

				if (value.contains("{")) {
					_MingPanInfo = value;
					handler.sendEmptyMessage(JS_CALLBACK_CODE_SubInfo);
				}

				break;

			case JS_CALLBACK_CODE_SubInfo:

				if (value.contains("{")) {

					_ExtendInfo = value;
					handler.sendEmptyMessage(JS_OK);
				}

				break;

			default:
				break;
			}
		}
	};

	private static final int JS_CALLBACK_CODE_MingPan = 10002;
	private static final int JS_CALLBACK_CODE_SubInfo = 10003;
	private static final int JS_OK = 10004;
	private static final int JS_Code_BAZI = 10001;

	/**
	 * Built without a Looper argument, so messages run on the thread that created this object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case JS_Code_BAZI:

				MainApplication
						.getInstance()
						.runJsFunction(
								JS_Code_BAZI,
								"javascript:getBaZi()",
								CreateMoreUser.this.jsInterface);

				break;

			case JS_OK:
				writeLineAndNext();

				break;

			case JS_CALLBACK_CODE_MingPan:

				MainApplication
						.getInstance()
						.runJsFunction(
								JS_CALLBACK_CODE_MingPan,
								"javascript:getPersonalMingPanInfo()",
								CreateMoreUser.this.jsInterface);

				break;

			case JS_CALLBACK_CODE_SubInfo:

				MainApplication
						.getInstance()
						.runJsFunction(
								JS_CALLBACK_CODE_SubInfo,
								"javascript:getPersonalExtendInfo()",
								CreateMoreUser.this.jsInterface);

				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private String _BaZi = null;
	private String _MingPanInfo = null;
	private String _ExtendInfo = null;

	private void writeLineAndNext() {
		// For example, a BaZi of "A-B-C" is stored as "ABC" between the birthdate and the MingPan
		// JSON.
		String newInfo = _Name + "|" + _Gender + "|" + _oldInfo + "|" + _BaZi.replace("-", "") + "|" + _MingPanInfo + "|" + _ExtendInfo;
		writeLine(newInfo);
		startGetJS();
	}

	private void writeLine(String line) {
		BufferedWriter out;
		try {
			// Append mode plus close per line keeps every finished record on disk if the run stops
			// midway, and keeps lines from earlier runs.
			out = new BufferedWriter(new FileWriter(new File(_OUTPutFilePath),
					true));
			out.write(line);
			out.newLine();
			out.flush();
			out.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 读取整个输入文件的内容
	 */
	private String readFile() {
		String res = "";
		try {

			FileInputStream fin = new FileInputStream(_InputFilePath);

			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void readUserInfoByLine() {
		InputStreamReader isr;
		try {

			FileInputStream fis = new FileInputStream(_InputFilePath);
			isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";

			int i = 0;

			// Slots past the last line read stay null, which startGetJS treats as the end.
			while (((line = br.readLine()) != null) && i < COUNT) {

				line.split(",");

				allPersonInfo[i] = new String(line);
				i += 1;

			}
			br.close();
			isr.close();
			fis.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
