/*
 * Runs a one-on-one duel on a full-screen canvas. A thread in run steps the game about every 100
 * ms: it calls updateState, then each fighter's tick, then updateCamera and, once the clock is
 * running, tickTimer, and repaint then draws the scene through paint. Play is a state machine held
 * in state and phase. State 2 shows the intro texts, 3 starts the clock, 0 is the fight, 5 decides
 * the round, 7, 9 and 10 show a win, loss or draw, and 8 counts bonus points into the score. The
 * single instance comes from getInstance and is dropped by release, and key events reach fighter 0
 * only while inputEnabled is set or the game is paused.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DuelCanvas extends FullCanvas implements Runnable {
  /**
   * Set by getInstance on its first call and cleared by release; updateState and drawEffects reach
   * some fields through it rather than through this.
   */
  public static DuelCanvas instance = null;
  public static byte defaultLevel = 10;
  public Fighter[] fighters = null;
  public Effect[] effects = null;
  /**
   * The five most recent keys, newest at index 0; keyPressed hands this same array to fighter 0,
   * so the fighter reads the sequence without a copy.
   */
  private int[] keyHistory;
  /**
   * Index into the resource bundle for the stage image, and into Game.topColors and
   * Game.bottomColors for the bands above and below that image.
   */
  private byte stage;
  public Image stageImage;
  /**
   * Milliseconds added to nextFrameTime on each loop pass, so the loop aims at 10 steps a second.
   */
  private long frameDelay;
  /**
   * Wall-clock time the loop sleeps until; run moves it to now plus 1 once the clock has passed
   * it, so the sleep is never negative.
   */
  private long nextFrameTime;
  static Sound startSound;
  /**
   * Horizontal scroll of the view in stage pixels; the stage is drawn at -cameraX, and
   * placeFighters adds it to the start positions.
   */
  public static int cameraX;
  /**
   * Set true by updateState only during the fight (state 0); keyPressed also clears it while one
   * key is being handled.
   */
  public boolean inputEnabled;
  public boolean exitRequested;
  public boolean running;
  /**
   * Fill color for an energy bar under 10 px wide; drawHud flips it between two colors once per
   * paint while either bar is low. The starting value matches neither, so the first flip yields
   * 16777215.
   */
  int blinkColor;
  /**
   * Points still to be moved into fighter 0's score during the tally; every tally phase loads a
   * multiple of 100, so the 100-point steps in drainCounter end at exactly 0.
   */
  int tallyPoints;
  boolean paused;
  boolean showStatus;
  static Sound roundSound;
  /**
   * Sub-step within the current state, read according to state: in state 2 phases 1 to 3 pick the
   * intro text, and in state 8 they pick the tally line.
   */
  byte phase;
  /**
   * Wall time at which the current phase began; updateState and drainCounter measure their 2000 ms
   * and 1500 ms delays from it.
   */
  long phaseStart;
  /**
   * Wall time at which the pause began, or 0 when not paused; gameTime treats any positive value
   * as paused and returns it unchanged.
   */
  long pauseStart;
  /**
   * Sum of the lengths of finished pauses, subtracted from wall time by gameTime.
   */
  long totalPaused;
  /**
   * Game time at which the next second comes off the clock; it starts at 0, so the first tickTimer
   * call takes a second off at once.
   */
  long nextSecondTime;
  /**
   * Seconds left on the round clock, set to 60 by resetRound; a value of 99 is never counted down.
   */
  long timeLeft;
  boolean timerRunning;
  /**
   * Vertical offset added to the background, the stage image and the effect labels; shake moves it
   * in steps of 4.
   */
  byte shakeOffset;
  /**
   * shake turns direction once shakeOffset reaches plus or minus this value.
   */
  byte shakeLimit;
  /**
   * Current play state; the constructor sets it to 2 with phase 0, so the first round opens with
   * the intro texts.
   */
  byte state;
  /**
   * Last color handed out for a full stamina bar; staminaColor flips it on each call, so a full
   * bar flashes.
   */
  int flashState;
  boolean shakeUp;

  /**
   * The canvas is built only on the first call. Every call reloads the sounds and resets the
   * round. kinds needs at least two entries.
   */
  public static final DuelCanvas getInstance(
      String[] names,
      boolean[] normal,
      int[] kinds,
      byte stage,
      int startEnergy) {
    if (instance == null) {
      instance = new DuelCanvas(names, normal, kinds, stage, startEnergy);
    }
    startSound = new Sound(Game.startSoundData, 1);
    instance.resetRound();
    // Only kinds[1] is read on later calls; names, normal, kinds[0], stage and startEnergy take
    // effect only when the canvas is first built.
    roundSound = Game.loadSound(Game.readSound(kinds[1]));
    Game.playSound(roundSound);
    return instance;
  }

  public final void setPaused(boolean value) {
    // Pausing stores the start time; while pauseStart is positive gameTime returns it, so the
    // round clock stands still.
    if (value) {
      this.paused = value;
      this.pauseStart = System.currentTimeMillis();
      return;
    }
    // Resuming adds the length of this pause to totalPaused. gameTime subtracts it from the clock.
    this.totalPaused += System.currentTimeMillis() - this.pauseStart;
    // Zeroing pauseStart is the sign gameTime checks to let the clock run again.
    this.pauseStart = 0L;
    this.paused = false;
  }

  /**
   * Builds one fighter per name from the parallel arrays names, normal and kinds, so normal and
   * kinds must be at least as long as names, and resetRound later needs at least two.
   */
  private DuelCanvas(
      String[] names,
      boolean[] normal,
      int[] kinds,
      int stage,
      int startEnergy) {
    this.keyHistory = new int[5];
    this.stageImage = null;
    this.frameDelay = 100L;
    this.nextFrameTime = 0L;
    this.running = true;
    this.blinkColor = 268435455;
    this.tallyPoints = 0;
    this.showStatus = false;
    this.timeLeft = 0L;
    this.timerRunning = false;
    this.shakeOffset = 0;
    this.shakeLimit = 4;
    this.state = 2;
    this.flashState = 0;
    this.shakeUp = true;
    this.stage = (byte) stage;
    // The stage image is loaded before anything else; resetRound reads its width for the camera
    // and drawBackground draws it.
    loadStage();
    System.gc();
    this.fighters = new Fighter[names.length];
    for (int i = 0; i < names.length; i++) {
      this.fighters[i] = Fighter.create(names[i], normal[i], kinds[i], i);
    }
    // placeFighters overwrites this with Game.startEnergy whenever resetRound runs, and
    // getInstance calls resetRound right after building.
    this.fighters[0].energy = (byte) startEnergy;
    // One effect slot per fighter, all empty at first; slot i is always paired with fighter i.
    this.effects = new Effect[names.length];
  }

  /**
   * Restarts the clock at 60 s, puts the camera at half the stage image width and places both
   * fighters; stageImage must already be loaded.
   */
  public final void resetRound() {
    this.timeLeft = 60L;
    cameraX = this.stageImage.getWidth() / 2;
    placeFighters();
  }

  public final void loadStage() {
    this.stageImage = loadStageImage(this.stage);
  }

  /**
   * Reads every entry of /b.dat through Game.readBundle and decodes entry stage as an image, so
   * stage must be a valid index in that bundle. A failure to close the stream is ignored, since
   * the image is already decoded by then.
   */
  public static final Image loadStageImage(int stage) {
    InputStream is = Game.getInstance().getClass().getResourceAsStream("/b.dat");
    byte[][] bundle = Game.readBundle(new DataInputStream(is));
    Image image = Image.createImage(bundle[stage], 0,
        bundle[stage].length);

    try {
      is.close();
    } catch (Throwable t) {
    }

    return image;
  }

  /**
   * Stops the loop by clearing running, disposes each fighter and clears instance, so the next
   * getInstance builds a new canvas; instance must be set when this is called.
   */
  public static final void release() {
    instance.running = false;
    for (int i = 0; i < instance.fighters.length; i++) {
      instance.fighters[i].dispose();
    }
    instance.fighters = null;
    instance.stageImage = null;
    instance = null;
    System.gc();
  }

  /**
   * Fighter 0 starts at the left screen edge and fighter 1 at the right, flipped and mirrored,
   * both standing on Fighter.ground. Adding cameraX puts the positions in stage coordinates.
   * Fighter 1 always starts with 100 energy and fighter 0 with Game.startEnergy.
   */
  public final void placeFighters() {
    this.fighters[0].place(
        0, 0 + cameraX,
        Fighter.ground
            - this.fighters[0].height);
    this.fighters[0].energy = (byte) Game.startEnergy;
    this.fighters[1].place(
        DirectGraphics.FLIP_HORIZONTAL,
        getWidth()
            - this.fighters[1].width
            + cameraX,
        Fighter.ground
            - this.fighters[1].height);
    this.fighters[1].mirrored = true;
    this.fighters[1].energy = 100;
    // An effect still travelling is handed to its own fighter with frame 0 and its slot is
    // emptied, so none is carried into the new round.
    if (this.effects != null) {
      for (int i = 0; i < this.effects.length; i++) {
        if (this.effects[i] != null) {
          this.fighters[i].effect = this.effects[i];
          this.fighters[i].effect.frame = 0;
          this.effects[i] = null;
        }
      }
      return;
    }
  }

  /**
   * While paused, only the pause text and the two soft labels are drawn; the labels match keys -6
   * (resume) and -7 (end) in keyPressed. Any exception is swallowed, leaving a partly drawn frame.
   */
  public final void paint(Graphics g) {
    try {
      if (!this.paused) {
        switch (this.state) {
          case 0:
          case 2:
          case 3:
          case 5:
          case 7:
          case 8:
          case 9:
          case 10:
            drawBackground(g);
            // The fighter drawn second ends up on top: when fighter 0's stance is 1 or 2 it is
            // drawn last, otherwise fighter 1 is.
            if ((this.fighters[0].stance != 2)
                && (this.fighters[0].stance != 1)) {
              this.fighters[0].draw(g);
              this.fighters[1].draw(g);
            } else {
              this.fighters[1].draw(g);
              this.fighters[0].draw(g);
            }
            if (this.showStatus) {
              drawStatus(g);
            }
            drawHud(g);
            // Round clock, centered at the top of the screen.
            Game.drawSmallText(g,
                Long.toString(this.timeLeft),
                getWidth() / 2
                    - Game.smallFont
                        .stringWidth(Long.toString(this.timeLeft)) / 2,
                3, 16752439,
                0);
            drawEffects(g);
            g.setColor(0);
        }
      } else {
        Game.drawText(
            g, "PAUSE",
            getWidth() / 2 - Game.smallFont.stringWidth("PAUSE") / 2,
            getHeight() / 2 - Game.smallFont.getHeight() / 2);
        Game.drawText(g, "CONTINUE", "QUIT");
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Each live effect advances once per paint, with a delay chosen from its owner's kind. It then
   * gets a label 4 px to its left, P1 for slot 0 and CPU otherwise, shifted along with the screen
   * shake.
   */
  public final void drawEffects(Graphics g) {
    for (int i = 0; i < this.effects.length; i++) {
      if (this.effects[i] != null) {
        this.effects[i].update(effectDelay(this.effects[i]),
            this.effects[i].offsetX, this.effects[i].offsetY);
        if (i == 0) {
          Game.drawLabel(g, 0, "P1", this.effects[i].getX() - 4,
              this.effects[i].getY() + instance.shakeOffset, 16712707);
        } else {
          Game.drawLabel(g, 0, "CPU", this.effects[i].getX() - 4,
              this.effects[i].getY() + instance.shakeOffset, 16712707);
        }
        this.effects[i].draw(g);
      }
    }
  }

  /**
   * Kinds 0 and 1 give 5, kind 2 gives 3, and any other kind gives 4.
   */
  private final int effectDelay(Effect effect) {
    switch (effect.owner.kind) {
      case 0:
      case 1:
        return 5;
      case 2:
        return 3;
    }
    return 4;
  }

  /**
   * For each fighter, draws an energy bar at the top, one dot per win under it and a stamina bar
   * at the bottom; the left set belongs to fighter 0 and the right set to fighter 1.
   */
  public final void drawHud(Graphics g) {
    int left = 0;

    int width = 0;
    if (this.fighters[0].energy > 0) {
      // Energy scales to at most 39 px, so energy 50 gives 39*50/100 = 19 px. At energy 25 or less
      // the width is under 10 and the bar blinks.
      width = 39 * this.fighters[0].energy / 100;
      if (width > 39)
        width = 39;
    }

    boolean isLowHealth = width < 10;
    if (isLowHealth) {
      this.blinkColor = this.blinkColor == 16777215 ? 16714757
          : 16777215;
      g.setColor(0);
      g.drawRect(10, 3, 40, 7);
      g.setColor(this.blinkColor);
      g.fillRect(11, 4, width, 6);
    } else {
      g.setColor(0);
      g.drawRect(10, 3, 40, 7);
      g.setColor(46, 195, 43);
      g.fillRect(11, 4, width,
          6);
    }

    for (int i = 0; i < this.fighters[0].wins; i++) {
      g.setColor(0);
      g.drawArc(10 + 10 * i, 12, 5, 5, 360, 360);
      g.setColor(46, 195, 43);

      g.fillArc(10 + 10 * i, 12, 5,
          5, 360, 360);
    }

    width = 0;
    if (this.fighters[1].energy > 0) {
      width = 39 * this.fighters[1].energy / 100;
      if (width > 39)
        width = 39;
    }

    if (width < 10) {
      // The second bar flips blinkColor only when the first did not, so when both are low they
      // blink together with a single flip per paint.
      if (!isLowHealth)
        this.blinkColor = this.blinkColor == 16777215 ? 16714757
            : 16777215;
      g.setColor(0);
      g.drawRect(getWidth() - 10 - 40, 3, 40, 7);
      g.setColor(this.blinkColor);
      g.fillRect(getWidth() - 9 - 40, 4, width, 6);
    } else {
      g.setColor(0);
      g.drawRect(getWidth() - 10 - 40, 3, 40, 7);
      g.setColor(46, 195, 43);
      g.fillRect(
          getWidth() - 9
              - 40,
          4, width, 6);
    }
    // Fighter 1's win dots start 2 px inside the left edge of its energy bar frame.
    left = getWidth() - 10
        - 40 +
        2;
    for (int i = 0; i < this.fighters[1].wins; i++) {
      g.setColor(0);
      g.drawArc(left + 10 * i, 12, 5, 5, 360, 360);
      g.setColor(46, 195, 43);

      g.fillArc(left + 10 * i, 12, 5,
          5, 360, 360);
    }

    g.setColor(0);
    g.drawRect(10, getHeight() - 4 - 3, 30, 4);
    g.drawRect(
        getWidth() - 10 - 30,
        getHeight()
            - 4 - 3, 30, 4);

    width = 0;
    if (this.fighters[0].stamina > 0) {
      // Stamina scales to at most 29 px, and the color follows the filled share of the bar:
      // stamina 60 gives 17 px, and 17*100/29 = 58 percent.
      width = 29 * this.fighters[0].stamina / 100;
      if (width > 29)
        width = 29;
    }

    g.setColor(staminaColor(width * 100 / 29));

    g.fillRect(11, getHeight() - 4 - 2, width, 3);

    width = 0;
    if (this.fighters[1].stamina > 0) {
      width = 29 * this.fighters[1].stamina / 100;
      if (width > 29)
        width = 29;
    }

    g.setColor(staminaColor(width * 100 / 29));

    g.fillRect(
        getWidth() - 9
            - 30,
        getHeight()
            - 4 - 2, width, 3);
  }

  /**
   * Below 25, 25 to 49 and 50 to 74 each map to a fixed color, and 75 to 99 map to 16714757.
   * Exactly 100, reached only at stamina 100 or more, alternates between 16777215 and 16714757 on
   * each call.
   */
  public final int staminaColor(int percent) {
    if (percent < 25)
      return 3064619;
    if (percent < 50)
      return 16251403;
    if (percent < 75)
      return 16760631;
    if (percent == 100) {
      if (this.flashState == 16777215) {
        this.flashState = 16714757;
        return 16714757;
      }

      this.flashState = 16777215;
      return 16777215;
    }

    return 16714757;
  }

  /**
   * Aims the view between the two fighters, and moves it only when the target lies strictly
   * between 0 and twice the stage width minus the screen width.
   */
  public final void updateCamera() {
    if (this.fighters[0].getX() <= this.fighters[1].getX()) {
      // Gap between the fighters, reduced by any difference in their widths.
      int space = this.fighters[1].getX() - this.fighters[0].getX() - this.fighters[0].width;
      if (this.fighters[1].width > this.fighters[0].width) {
        space -= this.fighters[1].width - this.fighters[0].width;
      } else if (this.fighters[0].width > this.fighters[1].width)
        space -= this.fighters[0].width - this.fighters[1].width;

      int cameraTarget = this.fighters[0].getX() +
          this.fighters[0].width + space / 2 -
          getWidth() / 2;
      if ((cameraTarget > 0) &&
          (cameraTarget < this.stageImage.getWidth() * 2 -
              getWidth())) {
        int speed = 7;
        // Moving left is limited to 7 px per step, while moving right snaps: with cameraX 100, a
        // target of 80 gives 93 and a target of 120 gives 120.
        if (cameraX - cameraTarget < speed)
          cameraX = cameraTarget;
        else
          cameraX -= speed;
      }
    } else {
      // Here fighter 1 is on the left; half of any width difference is added to the gap instead of
      // the whole difference being taken away.
      int space = this.fighters[0].getX() - this.fighters[1].getX() - this.fighters[0].width;
      if (this.fighters[1].width > this.fighters[0].width) {
        space += (this.fighters[1].width - this.fighters[0].width) / 2;
      } else if (this.fighters[0].width > this.fighters[1].width) {
        space += (this.fighters[0].width - this.fighters[1].width) / 2;
      }
      int cameraTarget = this.fighters[1].getX() +
          this.fighters[1].width + space / 2 -
          getWidth() / 2;
      if ((cameraTarget > 0) &&
          (cameraTarget < this.stageImage.getWidth() * 2 -
              getWidth())) {
        int speed = 7;
        // Mirror of the case above: moving right is limited to 7 px per step, while moving left
        // snaps at once.
        if (cameraTarget - cameraX < speed)
          cameraX = cameraTarget;
        else
          cameraX += speed;
      }
    }
  }

  /**
   * Fills the band above the stage image with the stage's top color and the band below with its
   * bottom color, then draws the image centered vertically; all three move with shakeOffset.
   */
  private final void drawBackground(Graphics g) {
    g.setColor(268435455);

    g.fillRect(0, 0, getWidth(), getHeight());
    // Resets any clip left on g to the full screen before the fills.
    g.setClip(0, 0, getWidth(), getHeight());

    g.setColor(Game.topColors[this.stage]);
    g.fillRect(0, 0, getWidth(), getHeight() / 2 -
        this.stageImage
            .getHeight() / 2 +
        this.shakeOffset);
    g.setColor(Game.bottomColors[this.stage]);
    g.fillRect(0, getHeight() / 2 +
        this.stageImage
            .getHeight()
            / 2 +
        this.shakeOffset,
        getWidth(),
        getHeight() - (
            getHeight()
                / 2 +
                this.stageImage
                    .getHeight()
                    / 2) -
            this.shakeOffset);
    // The stage image is drawn twice side by side, so the scrollable world is twice the image
    // width.
    g.drawImage(this.stageImage, -cameraX,
        getHeight() / 2 - this.stageImage.getHeight() / 2 +
            this.shakeOffset,
        Graphics.TOP | Graphics.LEFT);

    g.drawImage(this.stageImage,
        -cameraX + this.stageImage.getWidth(),
        getHeight() / 2 - this.stageImage.getHeight() / 2 +
            this.shakeOffset,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns the first fighter that is not the same object as the argument; with two fighters that
   * is the other one.
   */
  public final Fighter getOpponent(Fighter fighter) {
    for (int i = 0; i < this.fighters.length; i++) {
      if (this.fighters[i] != fighter) {
        return this.fighters[i];
      }
    }
    return null;
  }

  /**
   * The ranges are closed, so edges that only touch count: posA 0 with size 10 and posB 10 with
   * size 5 give true.
   */
  static final boolean overlaps(
      int posA,
      int sizeA,
      int posB,
      int sizeB) {
    return (posA <= posB + sizeB) && (posA + sizeA >= posB);
  }

  /**
   * Offsets from 0 with limit 4 run 4, 4, 0, -4, -4, 0, 4; the call that finds a limit only turns
   * direction, so each extreme lasts two calls.
   */
  public final void shake() {
    if (this.shakeUp) {
      if (this.shakeOffset < this.shakeLimit) {
        this.shakeOffset += 4;
      } else {
        this.shakeUp = false;
      }
    } else if (this.shakeOffset > -this.shakeLimit) {
      this.shakeOffset -= 4;
    } else {
      this.shakeUp = true;
    }
  }

  protected final void showNotify() {
  }

  /**
   * Hiding the canvas pauses the game; showNotify does nothing, so play resumes only through key
   * -6.
   */
  protected final void hideNotify() {
    setPaused(true);
  }

  public final void run() {
    while (this.running) {
      try {
        if (!this.paused) {
          long time = System.currentTimeMillis();
          if (time > this.nextFrameTime) {
            this.nextFrameTime = (time + 1L);
          }
          try {
            Thread.yield();
            Thread.sleep(this.nextFrameTime - time);
          } catch (Throwable t) {
          }
          // exitRequested ends the thread after the sleep, before any further update.
          if (this.exitRequested) {
            return;
          }
          this.nextFrameTime += this.frameDelay;
          // Outside states 0 and 2, both fighters are held in IDLE on each step unless they are in
          // KNOCKED_OUT, so no moves happen while a round is decided or scored.
          if ((this.state != 0)
              && (this.state != 2)) {
            if (this.fighters[0].action != Fighter.KNOCKED_OUT) {
              this.fighters[0].setAction(Fighter.IDLE);
            }
            if (this.fighters[1].action != Fighter.KNOCKED_OUT) {
              this.fighters[1].setAction(Fighter.IDLE);
            }
          }
          updateState();
          updateFighters();
          updateCamera();
          if (this.timerRunning) {
            tickTimer();
          }
          System.gc();
          try {
            Thread.yield();
          } catch (Throwable t) {
          }
        }
        // The repaint runs even while paused, which is how the pause screen gets drawn; only the
        // updates are skipped.
        repaint();
        serviceRepaints();
      } catch (Throwable t) {
      }
    }

  }

  /**
   * Wall time minus paused time; while paused it returns pauseStart. After a 3000 ms pause,
   * readings stay 3000 ms below the wall clock.
   */
  private final synchronized long gameTime() {
    if (this.pauseStart > 0L)
      return this.pauseStart;
    return System.currentTimeMillis() -
        this.totalPaused;
  }

  /**
   * Takes one second off when game time passes nextSecondTime, then schedules the next second 1000
   * ms of game time later; pauses push that back because gameTime leaves them out.
   */
  public final void tickTimer() {
    if (this.nextSecondTime < gameTime()) {
      if (this.timeLeft != 99L) {
        this.timeLeft -= 1L;
      }
      this.nextSecondTime = (gameTime() + 1000L);
    }
    // A clock that reaches 0 during the fight ends the round through state 5 phase 1, the same
    // move updateState makes in state 0.
    if ((this.timeLeft <= 0L)
        && (this.state == 0)) {
      this.phase = 1;
      this.phaseStart = System.currentTimeMillis();
      this.state = 5;
    }
  }

  public final void updateFighters() {
    for (int i = 0; i < this.fighters.length; i++) {
      this.fighters[i].tick();
    }
  }

  public final void drawStatus(Graphics g) {
    switch (this.state) {
      case 2:
        switch (this.phase) {
          case 1:
            Game.drawText(g, "EN GARDE",
                getWidth() / 2
                    - Game.largeFont
                        .stringWidth("EN GARDE") / 2,
                getHeight() / 2 -
                    Game.largeFont
                        .getHeight() - 10,
                16752439, 0);
            break;
          case 2:
            if (Game.duelMode) {
              Game.drawText(g, "DUEL",
                  getWidth() / 2 -
                      Game.largeFont
                          .stringWidth("DUEL") /
                          2,
                  getHeight() / 2 -
                      Game.largeFont
                          .getHeight() - 10,
                  16752439, 0);
            } else {
              // The round number is the total of wins so far plus 1, so wins of 1 and 0 show DUEL
              // 2.
              int duel = this.fighters[0].wins + this.fighters[1].wins + 1;
              Game.drawText(g, "DUEL " + duel,
                  getWidth() / 2
                      - Game.largeFont
                          .stringWidth("DUEL " + duel) / 2,
                  getHeight() / 2 -
                      Game.largeFont
                          .getHeight() - 10,
                  16752439, 0);
            }
            break;
          case 3:
            Game.drawText(g, "BEGIN",
                getWidth() / 2 -
                    Game.largeFont
                        .stringWidth("BEGIN") / 2,
                getHeight() / 2 -
                    Game.largeFont
                        .getHeight() - 10,
                16752439, 0);
        }

        break;
      case 7:
        Game.drawText(g, "YOU WIN",
            getWidth() / 2 -
                Game.largeFont
                    .stringWidth("YOU WIN") / 2,
            getHeight() / 2 -
                Game.largeFont
                    .getHeight() - 10,
            16752439, 0);

        break;
      case 8:
        switch (this.phase) {
          case 1:
            Game.drawText(g,
                "HEALTH: " + this.tallyPoints,
                getWidth() / 2
                    - Game.smallFont
                        .stringWidth("HEALTH: " + this.tallyPoints) / 2,
                getHeight() / 2 -
                    Game.smallFont.getHeight() - 30);

            break;
          case 2:
            Game.drawText(g,
                "PERFECT: " + this.tallyPoints,
                getWidth() / 2
                    - Game.smallFont
                        .stringWidth("PERFECT: " + this.tallyPoints) / 2,
                getHeight() / 2 -
                    Game.smallFont.getHeight() - 30);

            break;
          case 3:
            Game.drawText(g,
                "HITS: " + this.tallyPoints,
                getWidth() / 2
                    - Game.smallFont.stringWidth("HITS: "
                        + this.tallyPoints) / 2,
                getHeight() / 2
                    - Game.smallFont.getHeight() -
                    30);

            break;
          case 4:
            Game.drawText(g,
                "TIME: " + this.tallyPoints,
                getWidth() / 2
                    - Game.smallFont.stringWidth("TIME: "
                        + this.tallyPoints) / 2,
                getHeight() / 2
                    - Game.smallFont.getHeight() -
                    30);
        }

        // The running score is shown in phases 1 to 5, under whichever tally line is current.
        if ((this.phase > 0) &&
            (this.phase < 6)) {
          Game.drawText(g,
              "SCORE: " + this.fighters[0].score,
              getWidth() / 2
                  - Game.smallFont
                      .stringWidth("SCORE: " + this.fighters[0].score) / 2,
              getHeight() / 2 -
                  Game.smallFont.getHeight() - 10);
        }

        break;
      case 9:
        Game.drawText(g, "YOU LOSE",
            getWidth() / 2
                - Game.largeFont
                    .stringWidth("YOU LOSE") / 2,
            getHeight() / 2 -
                Game.largeFont
                    .getHeight() - 10,
            16752439, 0);

        break;
      case 10:
        Game.drawText(g, "DRAW",
            getWidth() / 2 -
                Game.largeFont
                    .stringWidth("DRAW") / 2,
            getHeight() / 2 -
                Game.largeFont
                    .getHeight() - 10,
            16752439, 0);
    }
  }

  public final void updateState() {
    try {
      switch (this.state) {
        case 0:
          if ((this.timeLeft <= 0L)
              && (this.state == 0)) {
            this.state = 5;
            this.phase = 1;
            this.phaseStart = System.currentTimeMillis();
          }
          this.inputEnabled = true;
          break;
        case 2:
        case 9:
        case 10:
        case 7:
          this.inputEnabled = false;
          // States 2, 7, 9 and 10 share a phase timer: phase 0 shows the text and starts phase 1,
          // and later phases advance 2000 ms apart.
          switch (this.phase) {
            case 0:
              this.showStatus = true;
              this.phase = 1;
              this.phaseStart = System.currentTimeMillis();
              break;
            case 1:
              // A loss jumps to phase 3, restarts the timer and falls through, so it ends 2000 ms
              // later in the branch below.
              if (this.state == 9) {
                this.phaseStart = System.currentTimeMillis();
                this.phase = 3;
              }
            case 2:
            case 3:
              // A win moves to the tally (state 8) once the phase reaches 3. tallyPoints starts at
              // energy * 100, so energy 40 gives 4000 points to drain.
              if ((this.phase == 3)
                  && (this.state == 7)) {
                this.state = 8;
                this.showStatus = true;
                this.phase = 1;
                this.phaseStart = System.currentTimeMillis();
                this.tallyPoints =
                    (this.fighters[0].energy * 100);
              } else if (System.currentTimeMillis() - this.phaseStart > 2000L) {
                // States 2 and 7 step on to the next phase, while 9 and 10 end here. Duel mode
                // calls Game.endRound with fighter 1. Otherwise a new round starts while neither
                // fighter has 2 wins and fewer than Game.maxRounds rounds are done, and if not,
                // the side with more wins is passed to Game.endRound.
                if ((this.state != 9) &&
                    (this.state != 10)) {
                  this.phase++;
                } else if (System.currentTimeMillis() - this.phaseStart > 1500L) {
                  if (Game.duelMode) {
                    Game.endRound(this.fighters[1], false, true);
                  } else if ((this.fighters[0].wins < 2) &&
                      (this.fighters[1].wins < 2) && (this.fighters[0].wins + this.fighters[1].wins < Game.maxRounds)) {
                    resetRound();
                    instance.state = 2;
                    this.phase = 0;
                    this.phaseStart = System.currentTimeMillis();
                  } else if (this.fighters[0].wins > this.fighters[1].wins)
                    Game.endRound(this.fighters[0], true, true);
                  else {
                    Game.endRound(this.fighters[1], false, true);
                  }
                }
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            case 4:
              // After the last intro text the fight starts by way of state 3.
              if (this.state == 2) {
                this.state = 3;
                this.phase = 0;
                this.showStatus = false;
              }
              break;
          }
          break;
        // State 3 lasts a single step: it starts the clock and enters the fight.
        case 3:
          this.timerRunning = true;
          this.state = 0;
          break;
        case 5:
          if (this.fighters[0].pendingAction == Fighter.IDLE) {
            this.fighters[0].setAction(Fighter.IDLE);
          }
          if (this.fighters[1].pendingAction == Fighter.IDLE) {
            this.fighters[1].setAction(Fighter.IDLE);
          }
          this.timerRunning = false;
          switch (this.phase) {
            case 1:
              this.showStatus = true;
              // For up to 1000 ms after a knockout the screen shakes; otherwise, or once that time
              // is up, the shake stops and the next step decides the result.
              if ((System.currentTimeMillis() - this.phaseStart < 1000L) && (
                  (this.fighters[0].action == Fighter.KNOCKED_OUT) ||
                      (this.fighters[1].action == Fighter.KNOCKED_OUT))) {

                instance.shake();
              } else {
                this.shakeOffset = 0;
                this.phase = 2;
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            case 2:
              // A fighter 1 in KNOCKED_OUT is always a win for fighter 0; otherwise energy
              // decides, higher wins, equal draws and lower loses. In duel mode the win counts
              // stay unchanged.
              if (instance.fighters[1].action != Fighter.KNOCKED_OUT) {
                if (instance.fighters[0].energy > instance.fighters[1].energy) {
                  this.state = 7;
                  if (!Game.duelMode) {
                    this.fighters[0].wins += 1;
                  }
                  this.phase = 1;
                } else if (instance.fighters[1].energy == instance.fighters[0].energy) {
                  this.state = 10;
                  this.phase = 1;
                } else {
                  this.state = 9;
                  if (!Game.duelMode) {
                    this.fighters[1].wins += 1;
                  }
                  this.phase = 1;
                }
              } else {
                this.state = 7;
                if (!Game.duelMode) {
                  this.fighters[0].wins += 1;
                }
                this.phase = 1;
              }
          }
          break;
        case 8:
          this.showStatus = true;
          switch (this.phase) {
            case 1:
              // Tally order: remaining energy times 100, then 5000 for a perfect round (energy
              // exactly 100), then maxHits times 100, then seconds left times 100. Each amount
              // drains fully before the next is loaded.
              if (this.fighters[0].energy == 100) {
                this.fighters[0].perfectRound = true;
              }
              if (this.tallyPoints > 0) {
                drainCounter();
              } else {
                if (this.fighters[0].perfectRound) {
                  this.tallyPoints = 5000;
                }
                this.phase++;
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            case 2:
              if (this.fighters[0].perfectRound) {
                if (this.tallyPoints > 0) {
                  drainCounter();
                } else {
                  this.phase++;
                  this.fighters[0].perfectRound = false;
                  this.tallyPoints = (this.fighters[0].maxHits * 100);
                  this.phaseStart = System.currentTimeMillis();
                }
              } else {
                this.phase++;
                this.fighters[0].perfectRound = false;
                this.tallyPoints = (this.fighters[0].maxHits * 100);
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            case 3:
              this.phase = 3;
              if (this.tallyPoints > 0) {
                drainCounter();
              } else {
                this.tallyPoints = ((int) this.timeLeft * 100);
                this.phase++;
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            case 4:
              if (this.tallyPoints > 0) {
                drainCounter();
              } else {
                this.phase++;
                this.phaseStart = System.currentTimeMillis();
              }
              break;
            // Makes the same end-of-round choice as for a loss or draw, except that duel mode
            // calls Game.endRound with fighter 0.
            case 5:
              if (System.currentTimeMillis() - this.phaseStart > 1500L) {
                if (Game.duelMode) {
                  Game.endRound(this.fighters[0], true, true);
                } else if ((this.fighters[0].wins < 2) &&
                    (this.fighters[1].wins < 2) && (this.fighters[0].wins + this.fighters[1].wins < Game.maxRounds)) {
                  resetRound();
                  instance.state = 2;
                  this.phase = 0;
                  this.phaseStart = System.currentTimeMillis();
                } else if (this.fighters[0].wins > this.fighters[1].wins)
                  Game.endRound(this.fighters[0], true, true);
                else {
                  Game.endRound(this.fighters[1], false, true);
                }
              }
          }
      }
      // Runs on every step, whatever the state: once fighter 0's side no longer matches which
      // fighter is further left, both sides are swapped, so the fighter on the left gets side 0
      // and the other FLIP_HORIZONTAL.
      if ((this.fighters[0].getSide() == DirectGraphics.FLIP_HORIZONTAL) &&
          (this.fighters[0].getX() < this.fighters[1].getX())) {
        this.fighters[0].setSide(0);
        this.fighters[1].setSide(DirectGraphics.FLIP_HORIZONTAL);
      } else if ((this.fighters[0].getSide() == 0) &&
          (this.fighters[1].getX() < this.fighters[0].getX())) {
        this.fighters[1].setSide(0);
        this.fighters[0].setSide(DirectGraphics.FLIP_HORIZONTAL);
      }
      for (int i = 0; i < this.effects.length; i++) {
        if (this.effects[i] != null) {
          // An effect keeps stepping until it overlaps fighter i on both axes. Overlap on both
          // axes hands it to that fighter, with its frame reset. Effect i is always paired
          // with fighter i.
          if ((!overlaps(this.fighters[i].getHitX(),
              this.fighters[i].getHitWidth(),
              this.effects[i].getHitX(),
              this.effects[i].getHitWidth())) ||
              (!overlaps(this.fighters[i].getHitY(),
                  this.fighters[i].getHitHeight(),
                  this.effects[i].getHitY(),
                  this.effects[i].getHitHeight()))) {
            this.effects[i].step();
          } else {
            this.fighters[i].effect = this.effects[i];
            this.effects[i] = null;
            this.fighters[i].effect.frame = 0;
          }
        }
      }

    } catch (Throwable t) {
    }
  }

  /**
   * Waits 1500 ms from phaseStart, then moves up to 600 points per step into fighter 0's score in
   * 100-point units; 4000 points take 7 steps, six of 600 and one of 400.
   */
  private final void drainCounter() {
    if (System.currentTimeMillis() - this.phaseStart > 1500L)
      for (int i = 0; (this.tallyPoints > 0) && (i < 6); i++) {
        this.tallyPoints -= 100;
        this.fighters[0].score += 100;
      }
  }

  public final void keyPressed(int key) {
    try {
      // Keys count only while paused or during the fight.
      if ((this.paused) || (this.inputEnabled)) {
        // # pauses; while paused, -7 ends the round through Game.endRound with fighter 1 and -6
        // resumes.
        if (key == KEY_POUND) {
          setPaused(true);
        }
        if (key == -7) {
          if (this.paused) {
            this.inputEnabled = false;
            Game.endRound(this.fighters[1], false, false);
            return;
          }
        } else if ((key == -6) && (this.paused)) {
          setPaused(false);
        }
        // Direction game actions are rewritten as the digit keys 2, 4, 8 and 6, so fighter 0 sees
        // one code per direction whichever key the device maps to it.
        switch (getGameAction(key)) {
          case UP:
            key = KEY_NUM2;
            break;
          case LEFT:
            key = KEY_NUM4;
            break;
          case DOWN:
            key = KEY_NUM8;
            break;
          case RIGHT:
            key = KEY_NUM6;
        }

        // inputEnabled reads false while the key is handled, so a keyReleased in that window is
        // ignored; if handleKey throws, it stays false until updateState sets it again in state 0.
        if (this.inputEnabled) {
          this.inputEnabled = false;
          recordKey(key);
          this.fighters[0].keyHistory = this.keyHistory;
          this.fighters[0].handleKey(key);
          this.inputEnabled = true;
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Release sends -1 to fighter 0 except while it is in CROUCH, so a crouch holds after the key is
   * let go.
   */
  public final void keyReleased(int keyCode) {
    try {
      if ((this.inputEnabled) && (this.fighters[0].action != Fighter.CROUCH))
        this.fighters[0].handleKey(-1);
    } catch (Throwable t) {
    }
  }

  /**
   * Shifts the history one place toward the end, dropping the oldest key: [4,6,0,0,0] plus key 2
   * gives [2,4,6,0,0].
   */
  private final void recordKey(int key) {
    for (int i = this.keyHistory.length - 1; i > 0; i--) {
      this.keyHistory[i] = this.keyHistory[(i - 1)];
    }
    this.keyHistory[0] = key;
  }
}
