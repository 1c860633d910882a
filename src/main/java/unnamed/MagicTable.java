/*
 * Loads the magic list from /magic/magic.bin into parallel static arrays indexed by magic number,
 * then serves name lookup, a description line, lazily loaded icons and charging a magic's costs to
 * the player's stats. load must run before the other methods, since they all read these arrays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.game5u.util.FileStore;

// 魔法表
public final class MagicTable {
	public static String[] names, costItemNames, costItem2Names;
	public static byte[] imageIds, modes, targets, isGroup;
	public static short[] costItemAmounts, costItem2Amounts, power;
	public static byte[] isPercent;
	public static Image[] images;

	public static void load() {
		try {
			DataInputStream dis = new DataInputStream(new String()
					.getClass().getResourceAsStream("/magic/magic.bin"));

			// The count is a signed byte, so the file holds at most 127 entries; fields follow per
			// entry in the order read below.
			int size = dis.readByte();
			images = new Image[size];
			names = new String[size];
			imageIds = new byte[size];
			modes = new byte[size];
			targets = new byte[size];
			isGroup = new byte[size];
			costItemNames = new String[size];
			costItemAmounts = new short[size];
			costItem2Names = new String[size];
			costItem2Amounts = new short[size];
			power = new short[size];
			isPercent = new byte[size];

			for (int i = 0; i < size; i++) {
				names[i] = FileStore.readString(dis);
				imageIds[i] = dis.readByte();
				modes[i] = dis.readByte();
				targets[i] = dis.readByte();
				isGroup[i] = dis.readByte();
				costItemNames[i] = FileStore.readString(dis);
				costItemAmounts[i] = dis.readShort();
				costItem2Names[i] = FileStore.readString(dis);
				costItem2Amounts[i] = dis.readShort();
				power[i] = dis.readShort();
				isPercent[i] = dis.readByte();
			}
			dis.close();
		} catch (Exception ex) {
			// A read error is only printed; the arrays keep whatever entries were read before it.
			ex.printStackTrace();
		}

	}

	/**
	 * Linear search by exact name; returns -1 when no entry matches.
	 */
	public final static int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}

	public static String describe(int index) {
		StringBuffer buf = new StringBuffer();
		buf.append("攻击模式:");
		buf.append((isGroup[index] == 0) ? "单体攻击" : "群体攻击");
		buf.append("，攻击力:");
		buf.append(power[index]);
		buf.append((isPercent[index] == 0) ? "点," : "%,");
		buf.append("消耗:");
		// A cost item named 无 is left out of the text; the first cost is shown in 点 and the second
		// in 两.
		if (!costItemNames[index].equals("无")) {
			buf.append(costItemNames[index]);
			buf.append(' ');
			buf.append(costItemAmounts[index]);
			buf.append("点");
		}
		// The entry named 破剑诀 also gets a note about the held weapon's durability.
		if (index == indexOf("破剑诀"))
			buf.append(' ').append("手中武器耐久耗尽");
		if (!costItem2Names[index].equals("无")) {
			buf.append(' ');
			buf.append(costItem2Names[index]);
			buf.append(' ');
			buf.append(costItem2Amounts[index]);
			buf.append("两");
		}
		return buf.toString();
	}

	public static Image getImage(int index) {
		// Icons load on first request from /magic/ plus the image id and then stay cached in
		// images.
		if (images[index] == null) {
			images[index] = FileStore
					.loadImage(new StringBuffer().append("/magic/")
							.append(imageIds[index]).toString());
		}
		return images[index];
	}

	public static void applyCost(int index) {
		// Each cost whose name matches a player stat is subtracted from that stat and floored at
		// 0; a name with no matching stat costs nothing.
		int index2 = Hero.indexOfStat(costItemNames[index]);
		if (index2 != -1) {
			GameCanvas.player.stats[index2] -= costItemAmounts[index];
			if (GameCanvas.player.stats[index2] < 0)
				GameCanvas.player.stats[index2] = 0;
		}
		index2 = Hero.indexOfStat(costItem2Names[index]);
		if (index2 != -1) {
			GameCanvas.player.stats[index2] -= costItem2Amounts[index];
			if (GameCanvas.player.stats[index2] < 0)
				GameCanvas.player.stats[index2] = 0;
		}
		// Magic 10 also breaks the item in slot one.
		if (index == 10)
			GameCanvas.player.breakSlotOneItem();
	}
}
