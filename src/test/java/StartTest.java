/*
 * Starts the MIDlet fresh and follows the start-up phases by polling engine fields. Phase 0 with a
 * positive exitTimer is the trial notice, and phase 1 loads the logo image. Phase 2 is the splash,
 * and phase 3 with introStage of at least 3 is the main menu with its labels and title picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The free-trial notice with the operator logo, the logo, the splash with "Loading ...", the main menu. */
public class StartTest {
  @Test
  public void startShowsNoticeLogoSplashThenMenu() {
    GameScreen engine = GameRunner.start();
    GameRunner.waitFor("the trial notice", () -> GameScreen.exitTimer > 0);
    assertEquals(0, engine.gamePhase);
    int[] pixel = new int[1];
    // Reads only the top-left pixel of the back buffer and masks off alpha before comparing with
    // white.
    engine.backBuffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals("the notice is painted on white", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    assertNotNull("the operator logo is read", GameScreen.logoImage);
    GameRunner.waitFor("the logo", () -> engine.gamePhase == 1);
    assertNotNull(GameScreen.images[17]);
    GameRunner.waitFor("the splash", () -> engine.gamePhase == 2 && engine.introStage > 0);
    assertEquals("Loading", GameRunner.label(111));
    // By the time the splash shows, at least 5000 ms must have passed since phaseStartTime.
    assertTrue("the logo shows for five seconds", System.currentTimeMillis() - engine.phaseStartTime >= 5000);
    GameRunner.waitFor("the main menu", () -> engine.gamePhase == 3 && engine.introStage >= 3);
    // currentLevel -1 with screenMode 0 is the title menu state, the same state LoseTest waits for
    // after Game over.
    assertEquals(-1, GameScreen.currentLevel);
    assertEquals(0, engine.screenMode);
    assertEquals("New game", engine.menuLabels[0]);
    assertEquals("Exit", engine.menuLabels[engine.menuItemCount - 1]);
    assertNotNull("the title picture", GameScreen.images[18]);
  }
}
