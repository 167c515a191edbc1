/**
 * Handles rank request results by op code: on success, 7 offers the ranking, 8 parses rank data
 * and 9 uploads the returned score; a code 9 failure with status 3 and that exact message uploads
 * zero, other failures show the message.
 */
final class RankCallback extends PayClient {

	public final void onPayResult(int opCode, int status, String data){
		if(status == 0){
			if(opCode == 7){
				MessageBox.showConfirm("上传成功，是否立即进入挑战排行？", (byte)7);
			}else if(opCode == 8){
				RankManager.parseRankData(data);
			}else if(opCode == 9){
				int score = MathUtil.parseInt(data);
				RankManager.uploadScore(new RankCallback(), score, GameCanvas.instance.gameScreen.challengePoints);
			}
		}else{
			if(opCode == 9){
				if(status == 3 && data.equals("没有该积分记录")){
					RankManager.uploadScore(new RankCallback(), 0, GameCanvas.instance.gameScreen.challengePoints);
				}else{
					MessageBox.showInfo(data);
				}
			}else{
				MessageBox.showInfo(data);
			}
		}
		RankManager.resetPending(opCode);
		System.out.println(data);
	}
}
