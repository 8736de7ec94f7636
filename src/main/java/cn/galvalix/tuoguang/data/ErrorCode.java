/*
 * Maps a server result code to a message. An unknown code falls back to a generic text that
 * includes the number, e.g. 1234 gives "请求失败（错误码 1234）".
 */
package cn.galvalix.tuoguang.data;

/**
 * 服务器 head.resultCode 对应的提示文字。不用 Context，可在工作线程调用。
 */
public class ErrorCode {

	public static String getString(int code) {
		switch (code) {
		case 0:
			return "操作成功";
		case 1001:
			return "账号或密码错误";
		case 1002:
			return "该账号已注册";
		case 1003:
			return "参数缺失或不正确";
		case 1004:
			return "登录已失效，请重新登录";
		case 1005:
			return "用户或照片不存在";
		case 1011:	// 第三方（微信）账号未注册
			return "该微信账号尚未注册";
		case 1043:
			return "已经打过招呼了";
		case 1050:
			return "暂无该解析";
		case 9998:	// 本地解析回复失败
			return "服务器返回的数据无法解析";
		case 9999:
			return "服务器错误，请稍后再试";
		default:
			return "请求失败（错误码 " + code + "）";
		}
	}
}
