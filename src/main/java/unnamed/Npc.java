/*
 * NPCs share static tables read from /npc/npc.bin and a per-kind state byte saved under "npc".
 * Each instance can walk a direction script, shows a task marker chosen from its state and player
 * stat 18, and starts its script when the player, facing up, touches it. update runs each frame
 * and onTick on every 21st tick, moving a walking NPC 4 pixels per step.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.action.ActionSprite;
import com.game5u.util.FileStore;

//NPC：形象、行为
public final class Npc extends WalkingSprite {
	public static String[] names, sprites, portraits, scriptNames;
	public static byte[] states;

	public static void initStates() {
		states = new byte[names.length];
	}

	public static void saveStates() {
		FileStore.transfer(false, states, "npc");
	}

	public static void loadStates() {
		// Copies only as many bytes as both arrays hold, so a record from a shorter or longer
		// table still loads; with no record every state resets to 0.
		byte[] data = FileStore.transfer(true, states, "npc");
		if (data != null) {
			for (int i = 0; i < data.length && i < states.length; i++)
				states[i] = data[i];
		} else
			initStates();
	}

	public static void loadNpcTable() {
		DataInputStream dis = new DataInputStream("".getClass()
				.getResourceAsStream("/npc/npc.bin"));
		try {
			// A signed count byte limits the table to 127 NPCs; a read error is ignored and leaves
			// the arrays partly filled.
			int size = dis.readByte();
			states = new byte[size];
			names = new String[size];
			sprites = new String[size];
			portraits = new String[size];
			scriptNames = new String[size];

			for (int i = 0; i < size; i++) {
				names[i] = FileStore.readString(dis);
				sprites[i] = FileStore.readString(dis);
				portraits[i] = FileStore.readString(dis);
				scriptNames[i] = FileStore.readString(dis);
			}
			dis.close();
		} catch (Exception ex) {
		}
	}

	public int savedCell;
	/**
	 * Direction digits read one per onTick; null for NPCs that stand still.
	 */
	String walk;
	ActionSprite action;
	public static ActionSprite taskAction = new ActionSprite("/npc/task.bin");
	int markerIndex = -1;
	/**
	 * Position in walk of the step last taken.
	 */
	int walkIndex;
	/**
	 * Mode restored when a conversation ends.
	 */
	int savedMode;

	private Npc() {

	}

	private static Npc create(int kind, int x, int y, int dir,
			String walk) {

		// Unknown kinds, including the -1 from a failed name lookup, give null; the NPC is placed
		// at the centre of tile (x, y), e.g. tile 2 gives pixel 40.
		if (kind > -1 && kind < names.length) {
			Npc npc = new Npc();
			// The NPC mode: 0 stands still, 1 walks the script, 2 is
			// talking, and 3 means the walk ended.
			if (walk.length() > 1) {
				npc.walk = walk;
				npc.mode = 1;
			} else {
				npc.mode = 0;
			}
			npc.kind = kind;
			npc.facing = dir;
			npc.x = (x << 4) + 8;
			npc.y = (y << 4) + 8;
			npc.action = new ActionSprite(
					new StringBuffer().append("/npc/").append(sprites[kind])
					.toString());
			return npc;
		}
		return null;
	}

	public final static int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}

	public static Npc createByName(String name, int x, int y, int dir,
			String walk) {
		int index = indexOf(name);
		return create(index, x, y, dir, walk);
	}

	public final static Image imageFor(String name) {
		int index = indexOf(name);
		if (index == -1)
			return FileStore.loadImage("/npc/hero.png");
		else
			return FileStore.loadImage(new StringBuffer().append("/npc/")
					.append(portraits[index]).toString());
	}

	public final void draw(Graphics g) {
		int screenX = this.x - GameCanvas.world.camX;
		int screenY = this.y - GameCanvas.world.camY;

		action.draw(this.facing, g, screenX, screenY);
		if (GameCanvas.debugMode) {
			g.setClip(screenX, screenY, 20, 20);
			g.setColor(0);
			g.drawString(new StringBuffer().append("").append(states[kind])
					.toString(), screenX, screenY, 0);

		}
		// markerIndex 0 or 1 chooses the task marker drawn 35 px above the NPC; -1 hides it.
		if (markerIndex == 0 || markerIndex == 1) {
			taskAction.draw(markerIndex, g, screenX, screenY - 35);
		}
	}

	public final void update() {
		// Marker and body are refreshed each frame; standing kinds 10 and 16 always play action 0,
		// while 12 and 15 play their facing.
		updateState();
		if (markerIndex == 0 || markerIndex == 1) {
			taskAction.setAction(markerIndex, -1);
		}
		boolean collided = false;
		if (this.mode == 1) {
			this.action.setAction(this.facing, -1);
			this.body = this.action.getBody(this.facing);
			collided = this.collidesWith(GameCanvas.player);
		} else if (this.mode == 0) {

			switch (this.kind) {
			case 10:
			case 16:
				this.action.setAction(0, -1);
				break;
			case 12:
			case 15:
				this.action.setAction(this.facing, -1);
				break;
			}

			if (this.walk == null) {
				this.body = this.action.getBody(this.facing);
				collided = this.collidesWith(GameCanvas.player);
			}
		} else if (this.mode == 2) {
			this.body = this.action.getBody(this.facing);
			collided = this.collidesWith(GameCanvas.player);
			// Talking ends once the player no longer touches the NPC, restoring the mode saved
			// when it began.
			if (!collided) {
				this.mode = this.savedMode;
			}
		}

		// A script starts only when the player touches the NPC while facing 0 and not in mode 1,
		// and never during a talk or after a finished walk; the current mode is saved so the talk
		// can return to it.
		if (this.mode != 2 && this.mode != 3
				&& GameCanvas.player.facing == 0 && collided
				&& GameCanvas.player.mode != 1) {
			GameCanvas.currentCanvas.scriptRunner
					.loadScript(new StringBuffer().append("/script/")
							.append(scriptNames[kind]).toString());
			this.savedMode = this.mode;
			this.mode = 2;
		}

	}

	/**
	 * Chooses the task marker from this NPC's state and player stat 18 for the listed kinds, and
	 * shows none for all others; e.g. kind 0 shows marker 1 at state 0 with stat 11, and marker 0
	 * at state 2.
	 */
	private void updateState() {
		markerIndex = -1;
		int ip = GameCanvas.player.stats[18];
		int ns = states[kind];
		switch (kind) {
		case 0:
			if (ns == 0 && ip == 11) {
				markerIndex = 1;
				break;
			}
			if (ns == 2) {
				markerIndex = 0;
			}
			break;
		case 6:
			if (ns == 0) {
				markerIndex = 1;
				break;
			}
			if (ns == 1 || ns == 2) {
				markerIndex = 0;
			}
			break;
		case 17:
			// Kind 17 shows marker 0 at states 1 and 2, and marker 1 at any other state.
			if (ns != 0 && ns < 3) {

				if (ns > 0 && ns < 3) {
					markerIndex = 0;
				}
			} else {
				markerIndex = 1;
			}
			break;
		case 1:
			if (ns == 0) {
				markerIndex = 1;
				break;
			}
			if (ns == 1) {
				markerIndex = 0;
			}
			break;
		case 8:
			if (ns == 0 && ip == 28) {
				markerIndex = 1;
			}
			break;
		case 11:
			if (ns == 0) {
				markerIndex = 1;
				break;
			}
			if (ns > 0 && ns < 4) {
				markerIndex = 0;
			}
			break;
		case 18:
			if (ns == 0 || ns == 2) {
				markerIndex = 1;
			}
			break;

		case 14:
			if (ns == 0) {
				markerIndex = 1;
			}
			break;
		case 22:
			if (ns == 0) {
				markerIndex = 1;
			}
			break;
		default:
			break;
		}
	}

	public final void onTick() {
		if (this.mode == 1) {
			// walkIndex advances before reading, so the first step uses the second digit: walk
			// "1133" steps down, right, right, then wraps to down.
			++this.walkIndex;
			if (this.walkIndex >= this.walk.length()) {
				this.walkIndex = 0;
			}

			int dir = this.walk.charAt(this.walkIndex) - 48;
			// Digits 0 to 3 move 4 pixels; '/' gives -1, which sets facing to -1 and moves
			// nothing; any other character ends the walk in mode 3 and clears the script runner's
			// wait.
			if (dir > 3 || dir < -1) {
				this.mode = 3;
				this.action.getBody(this.facing).setSpeed(1);
				GameCanvas.currentCanvas.scriptRunner.waiting = false;
				return;
			}

			this.facing = dir;

			if (this.facing == 0) {
				this.y -= 4;
			} else if (this.facing == 1) {
				this.y += 4;
			} else if (this.facing == 2) {
				this.x -= 4;
			} else if (this.facing == 3) {
				this.x += 4;
			}
		}

	}

	public final void remove() {
		// Takes the NPC off the sprite list, moves spriteIndex back by one and drops the registry
		// entry keyed by /npc/ plus this NPC's name.
		GameCanvas.sprites.removeElement(this);
		GameCanvas.spriteIndex--;
		ActionSprite.registry.remove(new StringBuffer().append("/npc/")
				.append(names[this.kind]).toString());
	}
}
