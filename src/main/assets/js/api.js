/* 供 Java 调用的全局函数。每次调用都恰好经 JSData.setString 回答一次字符串（出错时回答 "error: …"），函数本身不返回值。 */

var me = null, ta = null, session = null, charts = {}, lastToken = null, tokenCount = 0;

function answer(fn) {
	var out;
	try {
		out = fn();
		if (typeof out !== 'string') out = JSON.stringify(out);
		if (typeof out !== 'string') throw new Error('no answer');
	} catch (e) {
		out = 'error: ' + (e && e.message ? e.message : e);
	}
	JSData.setString(out);
}

/* 单引号对象字面量文本（带 \' \\ \uXXXX 转义）→ {键: 值} */
function parseLiteral(s) {
	var o = {}, re = /(['"])((?:\\[\s\S]|(?!\1)[^\\])*)\1\s*:\s*(['"])((?:\\[\s\S]|(?!\3)[^\\])*)\3/g, m;
	while ((m = re.exec(s))) o[unescapeJs(m[2])] = unescapeJs(m[4]);
	return o;
}

function unescapeJs(s) {
	return s.replace(/\\(u[0-9a-fA-F]{4}|x[0-9a-fA-F]{2}|[\s\S])/g, function (a, e) {
		return e.length > 1 ? String.fromCharCode(parseInt(e.substr(1), 16)) : ({ n: '\n', r: '\r', t: '\t', b: '\b', f: '\f', v: '\v', '0': '\0' })[e] || e;
	});
}

/* 出生资料 → 人：生日 "y-M-d-X时"（月前可带"闰"表示闰月），lunar 为真时是农历 */
function person(name, gender, birthday, lunar) {
	var r = /^\s*(\d{4})\D+?(闰|[Ll-])?0*(\d{1,2})\D+?0*(\d{1,2})\D*?([\s\S]*)$/.exec(birthday), h = -1, i;
	if (!r) throw new Error('bad birthday ' + birthday);
	for (i = 0; i < r[5].length && h < 0; i++) h = ZHI.indexOf(r[5].charAt(i));
	if (h < 0) throw new Error('bad hour ' + birthday);
	var y = +r[1], m = +r[3], d = +r[4];
	if (y < 1900 || y > 2050 || m < 1 || m > 12 || d < 1 || d > (lunar ? 30 : 31)) throw new Error('date out of range ' + birthday);
	var s = lunar ? lunarToSolar(y, m, d, !!r[2]) : { y: y, m: m, d: d };
	if (s.y < 1901 || s.y > 2050) throw new Error('date out of range ' + birthday);
	var l = solarToLunar(s.y, s.m, s.d);
	return { name: name, male: gender !== '女', sy: s.y, sm: s.m, sd: s.d, ly: l.y, lm: l.m, ld: l.d, leap: l.leap, h: h };
}

function personOf(text) {
	var o = parseLiteral(text);
	return person(o.name, o.gender, o.birthday, o.isLunarDate === 'true');
}

/* 今天（saveSession 给的日期，未给时取本机日期） */
function today() {
	if (session) return session;
	var t = new Date();
	return { y: t.getFullYear(), m: t.getMonth() + 1, d: t.getDate() };
}

function need(p) { if (!p) throw new Error('no person saved'); return ziWei(p); }

function chartOf(arg) {
	var c = charts[String(arg).split(',')[0]] || charts[lastToken];
	if (!c) throw new Error('no chart saved');
	return c;
}

function thisLunarYear() { var t = today(); return solarToLunar(t.y, t.m, t.d).y; }

/* 一宫主星，以逗号相连 */
function starText(c, b) { return mainStars(c, b).join(','); }

/* 宫 b 与其三合宫的生肖 */
function zodiacs(b) { return [SHENG_XIAO.charAt(b), SHENG_XIAO.charAt(mod(b + 4)), SHENG_XIAO.charAt(mod(b + 8))].join(','); }

/* 问题答案：宫 name 的第一颗主星（空宫取对宫） */
function firstStar(c, name, label) {
	var star = mainStars(c, palaceOf(c, name))[0];
	return { request: star, prepend: label + '：' + star + '。', append: '' };
}

function saveSession(s) { answer(function () { var a = String(s).split(','); session = { y: +a[0], m: +a[1], d: +a[2] }; return 'ok'; }); }

function saveUserInfo(s) { answer(function () { me = personOf(s); return 'ok'; }); }

function saveTaInformation(s) { answer(function () { ta = personOf(s); return 'ok'; }); }

/* "0,名字,性别,农历日期,时辰,true"：名字可含逗号，其余字段从两端取；回答此盘的令牌 */
function saveUserBasicInfo(s) {
	answer(function () {
		var a = String(s).split(','), n = a.length;
		var p = person(a.slice(1, n - 4).join(','), a[n - 4], a[n - 3] + '-' + a[n - 2], a[n - 1] === 'true');
		lastToken = 'T' + (++tokenCount);
		charts[lastToken] = { c: ziWei(p), year: thisLunarYear() };
		return lastToken;
	});
}

/* 四柱以"-"相连，如 己卯-丙子-戊午-戊午 */
function getBaZi() {
	answer(function () {
		if (!me) throw new Error('no person saved');
		var b = baZi(me.sy, me.sm, me.sd, me.h);
		return [ganZhi(b[0]), ganZhi(b[1]), ganZhi(b[2]), ganZhi(b[3])].join('-');
	});
}

function getPersonalMingPanInfo() {
	answer(function () {
		var c = need(me), fq = palaceOf(c, '夫妻宫'), zn = palaceOf(c, '子女宫'), yx = yunXian(c, thisLunarYear());
		return { xtMingMainStars: starText(c, c.ming), xtFuQiMainStars: starText(c, fq), xtZiNvMainStars: starText(c, zn),
			xtZiNvSFSZMainStars: starsAt(c, zn, true).concat(starsAt(c, mod(zn + 4), true), starsAt(c, mod(zn + 8), true), starsAt(c, mod(zn + 6), true)).join(','), // 子女宫三方四正
			xtZodiac: SHENG_XIAO.charAt(c.yb), xtFuQiZodiacs: zodiacs(fq), xtMingZodiacs: zodiacs(c.ming),
			dyFuQiMainStars: starText(c, mod(yx.dy - 2)) }; // 当前大限的夫妻宫
	});
}

function getPersonalExtendInfo() {
	answer(function () {
		var c = need(me), peach = 0, s = starsAt(c, c.ming).concat(starsAt(c, mod(c.ming + 6)));
		for (var i = 0; i < s.length; i++) if ('贪狼廉贞红鸾天喜文昌文曲'.indexOf(s[i]) >= 0) peach++;
		return { male: { career: level(c, palaceOf(c, '官禄宫'), c.hua),   // 事业：本命官禄宫吉凶
				wealth: level(c, palaceOf(c, '财帛宫'), c.hua),              // 财富：本命财帛宫吉凶
				charm: Math.min(3, 1 + peach) },                              // 桃花：1 + 命宫与迁移宫的桃花星数，至多 3
			female: { vanves: level(c, palaceOf(c, '夫妻宫'), c.hua),     // 旺夫：本命夫妻宫吉凶
				keepHouse: level(c, palaceOf(c, '田宅宫'), c.hua) } };       // 持家：本命田宅宫吉凶
	});
}

/* 今日婚恋能量：年、月、日各取流年、流月、流日夫妻宫在该年、月、日天干四化下的吉凶（1–3） */
function getMarriageEneryForecast() {
	answer(function () {
		var c = need(me), t = today(), l = solarToLunar(t.y, t.m, t.d), yx = yunXian(c, l.y);
		var ym = mod(yx.dj + l.m - 1), yd = mod(ym + l.d - 1);       // 流月命宫：斗君起正月顺数；流日命宫：流月命宫起初一顺数
		return { year: level(c, mod(yx.lb - 2), yx.lnHua),
			month: level(c, mod(ym - 2), siHua(wuHuDun(yx.ls, mod(l.m + 1)))),
			day: level(c, mod(yd - 2), siHua(mod(toJdn(t.y, t.m, t.d) + 49, 10))) };
	});
}

/* 合婚指数 0–6：我的夫妻宫与 TA 的命宫、TA 的夫妻宫与我的命宫，两组地支各计：同宫或六合 3、三合 2、相冲 0、其他 1 */
function getMarriageIndex() {
	answer(function () {
		var a = need(me), b = need(ta);
		function pair(x, y) { return x === y || mod(x + y) === 1 ? 3 : mod(x - y) % 4 === 0 ? 2 : mod(x - y) === 6 ? 0 : 1; }
		return String(pair(palaceOf(a, '夫妻宫'), b.ming) + pair(palaceOf(b, '夫妻宫'), a.ming));
	});
}

/* "令牌,年,k"：流年盘中地支为 k（0 子 … 11 亥）的宫 */
function getLiuNianMingPanSection(s) {
	answer(function () {
		var a = String(s).split(','), ch = chartOf(s);
		ch.year = +a[1];
		return section(ch.c, ch.year, +a[2]);
	});
}

function getLiuNianMingPanSectionStars(s) {
	answer(function () { var ch = chartOf(s); return sectionStars(ch.c, ch.year, +String(s).split(',')[1]); });
}

/* "令牌,0" 流耀，"令牌,1" 运耀 */
function getLiuNianMingPanSectionXingYao(s) {
	answer(function () { var ch = chartOf(s); return xingYao(ch.c, ch.year, String(s).split(',')[1] === '1'); });
}

/* 婚恋能量 1–3：最近一盘的流年夫妻宫在流年四化下的吉凶 */
function getEneryEvaluateReport() {
	answer(function () { var ch = chartOf(lastToken), yx = yunXian(ch.c, ch.year); return String(level(ch.c, mod(yx.lb - 2), yx.lnHua)); });
}

/* 私密问题：命宫主星、夫妻宫主星（当前所存之人）、五行局（有 TA 时为 TA） */
function getMingGongStar() { answer(function () { return firstStar(need(me), '命宫', '命宫主星'); }); }

function getFuQiGongStar() { answer(function () { return firstStar(need(me), '夫妻宫', '夫妻宫主星'); }); }

function getWuXingJu() {
	answer(function () { var j = JU_NAME[need(ta || me).ju]; return { request: j, prepend: '五行局：' + j + '。', append: '' }; });
}
