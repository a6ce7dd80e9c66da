/*
 * Holds the game's shared static state and the helpers around it. These read packed resources and
 * sounds, save and load progress and score tables in one record, rank scores, map storyProgress to
 * a fighter and a duel, and pass the display between the menu and a duel. prepareDuel picks the
 * opponent and the start energy, and startDuel opens the duel. endRound then folds the result into
 * scores, progress and stage, saves, and reopens the menu at the next screen. The text helpers
 * wrap and place strings in the fonts declared here.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Game {

	static Game instance = null;

	/**
	 * Created on first use; its class is used to open resources.
	 */
	public static final Game getInstance() {
		if(instance == null) {
			instance = new Game();
		}
		return instance;
	}

	static final String[] names = {"Haohmaru", "Nakoruru", "Gen-An", "Charlotte"};
	/**
	 * Indexed like names.
	 */
	static final int[] fighterColors = {0x00FF5040, 0x0040A0FF, 0x0060D040, 0x00F0C040};
	// Per stage, 0 being the temple: the bands above and below the stage image.
	static final int[] topColors = {0x00203060, 0x004070C0, 0x00C06030, 0x00102040, 0x00606080};
	static final int[] bottomColors = {0x00403020, 0x00305020, 0x00604020, 0x00202020, 0x00505050};
	static final int iconFrames = 5;
	static final int maxRounds = 3;
	/**
	 * Replaced at start-up by the menu canvas width; it is the wrap width, and the edge outside a
	 * duel.
	 */
	static int screenWidth = 128;
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int lineHeight = textFont.getHeight();
	static final byte[] startSoundData = {2, 74, 58, 64, 4, 0, 11, 24, 40, 2, 0};
	static final Random generator = new Random();
	static Sound currentSound = null;
	/**
	 * drawParagraph's cached lines.
	 */
	static String[] lastLines = null;

	// Saved by save()
	static boolean soundOn = true;
	static int storyProgress = 0;
	static boolean introSeen = false;
	static boolean storyStarted = false;
	/**
	 * The current chapter's three opponents in draw order; -1 in the first slot means none drawn
	 * yet.
	 */
	static byte[] storyOpponents = {-1, -1, -1};
	/**
	 * 1 to 4; each win moves it 1, 2, 3, 4, 1.
	 */
	static byte stage = 1;
	static boolean allUnlocked = false;
	static int[] storyScores = {5000, 4000, 3000, 2000, 1000};
	static String[] storyNames = {"SAM", "URA", "IKE", "NIN", "JAS"};
	static int[] survivalScores = {5000, 4000, 3000, 2000, 1000};
	static String[] survivalNames = {"SAM", "URA", "IKE", "NIN", "JAS"};

	static int storyScore = 0;
	static int survivalScore = 0;
	static int lastScore = 0;
	static int survivalWins = 0;
	/**
	 * After a survival win, the energy left carries into the next duel.
	 */
	static int startEnergy = 100;
	static boolean duelMode = false;
	static boolean playerWon = false;
	static boolean newHighScore = false;
	static byte playerFighter = 0;
	static byte opponentFighter = 0;

	static final int random() {
		// Uniform over 0 to 127.
		return generator.nextInt(128);
	}

	/**
	 * A pack is a count, then each entry as its length and its bytes.
	 */
	static final byte[][] readBundle(DataInputStream in) {
		try {
			// Any failure gives null instead of a partial pack.
			byte[][] bundle = new byte[in.readUnsignedShort()][];
			for(int i = 0; i < bundle.length; i++) {
				bundle[i] = new byte[in.readInt()];
				in.readFully(bundle[i]);
			}
			return bundle;
		} catch(Throwable t) {
			return null;
		}
	}

	static final byte[] readSound(int index) {
		// The whole sound pack is read for each sound.
		InputStream is = getInstance().getClass().getResourceAsStream("/s.dat");
		byte[] data = readBundle(new DataInputStream(is))[index];
		try {
			is.close();
		} catch(Throwable t) {}
		return data;
	}

	static final Sound loadSound(byte[] data) {
		return new Sound(data, 1);
	}

	static final void playSound(Sound sound) {
		// The sound already playing is stopped first, so each sound started here replaces the
		// last. With sound off nothing starts.
		if(soundOn && sound != null) {
			stopSound();
			currentSound = sound;
			sound.play(1);
		}
	}

	static final void stopSound() {
		if(currentSound != null) {
			currentSound.stop();
		}
	}

	static final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// This field order is the record layout. load reads it in the same order, so any field
			// added must go in the same place in both.
			out.writeBoolean(soundOn);
			out.writeInt(storyProgress);
			out.writeBoolean(introSeen);
			out.writeBoolean(storyStarted);
			out.write(storyOpponents);
			out.writeByte(stage);
			out.writeBoolean(allUnlocked);
			for(int i = 0; i < storyScores.length; i++) {
				out.writeInt(storyScores[i]);
				out.writeUTF(storyNames[i]);
				out.writeInt(survivalScores[i]);
				out.writeUTF(survivalNames[i]);
			}
			byte[] data = bytes.toByteArray();
			// A single record with id 1: added on the first save and overwritten afterwards.
			RecordStore store = RecordStore.openRecordStore("Samurai", true);
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch(Throwable t) {}
	}

	static final void load() {
		try {
			// Errors are ignored. Fields read before an error keep their new values, and the rest
			// keep their old ones.
			RecordStore store = RecordStore.openRecordStore("Samurai", true);
			if(store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				soundOn = in.readBoolean();
				storyProgress = in.readInt();
				introSeen = in.readBoolean();
				storyStarted = in.readBoolean();
				// Fills the existing three-slot array in place.
				in.readFully(storyOpponents);
				stage = in.readByte();
				allUnlocked = in.readBoolean();
				for(int i = 0; i < storyScores.length; i++) {
					storyScores[i] = in.readInt();
					storyNames[i] = in.readUTF();
					survivalScores[i] = in.readInt();
					survivalNames[i] = in.readUTF();
				}
			}
			store.closeRecordStore();
		} catch(Throwable t) {}
	}

	/**
	 * Scores run from the highest down; a score that beats none of them is not entered.
	 */
	static final void addHighScore(int[] scores, String[] names, int score, String name) {
		// From {500,400,300,200,100}, 350 beats 100, shifts 200 and 300 down one slot, stops at
		// 400 and lands in slot 2, so 100 drops out. A score equal to an entry goes below it, and
		// one equal to the last entry is not entered.
		int i = scores.length - 1;
		if(score <= scores[i]) {
			return;
		}
		for(; i > 0 && scores[i - 1] < score; i--) {
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}
		scores[i] = score;
		names[i] = name;
	}

	/**
	 * The story's first part has four fighters of four duels each, the second part four of three.
	 */
	static final byte storyFighter() {
		// Progress 6 gives fighter 1, and progress 22 gives (6 / 3) % 4 = 2.
		if(storyProgress < 16) {
			return (byte)(storyProgress / 4);
		}
		return (byte)(((storyProgress - 16) / 3) % 4);
	}

	/**
	 * The duel of the chapter that storyProgress stands at: 0 to 3 in the first part, where 3 is
	 * the player's own shadow, 0 to 2 in the second.
	 */
	static final int chapterDuel() {
		if(storyProgress < 16) {
			// Progress 7 gives 3, the shadow duel, and 19 gives 0.
			return storyProgress % 4;
		}
		return (storyProgress - 16) % 3;
	}

	static final void prepareDuel(byte fighter) {
		playerFighter = fighter;
		if(duelMode) {
			// Survival can draw the player's own kind, which opponentNormal then shows as the
			// shadow.
			opponentFighter = (byte)(random() % 4);
			// Energy is reset only for a run's first duel; after that it comes from endRound.
			if(survivalWins == 0) {
				startEnergy = 100;
			}
			return;
		}
		startEnergy = 100;
		// A new chapter draws the three other fighters in a random order.
		if(storyOpponents[0] == -1) {
			// Fills the slots in order with the three kinds other than the player's.
			int next = 0;
			for(byte f = 0; f < 4; f++) {
				if(f != fighter) {
					storyOpponents[next++] = f;
				}
			}
			// Shuffles the slots: from the last down, each swaps with a random slot at or before
			// it.
			for(int i = 2; i > 0; i--) {
				int j = random() % (i + 1);
				byte swap = storyOpponents[i];
				storyOpponents[i] = storyOpponents[j];
				storyOpponents[j] = swap;
			}
		}
		int duel = chapterDuel();
		// Duel 3, which exists only in the first part, is against the player's own kind.
		opponentFighter = duel == 3 ? fighter : storyOpponents[duel];
	}

	/**
	 * In the story's second part the player has become one with the evil within.
	 */
	static final boolean playerNormal() {
		return duelMode || storyProgress < 16;
	}

	static final boolean opponentNormal() {
		// Drawing the player's own kind means the shadow sheet.
		return opponentFighter != playerFighter;
	}

	public final void startDuel() {
		// The menu is shut down before the duel is built. Index 0 of each array is the player and
		// 1 is the opponent, and the duel runs on its own thread.
		MenuCanvas.shutdown();
		DuelCanvas duel = DuelCanvas.getInstance(
				new String[] {names[playerFighter], names[opponentFighter]},
				new boolean[] {playerNormal(), opponentNormal()},
				new int[] {playerFighter, opponentFighter}, stage, startEnergy);
		Display.getDisplay(Samurai.instance).setCurrent(duel);
		new Thread(duel).start();
	}

	static final void endRound(Fighter winner, boolean won, boolean finished) {
		Fighter player = DuelCanvas.instance.fighters[0];
		// The player's round score goes into the current mode's total, win or lose.
		lastScore = player.score;
		if(duelMode) {
			survivalScore += lastScore;
		} else {
			storyScore += lastScore;
		}
		if(won) {
			if(duelMode) {
				survivalWins++;
				startEnergy = player.energy;
			} else {
				storyProgress++;
				// Landing on a chapter's first duel clears the draw so that prepareDuel draws
				// again.
				if(chapterDuel() == 0) {
					storyOpponents = new byte[] {-1, -1, -1};
				}
				// 28 ends the story: 16 duels in the first part plus 12 in the second.
				if(storyProgress >= 28) {
					allUnlocked = true;
					newHighScore = storyScore > storyScores[storyScores.length - 1];
				}
			}
			stage = (byte)(stage % 4 + 1);
		}
		playerWon = won;
		// The duel is released before saving and before the menu takes the display.
		DuelCanvas.release();
		save();
		MenuCanvas menu = MenuCanvas.getInstance();
		// An unfinished round returns to screen 0. A lost survival run that beats the table's
		// lowest score goes to 12, and anything else goes to 9.
		if(!finished) {
			menu.screenState = 0;
		} else if(duelMode && !won && survivalScore > survivalScores[survivalScores.length - 1]) {
			menu.screenState = 12;
		} else {
			menu.screenState = 9;
		}
		Display.getDisplay(Samurai.instance).setCurrent(menu);
		new Thread(menu).start();
	}

	private static final void write(Graphics g, Font font, int color, String s, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static final void drawText(Graphics g, String s, int x, int y) {
		write(g, smallFont, 0x00FFFFFF, s, x, y);
	}

	/**
	 * Soft-key labels sit in the bottom corners of the clip, which callers leave at full screen.
	 */
	static final void drawText(Graphics g, String left, String right) {
		// Labels sit on the clip's last smallFont line, 2 pixels in from each side; the right one
		// is aligned by its own width.
		int y = g.getClipY() + g.getClipHeight() - smallFont.getHeight();
		if(left != null) {
			write(g, smallFont, 0x00FFFFFF, left, g.getClipX() + 2, y);
		}
		if(right != null) {
			write(g, smallFont, 0x00FFFFFF, right,
					g.getClipX() + g.getClipWidth() - 2 - smallFont.stringWidth(right), y);
		}
	}

	static final void drawText(Graphics g, String s, int x, int y, int color, int shadow) {
		// The shadow is drawn first, 1 pixel down and right, so the text covers it.
		write(g, largeFont, shadow, s, x + 1, y + 1);
		write(g, largeFont, color, s, x, y);
	}

	static final void drawText(Graphics g, String s, int x, int y, int width) {
		// Wraps again on every call, unlike drawParagraph.
		String[] lines = wrap(s, width);
		for(int i = 0; i < lines.length; i++) {
			write(g, textFont, 0x00FFFFFF, lines[i], x, y + i * lineHeight);
		}
	}

	static final void drawLabel(Graphics g, int anchor, String s, int x, int y, int color) {
		g.setFont(smallFont);
		g.setColor(color);
		// anchor 0 stands for top-left.
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws the lines from first on and returns how many lines the whole text has.
	 */
	static final int drawParagraph(Graphics g, int gap, int first, String s, int x, int y, boolean rewrap) {
		// The wrap is cached: with rewrap false the last lines are drawn even for a different s,
		// so a changed text needs rewrap true. Lines before first are skipped, and the rest start
		// at y, lineHeight + gap apart.
		if(rewrap || lastLines == null) {
			lastLines = wrap(s, screenWidth - x);
		}
		for(int i = first; i < lastLines.length; i++) {
			write(g, textFont, 0x00FFFFFF, lastLines[i], x, y + (i - first) * (lineHeight + gap));
		}
		return lastLines.length;
	}

	static final void drawSmallText(Graphics g, String s, int x, int y, int color, int shadow) {
		write(g, smallFont, shadow, s, x + 1, y + 1);
		write(g, smallFont, color, s, x, y);
	}

	static final void drawSmallText(Graphics g, String s, int x, int y, int color) {
		write(g, textFont, color, s, x, y);
	}

	/**
	 * Splits s into lines of textFont no wider than width, where they hold more than a word. Each
	 * tab ends a line, so two tabs leave a blank one.
	 */
	static final String[] wrap(String s, int width) {
		Vector lines = new Vector();
		// The <= lets an empty text, or one ending in a tab, still produce its final empty line.
		// "a", tab, tab, "b" gives "a", "" and "b".
		for(int start = 0; start <= s.length();) {
			int end = s.indexOf('\t', start);
			if(end < 0) {
				end = s.length();
			}
			String line = "";
			int wordStart = start;
			while(wordStart <= end) {
				int wordEnd = s.indexOf(' ', wordStart);
				if(wordEnd < 0 || wordEnd > end) {
					wordEnd = end;
				}
				String word = s.substring(wordStart, wordEnd);
				wordStart = wordEnd + 1;
				// Runs of spaces make empty words, which are skipped.
				if(word.length() == 0) {
					continue;
				}
				// A word moves to a new line only when the line already has one, so a word wider
				// than width sits alone on a line wider than width.
				if(line.length() > 0 && textFont.stringWidth(line + " " + word) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
			}
			lines.addElement(line);
			// Skips the tab. After the last segment, end is s.length(), so start passes the end
			// and the loop stops.
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
