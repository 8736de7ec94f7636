/* 紫微斗数排盘（以农历年干支、农历月日、时辰起盘）。地支下标 0 子 … 11 亥，天干下标 0 甲 … 9 癸。 */

var PALACE = ['命宫', '兄弟宫', '夫妻宫', '子女宫', '财帛宫', '疾厄宫', '迁移宫', '交友宫', '官禄宫', '田宅宫', '福德宫', '父母宫'];
var MAIN = ['紫微', '天机', '太阳', '武曲', '天同', '廉贞', '天府', '太阴', '贪狼', '巨门', '天相', '天梁', '七杀', '破军'];
var MAIN_STEP = [0, -1, -3, -4, -5, -8, 0, 1, 2, 3, 4, 5, 6, 10]; // 紫微系逆行（前 6 颗，自紫微起），天府系顺行（自天府起）
/* 十四主星庙旺表，依次为子 … 亥宫 */
var BRIGHT = ['平庙旺旺得旺庙庙旺旺得旺', '庙陷得旺利平庙陷得旺利平', '陷不旺庙旺旺旺得得平不陷', '旺庙得利庙平旺庙得利庙平',
	'旺不利平平庙陷不旺平平庙', '平利庙平利陷平利庙平利陷', '庙庙庙得庙得旺庙得旺庙得', '庙庙旺陷陷陷不不利旺旺庙',
	'旺庙平利庙陷旺庙平利庙陷', '旺不庙庙陷旺旺不庙庙陷旺', '庙庙庙陷得得庙得庙陷得得', '庙旺庙庙庙陷庙旺陷得庙陷',
	'旺庙庙旺庙平旺庙庙旺庙平', '庙旺得陷旺平庙旺得陷旺平'];
var AUX = ['左辅', '右弼', '文昌', '文曲', '天魁', '天钺', '禄存', '天马', '擎羊', '陀罗', '火星', '铃星', '地空', '地劫', '红鸾', '天喜'];
var JI = '左辅右弼文昌文曲天魁天钺禄存天马红鸾天喜', SHA = '擎羊陀罗火星铃星地空地劫';
/* 十干四化（禄、权、科、忌） */
var SIHUA = ['廉贞破军武曲太阳', '天机天梁紫微太阴', '天同天机文昌廉贞', '太阴天同天机巨门', '贪狼太阴右弼天机',
	'武曲贪狼天梁文曲', '太阳武曲太阴天同', '巨门太阳文曲文昌', '天梁紫微左辅武曲', '破军巨门太阴贪狼'];
var HUA = '禄权科忌';
var LU = [2, 3, 5, 6, 5, 6, 8, 9, 11, 0], KUI = [1, 0, 11, 11, 1, 0, 1, 6, 3, 3], YUE = [7, 8, 9, 9, 7, 8, 7, 2, 5, 5]; // 按年干
var CHANG = [5, 6, 8, 9, 8, 9, 11, 0, 2, 3], QU = [9, 8, 6, 5, 6, 5, 3, 2, 0, 11];                                  // 流昌、流曲，按干
var MA = [2, 11, 8, 5], HUO = [2, 3, 1, 9], LING = [10, 10, 3, 10], JIANG = [0, 9, 6, 3]; // 按年支 %4：申子辰、巳酉丑、寅午戌、亥卯未
var JU = { '水': 2, '木': 3, '金': 4, '土': 5, '火': 6 }, JU_NAME = ['', '', '水二局', '木三局', '金四局', '土五局', '火六局'];
var CS_START = [0, 0, 8, 11, 5, 8, 2]; // 长生起宫：水土申、木亥、金巳、火寅
var CHANGSHENG = ['长生', '沐浴', '冠带', '临官', '帝旺', '衰', '病', '死', '墓', '绝', '胎', '养'];
var BOSHI = ['博士', '力士', '青龙', '小耗', '将军', '奏书', '飞廉', '喜神', '病符', '大耗', '伏兵', '官府'];
var SUIQIAN = ['岁建', '晦气', '丧门', '贯索', '官符', '小耗', '大耗', '龙德', '白虎', '天德', '吊客', '病符'];
var JIANGQIAN = ['将星', '攀鞍', '岁驿', '息神', '华盖', '劫煞', '灾煞', '天煞', '指背', '咸池', '月煞', '亡神'];
var MONTHS = ['正月', '二月', '三月', '四月', '五月', '六月', '七月', '八月', '九月', '十月', '冬月', '腊月'];
var MING_ZHU = ['贪狼', '巨门', '禄存', '文曲', '廉贞', '武曲', '破军', '武曲', '廉贞', '文曲', '禄存', '巨门']; // 按命宫支
var SHEN_ZHU = ['火星', '天相', '天梁', '天同', '文昌', '天机'];                                             // 按年支 %6
var SHENG_XIAO = '鼠牛虎兔龙蛇马羊猴鸡狗猪';

/* 纳音五行 */
function naYin(s, b) { return '金火木土金火水土金木水土火木水'.charAt(Math.floor(jiaZi(s, b) / 2) % 15); }

/* 天干 s 的四化：{星名: '禄'|'权'|'科'|'忌'} */
function siHua(s) {
	var map = {};
	for (var i = 0; i < 4; i++) map[SIHUA[s].substr(2 * i, 2)] = HUA.charAt(i);
	return map;
}

/* 本命盘。p = {ly, lm, ld, leap, h, male} */
function ziWei(p) {
	var ys = mod(p.ly - 4, 10), yb = mod(p.ly - 4, 12), h = p.h;
	var m = p.leap && p.ld > 15 ? p.lm % 12 + 1 : p.lm;      // 闰月：十五日前按本月，十六日起按下月
	var ming = mod(m + 1 - h), shen = mod(m + 1 + h);         // 寅宫起正月顺数到生月，再逆数（身宫顺数）到生时
	var ju = JU[naYin(wuHuDun(ys, ming), ming)];              // 五行局 = 命宫干支的纳音
	var x = mod(-p.ld, ju), q = (p.ld + x) / ju;              // 生日补 x 天可被局数整除，商 q
	var zw = mod(1 + q + (x % 2 ? -x : x)), tf = mod(4 - zw); // 寅起数 q，补数奇退偶进；天府与紫微对寅申线对称
	var lu = LU[ys], pos = {}, i;
	for (i = 0; i < 14; i++) pos[MAIN[i]] = mod((i < 6 ? zw : tf) + MAIN_STEP[i]);
	var aux = [m + 3, 11 - m, 10 - h, 4 + h, KUI[ys], YUE[ys], lu, MA[yb % 4], lu + 1, lu - 1,
		HUO[yb % 4] + h, LING[yb % 4] + h, 11 - h, 11 + h, 3 - yb, 9 - yb];
	for (i = 0; i < AUX.length; i++) pos[AUX[i]] = mod(aux[i]);
	return { p: p, ys: ys, yb: yb, m: m, h: h, ming: ming, shen: shen, ju: ju, zw: zw, pos: pos,
		fwd: (ys % 2 === 0) === p.male, hua: siHua(ys) }; // 阳男阴女顺行，阴男阳女逆行
}

/* 宫 b 里的星（主星在前，依次序） */
function starsAt(c, b, mainOnly) {
	var list = [], all = mainOnly ? MAIN : MAIN.concat(AUX);
	for (var i = 0; i < all.length; i++) if (c.pos[all[i]] === b) list.push(all[i]);
	return list;
}

/* 宫 b 的主星；空宫借对宫主星 */
function mainStars(c, b) {
	var list = starsAt(c, b, true);
	return list.length ? list : starsAt(c, mod(b + 6), true);
}

/* 本命宫名为 name 的宫的地支 */
function palaceOf(c, name) { return mod(c.ming - PALACE.indexOf(name)); }

/* 宫 b 的大限序号（0 起）与起止虚岁 */
function daXian(c, b) {
	var n = c.fwd ? mod(b - c.ming) : mod(c.ming - b);
	return { n: n, begin: c.ju + 10 * n, end: c.ju + 10 * n + 9 };
}

/* 流年 y（农历年）的运限：流年干支、虚岁、当前大限宫与其天干、斗君 */
function yunXian(c, y) {
	var age = y - c.p.ly + 1, n = age < c.ju ? 0 : Math.floor((age - c.ju) / 10) % 12; // 起运前按第一大限
	var dy = c.fwd ? mod(c.ming + n) : mod(c.ming - n), ls = mod(y - 4, 10), lb = mod(y - 4, 12);
	return { y: y, age: age, ls: ls, lb: lb, dy: dy, ds: wuHuDun(c.ys, dy), dj: mod(lb - c.m + 1 + c.h),
		dyHua: siHua(wuHuDun(c.ys, dy)), lnHua: siHua(ls) };
}

/* 宫位吉凶：吉 = 化禄权科、庙旺主星、六吉禄马鸾喜；凶 = 化忌、陷不主星、六煞。吉多 3，凶多 1，相当 2 */
function level(c, b, hua) {
	var good = 0, bad = 0, stars = starsAt(c, b);
	for (var i = 0; i < stars.length; i++) {
		var s = stars[i], k = MAIN.indexOf(s), br = k >= 0 ? BRIGHT[k].charAt(b) : '';
		if (hua[s]) hua[s] === '忌' ? bad++ : good++;
		if (br === '庙' || br === '旺' || JI.indexOf(s) >= 0) good++;
		if (br === '陷' || br === '不' || SHA.indexOf(s) >= 0) bad++;
	}
	return good > bad ? 3 : good < bad ? 1 : 2;
}

/* 流年盘第 k 宫（地支 k）的宫位信息 */
function section(c, y, k) {
	var yx = yunXian(c, y), dx = daXian(c, k), cs = CS_START[c.ju], bs = LU[yx.ls];
	return { index: k, tianGan: GAN.charAt(wuHuDun(c.ys, k)), diZhi: ZHI.charAt(k),
		gongWei: PALACE[mod(c.ming - k)] + (k === c.shen ? '身宫' : ''),
		daYunGongWei: PALACE[mod(yx.dy - k)], liuNianGongWei: PALACE[mod(yx.lb - k)],
		changSheng: CHANGSHENG[c.fwd ? mod(k - cs) : mod(cs - k)],
		taiSuiShaLu: BOSHI[c.fwd ? mod(k - bs) : mod(bs - k)], // 流年博士十二神，自流年禄存起
		liuNianSuiQian: SUIQIAN[mod(k - yx.lb)], liuNianJiangQian: JIANGQIAN[mod(k - JIANG[yx.lb % 4])],
		month: MONTHS[mod(k - yx.dj)],                          // 斗君起正月，顺行
		daXianBeginYear: c.p.ly + dx.begin - 1, daXianEndYear: c.p.ly + dx.end - 1, agePeriod_begin: dx.begin, agePeriod_end: dx.end,
		mingZhu: MING_ZHU[c.ming], shenZhu: SHEN_ZHU[c.yb % 6], mingJu: JU_NAME[c.ju], xuSui: yx.age,
		liuNian: y, liuNianGanZhi: ganZhi(jiaZi(yx.ls, yx.lb)), liuNianDouJun: ZHI.charAt(yx.dj) };
}

/* 流年盘第 k 宫的星：名、颜色、庙旺、本命/大运/流年四化 */
function sectionStars(c, y, k) {
	var yx = yunXian(c, y), stars = starsAt(c, k), list = [];
	for (var i = 0; i < stars.length; i++) {
		var s = stars[i], main = MAIN.indexOf(s);
		list.push({ index: i, name: s, color: main >= 0 ? '#b22222' : SHA.indexOf(s) >= 0 ? '#555555' : '#1e5aa8', bgcolor: '#ffffff',
			descriptor: main >= 0 ? BRIGHT[main].charAt(k) : 'false', siHua: c.hua[s] || 'false',
			daYunSiHua: yx.dyHua[s] || 'false', liuNianSiHua: yx.lnHua[s] || 'false' });
	}
	return list;
}

/* 流耀（yun 为假：流年干支起）或运耀（大限宫干支起）：12 宫各一组 {starArray:[{name, shortName}]} */
function xingYao(c, y, yun) {
	var yx = yunXian(c, y), s = yun ? yx.ds : yx.ls, b = yun ? yx.dy : yx.lb, pre = yun ? '运' : '流';
	var at = [LU[s], mod(LU[s] + 1), mod(LU[s] - 1), MA[b % 4], KUI[s], YUE[s], CHANG[s], QU[s], mod(3 - b), mod(9 - b)], names = '禄羊陀马魁钺昌曲鸾喜', out = [];
	for (var k = 0; k < 12; k++) {
		var arr = [];
		for (var i = 0; i < at.length; i++) if (at[i] === k) arr.push({ name: pre + names.charAt(i), shortName: names.charAt(i) });
		out.push({ starArray: arr });
	}
	return out;
}
