package unnamed;

import com.game5u.action.ActionSprite;

public final class StepController {
	ActionSprite action;
	String name;
	int counter, maxCount, state, threshold, amount, startX, startY, lastX, lastY, kind, phase;
	boolean done = false;
	StepController owner;

	public final void update() {		
		if (kind != -1) { // 怪物攻击
			if (phase == 0) {
				action.setAction(phase, -1);
				return ;
			}
			if (!done) {
				action.setAction(phase, 2);
				if (action.isFinished(phase)) {
					done = true;
				}
				if (phase == 2 && done) {
					phase = 0;
					lastX = startX;
					lastY = startY;
					owner.phase = 0;
					// In debug mode the damage is stat 10 times boostMultiplier.
					Battle.instance.hero.amount =
						GameCanvas.debugMode ?
								GameCanvas.player.stats[10] * Battle.instance.boostMultiplier :
									GameCanvas.player.stats[10];
					// Any amount above threshold costs just 1 point; otherwise the difference is
					// subtracted: threshold 10 and amount 4 costs 6.
					GameCanvas.player.stats[2] -= Battle.instance.hero.amount > threshold ?
								1 :
								threshold - Battle.instance.hero.amount;
					if (GameCanvas.player.stats[2] <= 0) {
						// Menu 4 (the revive offer) opens as soon as stat 2 reaches zero, and the
						// next enemy attack is skipped.
						GameCanvas.currentCanvas.setMenu(4);
						return ;
					}
					Battle.instance.nextEnemyAttack();
				}
			}
		} else { // 主动攻击
			if (phase == 0) {
				action.setAction(phase, -1);
				return ;
			}
			if (!done) {
				action.setAction(phase, 1);
				if (action.isFinished(phase)) {
					done = true;
				}
				if (phase == 2 && done) {
					phase = 0;
					lastX = startX;
					lastY = startY;
					owner.phase = 0;
					owner.done = false;
					Battle.instance.turnIndex = 0;
					Battle.instance.hero.owner.counter -= Battle.instance.hero.owner.amount > Battle.instance.hero.threshold ?
							1 :
							Battle.instance.hero.threshold - Battle.instance.hero.owner.amount;
					if (Battle.instance.hero.owner.counter <= 0) {
						Battle.instance.rewardKill(Battle.instance.hero.owner.kind);
						// Counter is clamped to 0 so a kill is not rewarded twice on a later hit.
						Battle.instance.hero.owner.counter = 0;
					}
					if (Battle.instance.allEnemiesDead()) {
						Battle.instance.win();
						return ;
					}
					Battle.instance.nextEnemyAttack();
				}
			}
		}
	}
}
