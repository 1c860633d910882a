/*
 * Builds map monsters by name from the monster table. Each one remembers its starting position as
 * home and animates action 0 of its animation. While active, each update checks for contact with
 * the player; on contact it removes itself from the sprite list and starts a fight with its kind.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import com.game5u.action.ActionSprite;
import com.game5u.util.FileStore;

/** 地图上的怪物：激活后碰到主角就开始与这种怪物的战斗. */
public final class Monster extends WalkingSprite {
	ActionSprite action;
	int homeX, homeY;
	boolean active;

	/** 读取怪物表 /monster/monster.bin：byte 数量；每个：名称、形象、short 生命、攻击、防御、经验、等级. */
	public static void loadTable() {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/monster/monster.bin"));
		try {
			// Every table array, including killCounts, is sized from this one count so they stay
			// parallel; a read error is printed and leaves the remaining entries unset.
			int size = dis.readByte();
			FlagIndex.monsterNames = new String[size];
			FlagIndex.monsterImages = new String[size];
			FlagIndex.monsterHp = new short[size];
			FlagIndex.monsterAttack = new short[size];
			FlagIndex.monsterDefense = new short[size];
			FlagIndex.monsterExp = new short[size];
			FlagIndex.monsterLevel = new short[size];
			FlagIndex.killCounts = new byte[size];
			for (int i = 0; i < size; i++) {
				FlagIndex.monsterNames[i] = FileStore.readString(dis);
				FlagIndex.monsterImages[i] = FileStore.readString(dis);
				FlagIndex.monsterHp[i] = dis.readShort();
				FlagIndex.monsterAttack[i] = dis.readShort();
				FlagIndex.monsterDefense[i] = dis.readShort();
				FlagIndex.monsterExp[i] = dis.readShort();
				FlagIndex.monsterLevel[i] = dis.readShort();
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Monster create(String name, int tileX, int tileY) {
		Monster monster = new Monster();
		// An unknown name gives kind -1, and the image lookup below then throws.
		monster.kind = FlagIndex.indexOf(name);
		monster.placeAt(tileX, tileY, 1);
		monster.homeX = monster.x;
		monster.homeY = monster.y;
		monster.action = new ActionSprite(new StringBuffer().append("/monster/")
				.append(FlagIndex.monsterImages[monster.kind]).toString());
		return monster;
	}

	public final void activate() {
		active = true;
	}

	/** 回到出现的格子并激活. */
	public final void refresh() {
		x = homeX;
		y = homeY;
		active = true;
	}

	protected final void draw(Graphics g) {
		action.draw(0, g, x - GameCanvas.world.camX, y - GameCanvas.world.camY);
	}

	protected final void update() {
		action.setAction(0, -1);
		// body is taken after action 0 has advanced, so it matches the frame of this update.
		body = action.getBody(0);
		if (active && collidesWith(GameCanvas.player)) {
			GameCanvas.sprites.removeElement(this);
			GameCanvas.spriteIndex--;
			GameCanvas.currentCanvas.startFight(kind, -1);
		}
	}

	protected final void onTick() {
	}
}
