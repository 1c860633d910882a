package game;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's SMS billing SDK, which is not available here. Every purchase costs
 * the same number of messages, and no message is ever sent: advance() answers unpaid, so each
 * purchase thread ends without its reward. Only a test may set paid to make it answer paid.
 */
public final class Billing {
	/** Set by a test's own call only; the game never sets it. */
	public static boolean paid = false;

	public Billing(MIDlet midlet, String config) {
	}

	/** Price in yuan shown in the purchase menus. */
	public String price(int id) {
		return "2";
	}

	/** Messages needed for purchase id. */
	public int smsCount(int id) {
		return 1;
	}

	/** Sends message n of purchase id; true when it was paid. */
	public boolean advance(int id, int n, boolean confirm) {
		return paid;
	}
}
