/*
 * Runs scene event scripts once per frame from updateScript. It starts an auto event whose area
 * meets the player's frame bounds, records the first matching non-auto event in matchedEvent and
 * hasMatch, and, while an event runs, executes its script rows by stepIndex. Each row is an array
 * of tokens: runScriptLine handles braces and closed condition layers, executeCommand dispatches
 * on the command token, and advanceStep moves stepIndex and folds conditionResult into
 * conditionFlag. A command that returns without calling advanceStep keeps the script on its row
 * until advanceStep is called again. startEvent does nothing while busy, so callers that switch
 * events call finishEvent first; finished ids go into SaveManager.finishedEvents.
 */
import java.util.Vector;

public final class ScriptEventRunner {
	/**
	 * Scene events in file order, filled by loadEventFile. Where areas overlap, the earlier entry
	 * wins both searches in updateScript.
	 */
	public ScriptEvent[] events;

	private ScriptEvent pendingEvent;//当前待触发事件

	private ScriptEvent candidateEvent;//候选事件：与当前事件同一时刻只存在一个

	public ScriptEvent matchedEvent;//当前已匹配的非自动事件

	private ScriptEvent runningEvent;// 当前运行事件

	private boolean running;// 脚本是否运行

	private boolean paused; //脚本是否暂停执行

	public boolean busy;// 脚本是否忙于执行事件

	public boolean hasMatch;//当前是否有已匹配且非自动的事件

	private boolean conditionFlag;//当前指令条件是否成立

	private boolean inComment;//当前是（注释），直到 某条指令是*/   退出

	/**
	 * Set to N by 连续执行. updateScript takes one off each time it starts a row, and advanceStep(1)
	 * steps only while this is above zero. Example: after 连续执行 3, the next three rows start with
	 * waitCount 2, 1 and 0, so the first two wait-mode rows step at once and the third holds its
	 * row.
	 */
	private short waitCount;//等待执行的指令个数

	/**
	 * Also set to N by 连续执行. Every advanceStep(0) counts it down. advanceStep(2) counts it down
	 * and steps only once it reaches zero, which happens at once when no 连续执行 run is active.
	 */
	private short executeCount;//连续执行的指令计数

	private byte conditionResult;//记录当前条件判断执行结果 ： 0 未执行，1 true ， 2 false

	private short stepIndex;//当前指令索引

	/**
	 * Together with stepIndex, makes each row index start at most once: updateScript runs row i
	 * only when i equals stepIndex and stepIndex is above this value. startEvent resets it to -1
	 * so that row 0 can start.
	 */
	private short lastStepIndex = -1;//上次执行的指令索引

	/**
	 * Milliseconds from System.currentTimeMillis, recorded by 暂停 when a pause begins.
	 */
	private long pauseStartTime;

	/**
	 * Pause length in milliseconds, read from the 暂停 token; as a short it holds at most 32767.
	 */
	private short pauseDuration;

	/**
	 * Flat pairs, one pair per level. setConditionFlag appends or overwrites a pair, and a '}' row
	 * cuts off the pair of the level being left along with any pairs after it.
	 */
	private short[] conditionLayers;// 条件层级数组，格式：{条件所在层，是否满足}

	private short nestLevel;// '{'层级

	/**
	 * Levels are stored as decimal strings and parsed back with MathUtil.parseInt when searched;
	 * each level holds at most one choice.
	 */
	private String[] choiceResults;//成对存放：'{'层级, 选择结果

	// 自动事件数据表
	private static ScriptEvent[] autoEvents;

	// ---构造函数------------------------------------------------------------

	public ScriptEventRunner(){
	}

	// ---暂存选择所有的选择结果------------------------------------------------------------
	public final void addChoiceResult(String choice){
		CheatMenu.log("加入选择结果" + nestLevel + "," + choice);


		// The first choice creates the array with one pair. Later calls either overwrite the pair
		// for the current level or grow the array by one pair.
		if (choiceResults == null){
			choiceResults = new String[2];

			choiceResults[0] = String.valueOf(nestLevel);

			choiceResults[1] = choice;

		}else{

			//检测当前'{'层级的选择结果是不是已经存在：
			for (int i = 0; i < choiceResults.length; i += 2){
				// A choice made again on the same level replaces the earlier one instead of adding
				// a second pair, so getChoiceResult sees only the latest.
				if (choiceResults[i].equals(String.valueOf(nestLevel))){
					choiceResults[i + 1] = choice;

					return;
				}
			}

			// Growing by exactly two keeps the array a whole number of pairs; the new pair goes
			// into the last two slots.
			String[] temp = new String[choiceResults.length + 2];

			System.arraycopy(choiceResults, 0, temp, 0, choiceResults.length);

			choiceResults = temp;

			//新增选择结果记录：

			choiceResults[choiceResults.length - 2] = String.valueOf(nestLevel);

			choiceResults[choiceResults.length - 1] = choice;
		}

	}

	// ---清除当前'{'层级下记录的所有选择结果------------------------------------------------------------
	private void removeChoiceResult(){
		if (choiceResults == null){
			return;
		}

		// The loop walks the pairs from the end and keeps overwriting cutIndex, so it finishes on
		// the lowest index whose level equals nestLevel.
		short cutIndex = -1; // 截断索引处 = -1 ，不需要截断

		//首先确定循环终点
		for (int i = choiceResults.length - 1; i > 0; i -= 2){
			if (MathUtil.parseInt(choiceResults[i - 1]) == nestLevel){
				cutIndex = (short) (i - 1); //记录cutIndex ,对应的是层级名，选择结果=i + 1
			}
		}

		// ***************下面是截断操作：
		if (cutIndex > 0){
			// Keeping only the slots before cutIndex drops this level's pair and every pair after
			// it. Example: {"0","A","1","B"} at nestLevel 1 gives cutIndex 2 and leaves {"0","A"}.
			String[] temp = new String[cutIndex];
			System.arraycopy(choiceResults, 0, temp, 0, temp.length);

			choiceResults = temp;

			CheatMenu.log("移出选择结果层" + nestLevel);
		}else if (cutIndex == 0){
			// The current level's pair was the first one, so no choice remains.
			choiceResults = null;

			CheatMenu.log("移出选择结果层" + nestLevel);
		}
	}

	// ---获取选择结果文本------------------------------------------------------------
	private String getChoiceResult(){

		// Returns the choice recorded for the current nestLevel, or null when the array is null or
		// holds none for that level.
		for (int i = 0; choiceResults != null && i < choiceResults.length - 1; i += 2){
			if (MathUtil.parseInt(choiceResults[i]) == nestLevel){
				return choiceResults[i + 1];
			}
		}

		return null;
	}

	// ---记录'{'层级的条件判断结果------------------------------------------
	private void setConditionFlag(boolean conditionResult){

		// Called on each '{' row after nestLevel has been raised; stores conditionFlag as 1 or 0
		// for the new level.
		if (conditionLayers == null){

			conditionLayers = new short[2];

			conditionLayers[0] = nestLevel;

			conditionLayers[1] = conditionResult ? (short) 1 : (short) 0;

		}else{

			// Reentering a level that is already recorded overwrites its result rather than adding
			// a duplicate pair.
			for (int i = 0; i < conditionLayers.length; i += 2){
				if (conditionLayers[i] == nestLevel){
					conditionLayers[i + 1] = conditionResult ? (short) 1 : (short) 0;

					return;
				}
			}

			short[] temp = new short[conditionLayers.length + 2];

			System.arraycopy(conditionLayers, 0, temp, 0, conditionLayers.length);

			conditionLayers = temp;

			//新增条件判断结果记录：

			conditionLayers[conditionLayers.length - 2] = nestLevel;

			conditionLayers[conditionLayers.length - 1] = conditionResult ? (short) 1 : (short) 0;

		}

	}

	// ---检测从外层到内层的所有条件结果-------------------------------------------

	private boolean allLayersOpen(){

		// A layer closes everything nested in it: any recorded level at or below nestLevel with
		// result 0 makes the answer false. Example: {1,1,2,0} at nestLevel 2 returns false, and
		// returns true again once the '}' drops the level 2 pair.
		if (conditionLayers != null){
			for (int i = 0; i < conditionLayers.length - 1; i += 2){
				if (conditionLayers[i] <= nestLevel &&
						conditionLayers[i + 1] == 0){
					return false;
				}
			}
		}

		return true;
	}

	// ---主更新函数------------------------------------------------------------
	public final void updateScript(){
		int i = 0;

		// 更新候选事件

		short[] curPos = SaveManager.player.getFrameBounds(1);// 获得主角当前坐标

		// Both searches run only while busy is false, so during a running event matchedEvent and
		// hasMatch keep their last values.
		if (!busy && curPos != null && SaveManager.player != null){
			// 查找主角所在位置处可自动触发的事件
			ScriptEvent found = null;
			// The candidate is the first event in array order that passes MathUtil.intersects
			// against the player's bounds, is enabled and auto, and is not finished.
			for (i = 0; events != null && i < events.length; i++){
				if (MathUtil.intersects(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3], curPos[0], curPos[1], curPos[2], curPos[3])
						&& events[i].enabled && events[i].auto && !isEventDone(events[i].id)){
					found = events[i];
					break;
				}
			}
			candidateEvent = found;

			// An auto event is triggered only when the candidate differs from pendingEvent.
			// Standing still in its area therefore does not restart it each frame, and leaving the
			// area clears pendingEvent so that reentry triggers again.
			if (candidateEvent != null){
				if (pendingEvent == null){
					pendingEvent = candidateEvent;

					if (pendingEvent.auto && pendingEvent.enabled){
						triggerEvent(pendingEvent);
					}
				}else if (pendingEvent != candidateEvent){
					pendingEvent = null;

					pendingEvent = candidateEvent;

					if (pendingEvent.auto && pendingEvent.enabled){
						triggerEvent(pendingEvent);
					}
				}
			}else{
				pendingEvent = null;
			}
		}

		//查找主角所在位置处的非自动事件
		boolean hasNearEvent = false;
		curPos = SaveManager.player.getFrameBounds(1);// 获得主角当前坐标
		// Looks for the first enabled non-auto event that has a script, has a type of at most 1,
		// meets the player's bounds and is not finished. Only the match fields are set here;
		// nothing is started.
		if (!busy && curPos != null){
			for (i = 0; events != null && i < events.length; i++){
				if (MathUtil.intersects(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3], curPos[0], curPos[1], curPos[2], curPos[3])
						&& events[i].enabled && events[i].script != null && !events[i].auto && events[i].type <= 1){
					if (!isEventDone(events[i].id)){
						hasMatch = true;
						matchedEvent = events[i];
						hasNearEvent = true;

						break;
					}
				}
			}
			// With no such event both fields are cleared, so they drop the event once the player
			// leaves its area while not busy.
			if (!hasNearEvent){
				hasMatch = false;
				matchedEvent = null;
			}
		}

		if (running){// 如果正在执行脚本，则分析脚本内容
			if (paused){
				// Until more than pauseDuration milliseconds have passed, the method returns here.
				// Once they have, the 暂停 row is stepped past and the loop below runs in the same
				// frame.
				if (System.currentTimeMillis() - pauseStartTime > pauseDuration){
					paused = false;

					advanceStep(0);
				}else{
					return;
				}
			}

			// Several rows can run in one frame. When a row calls advanceStep(0), stepIndex
			// becomes i + 1, so the next pass of this loop starts that row too; the chain stops at
			// the first row that leaves stepIndex in place.
			for (i = 0; runningEvent != null && runningEvent.script != null && i < runningEvent.script.length; i++){
				if (i == stepIndex && stepIndex > lastStepIndex){
					lastStepIndex = stepIndex;

					if (waitCount > 0){
						waitCount--;
					}

					if (!inComment){
						if (!runningEvent.script[i][0].startsWith("/*")){
							runScriptLine(runningEvent.script[i], 0);
							continue;
						}
						inComment = true;
					}else if (runningEvent.script[i][0].startsWith("*/")){
						inComment = false;
					}

					// Reached only for skipped comment rows, which advance without going through
					// advanceStep, so conditionResult and executeCount are left untouched.
					stepIndex++;
				}
			}

			//步骤越界，结束脚本
			if (runningEvent != null && runningEvent.script != null && stepIndex > runningEvent.script.length - 1){
				// Running past the last row ends the event. Events ended by 换场景 or 结束脚本 never
				// reach this point, so they are not marked finished here.
				CheatMenu.log("step越界，结束脚本");
				CheatMenu.log("事件“" + runningEvent.name + " " + runningEvent.id + "”执行结束");

				// Only non-loop events with a positive id are recorded as finished, which keeps
				// both searches above from finding them again.
				if (runningEvent != null && !runningEvent.loop && runningEvent.id > 0){
					markEventDone(runningEvent.id);

					CheatMenu.log("事件“" + runningEvent.name + " " + runningEvent.id + "”自动加入到完成列表");
				}

				finishEvent();


			}
		}
	}

	// ---触发事件------------------------------------------------------------
	private void triggerEvent(ScriptEvent event){
		// Called only from updateScript with an event that is auto and enabled; the player's
		// animation is set to 0 before the event starts.
		if (busy){
			return;
		}

		SaveManager.player.setAnim((byte) 0);

		if (event.auto){
			startEvent(event);
		}
	}

	// ---启动事件入口------------------------------------------------------------
	public final void startEvent(ScriptEvent event){
		// Returns without effect while another event is running.
		if (busy){
			return;
		}

		// Resets all per-run state: row position, nesting, stored choices and condition layers.
		// The condition flag starts true, so a '{' with no condition before it opens its layer.
		busy = true;
		runningEvent = event;// 启动脚本

		stepIndex = 0;
		lastStepIndex = -1;

		nestLevel = 0;
		choiceResults = null;
		conditionLayers = null;

		conditionFlag = true;
		conditionResult = 0;

		waitCount = 0;
		executeCount = 0;

		CheatMenu.log("执行事件 : " + event.name + ",编号 = " + event.id);

		running = true;//执行脚本流程开启
	}

	// ---结束事件------------------------------------------------------------
	private void finishEvent(){
		// Clears the running flags but leaves stepIndex and the condition state as they are;
		// startEvent resets those on the next start.
		running = false;// 结束脚本流程
		runningEvent = null;

		busy = false;// 事件结束标识
	}

	// ---运行一条脚本命令------------------------------------------------------------
	// 条件成立时递归调用本函数，继续执行同一行中的后续命令
	private void runScriptLine(String[] script, int cmdIndex){

		// When condition recursion has used up all of a row's tokens, cmdIndex is past the end and
		// the else branch only steps.
		if (cmdIndex < script.length){
			// A '}' token pops the current level. Its condition pair and choice pair are cut off,
			// nestLevel drops by one but not below zero, and the row steps on.
			if (script[cmdIndex].equals("}")){
				//****************退出条件层时清除当前条件层记录***********************
				if (conditionLayers != null){
					// The same cut as in removeChoiceResult, applied to conditionLayers: the
					// lowest pair index at this level becomes the new length.
					short cutIndex = -1; // 截断索引处 = -1 ，不需要截断

					//首先确定循环终点
					for (int i = conditionLayers.length - 1; i > 0; i -= 2){
						if (conditionLayers[i - 1] == nestLevel){
							cutIndex = (short) (i - 1); //记录cutIndex ,对应的是层级名，条件结果=i + 1
						}
					}

					// ***************下面是截断操作：

					if (cutIndex > 0){
						//数组缩小
						short[] temp = new short[cutIndex];
						System.arraycopy(conditionLayers, 0, temp, 0, temp.length);
						conditionLayers = temp;

						CheatMenu.log("跳出层" + nestLevel);
					}else if (cutIndex == 0){
						conditionLayers = null;

						CheatMenu.log("跳出层" + nestLevel);
					}
				}

				// Choices stored for the level being left are dropped together with its condition,
				// so a later block at the same level starts without them.
				removeChoiceResult();

				if (nestLevel > 0){
					nestLevel--;
				}

				//执行下一条
				advanceStep(0);

				return;
			}else if (script[cmdIndex].equals("{")){
				// A '{' token raises the level and records conditionFlag, which holds the result
				// of the last condition row stepped past. Example: a failing 有道具 sets
				// conditionResult to 2, its step turns conditionFlag false, and this layer is then
				// stored as 0.
				nestLevel++;

				//记录当前层级条件结果，注意：不论流程是否返回"true"，都需要设置状态值
				setConditionFlag(conditionFlag);

				//执行下一条
				advanceStep(0);

				return;
			}

			//检测条件层级：如果当前条件不成立，不执行接下来的任何脚本指令，直接到达下一个指令

			if (!allLayersOpen()){
				//执行下一条
				advanceStep(0);

				// Both brace tokens are handled before this check, so nesting is still counted
				// inside closed layers. Any other row in a closed layer is stepped past without
				// running.
				return;
			}

			// 正当流程------------------------------------------------------------
			executeCommand(script, cmdIndex);
		}else{
			//执行下一条
			advanceStep(0);
		}
	}

	/**
	 * Dispatches on the token at cmdIndex. A condition that holds sets conditionResult to 1 only
	 * when it is still 0, then recurses on the tokens after its arguments, so one row can chain
	 * conditions and end in a command. A failing condition sets conditionResult to 2. Branches
	 * without their own return, and names that match no branch, fall through to the advanceStep(0)
	 * at the end.
	 */
	private void executeCommand(String[] script, int cmdIndex){
		CheatMenu.log("当前脚本命令 ： " + script[cmdIndex]);

		// Compares the choice stored for the current level with the next token; a missing choice
		// counts as false.
		if (script[cmdIndex].equals("选择了")){// 选择了条件语句
			// 如果对象选择了某个选项
			final String choiceItem = getChoiceResult();

			if (choiceItem == null || !choiceItem.equals(script[cmdIndex + 1])){
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}else{
				// 将条件结果表示为“真”,由于条件判断可能连续发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}
		}else if (script[cmdIndex].equals("已发生")){// 已发生条件语句
			// Holds when the event id in the next token is in the finished list.
			int eventID = MathUtil.parseInt(script[cmdIndex + 1]);
			if (MathUtil.contains(SaveManager.finishedEvents, eventID)){
				// 将条件结果表示为“真”,由于条件判断可能连续发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}
		}else if (script[cmdIndex].equals("未发生")){// 未发生条件语句
			// The reverse of 已发生: holds while the id is not finished.
			int eventID = MathUtil.parseInt(script[cmdIndex + 1]);
			if (!MathUtil.contains(SaveManager.finishedEvents, eventID)){
				// 将条件结果表示为“真”,由于条件判断可能连续发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}

		}else if (script[cmdIndex].equals("有道具")){// 有道具条件语句
			int itemID = MathUtil.parseInt(script[cmdIndex + 1]);

			// When 有道具 or 无道具 fails, the branch itself takes no step; the fall-through at the end
			// of the method steps the row.
			if (ItemInventory.countItem(itemID) > 0){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;
			}
		}else if (script[cmdIndex].equals("无道具")){// 无道具条件语句
			int itemID = MathUtil.parseInt(script[cmdIndex + 1]);

			if (ItemInventory.countItem(itemID) <= 0){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;
			}
		}else if (script[cmdIndex].equals("道具数")){// 道具数条件语句
			// Tokens are item id, operator and count, and the rest of the row continues at
			// cmdIndex + 4. Example: 道具数 7 > 2 holds with three of item 7 and fails with two.
			short itemID = MathUtil.parseShort(script[cmdIndex + 1]);
			String operator = script[cmdIndex + 2];
			int count = MathUtil.parseInt(script[cmdIndex + 3]);

			// An operator other than 大于, >, 小于 or < leaves conditionResult unchanged and only
			// steps on.
			if (operator.equals("大于") || operator.equals(">")){
				if (ItemInventory.countItem(itemID) > count){
					// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
					if (conditionResult == 0){
						conditionResult = 1;
					}

					runScriptLine(script, cmdIndex + 4);
					return;
				}
				// 将条件结果表示为“假”
				conditionResult = 2;
			}else if (operator.equals("小于") || operator.equals("<")){
				if (ItemInventory.countItem(itemID) < count){
					// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
					if (conditionResult == 0){
						conditionResult = 1;
					}

					runScriptLine(script, cmdIndex + 4);
					return;
				}
				// 将条件结果表示为“假”
				conditionResult = 2;
			}

			//执行下一条
			advanceStep(0);

			return;
		}else if (script[cmdIndex].equals("判断属性")){// 判断属性条件语句
			int roleID = MathUtil.parseInt(script[cmdIndex + 1]);
			int prop = MathUtil.parseInt(script[cmdIndex + 2]);
			String operator = script[cmdIndex + 3];
			int level = MathUtil.parseInt(script[cmdIndex + 4]);

			if (operator.equals("大于") || operator.equals(">")){

				boolean isExec = false;
				// The stat is compared only when roleID is the player's actorId. For any other
				// role conditionResult stays as it was and the row steps on.
				if (SaveManager.player.actorId == roleID){
					if (SaveManager.player.stats[prop] > level){
						// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
						if (conditionResult == 0){
							conditionResult = 1;
						}
						runScriptLine(script, cmdIndex + 5);
						isExec = true;
					}else{
						// 将条件结果表示为“假”
						conditionResult = 2;
					}
				}

				if (!isExec){
					//执行下一条
					advanceStep(0);
				}
			}else{
				// Only ">" is compared; any other operator leaves conditionResult unchanged and
				// only steps on.
				advanceStep(0);
			}

			return;

		}else if (script[cmdIndex].equals("是否满血")){// 是否满血条件语句

			boolean include = false;

			boolean isHpFull = false;
			// Full means stats[1] is at least stats[0].
			if (SaveManager.player.stats[1] >=
					SaveManager.player.stats[0]){
				isHpFull = true;
			}

			// The next token picks the test: 0 holds when not full and 1 holds when full. Any
			// other value leaves include false, so the check fails.
			if (MathUtil.parseInt(script[cmdIndex + 1]) == 0){
				include = !isHpFull;
			}else if (MathUtil.parseInt(script[cmdIndex + 1]) == 1){
				include = isHpFull;
			}

			if (include){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}

		}else if (script[cmdIndex].equals("有装备")){// 有装备条件语句
			// 主角身上是否携带了该装备或队员身上是否携带了该装备
			boolean hasEquip = false;

			// The third token picks where to look: 0 means the player's equipSlots, 1 means
			// SaveManager.teamEquips, and 2 means both, with the player checked first.
			if ((MathUtil.parseInt(script[cmdIndex + 2]) == 0 || MathUtil.parseInt(script[cmdIndex + 2]) == 2)
					&& Actor.containsId(SaveManager.player.equipSlots, MathUtil.parseInt(script[cmdIndex + 1]))){
				hasEquip = true;
			}

			if (!hasEquip && (MathUtil.parseInt(script[cmdIndex + 2]) == 1 || MathUtil.parseInt(script[cmdIndex + 2]) == 2)
					&& Actor.containsId(SaveManager.teamEquips, MathUtil.parseInt(script[cmdIndex + 1]))){
				hasEquip = true;
			}

			if (hasEquip){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 3);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}
		}else if (script[cmdIndex].equals("无装备")){// 无装备条件语句
			// 主角身上是否携带了该装备或队员身上是否携带了该装备
			boolean hasEquip = false;

			// The same lookup as 有装备, with the result inverted.
			if ((MathUtil.parseInt(script[cmdIndex + 2]) == 0 || MathUtil.parseInt(script[cmdIndex + 2]) == 2)
					&& Actor.containsId(SaveManager.player.equipSlots, MathUtil.parseInt(script[cmdIndex + 1]))){
				hasEquip = true;
			}

			if (!hasEquip && (MathUtil.parseInt(script[cmdIndex + 2]) == 1 || MathUtil.parseInt(script[cmdIndex + 2]) == 2)
					&& Actor.containsId(SaveManager.teamEquips, MathUtil.parseInt(script[cmdIndex + 1]))){
				hasEquip = true;
			}

			if (!hasEquip){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 3);
				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}
		}else if (script[cmdIndex].equals("Uang")){// 金钱条件语句
			// Compares SaveManager.teamMoney with the amount. As with 道具数, an unknown operator
			// only steps on.
			String operator = script[cmdIndex + 1];
			int money = MathUtil.parseInt(script[cmdIndex + 2]);

			if (operator.equals("大于") || operator.equals(">")){
				if (SaveManager.teamMoney > money){
					// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
					if (conditionResult == 0){
						conditionResult = 1;
					}

					runScriptLine(script, cmdIndex + 3);
					return;
				}
				// 将条件结果表示为“假”
				conditionResult = 2;
			}else if (operator.equals("小于") || operator.equals("<")){
				if (SaveManager.teamMoney < money){
					// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
					if (conditionResult == 0){
						conditionResult = 1;
					}

					runScriptLine(script, cmdIndex + 3);
					return;
				}
				// 将条件结果表示为“假”
				conditionResult = 2;
			}

			//执行下一条
			advanceStep(0);

			return;
		}else if (script[cmdIndex].equals("已发送")){// 已发送条件语句
			int missionID = MathUtil.parseInt(script[cmdIndex + 1]);

			// Looks the id up in PurchaseScreen.archive; 未发送 below is the inverse.
			if (MathUtil.contains(PurchaseScreen.archive, missionID)){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("未发送")){// 未发送条件语句
			int missionID = MathUtil.parseInt(script[cmdIndex + 1]);

			if (!MathUtil.contains(PurchaseScreen.archive, missionID)){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("阶段")){// 阶段条件语句
			// Holds when SaveManager.phase equals the byte in the next token.
			if (SaveManager.phase == MathUtil.parseByte(script[cmdIndex + 1])){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 2);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("机关状态")){
			short triggerID = MathUtil.parseShort(script[cmdIndex + 1]);

			// The mechanism id is mapped to an index in MechanismControl.mechIds, and that index
			// reads SaveManager.mechStates; a negative index fails the check.
			short triggerIndex = ItemData.indexOfShort(MechanismControl.mechIds, triggerID);

			if (triggerIndex >= 0 && SaveManager.mechStates[triggerIndex] == MathUtil.parseByte(script[cmdIndex + 2])){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 3);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;

			//执行下一条
			advanceStep(0);

			return;
		}else if (script[cmdIndex].equals("判断模式")){
			// A third token of 1 expects the mode to be open and anything else expects it closed.
			// Modes 3 and above fail and step on.
			byte mode = MathUtil.parseByte(script[cmdIndex + 1]);
			boolean bOpen = MathUtil.parseByte(script[cmdIndex + 2]) == 1;
			if (mode < 3){
				if (SaveManager.isModeAvailable(mode) == bOpen){
					// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
					if (conditionResult == 0){
						conditionResult = 1;
					}

					runScriptLine(script, cmdIndex + 3);
					return;
				}

				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);

				return;
			}else{
				// 将条件结果表示为“假”
				conditionResult = 2;

				//执行下一条
				advanceStep(0);
				System.out.println("不存在的模式类型，错误码：" + mode);
				return;
			}

		}else if (script[cmdIndex].equals("有短信")){// 有短信条件语句
			// This and the three conditions after it take no argument, so the recursion continues
			// at cmdIndex + 1.
			if (ItemData.vibrateOn){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 1);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("无短信")){// 无短信条件语句
			if (!ItemData.vibrateOn){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 1);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("有敌人")){
			if (Enemy.anyAlive()){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 1);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;
		}else if (script[cmdIndex].equals("无敌人")){
			if (!Enemy.anyAlive()){
				// 将条件结果表示为“真”,由于条件判断可能接连发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 1);
				return;
			}
			// 将条件结果表示为“假”

			conditionResult = 2;
		}else if (script[cmdIndex].equals("对话")){// 对话命令
			// 加入当前的对话框
			DialogueManager.show((byte) 0, new String[]{script[cmdIndex + 1]});

			// Dialogue rows return without stepping, so the script holds on this row until
			// advanceStep is called again.
			return;
		}


		// ---心理对话
		else if (script[cmdIndex].equals("心理")){// 心理命令
			// 加入当前的对话框
			DialogueManager.show((byte) 1, new String[]{script[cmdIndex + 1]});

			return;
		}

		// ---删除人物
		else if (script[cmdIndex].equals("删除人物")){
			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);

			// 删除该对象
			CharacterManager.removeMember(roleID);

			return;
		}

		// ---恢复人物
		else if (script[cmdIndex].equals("恢复人物")){
			// Removes the id from SaveManager.deleteRoleIds. The step here goes through
			// GameCanvas.instance.gameScreen.menu.advanceStep rather than this object's own call.
			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);

			// 恢复对象
			SaveManager.deleteRoleIds = MathUtil.remove(SaveManager.deleteRoleIds, roleID);

			GameCanvas.instance.gameScreen.menu.advanceStep(0);

			return;
		}

		// ---更新阶段
		else if (script[cmdIndex].equals("更新阶段")){
			// Sets SaveManager.phase. Events already loaded keep the phase filtering they were
			// loaded with until loadEventFile runs again.
			byte phase = MathUtil.parseByte(script[cmdIndex + 1]);

			// 更新阶段
			SaveManager.phase = phase;
		}

		// ---去除事件
		else if (script[cmdIndex].equals("去除事件")){
			// Goes through markEventDone, so ids of zero or below and ids already listed change
			// nothing.
			markEventDone(MathUtil.parseInt(script[cmdIndex + 1]));
		}
		// ---恢复事件
		else if (script[cmdIndex].equals("恢复事件")){
			int eventId = MathUtil.parseInt(script[cmdIndex + 1]);
			// Only a positive id that is in the finished list is removed, and the updated list is
			// passed on through CharacterManager.game.setFinished.
			if (eventId > 0){
				if (MathUtil.contains(SaveManager.finishedEvents, eventId)){
					SaveManager.finishedEvents = MathUtil.remove(SaveManager.finishedEvents, eventId);

					CharacterManager.game.setFinished(SaveManager.finishedEvents);

					CheatMenu.log("恢复事件： " + eventId);
				}
			}

			advanceStep(0);
			return;
		}

		// ---获取道具
		else if (script[cmdIndex].equals("获取道具")){
			int itemID = MathUtil.parseInt(script[cmdIndex + 1]);
			int count = 1;
			// The display name comes from ItemData.itemNames at the index of the id in
			// ItemData.itemIds.
			String itemName = ItemData.itemNames[ItemData.indexOfShort(ItemData.itemIds, itemID)];
			// The count token is optional; without it, one item is added.
			if (cmdIndex + 2 <= script.length - 1){
				count = MathUtil.parseInt(script[cmdIndex + 2]);
			}

			ItemInventory.addItem(itemID, count);

			GameCanvas.instance.gameScreen.world.addMessage(itemName + " +" + count, 0);
		}

		// ---移除道具
		else if (script[cmdIndex].equals("移除道具")){
			// The same optional count as 获取道具, defaulting to one.
			if (cmdIndex + 2 <= script.length - 1){
				ItemInventory.removeItem(MathUtil.parseInt(script[cmdIndex + 1]), MathUtil.parseInt(script[cmdIndex + 2]));
			}else{
				ItemInventory.removeItem(MathUtil.parseInt(script[cmdIndex + 1]), 1);
			}

			advanceStep(0);
			return;
		}

		// ---获取装备
		else if (script[cmdIndex].equals("获取装备")){
			int equipID = MathUtil.parseInt(script[cmdIndex + 1]);
			// The equipment name is read first, then a new equipment object is created and
			// registered.
			String equipName = Actor.getName(equipID);
			int itemPoolId = equipID;

			// 获取
			Actor.register(Actor.create(equipID));

			// 显示提示
			GameCanvas.instance.gameScreen.world.addMessage("Mendapatkan " + equipName, 0);

		}

		// ---提示
		else if (script[cmdIndex].equals("提示")){
			// 提示, 信息 and 询问 each show a box and return without stepping.
			MessageBox.showSticky(script[cmdIndex + 1]);

			return;
		}

		// ---信息
		else if (script[cmdIndex].equals("信息")){
			MessageBox.showLoadingSticky(script[cmdIndex + 1]);

			return;
		}

		// ---询问
		else if (script[cmdIndex].equals("询问")){
			// 设置对话框
			MessageBox.showConfirm(script[cmdIndex + 1], (byte) 1);

			return;
		}

		// ---询问确定
		else if (script[cmdIndex].equals("询问确定") || script[cmdIndex].equals("询问返回")){
			final String choiceItem = getChoiceResult();
			// Holds when the stored choice equals the command token itself, 询问确定 or 询问返回.
			if (choiceItem != null && choiceItem.equals(script[cmdIndex])){
				// 将条件结果表示为“真”,由于条件判断可能连续发生，所以前面的真结果不能被后面覆盖
				if (conditionResult == 0){
					conditionResult = 1;
				}

				runScriptLine(script, cmdIndex + 1);
				return;
			}
			// 将条件结果表示为“假”
			conditionResult = 2;

			//执行下一条
			advanceStep(0);

			return;
		}

		// ---场景切换
		else if (script[cmdIndex].equals("换场景")){
			short[] target = null;
			// Every remaining token on the row becomes one short in the target array, which starts
			// as null.
			for (int k = cmdIndex + 1; k < script.length; k++){
				target = MathUtil.append(target, MathUtil.parseShort(script[k]));
			}

			GameCanvas.instance.gameScreen.world.changeScene(target);

			// The event ends at once and does not reach the finished-list step in updateScript.
			finishEvent();

			return;
		}

		//瞬移
		else if (script[cmdIndex].equals("瞬移")){
			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);
			BattleActor actor = CharacterManager.findPartyMember(roleID);
			if (actor != null){
				actor.setPosition(MathUtil.parseInt(script[cmdIndex + 2]),
						MathUtil.parseInt(script[cmdIndex + 3]));

				actor.setDirection(MathUtil.parseInt(script[cmdIndex + 4]));

				// When the player is the one moved, the camera is centred on the new position.
				if (roleID == SaveManager.player.actorId){
					//角色跑到视野外后，要复位视野的位置
					GameCanvas.instance.gameScreen.world.centerCamera(actor.posX, actor.posY);
				}
			}else{
				System.out.println("瞬移对象不存在！");
			}

			advanceStep(0);
			return;
		}
		//走动
		else if (script[cmdIndex].equals("走动")){
			// The token count from cmdIndex picks the form. With 5 or 6 tokens, the target x, y
			// and a byte go to setMovement, with 0 and 1 in the other slots. With 7 or 8 tokens,
			// four ints and a last byte are passed. The sixth or eighth token sets stepSize. Other
			// counts move nothing but still reach advanceStep(1).
			BattleActor actor = CharacterManager.findPartyMember(MathUtil.parseInt(script[cmdIndex + 1]));
			if (actor != null){
				// 参数个数决定走动方式
				if (script.length - cmdIndex == 5 || script.length - cmdIndex == 6){
					actor.setMovement(0,
							MathUtil.parseInt(script[cmdIndex + 2]),
							MathUtil.parseInt(script[cmdIndex + 3]),
							MathUtil.parseByte(script[cmdIndex + 4]),
							(byte) 0,
							1);
					if (script.length - cmdIndex >= 6){
						actor.stepSize = (MathUtil.parseByte(script[cmdIndex + 5]));
					}
				}else if (script.length - cmdIndex == 7 || script.length - cmdIndex == 8){
					actor.setMovement(
							MathUtil.parseInt(script[cmdIndex + 2]),
							MathUtil.parseInt(script[cmdIndex + 3]),
							MathUtil.parseInt(script[cmdIndex + 4]),
							MathUtil.parseInt(script[cmdIndex + 5]),
							(byte) 0,
							MathUtil.parseByte(script[cmdIndex + 6]));
					if (script.length - cmdIndex >= 8){
						actor.stepSize = (MathUtil.parseByte(script[cmdIndex + 7]));
					}
				}
			}else{
				System.out.println("要走动的人物不存在！");
				// A missing actor uses wait mode 2, which steps at once unless executeCount is
				// still above zero after counting down.
				advanceStep(2);
				return;
			}

			// Wait mode 1 steps now only inside a 连续执行 run; otherwise the script holds here until
			// advanceStep is called again.
			advanceStep(1);
			return;

		}
		//转向
		else if (script[cmdIndex].equals("转向")){
			BattleActor actor = CharacterManager.findPartyMember(MathUtil.parseShort(script[cmdIndex + 1]));
			if (actor != null){
				actor.setDirection(MathUtil.parseByte(script[cmdIndex + 2]));
			}
			advanceStep(0);
			return;
		}

		// ---选择支
		else if (script[cmdIndex].equals("选择")){
			// All tokens after the command become the options passed to DialogueManager.show; the
			// row does not step.
			String[] choices = new String[script.length - (cmdIndex + 1)];

			for (int k = cmdIndex + 1; k < script.length; k++){
				choices[k - (cmdIndex + 1)] = script[k];
			}

			DialogueManager.show((byte) 2, choices);

			return;
		}

		// ---结束脚本
		else if (script[cmdIndex].equals("结束脚本")){
			// Ends the event without marking it finished, unlike running off the last row.
			finishEvent();
			return;
		}
		// ---结局
		else if (script[cmdIndex].equals("结局")){
			// Returns without stepping, so the script stays on this row.
			return;
		}

		// ---抖动
		else if (script[cmdIndex].equals("抖动")){
			GameScene.setShake(GameScene.MODE_SWING, (byte) -1, null);

		}

		// ---抖动停
		else if (script[cmdIndex].equals("抖动停")){
			GameScene.clearShake();

		}

		// ---加入
		else if (script[cmdIndex].equals("加入")){
			BattleActor actor = CharacterManager.findPartyMember(MathUtil.parseInt(script[cmdIndex + 1]));
			// Only an actor on BattleActor.SIDE_NPC is sent toward the player's position, and the
			// row then holds. A missing or non-NPC actor steps on.
			if (actor != null && actor.side == BattleActor.SIDE_NPC){
				actor.setMovement(
						MathUtil.parseInt(script[cmdIndex + 2]),
						SaveManager.player.posX,
						SaveManager.player.posY,
						-1,
						(byte) 1,
						1);
				return;
			}else{
				if (actor == null){
					System.out.println("指定加入队伍的人物不存在!");
				}else{
					System.out.println("指定加入队伍的人物不是NPC!");
				}
			}

			advanceStep(0);
			return;

		}

		// ---离开
		else if (script[cmdIndex].equals("离开")){
			int roleID = MathUtil.parseInt(script[cmdIndex + 1]);

			BattleActor role = null;
			// Searches SaveManager.teamRoles by actorId and uses the first match.
			for (int k = 0; SaveManager.teamRoles != null && k < SaveManager.teamRoles.length; k++){
				if (roleID == SaveManager.teamRoles[k].actorId){
					role = SaveManager.teamRoles[k];
					break;
				}
			}

			// The member is placed at the player's position before moving off with the four ints
			// from the row, and the row holds; a member that is not found steps on.
			if (role != null){
				role.setPosition(SaveManager.player.posX,
						SaveManager.player.posY);

				role.setMovement(
						MathUtil.parseInt(script[cmdIndex + 2]),
						MathUtil.parseInt(script[cmdIndex + 3]),
						MathUtil.parseInt(script[cmdIndex + 4]),
						MathUtil.parseInt(script[cmdIndex + 5]),
						(byte) 2,
						1);
			}else{
				System.out.println("指定离开队伍的人物不存在!");
				advanceStep(0);
			}

			return;
		}

		// ---改变属性
		else if (script[cmdIndex].equals("改变属性")){
			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);
			// Only the player's stats change, and only for a prop index below stats.length. The
			// value is added, so a negative token lowers the stat.
			if (roleID == SaveManager.player.actorId){
				int prop = MathUtil.parseInt(script[cmdIndex + 2]);
				if (prop < SaveManager.player.stats.length){
					int value = MathUtil.parseInt(script[cmdIndex + 3]);

					SaveManager.player.stats[prop] += value;
				}
			}

			advanceStep(0);
			return;
		}

		// ---移除人物
		else if (script[cmdIndex].equals("移除人物")){
			int roleID = MathUtil.parseInt(script[cmdIndex + 1]);

			// The member that is found is cast to BattleHud before it is unregistered.
			BattleHud role = (BattleHud) CharacterManager.findPartyMember(roleID);
			if (role != null){
				BattleHud.unregister(role);
			}else{
				System.out.println("要移除的人物不存在！");
			}

			advanceStep(0);
			return;

		}

		// ---播放动作
		else if (script[cmdIndex].equals("播放动作")){
			BattleActor actor = CharacterManager.findPartyMember(MathUtil.parseInt(script[cmdIndex + 1]));
			if (actor != null){
				actor.prepareAction(
						MathUtil.parseInt(script[cmdIndex + 2]),
						MathUtil.parseInt(script[cmdIndex + 3]),
						MathUtil.parseInt(script[cmdIndex + 4]),
						true);
			}else{
				System.out.println("指定播放动作的人物不存在！");
				// The same wait handling as 走动: mode 2 when the actor is missing, mode 1 after the
				// action is prepared.
				advanceStep(2);
				return;
			}

			advanceStep(1);
			return;
		}

		// ---休息
		else if (script[cmdIndex].equals("休息")){
			// Resets the stats and shows a timed message with the delay token; the row does not
			// step.
			SaveManager.player.resetStats();
			Message.showTimed(script[cmdIndex + 1], MathUtil.parseInt(script[cmdIndex + 2]));
			return;
		}

		// ---载入人物
		else if (script[cmdIndex].equals("载入人物")){
			// Only ids listed in GameScene.roleIds are created; a fifth argument equal to 1 makes
			// the new BattleHud active.
			int roleIdx = ItemData.indexOfShort(GameScene.roleIds, MathUtil.parseInt(script[cmdIndex + 1]));

			if (roleIdx >= 0){
				BattleHud role = new BattleHud(
						MathUtil.parseInt(script[cmdIndex + 1]),
						MathUtil.parseInt(script[cmdIndex + 2]),
						MathUtil.parseInt(script[cmdIndex + 3]),
						MathUtil.parseInt(script[cmdIndex + 4]));

				role.active = (MathUtil.parseInt(script[cmdIndex + 5]) == 1);

				BattleHud.register(role);
			}else{
				System.out.println("持久数据中未找到要载入的人物ID");
			}

			advanceStep(0);
			return;
		}

		// ---存储游戏
		else if (script[cmdIndex].equals("储存进度")){
			// 存档
			SaveManager.showSaveMenu(true);
		}
		// ---改变金钱
		else if (script[cmdIndex].equals("改变金钱")){
			int moneyChanged = MathUtil.parseInt(script[cmdIndex + 1]);
			SaveManager.teamMoney += moneyChanged;
			// Money is floored at zero. Example: 30 with a change of -50 gives -20, which is
			// stored as 0.
			if (SaveManager.teamMoney < 0){
				SaveManager.teamMoney = 0;
			}

			advanceStep(0);
			return;
		}

		// ---平移
		else if (script[cmdIndex].equals("平移")){
			BattleActor actor = CharacterManager.findPartyMember(MathUtil.parseInt(script[cmdIndex + 1]));
			if (actor != null){
				byte direction = MathUtil.parseByte(script[cmdIndex + 2]);
				short distance = MathUtil.parseShort(script[cmdIndex + 3]);
				// Direction 0 moves +y, 1 moves -y, 2 moves -x and 3 moves +x by distance. Other
				// values move nothing but still step.
				if (direction == 0){
					//向下
					BattleActor.moveUnit(actor, 0, distance, false);
				}else if (direction == 1){
					//向上
					BattleActor.moveUnit(actor, 0, -distance, false);
				}else if (direction == 2){
					//向左
					BattleActor.moveUnit(actor, -distance, 0, false);
				}else if (direction == 3){
					//向右
					BattleActor.moveUnit(actor, distance, 0, false);
				}
			}else{
				System.out.println("平移对象不存在！");
			}

			advanceStep(0);
			return;
		}

		// ---连续执行------------------------------------------------------------
		else if (script[cmdIndex].equals("连续执行")){
			advanceStep(0);
			// The step comes before executeCount is set, so the 连续执行 row's own advanceStep(0) does
			// not count against the new run.
			waitCount = MathUtil.parseShort(script[cmdIndex + 1]);
			executeCount = waitCount;
			return;
		}

		// ---加入任务------------------------------------------------------------
		else if (script[cmdIndex].equals("加入任务")){
			// Every remaining token is accepted as a task id.
			for (int k = cmdIndex + 1; k < script.length; k++){
				TaskManager.acceptTask(MathUtil.parseShort(script[k]));
			}

			MessageBox.showLoading("Tugas Baru!");
		}

		// ---移除任务------------------------------------------------------------
		else if (script[cmdIndex].equals("移除任务")){
			TaskManager.finishTask(MathUtil.parseShort(script[cmdIndex + 1]));
			return;
		}

		// ---切换焦点------------------------------------------------------------

		else if (script[cmdIndex].equals("切换焦点")){

			byte mode = MathUtil.parseByte(script[cmdIndex + 1]);

			// Mode 0 focuses on the point given by the next two tokens; mode 1 focuses on the
			// party member in the next token. Speed defaults to the player's stepSize unless one
			// more token follows. The row does not step in any mode.
			if (mode == 0){
				//切换到固定坐标点
				short focusSpeed = (short) SaveManager.player.stepSize;

				if (script.length - cmdIndex >= 5){
					focusSpeed = MathUtil.parseShort(script[cmdIndex + 4]);
				}

				GameScene.setFocusPoint(MathUtil.parseInt(script[cmdIndex + 2]),
						MathUtil.parseInt(script[cmdIndex + 3]),
						focusSpeed,
						true);
			}else if (mode == 1){
				//切换到围绕某个精灵
				BattleActor sprite = CharacterManager.findPartyMember(MathUtil.parseInt(script[cmdIndex + 2]));
				if (sprite == null){
					System.out.println("焦点对象不存在");
					return;
				}

				short focusSpeed = (short) SaveManager.player.stepSize;
				if (script.length - cmdIndex >= 4){
					focusSpeed = MathUtil.parseShort(script[cmdIndex + 3]);
				}

				GameScene.setFocusSprite(sprite,
						focusSpeed,
						true);
			}else{
				System.out.println("焦点控制类型错误");
			}

			return;
		}

		// ---恢复焦点------------------------------------------------------------

		else if (script[cmdIndex].equals("恢复焦点")){

			GameScene.resetFocus(true);

			return;
		}

		// ---暂停------------------------------------------------------------
		else if (script[cmdIndex].equals("暂停")){

			pauseDuration = MathUtil.parseShort(script[cmdIndex + 1]);
			// A duration of zero or below steps at once instead of pausing.
			if (pauseDuration > 0){
				pauseStartTime = System.currentTimeMillis();// 记录开始暂停时间
				paused = true;
			}else{
				advanceStep(0);
			}

			return;
		}

		// ---载入敌人------------------------------------------------------------
		else if (script[cmdIndex].equals("载入敌人")){
			Enemy.register(new Enemy(
					MathUtil.parseInt(script[cmdIndex + 1]),
					MathUtil.parseInt(script[cmdIndex + 2]),
					MathUtil.parseInt(script[cmdIndex + 3]),
					MathUtil.parseInt(script[cmdIndex + 4]),
					0));
		}

		// ---自动事件------------------------------------------------------------
		else if (script[cmdIndex].equals("自动事件")){
			// Hands the runner over to the first enabled auto event that is not finished, as
			// 调用事件 does with a scene event. When the auto event data is missing or no such
			// event is left, it falls through and steps on.
			if (autoEvents == null){
				System.out.println("自动事件数据为空！");
			}
			for (int k = 0; autoEvents != null && k < autoEvents.length; k++){
				if (autoEvents[k].enabled && !isEventDone(autoEvents[k].id)){
					finishEvent();

					startEvent(autoEvents[k]);
					return;
				}
			}
		}
		// ---播放动画------------------------------------------------------------
		else if (script[cmdIndex].equals("播放动画")){

			// The effect name, two ints and two bytes go to GameScene.addEffect, then the row
			// waits in mode 1.
			GameScene.addEffect(script[cmdIndex + 1],
					MathUtil.parseInt(script[cmdIndex + 2]),
					MathUtil.parseInt(script[cmdIndex + 3]),
					MathUtil.parseByte(script[cmdIndex + 4]),
					MathUtil.parseByte(script[cmdIndex + 5]));

			advanceStep(1);
			return;
		}
		// ---黑屏------------------------------------------------------------
		else if (script[cmdIndex].equals("黑屏")){

			String text = script[cmdIndex + 1];

			int delay = MathUtil.parseInt(script[cmdIndex + 2]);

			// Shows the text with the delay token and returns without stepping.
			Message.showTimed(text, delay);
			return;

		}
		// ---播放音效------------------------------------------------------------
		else if (script[cmdIndex].equals("播放音效")){

			String effectName = script[cmdIndex + 1];
			int loopCount = MathUtil.parseInt(script[cmdIndex + 2]);

			GameCanvas.playSound(effectName, loopCount);
		}
		// ---背景音乐------------------------------------------------------------
		else if (script[cmdIndex].equals("背景音乐")){

			String musicName = script[cmdIndex + 1];

			GameCanvas.playMusic(musicName);
		}
		// ---恢复背景音乐------------------------------------------------------------
		else if (script[cmdIndex].equals("恢复背景音乐") || script[cmdIndex].equals("恢复场景音乐")){
			GameCanvas.resumeMusic();
		}
		// ---发送------------------------------------------------------------
		else if (script[cmdIndex].equals("发送")){
			byte missionID = MathUtil.parseByte(script[cmdIndex + 1]);

			// Opens the trade screen with the byte id; the row does not step.
			Panel.openTradeScreen(missionID);
			return;
		}
		// ---换动作------------------------------------------------------------
		else if (script[cmdIndex].equals("换动作")){
			int roleID = MathUtil.parseInt(script[cmdIndex + 1]);

			BattleActor actor = CharacterManager.findPartyMember(roleID);
			if (actor != null){
				actor.setAction(MathUtil.parseShort(script[cmdIndex + 2]));
			}else{
				System.out.println("换动作人物不存在！");
			}

			advanceStep(0);
			return;
		}

		// ---打开界面------------------------------------------------------------
		else if (script[cmdIndex].equals("打开界面")){
			byte screenId = MathUtil.parseByte(script[cmdIndex + 1]);
			Panel.setScreen(screenId);
		}
		// ---关闭界面------------------------------------------------------------
		else if (script[cmdIndex].equals("关闭界面")){
			Panel.closeScreen();
		}
		// ---更新商店------------------------------------------------------------
		else if (script[cmdIndex].equals("更新商店")){
			byte shopID = MathUtil.parseByte(script[cmdIndex + 1]);
			byte slot = MathUtil.parseByte(script[cmdIndex + 2]);
			byte itemID = MathUtil.parseByte(script[cmdIndex + 3]);
			ShopPanel.setEntryState(shopID, slot, itemID);
		}
		// ---改名------------------------------------------------------------
		else if ((script[cmdIndex]).equals("改名")){
			// SaveManager.cnIds and cnNames are parallel arrays of renamed roles. A name equal to
			// the entry in GameScene.roleNames removes the pair, a different name replaces the
			// stored one, and a role not yet listed is appended.
			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);
			String name = script[cmdIndex + 2];

			BattleActor actor = CharacterManager.findPartyMember(roleID);
			if (actor != null){
				if (MathUtil.contains(SaveManager.cnIds, roleID)){
					for (int k = 0; k < SaveManager.cnIds.length; k++){
						if (SaveManager.cnIds[k] == roleID){
							// The index in GameScene.roleIds picks the name to compare with.
							short idx = ItemData.indexOfShort(GameScene.roleIds, roleID);

							if (GameScene.roleNames[idx].equals((name))){
								//如果修改的名字和原始名字相同，则删除缓存中的数据
								SaveManager.cnIds = MathUtil.removeAt(SaveManager.cnIds, k);

								SaveManager.cnNames = MathUtil.removeAt(SaveManager.cnNames, k);
							}else{
								SaveManager.cnNames[k] = script[cmdIndex + 2];
							}

							break;
						}
					}
				}else{
					SaveManager.cnIds = MathUtil.append(SaveManager.cnIds, MathUtil.parseShort(script[cmdIndex + 1]));

					SaveManager.cnNames = MathUtil.append(SaveManager.cnNames, script[cmdIndex + 2]);
				}

				System.out.println("改名数组长度：" + SaveManager.cnIds.length);
			}else{
				System.out.println("未找到改名目标人物！");
			}

			advanceStep(0);
			return;
		}
		// ---进入战斗------------------------------------------------------------
		else if ((script[cmdIndex]).equals("进入战斗")){
			// Sets the battle flag and returns without stepping.
			CharacterManager.scriptBattle = true;
			System.out.println("进入脚本战斗！暂停执行脚本.");
			return;
		}
		// ---表情------------------------------------------------------------
		else if ((script[cmdIndex]).equals("表情")){
			int roleID = MathUtil.parseInt(script[cmdIndex + 1]);

			BattleActor actor = CharacterManager.findPartyMember(roleID);
			if (actor != null){
				GameScene.addEmotion(actor, MathUtil.parseInt(script[cmdIndex + 2]));

				// The same wait handling as 播放动作: mode 1 after the emotion is added, mode 2 when
				// the actor is missing.
				advanceStep(1);
				return;
			}
			System.out.println("释放表情的人物不存在！");
			advanceStep(2);
			return;

		}
		// ---人变怪------------------------------------------------------------
		else if ((script[cmdIndex]).equals("人变怪")){

			short roleID = MathUtil.parseShort(script[cmdIndex + 1]);
			short monsterID = MathUtil.parseShort(script[cmdIndex + 2]);

			BattleActor actor = CharacterManager.findPartyMember(roleID);
			if (actor != null){
				// The actor is hidden, an Enemy with monsterID is registered at its position and
				// facing, and the actor is then unregistered as a BattleHud.
				actor.visible = false;

				//生成指定编号的敌人

				Enemy monster = new Enemy(monsterID,
						actor.posX,
						actor.posY,
						actor.facing, 0);

				Enemy.register(monster);

				//移除对应编号的人物
				BattleHud.unregister((BattleHud) actor);
			}else{
				System.out.println("指定变怪的人物不存在！");
			}

			advanceStep(0);
			return;

		}
		// ---进攻模式------------------------------------------------------------
		else if (script[cmdIndex].equals("进攻模式")){
			// Starts AttackMode with the byte token; the step goes through
			// GameCanvas.instance.gameScreen.menu.advanceStep.
			AttackMode.start(MathUtil.parseByte(script[cmdIndex + 1]));

			System.out.println("进入进攻模式！");

			GameCanvas.instance.gameScreen.menu.advanceStep(0);
			return;
		}
		// ---持续黑屏------------------------------------------------------------
		else if (script[cmdIndex].equals("持续黑屏")){
			String text = null;
			// The text is used only when exactly one argument follows; otherwise Message.show
			// receives null.
			if (script.length - cmdIndex == 2){
				text = script[cmdIndex + 1];
			}

			Message.show(text);
			return;
		}
		// ---结束黑屏------------------------------------------------------------
		else if (script[cmdIndex].equals("结束黑屏")){
			Message.dismiss();
			return;
		}
		// ---更改黑屏信息------------------------------------------------------------
		else if (script[cmdIndex].equals("更改黑屏信息")){
			String messageMsg = script[cmdIndex + 1];

			Message.updateLines(messageMsg);
		}
		// ---必败战斗------------------------------------------------------------
		else if (script[cmdIndex].equals("必败战斗")){
			CharacterManager.losingBattle = true;

			// When more tokens follow the command, the byte at cmdIndex + 1 becomes the seconds,
			// the current time becomes the start, and the short at cmdIndex + 2 becomes the event.
			// The row does not step.
			if (script.length > cmdIndex + 1){
				//必败战斗携带了固定时间参数

				CharacterManager.losingBattleSeconds = MathUtil.parseByte(script[cmdIndex + 1]);

				CharacterManager.losingBattleStart = System.currentTimeMillis();

				CharacterManager.losingBattleEvent = MathUtil.parseShort(script[cmdIndex + 2]);
			}

			System.out.println("进入必败战斗！暂停执行脚本.");
			return;
		}
		// ---开启电影------------------------------------------------------------
		else if (script[cmdIndex].equals("开启电影")){
			FadeScreen.show();
			return;
		}
		// ---关闭电影------------------------------------------------------------
		else if (script[cmdIndex].equals("关闭电影")){
			FadeScreen.hide();
			return;
		}

		// ---显示特写------------------------------------------------------------
		else if (script[cmdIndex].equals("特写")){
			// 图片名
			String imageName = script[cmdIndex + 1];

			// 图片对齐方式
			String imageAlign = script[cmdIndex + 2];

			Message.showImage(imageName, imageAlign);
			return;
		}

		// ---按键提示---------------------------------

		else if (script[cmdIndex].equals("按键提示")){

			String animFile = script[cmdIndex + 1];

			int posX = MathUtil.parseInt(script[cmdIndex + 2]);

			int posY = MathUtil.parseInt(script[cmdIndex + 3]);

			// All tokens from cmdIndex + 4 onward become the int array, which stays null when
			// there are none.
			int[] keys = null;
			// 其余参数组成整数数组
			for (int k = 4; k < script.length - cmdIndex; k++){
				keys = MathUtil.append(keys, MathUtil.parseInt(script[cmdIndex + k]));
			}

			GameScene.addDialogStart(animFile, posX, posY,
					keys);
			return;
		}

		// ---开启属性------------------------------------------------------------
		else if (script[cmdIndex].equals("开启属性")){
			// Each 开启 command sets one SaveManager flag and falls through to the final step; 全部关闭
			// and 全部开启 set the flags through setUiFlags.
			SaveManager.openRoleInfoUI = true;
		}
		// ---开启武器------------------------------------------------------------
		else if (script[cmdIndex].equals("开启武器")){
			SaveManager.openWeaponUI = true;
		}
		// ---开启地图------------------------------------------------------------
		else if (script[cmdIndex].equals("开启地图")){
			SaveManager.openMapUI = true;
		}
		// ---开启系统------------------------------------------------------------
		else if (script[cmdIndex].equals("开启系统")){
			SaveManager.openSysUI = true;
		}
		// ---开启快捷------------------------------------------------------------
		else if (script[cmdIndex].equals("开启快捷")){
			SaveManager.openShortCutUI = true;
		}
		// ---开启调查------------------------------------------------------------
		else if (script[cmdIndex].equals("开启调查")){
			SaveManager.openFindUI = true;
		}
		// ---全部关闭------------------------------------------------------------
		else if (script[cmdIndex].equals("全部关闭") || script[cmdIndex].equals("关闭所有")){
			SaveManager.setUiFlags(false);
		}
		// ---全部开启------------------------------------------------------------
		else if (script[cmdIndex].equals("全部开启") || script[cmdIndex].equals("开启所有")){
			SaveManager.setUiFlags(true);
		}

		// ---模拟按键------------------------------------------------------------
		else if (script[cmdIndex].equals("按键")){
			GameCanvas.instance.gameScreen.handleKeyAction(MathUtil.parseInt(script[cmdIndex + 1]));
		}

		// ---操作机关------------------------------------------------------------

		else if (script[cmdIndex].equals("操作机关")){

			MechanismControl.operate(MathUtil.parseInt(script[cmdIndex + 1]), MathUtil.parseInt(script[cmdIndex + 2]));
		}

		// ---地面物品------------------------------------------------------------

		else if (script[cmdIndex].equals("地面物品")){

			short actorID = MathUtil.parseShort(script[cmdIndex + 1]);
			short partId = MathUtil.parseShort(script[cmdIndex + 2]);
			int posX = MathUtil.parseInt(script[cmdIndex + 3]);
			int posY = MathUtil.parseInt(script[cmdIndex + 4]);

			// The first element is the constant 2, followed by the actor id and part id; the array
			// is posted at the given position.
			short[] itemInfo = new short[3];
			itemInfo[0] = 2;
			itemInfo[1] = actorID;// 角色ID
			itemInfo[2] = partId;// 部件ID

			PickupEffect.post(itemInfo, posX, posY, false);

		}

		// --恢复状态-----------------------------------------------------------

		else if ((script[cmdIndex]).equals("完全恢复")){
			SaveManager.player.resetStats();
		}

		// --打开商店-----------------------------------------------------------

		else if ((script[cmdIndex]).equals("打开商店")){

			// Passes the byte id, an int and the constant 2 to Panel.openEditScreen, then falls
			// through to the final step.
			Panel.openEditScreen(MathUtil.parseByte(script[cmdIndex + 1]),
					MathUtil.parseInt(script[cmdIndex + 2]),
					(byte) 2);
		}

		// --结束游戏-----------------------------------------------------------

		else if ((script[cmdIndex]).equals("结束游戏")){

			// Sets needsClear on the game screen and returns without stepping.
			GameCanvas.instance.gameScreen.needsClear = true;

			return;
		}

		// --制作人员-----------------------------------------------------------

		else if ((script[cmdIndex]).equals("制作人员")){

			CreditsScreen.openChapter(1);

			return;
		}

		// ---开启模式------------------------------------------------------------
		else if (script[cmdIndex].equals("开启模式")){
			byte mode = MathUtil.parseByte(script[cmdIndex + 1]);

			// Only modes below 3 are opened; the row steps either way.
			if (mode < 3){
				SaveManager.openMode(mode);
			}else{
				System.out.println("不存在的模式类型，错误码：" + mode);
			}

			advanceStep(0);
			return;
		}

		// ---完成挑战------------------------------------------------------------
		else if (script[cmdIndex].equals("完成挑战")){

			byte challenge = MathUtil.parseByte(script[cmdIndex + 1]);

			ChallengeManager.completeChallenge(challenge);
		}

		// ---倒计时------------------------------------------------------------
		else if (script[cmdIndex].equals("倒计时")){
			// Starts the countdown and holds on this row.
			CharacterManager.startCountdown(MathUtil.parseInt(script[cmdIndex + 1]));

			return;
		}

		// --调用事件-----------------------------------------------------------

		else if (script[cmdIndex].equals("调用事件")){

			short eventID = MathUtil.parseShort(script[cmdIndex + 1]);

			callEvent(eventID);
			return;
		}

		// The fall-through step for commands without their own return, for failed conditions that
		// took no step, and for names that match no branch.
		advanceStep(0);
	}

	// ---调用事件：结束当前事件，启动本场景中编号为eventID的事件------------------------------------
	public final void callEvent(int eventID){
		// The index is a byte, matched by id against this scene's events only.
		byte index = -1;

		for (byte idx = 0; this.events != null && idx < this.events.length; idx++){
			if (this.events[idx].id == eventID){
				index = idx;

				break;
			}
		}

		if (index >= 0){
			// finishEvent must come first, because startEvent returns without effect while
			// busy is true. The search looks only in this scene's events and matches on id.
			finishEvent();

			startEvent(this.events[index]);
			return;
		}
		// When no event has the id, the current event keeps running and steps past this row.
		System.out.println("当前场景不存在指定事件！");
		advanceStep(0);
	}

	/**
	 * 步进
	 *
	 * @param waitMode 等待模式 0 不等待 ； 1 等待执行 ； 2 等待执行(等待指定次数)
	 */
	public final void advanceStep(int waitMode){
		// Mode 0 always steps and uses up one count of executeCount.
		if (waitMode == 0){
			stepIndex++;//步进索引

			if (executeCount > 0){
				executeCount--;
			}
		}else if (waitMode == 1){
			// 需要等待
			if (waitCount > 0){
				// Mode 1 steps only while a 连续执行 run has waitCount left. Otherwise the row does
				// not restart either, because lastStepIndex already equals stepIndex.
				stepIndex++;//步进索引
			}
		}else if (waitMode >= 2){
			// Modes 2 and above count executeCount down and step once it reaches zero, so outside
			// a run they step at once.
			if (executeCount > 0){
				executeCount--;
			}

			if (executeCount == 0){
				stepIndex++;//步进索引
			}
		}

		//****************************以下同步当前条件结果：

		if (conditionResult == 1){// condition true
			// Folding happens on every call, whether or not stepIndex moved. A row with no
			// condition leaves conditionResult at 0, and conditionFlag keeps its earlier value.
			conditionFlag = true;
		}else if (conditionResult == 2){// condition false
			conditionFlag = false;
		}

		// Resetting to 0 lets the first true condition on the next row record 1 again.
		conditionResult = 0;// 重置条件满足状态为：默认
	}

	// ---从文件中获取事件列表------------------------------------------------------------
	public final void loadEventFile(short sceneId){
		// Example: sceneId 3 reads /bin/s3e.txt. A missing file returns here and leaves events as
		// it was.
		String fileName = "/bin/s" + sceneId + "e.txt";

		String file = MathUtil.readText(fileName, true);

		if (file == null){
			return;
		}

		Vector eventList = new Vector();

		// Sections are named event1: to event1End, event2: to event2End and so on up to
		// eventAmount; a missing section is skipped.
		short eventAmount = MathUtil.getShort(file, "eventAmount");
		for (int i = 0; i < eventAmount; i++){
			String event = MathUtil.getSection(file, "event" + (i + 1) + ":", "event" + (i + 1) + "End");

			// 如果事件信息为空，则不添加
			if (event == null){
				continue;
			}

			short id = MathUtil.getShort(event, "id");

			byte type = MathUtil.getByte(event, "type");

			//触发条件 . 剧情阶段=<m1,m2,...>
			short[] phase = MathUtil.getShortArray(event, "phase");
			short[] preEvent = MathUtil.getShortArray(event, "preEvent");
			// A phase list holding a single 0 means no phase limit; the same rule applies to
			// preEvent below.
			if (phase != null && phase.length == 1 && phase[0] == 0){
				phase = null;
			}
			//判断剧情阶段
			boolean phaseCheckAllow = true;
			if (phase != null){
				if (!MathUtil.contains(phase, SaveManager.phase)){
					phaseCheckAllow = false;
				}
			}

			if (preEvent != null && preEvent.length == 1 && preEvent[0] == 0){
				preEvent = null;
			}
			//判断前置事件
			boolean preEventCheckAllow = true;
			// Prerequisites are checked only when the phase allows the event; failing either check
			// drops the event from the list.
			if (phaseCheckAllow){
				if (preEvent != null){
					preEventCheckAllow = ScriptEventRunner.checkPreEvents(preEvent);
				}
			}

			if (!preEventCheckAllow || !phaseCheckAllow){
				continue;
			}

			String name = MathUtil.getString(event, "name");

			// "area"字段可选，如果没有则不加入事件列表
			short[] area = MathUtil.getShortArray(event, "area");

			boolean auto = MathUtil.getBoolean(event, "auto");
			boolean loop = MathUtil.getBoolean(event, "loop");
			boolean enabled = MathUtil.getBoolean(event, "enable");

			// Script rows are tab-separated, and each row becomes one String[] of tokens.
			String script[][] = MathUtil.parseTable(event, "script:", "scriptEnd", null, "\t");

			//读取事件

			if (area != null){
				//对应剧情阶段事件
				if (phase == null ||
						(phase != null &&
								MathUtil.contains(phase, SaveManager.phase))){
					// Events without an area are not kept, since both searches in updateScript
					// read area[0] to area[3].
					ScriptEvent ev = new ScriptEvent();

					ev.id = id;

					ev.type = type;

					ev.name = name;

					ev.area = area;

					ev.auto = auto;

					ev.loop = loop;

					ev.enabled = enabled;

					ev.script = script;

					eventList.addElement(ev);
				}
			}
		}

		// events is replaced only when at least one event qualifies; otherwise it keeps the
		// previous array.
		if (eventList.size() > 0){

			this.events = new ScriptEvent[eventList.size()];

			eventList.copyInto(this.events);
		}
	}

	// ---加载自动事件------------------------------------------------------------
	public static void loadAutoEvents(){
		// Loads only once; later calls do nothing while autoEvents is set.
		if (autoEvents == null){

			String fileName = "/data/autoEvent.txt";

			String file = MathUtil.readText(fileName, true);

			if (file == null){
				return;
			}

			Vector eventList = new Vector();

			short eventAmount = MathUtil.getShort(file, "eventAmount");
			for (int i = 0; i < eventAmount; i++){
				String event = MathUtil.getSection(file, "event" + (i + 1) + ":", "event" + (i + 1) + "End");

				short id = MathUtil.getShort(event, "id");

				String name = MathUtil.getString(event, "name");

				// Auto events always get loop false, so running off their last row marks a
				// positive id finished, after which 自动事件 passes over them.
				boolean loop = false;

				boolean enabled = MathUtil.getBoolean(event, "enable");

				// These rows are split on = rather than on tab.
				String script[][] = MathUtil.parseTable(event, "script:", "scriptEnd", null, "=");

				MathUtil.getShortArray(event, "focus");
				//读取事件
				ScriptEvent autoEvent = new ScriptEvent();

				autoEvent.id = id;

				autoEvent.name = name;

				autoEvent.area = null;

				autoEvent.auto = true;

				autoEvent.loop = loop;

				autoEvent.enabled = enabled;

				autoEvent.script = script;

				eventList.addElement(autoEvent);
			}

			if (eventList.size() > 0){

				autoEvents = new ScriptEvent[eventList.size()];

				eventList.copyInto(autoEvents);
			}
		}
	}

	// ---将事件加入完成列表，使其不再触发------------------------------------------------------------
	public static void markEventDone(int eventId){
		// Ids of zero or below are ignored, and an id already listed is not added twice. Each
		// addition passes the whole list to CharacterManager.game.setFinished.
		if (eventId > 0){
			if (!MathUtil.contains(SaveManager.finishedEvents, eventId)){
				SaveManager.finishedEvents = MathUtil.append(SaveManager.finishedEvents, eventId);

				CharacterManager.game.setFinished(SaveManager.finishedEvents);

				CheatMenu.log("去除事件： " + eventId);
			}
		}
	}

	/**
	 * True only when the id is in SaveManager.finishedEvents; used by both searches in
	 * updateScript and by 自动事件.
	 */
	private static boolean isEventDone(int eventId){
		if (MathUtil.contains(SaveManager.finishedEvents, eventId)){
			return true;
		}

		return false;
	}

	//触发事件的条件 ： 判断当前主剧情phase
	public static boolean isPhaseMatch(short[] phases){
		// A null list means any phase; otherwise SaveManager.phase must be in the list.
		if (phases != null && !MathUtil.contains(phases, SaveManager.phase)){
			return false;
		}
		return true;
	}

	//触发事件的条件 ： 判断前置事件
	public static boolean checkPreEvents(short[] preEvents){
		boolean allowed = true;

		for (int i = 0; preEvents != null && i < preEvents.length; i++){
			// 匹配前置任务,如果该前置任务为负数代表未完成才可以触发当前事件
			if (preEvents[i] > 0){
				// A positive id must be finished, and a negative id must not be, with its absolute
				// value looked up; zero is ignored. Example: {5, -7} passes only when 5 is
				// finished and 7 is not.
				if (!MathUtil.contains(SaveManager.finishedEvents, preEvents[i])){
					allowed = false;

					break;
				}
			}else if (preEvents[i] < 0){
				if (MathUtil.contains(SaveManager.finishedEvents, Math.abs(preEvents[i]))){
					allowed = false;

					break;
				}
			}
		}

		return allowed;
	}
}
