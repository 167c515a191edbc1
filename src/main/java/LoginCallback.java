final class LoginCallback extends PayClient {
	private final MenuScreen2 screen;

	LoginCallback(final MenuScreen2 screen) {
		super();
		this.screen = screen;
	}

	/**
	 * On success, op 3 saves the account with the response and then continues by entry mode, op 4
	 * returns to the login screen and shows the response, and op 8 parses rank data. resetPending
	 * runs for every result.
	 */
	public final void onPayResult(final int opCode, final int result, final String response) {
		if (result == 0) {
			if (opCode == 3) {
				RankManager.saveAccount(MenuScreen2.getUser(this.screen), MenuScreen2.getPassword(this.screen), response);
				if (MenuScreen2.getEntryMode(this.screen) == 0) {
					// A new callback bound to the same screen handles the rank reply.
					RankManager.requestRankList(new LoginCallback(this.screen));
				} else if (MenuScreen2.getEntryMode(this.screen) == 1) {
					MessageBox.showConfirm("登录成功！是否立即上传挑战积分？", (byte) 6);
				}
			} else if (opCode == 4) {
				MenuScreen2.resetToLogin(this.screen, (byte) 0);
				MenuScreen2.getStatusItem(this.screen).setText(response);
			} else if (opCode == 8) {
				RankManager.parseRankData(response);
			}
		} else if (opCode == 4) {
			MenuScreen2.getStatusItem(this.screen).setText(response);
		} else {
			MessageBox.showInfo(response);
		}
		RankManager.resetPending(opCode);
		System.out.println(response);
	}
}
