/*
 * Stand-in for the app-store / billing service that sells the VIP memberships. That service is
 * outside this project and is not rebuilt: this stand-in takes no payment and answers unpaid.
 * Only a test's own call to setPaidForTest(true) makes it answer paid; no start, setting, seed or
 * server grants a role through it.
 */
package pay;

import android.content.Context;

public final class PayService {

	private static volatile boolean sPaidForTest = false;

	private PayService() {
	}

	/**
	 * Asks for the membership with the given UserInfo role code. Returns true only when paid:
	 * always false unless a test has called setPaidForTest(true).
	 */
	public static boolean pay(Context context, String role) {
		return sPaidForTest;
	}

	/**
	 * For tests only: the answer of every later pay() call, until set again.
	 */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}
}
