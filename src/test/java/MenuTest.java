/*
 * Drives the main menu in one MIDlet run that start() opens once. NAME_ASCENDING runs a_ to e_ in
 * order, and each test leaves the cursor on the main menu for the next one. e_ ends the MIDlet, so
 * it has to stay last. select() moves the cursor down to a label and presses fire. The tests read
 * engine fields and static GameScreen state directly, and the sound test also reads the SOUND
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu, Sound, About, Help and Exit, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Shared by every test; set once in start().
   */
  static GameScreen engine;

  @BeforeClass
  public static void start() {
    engine = GameRunner.startToMenu();
  }

  /**
   * Only presses down, so it reaches labels above the cursor by wrapping past the last item, as a_
   * checks.
   */
  static void select(String label) {
    while (!engine.menuLabels[engine.menuCursor].equals(label)) GameRunner.press(GameRunner.KEY_DOWN);
    GameRunner.press(GameRunner.KEY_FIRE);
  }

  @Test
  public void a_cursorMovesBothWaysAndWraps() {
    assertEquals(0, engine.menuCursor);
    GameRunner.press(GameRunner.KEY_UP);
    assertEquals("up from the first item wraps to the last", engine.menuItemCount - 1, engine.menuCursor);
    GameRunner.press(GameRunner.KEY_DOWN);
    assertEquals(0, engine.menuCursor);
    GameRunner.press(GameRunner.KEY_RIGHT);
    assertEquals(1, engine.menuCursor);
    GameRunner.press(GameRunner.KEY_LEFT);
    assertEquals(0, engine.menuCursor);
  }

  @Test
  public void b_soundIsToggledSavedAndReadBack() throws Exception {
    assertTrue(GameScreen.soundOn);
    select("Sound on");
    assertEquals("Sound off", engine.menuLabels[engine.menuCursor]);
    assertEquals(false, GameScreen.soundOn);
    RecordStore store = RecordStore.openRecordStore("SOUND", false);
    assertEquals(0, store.getRecord(1)[0]);
    store.closeRecordStore();
    GameScreen.soundOn = true;
    engine.loadSound();
    assertEquals("the next start reads the saved setting", false, GameScreen.soundOn);
    // select left the cursor on this item, so a second fire switches sound back on for the tests
    // that follow.
    GameRunner.press(GameRunner.KEY_FIRE);
    assertEquals("Sound on", engine.menuLabels[engine.menuCursor]);
    engine.loadSound();
    assertTrue(GameScreen.soundOn);
  }

  @Test
  public void c_aboutScrollsWithVersionAndSupport() {
    select("About");
    GameRunner.waitFor("the About screen", () -> engine.screenMode == 3);
    assertEquals("the descriptor's MIDlet-Version", "1.0.0", GameMidlet.appVersion);
    assertNotNull(GameMidlet.supportContact);
    boolean version = false, support = false;
    // Walks the credit lines from index 47 << 16 through GameScreen.nextIndex until it returns -1.
    // The lines still hold the %...% placeholders, so they are matched as raw text.
    for (int i = 47 << 16; i != -1; i = GameScreen.nextIndex(i)) {
      String line = GameRunner.line(i);
      version |= line.equals("Version %gameversion%");
      support |= line.equals("%supportemail%");
    }
    assertTrue("the credits have the version and support lines", version && support);
    int[] before = pixels();
    // Waits for frameTick to reach 20 and compares the hash of the credits area before and after;
    // different hashes show the pixels changed.
    GameRunner.waitFor("the credits to scroll a line", () -> engine.frameTick >= 20);
    assertNotEquals("the credits move", java.util.Arrays.hashCode(before), java.util.Arrays.hashCode(pixels()));
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the main menu", () -> engine.screenMode == 0);
  }

  /**
   * Copies the 128 by 96 block that starts at row 32 of the back buffer into 12288 ARGB ints, with
   * a scan length of 128.
   */
  static int[] pixels() {
    int[] pixels = new int[128 * 96];
    engine.backBuffer.getRGB(pixels, 0, 128, 0, 32, 128, 96);
    return pixels;
  }

  @Test
  public void d_helpPagesSixLinesWithIcons() {
    select("Help");
    GameRunner.waitFor("the Help screen", () -> engine.screenMode == 4 && engine.helpIcons != null);
    // Pages hold six lines, so the last page index is (lines - 1) / 6; for example, 13 lines give
    // pages 0 to 2. menuCursor holds the page number on this screen.
    int last = (engine.helpLineCount - 1) / 6;
    assertTrue("more than one page", last > 0);
    for (int id : new int[] { 2, 5, 24, 3, 4, 12, 9 }) assertNotNull("help icon sprite " + id, Actor.spriteTable[id]);
    for (AnimationPlayer icon : engine.helpIcons) assertTrue("icons are animated", icon.poseIndex >= 0);
    // Unlike the main menu, paging does not wrap: left on page 0 and right on the last page leave
    // the page unchanged.
    GameRunner.press(GameRunner.KEY_LEFT);
    GameRunner.waitFor("the first page to stay", () -> engine.menuCursor == 0);
    for (int page = 1; page <= last; page++) {
      GameRunner.press(GameRunner.KEY_RIGHT);
      int expected = page;
      GameRunner.waitFor("page " + page, () -> engine.menuCursor == expected);
    }
    GameRunner.press(GameRunner.KEY_RIGHT);
    GameRunner.waitFor("the last page to stay", () -> engine.menuCursor == last);
    GameRunner.press(GameRunner.KEY_LEFT);
    GameRunner.waitFor("the page before", () -> engine.menuCursor == last - 1);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the main menu", () -> engine.screenMode == 0);
  }

  @Test
  public void e_exitAsksThenClosesThenEnds() {
    select("Exit");
    // Exit first opens a Yes/No question flagged by pausedMenu, and fire on the preselected No
    // closes it while exitTimer stays non-negative.
    assertTrue("the Yes/No question", engine.pausedMenu);
    GameRunner.press(GameRunner.KEY_FIRE);
    assertTrue("No returns to the menu", !engine.pausedMenu && GameScreen.exitTimer >= 0);
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.press(GameRunner.KEY_LEFT);
    assertTrue("Yes is chosen", engine.menuAltSelected);
    // Fire on Yes makes exitTimer negative for the closing screen. The right soft key then ends
    // the MIDlet, seen as its MicroEmulator context becoming null.
    GameRunner.press(GameRunner.KEY_FIRE);
    GameRunner.waitFor("the closing screen", () -> GameScreen.exitTimer < 0);
    GameRunner.keyDown(GameRunner.KEY_SOFT_RIGHT);
    GameRunner.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
  }
}
