/*
 * Runs a counted action on its own thread: it calls canvas.resources.advance once for each missing
 * step until the stored count for the action reaches the count the resources require, saving the
 * count after every step. When the count is reached and GameCanvas.smsPendingOf reports nothing
 * pending, it grants the reward picked by the action index, saves again and closes the menu. Both
 * the failure path and the normal end set the canvas to the state given at construction, so the
 * caller chooses where the game goes next.
 */
package unnamed;

final class ActionThread extends Thread {
	int target;        // count needed
	int progress;      // current count
	int actionId;
	int nextState;
	private final GameCanvas canvas;

	public ActionThread(GameCanvas canvas, int action, int nextAfter) {
		this.canvas = canvas;
		canvas.loadSmsData();
		this.nextState = nextAfter;
		// Resource ids are the action index plus 100, and the data array is indexed by actionId -
		// 100, so action 3 uses id 103 and slot 3.
		this.actionId = action + 100;
		this.target = canvas.resources.smsCount(actionId);
		// Starts from the saved count, so steps done by an earlier run are not asked for again;
		// loadSmsData above must run first for this value to be current.
		this.progress = GameCanvas.smsDataOf(canvas)[action];
	}

	public final synchronized void run() {
		try {
			int attempts = 0;
			// Each pass asks for step progress + 1, e.g. target 3 with a saved count of 1 asks for
			// steps 2 and 3. A pending flag ends the loop without error, and the check below then
			// skips the reward.
			while (progress < target) {
				if (GameCanvas.smsPendingOf(canvas)) {
					break;
				}
				
				boolean success = canvas.resources.advance(actionId, progress + 1, true);
				if (success) {
					progress++;
					GameCanvas.smsDataOf(canvas)[actionId - 100]++;
					// Saved after each step so that a later failure keeps the steps already done.
					canvas.saveSmsData();
				} else {
					// A refused step lands in the catch, which goes to nextState with no reward.
					throw new Exception();
				}
			}
		} catch (Exception e) {
			canvas.setState(nextState);
			return;
		}
		
		// not cancelled, count reached
		if (!GameCanvas.smsPendingOf(canvas) && progress >= target) {
			// Most cases reset their slot to 0 so the action starts again from zero. Cases 0, 1,
			// 2, 12, 13 and 14 leave it at the target, so a later thread for them skips the loop
			// and comes straight here.
			switch (actionId - 100) {
			case 0:
				canvas.smsValue1 = 1;
				// Clearing waiting lets a script that is paused on this action go on.
				canvas.scriptRunner.waiting = false;
				break;
			case 1:
				canvas.smsValue1 = 1;
				GameCanvas.player.stats[17] += 400;
				canvas.scriptRunner.waiting = false;
				break;
			case 2:
				canvas.smsValue2 = 1;
				break;
			case 3:
				{
					GameCanvas.player.stats[17] += 200;
					GameCanvas.smsDataOf(canvas)[3] = 0;
				}
				break;
			case 4:
				{
					GameCanvas.player.stats[17] += 500;
					GameCanvas.smsDataOf(canvas)[4] = 0;
				}
				break;
			case 5:// 大法瓶
				GameCanvas.player.items[Goods.indexOfGoods("大法瓶")] += 3;
				GameCanvas.smsDataOf(canvas)[5] = 0;
				break;
			case 6:// 回魂丹
				GameCanvas.player.items[Goods.indexOfGoods("回魂丹")] += 3;
				GameCanvas.smsDataOf(canvas)[6] = 0;
				break;
			case 7:// 银元宝
				{
					GameCanvas.player.items[Goods.indexOfGoods("银元宝")]++;
					GameCanvas.smsDataOf(canvas)[7] = 0;

					canvas.showDialogue("您已获得1个银元宝，请到背包中点击使用后即可兑换成钱。", true);
					GameCanvas.player.saveItems();
				}
				break;
			case 8:// 金元宝
				{
					GameCanvas.player.items[Goods.indexOfGoods("金元宝")]++;
					GameCanvas.smsDataOf(canvas)[8] = 0;

					canvas.showDialogue("您已获得1个金元宝，请到背包中点击使用后即可兑换成钱。", true);
					GameCanvas.player.saveItems();
				}
				break;
			case 9:
				{
					canvas.battle.restoreHp();
					GameCanvas.smsDataOf(canvas)[9] = 0;
				}
				break;
			case 10:
				{
					canvas.battle.restoreHp();
					// This is exactly the experience still missing for the next level, e.g. level
					// 5 with 300 exp gives expForLevel(6) - 300 = 1100 - 300 = 800.
					int exp = Hero.expForLevel(GameCanvas.player.stats[0] + 1) - GameCanvas.player.stats[1];
					GameCanvas.player.gainExp(exp);
					GameCanvas.smsDataOf(canvas)[10] = 0;
				}
				break;
			case 11:
				{
					canvas.battle.restoreHp();
					GameCanvas.player.stats[17] += 300;
					GameCanvas.smsDataOf(canvas)[11] = 0;
				}
				break;
			case 12:
				{
					canvas.changeMap(30, 12, 0, 16, 4, 2);
				}
				break;
			case 13:
				{
					canvas.changeMap(29, 13, 0, 17, 5, 2);
				}
				break;
			case 14:
				{
					GameCanvas.world.puzzle.solve();
					canvas.showDialogue(GameCanvas.mazeHintsOf(canvas)[1], true);
				}
				break;
			case 15:
				{
					GameCanvas.player.items[Goods.indexOfGoods("大法瓶")] += 4;
					GameCanvas.player.items[Goods.indexOfGoods("回魂丹")]++;
					GameCanvas.smsDataOf(canvas)[15] = 0;
					GameCanvas.player.saveItems();

					canvas.scriptRunner.waiting = false;
				}
				break;
			case 16:
				{
					GameCanvas.player.items[Goods.indexOfGoods("大法瓶")] += 9;
					GameCanvas.player.items[Goods.indexOfGoods("回魂丹")] += 3;
					GameCanvas.smsDataOf(canvas)[16] = 0;
					GameCanvas.player.saveItems();

					canvas.scriptRunner.waiting = false;
				}
				break;
			case 17:
				{
					GameCanvas.player.items[Goods.indexOfGoods("大法瓶")] += 20;
					GameCanvas.player.items[Goods.indexOfGoods("回魂丹")] += 5;
					GameCanvas.smsDataOf(canvas)[17] = 0;
					GameCanvas.player.saveItems();

					canvas.scriptRunner.waiting = false;
				}
				break;
			}
			
			// Saves the reset counts; the menu is closed only on this success path.
			canvas.saveSmsData();

			canvas.menuActive = false;
			canvas.clearMenu();
		}
		
		canvas.setState(nextState);
		return;
	}
}
