final class LoginCallback extends PayClient {
	private final MenuScreen2 screen;

	LoginCallback(final MenuScreen2 screen) {
		super();
		this.screen = screen;
	}

	/**
	 * On success, type 3 saves the account with s and then continues by entry mode, type 4 returns
	 * to the login screen and shows s, and type 8 parses rank data. resetPending runs for every
	 * result.
	 */
	public final void onPayResult(final int type, final int result, final String s) {
		if (result == 0) {
			if (type == 3) {
				RankManager.saveAccount(MenuScreen2.getUser(this.screen), MenuScreen2.getPassword(this.screen), s);
				if (MenuScreen2.getEntryMode(this.screen) == 0) {
					// A new callback bound to the same screen handles the rank reply.
					RankManager.requestRankList(new LoginCallback(this.screen));
				} else if (MenuScreen2.getEntryMode(this.screen) == 1) {
					MessageBox.showConfirm("登录成功！是否立即上传挑战积分？", (byte) 6);
				}
			} else if (type == 4) {
				MenuScreen2.resetToLogin(this.screen, (byte) 0);
				MenuScreen2.getStatusItem(this.screen).setText(s);
			} else if (type == 8) {
				RankManager.parseRankData(s);
			}
		} else if (type == 4) {
			MenuScreen2.getStatusItem(this.screen).setText(s);
		} else {
			MessageBox.showInfo(s);
		}
		RankManager.resetPending(type);
		System.out.println(s);
	}
}
