/* 农历（1900–2050）与节气。公历日期一律以儒略日数 (JDN) 计算。 */
var GAN = '甲乙丙丁戊己庚辛壬癸', ZHI = '子丑寅卯辰巳午未申酉戌亥';

/* 标准农历数据表：每年一项。低 4 位 = 闰月（0 无）；第 16..5 位 = 正月..十二月大（1 为 30 天）；第 17 位 = 闰月大 */
var LUNAR_INFO = [
	0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
	0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
	0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
	0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
	0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
	0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
	0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
	0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
	0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
	0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
	0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
	0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
	0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
	0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
	0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
	0x14b63];
var LUNAR_BASE_JDN = 2415051; // 农历 1900 年正月初一 = 公历 1900-01-31

function mod(a, n) { n = n || 12; return ((a % n) + n) % n; }

function toJdn(y, m, d) {
	var a = Math.floor((14 - m) / 12), yy = y + 4800 - a, mm = m + 12 * a - 3;
	return d + Math.floor((153 * mm + 2) / 5) + 365 * yy + Math.floor(yy / 4) - Math.floor(yy / 100) + Math.floor(yy / 400) - 32045;
}

function fromJdn(j) {
	var a = j + 32044, b = Math.floor((4 * a + 3) / 146097), c = a - Math.floor(146097 * b / 4);
	var d = Math.floor((4 * c + 3) / 1461), e = c - Math.floor(1461 * d / 4), m = Math.floor((5 * e + 2) / 153);
	return { y: 100 * b + d - 4800 + Math.floor(m / 10), m: m + 3 - 12 * Math.floor(m / 10), d: e - Math.floor((153 * m + 2) / 5) + 1 };
}

/* 农历 y 年的月份表：[{m, leap, days}]，闰月排在同号月之后 */
function lunarMonths(y) {
	var info = LUNAR_INFO[y - 1900], leap = info & 0xf, list = [];
	for (var m = 1; m <= 12; m++) {
		list.push({ m: m, leap: false, days: (info & (0x10000 >> m)) ? 30 : 29 });
		if (m === leap) list.push({ m: m, leap: true, days: (info & 0x10000) ? 30 : 29 });
	}
	return list;
}

/* 公历 → 农历 {y, m, d, leap} */
function solarToLunar(y, m, d) {
	var off = toJdn(y, m, d) - LUNAR_BASE_JDN, ly = 1900, months, i;
	for (;;) {
		months = lunarMonths(ly);
		var total = 0;
		for (i = 0; i < months.length; i++) total += months[i].days;
		if (off < total) break;
		off -= total;
		ly++;
	}
	for (i = 0; off >= months[i].days; i++) off -= months[i].days;
	return { y: ly, m: months[i].m, d: off + 1, leap: months[i].leap };
}

/* 农历 → 公历 {y, m, d}；该年没有这个闰月时按平月，日数超出月长时取月末 */
function lunarToSolar(y, m, d, leap) {
	var j = LUNAR_BASE_JDN, yy, i, ms;
	for (yy = 1900; yy < y; yy++)
		for (ms = lunarMonths(yy), i = 0; i < ms.length; i++) j += ms[i].days;
	ms = lunarMonths(y);
	if (leap && (LUNAR_INFO[y - 1900] & 0xf) !== m) leap = false;
	for (i = 0; ms[i].m !== m || ms[i].leap !== !!leap; i++) j += ms[i].days;
	return fromJdn(j + Math.min(d, ms[i].days) - 1);
}

/* 太阳视黄经（度），Meeus《天文算法》第 25 章低精度公式；jde 为力学时儒略日 */
function sunLongitude(jde) {
	var t = (jde - 2451545) / 36525, r = Math.PI / 180;
	var l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
	var m = (357.52911 + 35999.05029 * t - 0.0001537 * t * t) * r;
	var c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m) + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
	var om = (125.04 - 1934.136 * t) * r;
	return mod(l0 + c - 0.00569 - 0.00478 * Math.sin(om), 360);
}

/* 太阳到达黄经 deg 的北京时间日期的 JDN；jdn0 为靠近该节气的一天 */
function termJdn(jdn0, deg) {
	var jd = jdn0;
	for (var i = 0; i < 6; i++) jd += (mod(deg - sunLongitude(jd) + 180, 360) - 180) * 365.2422 / 360;
	var y = (jd - 2451545) / 365.25 + 2000, dt = (32 * Math.pow((y - 1820) / 100, 2) - 20) / 86400; // ΔT（秒）近似
	return Math.floor(jd - dt + 8 / 24 + 0.5); // 力学时 → 世界时 → 北京时间，取日
}

/* 上式误差在 ±15 分钟内；1901–2049 年里节气时刻离午夜过近、按日算错的 7 个节（与精确历表比对得出），各推后一天 */
var JIE_FIX = { '1912-9': 1, '1917-11': 1, '2014-2': 1, '2016-6': 1, '2040-9': 1, '2045-6': 1, '2047-2': 1 };

/* 公历 y 年的 12 个"节"的 JDN：[小寒, 立春, 惊蛰, 清明, 立夏, 芒种, 小暑, 立秋, 白露, 寒露, 立冬, 大雪] */
function jieOfYear(y) {
	var list = [];
	for (var i = 0; i < 12; i++)
		list.push(termJdn(toJdn(y, 1, 6) + Math.round(i * 30.44), mod(285 + 30 * i, 360)) + (JIE_FIX[y + '-' + i] || 0));
	return list;
}
