/*
 * Models one fighter: it loads a sprite sheet and a weapon from a resource pack, turns keys (or,
 * for a CPU fighter, its own choices) into actions, and advances one frame per tick. handleKey and
 * setAction choose the action. tick then runs think (CPU only), move, animate and hitOpponent in
 * that order, so an action whose time runs out in animate lands no hit on that frame. The duel is
 * reached through DuelCanvas.instance; while it is null the fighter is bounded by the screen and
 * hits nothing. Energy is also written by the opponent's hitOpponent.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter {

	// Actions. A sheet holds one frame per action, frame 10 being the walk's second step.
	static final byte IDLE = 0;
	static final byte WALK = 1;
	static final byte JUMP = 2;
	static final byte CROUCH = 3;
	static final byte STRIKE = 4;
	static final byte KICK = 5;
	static final byte LOW_KICK = 6;
	static final byte SPECIAL_1 = 7;
	static final byte SPECIAL_2 = 8;
	static final byte HURT = 9;
	static final byte WALK_STEP = 10;
	static final byte KNOCKED_OUT = 11;
	/**
	 * The sheet stacks frameCount rows, so a row is the sheet height divided by 12 and an action's
	 * number doubles as its row.
	 */
	static final int frameCount = 12;
	/**
	 * Frames each action lasts; 0 lasts until a key, a landing or the edge ends it.
	 */
	static final byte[] durations = {0, 0, 0, 0, 4, 4, 4, 6, 6, 3, 0, 0};
	/**
	 * Floor line: a standing fighter's y is ground - height, and a jump ends once y reaches it.
	 */
	static final int ground = 115;
	static final int speed = 4;
	/**
	 * Pixels an attack reaches past the fighter's front edge; think also walks in until the gap is
	 * at most half of it, 6.
	 */
	static final int reach = 12;
	/**
	 * Two specials per kind, as the INSTRUCTIONS screen gives their keys.
	 */
	static final int[][] specialKeys = {
		{Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM4},
		{Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM6},
		{Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM6},
		{Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6},
		{Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM4},
		{Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM6},
		{Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5},
		{Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM4}};
	/**
	 * Indexed like specialKeys, by 2 * kind + n, so each kind owns two consecutive entries.
	 */
	static final String[] specialNames = {"crescent moon slash", "hurricane",
		"high jump attack", "low jump attack", "buzz saw", "poison cloud",
		"power graduation", "splash font"};
	static final String[] basicLessons = {
		"Press 6 to walk forward.", "Press 4 to walk back.", "Press 2 to jump.",
		"Press 3 to jump forward.", "Press 1 to jump back.", "Press 8 to crouch.",
		"Press 5 to strike with your weapon.", "Press 9 while crouching to kick low.",
		"Press 9 to kick.", "Without a weapon your strikes are weaker."};
	static final String[][] allQuotes = {
		{"My blade thirsts for a worthy foe. Draw your sword!",
		 "I am the rage in your heart. You cannot cut down yourself!",
		 "Go home and train. You are not ready for my sword.",
		 "My own darkness lies beaten. My soul is mine again.",
		 "Another shadow falls to my sword. On to the next!"},
		{"Nature weeps at your evil. I will make it stop!",
		 "I am the sorrow you hide. Your gods cannot save you!",
		 "Return to the earth and find peace.",
		 "The shadow within me is gone. The mountain gods smile.",
		 "The land grows lighter. My journey goes on."},
		{"Hee hee! Your soul will make a fine meal!",
		 "I am the hunger in your belly. Feed me!",
		 "Too slow! Your soul is mine!",
		 "Even my own evil fears my claws!",
		 "More souls, more power! Who is next?"},
		{"En garde! My blade serves justice alone.",
		 "I am the pride in your soul. Bow before me!",
		 "Justice prevails, as it always shall.",
		 "My darker self is vanquished. Honour is restored.",
		 "One more evil undone. France would be proud."}};

	String name;
	int kind;
	int index;
	int width;
	int height;
	String[] quotes;
	String[] lessons;
	/**
	 * Current action; frame differs from it only on a walk's odd steps.
	 */
	byte action = IDLE;
	Effect effect;
	/**
	 * Health from 100 down; hitOpponent clamps it at 0, and a fighter hit to 0 is knocked out.
	 */
	byte energy = 100;
	/**
	 * Power bar from 0 to 100: each landed hit adds 20, and a special landed on a full bar doubles
	 * its damage and empties the bar.
	 */
	int stamina = 0;
	int wins = 0;
	int score = 0;
	/**
	 * Landed hits in a row; cleared when this fighter is hit, while maxHits keeps the longest run.
	 */
	int hits = 0;
	int maxHits = 0;
	boolean perfectRound = false;
	/**
	 * Marks the CPU fighter: tick calls think only when this is set.
	 */
	boolean mirrored = false;
	/**
	 * 2 during a special, 1 during a strike and 0 otherwise, as set by setAction.
	 */
	int stance = 0;
	/**
	 * Action that animate hands over to when a timed action ends; IDLE after most keys, CROUCH
	 * after a low kick.
	 */
	byte pendingAction = IDLE;
	/**
	 * Newest key first; while it is null no special can be keyed and handleKey skips the check.
	 */
	int[] keyHistory = null;
	private Image sheet;
	private int x = 0;
	private int y = 0;
	/**
	 * 0 faces right, so hits reach right and specials move right; the same value is passed as the
	 * DirectGraphics drawing manipulation.
	 */
	private int side = 0;
	private int frame = 0;
	/**
	 * Frames since setAction, compared with durations in animate.
	 */
	private int actionStep = 0;
	/**
	 * -1, 0 or 1: the horizontal sign for walking and jumping, in screen terms rather than facing.
	 */
	private int direction = 0;
	/**
	 * Vertical speed during a jump, negative upward, growing by 2 each frame.
	 */
	private int lift = 0;
	/**
	 * Set once an attack lands, so it lands only once; cleared by setAction.
	 */
	private boolean hitDone = false;

	/**
	 * /f.dat holds each kind's normal and shadow sheets (entries 2 * kind and 2 * kind + 1), then
	 * the four weapons (entry 8 + kind).
	 */
	public static final Fighter create(String name, boolean normal, int kind, int index) {
		// The whole pack is read on every call. For kind 2 with normal false, the sheet is entry 5
		// and the weapon is entry 10.
		Fighter fighter = new Fighter();
		fighter.name = name;
		fighter.kind = kind;
		fighter.index = index;
		InputStream is = fighter.getClass().getResourceAsStream("/f.dat");
		byte[][] bundle = Game.readBundle(new DataInputStream(is));
		byte[] data = bundle[2 * kind + (normal ? 0 : 1)];
		fighter.sheet = Image.createImage(data, 0, data.length);
		data = bundle[8 + kind];
		fighter.effect = new Effect(fighter, Image.createImage(data, 0, data.length));
		try {
			is.close();
		} catch(Throwable t) {}
		fighter.width = fighter.sheet.getWidth();
		fighter.height = fighter.sheet.getHeight() / frameCount;
		fighter.quotes = allQuotes[kind];
		// The ten shared lessons come first, followed by this kind's two specials.
		fighter.lessons = new String[basicLessons.length + 2];
		System.arraycopy(basicLessons, 0, fighter.lessons, 0, basicLessons.length);
		for(int n = 0; n < 2; n++) {
			int[] keys = specialKeys[2 * kind + n];
			// MIDP digit key codes equal the digits' character codes, so the cast prints the
			// digit. Kind 0 with n 0 has keys 4,5,4 and gives "Press 4,5 then 4 for the crescent
			// moon slash."
			String press = "Press " + (char)keys[0];
			for(int i = 1; i < keys.length - 1; i++) {
				press += "," + (char)keys[i];
			}
			fighter.lessons[basicLessons.length + n] = press + " then " + (char)keys[keys.length - 1]
					+ " for the " + specialNames[2 * kind + n] + ".";
		}
		return fighter;
	}

	public final void place(int side, int x, int y) {
		// Readies the fighter for a new round: idle, nothing pending and no combo.
		this.side = side;
		this.x = x;
		this.y = y;
		setAction(IDLE);
		pendingAction = IDLE;
		hits = 0;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getSide() {
		return side;
	}

	public final void setSide(int side) {
		this.side = side;
	}

	/**
	 * A jump cut short by another action lands at once.
	 */
	public final void setAction(byte action) {
		// Only move's JUMP case brings y back down, so a jump cut off mid-air by a hit or a
		// special would otherwise leave the fighter floating.
		if(this.action == JUMP && action != JUMP) {
			y = ground - height;
		}
		this.action = action;
		frame = action;
		actionStep = 0;
		hitDone = false;
		if(action == SPECIAL_1 || action == SPECIAL_2) {
			stance = 2;
		} else if(action == STRIKE) {
			stance = 1;
		} else {
			stance = 0;
		}
	}

	public final void special(int n) {
		// Clears pendingAction so the special ends in IDLE.
		pendingAction = IDLE;
		setAction(n == 1 ? SPECIAL_1 : SPECIAL_2);
	}

	/**
	 * Keys are ignored in the air, in a special, staggered or down, and an attack runs its course
	 * unless the key completes a special.
	 */
	public final void handleKey(int key) {
		// action >= SPECIAL_1 covers both specials, HURT and KNOCKED_OUT; WALK_STEP is only ever a
		// frame, never an action.
		if(action == JUMP || action >= SPECIAL_1) {
			return;
		}
		// This check runs before the attack guard below, so a key can turn a running strike or
		// kick into a special. The history is zeroed after a match so the same keys cannot fire
		// the special again on the next key.
		if(keyHistory != null) {
			for(int n = 0; n < 2; n++) {
				if(completes(specialKeys[2 * kind + n])) {
					for(int i = 0; i < keyHistory.length; i++) {
						keyHistory[i] = 0;
					}
					special(n + 1);
					return;
				}
			}
		}
		if(action >= STRIKE) {
			return;
		}
		boolean crouched = action == CROUCH;
		// Each action below ends in IDLE unless it sets pendingAction itself.
		pendingAction = IDLE;
		switch(key) {
		// -1 is a release: it ends a walk or a crouch and leaves any other action alone.
		case -1: if(action == WALK || crouched) {
					setAction(IDLE);
				 }
				 break;
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM6: direction = key == Canvas.KEY_NUM6 ? 1 : -1;
				 setAction(WALK);
				 break;
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		// The three key codes are consecutive, so keys 1, 2 and 3 give -1, 0 and 1.
		case Canvas.KEY_NUM3: direction = key - Canvas.KEY_NUM2;
				 // Upward start speed. With 2 added each frame, the jump rises 42 pixels over 6
				 // frames and is back down after 13.
				 lift = -12;
				 setAction(JUMP);
				 break;
		case Canvas.KEY_NUM8: setAction(CROUCH);
				 break;
		case Canvas.KEY_NUM5: setAction(STRIKE);
				 break;
		case Canvas.KEY_NUM9: if(crouched) {
					// When its 4 frames end, the low kick returns to the crouch it came from.
					pendingAction = CROUCH;
					setAction(LOW_KICK);
				 } else {
					setAction(KICK);
				 }
				 break;
		default: break;
		}
	}

	/**
	 * keyHistory holds the newest key first, so the sequence is compared from its end.
	 */
	private final boolean completes(int[] keys) {
		// For kind 0's first special, 4,5,4, keyHistory must start 4,5,4. keyHistory needs at
		// least as many slots as the longest sequence, which has four keys.
		for(int i = 0; i < keys.length; i++) {
			if(keyHistory[i] != keys[keys.length - 1 - i]) {
				return false;
			}
		}
		return true;
	}

	public final void tick() {
		// The CPU chooses before moving, so its new action moves on this same frame.
		if(mirrored) {
			think();
		}
		move();
		animate();
		hitOpponent();
	}

	/**
	 * Moves on the frame; a timed action that has run its length hands over to pendingAction.
	 */
	public final void animate() {
		actionStep++;
		// A walk alternates rows: odd steps show WALK_STEP and even steps show the WALK row.
		frame = action == WALK && actionStep % 2 == 1 ? WALK_STEP : action;
		// A STRIKE lasts 4, so on its fourth tick it hands over to pendingAction. Actions with 0
		// never end here.
		if(durations[action] > 0 && actionStep >= durations[action]) {
			setAction(pendingAction);
		}
	}

	private final void move() {
		switch(action) {
		// Meeting an edge while walking stops the walk.
		case WALK: x += direction * speed;
				   if(keepInside()) {
					   setAction(IDLE);
				   }
				   break;
		case JUMP: x += direction * speed;
				   keepInside();
				   // Position takes the old speed before gravity adds 2 to it.
				   y += lift;
				   lift += 2;
				   // Landing goes through setAction, which snaps y to the floor because the action
				   // was still JUMP.
				   if(y >= ground - height) {
					   setAction(IDLE);
				   }
				   break;
		case SPECIAL_1:
		// A special drives the fighter forward, toward the side it faces.
		case SPECIAL_2: x += side == 0 ? speed : -speed;
						keepInside();
						break;
		default: break;
		}
	}

	/**
	 * The edges are the stage's in a duel and the screen's elsewhere. Returns whether one was met.
	 */
	private final boolean keepInside() {
		// In a duel the stage spans twice the stage image's width. The test is inclusive, so
		// standing exactly at 0 counts as meeting the edge.
		int right = Game.screenWidth - width;
		if(DuelCanvas.instance != null) {
			right = DuelCanvas.instance.stageImage.getWidth() * 2 - width;
		}
		if(x <= 0 || x >= right) {
			x = x <= 0 ? 0 : right;
			return true;
		}
		return false;
	}

	/**
	 * An attack lands once, on an opponent within reach in front. Only a duel has an opponent.
	 */
	private final void hitOpponent() {
		DuelCanvas duel = DuelCanvas.instance;
		// Only STRIKE through SPECIAL_2 attack; HURT and the actions after it do not.
		if(duel == null || hitDone || action < STRIKE || action > SPECIAL_2) {
			return;
		}
		Fighter opponent = duel.getOpponent(this);
		// The attack box is the body widened by reach on the facing side: from x to x + width +
		// reach when facing right, and from x - reach when facing left.
		int front = side == 0 ? x : x - reach;
		if(opponent == null || opponent.action == KNOCKED_OUT
				|| !DuelCanvas.overlaps(front, width + reach, opponent.x, opponent.width)
				|| !DuelCanvas.overlaps(y, height, opponent.y, opponent.height)) {
			return;
		}
		hitDone = true;
		// Kicks and low kicks deal 8, a strike 10 with a weapon or 5 without, and a special 15.
		int damage = 8;
		if(action == STRIKE) {
			damage = effect == null ? 5 : 10;
		} else if(action >= SPECIAL_1) {
			damage = 15;
			if(opponent.effect != null) {
				Effect weapon = opponent.effect;
				// The knocked weapon starts centred just above its owner, flies 6 pixels a frame
				// away from the attacker and 10 upward, and moves into the duel's effects slot for
				// the owner's index.
				weapon.x = opponent.x + opponent.width / 2 - weapon.width / 2;
				weapon.y = opponent.y - weapon.height - 1;
				weapon.offsetX = side == 0 ? 6 : -6;
				weapon.offsetY = -10;
				duel.effects[opponent.index] = weapon;
				opponent.effect = null;
			}
		}
		// A full power bar doubles a special and empties.
		if(action >= SPECIAL_1 && stamina == 100) {
			// A special on a full bar deals 30 and leaves stamina at 0. Any other hit from 90
			// takes stamina to 100.
			damage *= 2;
			stamina = 0;
		} else {
			stamina = Math.min(100, stamina + 20);
		}
		hits++;
		maxHits = Math.max(maxHits, hits);
		opponent.hits = 0;
		// Clamped at 0 before the byte cast, and the hit also breaks the opponent's run of hits.
		opponent.energy = (byte)Math.max(0, opponent.energy - damage);
		if(opponent.energy > 0) {
			opponent.setAction(HURT);
		} else {
			opponent.setAction(KNOCKED_OUT);
			// Only a knockout that happens while the duel is in state 0 moves it to state 5; later
			// hits leave the state alone.
			if(duel.state == 0) {
				duel.state = 5;
				duel.phase = 1;
				duel.phaseStart = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The CPU walks in and, once close, attacks on a share of frames that grows with the level.
	 */
	private final void think() {
		DuelCanvas duel = DuelCanvas.instance;
		// The CPU acts only in state 0 and only while idle or walking, so it never cuts into its
		// own attacks.
		if(duel == null || duel.state != 0 || (action != IDLE && action != WALK)) {
			return;
		}
		Fighter opponent = duel.getOpponent(this);
		int toward = opponent.x > x ? 1 : -1;
		// Gap between the facing edges. With the opponent at 150 and this fighter at 100 with
		// width 40, the gap is 10.
		int gap = toward > 0 ? opponent.x - x - width : x - opponent.x - opponent.width;
		if(gap > reach / 2) {
			// A walk already heading the right way is not pressed again, so it is not restarted
			// each frame.
			if(action == IDLE || direction != toward) {
				handleKey(toward > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
			}
		} else if(2 * Game.random() < DuelCanvas.defaultLevel + Game.stage) {
			// 0 strikes, 1 kicks, and 2 and 3 start specials 1 and 2.
			int move = Game.random() % 4;
			if(move < 2) {
				handleKey(move == 0 ? Canvas.KEY_NUM5 : Canvas.KEY_NUM9);
			} else {
				special(move - 1);
			}
		} else if(action == WALK) {
			// Close but not attacking: a release stops the walk.
			handleKey(-1);
		}
	}

	public final void draw(Graphics g) {
		if(sheet == null) {
			return;
		}
		int left = x;
		if(DuelCanvas.instance != null) {
			left -= DuelCanvas.cameraX;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Clipping to one row and shifting the sheet up by frame * height shows only the current
		// frame; the caller's clip is restored afterwards.
		g.clipRect(left, y, width, height);
		DirectUtils.getDirectGraphics(g).drawImage(sheet, left, y - frame * height,
				Graphics.TOP | Graphics.LEFT, side);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final int getHitX() {
		return x;
	}

	public final int getHitY() {
		return y;
	}

	public final int getHitWidth() {
		return width;
	}

	public final int getHitHeight() {
		return height;
	}

	public final void dispose() {
		// After this, draw returns at once, and a strike counts as unarmed.
		sheet = null;
		effect = null;
	}
}
