/*
 * Holds one palace of a chart, filled from JSON text in initGongWeiData and extended by
 * initXingXing and initXingYao, which may be called in any order after construction. The
 * constructor fixes the palace type and creates the empty xingYaoDatas map, so initXingYao can
 * append to it at once. initGongWeiData also builds derived display fields: tianGan_DiZhi, the
 * slash-joined ranges daXian and daYun_Begin_End, and liuNianArray. initXingXing replaces the star
 * map on each call, while initXingYao adds entries after the ones already there.
 */
package cn.galvalix.tuoguang.data;

import cn.galvalix.tuoguang.util.TLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GongWeiData {

	private static final String TAG = "GongWeiData";

	public enum GongWeiType {
		GongWei_XianTian, GongWei_LiuNian, GongWei_DaYun
	}

	private GongWeiType type;

	/**
	 * Stays -1 until parsing, and also when the JSON has no "index" key.
	 */
	int index = -1;

	// 宫位首行
	String tianGan, diZhi;

	/**
	 * Null until initXingXing runs; keys are 0..n-1 in array order.
	 */
	Map<Integer, XingXingData> xingxings = null;

	// 宫位次行
	public String gongWei,// 宫位
			daXianBeginYear, daXianEndYear, agePeriod_begin, agePeriod_end;

	public String daXian,daYun_Begin_End, daYunGongWei;

	// 宫位三行
	public String xuSui, changSheng;

	/**
	 * Filled at the end of initGongWeiData with taiSuiShaLu, liuNianSuiQian and liuNianJiangQian,
	 * in that order.
	 */
	public String[] liuNianArray = new String[3];

	// 宫位四行
	String taiSuiShaLu,// 神煞
			liuNianSuiQian, liuNianJiangQian,
			mingZhu,// 命主
			shenZhu,// 身主
			mingJu;// 命局

	// 宫位五行
	String liuNian;// 年
	String liuNianGanZhi;// 天干地支
	public String liuNianDouJun;// 斗君

	// 宫位六行
	int month;

	public String monthName;

	public String liuNianGongWei;

	public String tianGan_DiZhi;
	
	/**
	 * True only when the full gongWei text contains 身宫, checked before that text is cut to two
	 * characters.
	 */
	public boolean isShengGong = false;

	public GongWeiData(GongWeiType type) {
		this.type = type;
		xingYaoDatas = new LinkedHashMap<Integer, XingYaoData>();
	}

	public GongWeiType getType() {
		return this.type;
	}

	/**
	 * The opt calls fall back instead of throwing, so a JSONException can come only from parsing
	 * strData, and then no field is changed.
	 */
	public void initGongWeiData(String strData) {
		try {
			JSONObject jsonObject = new JSONObject(strData);

			index = jsonObject.optInt("index", -1);
			tianGan = jsonObject.optString("tianGan", null);
			diZhi = jsonObject.optString("diZhi", null);
			
			String gong = jsonObject.optString("gongWei", null);
			
			if(gong!=null){
				if(gong.contains("身宫")){
					isShengGong = true;
				}else{
					isShengGong = false;
				}
				// Only the first two characters are kept as the palace name, which is what
				// MingPanData compares against 命宫; the value needs at least two characters.
				this.gongWei = gong.substring(0, 2);
			}
			
			this.daXianBeginYear = jsonObject.optString("daXianBeginYear", null);
			this.daXianEndYear = jsonObject.optString("daXianEndYear", null);
			
			changSheng = jsonObject.optString("changSheng",
					null);
			taiSuiShaLu = jsonObject.optString("taiSuiShaLu",
					null);
			liuNianSuiQian = jsonObject.optString("liuNianSuiQian",
					null);
			liuNianJiangQian = jsonObject.optString("liuNianJiangQian",
					null);
			mingZhu = jsonObject.optString("mingZhu", null);
			shenZhu = jsonObject.optString("shenZhu", null);
			mingJu = jsonObject.optString("mingJu", null);

			monthName = jsonObject.optString("month", null);

			daYunGongWei = jsonObject.optString("daYunGongWei", null);

			if(daYunGongWei!=null){
				// Cut to two characters, like gongWei, so the chart can match it against 命宫.
				daYunGongWei = daYunGongWei.substring(0, 2);
			}

			liuNianGongWei = jsonObject.optString("liuNianGongWei", null);

			if(liuNianGongWei!=null){
				liuNianGongWei = liuNianGongWei.substring(0, 2);
			}
			
			xuSui = jsonObject.optString("xuSui", null);
			liuNian = jsonObject.optString("liuNian", null);

			liuNianGanZhi = jsonObject.optString("liuNianGanZhi",
					null);
			liuNianDouJun = jsonObject.optString("liuNianDouJun",
					null);

			tianGan_DiZhi = tianGan+diZhi;

			// Joins the two years with a slash; for example, begin 2 and end 11 give "2/11".
			daXian = daXianBeginYear+"/"+daXianEndYear;
			
			// 大运起止年龄
			this.agePeriod_begin = jsonObject.optString("agePeriod_begin", null);
			this.agePeriod_end = jsonObject.optString("agePeriod_end", null);
			daYun_Begin_End = agePeriod_begin+"/"+agePeriod_end;

			// Copies the three values parsed above, so this must run after they are read.
			this.liuNianArray[0] = this.taiSuiShaLu;
			this.liuNianArray[1] = this.liuNianSuiQian;
			this.liuNianArray[2] = this.liuNianJiangQian;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new map replaces any earlier stars; if an element is not an object, the stars added before
	 * it stay and the rest are skipped.
	 */
	public void initXingXing(String xingxingData) {
		xingxings = new LinkedHashMap<Integer, XingXingData>();
		try {
			JSONArray jsonArray = new JSONArray(xingxingData);
			int count = jsonArray.length();

			for (int i = 0; i < count; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				XingXingData xingxing = new XingXingData();
				xingxing.init(jsonObject);

				xingxings.put(i, xingxing);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds stars after the current entries instead of replacing them, so yun and liu stars can
	 * share one map.
	 */
	public void initXingYao(JSONObject xingyaoJson, XingYaoData.XingYaoType xingYaoType) {

		try {
			JSONArray starArray = xingyaoJson.getJSONArray("starArray");
			
			int count = starArray.length();
			
			//叠加
			int iCount = xingYaoDatas.size();
			
			int key = 0;
			for (int i = 0; i < count; i++) {
				JSONObject object = starArray.getJSONObject(i);
				XingYaoData data = new XingYaoData(xingYaoType);
				data.init(object);
				
				// Offsets by the current size; with 3 entries already present, a two-element array
				// goes to keys 3 and 4.
				key = i+iCount;
				
				xingYaoDatas.put(key, data);
			}
		} catch (JSONException e) {
			// Logs the full input so the rejected JSON can be seen.
			TLog.e(TAG, xingyaoJson.toString());
			e.printStackTrace();
		}
	}

	public Map<Integer, XingXingData> getXingxings() {
		return this.xingxings;
	}
	
	public String getMonth(){
		return this.monthName;
	}

	public Map<Integer, XingYaoData> getXingYaoDatas() {
		return this.xingYaoDatas;
	}

	/**
	 * Created in the constructor, so it is never null when read through getXingYaoDatas.
	 */
	Map<Integer, XingYaoData> xingYaoDatas = null;

	public String getXuSuiLine() {
		return "虚岁：" + xuSui + " 流年斗君：" + liuNianDouJun;
	}

	public String getLiuNianLine() {
		return "流年：" + liuNian;
	}

	/**
	 * Always returns null; MingPanData.getClickKeyValue passes this result on.
	 */
	public String getKeyValue() {
		return null;
	}

}
