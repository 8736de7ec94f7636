/*
 * Models one chart of twelve palaces, keyed 1 to 12, all created in the constructor with a palace
 * type that matches the chart type. Callers then fill each palace by key through initGongWei and
 * initXingXing, and can add star sets to every palace through initXingYao. getLinePoint finds the
 * palace whose name field for this chart type is 命宫. It returns that palace's branch along with
 * the branches 4, 8 and 6 places further on in Constants.DIZHI. The palaces must be parsed before
 * getLinePoint or getGongWeiDataByDiZhi runs, because both read fields that parsing sets.
 */
package cn.galvalix.tuoguang.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MingPanData {

	private static final String TAG = "MingPanData";

	public enum MingPanType {
		MingPan_XianTian, MingPan_LiuNian, MingPan_DaYun
	}

	private MingPanType mPanType;

	/**
	 * Keys 1..12 are inserted in order, and the LinkedHashMap keeps that order for iteration.
	 */
	private Map<Integer, GongWeiData> gongWeiData = new LinkedHashMap<Integer, GongWeiData>();

	private String xuSui = null;
	private String liuNianDouJun = null;
	private String liuNian = null;
	private String liuNianGanZhi = null;

	private String mMingPanText;

	private int year;// 流年属于哪年
	private int step; // 大运是第几步（第几大运）

	/**
	 * Element i of the array feeds palace key i+1, so the array is expected in palace order. A
	 * parse failure of the whole text changes nothing.
	 */
	public void initXingYao(XingYaoData.XingYaoType xingYaoType, String xingYaoJson) {

		JSONArray jsonArray = null;

		try {
			jsonArray = new JSONArray(xingYaoJson);
		} catch (JSONException e) {

			e.printStackTrace();
			// Malformed stars leave the palaces without them.
			return;
		}
		int count = jsonArray.length();

		switch (xingYaoType) {
		case XingYao_YunYao:
			for (int i = 0; i < count; i++) {
				// Offset by one because palace keys start at 1, while array positions start at 0.
				GongWeiData data = gongWeiData.get(i + 1);

				try {
					data.initXingYao(jsonArray.getJSONObject(i),
							XingYaoData.XingYaoType.XingYao_YunYao);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			break;
		case XingYao_LiuYao:
			for (int i = 0; i < count; i++) {
				GongWeiData data = gongWeiData.get(i + 1);

				try {
					data.initXingYao(jsonArray.getJSONObject(i),
							XingYaoData.XingYaoType.XingYao_LiuYao);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Builds a yearly chart for the given year.
	 */
	public MingPanData(int year) {
		this.mPanType = MingPanType.MingPan_LiuNian;

		this.mMingPanText = "流年命盘";

		this.year = year;

		// 需要初始化子到亥12个宫位
		for (int i = 1; i <= 12; i++) {
			GongWeiData data = new GongWeiData(
					GongWeiData.GongWeiType.GongWei_LiuNian);

			this.gongWeiData.put(i, data);
		}
	}

	/**
	 * The type argument is not read; this overload always builds a DaYun chart, labelled with the
	 * step number.
	 */
	public MingPanData(MingPanType type, int step) {
		this.mPanType = MingPanType.MingPan_DaYun;

		this.mMingPanText = "第" + step + "大运";
		this.step = step;

		// 需要初始化子到亥12个宫位
		for (int i = 1; i <= 12; i++) {
			GongWeiData data = new GongWeiData(
					GongWeiData.GongWeiType.GongWei_DaYun);

			this.gongWeiData.put(i, data);
		}
	}

	public MingPanData(MingPanType type) {
		this.mPanType = MingPanType.MingPan_XianTian;// 始终为先天命盘

		this.mMingPanText = "先天命盘";

		// 需要初始化子到亥12个宫位
		for (int i = 1; i <= 12; i++) {
			GongWeiData data = new GongWeiData(
					GongWeiData.GongWeiType.GongWei_XianTian);

			this.gongWeiData.put(i, data);
		}
	}

	public MingPanType getMingPanType() {
		return this.mPanType;
	}

	public String getIntroduce() {
		return this.mMingPanText;
	}

	// 初始化第index个宫位的数据
	public void initGongWei(int index, String strData) {
		// The index must be a key from 1 to 12, or the lookup finds no palace.
		GongWeiData data = this.gongWeiData.get(index);
		data.initGongWeiData(strData);
	}

	// 初始化第index个宫位对应的星象数据
	public void initXingXing(int index, String xingxingData) {
		GongWeiData data = this.gongWeiData.get(index);
		data.initXingXing(xingxingData);
	}

	public Map<Integer, GongWeiData> getGongWeiData() {
		return this.gongWeiData;
	}

	// 根据地支取宫位数据
	public GongWeiData getGongWeiDataByDiZhi(String dizhi) {
		GongWeiData data = null;

		int count = this.gongWeiData.size();

		// The loop includes key 0, which has no entry, so the null check skips it.
		for (int i = 0; i <= count; i++) {
			data = this.gongWeiData.get(i);

			if (data != null && data.diZhi.equals(dizhi))
				return data;
		}

		return null;
	}

	/**
	 * Returns four branches: the branch of the 命宫 palace, then the two palaces that form a trine
	 * with it, and finally the opposite palace.
	 */
	public String[] getLinePoint() {
		String[] sizhi = new String[4];

		int count = this.gongWeiData.size();
		GongWeiData data = null;

		String mingGongDiZhi = null;

		// 决定命宫
		switch (mPanType) {
		case MingPan_XianTian:
			data = null;

			for (int i = 0; i <= count; i++) {
				data = this.gongWeiData.get(i);

				// Compares against the two-character name kept by GongWeiData parsing.
				if (data != null && data.gongWei.equals("命宫")) {
					mingGongDiZhi = data.diZhi;

					break;
				}
			}

			sizhi[0] = mingGongDiZhi;

			break;

		case MingPan_LiuNian:
			// 如果是流年宫位，就是流年命宫对应地支
			data = null;

			for (int i = 0; i <= count; i++) {
				data = this.gongWeiData.get(i);

				if (data != null
						&& data.liuNianGongWei.equals("命宫")) {
					mingGongDiZhi = data.diZhi;

					break;
				}
			}

			sizhi[0] = mingGongDiZhi;
			break;
		case MingPan_DaYun:
			data = null;

			// 如果是大运宫位，就是大运命宫对应地支
			for (int i = 0; i <= count; i++) {
				data = this.gongWeiData.get(i);

				if (data != null
						&& data.daYunGongWei.equals("命宫")) {
					mingGongDiZhi = data.diZhi;

					break;
				}
			}

			sizhi[0] = mingGongDiZhi;
			break;

		default:
			break;
		}

		// 决定三方四正
		int distance = 0;
		int len = Constants.DIZHI.length;
		for (int j = 0; j < len; j++) {
			if (Constants.DIZHI[j].equals(mingGongDiZhi)) {
				distance = j;

				break;
			}
		}

		// Offsets wrap modulo 12; with 命宫 at index 2, the other three points are indices 6, 10 and
		// 8.
		sizhi[1] = Constants.DIZHI[(distance + 4) % 12];

		sizhi[2] = Constants.DIZHI[(distance + 8) % 12];

		// 第四位与命宫对冲
		sizhi[3] = Constants.DIZHI[(distance + 6) % 12];

		return sizhi;
	}

	// 点击了什么地支
	public String getClickKeyValue(String dizhi) {
		// Finds the clicked palace by branch and returns its key value.
		GongWeiData data = getGongWeiDataByDiZhi(dizhi);

		return data.getKeyValue();
	}

}
