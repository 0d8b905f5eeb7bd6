/*
 * Runs the game for the tests: start launches MicroEmulator headless with the system class loader,
 * so the tests can read GameScreen's static fields directly. The other helpers then send key
 * events through MIDletBridge and poll engine state until a condition holds. The engine field is
 * set by start and read by the later helpers, so start, or a method that calls it, has to run
 * first.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in headless MicroEmulator, in this JVM's class loader, and plays it as a player would. */
public class GameRunner {
  static GameScreen engine;

  static GameScreen start() {
    Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/main/jad/game.jad", "GameMidlet" });
    waitFor("the MIDlet to start", () -> GameMidlet.engine != null);
    engine = GameMidlet.engine;
    return engine;
  }

  static GameScreen startToMenu() {
    start();
    // The main menu counts as shown only once no level is loaded and the intro has reached stage
    // 3.
    waitFor("the main menu", () -> engine.gamePhase == 3 && GameScreen.currentLevel < 0 && engine.introStage >= 3
        && engine.screenMode == 0);
    return engine;
  }

  /** From the main menu: New game, the world map, then 5 at the door of level 1. */
  static Actor enterLevel1() {
    startToMenu();
    press(KEY_FIRE);
    waitForLevel(0);
    // The door actor that worldActors puts at 120, 144; the first FIRE press chose New game.
    place(120, 144);
    press(KEY_FIRE);
    waitForLevel(1);
    return GameScreen.hero;
  }

  static void waitForLevel(int level) {
    waitFor("level " + level, () -> GameScreen.currentLevel == level && GameScreen.actionState == 1 && GameScreen.hero != null
        && !GameScreen.inTransition && engine.gamePhase == 3);
  }

  /** Puts the hero on the map at x, y (its feet), standing. */
  static void place(int x, int y) {
    Actor hero = GameScreen.hero;
    // Positions are fixed point with 8 fraction bits, so x 120 becomes 30720.
    hero.xFixed = (long) x << 8;
    hero.yFixed = (long) y << 8;
    hero.velX = 0;
    hero.velY = 0;
    // Lets the game run some frames with the new position before the caller acts.
    sleep(200);
  }

  static int heroSequence() {
    return GameScreen.hero.animation.lastSequence;
  }

  static int heroY() {
    return (int) (GameScreen.hero.yFixed >> 8);
  }

  static int heroX() {
    return (int) (GameScreen.hero.xFixed >> 8);
  }

  static Actor actorAt(int kind, int x) {
    // spawnX is fixed point too, so it is shifted before the compare; the first match wins and no
    // match fails the test.
    for (Actor a : engine.sprites) if (a.kind == kind && a.spawnX >> 8 == x) return a;
    throw new AssertionError("no actor of kind " + kind + " at " + x);
  }

  static void hold(int key, long millis) {
    keyDown(key);
    sleep(millis);
    keyUp(key);
  }

  static final int KEY_FIRE = 53, KEY_LEFT = 52, KEY_RIGHT = 54, KEY_UP = 50, KEY_DOWN = 56, KEY_SOFT_RIGHT = -7;

  static void waitFor(String what, BooleanSupplier condition) {
    waitFor(what, condition, 30000);
  }

  static void waitFor(String what, BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // On timeout the failure message carries state(), so a stuck wait shows where the game was.
      assertTrue("timed out waiting for " + what + state(), System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  static String state() {
    return engine == null ? "" : " (phase " + engine.gamePhase + ", level " + GameScreen.currentLevel + ", action " + GameScreen.actionState
        + ", screen " + engine.screenMode + ", paused " + GameScreen.paused + ", hero " + (GameScreen.hero == null ? "-"
        : heroX() + "," + heroY() + " sequence " + heroSequence()) + ")";
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void keyDown(int key) {
    // Waits out the game's one-second guard since the last input and any transition, which would
    // otherwise swallow the press.
    waitFor("the game to take keys", () -> System.currentTimeMillis() - engine.lastInputMillis >= 1000
        && !GameScreen.inTransition);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void keyUp(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  /** A key tap, held for a few frames, after the game's one-second guard against keys since the last transition. */
  static void press(int key) {
    hold(key, 250);
    sleep(250);
  }

  /** The length-prefixed text at index: blob << 16 | offset. */
  static String line(int index) {
    byte[] blob = GameScreen.resourceBlobs[index >> 16];
    // The high 16 bits pick the blob and the low 16 the offset, whose byte is the length;
    // label(119) reads blob 46 at 119, length 10, "Demo over!".
    return new String(blob, (index & 0xFFFF) + 1, blob[index & 0xFFFF]);
  }

  static String label(int offset) {
    return line(46 << 16 | offset);
  }
}
