/*
 * Holds the monster table as parallel arrays indexed by monster number, filled by
 * Monster.loadTable, and keeps the kill counts in the "kill" record store.
 */
package unnamed;

import com.game5u.util.FileStore;

/** 怪物表（按编号）和每种怪物的杀敌数；杀敌数也是脚本的 G 标志和任务文字的 $G$. */
public final class FlagIndex {
	public static String[] monsterNames, monsterImages;
	public static short[] monsterHp, monsterAttack, monsterDefense, monsterExp, monsterLevel;
	public static byte[] killCounts;

	/** 按名称找怪物编号，找不到返回 -1. */
	public static int indexOf(String name) {
		for (int i = 0; i < monsterNames.length; i++) {
			if (name.equals(monsterNames[i])) {
				return i;
			}
		}
		return -1;
	}

	public static void save() {
		FileStore.transfer(false, killCounts, "kill");
	}

	public static void load() {
		byte[] data = FileStore.transfer(true, null, "kill");
		if (data != null) {
			// Copies only as many bytes as both arrays hold, so counts missing from the record
			// keep their current values.
			for (int i = 0; i < data.length && i < killCounts.length; i++) {
				killCounts[i] = data[i];
			}
		}
	}
}
