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
    waitFor("the main menu", () -> engine.gamePhase == 3 && GameScreen.currentLevel < 0 && engine.introStage >= 3
        && engine.screenMode == 0);
    return engine;
  }

  static void waitFor(String what, BooleanSupplier condition) {
    waitFor(what, condition, 30000);
  }

  static void waitFor(String what, BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void keyDown(int key) {
    waitFor("the game to take keys", () -> System.currentTimeMillis() - engine.lastInputMillis >= 1000
        && !GameScreen.inTransition);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void keyUp(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  /** A key tap, held for a few frames, after the game's one-second guard against keys since the last transition. */
  static void press(int key) {
    keyDown(key);
    sleep(250);
    keyUp(key);
    sleep(250);
  }

  static String label(int offset) {
    return new String(GameScreen.resourceBlobs[46], offset + 1, GameScreen.resourceBlobs[46][offset]);
  }
}
