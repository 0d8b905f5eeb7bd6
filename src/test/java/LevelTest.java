/*
 * Plays level 1 through its tile and actor features in one session: the class enters the level
 * once, and NAME_ASCENDING runs the tests in name order, so state such as collected items, beaten
 * enemies and the hero's position carries from one test to the next. Most tests start by placing
 * the hero at an x chosen for the feature; with 8-pixel tiles, ground row 20 puts the floor at y
 * 160. Pausing, leaving the canvas and the main-menu exit run last, because the menu exit leaves
 * the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing level 1, with the rules it rests on; leaving and coming back, and the pause menu, last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
  static GameScreen engine;
  static Actor hero;

  @BeforeClass
  public static void enter() {
    // Runs once for the whole class; every test reuses this hero.
    hero = GameRunner.enterLevel1();
    engine = GameRunner.engine;
  }

  static void standFacingRight(int x) {
    GameRunner.place(x, 160);
    // Flag bit 1 clear is read as facing left, so a right tap turns the hero; the second place
    // undoes any step the tap took.
    if ((hero.flags & 1) == 0) GameRunner.press(GameRunner.KEY_RIGHT);
    GameRunner.place(x, 160);
    GameRunner.waitFor("the hero to stand", () -> GameRunner.heroSequence() == 0);
  }

  static void throwAt(Actor enemy, int hitSequence) {
    // Stands 14 px left of the enemy so a fist thrown right reaches it.
    standFacingRight((int) (enemy.xFixed >> 8) - 14);
    GameRunner.press(GameRunner.KEY_FIRE);
    // Either the expected hit sequence or flag 8, which these tests read as the actor having left
    // play.
    GameRunner.waitFor("the fist to hit kind " + enemy.kind, () -> enemy.animation.lastSequence == hitSequence || (enemy.flags & 8) != 0);
    // Both fists back means the next throw has a free one.
    GameRunner.waitFor("the fist to come back", () -> (GameScreen.fists[0].flags & 8) != 0 && (GameScreen.fists[1].flags & 8) != 0);
  }

  static void hurtBy(Actor enemy, int x, int y) {
    // params[12] is read as the hero's recovery from the last hit; health is reset to 5 so any
    // drop shows this enemy's hit.
    GameRunner.waitFor("the hero to recover", () -> hero.params[12] == 0);
    GameScreen.health = 5;
    GameRunner.place(x, y);
    GameRunner.waitFor("kind " + enemy.kind + " to hurt the hero", () -> GameScreen.health < 5);
    // Moves the hero back to 420, clear of the enemies.
    GameRunner.place(420, 160);
  }

  @Test
  public void a_walkPicksUpOnceAndTheHudSlidesIn() {
    int lives = GameScreen.lives;
    GameRunner.keyDown(GameRunner.KEY_RIGHT);
    // From x 24 this walks over the collectables at 64, 72 and 80, the extra life at 96 and the
    // health at 112.
    GameRunner.waitFor("the hero to walk past the pick-ups", () -> GameRunner.heroX() > 116);
    GameRunner.keyUp(GameRunner.KEY_RIGHT);
    assertEquals("three collectables", 3, GameScreen.collected);
    // level1Actors holds six kind-2 actors: 64, 72, 80, 380, 900 and 1180.
    assertEquals(6, GameScreen.collectables);
    assertNotEquals("the collectables counter slides in", 0, GameScreen.counterStates[2]);
    assertEquals("an extra life", lives + 1, GameScreen.lives);
    assertEquals("health stays at its most", 5, GameScreen.health);
    // Standing on 64 and 80 again must not count those pick-ups twice.
    GameRunner.place(64, 160);
    GameRunner.place(80, 160);
    assertEquals("a collectable counts once", 3, GameScreen.collected);
  }

  @Test
  public void b_idleHeroShowsTheCounters() {
    GameRunner.place(420, 160);
    // Sequences 39 and 40 are the ones this test waits on as idle; the counters are held on screen
    // while idle.
    GameRunner.waitFor("the idle animation", () -> GameRunner.heroSequence() == 39 || GameRunner.heroSequence() == 40);
    assertTrue(engine.countersHeld);
  }

  @Test
  public void c_jumpAndCrouch() {
    GameRunner.place(420, 160);
    GameRunner.press(GameRunner.KEY_UP);
    // Read right after the tap, so the hero must already be at least 10 px off the floor.
    assertTrue("the hero is in the air", GameRunner.heroY() < 150);
    GameRunner.waitFor("the landing", () -> GameRunner.heroY() == 160 && GameRunner.heroSequence() == 0);
    GameRunner.keyDown(GameRunner.KEY_DOWN);
    GameRunner.waitFor("the crouch", () -> GameRunner.heroSequence() == 4);
    GameRunner.keyUp(GameRunner.KEY_DOWN);
    GameRunner.waitFor("the hero to stand up", () -> GameRunner.heroSequence() == 0);
  }

  @Test
  public void ca_walkRightUpTheHillOntoItsLevelTop() {
    GameRunner.place(680, 160);
    GameRunner.keyDown(GameRunner.KEY_RIGHT);
    GameRunner.waitFor("the hero over the hill", () -> GameRunner.heroX() > 740 && GameRunner.heroY() == 160);
    GameRunner.keyUp(GameRunner.KEY_RIGHT);
  }

  @Test
  public void d_climbTheLadder() {
    GameRunner.place(356, 160);
    // x 356 lies in ladder column 44 (352 to 359); up grabs the ladder (sequence 17) and held up
    // climbs (18) by more than 8 px.
    GameRunner.press(GameRunner.KEY_UP);
    GameRunner.waitFor("the hero on the ladder", () -> GameRunner.heroSequence() == 17);
    int y = GameRunner.heroY();
    GameRunner.keyDown(GameRunner.KEY_UP);
    GameRunner.waitFor("the hero to climb", () -> GameRunner.heroSequence() == 18 && GameRunner.heroY() < y - 8);
    GameRunner.keyUp(GameRunner.KEY_UP);
  }

  @Test
  public void e_hangFromTheBarAndTheLedge() {
    GameRunner.place(500, 160);
    GameRunner.press(GameRunner.KEY_UP);
    // The bar fills row 12 over columns 60 to 66, x 480 to 535.
    GameRunner.waitFor("the hero on the bar", () -> GameRunner.heroSequence() == 30);
    GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.waitFor("the drop", () -> GameRunner.heroY() == 160);
    standFacingRight(560);
    // The wall at columns 72 and 73 has its ledge cell at row 15, so standing on top puts the feet
    // at y 120; jumping while holding right grabs it (29).
    GameRunner.keyDown(GameRunner.KEY_RIGHT);
    GameRunner.press(GameRunner.KEY_UP);
    GameRunner.keyUp(GameRunner.KEY_RIGHT);
    GameRunner.waitFor("the hero hanging from the ledge", () -> GameRunner.heroSequence() == 29);
    GameRunner.press(GameRunner.KEY_UP);
    GameRunner.waitFor("the hero on top", () -> GameRunner.heroY() == 120 && GameRunner.heroSequence() == 0);
  }

  @Test
  public void f_flyWithTheFlyingPower() {
    GameRunner.place(796, 160);
    GameRunner.press(GameRunner.KEY_UP);
    // The flying power sits at 800, 128, so only the jump reaches it; params[7] becomes -1 once it
    // is taken.
    GameRunner.waitFor("the flying power", () -> hero.params[7] == -1);
    GameRunner.waitFor("the hero flying", () -> GameRunner.heroSequence() == 9);
    int y = GameRunner.heroY();
    GameRunner.keyDown(GameRunner.KEY_UP);
    GameRunner.waitFor("the hero to fly up", () -> GameRunner.heroY() < y - 16);
    GameRunner.keyUp(GameRunner.KEY_UP);
    GameRunner.waitFor("the landing", () -> GameRunner.heroY() == 160);
  }

  @Test
  public void fa_theFistCatchesTheRing() {
    standFacingRight(850);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the hero to swing on the ring", () -> GameRunner.heroSequence() == 27);
    // Catching the ring at x 880 pulls the hero exactly onto it.
    assertEquals(880, GameRunner.heroX());
    GameRunner.press(GameRunner.KEY_UP);
    GameRunner.waitFor("the jump off the ring", () -> GameRunner.heroSequence() != 27);
  }

  @Test
  public void g_theFistFliesAndComesBack() {
    standFacingRight(420);
    GameRunner.press(GameRunner.KEY_FIRE);
    Actor fist = GameScreen.fists[0];
    GameRunner.waitFor("the fist to fly", () -> fist.animation.lastSequence != 0 && fist.xFixed >> 8 > 460);
    GameRunner.waitFor("the fist to come back", () -> fist.animation.lastSequence == 0 && (fist.flags & 8) != 0);
    // The fist has to get past 460, 40 px out, and end within 24 px of where it left.
    assertTrue("it came back to the hero", Math.abs((fist.xFixed >> 8) - 420) < 24);
  }

  @Test
  public void ga_aChargeFromTheStandUpTakesAFreeFist() {
    standFacingRight(420);
    // Up briefly starts a jump; sequence 8 is the rise.
    GameRunner.hold(GameRunner.KEY_UP, 100);
    GameRunner.waitFor("the jump", () -> GameRunner.heroSequence() == 8);
    for (Actor fist : GameScreen.fists) {
      GameRunner.hold(GameRunner.KEY_FIRE, 100);
      // Each throw waits until that fist is out, the air throw (10) has ended and no key is held,
      // so the next FIRE counts as a new press.
      GameRunner.waitFor("a throw in the air", () -> (fist.flags & 8) == 0 && GameRunner.heroSequence() != 10
          && engine.pressedKeys == 0);
    }
    GameRunner.hold(GameRunner.KEY_FIRE, 100);
    // A third FIRE with both fists out leaves fistIndex at -1.
    GameRunner.waitFor("a fire with no fist free", () -> Actor.fistIndex == -1);
    GameRunner.waitFor("both fists back", () -> GameRunner.heroSequence() == 0 && (GameScreen.fists[0].flags & 8) != 0
        && (GameScreen.fists[1].flags & 8) != 0);
    GameRunner.keyDown(GameRunner.KEY_DOWN);
    GameRunner.waitFor("the crouch", () -> GameRunner.heroSequence() == 4);
    GameRunner.keyUp(GameRunner.KEY_DOWN);
    // Releasing down from the crouch passes through the stand-up (6), where FIRE has to start the
    // charge (15 or 16) and take fist 0.
    GameRunner.waitFor("the stand-up", () -> GameRunner.heroSequence() == 6);
    GameRunner.keyDown(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the charge", () -> GameRunner.heroSequence() == 15 || GameRunner.heroSequence() == 16);
    assertEquals("the charge takes the free fist", 0, Actor.fistIndex);
    GameRunner.keyUp(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the throw", () -> (GameScreen.fists[0].flags & 8) == 0);
  }

  @Test
  public void h_aGuardTakesTwoHits() {
    // The guard spawns at x 160 with extra byte 0.
    Actor guard = GameRunner.actorAt(12, 160);
    int kills = GameScreen.guardsBeaten;
    throwAt(guard, 2);
    GameRunner.waitFor("the guard to recover", () -> guard.animation.lastSequence == 0);
    // After the first hit (sequence 2) params[0] holds 1, but guardsBeaten is unchanged; the
    // second hit (4) beats it.
    assertEquals(1, guard.params[0]);
    assertEquals("one hit does not beat it", kills, GameScreen.guardsBeaten);
    throwAt(guard, 4);
    assertEquals(kills + 1, GameScreen.guardsBeaten);
    assertNotEquals("the enemies counter slides in", 0, GameScreen.counterStates[1]);
    GameRunner.waitFor("the guard to go", () -> (guard.flags & 8) != 0);
  }

  @Test
  public void i_enemiesHurtTheHeroAndAreBeaten() {
    Actor c15 = GameRunner.actorAt(15, 200), c16 = GameRunner.actorAt(16, 224), spike = GameRunner.actorAt(17, 248);
    Actor patrol = GameRunner.actorAt(19, 272), flier = GameRunner.actorAt(18, 300), shooter = GameRunner.actorAt(22, 330);
    // Each enemy is met at its spawn x; hurtBy restores health and sends the hero back to 420
    // between them.
    hurtBy(c15, 200, 160);
    hurtBy(c16, 224, 160);
    hurtBy(spike, 248, 160);
    hurtBy(patrol, 272, 160);
    hurtBy(shooter, 330, 160);
    // The shooter's params[0] indexes its shot in engine.sprites; the shot is kind 25 and is met
    // at 296.
    Actor shot = engine.sprites[shooter.params[0]];
    assertEquals(25, shot.kind);
    hurtBy(shot, 296, 160);
    hurtBy(flier, 300, 160);
    throwAt(c15, 1);
    throwAt(c16, 1);
    throwAt(spike, 1);
    GameRunner.waitFor("the beaten spike to go", () -> (spike.flags & 8) != 0);
    standFacingRight(240);
    // From 240 the patrol is thrown at only once it attacks (sequence 3).
    GameRunner.waitFor("the patrol to attack", () -> patrol.animation.lastSequence == 3);
    throwAt(patrol, 4);
    // The shooter takes two hits, seen as sequences 5 and 6, before it goes.
    throwAt(shooter, 5);
    throwAt(shooter, 6);
    GameRunner.waitFor("the shooter to go", () -> (shooter.flags & 8) != 0);
  }

  @Test
  public void ia_anActorSpawnedFacingRightAndFlippedHasItsBoundsInOrder() {
    Actor[] spike = new Actor[1];
    // The actor is built on the display thread through callSerially; the one-element array carries
    // it out of the lambda to the polling loop.
    Display.getDisplay(GameMidlet.instance).callSerially(() -> spike[0] = new Actor(new byte[] { 0x50, 17, (byte) 248, 0, (byte) 160, 0 }));
    GameRunner.waitFor("the spawn", () -> spike[0] != null);
    assertTrue("left before right", spike[0].bounds[0] < spike[0].bounds[2]);
    assertTrue("top before bottom", spike[0].bounds[1] < spike[0].bounds[3]);
  }

  @Test
  public void j_aPlatformCarriesTheHero() {
    GameRunner.place(950, 160);
    GameRunner.hold(GameRunner.KEY_RIGHT, 300);
    // hero.target is the actor the hero stands on; the kind 10 platform at 964 crosses the pit at
    // columns 120 to 131.
    GameRunner.waitFor("the hero on the platform", () -> hero.target != null && hero.target.kind == 10);
    int x = GameRunner.heroX();
    GameRunner.waitFor("the platform to carry the hero", () -> GameRunner.heroX() > x + 16 && GameRunner.heroY() == 160);
    GameRunner.place(1116, 160);
    GameRunner.hold(GameRunner.KEY_RIGHT, 300);
    // The kind 11 lift at 1124 must raise the hero above y 140.
    GameRunner.waitFor("the lift to carry the hero up", () -> hero.target != null && hero.target.kind == 11 && GameRunner.heroY() < 140);
  }

  @Test
  public void k_leavingAndComingBackPauses() {
    GameRunner.place(420, 160);
    Display display = Display.getDisplay(GameMidlet.instance);
    // Showing another Form hides the game canvas, which must pause the game and suspend the
    // MIDlet.
    display.setCurrent(new Form("Call"));
    GameRunner.waitFor("hideNotify", () -> GameScreen.paused && GameMidlet.suspended);
    display.setCurrent(engine);
    // Coming back opens the pause menu (screen mode 1) instead of resuming at once.
    GameRunner.waitFor("the pause menu on return", () -> !GameMidlet.suspended && engine.screenMode == 1 && GameScreen.paused
        && !GameScreen.resumeFlag);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("Resume", () -> !GameScreen.paused);
  }

  @Test
  public void l_pauseMenu() {
    GameRunner.press(GameRunner.KEY_SOFT_RIGHT);
    GameRunner.waitFor("the pause menu", () -> GameScreen.paused && engine.screenMode == 1 && !GameScreen.resumeFlag);
    String[] items = { "Resume", "Version", "Sound on", "Main menu", "Exit" };
    assertEquals(items.length, engine.menuItemCount);
    for (int i = 0; i < items.length; i++) assertEquals(items[i], engine.menuLabels[i]);
    GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.press(GameRunner.KEY_FIRE);
    // Choosing Version swaps that item's label for the version string at offset 35 of the strings
    // blob.
    assertEquals("the version text", GameRunner.label(35), engine.menuLabels[1]);
    GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.press(GameRunner.KEY_FIRE);
    // Each FIRE on the sound item flips its label.
    assertEquals("Sound off", engine.menuLabels[2]);
    GameRunner.press(GameRunner.KEY_FIRE);
    assertEquals("Sound on", engine.menuLabels[2]);
    GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.press(GameRunner.KEY_FIRE);
    // Two downs from the sound item reach Exit, which asks the exit question (mode 6).
    assertEquals("the exit question", 6, engine.screenMode);
    GameRunner.press(GameRunner.KEY_RIGHT);
    GameRunner.press(GameRunner.KEY_FIRE);
    // Right moves to No; from Exit, up then selects Main menu, which unloads the level
    // (currentLevel -1).
    assertEquals("No returns to the pause menu", 1, engine.screenMode);
    GameRunner.press(GameRunner.KEY_UP);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the main menu", () -> GameScreen.currentLevel == -1 && engine.screenMode == 0 && GameScreen.actionState == 1);
  }
}
