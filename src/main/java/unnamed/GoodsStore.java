/*
 * Tracks the hero's gear as two parallel pairs of byte arrays: five equipped slots, each with a
 * wear byte, and sixty bag entries, each with a paired byte. Both pairs use 99 as the empty id.
 * swapSlots moves entries between the bag and the slots, tickDurability wears equipped slots down
 * until they break, and save and load write and read all four arrays plus the tick counter as one
 * record store record. checkTile runs per tile: it reads the hero's tile, facing and
 * GameCanvas.world.mapId, then calls changeMap or startFight on GameCanvas.currentCanvas. The
 * constructor leaves every entry at 0, so reset or load must run before the bag is used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import com.game5u.util.FileStore;

/**
 * Takes tileX, tileY, facing, mode, items, equipSlots and useItem from Hero, so this store is also
 * the hero object that moves on the map.
 */
public final class GoodsStore extends Hero
{
	/**
	 * Ids of the five equipped goods, indexed by slot; 99 means the slot is empty.
	 */
	byte[] slotIds;
	/**
	 * Remaining wear of each equipped slot, lowered by tickDurability; when it reaches 0 or below,
	 * the item breaks.
	 */
	byte[] slotWear;
	/**
	 * Goods ids of the sixty bag entries, cast from Goods indexes; 99 means the entry is free.
	 */
	byte[] itemIds;
	/**
	 * Byte paired with each bag entry; addItem seeds it from stats[12] of the good, and swapSlots
	 * carries it into slotWear when the entry is equipped.
	 */
	byte[] itemCounts;
	/**
	 * Counts tickDurability calls from 0 to 3 and is saved with the arrays, so a partly counted
	 * cycle survives a reload.
	 */
	int tickCounter;
	/**
	 * Held only during save or load and set back to null after each one.
	 */
	private RecordStore recordStore;
	
	/**
	 * Before reset runs, every id is 0 rather than 99, so firstEmptySlot returns 60 and addItem
	 * would treat the bag as full.
	 */
	public GoodsStore()
	{
		slotIds = new byte[5];
		slotWear = new byte[5];
		itemIds = new byte[60];
		itemCounts = new byte[60];
		tickCounter = 0;
	}
	
	/**
	 * Clears every slot and bag entry, then gives the hero one starting good; it does not touch
	 * the items counters.
	 */
	public final void reset()
	{
		// 99 marks an empty slot
		for (int i = 0; i < 5; ++i)
		{
			slotIds[i] = 99;
			slotWear[i] = 0;
		}
		for (int i = 0; i < 60; ++i)
		{
			itemIds[i] = 99;
			itemCounts[i] = 0;
		}
		// The bag was just emptied, so if this good is kind 2 it lands in bag entry 0.
		addItem(Goods.indexOfGoods("\u94c1\u5251"));
	}
	
	/**
	 * Exchanges bag entry indexA with equipped slot indexB, moving both the id and the paired
	 * byte. For example, bag[3]=(7,20) and slot[0]=(99,0) become slot[0]=(7,20) and bag[3]=(99,0).
	 * This one call both equips and unequips.
	 */
	public final void swapSlots(int indexA, int indexB)
	{
		// indexA is checked against the 60 bag entries and indexB against the 5 slots;
		// out-of-range input does nothing.
		if (indexA < 0 || indexB < 0 || indexA >= itemIds.length || indexB >= slotIds.length)
		{
			return;
		}
		// The slot pair is saved first because it is overwritten before being written back into
		// the bag.
		byte temp = slotIds[indexB];
		byte temp2 = slotWear[indexB];
		slotIds[indexB] = itemIds[indexA];
		slotWear[indexB] = itemCounts[indexA];
		itemIds[indexA] = temp;
		itemCounts[indexA] = temp2;
	}
	
	/**
	 * Exchange sort that puts bag entries in ascending id order and keeps each paired byte with
	 * its id. Ids are compared as signed bytes, so entries with ids below 99 move ahead of empty
	 * entries. For example, ids [99,4,2] become [4,99,2], then [2,99,4], then [2,4,99].
	 */
	public final void sortItems()
	{
		// Each outer pass leaves the smallest remaining id at position i, so after the last pass
		// the whole array is in order.
		for (int i = 0; i < itemIds.length - 1; ++i)
		{
			for (int j = i + 1; j < itemIds.length; ++j)
			{
				// Strict greater-than leaves equal ids where they are, which avoids needless swaps
				// between empty entries.
				if (itemIds[i] > itemIds[j])
				{
					byte temp = itemIds[i];
					byte temp2 = itemCounts[i];
					itemIds[i] = itemIds[j];
					itemCounts[i] = itemCounts[j];
					itemIds[j] = temp;
					itemCounts[j] = temp2;
				}
			}
		}
	}
	
	
	/**
	 * Linear scan for the lowest-indexed free bag entry.
	 */
	public final int firstEmptySlot()
	{
		// Starts at 60 so that a full bag returns the array length rather than a valid index;
		// addItem tests for exactly this value.
		int length = itemIds.length;
		for (int i = 0; i < itemIds.length; ++i)
		{
			if (itemIds[i] == 99)
			{
				length = i;
				break;
			}
		}
		// Returns 0 to 59 for a free entry, or 60 when no entry holds 99.
		return length;
	}
	
	/**
	 * Bumps items[index]; only goods of kind 2 also take a bag entry, whose paired byte
	 * starts at stats[12] of that good. A kind-2 good is not added while all 60 entries are taken.
	 */
	public final void addItem(int index)
	{
		// Goods of any other kind only raise their counter and never use a bag entry, so a full
		// bag does not stop them.
		if (Goods.goodsList[index].kind != 2)
		{
			items[index]++;
			return;
		}
		// The lowest free entry is filled first, so new goods fill any gaps left by removeItem.
		int slot = firstEmptySlot();
		// With the bag full, the counter is also left unchanged, so items and the bag stay in step
		// for kind-2 goods.
		if (slot == itemIds.length)
		{
			return;
		}
		// The counter is raised only after a free entry is found.
		items[index]++;
		itemIds[slot] = (byte) index;
		// stats[12] is truncated to a byte, and swapSlots later copies this byte into slotWear.
		itemCounts[slot] = (byte) Goods.goodsList[index].stats[12];
	}
	
	/**
	 * Frees one bag entry by index; out-of-range indexes are ignored. Only itemIds and itemCounts
	 * change here; the items counter stays as it is.
	 */
	public final void removeItem(int slot)
	{
		if (slot < 0 || slot >= itemIds.length)
		{
			return;
		}
		itemIds[slot] = 99;
		itemCounts[slot] = 0;
	}
	
	/**
	 * Per-tick check of the hero's tile in the current scene: standing on a listed edge or doorway
	 * with the matching facing starts a scene change, otherwise a random encounter may start.
	 */
	public final void checkTile()
	{
		// Tile coordinates and the scene id are read once, so every test below sees the same
		// position.
		int tx = tileX();
		int ty = tileY();
		int sceneId = GameCanvas.world.mapId;
		// Each case lists that scene's exits. A range test such as tx > 5 && tx < 9 covers tiles
		// 6, 7 and 8. The first argument of changeMap is the scene to enter, and it matches a case
		// number here, for example scene 1 to 2 and scene 2 back to 1. Every exit returns right
		// away, so a tile that starts a scene change is never also rolled for an encounter.
		switch (sceneId)
		{
		case 1:
			// Each exit also requires a specific facing, so a tile only triggers when the value
			// matches that exit.
			if (tx == 10 && (ty == 14 || ty == 15) && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(2, 3, 11, 7, 19, 0);
				return;
			}
			if (tx == 14 && (ty == 24 || ty == 25) && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(5, 0, 0, 3, 3, 1);
				return;
			}
			// break, unlike return, goes on to the encounter roll below.
			break;
		case 2:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(1, 6, 7, 10, 15, 1);
				return;
			}
			if (tx > 5 && tx < 9 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(3, 3, 11, 7, 19, 0);
				return;
			}
			break;
		case 3:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(2, 3, 0, 7, 2, 1);
				return;
			}
			if (tx == 7 && ty == 7 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(4, 3, 11, 7, 19, 0);
				return;
			}
			break;
		case 4:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(3, 3, 0, 7, 7, 1);
				return;
			}
			break;
		case 7:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(5, 0, 3, 3, 11, 1);
				return;
			}
			break;
		case 6:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(5, 23, 9, 27, 17, 1);
				return;
			}
			break;
		case 8:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(5, 10, 0, 14, 8, 1);
				return;
			}
			break;
		case 5:
			if (tx > 2 && tx < 5 && ty < 4 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(1, 10, 17, 14, 25, 0);
				return;
			}
			if (tx > 25 && tx < 30 && ty == 17 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(6, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 0 && tx < 5 && ty == 11 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(7, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 11 && tx < 16 && ty == 8 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(8, 3, 11, 7, 19, 0);
				return;
			}
			if (tx < 2 && ty > 10 && ty < 13 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(9, 17, 3, 21, 11, 2);
				return;
			}
			// Before stats[18] reaches 12 the exit is refused with a line of dialogue and facing is
			// set to 2, so the same check cannot fire again at once.
			if (tx > 30 && ty > 5 && ty < 8 && facing == 3)
			{
				// stats[18] works as a progress counter that several exits in this method check.
				if (GameCanvas.player.stats[18] < 12)
				{
					GameCanvas.currentCanvas.showDialogue("\u5b59\u5174\u7956\uff1a\u8fd8\u6709\u4e8b\u60c5\u8981\u505a\uff0c\u4e0d\u8981\u53bb\u90a3\u8fb9\u4e86\u3002", true);
					facing = 2;
					return;
				}
				// At exactly 12, with smsValue1 at 0, the exit runs updateQuestTrigger instead of
				// changing scene. Any value above 12, or 12 with smsValue1 not 0, falls through to
				// changeMap(14, ...).
				if (GameCanvas.player.stats[18] == 12 && GameCanvas.currentCanvas.smsValue1 == 0)
				{
					facing = 2;
					GameCanvas.currentCanvas.updateQuestTrigger();
					return;
				}
				GameCanvas.currentCanvas.changeMap(14, 0, 0, 0, 6, 3);
				return;
			}
			break;
		case 9:
			if (tx == 0 && ty > 14 && ty < 18 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(11, 17, 8, 21, 16, 2);
				return;
			}
			if (tx == 21 && ty > 10 && ty < 13 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(5, 0, 3, 0, 11, 3);
				return;
			}
			if (tx > 5 && tx < 8 && ty == 8 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(10, 3, 11, 7, 19, 0);
				return;
			}
			break;
		case 11:
			if (tx == 21 && ty > 15 && ty < 18 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(9, 0, 8, 0, 16, 3);
				return;
			}
			if (tx == 0 && ty > 8 && ty < 11 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(12, 17, 1, 21, 9, 2);
				return;
			}
			break;
		case 10:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(9, 3, 0, 7, 8, 1);
				return;
			}
			break;
		case 12:
			if (tx == 21 && ty > 8 && ty < 11 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(11, 0, 1, 0, 9, 3);
				return;
			}
			if (tx > 8 && tx < 11 && ty == 7 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(13, 3, 11, 7, 19, 0);
				return;
			}
			break;
		case 13:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(12, 6, 0, 10, 7, 1);
				return;
			}
			break;
		case 14:
			if (tx == 0 && ty > 5 && ty < 8 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(5, 28, 0, 32, 7, 2);
				return;
			}
			if (tx > 11 && tx < 15 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(15, 9, 17, 13, 25, 0);
				return;
			}
			break;
		case 15:
			if (tx > 11 && tx < 15 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(14, 9, 0, 13, 2, 1);
				return;
			}
			if (tx > 7 && tx < 10 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(16, 9, 17, 13, 25, 0);
				return;
			}
			break;
		case 16:
			if (tx == 0 && ty > 4 && ty < 7 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(42, 17, 0, 21, 6, 2);
				return;
			}
			if (tx == 21 && ty > 12 && ty < 15 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(43, 0, 8, 0, 14, 3);
				return;
			}
			if (tx > 11 && tx < 15 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(15, 4, 0, 8, 2, 1);
				return;
			}
			if (tx > 8 && tx < 11 && ty < 2 && facing == 0)
			{
				// Refusal mirrors the one in scene 5: below 19 the dialogue shows and facing is set
				// to 1 so the exit stays blocked.
				if (GameCanvas.player.stats[18] < 19)
				{
					GameCanvas.currentCanvas.showDialogue("\u5b59\u5174\u7956\uff1a\u8fd8\u6709\u4e8b\u60c5\u8981\u505a\uff0c\u4e0d\u8981\u53bb\u90a3\u8fb9\u4e86\u3002", true);
					facing = 1;
					return;
				}
				GameCanvas.currentCanvas.changeMap(17, 4, 17, 8, 25, 0);
				return;
			}
			break;
		case 17:
			if (tx > 6 && tx < 10 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(16, 5, 0, 9, 2, 1);
				return;
			}
			if (tx > 19 && tx < 24 && ty == 19 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(56, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 21 && tx < 25 && ty == 4 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(57, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 20 && tx < 23 && ty == 14 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(58, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 10 && tx < 14 && ty == 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(18, 3, 11, 7, 19, 0);
				return;
			}
			if (tx > 3 && tx < 6 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(19, 0, 17, 4, 25, 0);
				return;
			}
			if (tx == 32 && ty > 5 && ty < 8 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(20, 0, 6, 0, 14, 3);
				return;
			}
			break;
		case 18:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(17, 8, 0, 12, 5, 1);
				return;
			}
			break;
		case 19:
			if (tx > 2 && tx < 6 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(17, 1, 0, 5, 2, 1);
				return;
			}
			break;
		case 20:
			if (tx == 0 && ty > 12 && ty < 15 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(17, 28, 0, 32, 6, 2);
				return;
			}
			if (tx > 5 && tx < 9 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(21, 6, 17, 10, 25, 0);
				return;
			}
			break;
		case 21:
			// Both exits of this scene need stats[18] of at least 23; when refused, facing is set
			// to the other exit's value.
			if (tx > 8 && tx < 13 && ty == 25 && facing == 1)
			{
				if (GameCanvas.player.stats[18] < 23)
				{
					GameCanvas.currentCanvas.showDialogue("\u5b59\u5174\u7956\uff1a\u8fd9\u91cc\u4e00\u5b9a\u6709\u4ec0\u4e48\u673a\u5173\uff0c\u8981\u4ed4\u7ec6\u627e\u627e\u3002", true);
					facing = 0;
					return;
				}
				GameCanvas.currentCanvas.changeMap(20, 3, 0, 7, 6, 1);
				return;
			}
			else if (tx > 8 && tx < 11 && ty < 2 && facing == 0)
			{
				if (GameCanvas.player.stats[18] < 23)
				{
					GameCanvas.currentCanvas.showDialogue("\u5b59\u5174\u7956\uff1a\u8fd9\u91cc\u4e00\u5b9a\u6709\u4ec0\u4e48\u673a\u5173\uff0c\u8981\u4ed4\u7ec6\u627e\u627e\u3002", true);
					facing = 1;
					return;
				}
				GameCanvas.currentCanvas.changeMap(22, 6, 17, 10, 25, 0);
				return;
			}
			else break;
		case 22:
			if (tx > 8 && tx < 11 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(21, 6, 0, 10, 2, 1);
				return;
			}
			if (tx == 0 && ty > 19 && ty < 22 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(28, 17, 12, 21, 20, 2);
				return;
			}
			if (tx == 21 && ty > 10 && ty < 14 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(23, 0, 5, 0, 13, 3);
				return;
			}
			break;
		case 23:
			if (tx == 0 && ty > 11 && ty < 14 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(22, 17, 4, 21, 12, 2);
				return;
			}
			if (tx > 10 && tx < 13 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(24, 7, 17, 11, 25, 0);
				return;
			}
			break;
		case 24:
			if (tx > 10 && tx < 13 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(23, 7, 0, 11, 2, 1);
				return;
			}
			if (tx > 5 && tx < 8 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(25, 3, 17, 7, 25, 0);
				return;
			}
			if (tx == 0 && ty > 10 && ty < 13 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(26, 17, 5, 21, 13, 2);
				return;
			}
			break;
		case 25:
			if (tx > 5 && tx < 8 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(24, 3, 0, 7, 2, 1);
				return;
			}
			break;
		case 26:
			if (tx == 21 && ty > 11 && ty < 15 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(24, 0, 4, 0, 12, 3);
				return;
			}
			if (tx == 0 && ty > 17 && ty < 21 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(27, 17, 12, 21, 20, 2);
				return;
			}
			break;
		case 27:
			if (tx == 21 && ty > 18 && ty < 21 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(26, 0, 11, 0, 19, 3);
				return;
			}
			if (tx > 11 && tx < 15 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(29, 9, 17, 13, 25, 0);
				return;
			}
			if (tx > 8 && tx < 11 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(28, 6, 0, 10, 2, 1);
				return;
			}
			break;
		case 28:
			if (tx == 21 && ty > 19 && ty < 22 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(22, 0, 13, 0, 21, 3);
				return;
			}
			if (tx > 8 && tx < 11 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(27, 6, 17, 10, 25, 0);
				return;
			}
			break;
		case 29:
			if (tx > 11 && tx < 15 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(27, 9, 0, 13, 2, 1);
				return;
			}
			if (tx == 21 && ty > 2 && ty < 5 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(30, 0, 0, 0, 4, 3);
				return;
			}
			break;
		case 30:
			if (tx == 0 && ty > 2 && ty < 5 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(29, 17, 0, 21, 4, 2);
				return;
			}
			// Unlike the refusals above, this exit silently does nothing until stats[18] exceeds
			// 25; it shows no dialogue and does not change facing.
			if (tx > 8 && tx < 12 && ty == 4 && facing == 0 && GameCanvas.player.stats[18] > 25)
			{
				GameCanvas.currentCanvas.changeMap(31, 6, 17, 10, 25, 0);
				return;
			}
			break;
		case 31:
			if (tx > 8 && tx < 12 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(30, 6, 0, 10, 4, 1);
				return;
			}
			if (tx > 12 && tx < 15 && ty < 2 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(32, 9, 17, 13, 25, 0);
				return;
			}
			if (tx == 21 && ty > 8 && ty < 11 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(33, 0, 1, 0, 9, 3);
				return;
			}
			break;
		case 32:
			if (tx > 12 && tx < 15 && ty == 25 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(31, 9, 0, 13, 2, 1);
				return;
			}
			if (tx > 8 && tx < 12 && ty == 6 && facing == 0)
			{
				// Above 35 the doorway leads to scene 35. At 31 or 34 it instead raises stats[18]
				// by one and starts the script. Any other value does nothing.
				if (GameCanvas.player.stats[18] > 35)
				{
					GameCanvas.currentCanvas.changeMap(35, 10, 0, 14, 4, 1);
					return;
				}
				if (GameCanvas.player.stats[18] == 31)
				{
					// Raising the counter before the script loads means the next visit finds 32,
					// not 31, so the script cannot start twice from this step.
					GameCanvas.player.stats[18] = 32;
					GameCanvas.currentCanvas.scriptRunner.loadScript("/script/sky.scr");
					// break rather than return: after the script is loaded, the encounter roll
					// below still runs on this call.
					break;
				}
				if (GameCanvas.player.stats[18] == 34)
				{
					GameCanvas.player.stats[18] = 35;
					GameCanvas.currentCanvas.scriptRunner.loadScript("/script/sky.scr");
					break;
				}
				break;
			}
			break;
		case 33:
			if (tx == 0 && ty > 8 && ty < 11 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(31, 17, 2, 21, 10, 2);
				return;
			}
			if (tx == 21 && ty == 13 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(34, 0, 4, 0, 12, 3);
				return;
			}
			break;
		case 34:
			if (tx == 0 && ty > 9 && ty < 14 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(33, 17, 5, 21, 13, 2);
				return;
			}
			break;
		case 35:
			if (tx > 13 && tx < 16 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(32, 6, 0, 10, 6, 1);
				return;
			}
			if (tx > 22 && tx < 25 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(36, 10, 0, 14, 4, 1);
				return;
			}
			break;
		case 36:
			if (tx > 12 && tx < 15 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(35, 20, 0, 24, 4, 1);
				return;
			}
			if (tx > 23 && tx < 26 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(37, 10, 0, 14, 4, 1);
				return;
			}
			break;
		case 37:
			if (tx > 12 && tx < 15 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(36, 20, 0, 24, 4, 1);
				return;
			}
			if (tx > 24 && tx < 27 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(38, 10, 0, 14, 4, 1);
				return;
			}
			break;
		case 38:
			if (tx > 12 && tx < 15 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(37, 22, 0, 26, 4, 1);
				return;
			}
			// A silent gate, like the one in scene 30: the second exit opens only once stats[18]
			// exceeds 40.
			if (tx > 23 && tx < 26 && ty < 5 && facing == 0 && GameCanvas.player.stats[18] > 40)
			{
				GameCanvas.currentCanvas.changeMap(39, 10, 0, 14, 4, 1);
				return;
			}
			break;
		case 39:
			if (tx > 12 && tx < 15 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(38, 20, 0, 24, 4, 1);
				return;
			}
			if (tx > 24 && tx < 27 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(40, 10, 0, 14, 4, 1);
				return;
			}
			break;
		case 40:
			if (tx > 12 && tx < 15 && ty < 5 && facing == 0)
			{
				GameCanvas.currentCanvas.changeMap(39, 22, 0, 26, 4, 1);
				return;
			}
			break;
		case 42:
			if (tx == 21 && ty > 4 && ty < 7 && facing == 3)
			{
				GameCanvas.currentCanvas.changeMap(16, 0, 0, 0, 6, 3);
				return;
			}
			break;
		case 43:
			if (tx == 0 && ty > 12 && ty < 15 && facing == 2)
			{
				GameCanvas.currentCanvas.changeMap(16, 17, 8, 21, 14, 2);
				return;
			}
			break;
		case 56:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(17, 17, 11, 21, 19, 1);
				return;
			}
			break;
		case 57:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(17, 19, 0, 23, 5, 1);
				return;
			}
			break;
		case 58:
			if (tx > 5 && tx < 9 && ty == 19 && facing == 1)
			{
				GameCanvas.currentCanvas.changeMap(17, 18, 6, 22, 14, 1);
				return;
			}
			break;
		default:
			break;
		}
		// Random encounter: a one-in-a-hundred roll, at least two seconds after the last fight
		int chance = FileStore.randomInt(1, 100);
		// Encounters need the roll to hit 50 and at least 2000 ms since the last fight ended, and are
		// skipped while text shows, while the hero walks a path, or while a script runs.
		if (System.currentTimeMillis() - GameCanvas.currentCanvas.lastFightEnd < 2000L || chance != 50 || GameCanvas.currentCanvas.showingText || mode == 1 || GameCanvas.currentCanvas.scriptRunner.waiting)
		{
			return;
		}
		// Stays at -1 for any scene without a case in the switch below (for example 1 to 8, 10, 13
		// and 38), and then no fight starts.
		int monsterId = -1;
		switch (sceneId)
		{
		case 9:
			monsterId = 0;
			// Every case except 43 sets sameMonsterGroup to false before the fight starts.
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 11:
			monsterId = 1;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 12:
			// Two-value ranges such as (2, 3) pick one of two monster ids.
			monsterId = FileStore.randomInt(2, 3);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 14:
			monsterId = FileStore.randomInt(4, 5);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 15:
			monsterId = FileStore.randomInt(5, 7);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 16:
			monsterId = FileStore.randomInt(8, 9);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 22:
			monsterId = FileStore.randomInt(12, 13);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 21:
			monsterId = FileStore.randomInt(10, 11);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 26:
			// chance is reused here: after the guard it always holds 50, so overwriting it loses
			// nothing. randomInt(0, 2) then chooses among three ids.
			chance = FileStore.randomInt(0, 2);
			if (chance == 0)
			{
				monsterId = 20;
			}
			else if (chance == 1)
			{
				monsterId = 16;
			}
			else
			{
				monsterId = 18;
			}
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 25:
			monsterId = 19;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 30:
			chance = FileStore.randomInt(0, 2);
			if (chance == 0)
			{
				monsterId = 21;
			}
			else if (chance == 1)
			{
				monsterId = 17;
			}
			else
			{
				monsterId = 19;
			}
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 33:
			monsterId = 23;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 34:
			monsterId = 24;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 23:
			chance = FileStore.randomInt(0, 2);
			// 0 gives 16; 1 and 2 give 14.
			monsterId = chance == 0 ? 16 : 14;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 35:
			monsterId = FileStore.randomInt(25, 26);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 36:
			monsterId = FileStore.randomInt(26, 27);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 37:
			monsterId = FileStore.randomInt(27, 28);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 39:
			monsterId = FileStore.randomInt(31, 32);
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 29:
			chance = FileStore.randomInt(0, 2);
			if (chance == 0)
			{
				monsterId = 21;
			}
			else if (chance == 1)
			{
				monsterId = 40;
			}
			else
			{
				monsterId = 17;
			}
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 31:
		case 32:
			monsterId = 22;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 24:
			monsterId = 20;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 27:
			// The monster depends on a task's state: 40 when taskStates for that task is not 0,
			// otherwise 15.
			int idx = TaskManager.indexOfTask("\u8611\u83c7");
			if (TaskManager.taskStates[idx] != 0)
			{
				monsterId = 40;
			}
			else
			{
				monsterId = 15;
			}
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 28:
			monsterId = 15;
			GameCanvas.currentCanvas.sameMonsterGroup = false;
			break;
		case 43:
			chance = FileStore.randomInt(0, 2);
			// Monster 38 needs both a roll of 0 and a non-zero state for the named task; every
			// other result gives 9.
			if (chance == 0 && TaskManager.taskStates[TaskManager.indexOfTask("\u72fc\u7259")] != 0)
			{
				monsterId = 38;
			}
			else
			{
				monsterId = 9;
			}
			// Unlike the other scenes, this one sets sameMonsterGroup to true before the fight.
			GameCanvas.currentCanvas.sameMonsterGroup = true;
			break;
		default:
			break;
		}
		if (monsterId != -1)
		{
			// -1 is passed as startFight's second argument on this random-encounter path.
			GameCanvas.currentCanvas.startFight(monsterId, -1);
			return;
		}
	}
	/**
	 * Writes one record in the order slotIds, slotWear, itemIds, itemCounts, tickCounter:
	 * 5+5+60+60 bytes plus a 4-byte int, so 134 bytes. load reads the fields in this same order.
	 */
	public final void save()
	{
		try
		{
			// true creates the store if it does not exist, so the first save works on a fresh
			// device.
			recordStore = RecordStore.openRecordStore("goods", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.write(slotIds);
			dos.write(slotWear);
			dos.write(itemIds);
			dos.write(itemCounts);
			dos.writeInt(tickCounter);
			byte[] temp = out.toByteArray();
			// An empty store gets its first record from addRecord; record ids in a record store
			// start at 1, which is why later saves overwrite record 1.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(temp, 0, temp.length);
			}
			else
			{
				recordStore.setRecord(1, temp, 0, temp.length);
			}
			dos.close();
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed write skipped the close above, so the store is closed here.
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception closeFailure)
			{
			}
		}
		// The field is cleared whether the save worked or failed.
		recordStore = null;
	}
	
	/**
	 * Fills the arrays from record 1 in the order save wrote them. If anything fails, such as no
	 * store existing yet (false means the store is not created), the trace is printed and the
	 * arrays keep their values, so call reset before load.
	 */
	public final void load()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("goods", false);
			byte[] temp = recordStore.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(temp));
			// Each read fills the whole target array in turn, so reading a field out of order
			// would shift every later field.
			in.read(slotIds);
			in.read(slotWear);
			in.read(itemIds);
			in.read(itemCounts);
			tickCounter = in.readInt();
			in.close();
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		recordStore = null;
	}
	
	/**
	 * Counts calls and, on every third one, lowers the wear of each occupied slot by 1, then
	 * starts the count again.
	 */
	public final void tickDurability()
	{
		++tickCounter;
		// Exactly 3 triggers the pass; the reset to 0 at the end keeps the counter within 0 to 3.
		if (tickCounter == 3)
		{
			for (int i = 0; i < slotIds.length; ++i)
			{
				// Empty slots are skipped, so they never wear down or break.
				if (slotIds[i] == 99)
				{
					continue;
				}
				--slotWear[i];
				// The warning shows only on the step that lands exactly on 5. For example, wear 6
				// becomes 5 after three calls and shows the warning once; it then goes to 4 with
				// no message.
				if (slotWear[i] == 5)
				{
					Battle.instance.notified = true;
					GameCanvas.currentCanvas.showMessage("\u88c5\u5907\u8010\u4e45\u8fc7\u4f4e", 3);
				}
				else if (slotWear[i] <= 0)
				{
					// Breaking an item maps slot i through the canvas equipSlots table to the
					// hero's equipSlots entry. That entry is set to -1, and useItem(temp, false)
					// is called with the item's value from before the clear.
					byte temp = equipSlots[GameCanvas.currentCanvas.equipSlots[i]];
					equipSlots[GameCanvas.currentCanvas.equipSlots[i]] = -1;
					useItem(temp, false);
					// The slot is emptied after useItem, so useItem still works on the item's old
					// state.
					slotIds[i] = 99;
					slotWear[i] = 0;
					GameCanvas.currentCanvas.refreshDetail();
					Battle.instance.notified = true;
					GameCanvas.currentCanvas.showMessage("\u88c5\u5907\u5df2\u635f\u574f", 3);
				}
			}
			tickCounter = 0;
		}
	}
	
	/**
	 * Breaks whatever is in slot 1 at once, whatever its wear, with the same steps as a worn-out
	 * slot in tickDurability. An empty slot 1 does nothing.
	 */
	public final void breakSlotOneItem()
	{
		if (slotIds[1] == 99)
		{
			return;
		}
		slotWear[1] = 0;
		// Same lookup as in tickDurability: canvas slot 1 maps into the hero's equipSlots, and
		// that entry is cleared before useItem(temp, false).
		byte temp = equipSlots[GameCanvas.currentCanvas.equipSlots[1]];
		equipSlots[GameCanvas.currentCanvas.equipSlots[1]] = -1;
		useItem(temp, false);
		slotIds[1] = 99;
		slotWear[1] = 0;
		// The detail view is refreshed before the message, as in tickDurability, and
		// Battle.instance.notified is set for this break.
		GameCanvas.currentCanvas.refreshDetail();
		Battle.instance.notified = true;
		GameCanvas.currentCanvas.showMessage("\u88c5\u5907\u5df2\u635f\u574f", 3);
	}
}
