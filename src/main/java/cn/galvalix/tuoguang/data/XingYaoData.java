/*
 * Holds one yun or liu star, with its name, its short name and the type given at construction.
 */
package cn.galvalix.tuoguang.data;

import org.json.JSONObject;

public class XingYaoData {
	public enum XingYaoType {
		XingYao_YunYao, XingYao_LiuYao
	}

	String name;
	public String shortName;

	public XingYaoType type;

	public XingYaoData(XingYaoType yaoType) {
		this.type = yaoType;
	}

	public void print() {
	}

	public void init(JSONObject object) {
		name = object.optString("name", null);
		shortName = object.optString("shortName", null);
	}
}
