/*
 * Gives a week value a text form: a fixed prefix followed by one of seven table entries, chosen by
 * the inherited iWeek.
 */
package cn.galvalix.tuoguang.util;

class CnWeek extends Week {

	private String[] sCnWeek = { "\ufffd\ufffd", "\u04bb", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd" };

	public CnWeek() {
		super();
	}

	public CnWeek(int iWeek) {
		super(iWeek);
	}

	public String toString() {
		// iWeek must be 0 to 6, because any other value is outside sCnWeek and throws
		// ArrayIndexOutOfBoundsException.
		return "\ufffd\ufffd\ufffd\ufffd" + sCnWeek[iWeek];
	}
}
