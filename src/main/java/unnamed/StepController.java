package unnamed;

import com.game5u.action.ActionSprite;

public final class StepController {
	ActionSprite action;
	String name;
	int hp, maxHp, baseAttack, attack, defense, startX, startY, lastX, lastY, kind, phase;
	boolean done = false;
	StepController target;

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
					target.phase = 0;
					// In debug mode the damage is stat 10 times boostMultiplier.
					Battle.instance.hero.defense =
						GameCanvas.debugMode ?
								GameCanvas.player.stats[10] * Battle.instance.boostMultiplier :
									GameCanvas.player.stats[10];
					// A defence above the attack costs just 1 point; otherwise the difference is
					// subtracted: attack 10 and defence 4 costs 6.
					GameCanvas.player.stats[2] -= Battle.instance.hero.defense > attack ?
								1 :
								attack - Battle.instance.hero.defense;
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
					target.phase = 0;
					target.done = false;
					Battle.instance.turnIndex = 0;
					Battle.instance.hero.target.hp -= Battle.instance.hero.target.defense > Battle.instance.hero.attack ?
							1 :
							Battle.instance.hero.attack - Battle.instance.hero.target.defense;
					if (Battle.instance.hero.target.hp <= 0) {
						Battle.instance.rewardKill(Battle.instance.hero.target.kind);
						// Hp is clamped to 0 so a kill is not rewarded twice on a later hit.
						Battle.instance.hero.target.hp = 0;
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
