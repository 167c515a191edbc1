/**
 * Handles the reply to the title menu's rank list request (sub entry 11). On success the list is
 * parsed and the menu plays its selection animation, whose end shows the rank screen; otherwise
 * the server's or the network's message is shown. The pending op is always cleared.
 */
final class RankListener extends PayClient {
	private final MenuScreen screen;

	RankListener(final MenuScreen screen) {
		super();
		this.screen = screen;
	}

	public final void onPayResult(final int opCode, final int result, final String response) {
		// Only op 8 with result 0 counts as a rank list; any other reply shows its response text
		// as the message.
		if (result == 0 && opCode == 8) {
			RankManager.parseRankData(response);
			// The selection animation carries out sub entry 11 (the rank screen) only while the
			// menu still shows its sub list.
			if (MenuScreen.state(this.screen) == 3) {
				MenuScreen.startFiring(this.screen);
			}
		} else {
			MessageBox.showInfo(response);
		}
		// Cleared on success and failure alike, so a failed request does not leave the op pending.
		RankManager.resetPending(opCode);
		System.out.println(response);
	}
}
