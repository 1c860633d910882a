/*
 * Holds eight effect objects in a ring that share one ActionSprite. trigger flips the frame of the
 * chosen object and of the objects two places to each side, then refuses further triggers until
 * updateEnabled sees every object's update return false. allFinished reports whether no object is
 * left on frame 1, and solve and resetAll set every frame at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.game5u.action.ActionSprite;

public final class EffectRing {
	private MapObject[] effects;
	public ActionSprite actionData;

	public EffectRing() {
		this.actionData = new ActionSprite("/other/ta.bin"); //$NON-NLS-1$
		this.effects = new MapObject[8];			
		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i] = new MapObject(this, i);
		}
	}

	public final void trigger(int index) {		
		if (!enabled) {
			return;
		}
		// Neighbours wrap around the ring: index 0 gives 6 and 2, and index 7 gives 5 and 1. The
		// index itself must be 0 to 7.
		int left = index - 2, right = index + 2;

		if (left < 0) {
			left = effects.length + left;
		}
		if (left >= effects.length) {
			left = left - effects.length;
		}
		if (right < 0) {
			right = effects.length + right;
		}
		if (right >= effects.length) {
			right = right - effects.length;
		}
		this.effects[index].toggleFrame();
		this.effects[left].toggleFrame();
		this.effects[right].toggleFrame();
		this.enabled = false;
	}

	public final boolean allFinished() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].frame == 1) {
				return false;
			}
		}
		return true;
	}

	public final void draw(Graphics gc) {
		for (int i = 0; i < effects.length; i++) {
			effects[i].draw(gc);
		}
	}

	public final void updateEnabled() {
		boolean allFinished = true;
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].update()) {
				allFinished = false;
			}
		}
		enabled = allFinished;	
	}

	/** Puts every tile out, which finishes the puzzle. */
	public final void solve() {
		for (int i = 0; i < effects.length; i++) {
			effects[i].frame = 0;
		}
	}

	public final void resetAll() {
		for (int i = 0; i < effects.length; i++) {
			effects[i].frame = 1;
		}
	}
	
	/**
	 * Cleared by trigger and set again by updateEnabled, so one trigger is accepted per settled
	 * animation.
	 */
	public boolean enabled = true;
	public final int[][] effectOffsets = {
			{ 23, 5 }, { 26, 5 }, { 28, 7 }, { 28, 10 },
			{ 26, 12 }, { 23, 12 }, { 21, 10 }, { 21, 7 } };
}
