/*
 * Reads the item table from /goods/goods.bin into the static goodsList and answers lookups on it,
 * so loadGoods must run before any other static method here. Items are found by index or by a
 * linear name search, and icons are loaded once per index and kept in the static cache.
 * describeGoods turns an item's type, special names and chosen stats into text wrapped to width
 * 121 for the small font.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.game5u.util.FileStore;

/** 道具. */
public final class Goods {
	/**
	 * Keyed by Integer item index; nothing here removes entries, so each icon stays loaded once
	 * fetched.
	 */
	public static Hashtable cache = new Hashtable();
	public static Goods[] goodsList;
	/** 每种类型第一个道具的索引. */
	public static int[] firstOfKind = { -1, -1, -1 };
	public String name;
	/** 类型：0为任务物品. */
	public int type;
	public int kind;
	
	/** 素材编号. */
	public int imageId;
	/** 属性数值：前 9 种属性每种占两项（数值、单位标记：0为点数，否则为百分比），
	 * 其余属性存放在 9 + 属性编号 处. */
	public short[] stats = new short[23];
	public static String[] statNames = { "生命", "生命上限", "法力", "法力上限",
			"力量", "体力", "体力上限", "敏捷", "幸运", "价格", "价格", "等级", "攻击力",
			"防御力" };

	public static void loadGoods() { // 从资源加载道具数据
		DataInputStream dis = new DataInputStream("".getClass() //$NON-NLS-1$
				.getResourceAsStream("/goods/goods.bin")); //$NON-NLS-1$

		try {
			// A count of items, then per item: name, image id, type, kind and 23 stat shorts, in
			// that order.
			goodsList = new Goods[dis.readShort()];
			for (int i = 0; i < goodsList.length; i++) {
				Goods goods = new Goods();

				goods.name = FileStore.readString(dis);
				goods.imageId = dis.readShort();
				goods.type = dis.readShort();
				goods.kind = dis.readShort();
				// Only the first item of each kind sets its slot, so the table keeps the lowest
				// index; kind must be 0, 1 or 2 to fit the array.
				if (firstOfKind[goods.kind] == -1) {
					firstOfKind[goods.kind] = i;
				}
				for (int j = 0; j < 23; j++) {
					goods.stats[j] = dis.readShort();
				}
				goodsList[i] = goods;
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 根据名称获取索引. */
	public static int indexOfGoods(String name) {
		// Returns the first item whose name matches exactly, or -1 when none does.
		for (int i = 0; i < goodsList.length; i++) {
			if (goodsList[i].name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** 返回道具的图标. */
	public static Image getImage(int goodsIndex) {
		Integer key = new Integer(goodsIndex);
		
		if (cache.containsKey(key)) {
			return (Image) cache.get(key);
		} else {
			Image image = FileStore.loadImage("/goods/" + goodsList[goodsIndex].imageId); //$NON-NLS-1$

			cache.put(key, image);
			return image;
		}
	}

	/** 返回道具描述.
	 * @param selectedStats 要显示的属性编号
	 * */
	public static String[] describeGoods(int goodsIndex, int[] selectedStats) {
		Goods goods = goodsList[goodsIndex];
		String[] description = null;
		StringBuffer buffer = new StringBuffer();

		// Type 0 items get only the fixed text. Other types get special-name lines first, each
		// name looked up by a linear scan of goodsList on every call, and then the chosen stats.
		if (goods.type == 0) {
			buffer.append("任务物品"); //$NON-NLS-1$
		} else {
			// 特殊道具描述
			if (goodsIndex == indexOfGoods("银元宝")) { //$NON-NLS-1$
				buffer.append("可换取700两。|"); //$NON-NLS-1$
				
				if (GameCanvas.currentCanvas.state == 14) {
					buffer.append("价格:"); //$NON-NLS-1$
					buffer.append(GameCanvas.currentCanvas.resources.price(107));
					buffer.append("元|"); //$NON-NLS-1$
				}
			}
			if (goodsIndex == indexOfGoods("金元宝")) { //$NON-NLS-1$
				buffer.append("可换取1000两。|"); //$NON-NLS-1$
				if (GameCanvas.currentCanvas.state == 14) {
					buffer.append("价格:"); //$NON-NLS-1$
					buffer.append(GameCanvas.currentCanvas.resources.price(108));
					buffer.append("元|"); //$NON-NLS-1$
				}
			}
			if (goodsIndex == indexOfGoods("金蝉脱壳")) { //$NON-NLS-1$
				buffer.append("战斗中使用，可以100%脱离战斗。|"); //$NON-NLS-1$
			}
			// Stats below 9 read a value and unit pair: stat 3 reads stats[6] and stats[7]. Only
			// positive values are listed, and each entry ends with a separator.
			for (int i = 0; i < selectedStats.length; i++) {
				if (selectedStats[i] < 9) {
					if (goods.stats[selectedStats[i] << 1] > 0) {
						buffer.append(statNames[selectedStats[i]]);
						buffer.append(':');
						buffer.append(goods.stats[selectedStats[i] << 1]);
						// 0 表示点数，否则为百分比
						if (goods.stats[(selectedStats[i] << 1) + 1] == 0) {
							buffer.append("点"); //$NON-NLS-1$
						} else {
							buffer.append("%"); //$NON-NLS-1$
						}
						buffer.append("|"); //$NON-NLS-1$
					}
				} else {
					// Stats 9 and up sit at 9 plus their number, so stat 12 reads stats[21]; the
					// 23-entry array and 14 names allow stat numbers up to 13.
					if (goods.stats[9 + selectedStats[i]] > 0) {
						buffer.append(statNames[selectedStats[i]]);
						buffer.append(':');
						if (selectedStats[i] == 10
								&& GameCanvas.currentCanvas.mallOpen) {
							// In the mall (mallOpen), stat 10 is shown at 1.5 times its value,
							// truncated: 7 shows as 10.
							buffer.append(goods.stats[9 + selectedStats[i]] * 3 / 2);
						} else {
							buffer.append(goods.stats[9 + selectedStats[i]]);
						}
						if ((selectedStats[i] == 9 || selectedStats[i] == 10)) {
							buffer.append("两"); //$NON-NLS-1$
						}
						buffer.append("|"); //$NON-NLS-1$
					}
				}
			}
			// 去掉末尾的分隔符
			if (buffer.length() > 0) {
				// Every entry closes with a separator, so the final one is removed before
				// wrapping.
				buffer.deleteCharAt(buffer.length() - 1);
			}
		}
		description = FileStore.wrapText(GameCanvas.smallFont,
				buffer.toString(), 121);
		return description;
	}
}
