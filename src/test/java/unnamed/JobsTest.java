/*
 * Plays the game through GameDriver. Each test starts a new MIDlet in MicroEmulator, feeds key
 * presses to the canvas, and reads or sets private fields by reflection to check the outcome.
 * Several tests set money, hp or task flags directly to reach a case quickly. Canvas states recur
 * throughout: 1 is the cover, 2 the main menu, 3 the map and 17 a battle.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, played through keys from behind the cover. */
public class JobsTest {
	/**
	 * Set by each test; only the exit test clears it, because it has already ended the MIDlet
	 * itself.
	 */
	private GameDriver d;

	@After
	public void stop() throws Exception {
		if (d != null) {
			d.stop();
		}
	}

	/**
	 * Scans GameCanvas.sprites for an object whose simple class name and kind both match; null
	 * means no such sprite is on the map.
	 */
	private Object sprite(String cls, int kind) throws Exception {
		for (Object s : (Vector) d.stat("unnamed.GameCanvas", "sprites")) {
			if (s.getClass().getSimpleName().equals(cls) && (Integer) get(s, "kind") == kind) {
				return s;
			}
		}
		return null;
	}

	private int npc(String name) throws Exception {
		return (Integer) call(null, d.loader.loadClass("unnamed.Npc"), "indexOf", name);
	}

	private byte npcState(String name) throws Exception {
		return ((byte[]) d.stat("unnamed.Npc", "states"))[npc(name)];
	}

	private byte[] tasks() throws Exception {
		return (byte[]) d.stat("unnamed.TaskManager", "taskStates");
	}

	/** The merchant's 打山贼 answer: a battle by monster name. */
	private void fightBandits() throws Exception {
		// The merchant stands at tile 14,12, and the fourth option of his choice box starts the
		// fight, which the wait confirms as state 17.
		d.talk(14, 12);
		d.press(FIRE);
		d.choose(4);
		d.waitFor(() -> d.state() == 17, 3000);
	}

	private int selected() throws Exception {
		return (Integer) get(d.canvas, "selectedMenu");
	}

	/**
	 * Declining sound with the right soft key writes a one-byte "sound" record of 0 and leaves the
	 * cover up in state 1.
	 */
	@Test
	public void startPlaysLogoAsksForSoundAndShowsCover() throws Exception {
		d = GameDriver.start();
		assertNull("the logo played once and was dropped", get(d.canvas, "logoAnimation"));
		assertTrue((Boolean) get(d.canvas, "showSoundPrompt"));
		d.press(SOFT_RIGHT);
		assertFalse((Boolean) get(d.canvas, "showSoundPrompt"));
		assertFalse((Boolean) get(d.canvas, "soundOn"));
		assertArrayEquals(new byte[] { 0 }, d.record("sound"));
		assertEquals(1, d.state());
		assertNotNull(get(d.canvas, "coverImage"));
	}

	/**
	 * The six entries wrap both ways: five DOWN presses reach index 5, RIGHT moves on past it to
	 * 0, and UP from 0 returns to 5.
	 */
	@Test
	public void mainMenuCursorWrapsOverItsSixEntries() throws Exception {
		d = GameDriver.atMenu();
		assertArrayEquals(new String[] { "开始", "继续", "载入", "设置", "帮助", "退出" },
				(String[]) get(d.canvas, "menuLabels"));
		assertEquals(0, selected());
		d.press(DOWN, 5);
		assertEquals(5, selected());
		d.press(RIGHT);
		assertEquals(0, selected());
		d.press(UP);
		assertEquals(5, selected());
	}

	/**
	 * LEFT turns music on and FIRE confirms, storing 1 in the "sound" record. Reopening, switching
	 * it off with RIGHT and backing out with the right soft key leaves soundOn true.
	 */
	@Test
	public void settingsToggleMusicSaveOnConfirmAndBackLeavesIt() throws Exception {
		d = GameDriver.atMenu();
		d.press(DOWN, 3);
		d.press(FIRE);
		assertEquals(5, d.state());
		d.press(LEFT);
		assertTrue((Boolean) get(d.canvas, "musicOn"));
		d.press(FIRE);
		assertEquals(2, d.state());
		assertTrue((Boolean) get(d.canvas, "soundOn"));
		assertArrayEquals(new byte[] { 1 }, d.record("sound"));
		d.press(FIRE);
		d.press(RIGHT);
		assertFalse((Boolean) get(d.canvas, "musicOn"));
		d.press(SOFT_RIGHT);
		assertEquals(2, d.state());
		assertTrue((Boolean) get(d.canvas, "soundOn"));
	}

	@Test
	public void helpShowsPagedTextFromHelpBin() throws Exception {
		d = GameDriver.atMenu();
		d.press(DOWN, 4);
		d.press(FIRE);
		assertEquals(6, d.state());
		assertEquals("帮助", get(d.canvas, "listTitle"));
		assertEquals("游戏帮助", ((String[]) get(d.canvas, "lines"))[0]);
		assertEquals(1, get(d.canvas, "pageCount"));
		d.press(DOWN, 2);
		assertEquals(1, get(d.canvas, "pageIndex"));
		d.press(FIRE);
		assertEquals(2, d.state());
	}

	/**
	 * UP from the first entry wraps to 退出. The right soft key there ends the MIDlet, and d is then
	 * nulled so the hook does not stop it a second time.
	 */
	@Test
	public void exitShowsDownloadPageAndGivingUpEndsTheMidlet() throws Exception {
		d = GameDriver.atMenu();
		d.press(UP);
		d.press(FIRE);
		assertTrue((Boolean) get(d.canvas, "aboutLoaded"));
		assertTrue(((String[]) get(d.canvas, "lines"))[0].startsWith("更多精彩游戏"));
		d.press(SOFT_RIGHT);
		d.waitFor(() -> MIDletBridge.getCurrentMIDlet() != d.midlet, 3000);
		d = null;
	}

	/**
	 * A new game starts at tile 10,16 with 200 money in stats[17], ten 金创药, and the 铁剑 in the
	 * first itemIds slot.
	 */
	@Test
	public void newGameLoadsMapOneWithTheHeroAtHisStart() throws Exception {
		d = GameDriver.newGame();
		assertEquals(10, d.tileX());
		assertEquals(16, d.tileY());
		assertEquals(200, d.stats()[17]);
		assertEquals(10, d.items()[d.goods("金创药")]);
		assertEquals(1, d.items()[d.goods("铁剑")]);
		assertEquals(d.goods("铁剑"), ((byte[]) get(d.player(), "itemIds"))[0]);
		assertNotNull(sprite("Npc", npc("村长")));
	}

	/**
	 * Tile 9,16 is two tiles from the wall at 7,16; holding LEFT stops him at x 136, the centre of
	 * tile 8.
	 */
	@Test
	public void walkingMovesTheHeroStopsAtWallsAndTheCameraFollows() throws Exception {
		d = GameDriver.newGame();
		int x = (Integer) get(d.player(), "x");
		int camX = (Integer) get(d.world(), "camX");
		d.hold(RIGHT, 400);
		assertTrue((Integer) get(d.player(), "x") > x);
		assertEquals(3, get(d.player(), "facing"));
		assertTrue((Integer) get(d.world(), "camX") > camX);
		d.place(9, 16);
		d.hold(LEFT, 500);
		assertEquals("the wall at tile 7,16 stops him", 136, get(d.player(), "x"));
	}

	/**
	 * Accepting with option 1 sets the elder's state and tasks 0 and 1 to 1, and adds one 金创药, so
	 * ten becomes eleven.
	 */
	@Test
	public void talkingToTheElderAcceptsHisTask() throws Exception {
		d = GameDriver.newGame();
		d.talk(5, 12);
		assertEquals("村长：年轻人，村外的土狼王伤了不少人。", ((String[]) get(d.canvas, "textLines"))[0]);
		assertNotNull(get(d.canvas, "portrait"));
		d.press(FIRE);
		d.choose(1);
		d.waitFor(() -> get(d.canvas, "textLines") != null
				&& ((String[]) get(d.canvas, "textLines"))[0].startsWith("村长：带上"), 2000);
		assertEquals(1, npcState("村长"));
		assertEquals(1, tasks()[0]);
		assertEquals(1, tasks()[1]);
		assertEquals(11, d.items()[d.goods("金创药")]);
	}

	/**
	 * The talk at 3,20 runs a scene that walks the hero to tile 6,22 and puts 姥姥 at the centre of
	 * 9,23 facing 2 before state 6 is reached.
	 */
	@Test
	public void scriptedSceneWalksTheHeroAndMovesNpcsThroughTexts() throws Exception {
		d = GameDriver.newGame();
		d.talk(3, 20);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 6, 8000);
		assertEquals("walked along the found path", 6, d.tileX());
		assertEquals(22, d.tileY());
		Object laolao = sprite("Npc", npc("姥姥"));
		assertEquals((9 << 4) + 8, get(laolao, "x"));
		assertEquals((23 << 4) + 8, get(laolao, "y"));
		assertEquals(2, get(laolao, "facing"));
		assertFalse((Boolean) get(d.canvas, "overlayOn"));
		// FIRE leads to state 10 and the left soft key to 11. Once back on the map with text
		// showing, 姥姥 is gone, monster 2 is active and no music plays.
		d.press(FIRE);
		assertEquals(10, d.state());
		d.press(SOFT_LEFT);
		assertEquals(11, d.state());
		d.waitFor(() -> d.state() == 3 && (Boolean) get(d.canvas, "showingText"), 5000);
		assertNull(sprite("Npc", npc("姥姥")));
		assertTrue((Boolean) get(sprite("Monster", 2), "active"));
		assertNull(get(d.canvas, "music"));
	}

	/**
	 * Walking up off map 1 enters map 2 at 7,19; walking down from there returns to map 1 at
	 * 10,15, one row above the start.
	 */
	@Test
	public void mapExitLoadsTheNextMapAtItsEntryAndBack() throws Exception {
		d = GameDriver.newGame();
		d.hold(UP, 200);
		d.waitForMap(2);
		assertEquals(7, d.tileX());
		assertEquals(19, d.tileY());
		d.hold(DOWN, 150);
		d.waitForMap(1);
		assertEquals(10, d.tileX());
		assertEquals(15, d.tileY());
	}

	@Test
	public void mapNineRunsTheScriptedFightThenRandomEncounters() throws Exception {
		d = GameDriver.newGame();
		d.place(14, 23);
		d.hold(DOWN, 150);
		d.waitForMap(5);
		set(d.canvas, "lastFightEnd", System.currentTimeMillis() + 5000);
		d.place(1, 12);
		d.hold(LEFT, 150);
		d.waitFor(() -> d.mapId() == 9 && d.state() == 3 && (Boolean) get(d.canvas, "showingText"), 10000);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 17 && d.battleState() == 5, 15000);
		// The scripted fight ends in the result box with 姥姥's state at 2 and stats[4] down to 40
		// after magic 0.
		assertEquals(2, npcState("姥姥"));
		assertEquals("magic 0 was cast for its 法力", 40, d.stats()[4]);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 3 && (Boolean) get(d.canvas, "showingText"), 3000);
		d.press(FIRE);
		// After the scene's text, a random fight, battle 0, may take up to a minute to start.
		d.waitFor(() -> d.state() == 17, 60000);
		assertEquals(0, get(d.battle(), "battleId"));
	}

	@Test
	public void battleActionsAttackCastUseAnItemAndFlee() throws Exception {
		d = GameDriver.newGame();
		fightBandits();
		// hp is set to 50 so the 金创药 used from the bag in state 12 shows a rise, while its count
		// drops from ten to nine.
		d.stats()[2] = 50;
		d.press(DOWN);
		d.press(LEFT);
		d.press(FIRE);
		assertEquals(12, d.state());
		d.press(FIRE);
		d.press(FIRE);
		assertTrue(d.stats()[2] > 50);
		assertEquals(9, d.items()[d.goods("金创药")]);
		d.waitFor(() -> d.battleState() == 0, 8000);
		set(d.battle(), "menuIndex", 2);
		d.press(FIRE);
		assertEquals(16, d.state());
		d.press(FIRE);
		d.press(FIRE);
		d.waitFor(() -> d.battleState() == 0 || d.battleState() == 5, 8000);
		assertEquals(40, d.stats()[4]);
		d.winBattle();
		d.press(FIRE);
		d.waitFor(() -> d.state() == 3, 3000);
		fightBandits();
		d.stats()[2] = 999;
		// The second fight picks menuIndex 4 each turn until the battle ends and the map returns
		// in state 3.
		for (int i = 0; i < 40 && d.state() == 17; i++) {
			d.waitFor(() -> d.state() != 17 || d.battleState() == 0, 8000);
			if (d.state() == 17) {
				set(d.battle(), "menuIndex", 4);
				d.press(FIRE);
				d.frames(20);
			}
		}
		assertEquals("fled back to the map", 3, d.state());
	}

	@Test
	public void battleWinRewardsAndLossEndsAtTheTitle() throws Exception {
		d = GameDriver.newGame();
		d.stats()[1] = 95;
		fightBandits();
		d.winBattle();
		String[] lines = (String[]) get(d.battle(), "messageLines");
		assertEquals("胜利!", lines[0]);
		assertTrue(lines[1].startsWith("经验:"));
		assertEquals("升级了!", lines[lines.length - 1]);
		assertTrue(d.stats()[0] >= 1);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 3, 3000);
		fightBandits();
		// With hp at 1 the hero loses. menuMode 4 opens, the right soft key leads to the 失败 box,
		// and FIRE returns to the main menu.
		d.stats()[2] = 1;
		set(d.battle(), "menuIndex", 3);
		d.press(FIRE);
		d.press(RIGHT);
		d.press(FIRE);
		d.press(FIRE);
		d.waitFor(() -> (Boolean) get(d.canvas, "menuActive"), 8000);
		assertEquals(4, get(d.canvas, "menuMode"));
		d.press(SOFT_RIGHT);
		assertEquals(5, d.battleState());
		assertEquals("失败", ((String[]) get(d.battle(), "messageLines"))[0]);
		d.press(FIRE);
		assertEquals(2, d.state());
	}

	@Test
	public void pauseMenuShowsStatusEquipsMagicBagAndTasks() throws Exception {
		d = GameDriver.newGame();
		d.press(SOFT_LEFT);
		d.waitFor(() -> d.state() == 4, 3000);
		// From the pause menu in state 4, the entries are taken in order: status (9, next level at
		// 100), equip (13), magic (16), bag (12) and tasks (6).
		d.press(FIRE);
		assertEquals(9, d.state());
		assertEquals(100, get(d.canvas, "nextLevelExp"));
		d.press(FIRE);
		d.press(DOWN);
		d.press(FIRE);
		assertEquals(13, d.state());
		d.press(FIRE);
		d.press(FIRE);
		int sword = d.goods("铁剑");
		// Equipping the sword fills equipSlots[6] and raises stats[15] from 40 to 50; unequipping
		// puts back -1 and 40.
		assertEquals(sword, ((byte[]) get(d.player(), "equipSlots"))[6]);
		assertEquals(50, d.stats()[15]);
		d.press(SOFT_LEFT);
		d.press(DOWN);
		d.press(FIRE);
		d.press(FIRE);
		assertEquals(-1, ((byte[]) get(d.player(), "equipSlots"))[6]);
		assertEquals(40, d.stats()[15]);
		d.press(SOFT_RIGHT);
		d.press(DOWN);
		d.press(FIRE);
		assertEquals(16, d.state());
		assertEquals(0, ((int[]) get(d.canvas, "itemIds"))[0]);
		d.press(SOFT_RIGHT);
		d.stats()[2] = 40;
		d.press(DOWN);
		d.press(FIRE);
		assertEquals(12, d.state());
		d.press(FIRE);
		d.press(FIRE);
		assertEquals(90, d.stats()[2]);
		d.press(SOFT_RIGHT);
		tasks()[1] = 1;
		((byte[]) d.stat("unnamed.FlagIndex", "killCounts"))[1] = 3;
		d.press(DOWN);
		d.press(FIRE);
		assertEquals(6, d.state());
		assertEquals("村长：消灭十条青蛇（3/10）", String.join("", (String[]) get(d.canvas, "lines")));
		d.press(FIRE);
		d.press(SOFT_LEFT);
		d.waitFor(() -> d.state() == 3, 2000);
	}

	@Test
	public void saveThenLoadRestoresTheGame() throws Exception {
		d = GameDriver.newGame();
		d.place(12, 18);
		set(d.player(), "facing", 2);
		// These values are saved from the pause menu, cleared in memory, and must all come back
		// through 继续, including position, facing, NPC state, task flag and kill count.
		d.stats()[17] = 345;
		d.items()[d.goods("小法瓶")] = 7;
		((byte[]) get(d.player(), "itemCounts"))[0] = 17;
		((byte[]) d.stat("unnamed.Npc", "states"))[npc("商人")] = 3;
		tasks()[2] = 1;
		((byte[]) d.stat("unnamed.FlagIndex", "killCounts"))[3] = 9;
		d.press(SOFT_LEFT);
		d.waitFor(() -> d.state() == 4, 3000);
		d.press(UP);
		d.press(FIRE);
		assertTrue((Boolean) get(d.canvas, "saved"));
		d.frames(24);
		d.stats()[17] = 0;
		d.items()[d.goods("小法瓶")] = 0;
		tasks()[2] = 0;
		d.press(SOFT_RIGHT);
		d.waitFor(() -> d.state() == 2, 2000);
		d.press(DOWN);
		d.press(FIRE);
		d.waitForMap(1);
		assertEquals(345, d.stats()[17]);
		assertEquals(7, d.items()[d.goods("小法瓶")]);
		assertEquals(17, ((byte[]) get(d.player(), "itemCounts"))[0]);
		assertEquals(12, d.tileX());
		assertEquals(18, d.tileY());
		assertEquals(2, get(d.player(), "facing"));
		assertEquals(3, npcState("商人"));
		assertEquals(1, tasks()[2]);
		assertEquals(9, ((byte[]) d.stat("unnamed.FlagIndex", "killCounts"))[3]);
	}

	@Test
	public void shopBuysAPieceAndAQuantityAndSells() throws Exception {
		d = GameDriver.newGame();
		d.talk(14, 12);
		d.press(FIRE);
		d.choose(1);
		d.waitFor(() -> d.state() == 14, 2000);
		// Buying 皮甲 costs 80, so money falls from 200 to 120. Three 大法瓶 then cost 90, leaving 30,
		// and a fourth fails with needMoney set and opens menuMode 5.
		d.press(RIGHT, 8);
		d.press(FIRE);
		d.press(FIRE);
		assertEquals(1, d.items()[d.goods("皮甲")]);
		assertEquals(120, d.stats()[17]);
		d.idle();
		d.press(LEFT, 4);
		d.press(FIRE);
		d.press(RIGHT, 2);
		d.press(FIRE);
		assertEquals(3, d.items()[d.goods("大法瓶")]);
		assertEquals(30, d.stats()[17]);
		d.idle();
		d.press(FIRE);
		d.press(RIGHT);
		d.press(FIRE);
		assertTrue((Boolean) get(d.canvas, "needMoney"));
		assertEquals(3, d.items()[d.goods("大法瓶")]);
		d.press(FIRE);
		assertEquals("money ran short: the money menu opens", 5, get(d.canvas, "menuMode"));
		d.press(SOFT_RIGHT);
		d.stats()[17] = 10;
		d.press(RIGHT, 4);
		d.press(FIRE);
		assertTrue((Boolean) get(d.canvas, "needMoney"));
		d.press(FIRE);
		d.press(SOFT_RIGHT);
		d.stats()[17] = 100;
		d.items()[d.goods("皮靴")] = 60;
		d.press(FIRE);
		assertEquals(1, d.items()[d.goods("皮甲")]);
		d.press(FIRE);
		d.items()[d.goods("皮靴")] = 0;
		d.press(SOFT_RIGHT);
		d.talk(14, 12);
		d.press(FIRE);
		d.choose(2);
		d.waitFor(() -> d.state() == 15, 2000);
		d.press(RIGHT, 3);
		d.press(FIRE);
		d.press(FIRE);
		assertEquals(0, d.items()[d.goods("铁剑")]);
		assertEquals(120, d.stats()[17]);
		assertEquals(99, ((byte[]) get(d.player(), "itemIds"))[0]);
	}

	@Test
	public void purchaseMenusGiveNothingWhileBillingAnswersUnpaid() throws Exception {
		d = GameDriver.newGame();
		// The right soft key opens menuMode 2. While Billing.paid is false, each purchase returns
		// to the map with money still at 200; once it is true, the next one brings money to 400.
		d.press(SOFT_RIGHT);
		assertEquals(2, get(d.canvas, "menuMode"));
		d.press(DOWN, 2);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 3, 2000);
		d.frames(3);
		assertEquals("back on the map, not left on the SMS screen", 3, d.state());
		assertEquals(200, d.stats()[17]);
		d.press(UP);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 3, 2000);
		assertEquals((byte) 0, get(d.canvas, "smsValue2"));
		d.loader.loadClass("game.Billing").getField("paid").set(null, true);
		d.press(DOWN);
		d.press(FIRE);
		d.waitFor(() -> d.stats()[17] == 400, 2000);
		assertFalse((Boolean) get(d.canvas, "menuActive"));
	}

	@Test
	public void floorPuzzleSteppedInOrderOpensTheDoor() throws Exception {
		d = GameDriver.newGame();
		d.talk(17, 20);
		d.press(FIRE);
		d.choose(1);
		d.waitForMap(38);
		// Accepting at 17,20 moves the hero to map 38 with stats[18] at 39, and the first step up
		// raises it to 40.
		assertEquals(39, d.stats()[18]);
		d.hold(UP, 150);
		d.waitFor(() -> (Boolean) get(d.canvas, "showingText"), 2000);
		assertEquals(40, d.stats()[18]);
		d.press(FIRE);
		int[][] ring = (int[][]) get(get(d.world(), "puzzle"), "effectOffsets");
		// Each tile in effectOffsets is stepped on in order with a return to 24,8 between steps.
		// Solving the puzzle raises stats[18] to 41 and removes both the puzzle and the 门 NPC.
		for (int[] tile : ring) {
			d.place(tile[0], tile[1]);
			d.frames(4);
			d.place(24, 8);
			d.frames(4);
		}
		d.waitFor(() -> d.stats()[18] == 41, 2000);
		assertNull(get(d.world(), "puzzle"));
		assertNull(sprite("Npc", npc("门")));
		assertEquals("孙兴祖：机关解开了，门开了！", ((String[]) get(d.canvas, "textLines"))[0]);
	}

	@Test
	public void mapMonsterIsCreatedActivatedAndLeadsToABattle() throws Exception {
		d = GameDriver.newGame();
		tasks()[0] = 1;
		Class canvas = d.loader.loadClass("unnamed.GameCanvas");
		// An inactive 土狼王 at 12,22 leaves the hero on the map. After activateMonster, contact
		// starts battle 2 and removes monster kind 2, and the win gives one 母狼之牙.
		call(null, canvas, "addMonster", "土狼王", 12, 22);
		d.place(12, 22);
		d.frames(6);
		assertEquals("inactive until activated", 3, d.state());
		call(null, canvas, "activateMonster", "土狼王");
		d.waitFor(() -> d.state() == 17, 2000);
		assertNull(sprite("Monster", 2));
		assertEquals(2, get(d.battle(), "battleId"));
		d.winBattle();
		assertEquals(1, d.items()[d.goods("母狼之牙")]);
	}

	@Test
	public void endingShowsCreditsAndTheEndSlideThenReturnsControl() throws Exception {
		d = GameDriver.newGame();
		// king.scr is run directly; the ending passes through states 11, 18 and 8 before map 1
		// reloads with the hero at 10,15.
		call(d.runner(), "loadScript", "/script/king.scr");
		d.waitFor(() -> (Boolean) get(d.canvas, "showingText"), 2000);
		d.press(FIRE);
		d.waitFor(() -> d.state() == 11, 2000);
		d.waitFor(() -> d.state() == 18, 5000);
		d.waitFor(() -> d.state() == 8, 8000);
		d.waitForMap(1);
		assertEquals(10, d.tileX());
		assertEquals(15, d.tileY());
	}
}
