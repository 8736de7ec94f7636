/*
 * Parses one star entry of a palace from a JSON object: its name, descriptor, text and background
 * colours, and four-transformation markers. A "false" value for the descriptor or any siHua field
 * is treated as no value. name and siHua are cut to their leading characters.
 */
package cn.galvalix.tuoguang.data;

import android.graphics.Color;

import org.json.JSONObject;

public class XingXingData {

	XingXingType type;

	int index = -1;

	public String name = null;
	
	public String descriptor = null;

	public int color = -1;// 字体颜色

	public int bgcolor = -1;// 背景颜色

	// 本命四化
	public String siHua = null;
	
	public String daYunSiHua = null;
	public String liuNianSiHua = null;
	public String liuYueSiHua = null;
	public String liuRiSiHua = null;
	public enum XingXingType {
		XingXing_XianTian, XingXing_LiuNian, XingXing_DaYun, XingXing_LiuYue, XingXing_LiuRi
	}

	public XingXingData() {}

	@Override
	public String toString() {
		return super.toString();
	}

	public void init(JSONObject jsonObject) {

		index = jsonObject.optInt("index", -1);
		// Keeps only the first two characters of the star name.
		name = jsonObject.optString("name", null).substring(0, 2);
		descriptor = jsonObject.optString("descriptor", null);
		
		if(descriptor!=null&&descriptor.equals("false")){
			descriptor = null;
		}

		// Color.parseColor turns the colour string into a packed ARGB int.
		color = Color.parseColor(jsonObject.optString("color", null));// -1代表白色

		bgcolor = Color.parseColor(jsonObject.optString("bgcolor", null));
		
		// -1 is opaque white; replacing it with 0 gives a transparent background.
		if(bgcolor==-1){
			bgcolor = 0;
		}

		String s = jsonObject.optString("siHua", null);
		if(s!=null&&!s.equals("false")){
			// Keeps only the first character of the natal marker.
			siHua = s.substring(0, 1);
		}
		
		daYunSiHua = jsonObject.optString("daYunSiHua", null);
		if(daYunSiHua!=null&&daYunSiHua.equals("false")){
			daYunSiHua = null;
		}
		
		liuNianSiHua = jsonObject.optString("liuNianSiHua", null);
		if(liuNianSiHua!=null&&liuNianSiHua.equals("false")){
			liuNianSiHua = null;
		}
		
		liuYueSiHua = jsonObject.optString("liuYueSiHua", null);
		if(liuYueSiHua!=null&&liuYueSiHua.equals("false")){
			liuYueSiHua = null;
		}
		
		liuRiSiHua = jsonObject.optString("liuRiSiHua", null);
		if(liuRiSiHua!=null&&liuRiSiHua.equals("false")){
			liuRiSiHua = null;
		}
	}

}
