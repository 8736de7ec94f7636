/*
 * Builds every backend URL from one host and port, and holds shared colors and the twelve
 * branches. The URL_* strings are joined once when the class initializes, so a later change to
 * HOST reaches getIP but not those URLs.
 */
package cn.galvalix.tuoguang.data;

/**
 * 服务器地址与公用常量。后台主机只在 HOST 一处设置。
 */
public class Constants {
	// 后台主机（本机上的后台替代服务）
	public static String HOST = "127.0.0.1";
	// 后台 HTTP 端口
	private static final int HTTP_PORT = 18080;

	public static final String URL_BASE = "http://" + HOST + ":" + HTTP_PORT;
	public static final String URL_LOGIN = URL_BASE + "/comm";
	public static final String URL_SUPEI = URL_BASE + "/supei";
	public static final String URL_SIXIN = URL_BASE + "/message";
	// 分享到朋友圈的链接
	public static final String SHARE_URL = URL_BASE + "/share.html";
	// 登录时上报的 port 字段（聊天长连接端口）
	public static final String PORT = "18888";

	public static final int COLOR_RED_TEXT = 0xFFE8383D;
	public static final int COLOR_SUPEI_INDEX = 0xFF444444;

	// 十二地支，与命盘数据中的 diZhi 一致
	public static final String[] DIZHI = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未",
			"申", "酉", "戌", "亥" };

	// 聊天长连接的主机
	public static String getIP() {
		return HOST;
	}
}
