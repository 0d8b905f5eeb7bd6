/*
 * Plays level 1 to its exit, then follows the game through the demo-over text and the closing
 * screen until the MIDlet ends. Each step waits on engine state before the next key, since the
 * game acts on its own frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Touching the exit completes level 1, the demo-over text, then the closing screen. */
public class FinishTest {
  @Test
  public void theExitEndsTheDemo() {
    GameRunner.enterLevel1();
    GameScreen engine = GameRunner.engine;
    assertEquals("only the exit counts", 1, GameScreen.goalsLeft);
    // Just left of the exit actor, which level1Actors spawns at x 1240.
    GameRunner.place(1226, 160);
    GameRunner.keyDown(GameRunner.KEY_RIGHT);
    GameRunner.waitFor("the level to complete", () -> GameRunner.heroSequence() == 38);
    GameRunner.keyUp(GameRunner.KEY_RIGHT);
    assertEquals(0, GameScreen.goalsLeft);
    GameRunner.waitFor("the demo-over text", () -> engine.gamePhase == 5);
    assertEquals("Demo over!", GameRunner.label(119));
    assertEquals("level 2 is the next", 2, GameScreen.lastLevel);
    GameRunner.waitFor("the closing screen", () -> GameScreen.exitTimer < 0);
    GameRunner.keyDown(GameRunner.KEY_SOFT_RIGHT);
    GameRunner.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
  }
}
