/*
 * JUnit tests of the menus and of Game's persistence and story rules. Each test starts with
 * Phone.start and a reset of Game's static fields, then presses keys on MenuCanvas or calls Game
 * directly. The checks cover screen states, selections, saved values and score tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	/**
	 * Game's fields are static and outlive each test, so defaults are restored, including fresh
	 * score arrays that earlier tests may have reordered.
	 */
	@Before
	public void freshGame() {
		Phone.start();
		Game.soundOn = true;
		Game.duelMode = false;
		Game.survivalWins = 0;
		Game.storyStarted = false;
		Game.storyProgress = 0;
		Game.introSeen = false;
		Game.allUnlocked = false;
		Game.storyOpponents = new byte[] {-1, -1, -1};
		Game.storyScore = 0;
		Game.survivalScore = 0;
		Game.storyScores = new int[] {5000, 4000, 3000, 2000, 1000};
		Game.survivalScores = new int[] {5000, 4000, 3000, 2000, 1000};
	}

	@Test
	public void startShowsTheSplashThenTheMainMenu() {
		assertTrue(Phone.sawSplash);
		assertArrayEquals(new String[] {"STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS",
				"THE TEMPLE", "EXIT"}, Phone.startItems);
	}

	/**
	 * 56 (key 8) moves down one item and -1 moves back up. Once a story is started, the first two
	 * items change.
	 */
	@Test
	public void mainMenuMovesTheSelectionAndSelects() {
		MenuCanvas menu = Phone.menu();
		assertEquals("SURVIVAL", menu.menuItems[menu.menuIndex]);
		Phone.press(menu, 56);
		assertEquals("HIGH SCORE", menu.menuItems[menu.menuIndex]);
		Phone.press(menu, -1);
		assertEquals("SURVIVAL", menu.menuItems[menu.menuIndex]);
		Phone.select(menu, "HIGH SCORE");
		assertEquals(4, menu.screenState);

		Game.storyStarted = true;
		menu = Phone.menu();
		assertEquals("NEW GAME", menu.menuItems[0]);
		assertEquals("CONTINUE STORY", menu.menuItems[1]);
	}

	/**
	 * Selecting the sound item flips soundOn and stops the music. load reads the saved record
	 * back, which shows the false was saved.
	 */
	@Test
	public void soundTogglesTheMusicAndIsKept() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "OPTIONS");
		Phone.select(menu, "SOUND ON");
		assertFalse(Game.soundOn);
		assertFalse(MenuCanvas.musicSound.playing);
		Phone.select(menu, "BACK");
		Game.soundOn = true;
		Game.load();
		assertFalse(Game.soundOn);

		Phone.select(menu, "OPTIONS");
		Phone.select(menu, "SOUND OFF");
		assertTrue(Game.soundOn);
		assertTrue(MenuCanvas.musicSound.playing);
	}

	/**
	 * Scrolling needs the text laid out first, hence the wait for maxScroll. 8 scrolls down, 2
	 * scrolls up and 5 goes back to options.
	 */
	@Test
	public void aboutAndCreditsScrollAndReturnToOptions() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "OPTIONS");
		Phone.select(menu, "ABOUT");
		assertEquals(6, menu.screenState);
		Phone.waitFor(() -> menu.maxScroll > 0);
		Phone.press(menu, 56);
		assertEquals(1, menu.scrollPos);
		Phone.press(menu, 50);
		assertEquals(0, menu.scrollPos);
		Phone.press(menu, 53);
		assertEquals(5, menu.screenState);
		Phone.select(menu, "CREDITS");
		assertEquals(7, menu.screenState);
	}

	/**
	 * Pressing three times past maxScroll shows that the position is clamped.
	 */
	@Test
	public void instructionsScrollToTheirEndAndLeave() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "INSTRUCTIONS");
		assertEquals(17, menu.screenState);
		Phone.waitFor(() -> menu.maxScroll > 0);
		for(int i = 0; i < menu.maxScroll + 3; i++) {
			Phone.press(menu, 56);
		}
		assertEquals(menu.maxScroll, menu.scrollPos);
		Phone.press(menu, 53);
		assertEquals(0, menu.screenState);
	}

	@Test
	public void highScoreShowsBothTables() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "HIGH SCORE");
		Phone.select(menu, "STORY MODE");
		assertEquals(15, menu.screenState);
		Phone.press(menu, 53);
		Phone.select(menu, "HIGH SCORE");
		Phone.select(menu, "SURVIVAL MODE");
		assertEquals(16, menu.screenState);
	}

	@Test
	public void quitPromptNoReturnsToTheMenu() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "EXIT");
		assertEquals(13, menu.screenState);
		Phone.select(menu, "NO");
		assertEquals(0, menu.screenState);
		assertTrue(menu.running);
	}

	/**
	 * Hiding the menu pauses it. While paused, 5 changes nothing, and -6 resumes.
	 */
	@Test
	public void hiddenMenuPausesUntilTheLeftSoftKey() {
		MenuCanvas menu = Phone.menu();
		Display.getDisplay(Samurai.instance).setCurrent(new Form(""));
		Phone.waitFor(() -> menu.paused);
		Display.getDisplay(Samurai.instance).setCurrent(menu);
		Phone.press(menu, 53);
		assertEquals(0, menu.screenState);
		Phone.press(menu, -6);
		assertFalse(menu.paused);
	}

	/**
	 * STORY opens screen 10. The first 5 marks the intro seen, and the second leads to 8 with
	 * fighter 0 against the first drawn opponent, who appears facing the player.
	 */
	@Test
	public void storyRunsFromTheOpeningThroughDuelsAndResults() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "STORY");
		assertEquals(10, menu.screenState);
		assertTrue(Game.storyStarted);
		Phone.press(menu, 53);
		assertTrue(Game.introSeen);
		assertEquals(10, menu.screenState);
		Phone.press(menu, 53);
		assertEquals(8, menu.screenState);
		assertEquals(0, Game.playerFighter);
		assertEquals(Game.storyOpponents[0], Game.opponentFighter);

		// The battle intro: player top-left, opponent bottom-right facing it, then the duel.
		Phone.waitFor(() -> menu.primaryPanel != null);
		Phone.press(menu, 53);
		Phone.waitFor(() -> menu.secondaryPanel != null);
		assertEquals(Game.opponentFighter, menu.secondaryPanel.kind);
		assertEquals(8192, menu.secondaryPanel.getSide());
		assertEquals(128 - 45, menu.secondaryPanel.getX());
		Phone.press(menu, 53);
		Phone.waitFor(() -> DuelCanvas.instance != null && DuelCanvas.instance.isShown());

		// A won, finished story duel advances storyProgress to 1 and shows screen 9. Pressing 5
		// then sets up the next duel against storyOpponents[1].
		Game.endRound(DuelCanvas.instance.fighters[0], true, true);
		MenuCanvas results = MenuCanvas.instance;
		assertEquals(9, results.screenState);
		assertEquals(1, Game.storyProgress);
		Phone.waitFor(() -> results.primaryPanel != null);
		assertEquals(0, results.primaryPanel.kind);
		Phone.press(results, 53);
		assertEquals(8, results.screenState);
		assertEquals(Game.storyOpponents[1], Game.opponentFighter);
		Phone.duel(Game.playerFighter, Game.opponentFighter);

		// A loss returns to the menu, where CONTINUE STORY retries the same duel.
		Game.endRound(DuelCanvas.instance.fighters[1], false, true);
		MenuCanvas lost = MenuCanvas.instance;
		Phone.press(lost, 53);
		assertEquals(0, lost.screenState);
		Phone.select(lost, "CONTINUE STORY");
		Phone.waitFor(() -> lost.screenState == 8);
		assertEquals(Game.storyOpponents[1], Game.opponentFighter);
	}

	/**
	 * NEW GAME asks first on screen 11: NO keeps progress 5, and YES clears it and opens 10.
	 */
	@Test
	public void newGameAsksBeforeErasingTheStory() {
		Game.storyStarted = true;
		Game.storyProgress = 5;
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "NEW GAME");
		assertEquals(11, menu.screenState);
		Phone.select(menu, "NO");
		assertEquals(0, menu.screenState);
		assertEquals(5, Game.storyProgress);
		Phone.select(menu, "NEW GAME");
		Phone.select(menu, "YES");
		assertEquals(10, menu.screenState);
		assertEquals(0, Game.storyProgress);
	}

	/**
	 * 27 plus one win reaches 28, the end, so everything unlocks and 9000 beats the lowest story
	 * score of 1000. After the ending the story is reset.
	 */
	@Test
	public void finishedStoryShowsTheEndingThenNameEntry() {
		Game.storyProgress = 27;
		Game.storyScore = 9000;
		DuelCanvas duel = Phone.duel(3, 1);
		Game.endRound(duel.fighters[0], true, true);
		assertTrue(Game.allUnlocked);
		assertTrue(Game.newHighScore);
		MenuCanvas menu = MenuCanvas.instance;
		Phone.press(menu, 53);
		assertEquals(10, menu.screenState);
		Phone.press(menu, 53);
		assertEquals(12, menu.screenState);
		assertEquals(0, Game.storyProgress);
		assertFalse(Game.storyStarted);
	}

	/**
	 * At storyProgress 0 the selection cannot move past fighter 0, and at 4 it reaches fighter 1
	 * but not 2. A win carries the player's 60 energy into the next duel.
	 */
	@Test
	public void survivalUnlocksFightersAndCarriesEnergy() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "SURVIVAL");
		assertEquals(1, menu.screenState);
		assertTrue(Game.duelMode);
		Phone.press(menu, 54);
		assertEquals(0, menu.fighterIndex);
		Game.storyProgress = 4;
		Phone.press(menu, 54);
		assertEquals(1, menu.fighterIndex);
		Phone.press(menu, 54);
		assertEquals(1, menu.fighterIndex);
		Phone.select(menu, "CHOOSE FIGHTER");
		assertEquals(8, menu.screenState);
		assertEquals(1, Game.playerFighter);
		assertEquals(100, Game.startEnergy);

		DuelCanvas duel = Phone.duel(1, Game.opponentFighter);
		duel.fighters[0].energy = 60;
		Game.endRound(duel.fighters[0], true, true);
		assertEquals(1, Game.survivalWins);
		Phone.press(MenuCanvas.instance, 53);
		assertEquals(8, MenuCanvas.instance.screenState);
		assertEquals(60, Game.startEnergy);
	}

	/**
	 * A lost survival run worth 8000 beats the lowest 1000, so name entry opens and the story
	 * total is untouched. Loading restores the zeroed top score, which shows the entry was saved.
	 * Reopening the screen enters a second name from scratch.
	 */
	@Test
	public void lostSurvivalRunEntersItsNameInTheTable() {
		Game.duelMode = true;
		Game.survivalScore = 8000;
		Game.storyScore = 3000;
		DuelCanvas duel = Phone.duel(0, 2);
		Game.endRound(duel.fighters[1], false, true);
		MenuCanvas menu = MenuCanvas.instance;
		assertEquals(12, menu.screenState);
		for(int i = 0; i < 14; i++) {
			Phone.press(menu, 52);
		}
		assertEquals('<', menu.nameChars[menu.nameCharIndex]);
		Phone.press(menu, 54, 53, 52, 53);
		assertEquals("---", menu.enteredName);
		Phone.press(menu, 54, 53, 54, 53, 53);
		assertEquals(16, menu.screenState);
		assertEquals("ABB", Game.survivalNames[0]);
		assertEquals(3000, Game.storyScore);
		Game.survivalScores[0] = 0;
		Game.load();
		assertEquals(8000, Game.survivalScores[0]);

		// The screen takes a second name as it took the first.
		Game.survivalScore = 9000;
		menu.screenState = 12;
		Phone.press(menu, 53, 53, 53);
		assertEquals("BBB", Game.survivalNames[0]);
	}

	/**
	 * The highlight colour shows only while the menu is not scrolling.
	 */
	@Test
	public void highlightedItemDimsWhileTheMenuScrolls() {
		MenuCanvas menu = Phone.menu();
		menu.running = false;
		Phone.waitFor(() -> !menu.scrolling);
		assertTrue(Phone.shows(Phone.paint(menu), 0x00FF9F37));
		menu.scrolling = true;
		assertFalse(Phone.shows(Phone.paint(menu), 0x00FF9F37));
	}

	/**
	 * 350 slots in between 400 and 300 and pushes 100 out. 200, equal to the new last entry, is
	 * not entered, and 900 goes to the top.
	 */
	@Test
	public void highScoresStayInOrderAndDropTheLast() {
		int[] scores = {500, 400, 300, 200, 100};
		String[] names = {"A", "B", "C", "D", "E"};
		Game.addHighScore(scores, names, 350, "NEW");
		assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
		assertArrayEquals(new String[] {"A", "B", "NEW", "C", "D"}, names);
		Game.addHighScore(scores, names, 200, "LOW");
		assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
		Game.addHighScore(scores, names, 900, "TOP");
		assertEquals("TOP", names[0]);
	}

	/**
	 * Progress 4 is a chapter's first duel, so fighter 1 draws the other three. At 7 the fourth
	 * duel is against its own shadow while the player stays normal. Winning reaches 8, a new
	 * chapter, which clears the draw, and at 16 the player becomes the shadow.
	 */
	@Test
	public void chapterDrawsTheOtherThreeThenTheShadow() {
		Game.duelMode = false;
		Game.storyProgress = 4;
		Game.prepareDuel((byte)1);
		byte[] drawn = Game.storyOpponents.clone();
		java.util.Arrays.sort(drawn);
		assertArrayEquals(new byte[] {0, 2, 3}, drawn);
		Game.storyProgress = 7;
		Game.prepareDuel((byte)1);
		assertEquals(1, Game.opponentFighter);
		assertFalse(Game.opponentNormal());
		assertTrue(Game.playerNormal());

		Game.endRound(Phone.duel(1, 1).fighters[0], true, true);
		assertEquals(8, Game.storyProgress);
		assertEquals(-1, Game.storyOpponents[0]);
		Game.storyProgress = 16;
		Game.prepareDuel((byte)0);
		assertFalse(Game.playerNormal());
		assertNotEquals(0, Game.opponentFighter);
	}

	/**
	 * Every saved field is changed, saved, reset and loaded back.
	 */
	@Test
	public void saveAndLoadKeepTheStoryAndTables() {
		Game.storyProgress = 13;
		Game.introSeen = true;
		Game.storyStarted = true;
		Game.storyOpponents = new byte[] {2, 0, 3};
		Game.stage = 3;
		Game.allUnlocked = true;
		Game.storyNames[4] = "ZED";
		Game.save();
		Game.storyProgress = 0;
		Game.introSeen = false;
		Game.storyStarted = false;
		Game.storyOpponents = new byte[] {-1, -1, -1};
		Game.stage = 1;
		Game.allUnlocked = false;
		Game.storyNames[4] = "";
		Game.load();
		assertEquals(13, Game.storyProgress);
		assertTrue(Game.introSeen && Game.storyStarted && Game.allUnlocked);
		assertArrayEquals(new byte[] {2, 0, 3}, Game.storyOpponents);
		assertEquals(3, Game.stage);
		assertEquals("ZED", Game.storyNames[4]);
	}

	@Test
	public void paragraphsWrapToTheScreenAndBreakAtTabs() {
		String[] lines = Game.wrap("one two three four five six seven eight nine ten\t\tend", 60);
		assertTrue(lines.length > 3);
		assertEquals("", lines[lines.length - 2]);
		assertEquals("end", lines[lines.length - 1]);
		for(int i = 0; i < lines.length; i++) {
			assertTrue(Game.textFont.stringWidth(lines[i]) <= 60);
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
		assertEquals(3, Game.drawParagraph(image.getGraphics(), 2, 1, "a\tb\tc", 2, 0, true));
	}
}
