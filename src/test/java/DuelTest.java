/*
 * JUnit tests of combat. Each test starts from a duel set up through Phone between Haohmaru and
 * Gen-An, then drives Fighter, DuelCanvas and Game with key codes and ticks. They check energy,
 * stamina, actions and the duel's state. Keys are MIDP codes, 48 plus the digit, so 53 is 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DuelTest {

	DuelCanvas duel;
	Fighter player;
	Fighter cpu;

	/**
	 * Haohmaru against Gen-An, face to face 2 pixels apart.
	 */
	@Before
	public void faceToFace() {
		Phone.start();
		Game.duelMode = false;
		duel = Phone.duel(0, 2);
		player = duel.fighters[0];
		cpu = duel.fighters[1];
		// 2 pixels apart is well within reach, so every attack here connects.
		player.setX(100);
		cpu.setX(100 + player.width + 2);
	}

	/**
	 * With the opponent at 10 energy, one armed strike of 10 knocks it out. The loop keeps
	 * striking until the duel leaves state 0, then waits for the menu to return.
	 */
	@Test
	public void survivalDuelIsFoughtToItsResults() {
		Game.duelMode = true;
		Game.survivalWins = 0;
		Game.survivalScore = 0;
		Game.prepareDuel((byte)0);
		Phone.menu();
		Game.getInstance().startDuel();
		DuelCanvas live = DuelCanvas.instance;
		Phone.waitFor(() -> live.state == 0 && live.inputEnabled, 15000);
		live.fighters[1].energy = 10;
		Phone.waitFor(() -> {
			live.keyPressed(53);
			live.keyReleased(53);
			return live.state != 0;
		}, 20000);
		Phone.waitFor(() -> MenuCanvas.instance != null && MenuCanvas.instance.isShown(), 20000);
		assertTrue(live.timeLeft < 60);
		assertEquals(9, MenuCanvas.instance.screenState);
		assertTrue(Game.playerWon);
		assertEquals(1, Game.survivalWins);
		assertTrue(Game.lastScore > 0);
	}

	/**
	 * The first tick lands 10 and adds 20 stamina. The second hits nothing because hitDone is set.
	 * The later ticks end the 4-frame strike so a new one can start, and unarmed it deals 5.
	 */
	@Test
	public void strikeTakesEnergyFillsThePowerBarAndStaggers() {
		player.handleKey(53);
		assertEquals(1, player.stance);
		player.tick();
		assertEquals(90, cpu.energy);
		assertEquals(20, player.stamina);
		assertEquals(Fighter.HURT, cpu.action);
		player.tick();
		assertEquals(90, cpu.energy);
		for(int i = 0; i < 4; i++) {
			player.tick();
		}
		player.effect = null;
		player.handleKey(53);
		player.tick();
		assertEquals(85, cpu.energy);
		assertEquals(2, player.maxHits);
	}

	/**
	 * 15 doubled on a full bar takes 100 to 70. The 30 updates let the weapon fly away from the
	 * attacker and settle on ground 115; moving its owner onto it gives it back.
	 */
	@Test
	public void fullPowerBarDoublesASpecialThatKnocksTheWeaponAway() {
		Effect weapon = cpu.effect;
		player.stamina = 100;
		player.special(1);
		assertEquals(2, player.stance);
		player.tick();
		assertEquals(70, cpu.energy);
		assertEquals(0, player.stamina);
		assertNull(cpu.effect);
		assertSame(weapon, duel.effects[1]);

		// It flies off, lands beyond its owner and is picked up only when touched.
		for(int i = 0; i < 30; i++) {
			duel.updateState();
		}
		assertSame(weapon, duel.effects[1]);
		assertEquals(115, weapon.getHitY() + weapon.getHitHeight());
		assertTrue(weapon.getHitX() > cpu.getHitX() + cpu.getHitWidth());
		cpu.setX(weapon.getHitX());
		duel.updateState();
		assertSame(weapon, cpu.effect);
		assertNull(duel.effects[1]);
	}

	/**
	 * A kick's 8 against 5 energy clamps to 0 and, from state 0, moves the duel to state 5, phase
	 * 1.
	 */
	@Test
	public void lastHitKnocksOutAndEndsTheRound() {
		cpu.energy = 5;
		player.handleKey(57);
		player.tick();
		assertEquals(0, cpu.energy);
		assertEquals(Fighter.KNOCKED_OUT, cpu.action);
		assertEquals(5, duel.state);
		assertEquals(1, duel.phase);
	}

	/**
	 * 4, 5, 4: the 5 starts a strike, and the second 4 completes Haohmaru's first special from the
	 * history even mid-strike.
	 */
	@Test
	public void keySequencesFromTheHistoryFireSpecials() {
		duel.keyPressed(52);
		duel.keyPressed(53);
		assertEquals(Fighter.STRIKE, player.action);
		duel.keyPressed(52);
		assertEquals(Fighter.SPECIAL_1, player.action);
	}

	/**
	 * 8 crouches and 9 from the crouch kicks low. After 4 frames pendingAction returns the fighter
	 * to CROUCH, and a release stands it up.
	 */
	@Test
	public void kickFromACrouchIsLowAndReturnsToTheCrouch() {
		duel.keyPressed(56);
		duel.keyReleased(56);
		duel.keyPressed(57);
		assertEquals(Fighter.LOW_KICK, player.action);
		for(int i = 0; i < 4; i++) {
			player.tick();
		}
		assertEquals(Fighter.CROUCH, player.action);
		player.handleKey(-1);
		assertEquals(Fighter.IDLE, player.action);
	}

	/**
	 * 3 jumps forward and lands after 13 ticks, well inside 20. Once the duel is released the
	 * screen bounds the walker: from 5 pixels short, two 4-pixel steps reach the edge and stop the
	 * walk.
	 */
	@Test
	public void jumpLandsAndWalkingStopsAtTheEdge() {
		player.handleKey(51);
		int start = player.getX();
		for(int i = 0; i < 20; i++) {
			player.tick();
		}
		assertEquals(Fighter.IDLE, player.action);
		assertEquals(115 - player.height, player.getHitY());
		assertTrue(player.getX() > start);

		DuelCanvas.release();
		Fighter walker = Fighter.create("Haohmaru", true, 0, 0);
		walker.setX(Game.screenWidth - walker.width - 5);
		walker.handleKey(54);
		walker.tick();
		walker.tick();
		assertEquals(Game.screenWidth - walker.width, walker.getX());
		assertEquals(Fighter.IDLE, walker.action);
	}

	/**
	 * think acts only in state 0, so the CPU stays idle in state 2.
	 */
	@Test
	public void cpuWalksInOnlyDuringTheFight() {
		cpu.setX(300);
		duel.state = 2;
		cpu.tick();
		assertEquals(Fighter.IDLE, cpu.action);
		duel.state = 0;
		cpu.tick();
		assertEquals(Fighter.WALK, cpu.action);
		assertTrue(cpu.getX() < 300);
	}

	/**
	 * Two 60 ms pauses must add at least 120 ms to totalPaused.
	 */
	@Test
	public void pauseStopsTheClockAndQuitLeavesTheDuel() throws InterruptedException {
		duel.keyPressed(35);
		assertTrue(duel.paused);
		Thread.sleep(60);
		duel.keyPressed(-6);
		duel.keyPressed(35);
		Thread.sleep(60);
		duel.keyPressed(-6);
		assertFalse(duel.paused);
		assertTrue(duel.totalPaused >= 120);

		duel.keyPressed(35);
		duel.keyPressed(-7);
		assertNull(DuelCanvas.instance);
		assertNotNull(MenuCanvas.instance);
		assertEquals(0, MenuCanvas.instance.screenState);
	}

	/**
	 * longDelay is shortened to speed up the lessons. Setting lineIndex to 11, the last of the
	 * twelve lessons, lets the temple move on to kind 1.
	 */
	@Test
	public void templePlaysEachLessonThenTheNextFighter() {
		MenuCanvas menu = Phone.menu();
		menu.longDelay = 200;
		Phone.select(menu, "THE TEMPLE");
		assertEquals(2, menu.screenState);
		Phone.waitFor(() -> menu.lineIndex == 1 && menu.primaryPanel.action == Fighter.WALK, 15000);
		Phone.waitFor(() -> menu.primaryPanel.action == Fighter.IDLE && menu.primaryPanel.getX() == 0);
		menu.lineIndex = 11;
		menu.visibleChars = 0;
		menu.dialogText = null;
		Phone.waitFor(() -> menu.primaryPanel != null && menu.primaryPanel.kind == 1, 15000);
		Phone.press(menu, 53);
		assertEquals(0, menu.screenState);
	}
}
