/* 八字四柱：年柱以立春为界，月柱以"节"为界（均按北京时间的日期，节气当天算新月），日柱按干支纪日，时柱由日干五鼠遁。 */

/* 六十甲子序号 → 干支，如 0 → 甲子 */
function ganZhi(i) { return GAN.charAt(mod(i, 10)) + ZHI.charAt(mod(i, 12)); }

/* 干 s、支 b 的六十甲子序号 */
function jiaZi(s, b) { return mod(6 * s - 5 * b, 60); }

/* 五虎遁：年干 ys 之年，地支 b 之月（或宫）的天干 */
function wuHuDun(ys, b) { return mod(mod(ys, 5) * 2 + 2 + mod(b - 2), 10); }

/* 公历 y-m-d、时辰 h（0 子 … 11 亥）→ [年柱, 月柱, 日柱, 时柱] 的六十甲子序号 */
function baZi(y, m, d, h) {
	var j = toJdn(y, m, d), jie = jieOfYear(y), k = 0;
	while (k < 12 && jie[k] <= j) k++;
	var yi = mod(y - (j < jie[1] ? 1 : 0) - 4, 60);    // 立春前属上一年
	var mb = k % 12;                                   // 小寒起丑月，立春起寅月 … 大雪起子月；小寒前仍是子月
	var di = mod(j + 49, 60);                          // JDN 2451545（2000-01-01）为戊午
	return [yi, jiaZi(wuHuDun(yi % 10, mb), mb), di, jiaZi(mod(di % 10 % 5 * 2 + h, 10), h)];
}
