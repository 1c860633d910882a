package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on one running game. */
public class RulesTest {
	private static GameDriver d;

	@BeforeClass
	public static void startGame() throws Exception {
		d = GameDriver.newGame();
	}

	@AfterClass
	public static void stopGame() throws Exception {
		d.stop();
	}

	/** Each test starts from a fresh hero on map 1. */
	@Before
	public void freshHero() throws Exception {
		call(d.player(), "newGame");
		call(d.player(), "reset");
		d.place(10, 16);
	}

	private static Class cls(String name) throws Exception {
		return d.loader.loadClass("unnamed." + name);
	}

	private static Object run(String cls, String method, Object... args) throws Exception {
		return call(null, cls(cls), method, args);
	}

	private static byte[] bytes(Object o, String field) throws Exception {
		return (byte[]) get(o, field);
	}

	private static int monster(String name) throws Exception {
		return (Integer) run("FlagIndex", "indexOf", name);
	}

	@Test
	public void pathFinderGoesAroundWallsAndTheHeroWalksIt() throws Exception {
		d.place(9, 16);
		call(d.player(), "setPosition", 5, 16);
		d.waitFor(() -> (Integer) get(d.player(), "mode") == 1, 2000);
		int[] path = (int[]) get(d.player(), "path");
		assertEquals((16 << 16) + 9, path[0]);
		assertEquals((16 << 16) + 5, path[path.length - 1]);
		for (int i = 1; i < path.length; i++) {
			assertNotEquals("the wall at 7,16", (16 << 16) + 7, path[i]);
			assertTrue(Math.abs((path[i] & 0xffff) - (path[i - 1] & 0xffff)) <= 1);
			assertTrue(Math.abs((path[i] >> 16) - (path[i - 1] >> 16)) <= 1);
		}
		d.waitFor(() -> (Integer) get(d.player(), "mode") == 0, 4000);
		assertEquals(5, d.tileX());
		assertEquals(16, d.tileY());

		// A long search (an open 120x120 map whose goal is walled off) leaves enqueue free.
		Object world = d.world(), cells = get(world, "cells"), cols = get(world, "colCount"), rows = get(world, "rowCount");
		int[][] open = new int[120][120];
		for (int[] row : open) {
			Arrays.fill(row, 1);
		}
		open[119][119] = 0x80000002;
		set(world, "cells", open);
		set(world, "colCount", 120);
		set(world, "rowCount", 120);
		Object worker = d.stat("unnamed.GameCanvas", "pathFinder");
		Object openList = d.stat("unnamed.PathFinder", "openList");
		Object far = run("Npc", "createByName", "村长", 0, 0, 0, "0");
		set(far, "targetCol", 119);
		set(far, "targetRow", 119);
		call(worker, "enqueue", far);
		d.waitFor(() -> get(openList, "next") != null, 2000);
		Thread second = new Thread(() -> {
			try {
				call(worker, "enqueue", run("Npc", "createByName", "村长", 0, 0, 0, "0"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		second.start();
		second.join(200);
		boolean queuedAtOnce = !second.isAlive() && get(openList, "next") != null;
		d.waitFor(() -> get(openList, "next") == null && ((Vector) get(worker, "requests")).isEmpty(), 30000);
		set(world, "colCount", cols);
		set(world, "rowCount", rows);
		set(world, "cells", cells);
		assertTrue("enqueue does not wait for the search in progress", queuedAtOnce);
	}

	@Test
	public void spriteBoxesOverlapByTheirSignedOffsets() throws Exception {
		Constructor box = d.loader.loadClass("com.game5u.action.ActionBody").getDeclaredConstructor(short[][].class, int.class);
		box.setAccessible(true);
		Object npc = run("Npc", "createByName", "村长", 5, 5, 0, "0");
		Object next = run("Npc", "createByName", "村长", 5, 6, 0, "0");
		Object far = run("Npc", "createByName", "村长", 5, 7, 0, "0");
		set(npc, "body", box.newInstance(new short[][] { { 0, 0, 0, 0, 0, 0, -8, -8, 16, 30 } }, 1));
		set(next, "body", box.newInstance(new short[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 8, 8 } }, 1));
		set(far, "body", get(next, "body"));
		assertEquals("a box centred on its sprite reaches into the next tile", true, call(npc, "collidesWith", next));
		assertEquals(false, call(npc, "collidesWith", far));
		set(npc, "body", null);
		assertEquals("without a body nothing overlaps", false, call(npc, "collidesWith", next));
	}

	@Test
	public void statsAndLevelsFollowTheirFormulas() throws Exception {
		int[] s = d.stats();
		assertArrayEquals(new int[] { 100, 100, 50, 50, 40, 30 }, new int[] { s[2], s[3], s[4], s[5], s[15], s[10] });
		assertEquals(900, run("Hero", "expForLevel", 5));
		assertEquals(4350, run("Hero", "expForLevel", 15));
		assertEquals(9800, run("Hero", "expForLevel", 25));
		assertEquals(20700, run("Hero", "expForLevel", 35));
		assertEquals(23700, run("Hero", "expForLevel", 40));
		s[2] = 1;
		assertEquals(true, call(d.player(), "gainExp", 100 + 300 + 500 + 10));
		assertEquals(3, d.stats()[0]);
		assertEquals(10, d.stats()[1]);
		assertEquals("refilled at the new maximum", 160, d.stats()[2]);
		assertEquals("雷霆 unlocks at level 2", 1, bytes(d.player(), "magicFlags")[1]);
		d.stats()[0] = 40;
		assertEquals(false, call(d.player(), "gainExp", 5000));
		assertEquals(10, d.stats()[1]);
	}

	@Test
	public void meleeDamageIsAttackLessDefenceButAtLeastOne() throws Exception {
		call(d.canvas, "startFight", monster("土狼王"), -1);
		Object battle = d.battle();
		Object[] enemies = (Object[]) get(battle, "enemies");
		Object enemy = enemies[enemies.length - 1];
		for (int i = 0; i < enemies.length - 1; i++) {
			set(enemies[i], "hp", 0);
		}
		set(battle, "targetIndex", enemies.length - 1);
		set(battle, "state", 1);
		d.press(FIRE);
		d.waitFor(() -> (Integer) get(enemy, "hp") < 50, 3000);
		assertEquals(50 - (40 - 10), get(enemy, "hp"));
		d.waitFor(() -> d.battleState() == 0, 8000);
		assertEquals("土狼王 hits for 36 - 30", 94, d.stats()[2]);
		d.stats()[15] = 5;
		set(battle, "state", 1);
		d.press(FIRE);
		d.waitFor(() -> (Integer) get(enemy, "hp") < 20, 3000);
		assertEquals("weaker than the defence: 1 point", 19, get(enemy, "hp"));
		d.waitFor(() -> d.battleState() == 0, 8000);
		call(d.canvas, "stopMusic");
		call(d.canvas, "returnFromFight", true);
	}

	@Test
	public void killRewardsScaleWithTheLevelGapAndDropQuestItems() throws Exception {
		call(d.canvas, "startFight", monster("野狼"), -1);
		Object battle = d.battle();
		int wolf = monster("野狼");
		int[] gaps = { 0, 1, 2, 5 };
		int[] expected = { 44, 40, 20, 4 };
		for (int i = 0; i < gaps.length; i++) {
			d.stats()[0] = gaps[i];
			set(battle, "expReward", 0);
			call(battle, "rewardKill", wolf);
			assertEquals("hero level " + gaps[i], expected[i], get(battle, "expReward"));
		}
		byte[] kills = (byte[]) d.stat("unnamed.FlagIndex", "killCounts");
		kills[wolf] = 119;
		call(battle, "rewardKill", wolf);
		assertEquals("kill counts wrap at 120", 0, kills[wolf]);
		byte[] tasks = (byte[]) d.stat("unnamed.TaskManager", "taskStates");
		int fang = d.goods("母狼之牙");
		call(battle, "rewardKill", monster("土狼王"));
		assertEquals("no drop without the task", 0, bytes(battle, "dropCounts")[fang]);
		tasks[0] = 1;
		call(battle, "rewardKill", monster("土狼王"));
		assertEquals(1, bytes(battle, "dropCounts")[fang]);
		bytes(battle, "dropCounts")[fang] = 0;
		d.items()[fang] = 1;
		call(battle, "rewardKill", monster("土狼王"));
		assertEquals("not while one is held", 0, bytes(battle, "dropCounts")[fang]);
		tasks[0] = 0;
		Object[] enemies = (Object[]) get(battle, "enemies");
		for (Object enemy : enemies) {
			set(enemy, "hp", 999);
		}
		set(enemies[0], "hp", 0);
		int dead = (Integer) get(enemies[0], "kind");
		byte deadKills = kills[dead];
		d.stats()[0] = 0;
		set(battle, "expReward", 0);
		call(battle, "startMagic", 1);
		d.waitFor(() -> d.battleState() != 4, 5000);
		assertEquals("a group spell does not reward a dead enemy again", 0, get(battle, "expReward"));
		assertEquals(deadKills, kills[dead]);
		call(d.canvas, "stopMusic");
		call(d.canvas, "returnFromFight", true);
	}

	@Test
	public void bagWeightLimitsWhatFits() throws Exception {
		byte[] items = d.items();
		assertEquals("10 potions, 10 mana flasks, 1 sword", 3, call(d.player(), "totalWeight"));
		items[d.goods("金创药")] = 11;
		assertEquals(4, call(d.player(), "totalWeight"));
		int armour = d.goods("皮甲");
		assertEquals(true, call(d.player(), "canAddItem", armour, 56));
		assertEquals(false, call(d.player(), "canAddItem", armour, 57));
		assertEquals(0, items[armour]);
		assertEquals(60, call(d.player(), "getMaxWeight"));
		items[armour] = 70;
		assertEquals(74, call(d.player(), "getMaxWeight"));
		items[armour] = 0;
		call(d.player(), "addItem", armour);
		assertEquals("equipment takes a wear entry", armour, bytes(d.player(), "itemIds")[1]);
		assertEquals(30, bytes(d.player(), "itemCounts")[1]);
		call(d.player(), "addItem", d.goods("蘑菇"));
		assertEquals(99, bytes(d.player(), "itemIds")[2]);
		Arrays.fill(bytes(d.player(), "itemIds"), (byte) armour);
		call(d.player(), "addItem", armour);
		assertEquals("a full bag takes no more equipment", 1, items[armour]);
	}

	@Test
	public void wearDropsEveryThirdBattleAndBrokenGearComesOff() throws Exception {
		call(d.canvas, "startFight", monster("野狼"), -1);
		int sword = d.goods("铁剑");
		call(d.player(), "swapSlots", 0, 1);
		bytes(d.player(), "equipSlots")[6] = (byte) sword;
		call(d.player(), "refreshStats");
		assertEquals(50, d.stats()[15]);
		byte[] wear = bytes(d.player(), "slotWear");
		wear[1] = 2;
		set(d.player(), "tickCounter", 0);
		for (int i = 0; i < 5; i++) {
			call(d.player(), "tickDurability");
		}
		assertEquals(1, wear[1]);
		call(d.player(), "tickDurability");
		assertEquals(99, bytes(d.player(), "slotIds")[1]);
		assertEquals(-1, bytes(d.player(), "equipSlots")[6]);
		assertEquals(40, d.stats()[15]);
		call(d.canvas, "stopMusic");
		call(d.canvas, "returnFromFight", true);
		d.idle();
	}

	@Test
	public void scriptComparesJumpsAndArithmetic() throws Exception {
		Object runner = cls("ScriptRunner").getConstructor(cls("GameCanvas")).newInstance(d.canvas);
		String[] script = { "\tV1,L5", "\bV1,L5", "\u0002\u0004", "\tR15,L99", "\bV1,L7", "\u0005\u0007",
				"\tR15,L98", "\bV1,L3", "\u0006\u000b", "\u0004\u000c", "\tR15,L97", "\tR15,L95",
				"\u0007\u000e", "\tR15,L96", "\u0003\u0010", "\tR15,L94", "\nV1,L2", "\u000bV1,L2",
				"\u000eV1,L2", "\u000fV1,L2", "\fV1", "\fB金创药", "\tH金钱,R2", "\u0010\u0003\u0003",
				"\tG野狼,L7", "\tN商人,V1" };
		set(runner, "script", script);
		for (int i = 0; i < 40; i++) {
			call(runner, "step");
		}
		int[] r = (int[]) get(runner, "registers");
		assertEquals("every skipped line stayed skipped", 0, r[15]);
		assertArrayEquals(new int[] { 7, 3, 10, 2, 3 }, new int[] { r[0], r[1], r[2], r[3], r[4] });
		assertEquals(6, ((int[]) get(runner, "variables"))[1]);
		assertEquals(11, d.items()[d.goods("金创药")]);
		assertEquals(10, d.stats()[17]);
		assertEquals(7, ((byte[]) d.stat("unnamed.FlagIndex", "killCounts"))[monster("野狼")]);
		assertEquals(6, ((byte[]) d.stat("unnamed.Npc", "states"))[1]);
	}

	@Test
	public void elderEndsHisTaskOnlyWithTheFang() throws Exception {
		byte[] states = (byte[]) d.stat("unnamed.Npc", "states");
		byte[] tasks = (byte[]) d.stat("unnamed.TaskManager", "taskStates");
		states[0] = 1;
		tasks[0] = 1;
		d.talk(5, 12);
		assertEquals("村长：母狼之牙还没有找到吗？", ((String[]) get(d.canvas, "textLines"))[0]);
		d.press(FIRE);
		d.items()[d.goods("母狼之牙")] = 1;
		d.place(5, 16);
		d.frames(4);
		d.talk(5, 12);
		assertEquals(0, tasks[0]);
		assertEquals(2, states[0]);
		assertEquals(300, d.stats()[17]);
		assertEquals(0, d.items()[d.goods("母狼之牙")]);
		d.press(FIRE);
		states[0] = 0;
	}

	@Test
	public void taskTextShowsCountsForActiveTasks() throws Exception {
		byte[] tasks = (byte[]) d.stat("unnamed.TaskManager", "taskStates");
		tasks[0] = tasks[1] = tasks[2] = 0;
		assertArrayEquals(new String[] { "没有任务" }, (String[]) run("TaskManager", "getTaskDescriptions"));
		tasks[0] = tasks[1] = 1;
		((byte[]) d.stat("unnamed.FlagIndex", "killCounts"))[monster("青蛇")] = 4;
		d.items()[d.goods("母狼之牙")] = 1;
		String text = String.join("", (String[]) run("TaskManager", "getTaskDescriptions"));
		assertEquals("村长：打败土狼王，取回母狼之牙（1/1）村长：消灭十条青蛇（4/10）", text);
		tasks[0] = tasks[1] = 0;
	}

	@Test
	public void recordsSaveLoadAndMissingSavesFallBack() throws Exception {
		Class store = d.loader.loadClass("com.game5u.util.FileStore");
		assertNull(d.record("absent"));
		call(null, store, "transfer", false, new byte[] { 1, 2, 3 }, "probe");
		call(null, store, "transfer", false, new byte[] { 4 }, "probe");
		assertArrayEquals(new byte[] { 4 }, d.record("probe"));
		try {
			call(d.player(), "loadData");
			fail("no hero record, so loading must fail");
		} catch (java.lang.reflect.InvocationTargetException expected) {
		}
		call(null, store, "transfer", false, new byte[] { 1, 1, 1, 1, 1 }, "task");
		run("TaskManager", "restoreTasks");
		assertArrayEquals(new byte[] { 1, 1, 1 }, (byte[]) d.stat("unnamed.TaskManager", "taskStates"));
		bytes(d.player(), "slotWear")[2] = 9;
		call(d.player(), "save");
		bytes(d.player(), "slotWear")[2] = 0;
		call(d.player(), "load");
		assertEquals(9, bytes(d.player(), "slotWear")[2]);
		run("TaskManager", "clearTasks");
	}
}
