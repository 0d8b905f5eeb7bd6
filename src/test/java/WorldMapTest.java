/*
 * Enters the world map from the menu and walks the hero right with the key held. hero.target tells
 * which sign or door is in front of it. The test reads the sign text and checks that door 1 is
 * open, and that door 2 stays locked until a typed key sequence opens it. Even when open, door 2
 * cannot be entered. Door 1 then leads into level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map, its sign and doors, and the demo lock on the doors past level 1. */
public class WorldMapTest {
  /**
   * The actor the hero faces, or null when it faces none that shows a panel.
   */
  static Actor target() {
    return GameScreen.hero.target;
  }

  @Test
  public void walkReadDoorsAndEnterLevel1Only() {
    GameScreen engine = GameRunner.startToMenu();
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitForLevel(0);
    int start = GameRunner.heroX();
    GameRunner.keyDown(GameRunner.KEY_RIGHT);
    GameRunner.waitFor("the sign", () -> target() != null && target().animation.lastSequence == 3);
    assertTrue("the hero walks", GameRunner.heroX() > start);
    // The sign's first param indexes levelData, and that row's first entry is the text index
    // passed to GameRunner.line.
    assertEquals("Welcome!", GameRunner.line(GameScreen.levelData[target().params[0]][0]));
    GameRunner.waitFor("the door of level 1", () -> target() != null && target().params[0] == 1);
    GameRunner.keyUp(GameRunner.KEY_RIGHT);
    assertEquals("its panel is up: the door is open", 2, target().animation.lastSequence);

    GameRunner.place(200, 144);
    Actor door2 = GameRunner.actorAt(6, 200);
    // A fixed pause lets the door settle; in these checks animation sequence 1 means locked and 2
    // means open.
    GameRunner.sleep(500);
    assertEquals("the door of level 2 is locked", 1, door2.animation.lastSequence);
    assertEquals("a locked door shows no panel", null, target());
    for (int key : new int[] { 35, 50, 53, 52, 50, 50, 50, 50, 35 }) GameRunner.press(key);
    GameRunner.waitFor("the key sequence to open the door", () -> door2.animation.lastSequence == 2);
    GameRunner.place(200, 144);
    GameRunner.waitFor("the panel of level 2", () -> target() == door2);
    // Fire before the opened door 2 must neither start hero sequence 37 nor change currentLevel
    // from 0, so the demo lock still holds.
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.sleep(1500);
    assertNotEquals("the demo lock keeps the hero out", 37, GameRunner.heroSequence());
    assertEquals(0, GameScreen.currentLevel);

    // At x 120 the hero faces door 1, and fire loads level 1 with gamePhase still at 3.
    GameRunner.place(120, 144);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitForLevel(1);
    assertEquals(3, engine.gamePhase);
  }
}
