/*
 * Turns a year into a two-part label by picking one entry from a ten-entry table and one from a
 * twelve-entry table, so the pair of labels repeats every 60 years.
 */
package cn.galvalix.tuoguang.util;

class ChineseEra {

	String[] sHeavenlyStems = {//
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
	};

	String[] sEarthlyBranches = { //
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\u00ee", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\u03b4", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
	};

	int iYear;

	public ChineseEra() {
	}

	/**
	 * Only years from 1902 to 2049 are kept; any other value, such as 2050 or 1900, is replaced by
	 * 1981.
	 */
	public ChineseEra(int iYear) {
		if (iYear < 2050 && iYear > 1901)
			this.iYear = iYear;
		else
			this.iYear = 1981;
	}

	@Override
	public String toString() {
		// 1924 is the first year of a cycle: 1984 gives temp 0, and 1923 gives 59, the last year.
		int temp = ((iYear - 1924) % 60 + 60) % 60;
		// For 2000, temp is 76 % 60 = 16, which picks stem index 6 and branch index 4.
		return sHeavenlyStems[temp % 10] + sEarthlyBranches[temp % 12];
	}

}
