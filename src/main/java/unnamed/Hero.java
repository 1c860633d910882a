/*
 * Holds the player character: its stat array, item and equipment counts, unlocked magic, and its
 * walking on the map. refreshStats rebuilds the stats: it computes level-based values from the
 * table read in the constructor, applies each equipped item through useItem, then clamps the
 * values and derives attack and defence in clampStats. maxStats gets the same base values but no
 * items and is the reference for percentage effects. update turns key input into steps in mode 0
 * or follows a path queue in mode 1 until the target tile is reached. saveData and loadData move
 * stats, items with equipment, and magic flags through FileStore records, while gainExp and
 * expForLevel drive levelling up to level 40.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import com.game5u.action.ActionSprite;
import com.game5u.util.FileStore;

public class Hero extends WalkingSprite {
	ActionSprite moveAction; // move
	private short[] baseValues;
	
	public byte[] equipSlots = { -1, -1, -1, -1, -1, -1, -1 };
	public byte[] magicFlags; // magic
	public byte[] items;      // bag
	public int[] stats;       // stats

	// stat slots changed by an item, in the order of its effect entries
	private final byte[] statIndex = { 2, 3, 4, 5, 6, 7, 8, 9, 13, 15, 10 };
	/**
	 * The position in this list is the slot in stats and maxStats, e.g. slot 17 is the money that
	 * items and rewards add to.
	 */
	public static final String[] statNames = { "等级", "经验", "生命", "生命上限",
			"法力", "法力上限", "力量", "体力", "体力上限", "敏捷", "防御", "内力防御", "智力",
			"幸运", "负重", "攻击", "内力攻击", "金钱", "事件" };
	/**
	 * Same layout as stats, but filled only from the base table and clamping, never from items;
	 * useItem takes percentages of it.
	 */
	private int[] maxStats;

	/**
	 * Linear search by exact name; returns -1 when the name is not in statNames.
	 */
	public static final int indexOfStat(String name) {
		int idx = 0;
		while (idx < statNames.length && !name.equals(statNames[idx])) {
			idx++;
		}
		// find
		if (idx < statNames.length) {
			return idx;
		}
		return -1;
	}
	
	public final void draw(Graphics g) {
		// Turns world coordinates into screen coordinates by subtracting the camera offset.
		int screenX = x - GameCanvas.world.camX;
		int screenY = y - GameCanvas.world.camY;
		
		switch (mode) {
		case 0:
		case 1:
			moveAction.draw(facing, g, screenX, screenY);
			break;
		}
	}

	public final void update() {
		// Each direction 0 to 3 accepts two key masks, checked in this order, so the first
		// matching direction wins when several keys are down.
		int dir = -1;
		if (GameCanvas.wasKeyDown(2048) || GameCanvas.wasKeyDown(8)) {
			dir = 0;
		} else if (GameCanvas.wasKeyDown(4096) || GameCanvas.wasKeyDown(512)) {
			dir = 1;
		} else if (GameCanvas.wasKeyDown(8192) || GameCanvas.wasKeyDown(32)) {
			dir = 2;
		} else if (GameCanvas.wasKeyDown(16384) || GameCanvas.wasKeyDown(128)) {
			dir = 3;
		}
		
		// Holding this key starts transition 1 except while a path is being followed.
		if (GameCanvas.isKeyDown(262144) && this.mode != 1) {
			GameCanvas.currentCanvas.startTransition(1);
		}

		// do action
		switch (this.mode) {
		case 0:
			this.body = this.moveAction.getBody(facing);
			// Free walking works only while script register 10 is 1.
			if (dir > -1 && dir < 4 && GameCanvas.currentCanvas.scriptRunner.registers[10] == 1) {
				facing = dir;
				this.moveAction.setAction(dir, -1);
				this.tryStep(true);
			}
			this.checkTile();
			break;
		case 1:
			this.body = this.moveAction.getBody(facing);
			// Reaching the target tile ends path mode and releases a script that is waiting on the
			// move.
			if (this.tileX() == this.targetCol && this.tileY() == this.targetRow) {
				this.setState(0);
				GameCanvas.currentCanvas.scriptRunner.waiting = false;
			}
			// When the queue is used up it is rebuilt, and no step is taken on this tick.
			if (this.moveProgress >= this.moveQueue.length) {
				this.buildMoveQueue();
			} else {
				facing = this.moveQueue[this.moveProgress++];
				this.moveAction.setAction(facing, -1);
				this.tryStep(false);
			}
			break;
		}

		// The view scrolls after every update, in either mode.
		GameCanvas.world.scroll();
	}

	public void checkTile() {
		// empty
	}

	public Hero() {
		// basevalue.bin holds a short count followed by that many shorts; computeBaseStats reads
		// entries 0 to 17, so the table needs at least 18. A read error is only printed.
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/hero/basevalue.bin"));
		try {
			baseValues = new short[dis.readShort()];
			for (int i = 0; i < baseValues.length; i++) {
				baseValues[i] = dis.readShort();
			}
			
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void onTick() {
		// empty
	}

	public final void onPathComplete() {
		// Restarts at queue entry 1 and rebuilds the queue, then mode 1 makes update follow it.
		this.pathIndex = 1;
		this.buildMoveQueue();
		this.setState(1);
	}

	public final void setState(int mode) {
		switch (mode) {
		case 0:
			// Mode 0 loads the move animation on first use. draw and update also use moveAction in
			// mode 1, so mode 0 has to be set first, as newGame does.
			this.moveStep = 4;
			if (moveAction == null) {
				moveAction = new ActionSprite("/hero/move.bin");
			}
			break;
		}
		this.mode = mode;
	}
	
	protected final void newGame() {
		// Fresh arrays sized from statNames, the goods list and the magic table; level 0 and 200
		// money, then refreshStats with no equipment, then the starter items.
		stats = new int[statNames.length];
		maxStats = new int[statNames.length];
		items = new byte[Goods.goodsList.length];
		equipSlots = (new byte[] { -1, -1, -1, -1, -1, -1, -1 });
		stats[0] = 0;
		maxStats[0] = 0;
		stats[17] = 200;
		this.magicFlags = new byte[MagicTable.names.length];
		refreshStats();

		// gift items
		items[Goods.indexOfGoods("金创药")] = 10;
		items[Goods.indexOfGoods("小法瓶")] = 10;
		this.setState(0);
	}

	private void unlockByLevel(int level) {
		// Only sets flags and never clears them, so learned magic stays learned after a stat
		// rebuild.
		for (int idx = 0; idx < MagicTable.targets.length; idx++) {
			if (MagicTable.targets[idx] <= level) {
				magicFlags[idx] = 1;
			}
		}
	}

	// refresh stats
	private final void computeBaseStats(int[] v) {
		// Each value is a base plus a per-unit rate times a driver: level v[0] for the first six,
		// strength v[6] for attack and weight, agility v[9] for defence. Strength and agility are
		// set above their uses. E.g. at level 3 the hp maximum is baseValues[0] + 3 *
		// baseValues[1].
		v[3] = baseValues[0] + baseValues[1] * v[0];       //hp
		v[5] = baseValues[2] + baseValues[3] * v[0];       //mp
		v[6] = baseValues[4] + baseValues[5] * v[0];       //str
		v[8] = baseValues[6] + baseValues[7] * v[0];       //vit
		v[9] = baseValues[8] + baseValues[9] * v[0];       //agi
		v[13] = baseValues[10] + baseValues[11] * v[0];    //luk
		v[15] = baseValues[12] + baseValues[13] * v[6];    //atk
		v[14] = baseValues[14] + baseValues[15] * v[6];    //weight
		v[10] = baseValues[16] + baseValues[17] * v[9];    //def
	}

	// refresh
	public final void refreshStats() {
		// Both arrays are rebuilt from the level, and equipment effects then go onto stats only.
		// Empty slots (-1) are refused by the range check in useItem.
		computeBaseStats(stats);
		computeBaseStats(maxStats); // reset max
		for (int i = 0; i < equipSlots.length; i++) {
			useItem(equipSlots[i], true);
		}
		// With calc true, hp and mp are refilled to their new maxima.
		clampStats(true, stats); // calc extras
		clampStats(true, maxStats);
		unlockByLevel(stats[0]); // unlock magics
	}

	// refresh stats
	public final void applyEquipBonus() {
		// Sums the flat attack and defence (goods entries 21 and 22) of every filled slot and adds
		// them on top of the derived values; clampStats calls this each time it clamps stats.
		int atk = 0, def = 0;
		byte slot;
		for (int i = 0; i < equipSlots.length; ++i) {
			if ((slot = equipSlots[i]) != -1) {
				atk += Goods.goodsList[slot].stats[21];
				def += Goods.goodsList[slot].stats[22]; 
			}
		}
		stats[15] += atk;
		stats[10] += def;
	}

	// stats init
	public final void resetLevelStats() {
		maxStats[0] = stats[0]; // set level
		computeBaseStats(maxStats);
		clampStats(true, maxStats);
	}

	// stats
	private final void clampStats(boolean calc, int[] v) {
		// clamp low
		if (v[6] > 99) { v[6] = 99; }
		if (v[9] > 99) { v[9] = 99; }

		// Overwrites the attack and defence computed from baseValues with the clamped strength
		// and agility, e.g. strength 10 gives attack 65.
		v[15] = 15 + v[6] * 5;
		v[10] = 15 + v[9] * 5;

		// clamp med
		if (v[3] > 999) { v[3] = 999; }
		if (v[5] > 999) { v[5] = 999; }
		if (v[15] > 999) { v[15] = 999; }
		if (v[10] > 999) { v[10] = 999; }
		
		// refill hp and mp
		if (calc) {
			// Only with calc do current hp and mp jump to full; otherwise they are just capped
			// below.
			v[2] = v[3];
			v[4] = v[5];
		}
		
		if (v[2] > v[3]) { v[2] = v[3]; }
		if (v[4] > v[5]) { v[4] = v[5]; }

		// hero itself
		if (v == stats) {
			// Runs only for the stats array, so maxStats never gets equipment attack or defence.
			stats[15] = v[15];
			stats[10] = v[10];
			applyEquipBonus();
		}
	}

	// total
	public final int getMaxWeight() {
		// Returns the larger of the current bag weight and 60, e.g. 45 gives 60 and 72 gives 72.
		int total;
		if ((total = this.totalWeight()) > 60) {
			return total;
		}
		
		return 60;
	}

	// bag
	public final int totalWeight() {
		int sum = 0;
		// Goods of type 0 or 1 weigh one per ten, rounded up (11 weigh 2, 10 weigh 1); every other
		// type weighs one each. Only positive counts are added.
		for (int i = 0; i < this.items.length && i < Goods.goodsList.length; i++) {
			if (items[i] > 0) {
				int kind;
				if ((kind = Goods.goodsList[i].type) != 0 && kind != 1) {
					sum += items[i];
				} else {
					sum += (items[i] + 9) / 10;
				}
			}
		}
	
		return sum;
	}

	// use item
	public final boolean useItem(int idx, boolean equip) {
		
		// out of range
		if (idx < 0 || idx >= Goods.goodsList.length) {
			return false;
		}

		// The two ingots add 700 or 1000 money and return before the level check and the effect
		// table.
		if (idx == Goods.indexOfGoods("银元宝")) {
			stats[17] += 700;
			return true;
		}
		
		if (idx == Goods.indexOfGoods("金元宝")) {
			stats[17] += 1000;
			return true;
		}
		
		if (idx == Goods.indexOfGoods("金蝉脱壳")) {
			// Escape works only in a battle with list mode 17; anywhere else a message is shown
			// and false is returned.
			if (GameCanvas.currentCanvas.battle != null && GameCanvas.currentCanvas.listMode == 17) {
				GameCanvas.currentCanvas.battle.flee(1);
				return true;
			}
			
			GameCanvas.currentCanvas.showMessage("目前无法使用", 3);
			return false;
		}

		// target
		Goods trg = Goods.goodsList[idx];
		// Goods entry 20 is the minimum level; a lower level refuses the item with no effect.
		if (stats[0] < trg.stats[20]) {
			return false;
		}

		// has effect
		for (int i = 0; i < this.statIndex.length; i++) {
			// other first
			if (i > 8) {
				// Entries 9 and 10 take flat values from goods entries 21 and 22 into attack and
				// defence.
				short value = trg.stats[12 + i];
				if (equip) {
					stats[statIndex[i]] += value;
				} else {
					stats[statIndex[i]] -= value;
				}
			} else {
				// common type 0-8
				short value = trg.stats[i << 1];
				short type = trg.stats[(i << 1) + 1];
				
				if (type == 0) { // add
					if (equip) {
						stats[statIndex[i]] += value;
					} else {
						stats[statIndex[i]] -= value;
					}
				} else if (type == 1) { // percent
					if (equip) {
						int toAdd = 0;
						// For type-1 goods the percentage is of the current hp maximum when the
						// target is hp and of the mp maximum otherwise, e.g. 30 on a 200 hp
						// maximum gives 60. Other goods use maxStats of the target slot, and
						// integer division drops fractions.
						if (trg.type == 1) {
							if (statIndex[i] == 2) {
								toAdd = stats[3] * value / 100;
							} else {
								toAdd = stats[5] * value / 100;
							}
						} else {
							toAdd = maxStats[statIndex[i]] * value / 100;
						}

						stats[statIndex[i]] += toAdd;
					} else {
						// Removal always takes the percentage of maxStats.
						stats[statIndex[i]] -= maxStats[statIndex[i]] * value / 100;
					}
				}
			}
		}
		
		// calc false keeps current hp and mp but caps them at the maxima.
		clampStats(false, stats);
		return true;
	}

	public final void saveData() throws Exception {
		
		ByteArrayOutputStream hero = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(hero);
		// The hero record is the stat ints in statNames order, which loadData reads back in the
		// same order.
		for (int i = 0; i < stats.length; i++) {
			dos.writeInt(this.stats[i]);
		}
		
		FileStore.transfer(false, hero.toByteArray(), "hero");
		this.saveItems();
		FileStore.transfer(false, this.magicFlags, "magic");
		FlagIndex.save();
	}

	public final void loadData() throws Exception {
	
		// newGame sizes every array and sets defaults before the saved values overwrite them. A
		// missing hero or things record throws, while a missing magic record keeps the fresh
		// flags.
		this.newGame(); // init, all 0
		byte[] hero = FileStore.transfer(true, null, "hero");
		if (hero != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(hero);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < stats.length; i++) {
				stats[i] = dis.readInt();
			}
		} else {
			throw new Exception();
		}

		this.loadItems();
	
		byte[] magic = FileStore.transfer(true, null, "magic");

		if (magic != null) {
			this.magicFlags = magic;
		}
	
		FlagIndex.load();
	}

	// items

	public final void saveItems() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Items first, then equipment, the order loadItems reads them in.
			dos.write(items);
			dos.write(equipSlots);
			FileStore.transfer(false, baos.toByteArray(), "things");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void loadItems() throws Exception {
		byte[] items = FileStore.transfer(true, null, "things");
		// cannot load
		if (items != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(items);
			DataInputStream dis = new DataInputStream(bais);
			dis.read(this.items);
			dis.read(equipSlots);
		} else {
			throw new Exception();
		}
	}

	// tile control
	public final void setPosition(int col, int row) {
		// as start point
		this.startCol = this.tileX();
		this.startRow = this.tileY();
		
		this.targetCol = col;
		this.targetRow = row;

		GameCanvas.pathFinder.enqueue(this);
	}
	
	public final boolean canAddItem(int item, int count) {
		// weight
		items[item] += count;
		if (this.totalWeight() > 60) {
			items[item] -= count;
			return false;
		} else {
			items[item] -= count;
			return true;
		}
	}

	// return whether to up level
	public final boolean gainExp(int exp) {
		// reach max level
		if (this.stats[0] >= 40) {
			return false;
		}

		// add exp
		this.stats[1] += exp;
		int expReq = expForLevel(this.stats[0] + 1);
		// more exp then to level
		boolean upgraded = false;
		// A loop allows several level-ups from one gain; the entries of expForLevel above 40 are
		// Integer.MAX_VALUE, so levelling stops at the cap.
		while (this.stats[1] >= expReq) {
			this.stats[0]++;
			// Leftover experience carries over, e.g. level 1 with 1000 exp: minus 300 gives level
			// 2 with 700, minus 500 gives level 3 with 200, and 200 is below the 700 that level 4
			// needs.
			this.stats[1] -= expReq;

			expReq = expForLevel(this.stats[0] + 1);
			upgraded = true;
		}

		// Stats are refreshed once, after all the level-ups.
		if (upgraded) {
			this.refreshStats();
		}
		
		return upgraded;

	}

	// requirement
	public static int expForLevel(int level) {
		int exp = 0;
		// Each band is (2 * level - 1) times a factor of 100, 150, 200 or 300, e.g. level 11 needs
		// 21 * 150 = 3150.
		if (level <= 10) {
			exp = (level * 2 - 1) * 100;
		} else if (level <= 20) {
			exp = (level * 2 - 1) * 150;
		} else if (level <= 30) {
			exp = (level * 2 - 1) * 200;
		} else if (level <= 40) {
			exp = (level * 2 - 1) * 300;
		} else {
			exp = Integer.MAX_VALUE;
		}
		return exp;
	}
}
