/*
 * Runs the game's menus on a full-screen canvas. A background thread in run shows three splash
 * images and starts the music. It then loops about once per framePeriod, stepping menu scrolling,
 * falling petals, the temple demo, story dialog scrolling and the pre-battle intro, and then
 * repaints. paint hands off on screenState to one draw method per screen, while the synchronized
 * keyPressed changes screenState and the fields those draw methods read; the frame step holds the
 * same lock. Draw methods build their menu through setMenuItems only while menuDirty is set, and
 * they create Fighter panels on demand, so handlers set menuDirty or null a panel to force a
 * rebuild.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas supplies the full-screen drawing surface and key callbacks, and Runnable lets the
 * caller drive run on its own thread.
 */
public class MenuCanvas extends FullCanvas implements Runnable {
	
	/**
	 * Built lazily by getInstance and set back to null by shutdown, so the next getInstance call
	 * creates a fresh canvas.
	 */
	static MenuCanvas instance = null;
	/**
	 * Static, so the splash sequence plays once per run of the application. It is cleared after
	 * the slide-up or by hideNotify, and set again by the quit confirmation so paint can show a
	 * logo while exiting.
	 */
	static boolean showingSplash = true;
	
	/**
	 * Clears exiting on every call, so paint and the frame loop treat the returned canvas as
	 * active.
	 */
	public static final MenuCanvas getInstance() {
		if(instance == null) {
			instance = new MenuCanvas();
		} 
		instance.exiting = false;
		return instance;
	}
	
	// Screen state ids
	final byte stateFighterSelect = 1;
	/**
	 * States 0 (main menu), 9 (results), 10 (story dialog), 12 (name entry), 15 and 16 (story and
	 * survival score tables) have no named constant and are used as literals in drawScreen, run,
	 * resetToMenu and keyPressed.
	 */
	final byte stateTemple = 2;
	final byte stateModeMenu = 4;
	final byte stateOptions = 5;
	final byte stateAbout = 6;
	final byte stateCredits = 7;
	final byte stateBattle = 8;
	final byte stateEraseConfirm = 11;
	final byte stateQuitConfirm = 13;
	final byte stateInstructions = 17;
	/**
	 * Set by hideNotify and cleared by key -6 in keyPressed. While it is set, the frame loop does
	 * no updates and paint draws the pause screen instead of drawScreen.
	 */
	boolean paused = false;
	/**
	 * Loaded during the first splash stage and kept in a static so the options screen can restart
	 * it after sound is toggled back on.
	 */
	static Sound musicSound = null;
	/**
	 * Loop condition of run; cleared by shutdown and by the quit confirmation.
	 */
	public boolean running = true;
	
	/**
	 * The last entry '<' is the delete symbol for name entry; nameCharIndex wraps within 0 to 26.
	 */
	char[] nameChars = 
		new char[] {'A','B','C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
		'W', 'X', 'Y', 'Z', '<'};
	/**
	 * Index 13 is 'N', so the name cursor starts mid-alphabet.
	 */
	byte nameCharIndex = 13;
	/**
	 * Count of letters already placed, 0 to 2; placing the third letter commits the name and
	 * resets this to 0.
	 */
	byte nameLength = 0;
	/**
	 * Always three characters, with '-' marking an empty slot; keyPressed rebuilds it from
	 * chars[0], chars[1] and chars[2].
	 */
	String enteredName = "---";
	/**
	 * Petal images are vertical strips of frames; drawPetals picks a frame by shifting the y
	 * offset by frame height times frame number, for example frame 2 of a small petal at y offset
	 * 22.
	 */
	byte petalCount = 7;
	byte petalWidth = 12;
	byte petalHeight = 11;
	byte bigPetalWidth = 15;
	byte bigPetalHeight = 22;
	/**
	 * Frame length in ms, giving about ten frames per second.
	 */
	private long framePeriod = 100L;
	/**
	 * Absolute time the next frame is due; run advances it by framePeriod after each sleep.
	 */
	private long nextFrameTime = 0L;
	int screenState = 0;
	/**
	 * Shared by the splash, title, icon strip and temple stage. Screens set it to null on entry so
	 * their draw method loads their own image on the next paint, and setMenuItems and
	 * drawMenuItems read its height to place the list.
	 */
	Image currentImage = null;
	Image weePetals = null;
	Image bigPetals = null;
	/**
	 * In the battle intro this is the player's panel at the top left and secondaryPanel the
	 * opponent's at the bottom right; other screens use only this one.
	 */
	Fighter primaryPanel  = null;
	Fighter secondaryPanel = null;
	/**
	 * Fighter index of the last panel built by updatePanel or updateTemplePanel; updateTemplePanel
	 * rebuilds when it differs from menuIndex.
	 */
	byte panelIndex = -1;
	/**
	 * The temple demo stores the panel's effect here at lesson 9 and puts it back at lesson 10
	 * before the special move.
	 */
	Effect savedEffect = null;
	/**
	 * The petal arrays run in parallel, each of length petalCount, and are allocated together by
	 * drawPetals and nulled together by releasePetals.
	 */
	int[] petalY = null;
	int[] petalFallSpeed = null;
	int[] petalX = null;
	Image[] petalImages = null;
	int[] petalFrame = null;
	int[] petalSway = null;
	boolean[] petalIsBig = null;
	/**
	 * Starts at 1, so a freshly built menu highlights its second item; the temple also reads it as
	 * the fighter index.
	 */
	byte menuIndex = 1;
	byte fighterIndex = 0;
	/**
	 * 0 paints the splash on white and any other value on black; -1 marks the slide-up phase.
	 */
	byte splashStage = -1;
	String dialogText = null;
	/**
	 * Index into primaryPanel.lessons for the temple; when it passes the end, the frame loop moves
	 * to the next fighter.
	 */
	byte lineIndex = 0;
	/**
	 * Number of characters of dialogText shown by drawTemple; advanceText raises it by one at a
	 * time.
	 */
	int visibleChars = 0;
	/**
	 * Minimum gap in ms between two revealed characters in advanceText.
	 */
	int charDelay;
	long lastCharTime = 0L;
	boolean exiting = false;
	/**
	 * Draw methods call setMenuItems only while this is set and then clear it, so key handlers set
	 * it whenever the list or its labels must change.
	 */
	boolean menuDirty = true;
	String[] menuItems = null;
	/**
	 * Screen y of each menu item, shifted every frame while scrolling and wrapped around the list.
	 */
	int[] menuItemY = null;
	/**
	 * Set to 16 in the constructor. Each move scrolls itemSpacing/2 = 8 pixels per frame, so a
	 * move takes two frames.
	 */
	int itemSpacing = 0;
	/**
	 * Vertical offset of the story text, starting at -3 and lowered by 6 per frame in scrollText.
	 */
	int textOffsetY;
	/**
	 * While true, keyPressed ignores all keys and drawMenuItems draws the selected item in the dim
	 * colour.
	 */
	boolean scrolling;
	boolean iconsLoaded = false;
	byte scrollDelta;
	/**
	 * Running total of scrollDelta; reaching plus or minus itemSpacing ends the scroll.
	 */
	byte scrollOffset;
	/**
	 * longDelay paces the temple lessons and shortDelay paces the battle intro steps, both
	 * measured from lastActionTime.
	 */
	long longDelay = 5000L;
	long shortDelay = 1500L;
	long lastActionTime = 0L;
	/**
	 * Key sent to a newly built temple panel.
	 */
	int defaultKey = KEY_NUM6;
	/**
	 * Top y of the splash image; run lowers it toward 0 during the slide-up.
	 */
	int imageY = 0;
	/**
	 * Line count returned by the last Game.drawParagraph call in drawDialog, used by scrollText to
	 * find where the text ends.
	 */
	int textLineCount = 0;
	/**
	 * Passed to Game.drawParagraph on the first paint of the about, credits and instructions
	 * screens and cleared afterwards; key handlers set it again on entry.
	 */
	boolean firstDraw = true;
	/**
	 * Battle intro step from 0 to 8; drawBattle draws more layers as it rises and step 8 starts
	 * the duel.
	 */
	byte stateStep = 0;
	/**
	 * x of the "V" drawn in the battle intro; it starts at -20, off the left edge, and slides to
	 * the centre.
	 */
	int slideX = -20;
	boolean flashing = false;
	/**
	 * drawBattle toggles this between white and black on each paint while flashing. The start
	 * value is not 0x00FFFFFF, so the first toggle gives white.
	 */
	int flashColor = 268435455;
	/**
	 * Scroll position handed to Game.drawParagraph on the text screens, kept between 0 and
	 * maxScroll by keyPressed.
	 */
	int scrollPos = 0;
	int maxScroll = 0;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private MenuCanvas() {
		itemSpacing = 16;
	}
	
	/**
	 * Meant to run on its own thread. The splash plays only while showingSplash is set, then the
	 * loop runs until running is false or exiting is set. Each frame sleeps to the next frame
	 * time, steps the state of the current screen under the canvas lock, and repaints.
	 */
	public final void run() {
		try {
			if(showingSplash) {
				// Each splash stage loads an image, centres it vertically, repaints and holds it
				// for 2 s.
				splashStage = 0;
				// Publisher logo splash
				currentImage = loadImage("dbi_colour.png");
				imageY = getHeight()/2 - currentImage.getHeight()/2;
				repaint();
				// The music is loaded while the first logo is on screen and played after the
				// splash.
				musicSound = Game.loadSound(Game.readSound(4));
				Thread.sleep(2000L);
				splashStage = 1;
				// Licensor logo splash
				currentImage = loadImage("snk_logo.png");
				imageY = getHeight()/2 - currentImage.getHeight()/2;
				repaint();
				Thread.sleep(2000L);
				splashStage = 2;
				// Title splash
				currentImage = loadImage("Splash.png");
				imageY = getHeight()/2 - currentImage.getHeight()/2;
				repaint();
				Thread.sleep(2000L);
				splashStage = -1;
				// Slide title splash up to the top
				while(imageY > 0) {
					imageY -= 1;
					repaint();
					Thread.sleep(50L);
				}
				showingSplash = false;
			}
			
			// Runs on every call of run, so the music also starts when the splash is skipped.
			if(musicSound != null) {
				Game.playSound(musicSound);
			}
			
			while(running) {
				// A throw ends only its own frame, so the loop goes on.
				try {
				if(!paused && isShown()) {
					// Once exiting is set, as shutdown does, run returns and the thread ends.
					if(!exiting) {
						long now = System.currentTimeMillis();
						// If the frame is already late, the next one is set 1 ms ahead so the
						// sleep stays positive. For example, with now 1000 and nextFrameTime 950
						// it sleeps 1 ms and the next frame is due at 1101.
						if(now > nextFrameTime) {
							nextFrameTime = now + 1L;
						}
						try {
							if(Thread.currentThread() != null)
								Thread.sleep(nextFrameTime - now);
						} catch(Throwable t){}
						nextFrameTime += framePeriod;
						
						// Scroll menu items, wrapping those that leave the visible area
						if(scrolling) {
							// Scrolling up: the loop runs from the first item. Item 0 wraps before
							// the last item has moved this frame, so half a spacing above it plus
							// a spacing gives exactly one spacing once the last item moves up 8.
							if(scrollDelta <= 0) {
								for(int item = 0; item < menuItemY.length; item++) {
									int y = menuItemY[item] + scrollDelta;
									int top = getHeight()/2;
									if(currentImage != null) {
										if(screenState != stateFighterSelect) {
											top = currentImage.getHeight() + 3;
										}
									}
									if(y >= top  || scrollDelta > 0) {
										menuItemY[item] = y;
									} else {
										if(item == 0) {
											y = menuItemY[menuItemY.length - 1]
										    	- itemSpacing/2 + itemSpacing;
										} else {
											// Earlier items have already moved this frame, so the
											// wrapped item sits one spacing after its moved
											// predecessor.
											y = menuItemY[item - 1] + itemSpacing;
										}
										menuItemY[item] = y;
									}
								}
							} else {
								// Scrolling down runs from the last item, so each wrapped item is
								// placed relative to a neighbour that has already moved. The last
								// item instead uses item 0's old y, and 8 less 16 places it one
								// spacing above item 0 after item 0 moves down 8.
								for(int item = menuItemY.length - 1; item >= 0; item--) {
									int y = menuItemY[item] + scrollDelta;
									if(y <= getHeight() || scrollDelta < 0) {
										menuItemY[item] = y;
									} else {
										if(item == menuItemY.length - 1) {
											y = menuItemY[0] + itemSpacing/2 - itemSpacing;
										} else {
											y = menuItemY[item + 1] - itemSpacing;
										}
										menuItemY[item] = y;
									}
								}
							}
						}
						
						// With a step of 8 and a spacing of 16, the second frame reaches 16 and
						// ends the scroll. When no scroll is running, scrollDelta is 0 and the
						// offset stays 0.
						scrollOffset += scrollDelta;
						if(scrollOffset >= itemSpacing || scrollOffset <= -itemSpacing) {
							scrollOffset = 0;
							scrollDelta = 0;
							scrolling = false;
						}
						
						// Keys may drop the panels; keyPressed holds this lock too.
						synchronized(this) {
						if(screenState == stateFighterSelect && primaryPanel != null) {
							primaryPanel.tick();
						}
						// When the current Game.storyProgress has no dialog text, the dialog is skipped and the
						// battle starts at once.
						if(screenState == 10) {
							if(getDialogText() == null) {
								screenState = stateBattle;
								stateStep = 0;
								lastActionTime = System.currentTimeMillis();
								byte fighter = Game.storyFighter();
								// Cleared so drawBattle builds a panel for the story fighter on
								// its next paint.
								primaryPanel = null;
								Game.prepareDuel(fighter);
							} else {
								scrollText();
							}
						} else if(screenState == stateBattle) {
							// The intro moves one step per shortDelay. Steps 0 and 2 wait until
							// drawBattle has built the panel they show.
							if(System.currentTimeMillis() - lastActionTime > shortDelay) {
								if(((stateStep == 0 && primaryPanel == null) || (stateStep == 2 && secondaryPanel == null))) {
									Thread.yield();
								} else if(stateStep == 1) {
									// Slides the "V" 4 pixels per 50 ms while this thread holds
									// the lock, so keyPressed waits until the slide ends.
									while(slideX < getWidth()/2 - 4) {
										slideX += 4;
										repaint();
										Thread.sleep(50L);
									}
									stateStep++;
									lastActionTime = System.currentTimeMillis();
								} else {
									stateStep++;
									lastActionTime = System.currentTimeMillis();
								}
							}
							if(primaryPanel != null) {
								primaryPanel.tick();
							}
							if(secondaryPanel != null) {
								secondaryPanel.tick();
							}
							// At step 8 control passes to Game.getInstance().startDuel(). Any throw is ignored so the
							// loop keeps running.
							if(stateStep == 8) {
								try {
									Game.getInstance().startDuel();
								} catch(Throwable t) {}
							}
						} else if(screenState == stateTemple && primaryPanel != null) {
							try {
								// Once the panel's lines run out, the temple moves to the next
								// entry of Game.names, wrapping to 0 after the last. It builds a fresh
								// panel placed like the first.
								if(lineIndex >= primaryPanel.lessons.length) {
									lineIndex = 0;
									dialogText = null;
									int nextKind = primaryPanel.kind;
									nextKind++;
									if(nextKind == Game.names.length) 
										nextKind = 0;
									primaryPanel.dispose();
									primaryPanel = null;
									savedEffect = null;
									primaryPanel = Fighter.create(Game.names[nextKind], true, nextKind, nextKind);
									primaryPanel.setX(50);
									primaryPanel.setY(Fighter.ground - primaryPanel.height);
								}
							} catch(Throwable t) {}
							// Runs before the lesson actions, so lineIndex is current for the
							// switch below.
							advanceText();
							// Every longDelay, and only while the panel is idle or crouching, the
							// demo performs the move for the current lesson by sending keys or a
							// special move.
							if(System.currentTimeMillis() - lastActionTime > longDelay && (primaryPanel.action == Fighter.IDLE || primaryPanel.action == Fighter.CROUCH)) {
								switch(lineIndex) {
								case 0: primaryPanel.handleKey(KEY_NUM6); break;
								case 1: primaryPanel.handleKey(KEY_NUM4); break;
								// Lessons 2 to 5 first move the panel back to the left edge so
								// each move starts from the same place.
								case 2: primaryPanel.setX(0);
										primaryPanel.setY(Fighter.ground - primaryPanel.height);
										primaryPanel.handleKey(KEY_NUM2);
										break;
								case 3: primaryPanel.setX(0);
										primaryPanel.setY(Fighter.ground - primaryPanel.height);
										primaryPanel.handleKey(KEY_NUM3);
										break;
								case 4: primaryPanel.setX(0);
										primaryPanel.handleKey(KEY_NUM1);
										break;
								case 5: primaryPanel.setX(0);
										primaryPanel.handleKey(KEY_NUM8);
										break;
								case 10: if(primaryPanel.effect == null) 
										 	primaryPanel.effect = savedEffect; 
										 primaryPanel.special(1);
										 break;
								case 11: if(primaryPanel.getX() > Game.screenWidth/2 && primaryPanel.getSide() == 0) {
											primaryPanel.setSide(DirectGraphics.FLIP_HORIZONTAL);
										 }
										 primaryPanel.special(2);
										 break;
								default: break;
								}
								// Restarting the timer makes the next demo move wait a further
								// longDelay.
								lastActionTime = System.currentTimeMillis();
								// The first switch has no case for lessons 6 to 9 and leaves the
								// action unchanged, so this second switch runs for them.
								if(primaryPanel.action == Fighter.IDLE || primaryPanel.action == Fighter.CROUCH) {
									switch(lineIndex) {
									case 6: primaryPanel.handleKey(KEY_NUM5); break;
									// The tick between the two keys lets the panel take the first
									// key before the second arrives.
									case 7: primaryPanel.handleKey(KEY_NUM8);
											primaryPanel.tick();
											primaryPanel.handleKey(KEY_NUM9);
											break;
									case 8: primaryPanel.handleKey(-1);
											primaryPanel.tick();
											primaryPanel.handleKey(KEY_NUM9);
											break;
									// Only the first stashed effect is kept, so a second pass cannot
									// overwrite it with the null set below.
									case 9: if(savedEffect == null) {
												savedEffect = primaryPanel.effect;
											}
											primaryPanel.effect = null;
											primaryPanel.handleKey(KEY_NUM5);
											break;
									default: break;
									}
								}
							}
							// The panel advances every frame, not only when a demo move is sent.
							primaryPanel.tick();
						} else if(screenState == 9) {
							if(primaryPanel != null) {
								primaryPanel.tick();
							}
						} else if(weePetals != null) {
							updatePetals();
						}
						}
						// serviceRepaints makes the paint finish before the next frame's sleep.
						repaint();
						serviceRepaints();
					} else {
						return;
					}
				}
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		} catch(Throwable t) {}
	}	
	
	/**
	 * Scrolls the text up 6 pixels per frame while textLineCount*(Game.lineHeight+4) + textOffsetY + getHeight()
	 * + header height stays above getHeight() minus header height. After that it presses select
	 * (53) itself to leave the dialog.
	 */
	public final void scrollText() {
		if(dialogText != null) {
			if(currentImage == null) {
				// The header's height sets the start and the limit, so the image is loaded if a
				// key handler had cleared it.
				currentImage = loadImage("Splash.png");
			}
			int start = getHeight() + currentImage.getHeight();
			int textBottom = textLineCount*(Game.lineHeight+4) + textOffsetY + start;
			int limit = getHeight() - currentImage.getHeight();
			if(textBottom > limit) {
				textOffsetY -= 6;
				lastCharTime = System.currentTimeMillis();
			} else {
				// Runs inside the frame loop's synchronized block; Java monitors are reentrant, so
				// the synchronized keyPressed enters without blocking and handles this press as
				// select.
				keyPressed(KEY_NUM5);
			}
		}
	}
	
	/**
	 * Typewriter text reveals at most one character per charDelay ms. When a line is fully shown
	 * it moves to the next one after longDelay, but only while panel.action is 0 or 3.
	 */
	public final void advanceText() {
		try {
			// The temple panel may not exist yet, because drawTemple builds it on its first paint.
			if(primaryPanel == null) return;
			if(dialogText == null) {
				dialogText = primaryPanel.lessons[lineIndex];
			} else if(visibleChars == primaryPanel.lessons[lineIndex].length()) {
				if(System.currentTimeMillis() - lastActionTime > longDelay && (primaryPanel.action == Fighter.IDLE || primaryPanel.action == Fighter.CROUCH)) {
					visibleChars = 0;
					lineIndex++;
				}
				dialogText = primaryPanel.lessons[lineIndex];
			} else {
				if(System.currentTimeMillis() - lastCharTime > charDelay) {
					visibleChars++;
					lastCharTime = System.currentTimeMillis();
				}
			}
		} catch(Throwable t) {}
	}
	
	/**
	 * Draws the splash while showingSplash is set, nothing once exiting is set, the pause screen
	 * while paused, and otherwise the current screen. Any throw is ignored, so a failed paint
	 * leaves that frame part-drawn.
	 */
	public final void paint(Graphics g) {
		try {
			if(showingSplash) {
				// The first splash stage is drawn on white and the others on black.
				if(splashStage == 0) {
					g.setColor(0x00FFFFFF);
				} else { 
					g.setColor(0x00000000);
				}
				g.fillRect(0, 0, getWidth(), getHeight());
				if(currentImage != null) {
					g.drawImage(currentImage, getWidth()/2-currentImage.getWidth()/2, imageY, Graphics.TOP|Graphics.LEFT);
				}
				return;
			} else if(exiting) {
				return;
			}
			if(!paused) {
				drawScreen(g);
			} else {		
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				if(currentImage != null) {					
					g.drawImage(currentImage, getWidth()/2-currentImage.getWidth()/2, imageY, Graphics.TOP|Graphics.LEFT);
				}
				Game.drawText(g, "PAUSE", getWidth()/2-Game.smallFont.stringWidth("PAUSE")/2, getHeight()/2 - Game.smallFont.getHeight()/2);
				Game.drawText(g, "CONTINUE", null);
			}
		} catch(Throwable throwable) { }
	}
	
	/**
	 * Clears the screen to black; each screen's draw method then paints over it.
	 */
	public final void drawScreen(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch(screenState) {
		case 0: drawMainMenuScreen(g); break;
		case stateFighterSelect: drawFighterSelect(g); break;
		case stateTemple: drawTemple(g); break;
		case 15: drawHighScores(g, Game.storyScores, Game.storyNames, "STORY MODE"); break;
		case 16: drawHighScores(g, Game.survivalScores, Game.survivalNames, "SURVIVAL MODE"); break;
		case stateModeMenu: drawModeMenu(g); break;
		case stateOptions: drawOptions(g); break;
		case stateAbout: drawAbout(g); break;
		case stateCredits: drawCredits(g); break;
		case stateBattle: drawBattle(g); break;
		case 9: drawResults(g); break;
		case 10: drawDialog(g); break;
		case stateEraseConfirm: drawEraseConfirm(g); break;
		case 12: drawNameEntry(g); break;
		case stateQuitConfirm: drawQuitConfirm(g); break;
		case stateInstructions: drawInstructions(g); break;
		default: break;
		}
	}
	
	/**
	 * Shows the selected letter in the middle, flanked by its neighbours, and the name entered so
	 * far below.
	 */
	private final void drawNameEntry(Graphics g) {
		drawPetals(g);
		if(currentImage == null) {
			currentImage = loadImage("Splash.png");
		}
		g.drawImage(currentImage, getWidth()/2 - currentImage.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT);
		Game.drawText(g, "Enter Name", getWidth()/2 - Game.smallFont.stringWidth("Enter Name")/2, currentImage.getHeight()+5);
		char[] selectedChars = new char[3];
		// At either end of nameChars the neighbours wrap: index 0 shows '<' before 'A', and the
		// last index, '<', shows 'Z' and 'A' around it.
		if(nameCharIndex == 0) {
			selectedChars[0] = '<';
			selectedChars[1] = 'A';
			selectedChars[2] = 'B';
		} else if (nameCharIndex == nameChars.length - 1) {
			selectedChars[0] = 'Z';
			selectedChars[1] = '<';
			selectedChars[2] = 'A';
		} else {
			selectedChars[0] = nameChars[nameCharIndex - 1];
			selectedChars[1] = nameChars[nameCharIndex];
			selectedChars[2] = nameChars[nameCharIndex + 1];
		}
		
		// The neighbour letters sit 10 pixels left and right of centre and 5 pixels lower than the
		// selected letter.
		Game.drawParagraph(g, 2, 0, ""  + selectedChars[0], getWidth()/2 - Game.textFont.stringWidth("" + selectedChars[0])/2-10, currentImage.getHeight()+25,true);
		Game.drawText(g, "" + selectedChars[1], getWidth()/2 - Game.smallFont.stringWidth("" + selectedChars[1])/2, currentImage.getHeight()+20);
		Game.drawParagraph(g, 2, 0, ""  + selectedChars[2], getWidth()/2 - Game.textFont.stringWidth("" + selectedChars[2])/2+10, currentImage.getHeight()+25,true);
		Game.drawParagraph(g, 2, 0, enteredName, getWidth()/2 - Game.smallFont.stringWidth(enteredName)/2, currentImage.getHeight()+45,true);

	}
	
	private final void drawDialog(Graphics g) {
		try {
			// The opening and closing story text (progress 0, or above 27) are drawn under the
			// title image, which is loaded here when absent.
			if(Game.storyProgress == 0 || Game.storyProgress > 27) {
				if(currentImage == null) {
					currentImage = loadImage("Splash.png"); 
					imageY = 0;
				}
			}
			
			// Without Game.introSeen the intro sits under the title image. With it, the fighter's panel heads
			// the screen and is rebuilt whenever it belongs to another fighter than Game.storyFighter(). Either
			// way the clip keeps the text below the header.
			if(!Game.introSeen) {
				try {
					g.drawImage(currentImage, getWidth()/2 - currentImage.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, currentImage.getHeight(), getWidth(), getHeight()-currentImage.getHeight());
				} catch(Throwable throwable) { }
			} else { 
				if(primaryPanel != null) {
					// A panel left from another fighter is dropped so updatePanel builds the right
					// one.
					if(primaryPanel.kind != Game.storyFighter()) {
						primaryPanel = null;
					}
				}
				primaryPanel = updatePanel(primaryPanel, Game.playerNormal(), g, 0, 0, Game.storyFighter());
				if(primaryPanel != null) {
					Game.drawText(g, primaryPanel.name.toUpperCase(), primaryPanel.width, 8);
					// Forces the idle pose on each paint, so the portrait never shows an attack.
					primaryPanel.setAction(Fighter.IDLE);
					primaryPanel.animate();
					g.setClip(0, primaryPanel.height + 5, getWidth(), getHeight() - (primaryPanel.height + 5));
				}
			}
			
			// The text is fetched once per dialog; keyPressed nulls dialogText to make the next
			// paint fetch the entry for the new progress.
			if(dialogText == null) {
				dialogText = getDialogText();
			}
			// Text starts at the bottom edge and rises as textOffsetY falls. The returned
			// textLineCount feeds scrollText.
			textLineCount = Game.drawParagraph(g, 5, 0, dialogText, 2, getHeight()+textOffsetY, true);
			
		} catch(Throwable throwable) {}
	}
	
	/**
	 * Only the listed Game.storyProgress values have text. Any other value returns null, and callers then skip
	 * straight to battle.
	 */
	private final String getDialogText() {
		String text = null;
		switch(Game.storyProgress) {
		// Progress 0 has two texts: the opening narration before introSeen is set, and the first
		// fighter's speech after it.
		case 0: if(!Game.introSeen)
					text="A new evil is sweeping across the land. From east to west a dark shadow moves silently \t to torment the souls of the Samurai. Again they must rise up to challenge this evil and face their ultimate battle. The battle against the evil within. \t \tFor a Samurai fears not death.\tStruggles to triumph over evil.\tAnd lives for one purpose...\t\tTo destroy all enemies. ";
				else if (Game.introSeen)
					text="I feel the darkness approaching. Time is short, I must prepare myself in battle against those who deem themselves worthy to fight beside me. Bring on the challengers!";
				break;
		case 3: text="Finally I have earned the right to face the evil that grows within my heart. The toughest battle of my life awaits. I must face the powers that come from the deep. Now I am ready!"; break;
		case 4: text="The shadow of death is close at hand but I sense the mountain gods watch over me. My beauty and my skills shall bring me victory. Success is already mine!\t\tNAKORURU HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
		case 7: text="I am victorious! Yet, even now, I sense such great evil residing hidden beneath my beauty! Now is the time to search within. Victory is assured!"; break;
		case 8: text="The spread of evil continues across this land, but the just are gaining ground. I frighten you? Looks can be deceiving my friend. I fight for justice and I will triumph!\t\tGEN-AN HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
		case 11: text="What pain is this I feel rising up inside my very soul? I am shrouded in death. Magic, come take my side and fight this inner bitterness. To battle!"; break;
		case 12: text="The tide is turning! The united strength of the Samurai finds evil unable to resist our power! I must now polish my blade and enter battle. En guard!\t\tCHARLOTTE HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
		case 15: text="Anger and hatred fills my being yet I must continue. My darkened soul shall find peace through the speed and strength of my sword!"; break;
		case 16: text="I have defeated the evil within by becoming one with it. Now I shall turn the full force of my power against the remaining darkness in this land... and I shall overcome!"; break;
		case 19: text="Evil is no match for good! The mountain gods are strong. They will strengthen me as I wipe the shadow of death from this land. Let's go!"; break;
		case 22: text="The afterlife is no place for me! I will rise up against my dark soul and defeat it. Let us see who is greater, good or evil..."; break;
		case 25: text="The evil has been cleansed from my soul, now I will face those warriors that still remain in the shadows. Victory is at hand! This hour is ours!"; break;
		// 28 is the final entry; keyPressed treats storyProgress of 28 or more on the dialog
		// screen as the end of the story.
		case 28: text="The power of good has overcome! Exhausted from the demands of battle the Samurai return to their homes. Yet, even as they rest in the glow of victory, new enemies are rising up from the deep. An unspeakable plot of willful destruction is created and once more the shadow of darkness arises from the east.\tThe Samurai will not rest long in their victory..."; break;
		}
		return text;
	}
	
	protected final void showNotify() { 
	}
	
	/**
	 * Clears showingSplash so, on return, paint shows the pause screen instead of a splash and
	 * keyPressed stops ignoring keys.
	 */
	protected final void hideNotify()  {
		showingSplash = false;
		paused = true;
	} 
	
	/**
	 * The list repeats YES and NO three times. keyPressed acts on the text of the item at
	 * menuIndex, so any copy works, and menuIndex 1 highlights NO first.
	 */
	private final void drawEraseConfirm(Graphics g) {
		Game.drawParagraph(g, 2, 0, "Are you sure you want to erase the last story?", 2, 10,true);
		if(menuDirty) {
			setMenuItems(new String[] {"YES","NO","YES","NO","YES","NO"},false);
			menuDirty = false;
		}
		drawMenuItems(g);
	}
	
	/**
	 * Same layout and key handling as the erase confirmation; YES goes through resetToMenu, which
	 * handles the quit state.
	 */
	private final void drawQuitConfirm(Graphics g) {
		Game.drawParagraph(g, 2, 0, "Are you sure you want to quit?", 2, 10,true);
		if(menuDirty) {
			setMenuItems(new String[] {"YES","NO","YES","NO","YES","NO"},false);
			menuDirty = false;
		}
		drawMenuItems(g);
	}
	
	/**
	 * Fills the top half with the sky colour and the area below the stage image with the ground
	 * colour, then draws the stage image from mid-screen down. With a 208-pixel screen and an
	 * 80-pixel image, the ground fill starts at y 144.
	 */
	public final void drawTemple(Graphics g) {
		if(currentImage == null) {
			currentImage = DuelCanvas.loadStageImage(0);
		}
		g.setColor(Game.topColors[0]);
		g.fillRect(0, 0, getWidth(), getHeight()/2);
		g.setColor(Game.bottomColors[0]);
		g.fillRect(0, getHeight()/2+currentImage.getHeight()/2, getWidth(), getHeight() - (getHeight()/2+currentImage.getHeight()/2));
		g.drawImage(currentImage, getWidth()/2-currentImage.getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.LEFT);
		
		// Returned and stored, so a panel rebuilt for a new menuIndex replaces the old one.
		primaryPanel = updateTemplePanel(g, primaryPanel);
		
		if(dialogText != null) {
			// Shows only the first visibleChars characters, which gives the typewriter effect
			// driven by advanceText.
			Game.drawParagraph(g, 2, 0, dialogText.substring(0, visibleChars), 4, 5, true);
		}
		if(primaryPanel != null) {
			g.setColor(Game.fighterColors[primaryPanel.kind]);
			Game.drawSmallText(g, primaryPanel.name.toUpperCase(), getWidth()/2-Game.textFont.stringWidth(primaryPanel.name)/2, getHeight() - Game.lineHeight, Game.fighterColors[primaryPanel.kind]);
		}
	}
	
	/**
	 * Draws the pre-battle intro in layers: later steps fall through to the cases of earlier
	 * steps, so opponent, "V" and player all appear once their step is reached.
	 */
	public final void drawBattle(Graphics g) {
		if(!flashing) {
			g.setColor(0x00000000);
		} else {
			// While flashing, the background alternates white and black on each paint.
			flashColor = (flashColor == 0x00FFFFFF) ? 0x00000000 : 0x00FFFFFF;
			g.setColor(flashColor);
		}
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// The menu image is dropped on the first battle paint and a collection is requested before
		// the fighters load.
		if(currentImage != null) {
			currentImage = null;
			System.gc();
		}
		
		int quoteIndex = 0;
		// quoteIndex selects which entry of secondaryPanel.quotes is shown after step 5: 1 when Game.playerFighter equals Game.opponentFighter,
		// otherwise 0.
		if(Game.playerFighter == Game.opponentFighter) 
			quoteIndex = 1;
		// Each step also draws everything of the earlier steps
		switch(stateStep) {
		case 7:
			case 8:
				// Steps 7 and 8 turn on the flashing background and fall through to draw
				// everything else.
				flashing = true;
			case 6:
			case 5:
			case 4:
			case 3:
			case 2:
				// The opponent is placed 45 pixels from the right and bottom edges and is flipped
				// to face the player.
				secondaryPanel = updatePanel(secondaryPanel, Game.opponentNormal(), g, getWidth()-45, getHeight()-45, Game.opponentFighter);
				if(secondaryPanel == null) 
					return;
				secondaryPanel.setSide(DirectGraphics.FLIP_HORIZONTAL);
				if(stateStep > 5) 
						Game.drawText(g, secondaryPanel.quotes[quoteIndex], 2, getHeight()-secondaryPanel.height - 17, getWidth() - secondaryPanel.width + 5);		
				else 
						Game.drawText(g, secondaryPanel.name.toUpperCase(), 2, getHeight()-secondaryPanel.height/2);
			// The "V" shows on steps 1 to 3 and is hidden once quotes appear.
			case 1:
				if(stateStep < 4)
					Game.drawText(g, "V", slideX, getHeight()/2 - Game.largeFont.getHeight()/2 - 5, 0x00FF9F37, 0);
			case 0:
				primaryPanel = updatePanel(primaryPanel, Game.playerNormal(), g, 0, 0, Game.playerFighter);
				if(primaryPanel == null) 
					return;
				// The player's quote replaces the name from step 5, while the opponent's quote
				// replaces its name from step 6.
				if(stateStep > 4) 
					Game.drawText(g, primaryPanel.quotes[0], primaryPanel.width, 8, getWidth() - primaryPanel.width);	
				else 
					Game.drawText(g, primaryPanel.name.toUpperCase(), primaryPanel.width, 8);
			default: break;
		}
	}
	
	/**
	 * The icon strip is loaded once per visit; resetToMenu and choosing a fighter clear
	 * iconsLoaded so the next visit reloads it.
	 */
	public final void drawFighterSelect(Graphics g) {
		if(!iconsLoaded) {
			 currentImage = loadImage("Icons.png");
			 iconsLoaded = true;
		}
		if(menuDirty) {
			setMenuItems(new String[] {"BACK", "CHOOSE FIGHTER","BACK","CHOOSE FIGHTER"},false);
			menuDirty = false;
		}
		drawMenuItems(g);
		
		// Frame width of the icon strip; the strip holds Game.iconFrames frames of equal width.
		int frameWidth = currentImage.getWidth()/Game.iconFrames;
		
		// Icon x starts at 8 and steps by 2 * frameWidth - 4. drawSelectionBox recomputes the same positions,
		// so both must change together.
		int x = 8;
		// Fighter 0's icon is always drawn unlocked.
		drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 0, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 16, 0);
		
		// Locked fighters use icon frame 4
		x += (frameWidth*2) - 4;
		// Slot 1 shows icon frame 3, slot 2 frame 1 and slot 3 frame 2, so the frame order differs
		// from the fighter order. The unlock tests are storyProgress above 3, 7 and 11, matching
		// keyPressed.
		if(Game.storyProgress > 3 || Game.allUnlocked)
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 3, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 26, 0);
		else 
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 4, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 26, 0); 
		
		x += (frameWidth*2) - 4;	
		if(Game.storyProgress > 7 || Game.allUnlocked)
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 1, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 26, 0);
		else 
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 4, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 26, 0); 
		
		x += (frameWidth*2) - 4;
		if(Game.storyProgress > 11 || Game.allUnlocked)
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 2, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 16, 0);
		else 
			drawSpriteFrame(g, currentImage, frameWidth, currentImage.getHeight(), frameWidth * 4, 0, x, getHeight()/2 - currentImage.getHeight()/2 - 16, 0); 
		
		// Selected fighter name
		Game.drawLabel(g, 0, Game.names[fighterIndex].toUpperCase(), getWidth()/2 - Game.smallFont.stringWidth(Game.names[fighterIndex])/2, 0, Game.fighterColors[fighterIndex]);
		
        drawSelectionBox(g, getWidth()/2 - frameWidth * (Game.iconFrames - 1)/2, frameWidth, currentImage.getHeight());
	}
	
	public final void drawSelectionBox(Graphics g, int x, int width, int height) {
		// This uses the same x positions as drawFighterSelect: 8 plus fighterIndex times (2 * width - 4).
		// With 20-pixel frames that is 8, 44, 80 and 116. Fighters 1 and 2 sit 10 pixels higher.
		int left = fighterIndex * (width * 2) + fighterIndex * -4 + 8;
		int top = getHeight()/2 - currentImage.getHeight()/2 - 16;
		if(fighterIndex == 1 || fighterIndex == 2)
			top = getHeight()/2 - currentImage.getHeight()/2 - 26;
		// Five rectangles offset by one pixel in each direction form an outline about three pixels
		// thick.
		g.setColor(0x00FF9A09);
		g.drawRect(left - 1, top, width, height);
		g.drawRect(left + 1, top, width, height);
		g.drawRect(left, top - 1, width, height);
		g.drawRect(left, top + 1, width, height);
		g.drawRect(left, top, width, height);
	}
	
	/**
	 * Chooses which score table to show; the second and third copies of the items keep the
	 * wrapping list filled.
	 */
	public final void drawModeMenu(Graphics g) {
		if(currentImage == null) {
			currentImage = loadImage("Splash.png");
		}
		if(menuDirty) {
			setMenuItems(new String[] {"STORY MODE","SURVIVAL MODE","BACK","STORY MODE","SURVIVAL MODE", "BACK"},false);
			menuDirty = false;
		}
		if(currentImage != null) {
			g.drawImage(currentImage, getWidth()/2 - currentImage.getWidth()/2,0, Graphics.TOP|Graphics.LEFT);
		}
		drawMenuItems(g);
	}
	
	/**
	 * names and scores run in parallel. names needs at least scores.length entries.
	 */
	public final void drawHighScores(Graphics g, int scores[], String names[], String title) {
		drawPetals(g);
		Game.drawSmallText(g, title, getWidth()/2-Game.smallFont.stringWidth(title)/2, 0, 0x00FF9F37, 0x00FF0000);
		// The first score row starts 10 pixels below the title.
		int top = Game.smallFont.getHeight() + 10;
		
		for(int index = 0; index < scores.length; index++) 
			Game.drawParagraph(g, 2, 0, names[index] + " " + scores[index], getWidth()/2 - Game.textFont.stringWidth(names[index] + " " + scores[index])/2, top + index*Game.lineHeight, true);
	}
	
	/**
	 * The clip keeps the scrolled text below the title. scrollPos goes to Game.drawParagraph and
	 * its returned line count sets maxScroll.
	 */
	public final void drawAbout(Graphics g) {
		drawPetals(g);
		Game.drawSmallText(g, "ABOUT", getWidth()/2-Game.smallFont.stringWidth("ABOUT")/2, 0, 0x00FF9F37, 0x00FF0000);		
		
		int top = Game.smallFont.getHeight() + 10;
		g.setClip(0, top, getWidth(), getHeight() - top);
		
		int lines = Game.drawParagraph(g,2,scrollPos,"Samurai ShodownTM, is a trademark of"+
		" Placeholder Holdings Inc. All rights reserved.\tPublished and Developed by "+
		"Northwind Mobile Studio\tSupport contact javasupport@northwind.example "+
		"\t0.2.2", 2, top, firstDraw);
		// Later paints pass false until a key handler sets firstDraw again on entering the screen.
		firstDraw = false;
		// The scroll limit is measured only while unscrolled: the value returned by Game.drawParagraph minus 7,
		// when positive. A return of 12 gives maxScroll 5.
		if(scrollPos == 0) {
			int overflow = lines - 7;
			if(overflow > 0)
				maxScroll = overflow;
		}
	}
	
	/**
	 * Same scrolling pattern as drawAbout, without the petal background.
	 */
	public final void drawInstructions(Graphics g) {
		Game.drawSmallText(g,"INSTRUCTIONS",getWidth()/2-Game.smallFont.stringWidth("INSTRUCTIONS")/2, 0, 0x00FF9F37,0x00FF0000);
				
		int top = Game.smallFont.getHeight() + 10;
		g.setClip(0, top, getWidth(), getHeight() - top);
		
		int lines = Game.drawParagraph(g,2,scrollPos,"To navigate the menus, press 2 to go " +
		"up, press 8 to go down, press 5 to select.\tProgress in Story Mode " +
		"to unlock characters in Survival Mode. Press # to pause the game.\t\t" +
		"POWER BAR\t------------\tThe power bar fills up with each successful" +
		" strike on your opponent. Once full it flashes. During this state a " +
		"special move will do double the damage.\t\tWEAPON\t------\tWhen a " +
		"fighter loses their weapon it will flash on screen with text saying" +
		" P1 or CPU depending on who dropped it.\t\tSPECIAL MOVES\t-------------" +
		"\t\tHaohmaru\t Press 4,5 then 4 to use the crescent moon slash.\t Press " +
		"8,9,6 then 6 to use the hurricane.\t\tNakoruru\tPress 2,5 then 6 to " +
		"do the high jump attack.\tPress 6,9 then 6 to do the low jump attack." +
		"\t\tGen-An\t Press 5,4 then 4 to do the buzz saw.\tPress 5,4 then 6 to " +
		"use the poison cloud.\t\t Charlotte\tPress 5,8,8 then 5 to activate the " +
		"power graduation.\tPress 8,5 then 4 to activate the splash font.  ",
		2, top, firstDraw);
		firstDraw = false;
		// Measured only at scrollPos 0, so scrolling does not change the limit; keys then keep
		// scrollPos between 0 and maxScroll.
		if(scrollPos == 0) {
			int overflow = lines - 7;
			if(overflow > 0)
				maxScroll = overflow;
		}
	}
	
	/**
	 * Same scrolling pattern as drawAbout, over falling petals.
	 */
	public final void drawCredits(Graphics g) {
		drawPetals(g);
		Game.drawSmallText(g,"CREDITS",getWidth()/2-Game.smallFont.stringWidth("CREDITS")/2,0,0x00FF9F37,0x00FF0000);
				
		int top = Game.smallFont.getHeight() + 10;
		g.setClip(0, top, getWidth(), getHeight() - top);
		
		int lines = Game.drawParagraph(g,2,scrollPos,"CREDITS \t\tProduction\tAlex Morgan\t\t" +
		"Design\tChris Dale\t\tProgrammer\tRobin Hale\t\tArtist\tSam " +
		"Porter\tLee Carver\t\tSound\tDana Frost ",2, top, firstDraw);
	
		firstDraw = false;
		if(scrollPos == 0) {
			int overflow = lines - 7;
			if(overflow > 0)
				maxScroll = overflow;
		}
	}
	
	/**
	 * Shows the player's panel at the top right with a quote, the last fight's score centred, and
	 * the running total on the left.
	 */
	public final void drawResults(Graphics g) {
		primaryPanel = updatePanel(primaryPanel, Game.playerNormal(), g, getWidth()-50, 5, Game.playerFighter);
		String text = "";
		if(primaryPanel != null) {
			// quotes[3] is shown when Game.playerFighter equals Game.opponentFighter, quotes[4] for Game.storyProgress 19, 22, 25 or above 27, and quotes[2]
			// otherwise.
			if(Game.playerFighter == Game.opponentFighter) {
				text = primaryPanel.quotes[3];
			} else if ((Game.storyProgress == 19 || Game.storyProgress == 22 || Game.storyProgress == 25) || Game.storyProgress > 27) {
				text = primaryPanel.quotes[4];
			} else {
				text = primaryPanel.quotes[2];
			}
			Game.drawText(g, text, 2, 0, getWidth()-primaryPanel.width-4);
		}
		
		// Draws score
		
		text = "SCORE: " + Game.lastScore;
		Game.drawText(g, text, (getWidth() - Game.smallFont.stringWidth(text))/2, getHeight()/2);
		
		int total = Game.storyScore;
		
		// Survival mode keeps its own total
		
		if(Game.duelMode)
			total = Game.survivalScore;
		
		// Draws total
		
		text = "TOTAL: ";
		Game.drawText(g, text, 2, getHeight()/2+20);
		text = total + "";
		Game.drawText(g,text,2,getHeight()/2+40);
	}
	
	/**
	 * Builds the panel from Game.names[fighter] on first use and records that index in panelIndex. It
	 * then places the panel at (x, y) and draws it on every call, and restores the full-screen
	 * clip.
	 */
	public final Fighter updatePanel(Fighter panel, boolean normal, Graphics g, int x, int y, byte fighter) {	
		if(panel == null) {
			panelIndex = fighter;
			panel = Fighter.create(Game.names[panelIndex], normal, fighter, fighter);
			// New panels start with side 0; drawBattle flips the opponent after this returns.
			panel.setSide(0);
		}
		
		if(panel != null) {
			panel.setX(x);
			panel.setY(y);
			panel.draw(g);
		}
		
		g.setClip(0, 0, getWidth(), getHeight()); // Resets the clip
		return panel;
	}
	
	/**
	 * Rebuilds the demo panel whenever menuIndex names another fighter than panelIndex. Entering
	 * the temple sets menuIndex to 0, so the demo starts with fighter 0, placed 50 pixels in and
	 * standing on Fighter.ground.
	 */
	public final Fighter updateTemplePanel(Graphics g, Fighter panel) {
		if(panel == null || panelIndex != menuIndex) {
			panelIndex = menuIndex;
			panel = Fighter.create(Game.names[panelIndex], true, panelIndex, panelIndex);
			panel.setX(50);
			panel.setY(Fighter.ground - panel.height);
			panel.handleKey(defaultKey);
			// Restarting the timer makes the first demo move wait a full longDelay, and
			// advanceText loads the first lesson line.
			lastActionTime = System.currentTimeMillis();
			advanceText();
		}
		if(panel != null) {
			panel.draw(g);
		}
		
		g.setClip(0, 0, getWidth(), getHeight()); // Resets clip
		return panel;
	}
	
	/**
	 * Draws the width by height frame found at offset (frameX, frameY) of image at screen position
	 * (x, y). The clip limits drawing to the frame rectangle, and the whole image is shifted so that
	 * frame lands there. Example: frame 2 of a strip of 20-pixel frames placed at x 44 draws the
	 * image at x 4. manipulation goes to DirectGraphics.
	 */
	public final void drawSpriteFrame(Graphics g, Image image, int width, int height, int frameX,
			int frameY, int x, int y, int manipulation) {
		int left = x - frameX;
		int top = y - frameY;
		g.setClip(x, y, width, height);
		DirectUtils.getDirectGraphics(g).drawImage(image, left, top,
				Graphics.TOP | Graphics.LEFT, manipulation);
		// Restores the full-screen clip so later drawing is not cut to the frame.
		g.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Moves each petal down by its speed and resets it once it passes the bottom. The sway flips
	 * sign each frame, so x jitters by 2 pixels back and forth. Small petals loop frames 0 to 4
	 * and big ones 0 to 2; for example, a small petal at frame 4 returns to 0.
	 */
	public final void updatePetals() {
			try {
				for(int i = 0; i < petalY.length; i++) {
					petalY[i] = petalY[i] + petalFallSpeed[i];
					if(petalY[i] > getHeight()) {
						resetPetal(i);
					}
					petalSway[i] = -petalSway[i];
					petalX[i] = petalX[i] + petalSway[i];
					int frame = petalFrame[i];
					if(!petalIsBig[i]) {
						if(frame >= 4) {
							petalFrame[i] = 0;
						} else {
							petalFrame[i] = petalFrame[i] + 1;
						}
					} else if(frame >= 2) { 
						petalFrame[i] = 0;
					} else {
						petalFrame[i] = petalFrame[i] + 1;
					}
				}
			} catch(Throwable t) {}
	}
	
	/**
	 * Each threshold reads a fresh Game.random() value. Above 50 gives a small petal falling 3 to 5 pixels
	 * per frame; otherwise a big one falls 5, 7 or 9.
	 */
	public final void resetPetal(int i) {
		// All the thresholds below use values from Game.random().
		if(Game.random() > 50) {
			petalImages[i] = weePetals;
			petalSway[i] = 2;
			petalIsBig[i] = false;
			int speedRoll = Game.random();
			if(speedRoll < 40) {
				petalFallSpeed[i] = 3;
			} else if(speedRoll < 60) {
				petalFallSpeed[i] = 4;
			} else {
				petalFallSpeed[i] = 5;
			}
		} else {
			petalImages[i] = bigPetals;
			petalSway[i] = 2;
			petalIsBig[i] = true;
			int speedRoll = Game.random();
			if(speedRoll < 40) {
				petalFallSpeed[i] = 5;
			} else if(speedRoll < 60) {
				petalFallSpeed[i] = 7;
			} else {
				petalFallSpeed[i] = 9;
			}
		}
		petalY[i] = 0;
		int startRoll = Game.random();
		// A roll from 61 to 99 starts the petal at x -50, left of the screen; any other roll takes
		// x from a further Game.random() value.
		if(startRoll > 60 && startRoll < 100) {
			petalX[i] = -50;
		} else {
			petalX[i] = Game.random();
		}
		int frameRoll = Game.random();
		// The start frame is 0 below 40, 1 from 40 to 60 and 2 above 60; 2 is the last frame of a
		// big petal.
		if(frameRoll < 40) {
			petalFrame[i] = 0;
		} else if(frameRoll >= 40 && frameRoll <= 60) {
			petalFrame[i] = 1;
		} else {
			petalFrame[i] = 2;
		}
	}
	
	/**
	 * The menu has seven items before a story is started and eight after, with "NEW GAME" and
	 * "CONTINUE STORY" replacing "STORY".
	 */
	public final void drawMainMenuScreen(Graphics g) {
		drawPetals(g);
		if(currentImage == null) {
			currentImage = loadImage("Splash.png");
		}
		if(menuDirty) {
			if(!Game.storyStarted) {
				setMenuItems(new String[] {"STORY","SURVIVAL","HIGH SCORE","OPTIONS",
					"INSTRUCTIONS","THE TEMPLE","EXIT"},false);
			} else {
				setMenuItems(new String[] {"NEW GAME","CONTINUE STORY","SURVIVAL","HIGH SCORE",
					"OPTIONS","INSTRUCTIONS", "THE TEMPLE", "EXIT"},false);
			}
			menuDirty = false;
		}
		g.drawImage(currentImage, getWidth()/2 - currentImage.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT);
		drawMenuItems(g);
	}
	
	/**
	 * Reads the whole /m.dat bundle on each call and decodes one entry chosen by name. Any name
	 * not listed, such as "Icons.png", maps to entry 5.
	 */
	private final Image loadImage(String name) {
		InputStream stream = getClass().getResourceAsStream("/m.dat");
		byte data[][] = Game.readBundle(new DataInputStream(stream));
		int index = 0;
		if(name.equals("Big-Petals.png")) {
			index = 0;
		} else if(name.equals("Wee-Petals.png"))  {
			index = 1;
		} else if(name.equals("dbi_colour.png")) {
			index = 2;
		} else if(name.equals("snk_logo.png")) {
			index = 3;
		} else if(name.equals("Splash.png")) {
			index = 4;
		} else {
			index = 5;
		}
		Image image = Image.createImage(data[index],0,data[index].length);
		try {
			// The stream is closed only after the image is decoded; a close failure is ignored.
			stream.close();
		} catch(Throwable t) {}
		return image;
	}
	
	/**
	 * Rebuilds the list and its y positions. Items start 3 pixels below the header image, or at
	 * mid-screen on fighter select or when there is no image, and then step by itemSpacing. A
	 * 60-pixel header gives 63, 79, 95 and so on.
	 */
	public final void setMenuItems(String[] items, boolean flag) {
		menuItems = new String[items.length];
		for(int i = 0; i < items.length; i++) {
			menuItems[i] = items[i];
		}
		menuItemY = new int[items.length];
		for(int j = 0; j < menuItemY.length; j++) {
			if(currentImage != null) {
				if(screenState != stateFighterSelect) {
					menuItemY[j] = currentImage.getHeight() + 3 + itemSpacing * j;
				} else {
					menuItemY[j] = getHeight()/2 + 3 + itemSpacing * j;
				} 
			} else {
				menuItemY[j] = getHeight()/2 + 3 + itemSpacing * j;
			}
		}
	}
	
	/**
	 * The sound label reflects Game.soundOn when the list is built; toggling sets menuDirty so the
	 * label is rebuilt.
	 */
	public final void drawOptions(Graphics g) {
		drawPetals(g);
		if(menuDirty) {
			String soundLabel = "SOUND ON";
			if(!Game.soundOn) {
				soundLabel = "SOUND OFF";
			}
			setMenuItems(new String[] {"ABOUT", soundLabel,"CREDITS","BACK","ABOUT",soundLabel,"CREDITS","BACK"},false);
			menuDirty = false;
		}
		g.drawImage(currentImage, getWidth()/2 - currentImage.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT);
		drawMenuItems(g);
	}
	
	/**
	 * Allocates the petal arrays, loads both images and places every petal the first time, or
	 * again after releasePetals nulled weePetals.
	 */
	public final void drawPetals(Graphics g) {
		if(weePetals == null) {
			petalY = new int[petalCount];
			petalX = new int[petalCount];
			petalImages = new Image[petalCount];
			petalFrame = new int[petalCount];
			petalSway = new int[petalCount];
			petalIsBig = new boolean[petalCount];
			petalFallSpeed = new int[petalCount];
			weePetals = loadImage("Wee-Petals.png");
			bigPetals = loadImage("Big-Petals.png");
			for(int i = 0; i < petalCount; i++) {
				resetPetal(i);
			}
		}
		for(int j = 0; j < petalImages.length; j++) {
			if(!petalIsBig[j]) {
				drawSpriteFrame(g, petalImages[j], petalWidth, petalHeight, 0, petalHeight * petalFrame[j], petalX[j], petalY[j], 0);
			} else {
				drawSpriteFrame(g, petalImages[j], bigPetalWidth, bigPetalHeight, 0, bigPetalHeight * petalFrame[j], petalX[j], petalY[j], 0);
			}
		}
	}
	
	/**
	 * Clips the list to an area starting where setMenuItems put the first item and getHeight()/2 -
	 * itemSpacing tall, so items wrapped outside it are hidden.
	 */
	public final void drawMenuItems(Graphics g) {
		if(currentImage != null) {
			if(screenState != stateFighterSelect) {
				g.setClip(0, currentImage.getHeight() + 3, getWidth(), getHeight()/2 - itemSpacing); 
			} else {
				g.setClip(0, getHeight()/2 + 3, getWidth(), getHeight()/2 - itemSpacing); 
			}
		} else {
			g.setClip(0, getHeight()/2 + 3, getWidth(), getHeight()/2 - itemSpacing); 
		}
		for(int i = 0; i < menuItems.length; i++) {
			if(i == menuIndex) {
				int color = 0;
				// While scrolling, every item uses the dim colour.
				if(!scrolling) {
					color = 0x00FF9F37;
				} else {
					color = 0x00567434;
				}
				Game.drawSmallText(g, menuItems[i], getWidth()/2 - Game.textFont.stringWidth(menuItems[i])/2, menuItemY[i], color);
			} else {
				Game.drawSmallText(g, menuItems[i], getWidth()/2 - Game.textFont.stringWidth(menuItems[i])/2, menuItemY[i], 0x00567434);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Stops the loop, waits 500 ms (five frame periods) for the thread to finish its frame, marks
	 * the canvas as exiting so paint draws nothing, frees the images, lists and panels, and drops
	 * the shared instance.
	 */
	public static final void shutdown() {
		instance.running = false;
		try { 
			Thread.sleep(500L);
		}catch(Throwable throwable){}
		instance.exiting = true;
		if(instance != null) {
			instance.currentImage = null;
			instance.releasePetals();
			instance.menuItems = null;
			instance.menuItemY = null;
			instance.secondaryPanel = null;
			if(instance.primaryPanel != null) {
				instance.primaryPanel.dispose();
			}
			instance.primaryPanel = null;
		}
		instance = null;
		System.gc();
	}
	
	/**
	 * Nulling weePetals makes run skip petal updates and drawPetals rebuild everything on its next
	 * call.
	 */
	public final void releasePetals() {
		weePetals = null;
		bigPetals = null;
		petalY = null;
		petalFallSpeed = null;
		petalX = null;
		petalImages = null;
		petalFrame = null;
		petalSway = null;
		petalIsBig = null;
	}
	
	/**
	 * Items move up 8 pixels per frame while the highlight moves to the next item, wrapping from
	 * the last item to the first.
	 */
	private final void moveSelectionDown() {
		scrollDelta = (byte)-(itemSpacing/2);
		scrolling = true;
		menuIndex++;
		if(menuIndex >= menuItems.length) {
			menuIndex = 0;
		}
	}
	
	/**
	 * Items move down 8 pixels per frame while the highlight moves to the previous item, wrapping
	 * from the first item to the last.
	 */
	private final void moveSelectionUp() {
		scrollDelta = (byte)(itemSpacing/2);
		scrolling = true;
		menuIndex--;
		if(menuIndex < 0) {
			menuIndex = (byte)(menuItems.length - 1);
		}
	}
	
	/**
	 * Relies on fall-through. Temple and instructions clear their text state; like options they
	 * then call Game.save(); like fighter select they clear iconsLoaded. All of them land on the main
	 * menu.
	 */
	public final void resetToMenu() {
		menuIndex = 1;
		menuDirty = true;
		switch(screenState) {
		case stateTemple:
		case stateInstructions: currentImage = null;
				 screenState = 0;
				 menuDirty = true;
				 menuIndex = 1;
				 visibleChars = 0;
				 if(primaryPanel != null) 
					primaryPanel.dispose();
				 dialogText = null;
				 primaryPanel = null;
				 savedEffect = null;
				 lineIndex = 0;	
		case stateOptions: Game.save();
		case stateFighterSelect: iconsLoaded = false;
		case stateModeMenu: 
		case stateBattle: 
		case 9: 
		case 10:
		case stateEraseConfirm: screenState = 0;
				 break;
		case stateAbout:
		case stateCredits:  screenState = stateOptions;
				 break;
		// Quitting stops the loop, shows the first splash image for 3 s and then destroys the
		// application.
		case stateQuitConfirm: running = false;
					
				 currentImage = loadImage("dbi_colour.png");
				 imageY = getHeight()/2 - currentImage.getHeight()/2;
				 showingSplash = true;
				 splashStage = 0;
				 repaint();
				 serviceRepaints();
				 try {
					Thread.sleep(3000L);
					Samurai.instance.destroyApp(true);
				 }catch(Throwable t) {}
				 break;
		case 15:
		case 16: screenState = 0;
				 break;
		default: break;
		}
	}
	
	/**
	 * Shares the canvas lock with the frame step in run, so a key never changes panels or state
	 * halfway through a frame. Any throw is ignored.
	 */
	public final synchronized void keyPressed(int key) {
		// Key -6 clears paused here; every other key is dropped while paused.
		if(key == -6 && paused) {
			paused = false;
			lastActionTime = System.currentTimeMillis();
		}
		if(paused) 
			return;
		try {
	        // Keys are also ignored during a menu scroll, so a move always completes before the
	        // next one starts.
	        if(scrolling || showingSplash) 
	        	return;
	        switch(key) {
	        	// Negative key codes -1 to -4 are treated as 2, 8, 4 and 6 before the swap below.
	        	case -1: key = KEY_NUM2; break;
	        	case -2: key = KEY_NUM8; break;
	        	case -3: key = KEY_NUM4; break;
	        	case -4: key = KEY_NUM6; break;
	        	default: break;
	        }
	        // Up and down keys are swapped
	        if(key == KEY_NUM2) {
	        	key = KEY_NUM8;
	        } else if (key == KEY_NUM8) {
	        	key = KEY_NUM2;
	        }
	        switch(screenState) {
	        case 0:
	        case stateModeMenu: 
	        case stateOptions:
	        case stateEraseConfirm:
	        case stateQuitConfirm: 
	        	switch(key) {
	        	// Key 8 is handled the same as 5, selecting the highlighted item.
	        	case 8:
	        	// Items are matched by text, so the repeated copies in a list behave the same.
	        	case KEY_NUM5: if(menuItems == null || menuItems[menuIndex] == null)
	        					return;
	        				// Starting a new game first asks whether to erase the stored story.
	        				if(menuItems[menuIndex].equals("NEW GAME")) {
	        					currentImage = null;
	        					menuIndex = 1;
	        					lastActionTime = System.currentTimeMillis();
	        					Game.stage = 1;
	        					Game.introSeen = false;
	        					screenState = stateEraseConfirm;
	        					menuDirty = true;
	        					Game.duelMode = false;
	        					Game.storyScore = 0;
	        			    }
	        			    else if(menuItems[menuIndex].equals("STORY")||menuItems[menuIndex].equals("CONTINUE STORY")) {
	        			    	menuIndex = 1;
	        			    	lastActionTime = System.currentTimeMillis();
	        			    	screenState = 10;
	        			    	currentImage = null;
	        			    	textOffsetY = -3;
	        			    	Game.storyStarted = true;
	        			    	Game.duelMode = false;
	        			    }
	        			    else if(menuItems[menuIndex].equals("THE TEMPLE")) {
	        			    	// menuIndex 0 makes updateTemplePanel build fighter 0 first.
	        			    	currentImage = null;
	        			    	releasePetals();
	        			    	menuIndex = 0;
	        			    	menuDirty = true;
	        			    	lastActionTime = System.currentTimeMillis();
	        			    	screenState = stateTemple;
	        			    	secondaryPanel = null;
	        			    }
	        			   	else if(menuItems[menuIndex].equals("OPTIONS")) {
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = stateOptions;
	        			    }
	        				else if(menuItems[menuIndex].equals("BACK")) {
	        					menuIndex = 1;
	        					menuDirty = true;
	        					resetToMenu();
	        			    }
	        				else if(menuItems[menuIndex].equals("HIGH SCORE")) {
	        					menuIndex = 1;
	        					menuDirty = true;
	        					lastActionTime = System.currentTimeMillis();
	        					screenState = stateModeMenu;
	        			    }
	        			    else if(menuItems[menuIndex].equals("SURVIVAL"))  {
	        			    	currentImage = null;
	        			    	releasePetals();
	        					menuIndex = 1;
	        					Game.stage = 1;
	        					Game.survivalWins = 0;
	        					menuDirty = true;
	        					lastActionTime = System.currentTimeMillis();
	        					screenState = stateFighterSelect;
	        					fighterIndex = 0;
	        					Game.duelMode = true;
	        					Game.survivalScore = 0;
	        			    } 
	        			    else if(menuItems[menuIndex].equals("EXIT")) {
	        		    		currentImage = null;
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = stateQuitConfirm;
	        			    } 
	        				else if(menuItems[menuIndex].length() >= "SOUND".length() &&
	        			    		menuItems[menuIndex].substring(0, "SOUND".length()).equals("SOUND")) {
	        			    	Game.soundOn = !Game.soundOn;
	        			    	if(!Game.soundOn) {
	        			    		Game.stopSound();
	        			    	} else {
	        			    		Game.playSound(musicSound);
	        			    	} 
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    }
	        				else if(menuItems[menuIndex].equals("ABOUT")) {
	        					scrollPos = 0;
	        					maxScroll = 0;
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = stateAbout;
	        			    	firstDraw = true;
	        			    }
	        				else if(menuItems[menuIndex].equals("CREDITS")) {
	        					scrollPos = 0;
	        					maxScroll = 0;
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = stateCredits;
	        			    	firstDraw = true;
	        			    }
	        				else if(menuItems[menuIndex].equals("STORY MODE")) {
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = 15;
	        			    } 
	        				else if(menuItems[menuIndex].equals("INSTRUCTIONS")) {
	        					scrollPos = 0;
	        					maxScroll = 0;
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = stateInstructions;
	        			    	firstDraw = true;
	        			    } 
	        				else if(menuItems[menuIndex].equals("SURVIVAL MODE")) {
	        			    	menuIndex = 1;
	        			    	menuDirty = true;
	        			    	screenState = 16;
	        			    } 
	        				else if(menuItems[menuIndex].equals("YES")) {
	        			    	if(screenState == stateEraseConfirm) {
	        			    		Game.storyProgress = 0;	
	        			    		Game.introSeen = false;
	        			    		Game.storyOpponents = new byte[] {-1,-1,-1};
	        			    		Game.save();
	        			    		Game.stage = 1;
	        			    		Game.storyScore = 0;
	        			    		menuIndex = 1;
	        			    		lastActionTime = System.currentTimeMillis();
	        			    		screenState = 10;
	        			    		currentImage = null;
	        			    		Game.storyStarted = true;
	        			    		Game.duelMode = false;
	        			    	} else {
	        			    		resetToMenu();
	        			    	}
	        			    } 
	        			    else if(menuItems[menuIndex].equals("NO")) {
	        			    	if(screenState == stateEraseConfirm) {
	        			    		menuIndex = 1;
	        			    		resetToMenu();
	        			    	} else {
	        			    		menuDirty = true;
	        			    		menuIndex = 1;
	        			    		screenState = 0;
	        					} 	
	        			    }
        				return;
        				case 1:
	        			case KEY_NUM2: moveSelectionDown();
	        				     return;
	        			case 6:
	        			case KEY_NUM8: moveSelectionUp();
	        				     return;
	        			default: return;
	        	}
	        // Only key 5 leaves the temple; other keys are ignored so the demo runs on its own.
	        case stateTemple:
	        	if(key == KEY_NUM5) {
	        		resetToMenu();
	        	}
	        	return;
	        case stateAbout:
	        case stateCredits:
	        case 15:
	        case 16:
	        case stateInstructions: 
	        	switch(key) {
	        	case 8:
	        	case KEY_NUM5: maxScroll = 0;
	        			 firstDraw = true;
	        			 resetToMenu();
	        			 return;
	        	// After the swap this is the key that scrolls forward, stopping at maxScroll.
	        	case KEY_NUM2: if(scrollPos < maxScroll) {
	        				scrollPos++;
	        			 }
	        			 return;
	        	case KEY_NUM8: if(scrollPos > 0) {
	        					scrollPos--;
	        			 } 
	        			 return;
	        	default: return;
	        	}
	        case stateFighterSelect:
	        	switch(key) {
	        	case 8:
	        	// Choosing a fighter frees the petals and enters the battle intro with
	        	// fighterIndex as the player.
	        	case KEY_NUM5: if(menuItems[menuIndex].equals("BACK")) {
	        				menuIndex = 1;
	        				currentImage = null;
	        				menuDirty = true;
	        				resetToMenu();
	        			 } else {
	        					releasePetals();
	        					screenState = stateBattle;
	        					iconsLoaded = false;
	        					Game.prepareDuel(fighterIndex);
	        			 }	
	        			 return;
	        	case 1:
	        	case KEY_NUM2: moveSelectionDown();
	        			 return;
	        	case 6:
	        	case KEY_NUM8: moveSelectionUp();
	        			 return;
	        	case 2:
	        	// Moving left from fighter 0 wraps to fighter 3 only when storyProgress is above
	        	// 15 or all are unlocked; otherwise it stays at 0.
	        	case KEY_NUM4:	if(fighterIndex > 0) {
	        					fighterIndex--;
	        				} else if((Game.storyProgress > 15 || Game.allUnlocked)) {
					        	fighterIndex = 3;
	        				}
	        				lastActionTime = System.currentTimeMillis();
	        				return;
	        	case 5:
	        	// Moving right onto the next fighter needs the same Game.storyProgress threshold (above 3, 7 or
	        	// 11), or Game.allUnlocked, that shows that fighter's icon as unlocked. Stepping from fighter
	        	// 3 back to 0 needs Game.storyProgress above 15.
	        	case KEY_NUM6: switch(fighterIndex) {
	        				case 0: 
	        					if(Game.storyProgress > 3 || Game.allUnlocked) { 
	        						fighterIndex++;
	        					} 
	        				break;
	        				case 1: 
	        					if(Game.storyProgress > 7 || Game.allUnlocked) { 
	        						fighterIndex++;
	        					}
	        				break;
	        				case 2: 
	        					if(Game.storyProgress > 11 || Game.allUnlocked) {
		        					fighterIndex++;	
	        					}
	        				break;
	        				case 3: 
	        					if(Game.storyProgress > 15 || Game.allUnlocked) {
	        						fighterIndex++;	
	        						if(fighterIndex > 3) {
	        							fighterIndex = 0;
	        						}
	        					}
	        				break;
	        				default: break;	
	        				} 
	        				lastActionTime = System.currentTimeMillis();
	        				return;
	        	default: return;
	        	}
	        // Any key skips ahead: before step 2 it jumps to step 2 with the "V" centred, and from
	        // step 2 to 6 it jumps to step 7. Steps 7 and 8 are not changed.
	        case stateBattle: if(stateStep < 2) {
						slideX = getWidth()/2 - 4;
						stateStep = 2;
					} else if(stateStep < 7) {
						slideX = getWidth()/2 - 4;
						stateStep = 7;
					}
					return;
	        case 9: 
	        case 10: switch(key) {
			        case 8:
			        case KEY_NUM5: 
			        		// Past the last story entry, go to name entry when Game.newHighScore is set and
			        		// otherwise to the main menu. Story progress is cleared either way.
			        		if(Game.storyProgress >= 28  && screenState == 10) {
			        			if(Game.newHighScore) {
			        				screenState = 12;
			        				Game.playerFighter = -2;
			        				instance.primaryPanel = null;
			        				instance.secondaryPanel = null;
			        			} else {
			        				screenState = 0;
			        			}
			        			Game.storyStarted = false;
			        			Game.newHighScore = false;
			        			Game.storyProgress = 0;
			        			dialogText = null;
			        			Game.introSeen = false;
			        			return;
			        		} else if(Game.playerWon || screenState == 10) {
			        			releasePetals();
			        			// Pending dialog text is shown first, but only outside survival
			        			// mode. On the dialog screen itself this applies only to the
			        			// opening entry before Game.introSeen is set. Otherwise the battle starts
			        			// with Game.storyFighter() in story mode or Game.playerFighter in survival.
			        			if(getDialogText() != null && (screenState != 10 || Game.storyProgress <= 0 && !Game.introSeen) && !Game.duelMode) {
			        				Game.introSeen = true;
			        				this.textLineCount = 0;
			        				textOffsetY = -3;
			        				dialogText = null;
			        				screenState = 10;
			        				currentImage = null;
			        				return;
			        			} else {
			        				screenState = stateBattle;
			        				stateStep = 0;
			        				lastActionTime = System.currentTimeMillis();
			        				// Cleared so drawBattle builds a panel for the new player
			        				// fighter.
			        				primaryPanel = null;
			        				if(!Game.duelMode) {
			        					Game.prepareDuel(Game.storyFighter());
			        				} else {
			        					Game.prepareDuel(Game.playerFighter);
			        				}
			        			}
			        		} else {
			        			screenState = 0;
			        		}
			        		return;
	        	    default: return;
	        		}
	        // Left and right cycle through the 27 entries of nameChars with wrap-around.
	        case 12: 
	        	switch(key) {
	        	case KEY_NUM4: if(nameCharIndex > 0) {
	        					nameCharIndex--;
	        			 } else { 
	        			     	nameCharIndex = (byte)(nameChars.length - 1);
	        			 }
	        			 return;
	        	case KEY_NUM6: if(nameCharIndex < nameChars.length - 1) {
	        					nameCharIndex++;
	        			 } else {
	        					nameCharIndex = 0;
	        			 }
	        			 return;
	        	case 8:
	        	// Works on a copy of enteredName and writes the rebuilt string back.
	        	case KEY_NUM5: char[] chars = enteredName.toCharArray();
			        		// '<' deletes the last letter by moving nameLength back and resetting
			        		// that slot to '-', so "AB-" becomes "A--". With no letters it does
			        		// nothing.
			        		if(nameChars[nameCharIndex] == '<' && nameLength > 0) {
			        			nameLength--;
			        			chars[nameLength] = '-';
			        			enteredName = chars[0] + "" + chars[1] + chars[2];
			        			return;
			        		} else if(nameChars[nameCharIndex] == '<') {
			        			return;
			        		}
			        		chars[nameLength] = nameChars[nameCharIndex];
			        		// The first two letters advance the cursor. The third commits the
			        		// three-letter name to the survival or story table, chosen by Game.duelMode, and
			        		// opens that table.
			        		if(nameLength != 2) {
			        			enteredName = chars[0] + "" + chars[1] + chars[2];
			        			chars[nameLength] = nameChars[nameCharIndex];
			        			nameLength++;
			        		} else {
			        			enteredName = chars[0] + "" + chars[1] + chars[2];
			        			if(Game.duelMode) {
			        				Game.addHighScore(Game.survivalScores, Game.survivalNames, Game.survivalScore, enteredName);
			        				screenState = 16;
			        				Game.survivalScore = 0;
			        				enteredName = "---";
			        			} else {
			        				Game.addHighScore(Game.storyScores,Game.storyNames, Game.storyScore, enteredName);
		        					screenState = 15;
		        					Game.storyScore = 0;
		        					enteredName = "---";
			        			}
			        			nameLength = 0;
			        			// The new score table is saved at once.
			        			Game.save();
			        		}
			        		return;
	        	default: return;
	        	}
	        default: return;
	        }
		} catch(Throwable throwable) {}
	}
	
}
