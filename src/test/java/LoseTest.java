/*
 * Plays level 1 through all three lives by placing the hero on hazards. After each step it checks
 * the static GameScreen counters: health drops on spikes, and each emptied health bar restarts
 * level 1 at full health. The restart point moves once the checkpoint is touched. The final loss
 * shows Game over, and fire returns to the title with lives back at 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hazards and enemies take health, a lost life restarts the level (at the checkpoint once touched), Game over. */
public class LoseTest {
  /**
   * Waits for the lives counter to reach the given value and then for level 1 to be loaded again,
   * so the health check sees the restarted level and not the dying hero.
   */
  static void waitForRestart(int lives) {
    GameRunner.waitFor("a life less", () -> GameScreen.lives == lives);
    GameRunner.waitForLevel(1);
    assertEquals("the level restarts with full health", 5, GameScreen.health);
  }

  @Test
  public void livesRunOutThenGameOverThenTitle() {
    GameRunner.enterLevel1();
    GameScreen engine = GameRunner.engine;
    assertEquals(3, GameScreen.lives);
    GameRunner.place(136, 160);
    GameRunner.waitFor("the spikes to hurt", () -> GameScreen.health == 4);

    GameRunner.place(200, 160);
    GameRunner.waitFor("the health to run out", () -> GameScreen.health == 0);
    // Health going from 4 to 0 costs one of the three lives, and with no checkpoint set the hero
    // reappears at x 24.
    waitForRestart(2);
    assertEquals("back at the start", 24, GameRunner.heroX());

    GameRunner.place(680, 160);
    // Touching the checkpoint sets GameScreen.checkpoint, so the next restart puts the hero at x
    // 680 instead of the level start.
    GameRunner.waitFor("the checkpoint", () -> GameScreen.checkpoint != null);
    GameRunner.place(650, 166);
    waitForRestart(1);
    assertEquals("back at the checkpoint", 680, GameRunner.heroX());

    GameRunner.place(1010, 176);
    waitForRestart(0);
    // With no lives left the same spot is used again, which leads to the Game over phase instead
    // of a restart.
    GameRunner.place(1010, 176);
    GameRunner.waitFor("Game over", () -> engine.gamePhase == 4);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the title", () -> GameScreen.currentLevel == -1 && engine.gamePhase == 3 && engine.screenMode == 0);
    assertTrue(GameScreen.lives == 3);
  }
}
