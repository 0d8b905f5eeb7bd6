/*
 * Runs a single-screen game on a 128x160 canvas: a background thread repaints about every 76 ms,
 * and each paint() advances the game by calling updateTitle, which draws into an off-screen image
 * that is then copied to the display. Images and byte blobs come from three resource files and are
 * loaded or freed in batches. markLoaded and markUnloaded only record which entries are wanted;
 * nothing changes in memory until reloadResources runs. Levels are built from the blobs as a tile
 * map drawn through a wrapping tile buffer, plus Actor objects bucketed into screen-sized cells.
 * Key events set bits in keysPressed, and handleInput turns them into one key code per frame.
 * Menus, HUD counters, text panels and MIDI playback all share the static game state kept in this
 * class.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable, PlayerListener
{
  static long seed = 806450249L;
  public static Image images[]; // Képek memóriában levő tömbje
  public static byte resourceBlobs[][]; // Egyéb adatok memóriában levő tömbje
  private static byte tempImageData[]; // Ideiglenes tároló a képfájlok betöltéséhez
  /**
   * Per group and entry, bit 0x1 means wanted (set by markLoaded) and bit 0x2 means currently held
   * in images or resourceBlobs. reloadResources acts only on entries where these two bits differ,
   * and it sets 0x6 after a load.
   */
  private static byte resourceFlags[][]; // Erőforrás állapotok tömbje
  // Csoportonként: képek száma, adatok száma, kiürítendők száma, betöltendők száma
  private static byte resourceCounts[][];

  // Erőforrás fájlok nevei
  private static final String resourcePaths[] = { "4ab", "ogu", "wbo" };

  // Hang állapota, kezdetben be
  static boolean soundOn = true;

  /**
   * Created at 128x160, the fixed screen size that every clip and fill in this class assumes.
   */
  Image backBuffer = null; // Kép, amire rajzolunk, ezt rajzolja a paint() a képernyőre
  Graphics backGraphics = null; // Erre a gfx-re rajzolunk
  boolean menuActive = false;

  // Játékhoz szükséges MIDI dalokat és hangokat betöltő tömb
  Player players[] = new Player[22];

  boolean buildingMenu;

  short tileLayouts[][] = new short[19][];
  int tileSizes[] = new int[19];

  boolean playerStarted; // True, ha elindult valami
  int playerState;

  /**
   * Set while paint() is building and showing a frame, and cleared once the back buffer has been
   * copied.
   */
  volatile boolean painting;

  static Actor hero;
  /**
   * createSprite fills the two slots in turn, so a third kind-1 actor overwrites slot 0 again.
   */
  static Actor fists[] = new Actor[2];
  static int fistSlot = 0;

  /**
   * Incremented by createSprite for each kind-12 actor, and shown in the HUD next to guardsBeaten.
   */
  static int guards;

  static int guardsBeaten;
  /**
   * Incremented by createSprite for each kind-2 actor. The HUD draws only its low 8 bits.
   */
  static int collectables;
  static int collected;

  static Actor checkpoint = null;

  // Pályánkénti mentett állapotok
  static byte[][] saveSlots = null;

  static int goalsLeft;

  // A pálya cellákra osztása és az egyes cellákban levő Actor-ok indexei
  short cellWidth;
  short cellHeight;
  byte gridCols;
  byte gridRows;
  /**
   * Four cell numbers filled by fillCellIndices: the cell under a point, the cell to its right,
   * the one below and the one diagonally below-right.
   */
  byte[] cellIndices;
  /**
   * For each cell, indexes into sprites of the front-section actors whose load position falls in
   * that cell. It is built by buildSpriteGrid.
   */
  byte[][] cellSprites;
  /**
   * The front part [0, spriteCount) is bucketed by cell. The tail holds actors of types 0, 1, 10,
   * 11 and 25, which are updated every frame whatever the camera position.
   */
  Actor sprites[];
  int spriteCount;

  /**
   * 0 makes stepAction run runStep and any other value runs updateRequest. updateTitle reacts when
   * stepAction returns 2, 3 or 4.
   */
  static int actionState; // Játék állapota
  static boolean paused; // Ha igaz, a játék szünetel
  /**
   * Set through setRequest. updateRequest handles codes 1 to 5 and resets the code to 0 after
   * every frame, so a request is acted on at most once.
   */
  static int requestCode; // Kérés kódja
  static int requestArg; // Kérés paramétere
  /**
   * -1 is the title screen. Levels 0 and 1 are the ones that runStep builds through
   * handleMenuPhase.
   */
  static byte currentLevel; // Aktuális szint
  /**
   * Compared with a level index in drawStatus, and forced to 8 in keyPressed once the key sequence
   * is complete.
   */
  static byte lastLevel;
  /**
   * Number of 15-byte level records in blob 68, minus one. loadSaves sizes saveSlots from it.
   */
  static byte maxSlot;
  static byte lives;
  static byte health;

  byte introStage; // Intró stádiuma
  /**
   * The level whose resources are currently built; -1 means the title. It starts at -2, so the
   * first handleMenuPhase call always loads, whatever level is asked for.
   */
  private int menuLevel;

  int stepCounter = 0;

  // Aktuális menü elemei
  String[] menuLabels = new String[8];

  // Menü elemeihez tartozó akció
  short menuActions[] = new short[8];

  AnimationData animData;
  AnimationPlayer[] helpIcons;

  /**
   * 0 is the title menu, 1 the pause menu, 3 the scrolling about text, 4 the help pages and 6 the
   * quit confirmation.
   */
  int screenMode;
  /**
   * In screenMode 4 this holds the help page number instead, and drawMenuBody clamps it.
   */
  int menuCursor; // Menü pozíciója
  int menuItemCount; // Menü elemeinek száma
  /**
   * Number of length-prefixed strings in blob 48, counted by loadHelpResources. It sets the last
   * help page.
   */
  byte helpLineCount;
  /**
   * Set by pause-menu actions 0, 1 and 3, so that the next phase 0 of handleMenuPhase redraws the
   * tile view before drawing the loading text.
   */
  boolean needsClear;
  /**
   * Phases 0 to 6 of the top-level sequence that updateTitle steps through: logo, second image,
   * splash loading, play, game over, level exit wait, ending.
   */
  int gamePhase;
  /**
   * Set in initTimers and when a level is left. Phase 1 waits until 5 s after it, and phase 5
   * waits 3.5 s.
   */
  long phaseStartTime;
  /**
   * Also drives pulseOffset and the 16-frames-per-line text scrolling. The about screen and
   * drawStatus reset it to 0.
   */
  int frameTick; // Képkocka számláló
  byte blinkDir = 1; // Villogás iránya
  long lastTick = 0;
  long tickStep = 1;
  int maxEnergy = 100;
  /**
   * 1-based position in the key sequence that keyPressed checks; it returns to 1 on any mismatch.
   */
  int keyIndex = 1;
  boolean cheatUnlocked = false;

  // Kilépés
  private boolean exitRequested;

  // Pálya mérete csempékben
  short mapHeight;
  short mapWidth;

  public int scrollX;
  public int scrollY;
  public int tilesPerRow;
  public int offsetX;
  public int offsetY;

  /**
   * Set by setOffscreen(true). setLevel clears it, and handleMenuPhase then turns it back on.
   */
  public boolean offscreenActive;

  // Az off screen bufferbe utoljára rajzolt csempe tartomány
  int lastTileX;
  int lastTileY;
  int lastTileEndX;
  int lastTileEndY;

  Image offscreenImage = null;
  Graphics offscreenGraphics = null;
  Font font;

  public int levelImageIndex;
  int levelIndex;
  /**
   * While true, drawImagePart subtracts scrollX and scrollY, so map coordinates become screen
   * coordinates. HUD and menu drawing clear it temporarily.
   */
  boolean useScroll;

  /**
   * Index 0 is health and lives, 1 the guard count and 2 the collectable count. The value is 0
   * when the counter is hidden.
   */
  static byte[] counterStates = new byte[3];
  /**
   * Frames spent in the current counter state. drawHud resets it on each state change.
   */
  static byte[] counterTimers = new byte[3];

  /**
   * While set, drawHud keeps every counter that is not sliding in at state 2. Any key press clears
   * it.
   */
  boolean countersHeld;

  /**
   * A single decoded key code from handleInput, not the raw keysPressed bitmask. newlyPressedKeys
   * and newlyReleasedKeys are its edges against the previous frame.
   */
  public short pressedKeys;
  public short newlyPressedKeys;
  public short newlyReleasedKeys;

  /**
   * keyPressed and keyReleased set it to 2, so paint() calls handleInput on the next two frames
   * after each key event.
   */
  int inputTimer;

  int debugMode = 0; // Debug mód, 0 = ki, 1 = memória kiírása

  Runtime runtime = Runtime.getRuntime();

  // Első paint() hívásnál csak a hátteret töltjük ki
  boolean firstPaint = true;

  /**
   * Keys held when the game was paused or hidden. They are restored at resumeStage 2 so held
   * buttons aren't lost.
   */
  int savedKeyState = 0;

  /**
   * 0 means idle. Choosing Resume sets it to 1, and handleInput then moves it through 2 and 3 on
   * successive calls.
   */
  int resumeStage = 0;

  int pendingFrames = 0;

  int soundTick = 0;

  /**
   * While positive, paint() only decrements it and draws nothing.
   */
  byte paintDelay = 0;

  /**
   * Set on pause or visibility change. paint() consumes it to open the pause menu once.
   */
  static boolean resumeFlag = false;

  /**
   * Start time of the current frame; waitFrame measures the 76 ms wait from it.
   */
  static long lastFrameMillis;

  long frameDelay = 20;

  boolean hidden = false;

  long lastInputMillis;

  /**
   * True while handleMenuPhase is switching levels. keyPressed and handleInput ignore input while
   * it is set, and stopSounds also acts on the title and hub levels while it is set.
   */
  static boolean inTransition = false;

  /**
   * Which of the two quit-dialog options is highlighted; true selects the one that leads to
   * setRequest(4).
   */
  boolean menuAltSelected = false;

  boolean autoSwitch = false;

  int stepSize = 1;

  /**
   * Actor followed by followCamera. handleMenuPhase sets it to hero.
   */
  Actor cameraTarget;

  /**
   * Set to 1 when the ending (phase 6) starts. The next CLOSED or DEVICE_UNAVAILABLE player event
   * plays sound 32 and resets it.
   */
  int fadeStage = 0;

  /**
   * Counts game-over frames; playTrack(34) is retried only for the first 21 frames.
   */
  int waitFrames = 0;

  boolean firstSplash = true;

  static Image logoImage = null;

  /**
   * 0 to 20 counts logo frames in phase 0. A negative value means the exit screen is up, and it
   * decreases by one per paint until a choice sets it back to 0.
   */
  static int exitTimer = 0;

  /**
   * 1 after the select key on the exit screen and 2 after most other keys. paint() acts on it.
   */
  static int exitChoice = 0;

  /**
   * When true, pause menu item 1 shows its alternate label. Moving the cursor clears it.
   */
  static boolean showVersion = false;

  boolean confirmPending = false;

  int menuAccessFlag = 0;

  // Szöveg kezdőindex és sorok száma
  static final int[][] levelData = { {3146182, 3}, {3145750, 4}, {3145803, 6}, {3146129, 3}, {3146025, 5}, {3146234, 4} };

  /**
   * Incremented on every drawStatus call; the level-hint text alternates every 20 ticks.
   */
  long animTick = 0;

  // Lenyomott gombok bitmaszkja
  int keysPressed;

  /**
   * When true, paint() draws the two-option quit dialog over the title menu. keyPressed opens it
   * when select is pressed on menu action 5.
   */
  boolean pausedMenu = false;

  /**
   * Time of the last player stop, close or hide. startMusic refuses to start within 10 ms of it.
   */
  long lastSoundMillis;

  /**
   * The player last started by playSound, stopped before the next one starts.
   */
  private static Player currentMusic = null;

  int musicState = 0;

  /**
   * Walks a list of length-prefixed strings. The packed index holds the blob number in its high 16
   * bits and a byte offset in its low 16 bits. For example, index 48<<16 whose first length byte
   * is 3 steps to (48<<16)+4. The method returns -1 when the next offset would be at or past the
   * blob's end.
   */
  public static int nextIndex(int index) {
    int blockIndex = index >> 16;
    int offset = index & 0xFFFF;
    int size = (resourceBlobs[blockIndex][offset] & 255) + 1;
    return (offset + size >= resourceBlobs[blockIndex].length) ? -1 : (index + size);
  }

  /**
   * Three-level tile lookup in blob i. Header bytes 0 and 1 are the block width and height in
   * tiles, 2 is the number of block definitions, 3 the bytes per block, 4 the blocks per map row
   * and 6 the size of a table that stores one entry per layer. It reads the block number from the
   * block map placed after the definitions, then the tile id inside that block at (col % width,
   * row % height), and finally the layer-specific byte for that id. drawTiles reads layer 0 and
   * tileAt reads layer 1.
   */
  public static int tileValue(int i, int col, int row, int layer) {
    return resourceBlobs[i][7 + (resourceBlobs[i][7 + ((resourceBlobs[i][6] & 255) << 1) + (resourceBlobs[i][7 + ((resourceBlobs[i][6] & 255) << 1) + (resourceBlobs[i][2] & 255) * (resourceBlobs[i][3] & 255) + col / (resourceBlobs[i][0] & 255) + row / (resourceBlobs[i][1] & 255) * (resourceBlobs[i][4] & 255)] & 255) * (resourceBlobs[i][3] & 255) + col % (resourceBlobs[i][0] & 255) + row % (resourceBlobs[i][1] & 255) * (resourceBlobs[i][0] & 255)] & 255) + layer * (resourceBlobs[i][6] & 255)] & 255;
  }

  /**
   * Group 0 holds blobs 0-48, group 1 blobs 49-69 and group 2 images 0-18. reloadResources numbers
   * entries by walking the groups in this order, so these counts fix which array slot each file
   * entry lands in.
   */
  public static void initArrays() {
    images = new Image[19];
    resourceBlobs = new byte[70][];
    resourceFlags = new byte[3][];
    resourceCounts = new byte[3][4];
    resourceCounts[0][0] = 0;
    resourceCounts[0][1] = 49;
    resourceFlags[0] = new byte[49];
    resourceCounts[1][0] = 0;
    resourceCounts[1][1] = 21;
    resourceFlags[1] = new byte[21];
    resourceCounts[2][0] = 19;
    resourceCounts[2][1] = 0;
    resourceFlags[2] = new byte[19];
  }

  /**
   * Marks one entry as wanted. It adds to the pending-load count if the entry is absent, or
   * cancels a pending unload if it is still held. Calling it twice has no further effect.
   */
  public static void markLoaded(int packed) {
    int index = packed & 0xFF;
    // Packed ids keep the entry in bits 0-7 and the group in bits 10-13. For example, 1299 (0x513)
    // is group 1, entry 19, which is blob 49+19 = 68, the level table; 2066 is group 2, entry 18,
    // which is images[18].
    int group = (packed & 0x3C00) >> 10;
    if ((resourceFlags[group][index] & 0x1) == 0) {
      resourceFlags[group][index] |= 0x1;
      if ((resourceFlags[group][index] & 0x2) == 0) {
        resourceCounts[group][3]++;
      } else {
        resourceCounts[group][2]--;
      }
    }
  }

  /**
   * Mirror of markLoaded. It clears the wanted bit, and then either cancels a pending load or
   * counts a held entry as pending unload. Calling it on an entry that is not wanted does nothing.
   */
  public static void markUnloaded(int packed) {
    int index = packed & 0xFF;
    int group = (packed & 0x3C00) >> 10;
    if ((resourceFlags[group][index] & 0x1) > 0) {
      resourceFlags[group][index] &= 0xFFFFFFFE;
      if ((resourceFlags[group][index] & 0x2) > 0) {
        resourceCounts[group][2]++;
      } else {
        resourceCounts[group][3]--;
      }
    }
  }

  /**
   * Applies all pending changes. First it drops every held but unwanted entry and runs the garbage
   * collector, so memory is freed before anything new is read. Then it streams each group file
   * that has pending loads and reads only the wanted entries. Groups with no pending work are
   * skipped by advancing the slot counters past them.
   */
  public void reloadResources() {
    int j, imageIndex = 0, blobIndex = 0, i;
    for (j = 0; j < 3; j++) {
      if (resourceCounts[j][2] > 0) {
        for (i = 0; i < resourceFlags[j].length; i++) {
          // Bits 0x3 equal to 2 means held but no longer wanted.
          if ((resourceFlags[j][i] & 0x3) == 2) {
            if (i < resourceCounts[j][0]) {
              images[imageIndex] = null;
            } else {
              resourceBlobs[blobIndex] = null;
            }
            resourceFlags[j][i] &= 0xFFFFFFFD;
          }
          if (i < resourceCounts[j][0]) {
            imageIndex++;
          } else {
            blobIndex++;
          }
        }
        resourceCounts[j][2] = 0;
        continue;
      }
      imageIndex += resourceCounts[j][0];
      blobIndex += resourceCounts[j][1];
    }
    System.gc();
    imageIndex = 0;
    blobIndex = 0;
    for (j = 0; j < 3; j++) {
      if (resourceCounts[j][3] > 0) {
        DataInputStream is = null;
        byte[] data = null;
        try {
          is = new DataInputStream(getClass().getResourceAsStream(resourcePaths[j]));
          // A fájl elején bejegyzésenként 2 bájt méret és 2 bájt jelző áll
          int readPos = resourceFlags[j].length * 4;
          int entryPos = readPos;
          int headerPos = 0;
          data = new byte[readPos];
          is.readFully(data);
          for (i = 0; i < resourceFlags[j].length; i++) {
            int size = ((data[headerPos++] & 0xFF) << 8) + (data[headerPos++] & 0xFF);
            short kind = (short)(((data[headerPos++] & 0xFF) << 8) + (data[headerPos++] & 0xFF));
            // Only wanted and not yet held entries are read. Entries already held (bits 0x3 equal
            // to 3) are stepped over like unwanted ones.
            if ((resourceFlags[j][i] & 0x3) == 1) {
              // entryPos is where this entry starts in the file and readPos is how far the stream
              // has been read; the gap is skipped.
              if (entryPos > readPos) {
                is.skipBytes(entryPos - readPos);
                readPos = entryPos;
              }
              if (i < resourceCounts[j][0]) {
                tempImageData = new byte[size];
                is.readFully(tempImageData, 0, size);
                images[imageIndex] = Image.createImage(tempImageData, 0, size);
                tempImageData = null;
              } else if (kind == 0) {
                resourceBlobs[blobIndex] = new byte[size];
                is.readFully(resourceBlobs[blobIndex], 0, size);
              }
              resourceFlags[j][i] |= 0x6;
              readPos += size;
              System.gc();
            }
            entryPos += size;
            if (i < resourceCounts[j][0]) {
              imageIndex++;
            } else {
              blobIndex++;
            }
          }
          is.close();
        } catch (Exception exception) {}
        resourceCounts[j][3] = 0;
        is = null;
        data = null;
        System.gc();
        continue;
      }
      imageIndex += resourceCounts[j][0];
      blobIndex += resourceCounts[j][1];
    }
  }

  /**
   * Draws the width x height part of images[imageIndex] that starts at (srcX, srcY), placing it at
   * (x, y) by clipping to the target rectangle and offsetting the whole image. With flag 0x4000,
   * srcX is measured from the image's right edge instead.
   */
  void drawImagePart(int x, int y, int width, int height, int imageIndex, int srcX, int srcY, int flags) {
    if (this.useScroll) {
      x -= this.scrollX;
      y -= this.scrollY;
    }
    this.backGraphics.setClip(x, y, width, height);
    if ((flags & 0x4000) == 0) {
      this.backGraphics.drawImage(images[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    } else {
      this.backGraphics.drawImage(images[imageIndex], x - (images[imageIndex].getWidth() - srcX - width), y - srcY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Sets up the resource tables before initTimers, because that path resets the game state that
   * later code reads. The game thread is started last, after every field it uses exists.
   */
  public GameScreen() {
    setFullScreenMode(true);
    initArrays();
    initTimers();
    this.backBuffer = Image.createImage(128, 160);
    this.backGraphics = this.backBuffer.getGraphics();
    this.menuLevel = -2;
    this.useScroll = false;
    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    initState();
    (new Thread(this)).start();
  }

  /**
   * One frame. It handles the first-paint fill, the pause menu trigger, the hub music, queued
   * input and the exit screen, and otherwise advances the game through updateTitle and copies the
   * back buffer to the screen.
   */
  protected void paint(Graphics g) {
    if (GameMidlet.suspended) return;
    if (this.paintDelay > 0) {
      this.paintDelay--;
      return;
    }
    this.paintDelay = 0;
    if (this.firstPaint) {
      g.setColor(11974314);
      g.fillRect(0, 0, 128, 160);
      this.firstPaint = false;
      return;
    }
    // Consumes resumeFlag once: after hideNotify or a pause key during play, this opens the pause
    // menu and stores the keys being held so they can be restored on resume.
    if (currentLevel >= 0 && paused && !inTransition && this.gamePhase == 3 && resumeFlag) {
      paused = true;
      resumeFlag = false;
      setScreen(1);
      this.savedKeyState = this.keysPressed;
      this.keysPressed = 0;
    }
    if (currentLevel == 0 && !paused && !this.playerStarted) {
      this.autoSwitch = true;
      if (this.gamePhase != 6) playTrack(36, true, -1);
    }
    this.painting = true;
    this.frameTick++;
    if (this.inputTimer > 0) handleInput();
    // Exit screen, drawn straight to g instead of the back buffer. It stays up while the run loop
    // keeps exitTimer negative.
    if (exitTimer < 0) {
      g.setColor(16777215);
      g.fillRect(0, 0, 128, 160);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      try {
        if (logoImage == null) logoImage = Image.createImage("/pannon.png");
        g.drawImage(logoImage, 64, 1, Graphics.TOP | Graphics.HCENTER);
      } catch (Exception e) {}
      g.setColor(0);
      g.drawString("Köszönjük, hogy", 64, 50, Graphics.TOP | Graphics.HCENTER);
      g.drawString("játszottál!", 64, 61, Graphics.TOP | Graphics.HCENTER);
      g.drawString("Megvásárolhatod a", 64, 72, Graphics.TOP | Graphics.HCENTER);
      g.drawString("játékot az 5-ös", 64, 83, Graphics.TOP | Graphics.HCENTER);
      g.drawString("vagy a kilépés", 64, 94, Graphics.TOP | Graphics.HCENTER);
      g.drawString("gomb megnyomásával.", 64, 105, Graphics.TOP | Graphics.HCENTER);
      // exitTimer runs -1, -2, and so on, so exitTimer % 8 goes -1..-7, 0. The box shows at 0, -1,
      // -2 and -3 and hides at -4 to -7: 4 frames on and 4 off (only 3 on in the first cycle).
      if (exitTimer % 8 > -4) {
        g.setColor(2335719);
        g.fillRect(10, 119, 108, 26);
        g.setColor(0);
        g.drawRect(10, 119, 108, 26);
        g.setColor(0);
        g.drawString("Nyomd meg", 64, 119, Graphics.TOP | Graphics.HCENTER);
        g.drawString("az 5-ös gombot", 64, 131, Graphics.TOP | Graphics.HCENTER);
      }
      exitTimer--;
      g.drawString("Kilépés", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
      // Choice 1 opens the URL from the FULL-VERSION-URL application property, if present. Either
      // choice resets exitTimer to 0, which ends the run loop's second phase.
      if (exitChoice == 1) {
        try {
          String url = GameMidlet.instance.getAppProperty("FULL-VERSION-URL");
          if (url != null) GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {}
        exitTimer = 0;
      }
      if (exitChoice == 2) exitTimer = 0;
      return;
    }
    // A non-zero result means the game is over (stepAction returned 4); the run loop then switches
    // to the exit screen.
    if (updateTitle() != 0) {
      this.exitRequested = true;
      System.gc();
    }
    if (!GameMidlet.suspended) {
      g.setClip(0, 0, 128, 160);
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (this.pausedMenu) paintOverlay(g);
    this.painting = false;
  }

  public void refreshDisplay() {
    if (GameMidlet.suspended) {
      GameMidlet.suspended = false;
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }
    repaint();
  }

  /**
   * Sets the pause flags first so the pause menu opens on return. If stopping any player fails,
   * all players are rebuilt for the current context (level sounds, or title sounds when
   * currentLevel is -1).
   */
  public void hideNotify() {
    resumeFlag = true;
    paused = true;
    saveSound();
    this.hidden = true;
    GameMidlet.suspended = true;
    this.lastSoundMillis = System.currentTimeMillis();
    for (int i = 0; i < 22; i++) {
      if (this.players[i] != null) {
        try {
          this.players[i].stop();
          this.players[i].deallocate();
        } catch (Exception e) {
          releasePlayers();
          if (currentLevel != -1) {
            loadSoundGroup(1);
          } else {
            loadSoundGroup(0);
          }
        }
      }
    }
  }

  /**
   * Clears every key state so that keys released while the canvas was hidden don't stay stuck. Any
   * held mask is kept in savedKeyState.
   */
  public void showNotify() {
    resumeFlag = true;
    paused = true;
    this.hidden = false;
    GameMidlet.suspended = false;
    if (this.keysPressed != 0) this.savedKeyState = this.keysPressed;
    this.keysPressed = 0;
    this.newlyReleasedKeys = 0;
    this.newlyPressedKeys = 0;
    this.pressedKeys = 0;
    this.paintDelay = 0;
  }

  /**
   * Frame loop: one repaint about every 76 ms until exitRequested, then a second loop that keeps
   * painting the exit screen until paint() sets exitTimer back to 0. Only after that does it save
   * the sound setting, close the players and destroy the MIDlet.
   */
  public void run() {
    while (!this.exitRequested) {
      Thread.yield();
      lastFrameMillis = System.currentTimeMillis();
      if (!GameMidlet.suspended) {
        repaint();
        serviceRepaints();
      }
      waitFrame(76L);
      System.gc();
      Thread.yield();
    }
    // A negative exitTimer makes paint() draw the exit screen and lets stopSounds act even on the
    // title and hub levels.
    exitTimer = -1;
    exitChoice = 0;
    soundOn = false;
    while (exitTimer < 0) {
      stopSounds();
      stopSounds();
      Thread.yield();
      lastFrameMillis = System.currentTimeMillis();
      if (!GameMidlet.suspended) {
        repaint();
        serviceRepaints();
      }
      waitFrame(76L);
      System.gc();
    }
    saveSound();
    closePlayers();
    GameMidlet.instance.destroyApp(true);
  }

  /**
   * Synchronized so that closing cannot interleave with another synchronized call on this canvas.
   */
  public synchronized void closePlayers() {
    for (int i = 0; i < 22; i++) {
      if (this.players[i] != null) {
        this.players[i].close();
        this.players[i] = null;
      }
    }
  }

  /**
   * Busy-waits with yields rather than sleeping, measured from lastFrameMillis set at the start of
   * the frame, so the frame time includes the painting time.
   */
  static void waitFrame(long milliseconds) {
    while (System.currentTimeMillis() - lastFrameMillis < milliseconds) Thread.yield();
  }

  /**
   * Little-endian, unlike readInt. Bytes {0x34, 0x12} give 0x1234.
   */
  static short readShort(byte[] data, int offset) {
    return (short)(data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8);
  }

  /**
   * Wraps one level record in an Actor and registers it by kind: the hero, the two alternating
   * fist slots, counts of collectables and guards, and for kind 22 a companion actor.
   */
  Actor createSprite(byte[] data) {
    Actor sprite = new Actor(data);
    switch (sprite.kind) {
      case 0:
        hero = sprite;
        break;
      case 1:
        fists[fistSlot] = sprite;
        fistSlot++;
        if (fistSlot == 2) fistSlot = 0;
        break;
      case 2:
        collectables++;
        break;
      case 12:
        guards++;
        break;
      case 22:
        // params[5] names another sprite type. Its graphics are loaded through the same three
        // phases that loadLevel uses, with a reload after each phase, before the companion record
        // is built.
        if (sprite.params[5] != 0 && sprite.params[5] != 22) {
          for (int k = 1; k < 4; k++) {
            applyTileCommand(sprite.params[5], k);
            reloadResources();
          }
          // An 11-byte companion record: type 0 in byte 0, the referenced type in byte 1, and
          // bytes 2-5 copied from the parent record.
          byte[] data2 = new byte[11];
          data2[0] = 0;
          data2[1] = (byte)sprite.params[5];
          data2[2] = data[2];
          data2[3] = data[3];
          data2[4] = data[4];
          data2[5] = data[5];
          sprite.target = new Actor(data2);
          sprite.flags |= 0x20;
          sprite.spawnFlags |= 0x20;
        }
        break;
      default:
        break;
    }
    return sprite;
  }

  /**
   * Resets the per-level counters, then builds the actors and the cell grid. buildSpriteGrid needs
   * the sprites array and the map size that loadLevel and setLevel have already set.
   */
  void enterLevel(int levelIdx) {
    guards = 0;
    collectables = 0;
    goalsLeft = 0;
    health = 5;
    loadLevel(resourceBlobs[levelIdx], 0);
    buildSpriteGrid();
    onLevelSet(currentLevel);
  }

  /**
   * Counting sort of the front-section actors into 128x160 cells, the same size as the view, so
   * any view overlaps at most the 2x2 cells that fillCellIndices lists. It is built once per level
   * from load positions. For example, a 64-tile-wide map is 512 px wide, giving 512/128+1 = 5
   * columns.
   */
  void buildSpriteGrid() {
    this.cellWidth = 128;
    this.cellHeight = 160;
    this.gridCols = (byte)((this.mapWidth << 3) / this.cellWidth + 1);
    this.gridRows = (byte)((this.mapHeight << 3) / this.cellHeight + 1);
    this.cellIndices = new byte[4];
    // First pass counts actors per cell, so that each cellSprites row can be allocated at its
    // exact size.
    byte[] counts = new byte[this.gridCols * this.gridRows];
    for (int k = 0; k < counts.length; k++) counts[k] = 0;
    for (byte s = 0; s < this.spriteCount; s++) {
      int x = (int)(this.sprites[s].xFixed >> 8);
      int y = (int)(this.sprites[s].yFixed >> 8);
      counts[gridIndex(x, y)]++;
    }
    this.cellSprites = new byte[this.gridCols * this.gridRows][];
    for (int m = 0; m < this.cellSprites.length; m++) {
      this.cellSprites[m] = new byte[counts[m]];
      // The counts are reused as fill cursors for the second pass.
      counts[m] = 0;
    }
    for (byte s = 0; s < this.spriteCount; s++) {
      int x = (int)(this.sprites[s].xFixed >> 8);
      int y = (int)(this.sprites[s].yFixed >> 8);
      int cell = gridIndex(x, y);
      this.cellSprites[cell][counts[cell]++] = s;
    }
    counts = null;
  }

  /**
   * Converts pixel coordinates to a row-major cell number. Positions past the grid produce indexes
   * beyond cellSprites.
   */
  int gridIndex(int x, int y) {
    int gx = x / this.cellWidth;
    int gy = y / this.cellHeight;
    return gy * this.gridCols + gx;
  }

  void fillCellIndices(int x, int y) {
    this.cellIndices[0] = (byte)gridIndex(x, y);
    this.cellIndices[1] = (byte)(this.cellIndices[0] + 1);
    this.cellIndices[2] = (byte)(this.cellIndices[0] + this.gridCols);
    this.cellIndices[3] = (byte)(this.cellIndices[2] + 1);
  }

  /**
   * Updates and draws the actors near the view. For each of the four cells around (x, y) it moves
   * and ticks each actor unless paused, and draws it if it overlaps the screen. The width and
   * height arguments are not read.
   */
  void updateNearbySprites(int x, int y, int width, int height) {
    fillCellIndices(x, y);
    for (int c = 0; c < this.cellIndices.length; c++) {
      byte cell = this.cellIndices[c];
      if (this.cellSprites[cell] != null) {
        for (int k = this.cellSprites[cell].length - 1; k >= 0; k--) {
          Actor sprite = this.sprites[this.cellSprites[cell][k]];
          // Actors with flag 0x40 act through their target, and flag 0x8 skips an actor entirely.
          if ((sprite.flags & 0x40) != 0) sprite = sprite.target;
          if (sprite != null && (sprite.flags & 0x8) == 0) {
            if (!paused) {
              sprite.moveStep();
              sprite.tick();
            }
            if (isOnScreen(sprite)) sprite.render();
          }
        }
      }
    }
    // A rögzített helyű Actor-ok a tömb végén vannak, ezeket mindig frissítjük
    for (int s = this.spriteCount; s < this.sprites.length; s++) {
      Actor sprite = this.sprites[s];
      if ((sprite.flags & 0x40) != 0) sprite = sprite.target;
      if (sprite != null && (sprite.flags & 0x8) == 0) {
        if (!paused) {
          sprite.moveStep();
          sprite.tick();
        }
        if (isOnScreen(sprite)) sprite.render();
      }
    }
  }

  /**
   * Parses a level record list and creates its actors, loading exactly the sprite types the level
   * uses. Blob 0 (packed id 256) is kept during the build for applyTileCommand and released to the
   * next reload at the end.
   */
  void loadLevel(byte[] data, int start) {
    markLoaded(256);
    reloadResources();
    checkpoint = null;
    hero = null;
    fists[0] = null;
    fists[1] = null;
    if (this.sprites != null) {
      for (int i = 0; i < this.sprites.length; i++) {
        this.sprites[i] = null;
      }
    }
    this.sprites = null;
    // Layout: a count byte, then 7 columns of count bytes each (extra length, then record bytes
    // 0-5), then all extra bytes in record order. With count 2, the extras start at start+15.
    int pos = start;
    int count = data[pos++] & 0xFF;
    this.sprites = new Actor[count];
    byte[][] spriteData = new byte[count][];
    // Az adatok oszloponként tárolódnak, utánuk a bejegyzésenkénti extra bájtok
    int extraPos = pos + count * 7;
    for (int i = 0; i < count; i++) {
      int extraLen = data[pos] & 0xFF;
      spriteData[i] = new byte[6 + extraLen];
      spriteData[i][0] = data[pos + count * 1];
      spriteData[i][1] = data[pos + count * 2];
      spriteData[i][2] = data[pos + count * 3];
      spriteData[i][3] = data[pos + count * 4];
      spriteData[i][4] = data[pos + count * 5];
      spriteData[i][5] = data[pos + count * 6];
      for (int j = 0; j < extraLen; j++) spriteData[i][6 + j] = data[extraPos++];
      pos++;
    }
    int i;
    // Command 0 on all 28 types first drops every type's marks and clears bit 0x2 on existing
    // table entries, so only types named in this level are re-marked below.
    for (i = 0; i < 28; i++) applyTileCommand(i, 0);
    int phase;
    // Phase 1 marks images, phase 2 marks animation blobs, and phase 3 builds each sprite and
    // unmarks its animation blob. The reload after each phase makes the data resident before
    // loadSprite reads it. Type 26 is always included.
    for (phase = 1; phase < 4; phase++) {
      for (i = 0; i < count; i++) applyTileCommand(spriteData[i][1], phase);
      applyTileCommand(26, phase);
      reloadResources();
    }
    // Sprite types whose table entry did not regain bit 0x2 during the phases are released.
    for (i = 0; i < 28; i++) {
      if (Actor.spriteTable[i] != null && (Actor.spriteTable[i].flags & 0x2) == 0) Actor.spriteTable[i] = null;
    }
    System.gc();
    int spriteSlot = 0;
    int tailSlot = count - 1;
    for (i = 0; i < count; i++) {
      Actor sprite = createSprite(spriteData[i]);
      // Types 0, 1, 10, 11 and 25 fill the array from the end backwards and the rest from the
      // front, so spriteCount = tailSlot + 1 is the size of the cell-bucketed front section.
      switch (spriteData[i][1]) {
        case 0:
        case 1:
        case 10:
        case 11:
        case 25:
          this.sprites[tailSlot--] = sprite;
          break;
        default:
          this.sprites[spriteSlot++] = sprite;
          break;
      }
      spriteData[i] = null;
    }
    spriteData = null;
    this.spriteCount = tailSlot + 1;
    for (i = 0; i < this.sprites.length; i++) {
      switch (this.sprites[i].kind) {
        case 22: {
          // A paraméter a hányadik 25-ös típusú Actor-t jelöli, ezt tömbindexre cseréljük
          int remaining = this.sprites[i].params[0];
          for (int m = 0; m < this.sprites.length; m++) {
            // params[0] counts kind-25 actors in array order. A value of 1 picks the second one
            // found. If there are too few, the parameter is left unchanged.
            if (this.sprites[m].kind == 25 && --remaining < 0) {
              int[] initial = this.sprites[i].initialParams;
              this.sprites[i].params[0] = m;
              initial[0] = m;
              break;
            }
          }
          break;
        }
        default:
          break;
      }
    }
    markUnloaded(256);
  }

  /**
   * Reads the 11-byte record i from blob 0: a packed image id (4 bytes), image index, packed
   * animation id (4 bytes), animation index and a flag byte. It then performs one loading phase
   * for that sprite type. Any -1 field makes the type a no-op.
   */
  void applyTileCommand(int i, int command) {
    int flag = 0;
    byte[] data = resourceBlobs[0];
    int offset = 11 * i;
    int imageId = readInt(data, offset);
    byte imageIndex = data[offset + 4];
    int animationId = readInt(data, offset + 5);
    byte animationIndex = data[offset + 9];
    flag = (data[offset + 10] == 1) ? 1 : 0;
    if (imageId == -1 || animationId == -1 || imageIndex == -1 || animationIndex == -1) return;
    switch (command) {
      case 0:
        markUnloaded(imageId);
        markUnloaded(animationId);
        if (Actor.spriteTable[i] != null) Actor.spriteTable[i].flags &= 0xFFFFFFFD;
        break;
      case 1:
        markLoaded(imageId);
        break;
      case 2:
        markLoaded(animationId);
        break;
      case 3:
        markUnloaded(animationId);
        Actor.loadSprite(animationIndex, imageIndex);
        break;
      default:
        break;
    }
  }

  boolean startGame() {
    actionState = 0;
    resetToTitle();
    return true;
  }

  /**
   * Values for a new game: title screen, last level 1, 3 lives and 5 health.
   */
  void resetToTitle() {
    currentLevel = -1;
    lastLevel = 1;
    lives = 3;
    health = 5;
  }

  /**
   * Big-endian 32-bit read. Bytes {0, 0, 0x05, 0x13} give 1299.
   */
  int readInt(byte[] p, int pos) {
    return (p[pos++] & 0xFF) << 24 | (p[pos++] & 0xFF) << 16 | (p[pos++] & 0xFF) << 8 | p[pos++] & 0xFF;
  }

  /**
   * Builds the screen for level (-1 is the title) over successive frames: phase 0 draws the
   * loading text and requests the level table, and phase 1 swaps resources. It returns false only
   * after phase 0. inTransition stays set while it runs.
   */
  boolean handleMenuPhase(int level, int phase) {
    inTransition = true;
    if (phase == 0) {
      stopSounds();
      if (this.menuLevel == -1 && images[18] != null) {
        this.backGraphics.setClip(0, 0, 128, 160);
        this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
      } else if (this.needsClear) {
        drawScrolled(this.backGraphics, 128, 160);
        this.needsClear = false;
      }
      if (this.menuLevel == -1 && images[18] != null) {
        // Label strings in blob 46 are length-prefixed: byte n-1 holds the length of the text
        // starting at byte n. Here that is the text at 112 with its length at 111.
        drawMenuText(this.backGraphics, new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF) + " ...", 128 - textWidth(new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF)) >> 1, 128, 0);
      } else {
        drawMenuText(this.backGraphics, new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF) + " ...", 128 - textWidth(new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF)) >> 1, 80, 0);
      }
      markLoaded(1299);
      reloadResources();
      return false;
    }
    if (phase == 1 && level != this.menuLevel) {
      this.useScroll = false;
      byte[] menuData = resourceBlobs[68];
      // Blob 68 holds 15-byte records: a packed id at 0 with a byte at 4, a packed id at 5 with a
      // byte at 9, and a packed id at 10 with a byte at 14.
      maxSlot = (byte)(menuData.length / 15 - 1);
      int pos = 0;
      // All levels' resources are unmarked first so that the reload below frees the previous
      // level's data before the new one is read.
      for (int i = 0; i < menuData.length / 15; i++) {
        markUnloaded(readInt(menuData, pos));
        markUnloaded(readInt(menuData, pos + 5));
        markUnloaded(readInt(menuData, pos + 10));
        pos += 15;
      }
      if (level == -1 || this.menuLevel == -1) releasePlayers();
      reloadResources();
      int levelPos = 15 * level;
      if (level != -1) {
        stopSounds();
        unloadLevel(true);
        markLoaded(readInt(menuData, levelPos));
        markLoaded(readInt(menuData, levelPos + 5));
        markLoaded(readInt(menuData, levelPos + 10));
        showCounters();
        reloadResources();
        loadSoundGroup(1);
        // Byte 14 selects the tileset image and byte 4 the map blob. setLevel must run before
        // enterLevel, because buildSpriteGrid uses the map size it sets.
        setLevel(menuData[levelPos + 14], menuData[levelPos + 4]);
        setOffscreen(true, 128, 160);
        enterLevel(menuData[levelPos + 9]);
        // The blob behind the second id is needed only while enterLevel builds the actors, so it
        // is released once that is done.
        markUnloaded(readInt(menuData, levelPos + 5));
        // Levels 0 and 1 keep blob 48 resident, the text source that drawStatus reads through
        // levelData.
        if (level != 0 && level != 1) {
          markUnloaded(304);
        } else {
          markLoaded(304);
        }
      } else {
        loadSoundGroup(0);
        Actor.loadSprite(7, 6);
        // Menu and HUD frames are taken from sprite table entry 26 after this load.
        this.animData = Actor.spriteTable[26];
        if (images[18] == null) loadSplashResources();
        setScreen(0);
      }
      markUnloaded(1299);
      reloadResources();
      this.menuLevel = level;
    }
    // Runs on every call with level >= 0, including a restart on the same level: actors return to
    // spawn, kind-25 actors are hidden with flag 0x8, and the camera starts 40 px left and 80 px
    // above the hero.
    if (level >= 0 && this.sprites != null) {
      for (int i = 0; i < this.sprites.length; i++) {
        this.sprites[i].resetToSpawn();
        if (this.sprites[i].target != null) this.sprites[i].target.resetToSpawn();
        if (this.sprites[i].kind == 25) this.sprites[i].flags |= 0x8;
      }
      this.cameraTarget = hero;
      setCamera((int)((hero.xFixed >> 8) - 40L), (int)((hero.yFixed >> 8) - 80L), this.cameraTarget);
      // Forces a full redraw of the tile buffer for the new camera position.
      resetTile();
    }
    this.keysPressed = 0;
    // keyPressed ignores keys for 1 s from this moment.
    this.lastInputMillis = System.currentTimeMillis();
    inTransition = false;
    return true;
  }

  /**
   * Draws the two-choice quit dialog directly to g. The selected option uses the highlight colour
   * and the other uses drawOutlinedText's default colour. A small outlined triangle is drawn in
   * the bottom-right corner.
   */
  void paintOverlay(Graphics g) {
    g.setClip(0, 0, 128, 160);
    int px = 66;
    int py = 70;
    drawOutlinedText(g, new String(resourceBlobs[46], 153, (resourceBlobs[46][152] & 255)), px, py, 0, Graphics.TOP | Graphics.HCENTER);
    py += 22;
    px = 40;
    if (this.menuAltSelected) {
      drawOutlinedText(g, new String(resourceBlobs[46], 164, (resourceBlobs[46][163] & 255)), px, py, 16724991, Graphics.TOP | Graphics.HCENTER);
    } else {
      drawOutlinedText(g, new String(resourceBlobs[46], 164, (resourceBlobs[46][163] & 255)), px, py, 0, Graphics.TOP | Graphics.HCENTER);
    }
    px = 92;
    if (!this.menuAltSelected) {
      drawOutlinedText(g, new String(resourceBlobs[46], 168, (resourceBlobs[46][167] & 255)), px, py, 16724991, Graphics.TOP | Graphics.HCENTER);
    } else {
      drawOutlinedText(g, new String(resourceBlobs[46], 168, (resourceBlobs[46][167] & 255)), px, py, 0, Graphics.TOP | Graphics.HCENTER);
    }
    px = 120;
    py = 155;
    g.setColor(248, 228, 6);
    g.fillTriangle(px, py, px + 6, py, px + 3, py + 3);
    g.setColor(117, 26, 16);
    g.drawLine(px - 1, py - 1, px + 6, py - 1);
    g.drawLine(px - 1, py, px + 3, py + 4);
    g.drawLine(px - 1, py + 1, px + 3, py + 4 + 1);
    g.drawLine(px + 3, py + 4, px + 7, py);
    g.drawLine(px + 3 - 1, py + 4, px + 7 - 1, py);
    g.drawLine(px + 3 + 1, py + 4, px + 7 + 1, py);
  }

  /**
   * Draws a play frame in order: tiles, nearby actors, HUD counters, status panel, then frame 23
   * at the bottom-right, raised by pulseOffset.
   */
  void drawGameFrame() {
    if (currentLevel >= 0) drawScrolled(this.backGraphics, 128, 160);
    if (this.useScroll) updateNearbySprites(this.scrollX, this.scrollY, 128, 160);
    drawHud();
    drawStatus();
    if (!paused && currentLevel >= 0) {
      // useScroll is cleared for this call, since drawImagePart subtracts the scroll offset only
      // while it is set, and it is restored afterwards.
      boolean flag = this.useScroll;
      this.useScroll = false;
      Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2], 160 - Actor.spriteTable[26].partTable[23][3] - pulseOffset(), 0, this.backGraphics);
      this.useScroll = flag;
    }
  }

  /**
   * Draws the current frame, then applies any pending request. Exceptions from drawing or requests
   * are swallowed, so one bad frame doesn't stop the loop.
   */
  void updateRequest() {
    try {
      int j;
      followCamera();
      if (!paused && currentLevel >= 0) {
        drawGameFrame();
      } else {
        if (currentLevel >= 0 && this.backGraphics != null) drawScrolled(this.backGraphics, 128, 160);
        drawScreen();
      }
      switch (requestCode) {
        case 4:
          actionState = 4;
          break;
        case 3:
          actionState = 0;
          loadSaves(true);
          break;
        case 2:
          // Changing to the level already shown is ignored. Otherwise the counters are shown, the
          // level is stored and actionState 3 lets updateTitle pick the exit path.
          if (requestArg == currentLevel) break;
          showCounters();
          j = currentLevel;
          currentLevel = (byte)requestArg;
          ensureSaveSlots(j);
          actionState = 3;
          break;
        // Losing a life: with lives left, health is restored and actionState 0 rebuilds the level
        // through runStep. With none left, state 2 leads updateTitle into game over.
        case 1:
          showCounters();
          if (lives > 0) {
            lives--;
            health = 5;
            actionState = 0;
          } else {
            actionState = 2;
            try {
              Thread.sleep(200L);
            } catch (Exception exception) {}
          }
          drawGameFrame();
          break;
        case 5:
          this.debugMode = currentLevel;
          currentLevel = -1;
          actionState = 0;
          break;
        default:
          break;
      }
      requestCode = 0;
    } catch (Exception exception) {}
  }

  /**
   * Only the title and levels 0 and 1 are built here, one handleMenuPhase phase per call with
   * stepCounter as the phase. When the build finishes it starts the matching track and moves to
   * state 1. Other levels go straight to state 1.
   */
  void runStep() {
    if (currentLevel == 0 || currentLevel == -1 || currentLevel == 1) {
      paused = false;
      if (handleMenuPhase(currentLevel, this.stepCounter)) {
        if (currentLevel == 0) {
          stopSounds();
          this.autoSwitch = true;
          playTrack(36, true, -1);
        } else {
          playTrack(28, true);
        }
        actionState = 1;
        this.stepCounter = 0;
      } else {
        this.stepCounter++;
      }
      this.menuActive = false;
    } else {
      actionState = 1;
      this.stepCounter = 0;
    }
  }

  int stepAction() {
    switch (actionState) {
      case 0:
        runStep();
        break;
      default:
        updateRequest();
        break;
    }
    return actionState;
  }

  static void setRequest(int code, int arg) {
    requestCode = code;
    requestArg = arg;
  }

  boolean canContinue() {
    return false;
  }

  void onNewGame() {}

  void onContinue() {}

  /**
   * Stores one byte (1 on, 0 off) as record 1 of the SOUND store, creating the record the first
   * time. Failures are ignored.
   */
  void saveSound() {
    byte[] data = new byte[1];
    if (soundOn) {
      data[0] = 1;
    } else {
      data[0] = 0;
    }
    try {
      RecordStore rs = RecordStore.openRecordStore("SOUND", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, 1);
      } else {
        rs.setRecord(1, data, 0, 1);
      }
      rs.closeRecordStore();
      rs = null;
    } catch (Exception exception) {}
  }

  /**
   * If the store or record is missing, the exception is swallowed and soundOn keeps its current
   * value (true at start).
   */
  void loadSound() {
    try {
      RecordStore rs = RecordStore.openRecordStore("SOUND", false);
      if (rs.getRecord(1)[0] == 0) {
        soundOn = false;
      } else {
        soundOn = true;
      }
      rs.closeRecordStore();
      rs = null;
    } catch (Exception exception) {}
  }

  void ensureSaveSlots(int level) {
    if (saveSlots == null) loadSaves(false);
  }

  void resetStats() {}

  /**
   * Reads the save record with id maxSlot+1: four bytes per level slot (collected, collectables,
   * guards beaten, guards), then level, lastLevel and lives. When the store doesn't exist,
   * openRecordStore throws and the defaults set just above remain.
   */
  void loadSaves(boolean restore) {
    try {
      saveSlots = new byte[maxSlot + 1][4];
      saveSlots[0][0] = saveSlots[0][1] = saveSlots[0][2] = saveSlots[0][3] = 0;
      for (int i = 1; i < saveSlots.length; i++) {
        saveSlots[i][0] = saveSlots[i][2] = 0;
        // -1 in bytes 1 and 3 marks a level with no stored totals; drawStatus then shows a
        // placeholder string instead of a count.
        saveSlots[i][1] = saveSlots[i][3] = -1;
      }
      RecordStore rs = RecordStore.openRecordStore("RaymanSave", false);
      saveSlots = new byte[maxSlot + 1][4];
      byte[] data = rs.getRecord(maxSlot + 1);
      if (data != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        for (int i = 0; i < saveSlots.length; i++) {
          saveSlots[i][0] = dis.readByte();
          saveSlots[i][1] = dis.readByte();
          saveSlots[i][2] = dis.readByte();
          saveSlots[i][3] = dis.readByte();
        }
        // With restore set, the saved level and lives are loaded and the HUD counters are filled
        // from that level's slot.
        if (restore) {
          currentLevel = dis.readByte();
          lastLevel = dis.readByte();
          lives = dis.readByte();
          collected = saveSlots[currentLevel][0];
          collectables = saveSlots[currentLevel][1];
          guardsBeaten = saveSlots[currentLevel][2];
          guards = saveSlots[currentLevel][3];
        }
        bais = null;
      } else {
        saveSlots[0][0] = saveSlots[0][1] = saveSlots[0][2] = saveSlots[0][3] = 0;
        for (int i = 1; i < saveSlots.length; i++) {
          saveSlots[i][0] = saveSlots[i][2] = 0;
          saveSlots[i][1] = saveSlots[i][3] = -1;
        }
      }
      rs.closeRecordStore();
      rs = null;
    } catch (Exception exception) {}
  }

  void onLevelSet(int level) {}

  /**
   * Eases scrollX and scrollY towards a look-ahead point that depends on the hero's facing and
   * animation sequence, at most 8 px per axis per frame, then clamps through setCamera.
   */
  void followCamera() {
    if (paused) return;
    Actor target = this.cameraTarget;
    if (target == null || hero == null) {
      if (this.useScroll) setCamera(0, 0, null);
      return;
    }
    // Integer division gives -42 when facing left and -85 when facing right, so the target stays
    // 42 or 85 px from the left edge.
    int camX = (int)((target.xFixed >> 8) + -(128 * (hero.facingLeft ? 1 : 2)) / 3);
    int camY = (int)((target.yFixed >> 8) - 106L);
    switch (hero.animation.lastSequence) {
      case 3:
      case 4:
      case 5:
        camY = (int)(target.yFixed >> 8) + target.bounds[1] - 40;
        break;
      case 7:
      case 8:
        camY = target.params[16] - 106;
        break;
      case 9:
      case 34:
      case 35:
      case 36:
        if (hero.params[7] == -1) {
          if (target.velY <= 0) {
            camY = (int)((target.yFixed >> 8) - 106L - 8L);
          } else if (target.velY > 0) {
            camY = (int)((target.yFixed >> 8) - 106L + 8L);
          }
          camX = (int)((target.xFixed >> 8) - 64L);
          if (target.facingLeft) {
            camX += 8;
          } else {
            camX -= 8;
          }
          break;
        }
        if (hero.yFixed > hero.params[16] << 8) {
          camY = (int)(target.yFixed >> 8) + target.bounds[1];
          break;
        }
        if (target.verticalTrend == 0) {
          camY = target.params[16] - 106;
          break;
        }
        if (target.verticalTrend == 1) {
          camY = target.params[16] + target.bounds[1] - 8;
          break;
        }
        if (target.verticalTrend == -1) {
          camY = target.params[16] - 160;
        }
        break;
      case 10:
      case 11:
        if (hero.yFixed > hero.params[16] << 8) {
          camY = (int)(target.yFixed >> 8) + target.bounds[1];
        } else {
          camY = target.params[16] - 106;
        }
        break;
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        camY = (int)((target.yFixed >> 8) - 106L);
        break;
      case 27:
        camX = target.params[13] + (target.bounds[0] + target.bounds[2] >> 1) + -(128 * (hero.facingLeft ? 1 : 2)) / 3;
        camY = target.params[14] + (target.bounds[1] + target.bounds[3] >> 1) - 106;
        break;
      default:
        break;
    }
    // A kamera lépésenként legfeljebb 8 pixelt mozdul
    int dx = camX - this.scrollX >> 1;
    int dy = camY - this.scrollY;
    if (hero.animation.lastSequence != 11) dy >>= 1;
    if (hero.animation.lastSequence == 9) dy >>= 1;
    if (dx < -8) {
      dx = -8;
    } else if (dx > 8) {
      dx = 8;
    }
    if (dy < -8) {
      dy = -8;
    } else if (dy > 8) {
      dy = 8;
    }
    setCamera(this.scrollX + dx, this.scrollY + dy, hero);
  }

  /**
   * Clamps the view top-left to the map (the maximum is mapWidth*8-129, so 383 for a 512 px map).
   * Unless the target is in sequence 27, it also shifts the view so the target's horizontal bounds
   * and bottom edge stay inside it. Values below 0 become 0.
   */
  void setCamera(int x, int y, Actor target) {
    int minX = Math.min(x, (this.mapWidth << 3) - 128 - 1);
    int minY = Math.min(y, (this.mapHeight << 3) - 160 - 1);
    if (target != null && target.animation.lastSequence != 27) {
      int tx = (int)(target.xFixed >> 8);
      int ty = (int)(target.yFixed >> 8);
      if (minX > tx + target.bounds[0]) {
        minX = tx + target.bounds[0];
      } else if (minX + 128 < tx + target.bounds[2]) {
        minX = tx + target.bounds[2] - 128;
      }
      if (minY + 160 < ty + target.bounds[3]) minY = ty + target.bounds[3] - 160;
      minX = Math.min(minX, (this.mapWidth << 3) - 128 - 1);
      minY = Math.min(minY, (this.mapHeight << 3) - 160 - 1);
    }
    if (minX < 0) minX = 0;
    if (minY < 0) minY = 0;
    this.scrollX = minX;
    this.scrollY = minY;
  }

  boolean isOnScreen(Actor sprite) {
    return sprite.overlapsRect(this.scrollX, this.scrollY, 128, 160);
  }

  /**
   * Collapses the raw keysPressed bitmask into one key code per call and records press and release
   * edges against the previous code. It also runs the post-resume key restore and pauses the game
   * on menu keys.
   */
  void handleInput() {
    if (GameMidlet.suspended || inTransition) return;
    // Resume takes three calls: one with no change, one that restores the saved mask and releases
    // the soft keys, and one that clears the mask.
    if (this.resumeStage == 1) {
      this.resumeStage++;
    } else if (this.resumeStage == 2) {
      this.keysPressed = this.savedKeyState;
      keyReleased(-13);
      keyReleased(-7);
      keyReleased(-11);
      this.savedKeyState = 0;
      this.resumeStage++;
    } else if (this.resumeStage == 3) {
      this.keysPressed = 0;
      this.resumeStage = 0;
    }
    int pressed = this.keysPressed;
    int count = 0;
    // A legmagasabb lenyomott bit határozza meg a gombot
    for (int bit = 524288; bit != 0; bit >>= 1) {
      if ((bit & pressed) != 0) {
        pressed = bit;
        break;
      }
    }
    // Some codes depend on a second held key. For example, num4 (0x10) held with num2 (0x4)
    // reaches case 16, since 0x10 is the highest bit, and becomes 2. Any unlisted bit gives 0.
    switch (pressed) {
      case 262144: pressed = 57344; break;
      case 33554432: pressed = 32768; break;
      case 131072: pressed = 4096; break;
      case 2048: pressed = 2048; break;
      case 1024: pressed = 1024; break;
      case 512: pressed = 32; break;
      case 256: pressed = 512; break;
      case 128:
        if ((this.keysPressed & 0x50) != 0) {
          pressed = 128;
        } else if ((this.keysPressed & 0x120) != 0) {
          pressed = 512;
        } else {
          pressed = 256;
        }
        break;
      case 64: pressed = 128; break;
      case 32:
        if ((this.keysPressed & 0xC) != 0) {
          pressed = 8;
        } else if ((this.keysPressed & 0x180) != 0) {
          pressed = 512;
        } else {
          pressed = 64;
        }
        break;
      case 16:
        if ((this.keysPressed & 0x6) != 0) {
          pressed = 2;
        } else if ((this.keysPressed & 0xC0) != 0) {
          pressed = 128;
        } else {
          pressed = 16;
        }
        break;
      case 8: pressed = 8; break;
      case 4:
        if ((this.keysPressed & 0x12) != 0) {
          pressed = 2;
        } else if ((this.keysPressed & 0x28) != 0) {
          pressed = 8;
        } else {
          pressed = 4;
        }
        break;
      case 2: pressed = 2; break;
      case 1: pressed = 1; break;
      default: pressed = 0; break;
    }
    this.newlyPressedKeys = (short)(~this.pressedKeys & pressed);
    this.newlyReleasedKeys = (short)(this.pressedKeys & ~pressed);
    this.pressedKeys = (short)pressed;
    this.inputTimer--;
    // A new press of any 0xE000 code during play pauses the game, stops player 12 and (except on
    // level 0) all sounds, and sets resumeFlag so that paint() opens the pause menu.
    if (currentLevel >= 0 && (this.newlyPressedKeys & 0xE000) != 0 && !paused && this.gamePhase == 3) {
      if (this.players[12] != null && this.players[12].getState() == Player.STARTED) {
        try {
          this.players[12].stop();
        } catch (Exception e) {}
      }
      paused = true;
      resumeFlag = true;
      this.newlyPressedKeys = 0;
      if (currentLevel != 0) stopSounds();
    }
  }

  boolean initTimers() {
    this.phaseStartTime = System.currentTimeMillis();
    this.gamePhase = 0;
    startGame();
    return true;
  }

  /**
   * Advances gamePhase by one frame, drawing into the back buffer. It returns 1 only when play
   * ends with actionState 4, which makes paint() request the exit screen.
   */
  int updateTitle() {
    this.backGraphics.setFont(this.font);
    switch (this.gamePhase) {
      case 0:
        // The first phase-0 frame loads the sound setting, images[17] (2065) and the string blob
        // 46 (302). The logo then shows for 20 frames, using exitTimer as the counter.
        if (exitTimer == 0) {
          loadSound();
          markLoaded(2065);
          markLoaded(302);
          reloadResources();
        }
        if (exitTimer < 20) {
          this.backGraphics.setClip(0, 0, 128, 160);
          this.backGraphics.setColor(16777215);
          this.backGraphics.fillRect(0, 0, 128, 160);
          try {
            if (logoImage == null) logoImage = Image.createImage("/pannon.png");
            this.backGraphics.drawImage(logoImage, 64, 20, Graphics.TOP | Graphics.HCENTER);
          } catch (Exception e) {}
          this.backGraphics.setColor(0);
          this.backGraphics.drawString("Ingyen kipróbálhatod", 64, 100, Graphics.TOP | Graphics.HCENTER);
          this.backGraphics.drawString("az 1. szintet!", 64, 112, Graphics.TOP | Graphics.HCENTER);
          exitTimer++;
          break;
        }
        this.gamePhase = 1;
        break;
      case 1:
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 128, 160);
        this.backGraphics.drawImage(images[17], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
        // phaseStartTime was set at construction, so the 5 s include the logo frames.
        if (System.currentTimeMillis() - this.phaseStartTime > 5000L) this.gamePhase = 2;
        break;
      case 2:
        // Three frames: load the splash assets, then build the title through handleMenuPhase(-1,
        // 1), then switch to play (phase 3). Each frame also requests blob 69 (1300), which
        // slopeHeight reads.
        if (this.introStage == 0) {
          loadSplashResources();
          this.backGraphics.setClip(0, 0, 128, 160);
          this.backGraphics.setColor(0);
          this.backGraphics.fillRect(0, 0, 128, 160);
          this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
          drawMenuText(this.backGraphics, new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF) + " ...", 128 - textWidth(new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF)) >> 1, 128, 0);
          this.introStage++;
        } else if (this.introStage == 1) {
          this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
          drawMenuText(this.backGraphics, new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF) + " ...", 128 - textWidth(new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF)) >> 1, 128, 0);
          markLoaded(1299);
          reloadResources();
          handleMenuPhase(-1, 1);
          if (this.players[13] != null && this.players[13].getState() != Player.STARTED) {
            startMusic(37, true, -1);
          }
          this.introStage++;
        } else {
          this.backGraphics.setClip(0, 0, 128, 160);
          this.backGraphics.setColor(0);
          this.backGraphics.fillRect(0, 0, 128, 160);
          this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
          Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2], 160 - Actor.spriteTable[26].partTable[23][3] - pulseOffset(), 0, this.backGraphics);
          actionState = 1;
          this.gamePhase = 3;
          this.stepCounter = 0;
          stopSounds();
          this.introStage++;
          this.keysPressed = 0;
          // Only on the first splash, the loading text stays up for 800 ms.
          if (this.firstSplash) {
            this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            drawMenuText(this.backGraphics, new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF) + " ...", 128 - textWidth(new String(resourceBlobs[46], 112, resourceBlobs[46][111] & 0xFF)) >> 1, 128, 0);
            try {
              Thread.sleep(800L);
            } catch (Exception e) {}
            this.firstSplash = false;
          }
          if (this.newlyPressedKeys == 0 && this.players[13] != null && this.players[13].getState() != Player.STARTED) startMusic(37, true, -1);
        }
        markLoaded(1300);
        reloadResources();
        break;
      case 3: {
        int step = stepAction();
        // 2 is game over, 3 a finished level change and 4 a quit request. On a level change,
        // menuLevel 8 starts the ending (phase 6) and any other level goes to the phase-5 wait.
        if (step == 2) {
          this.gamePhase = 4;
          try {
            Thread.sleep(200L);
          } catch (Exception e) {}
          playTrack(34, true, -1);
        } else if (step == 3) {
          if (this.menuLevel != 8) {
            this.phaseStartTime = System.currentTimeMillis();
            this.gamePhase = 5;
          } else {
            this.gamePhase = 6;
            hero.animation.sequenceIndex = 38;
            this.useScroll = false;
            // Fixed-point positions with 8 fraction bits: 16384 >> 8 = 64 and 23040 >> 8 = 90 px.
            hero.xFixed = 16384L;
            hero.yFixed = 23040L;
            hero.flags &= 0xFFFFFFF7;
            this.fadeStage = 1;
          }
          try {
            Thread.sleep(200L);
          } catch (Exception e) {}
          if (this.menuLevel > 0 && hero.animation.lastSequence != 37) {
            playTrack(35, true, 1);
          }
        } else if (step == 4) {
          return 1;
        }
        break;
      }
      case 4: {
        stepAction();
        // Any newly pressed key leaves game over: the save table is reread, lives reset to 3 and
        // the title is rebuilt through actionState 0.
        if (this.newlyPressedKeys != 0) {
          loadSaves(false);
          lives = 3;
          resetStats();
          actionState = 0;
          this.gamePhase = 3;
          stopSounds();
          resetToTitle();
          this.waitFrames = 0;
          break;
        }
        drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 131, resourceBlobs[46][130] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 131, resourceBlobs[46][130] & 0xFF))) >> 1, 80, 0);
        if (this.waitFrames <= 20) {
          playTrack(34, true, -1);
          this.waitFrames++;
        }
        break;
      }
      case 5:
        // After leaving a level above 0, the notice shows until a key is pressed or 3.5 s pass,
        // then the game ends through exitRequested. Otherwise the title is rebuilt.
        if (this.menuLevel > 0 && hero.animation.lastSequence != 37) {
          stepAction();
          long now = System.currentTimeMillis();
          if (this.newlyPressedKeys == 0 && now - this.phaseStartTime <= 3500L) {
            drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 120, resourceBlobs[46][119] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 120, resourceBlobs[46][119] & 0xFF))) >> 1, 80, 0);
            break;
          }
          this.exitRequested = true;
          stopSounds();
          break;
        }
        actionState = 0;
        this.gamePhase = 3;
        break;
      case 6: {
        this.backGraphics.setClip(0, 0, 128, 160);
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 128, 160);
        if (this.newlyPressedKeys != 0) {
          this.confirmPending = true;
          this.useScroll = true;
          actionState = 0;
          this.gamePhase = 3;
          resetToTitle();
          stopSounds();
          this.fadeStage = 0;
          break;
        }
        // At the end of each animation loop, bit 0x1 of the hero flags is toggled and bit 0x4 is
        // cleared. The byte cast keeps only the low 8 bits.
        if (hero.atFrameEnd()) {
          if ((hero.flags & 0x1) == 0) {
            hero.flags = (short)(byte)((hero.flags & 0xFFFFFFFA) | 0x1);
          } else {
            hero.flags = (short)(byte)(hero.flags & 0xFFFFFFFA);
          }
        }
        hero.moveStep();
        hero.render();
        drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 141, resourceBlobs[46][140] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 141, resourceBlobs[46][140] & 0xFF))) >> 1, 90, 0);
        drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 183, resourceBlobs[46][182] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 183, resourceBlobs[46][182] & 0xFF))) >> 1, 105, 0);
        drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 184, resourceBlobs[46][183] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 184, resourceBlobs[46][183] & 0xFF))) >> 1, 120, 0);
        drawMenuText(this.backGraphics, (new String(resourceBlobs[46], 198, resourceBlobs[46][197] & 0xFF)), 128 - textWidth((new String(resourceBlobs[46], 198, resourceBlobs[46][197] & 0xFF))) >> 1, 135, 0);
        break;
      }
      default:
        break;
    }
    return 0;
  }

  int textWidth(String text) {
    return this.font.stringWidth(text);
  }

  /**
   * Draws text at the 8 surrounding offsets in the outline colour, then in the fill colour on top.
   * Color 0 selects the default fill.
   */
  void drawOutlinedText(Graphics g, String text, int x, int y, int color, int anchor) {
    g.setClip(0, 0, 128, 160);
    g.setColor(7542800);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    if (color != 0) {
      g.setColor(color);
    } else {
      g.setColor(16310537);
    }
    g.drawString(text, x, y, anchor);
  }

  /**
   * Cheaper than drawOutlinedText: a two-sided shadow (1 px right and 1 px down), then the text,
   * always anchored top-left.
   */
  void drawMenuText(Graphics g, String text, int x, int y, int color) {
    g.setClip(0, 0, 128, 160);
    g.setColor(7542800);
    g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    if (color != 0) {
      g.setColor(color);
    } else {
      g.setColor(16310537);
    }
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    if (this.confirmPending && this.screenMode == 0 && canContinue()) {
      try {
        Thread.sleep(800L);
      } catch (Exception e) {}
      this.confirmPending = false;
    }
  }

  /**
   * Gives a 0-3 bounce for arrow and marker animation. Called once per frameTick step it yields
   * 0,1,2,3,3,2,1,0,0,1…, because the direction flips at each end.
   */
  byte pulseOffset() {
    byte pos;
    if (this.blinkDir > 0) {
      pos = (byte)(this.frameTick & 0x3);
      if (pos == 3) this.blinkDir *= -1;
    } else {
      pos = (byte)(3 - (this.frameTick & 0x3));
      if (pos == 0) this.blinkDir *= -1;
    }
    return pos;
  }

  /**
   * Centres a menu label at y. The selected item gets frames 13 and 14 on either side, pushed
   * outwards by pulseOffset. Frame 23 is then drawn in the bottom-right corner with scrolling
   * disabled.
   */
  void drawMenuLabel(String label, int y, int index) {
    int textW;
    int px;
    if (this.animData == null) return;
    if (Actor.spriteTable == null) return;
    if (Actor.spriteTable[26] == null) return;
    if (index == this.menuCursor) {
      byte delta = pulseOffset();
      textW = textWidth(label);
      px = (128 - textW) / 2;
      drawMenuText(this.backGraphics, label, px, y - 1, 0);
      Actor.drawFrame(this.animData, 13, px - Actor.spriteTable[26].partTable[13][2] - 4 - delta, y + 2, 0, this.backGraphics);
      Actor.drawFrame(this.animData, 14, px + textW + 4 + delta, y + 2, 0, this.backGraphics);
      this.useScroll = false;
    } else {
      px = (128 - textWidth(label)) / 2;
      drawMenuText(this.backGraphics, label, px, y - 1, 0);
    }
    boolean saveScroll = this.useScroll;
    this.useScroll = false;
    Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2], 160 - Actor.spriteTable[26].partTable[23][3], 0, this.backGraphics);
    this.useScroll = saveScroll;
  }

  /**
   * The title menu (0) shows only the selected label at y 128. About (3) and help (4) draw a
   * titled page through drawMenuBody. Mode 6 draws the quit dialog. Any other mode lists all items
   * 16 px apart, centred vertically.
   */
  void drawMenu() {
    if (resourceBlobs == null) return;
    if (this.menuLabels == null) return;
    String label = "";
    int fontColor = 0;
    boolean doDraw = true;
    switch (this.screenMode) {
      case 0:
        if (this.players[13] != null && this.players[13].getState() != Player.STARTED) startMusic(37, true, -1);
        drawMenuLabel(this.menuLabels[this.menuCursor], 128, this.menuCursor);
        doDraw = false;
        break;
      case 3:
        if (this.players[13] != null && this.players[13].getState() != Player.STARTED) {
          startMusic(37, true, -1);
        }
        label = new String(resourceBlobs[46], 20, (resourceBlobs[46][19] & 255));
        break;
      case 4:
        if (this.players[13] != null && this.players[13].getState() != Player.STARTED) {
          startMusic(37, true, -1);
        }
        fontColor = 16777215;
        label = new String(resourceBlobs[46], 31, (resourceBlobs[46][30] & 255));
        break;
      case 6:
        paintOverlay(this.backGraphics);
        doDraw = false;
        break;
      default: {
        // Example: 5 items give (160 - 80) / 2 = 40 as the first label's y.
        int y = 160 - this.menuItemCount * 16 >> 1;
        if (y < 0) y = 0;
        for (int i = 0; i < this.menuItemCount; i++) drawMenuLabel(this.menuLabels[i], y + i * 16, i);
        doDraw = false;
        break;
      }
    }
    if (doDraw) {
      this.backGraphics.setClip(0, 0, 128, 160);
      this.backGraphics.setColor(5376483);
      this.backGraphics.fillRect(0, 0, 128, 160);
      drawMenuText(this.backGraphics, label, 128 - textWidth(label) >> 1, 0, fontColor);
      drawMenuBody();
    }
  }

  /**
   * No bound check: the arrays hold 8 entries and buildMenu adds at most 6.
   */
  void addMenuItem(String label, int action) {
    this.menuActions[this.menuItemCount] = (short)action;
    this.menuLabels[this.menuItemCount] = label;
    this.menuItemCount++;
  }

  /**
   * Rebuilds the labels for screenMode, choosing the sound label by soundOn. Action codes are what
   * handleMenuKeys switches on: title 1 continue, 0 new game, 2 sound, 3 about, 4 help, 5 exit;
   * pause 0 resume, 1 version, 2 sound, 3 title, 4 quit.
   */
  void buildMenu() {
    this.menuItemCount = 0;
    this.buildingMenu = true;
    switch (this.screenMode) {
      case 0:
        if (canContinue()) addMenuItem((new String(resourceBlobs[46], 11, resourceBlobs[46][10] & 255)), 1);
        addMenuItem((new String(resourceBlobs[46], 1, resourceBlobs[46][0] & 255)), 0);
        if (soundOn) {
          addMenuItem((new String(resourceBlobs[46], 76, resourceBlobs[46][75] & 255)), 2);
        } else {
          addMenuItem((new String(resourceBlobs[46], 66, resourceBlobs[46][65] & 255)), 2);
        }
        addMenuItem((new String(resourceBlobs[46], 20, resourceBlobs[46][19] & 255)), 3);
        addMenuItem((new String(resourceBlobs[46], 26, resourceBlobs[46][25] & 255)), 4);
        addMenuItem((new String(resourceBlobs[46], 95, resourceBlobs[46][94] & 255)), 5);
        // The title menu is rebuilt after each sound toggle, so the players stop or restart here.
        if (!soundOn) {
          for (int i = 0; i < 22; i++) {
            if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
              try {
                this.players[i].stop();
              } catch (Exception exception) {}
            }
          }
        } else if (this.players[13] != null && this.players[13].getState() != Player.STARTED) {
          startMusic(37, true, -1);
        }
        break;
      case 1:
        addMenuItem((new String(resourceBlobs[46], 51, resourceBlobs[46][50] & 255)), 0);
        if (showVersion) {
          addMenuItem((new String(resourceBlobs[46], 36, resourceBlobs[46][35] & 255)), 1);
        } else {
          addMenuItem((new String(resourceBlobs[46], 58, resourceBlobs[46][57] & 255)), 1);
        }
        if (soundOn) {
          addMenuItem((new String(resourceBlobs[46], 76, resourceBlobs[46][75] & 255)), 2);
        } else {
          addMenuItem((new String(resourceBlobs[46], 66, resourceBlobs[46][65] & 255)), 2);
        }
        addMenuItem((new String(resourceBlobs[46], 85, resourceBlobs[46][84] & 255)), 3);
        addMenuItem((new String(resourceBlobs[46], 95, resourceBlobs[46][94] & 255)), 4);
        break;
      default:
        break;
    }
    this.buildingMenu = false;
  }

  /**
   * Swaps images[17] for the title assets: images[18], images[6], blob 7 and track blob 37. It
   * then builds sprite type 7 from blob 7 and image 6, which must be resident at that point.
   */
  void loadSplashResources() {
    markUnloaded(2065);
    markLoaded(293);
    markLoaded(2066);
    markLoaded(2054);
    markLoaded(263);
    if (this.debugMode == 1) {
      System.gc();
      System.out.println("Before load res: " + (this.runtime.totalMemory() - this.runtime.freeMemory()));
    }
    reloadResources();
    if (this.debugMode == 1) {
      System.out.println("After load res: " + (this.runtime.totalMemory() - this.runtime.freeMemory()));
      if (images[18] == null) {
        System.out.println("Splash image not loaded!!");
      } else {
        System.out.println("Splash image loaded");
      }
    }
    Actor.loadSprite(7, 6);
  }

  /**
   * Drops help and about assets, releasing the help icon animations first. With restoreMenuImages
   * it also releases the title assets that loadSplashResources requested.
   */
  void unloadLevel(boolean restoreMenuImages) {
    if (this.helpIcons != null) {
      for (int i = 0; i < this.helpIcons.length; i++) this.helpIcons[i] = null;
      this.helpIcons = null;
    }
    markUnloaded(2060);
    markUnloaded(2058);
    markUnloaded(2052);
    markUnloaded(278);
    markUnloaded(277);
    markUnloaded(273);
    markUnloaded(257);
    markUnloaded(268);
    markUnloaded(260);
    markUnloaded(303);
    markUnloaded(304);
    if (restoreMenuImages) {
      markUnloaded(293);
      markUnloaded(2066);
      markUnloaded(2054);
      markUnloaded(263);
    }
    reloadResources();
  }

  void loadAboutResources() {
    unloadLevel(false);
    markLoaded(303);
    reloadResources();
  }

  /**
   * Clears other screen assets, then loads the help text (blob 48), the images and blobs for the
   * sprites shown as icons, builds those sprites and counts the help lines.
   */
  void loadHelpResources() {
    unloadLevel(false);
    markLoaded(304);
    markLoaded(2060);
    markLoaded(2052);
    markLoaded(278);
    markLoaded(277);
    markLoaded(273);
    markLoaded(264);
    markLoaded(257);
    markLoaded(260);
    markLoaded(275);
    reloadResources();
    Actor.loadSprite(17, 12);
    Actor.loadSprite(22, 12);
    Actor.loadSprite(21, 12);
    Actor.loadSprite(8, 12);
    Actor.loadSprite(1, 12);
    Actor.loadSprite(19, 12);
    Actor.loadSprite(4, 4);
    Actor.loadSprite(1, 12);
    this.helpIcons = new AnimationPlayer[7];
    for (int i = 0; i < this.helpIcons.length; i++) this.helpIcons[i] = new AnimationPlayer();
    this.helpIcons[0].startSequence(2, 0);
    this.helpIcons[1].startSequence(5, 0);
    this.helpIcons[2].startSequence(24, 0);
    this.helpIcons[3].startSequence(3, 0);
    this.helpIcons[6].startSequence(4, 0);
    this.helpIcons[4].startSequence(12, 0);
    this.helpIcons[5].startSequence(9, 0);
    this.helpIcons[6].startSequence(4, 0);
    this.helpLineCount = 0;
    // 3145728 is 48 << 16, the first string of blob 48.
    for (int total = 3145728; total != -1; total = nextIndex(total)) this.helpLineCount++;
  }

  /**
   * Resets the cursor and rebuilds the labels. Entering the pause menu first stores any held keys
   * for the later resume.
   */
  void setScreen(int mode) {
    if (1 == mode && this.keysPressed != 0) this.savedKeyState = this.keysPressed;
    this.screenMode = mode;
    this.menuCursor = 0;
    buildMenu();
  }

  /**
   * Reacts to the raw key mask for menu navigation: 0x14 (num2 or num4) moves back, 0xA0 (num6 or
   * num8) moves forward, and 0x40200 selects. It is ignored until the intro finishes (introStage
   * 3).
   */
  void handleMenuKeys() {
    if (this.introStage < 3) return;
    if ((this.keysPressed & 0x14) != 0) {
      if (this.screenMode != 3) playSound(32, true, 1);
      if (this.screenMode == 4) {
        this.menuCursor--;
      } else if (this.screenMode == 6) {
        this.menuAltSelected = true;
      } else {
        // Lists wrap around. For example, going back from item 0 of 6 selects item 5.
        if (--this.menuCursor < 0) this.menuCursor = this.menuItemCount - 1;
        showVersion = false;
        buildMenu();
      }
    } else if ((this.keysPressed & 0xA0) != 0) {
      if (this.screenMode != 3) playSound(32, true, 1);
      if (this.screenMode == 4) {
        this.menuCursor++;
      } else if (this.screenMode == 6) {
        this.menuAltSelected = false;
      } else {
        if (++this.menuCursor >= this.menuItemCount) this.menuCursor = 0;
        showVersion = false;
        buildMenu();
      }
    } else if ((this.keysPressed & 0x40200) != 0) {
      if (this.screenMode == 0) {
        // Actions come from menuActions, not from the cursor, because continue (1) is listed only
        // when canContinue() is true.
        switch (this.menuActions[this.menuCursor]) {
          case 0:
            this.menuActive = false;
            this.menuAccessFlag = 1;
            if (canContinue()) onContinue();
            onNewGame();
            setRequest(2, 0);
            resetToTitle();
            break;
          case 1:
            this.menuActive = false;
            this.menuAccessFlag = 1;
            setRequest(3, 0);
            break;
          case 2:
            soundOn = !soundOn;
            saveSound();
            buildMenu();
            break;
          case 3:
            this.frameTick = 0;
            loadAboutResources();
            setScreen(3);
            if (this.players[13] != null && this.players[13].getState() != Player.STARTED) startMusic(37, true, -1);
            break;
          case 4:
            loadHelpResources();
            setScreen(4);
            if (this.players[13] != null && this.players[13].getState() != Player.STARTED) startMusic(37, true, -1);
            break;
          default:
            break;
        }
      } else if (this.screenMode == 1) {
        switch (this.menuActions[this.menuCursor]) {
          case 0:
            this.useScroll = true;
            paused = false;
            if (currentLevel == 0) {
              stopSounds();
              this.autoSwitch = true;
              playTrack(36, true, -1);
            }
            this.resumeStage = 1;
            break;
          case 1:
            showVersion = true;
            buildMenu();
            break;
          case 2:
            soundOn = !soundOn;
            saveSound();
            if (!soundOn) {
              for (int j = 0; j < 22; j++) {
                if (this.players[j] != null) {
                  try {
                    this.players[j].stop();
                  } catch (Exception e) {
                    releasePlayers();
                    if (currentLevel != -1) {
                      loadSoundGroup(1);
                    } else {
                      loadSoundGroup(0);
                    }
                  }
                }
              }
            }
            buildMenu();
            break;
          case 3:
            this.confirmPending = true;
            setRequest(5, 0);
            break;
          case 4:
            this.screenMode = 6;
            break;
          default:
            break;
        }
        // Resume, version and back-to-title need the game view redrawn before the next overlay.
        switch (this.menuActions[this.menuCursor]) {
          case 0:
          case 1:
          case 3:
            this.needsClear = true;
            break;
          default:
            break;
        }
      } else if (this.screenMode == 4) {
        setScreen(0);
      } else if (this.screenMode == 3) {
        setScreen(0);
      } else if (this.screenMode == 6) {
        if (this.menuAltSelected) {
          setRequest(4, 0);
        } else {
          this.screenMode = 1;
        }
      }
      // Confirming any action other than 0 plays track 33, and the mask is cleared so one press
      // acts once.
      if (this.menuActions[this.menuCursor] != 0) playTrack(33, true);
      this.keysPressed = 0;
    }
  }

  /**
   * Draws non-play screens. Outside the pause menu it paints the splash background and advances
   * the help icon animations. In the pause menu the scrolled game view drawn earlier by
   * updateRequest stays underneath.
   */
  void drawScreen() {
    if (this.backGraphics == null || images == null) return;
    this.backGraphics.setClip(0, 0, 128, 160);
    if (this.screenMode != 1) {
      if (images[18] != null) {
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 128, 160);
        this.backGraphics.drawImage(images[18], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (this.helpIcons != null) {
        for (int k = 0; k < this.helpIcons.length; k++) {
          if (this.helpIcons[k] != null) this.helpIcons[k].advance(false);
        }
      }
    }
    if (this.debugMode == 1) this.debugMode = 0;
    drawMenu();
  }

  /**
   * Draws the panel body for the about and help screens inside a clipped 96 px tall area.
   */
  void drawMenuBody() {
    String[] items = new String[7];
    int startY = 32;
    if (startY - 2 < 16) startY = 16 + 2;
    drawPanel(0, startY - 2, 128, 100, false);
    this.backGraphics.setClip(0, startY, 128, 96);
    this.backGraphics.setColor(3342489);
    if (this.screenMode == 3) {
      // Görgetett szöveg: 16 képkockánként egy sor
      int steps = this.frameTick / 16 % 80;
      // 3080192 is 47 << 16, the first string of blob 47.
      int i = 3080192;
      for (int k = 0; k < steps; k++) {
        i = nextIndex(i);
        if (i == -1) break;
      }
      if (i == -1) return;
      for (int k = 0; k < 7 && i != -1; i = nextIndex(i), k++) {
        items[k] = new String(resourceBlobs[i >> 16], (i & 0xFFFF) + 1, (resourceBlobs[i >> 16][i & 0xFFFF] & 0xFF));
        // Two placeholder lines are replaced with the application version and the support contact.
        if (items[k].equals("Version %gameversion%")) items[k] = "Version " + GameMidlet.appVersion;
        if (items[k].equals("%supportemail%")) items[k] = GameMidlet.supportContact;
      }
      for (int k = 0; k < 7; k++) {
        int offset = -(this.frameTick % 16);
        if (items[k] != null) {
          this.backGraphics.drawString(items[k], 128 - this.font.stringWidth(items[k]) >> 1, startY + offset + k * 16, Graphics.TOP | Graphics.LEFT);
          items[k] = null;
        }
      }
      Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2], 160 - Actor.spriteTable[26].partTable[23][3] - pulseOffset(), 0, this.backGraphics);
    } else if (this.screenMode == 4) {
      boolean last = false;
      if (this.menuCursor < 0) {
        this.menuCursor = 0;
      } else if (this.menuCursor >= (this.helpLineCount - 1) / 6) {
        this.menuCursor = (this.helpLineCount - 1) / 6;
        last = true;
      }
      int skip = this.menuCursor * 6;
      int i = 3145728;
      for (int k = 0; k < skip; k++) {
        i = nextIndex(i);
        if (i == -1) break;
      }
      if (i == -1) return;
      for (int k = 0; k < 6; k++) {
        if (i == -1) {
          last = true;
          break;
        }
        items[k] = new String(resourceBlobs[i >> 16], (i & 0xFFFF) + 1, (resourceBlobs[i >> 16][i & 0xFFFF] & 0xFF));
        i = nextIndex(i);
      }
      for (int j = 0; j < 6; j++) {
        if (items[j] != null) {
          // "_N" alakú sor helyett az N. animációt rajzoljuk
          if (items[j].length() == 2 && items[j].charAt(0) == '_') {
            int icon = 0, frame = 2;
            switch (items[j].charAt(1)) {
              case '0': icon = 0; break;
              case '1': icon = 1; break;
              case '2': icon = 2; break;
              case '3': icon = 3; break;
              case '4': icon = 4; break;
              case '5': icon = 5; break;
              case '6': icon = 6; break;
              default: break;
            }
            this.helpIcons[icon].render(64, startY + (j + 1) * 16 + frame, 0);
            this.backGraphics.setClip(0, startY, 128, 96);
          } else {
            this.backGraphics.drawString(items[j], 128 - this.font.stringWidth(items[j]) >> 1, startY + j * 16, Graphics.TOP | Graphics.LEFT);
          }
          items[j] = null;
        }
      }
      // A back arrow shows on any page after the first and a forward arrow on all but the last.
      if (this.menuCursor != 0) Actor.drawFrame(this.animData, 14, 0, 0, 0, this.backGraphics);
      if (!last) Actor.drawFrame(this.animData, 13, 128 - Actor.spriteTable[26].partTable[13][2], 0, 0, this.backGraphics);
      Actor.drawFrame(Actor.spriteTable[26], 23, 128 - Actor.spriteTable[26].partTable[23][2], 160 - Actor.spriteTable[26].partTable[23][3] - pulseOffset(), 0, this.backGraphics);
    }
    items = null;
  }

  /**
   * Draws a rounded box with a 1 px border: the border is blue when highlighted and black
   * otherwise, with a white inside.
   */
  void drawPanel(int x, int y, int width, int height, boolean highlighted) {
    if (highlighted) {
      this.backGraphics.setColor(5376483);
    } else {
      this.backGraphics.setColor(0);
    }
    this.backGraphics.fillRoundRect(x, y, width, height, 8, 8);
    this.backGraphics.setColor(16777215);
    this.backGraphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
  }

  /**
   * Shows and holds the counters, except while the hero's kind-6 target is in sequence 2 or 3,
   * when drawStatus uses the top of the screen.
   */
  public static void holdCounters() {
    if (hero.target != null && hero.target.kind == 6 && (hero.target.animation.lastSequence == 2 || hero.target.animation.lastSequence == 3)) return;
    showCounters();
    GameMidlet.engine.countersHeld = true;
  }

  public static void showCounters() {
    showCounter(0);
    showCounter(2);
    showCounter(1);
  }

  /**
   * Moves a counter towards visible. A hidden counter starts sliding in, a visible one restarts
   * its 30-frame display time, and a sliding-out one turns back to sliding in without resetting
   * its timer.
   */
  public static void showCounter(int counter) {
    switch (counterStates[counter]) {
      case 1:
        break;
      case 2:
        counterTimers[counter] = 0;
        break;
      case 3:
        counterStates[counter] = 1;
        break;
      default:
        counterTimers[counter] = 0;
        counterStates[counter] = 1;
        break;
    }
  }

  /**
   * Draws value with digit frames 0-9. Left-aligned, it starts at x and skips leading zeros from
   * the thousands, so 42 draws "4" then "2". Right-aligned, it draws from x leftwards. Either way
   * it returns the far edge.
   */
  int drawNumber(int value, int x, int y, boolean rightAlign) {
    int digit;
    int offset = x;
    if (!rightAlign) {
      int beganPrinting = 0;
      for (int i = 1000; true; i /= 10) {
        digit = value / i;
        if (digit != 0 || beganPrinting != 0 || i == 1) {
          beganPrinting = 1;
          Actor.drawFrame(this.animData, digit, offset, y, 0, this.backGraphics);
          offset += Actor.spriteTable[26].partTable[digit][2];
          value -= digit * i;
        }
        if (i == 1) return offset;
      }
    }
    do {
      digit = value % 10;
      offset -= Actor.spriteTable[26].partTable[digit][2];
      Actor.drawFrame(this.animData, digit, offset, y, 0, this.backGraphics);
      value /= 10;
    } while (value != 0);
    return offset;
  }

  /**
   * Animates and draws the three top counters: 10 frames sliding in, 30 frames shown and 10
   * sliding out, then state 4 wraps to 0 (hidden).
   */
  void drawHud() {
    boolean saveFlag = this.useScroll;
    byte currentLabel = 0;
    do {
      if (this.countersHeld && counterStates[currentLabel] != 1)
        counterStates[currentLabel] = 2;
      if (counterStates[currentLabel] != 0) {
        int yOffset = 0;
        counterTimers[currentLabel]++;
        // 1: becsúszik, 2: látható, 3: kicsúszik
        switch (counterStates[currentLabel]) {
          case 1:
            // Example: a 12 px tall frame 5 frames into sliding in is drawn at -(10-5)*12/10 = -6.
            yOffset = -(10 - counterTimers[currentLabel]) * Actor.spriteTable[26].partTable[15][3] / 10;
            if (counterTimers[currentLabel] > 10) {
              counterTimers[currentLabel] = 0;
              counterStates[currentLabel]++;
            }
            break;
          case 2:
            if (counterTimers[currentLabel] > 30) {
              counterTimers[currentLabel] = 0;
              counterStates[currentLabel]++;
            }
            break;
          case 3:
            yOffset = -counterTimers[currentLabel] * Actor.spriteTable[26].partTable[15][3] / 10;
            if (counterTimers[currentLabel] > 10) {
              counterTimers[currentLabel] = 0;
              counterStates[currentLabel]++;
            }
            break;
          default:
            break;
        }
        counterStates[currentLabel] %= 4;
        this.useScroll = false;
        int px, py;
        switch (currentLabel) {
          case 0:
            px = 1;
            py = 1 + yOffset;
            Actor.drawFrame(this.animData, 15, px, py, 0, this.backGraphics);
            px += 1 + Actor.spriteTable[26].partTable[15][2];
            Actor.drawFrame(this.animData, 17 + health, px, py, 0, this.backGraphics);
            py += 1 + Actor.spriteTable[26].partTable[17][3] + Actor.spriteTable[26].partTable[0][3] - Actor.spriteTable[26].partTable[11][3];
            Actor.drawFrame(this.animData, 11, px, py, 0, this.backGraphics);
            px += 1 + Actor.spriteTable[26].partTable[11][2];
            py += Actor.spriteTable[26].partTable[11][3] - Actor.spriteTable[26].partTable[0][3];
            drawNumber(lives, px, py, false);
            break;
          case 1:
            // The guard counter moves down by the collectable counter's frame height as that
            // counter slides, so the two never overlap.
            py = 1 + yOffset;
            if (counterStates[2] == 1) {
              py += counterTimers[2] * Actor.spriteTable[26].partTable[16][3] / 10;
            } else if (counterStates[2] == 2) {
              py += Actor.spriteTable[26].partTable[16][3];
            } else if (counterStates[2] == 3) {
              py += (10 - counterTimers[2]) * Actor.spriteTable[26].partTable[16][3] / 10;
            }
            px = 127 - Actor.spriteTable[26].partTable[12][2];
            Actor.drawFrame(this.animData, 12, px, py, 0, this.backGraphics);
            px--;
            // drawNumber returns the left edge of the total, so the separator frame 10 and then
            // the beaten count are placed to its left.
            px = drawNumber(guards, px, py, true) - Actor.spriteTable[26].partTable[10][2];
            Actor.drawFrame(this.animData, 10, px, py, 0, this.backGraphics);
            drawNumber(guardsBeaten, px, py, true);
            break;
          case 2:
            px = 127 - Actor.spriteTable[26].partTable[16][2];
            py = 1 + yOffset;
            Actor.drawFrame(this.animData, 16, px, py, 0, this.backGraphics);
            px--;
            px = drawNumber(collectables & 0xFF, px, py, true) - Actor.spriteTable[26].partTable[10][2];
            Actor.drawFrame(this.animData, 10, px, py, 0, this.backGraphics);
            drawNumber(collected & 0xFF, px, 1 + yOffset, true);
            break;
          default:
            break;
        }
      }
      currentLabel++;
    } while (currentLabel < 3);
    this.useScroll = saveFlag;
  }

  /**
   * When the hero's target is a kind-6 actor, draws a panel at the top of the screen: in sequence
   * 2 the level name with the stored collectable and guard totals, and in sequence 3 scrolling
   * text chosen by the target's params[0].
   */
  void drawStatus() {
    this.animTick++;
    boolean saveScroll = this.useScroll;
    this.useScroll = false;
    if (hero.target != null && hero.target.kind == 6) {
      if (hero.target.animation.lastSequence == 2 && hero.animation.lastSequence != 37 && hero.animation.lastSequence != 9) {
        int levelIdx = hero.target.params[0];
        String topLabel;
        int topFrame, bottomFrame;
        if (levelIdx > 1) {
          topLabel = new String(resourceBlobs[46], 100, resourceBlobs[46][99] & 255) + levelIdx + " - Locked in demo";
        } else {
          topLabel = new String(resourceBlobs[46], 100, resourceBlobs[46][99] & 255) + levelIdx;
        }
        String topValue, bottomValue;
        // Slots with -1 show the placeholder string instead of a count, as loadSaves sets for
        // unplayed levels.
        if (saveSlots[levelIdx][1] != -1) {
          topValue = " " + saveSlots[levelIdx][0] + "/" + saveSlots[levelIdx][1];
        } else {
          topValue = (new String(resourceBlobs[46], 107, resourceBlobs[46][106] & 255));
        }
        if (saveSlots[levelIdx][3] != -1) {
          bottomValue = " " + saveSlots[levelIdx][2] + "/" + saveSlots[levelIdx][3];
        } else {
          bottomValue = (new String(resourceBlobs[46], 107, resourceBlobs[46][106] & 255));
        }
        int width = 128;
        int height = 18 + Actor.spriteTable[26].partTable[12][3] + 2;
        int px = 0;
        int py = 0;
        this.backGraphics.setClip(px, py, width + 1, height + 1);
        drawPanel(px, py, width, height, true);
        px += 2;
        py += 2;
        width -= 4;
        height -= 4;
        this.backGraphics.setColor(3342489);
        int drawPX = 64;
        int drawPY = py;
        this.backGraphics.setClip(px, py, width, height);
        if (levelIdx == lastLevel) {
          String tellHint = new String(resourceBlobs[46], 171, resourceBlobs[46][170] & 255);
          // For the level equal to lastLevel, the title and a hint alternate every 20 animTick
          // frames.
          if (this.animTick / 20L % 2L == 0L) {
            this.backGraphics.drawString(topLabel, drawPX, drawPY, Graphics.TOP | Graphics.HCENTER);
          } else {
            this.backGraphics.drawString(tellHint, drawPX, drawPY, Graphics.TOP | Graphics.HCENTER);
          }
        } else {
          this.backGraphics.drawString(topLabel, drawPX, drawPY, Graphics.TOP | Graphics.HCENTER);
        }
        drawPX = px;
        drawPY = (py + height - Actor.spriteTable[26].partTable[16][3]);
        topFrame = 16;
        Actor.drawFrame(this.animData, topFrame, drawPX, drawPY, 0, this.backGraphics);
        drawPX += Actor.spriteTable[26].partTable[topFrame][2];
        drawPY = py + height;
        this.backGraphics.setClip(px, py, width, height);
        this.backGraphics.drawString(topValue, drawPX, drawPY, Graphics.BOTTOM | Graphics.LEFT);
        drawPX = 64;
        drawPY = (py + height - Actor.spriteTable[26].partTable[12][3]);
        bottomFrame = 12;
        Actor.drawFrame(this.animData, bottomFrame, drawPX, drawPY, 0, this.backGraphics);
        drawPX += Actor.spriteTable[26].partTable[bottomFrame][2];
        drawPY = py + height;
        this.backGraphics.setClip(px, py, width, height);
        this.backGraphics.drawString(bottomValue, drawPX, drawPY, Graphics.BOTTOM | Graphics.LEFT);
      } else if (hero.target.animation.lastSequence == 3) {
        int levelIdx = hero.target.params[0];
        // levelData entries are packed string indexes (blob in the high 16 bits) with a line
        // count.
        int offset = levelData[levelIdx][0];
        int linesTotal = levelData[levelIdx][1];
        int top = 0;
        int firstLine;
        // Example: with 4 lines the cycle lasts (4+2)*16 = 96 frames, and firstLine starts at -2,
        // so the text enters from below after two blank lines.
        if (this.frameTick >= (linesTotal + 3 - 1) * 16)
          this.frameTick = 0;
        if (linesTotal <= 2) {
          firstLine = 0;
        } else {
          firstLine = this.frameTick / 16 - 2;
        }
        for (int i = 0; i < firstLine; i++) {
          offset = nextIndex(offset);
        }
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
          if (0 <= firstLine + i && firstLine + i < linesTotal && offset != -1) {
            lines[i] = new String(resourceBlobs[offset >> 16], (offset & 0xFFFF) + 1, (resourceBlobs[offset >> 16][offset & 0xFFFF] & 0xFF));
            offset = nextIndex(offset);
          } else {
            lines[i] = "";
          }
        }
        int width = 128;
        int height = 32;
        int px = 0;
        int py = 0;
        this.backGraphics.setClip(px, py, width, height);
        drawPanel(px, py, width, height, true);
        if (linesTotal <= 2) {
          top = 2;
        } else {
          top = -(this.frameTick % 16);
        }
        py += top;
        this.backGraphics.setColor(3342489);
        for (int i = 0; i < 3; i++) {
          this.backGraphics.drawString(lines[i], 64, py, Graphics.TOP | Graphics.HCENTER);
          py += 16;
        }
      }
    }
    this.useScroll = saveScroll;
  }

  /**
   * Maps device key codes into keysPressed bits, with extra handling for the title quit dialog,
   * the exit screen choice and a key sequence on level 0. Keys are ignored for 1 s after a level
   * change and during transitions.
   */
  protected void keyPressed(int k) {
    if (System.currentTimeMillis() - this.lastInputMillis < 1000L || inTransition) return;
    if (this.pausedMenu && k != -7 && k != KEY_NUM5 && k != -5 && k != KEY_NUM4 && k != KEY_NUM6 && k != -3 && k != -4) return;
    // In the quit dialog, select closes it when the first option is highlighted; otherwise it asks
    // updateRequest to quit.
    if (this.pausedMenu && (k == -7 || k == KEY_NUM5 || k == -5)) {
      if (!this.menuAltSelected) {
        this.pausedMenu = false;
        return;
      }
      setRequest(4, 0);
    }
    // On the title menu's exit item, select opens the dialog. Left and right move the highlight
    // only while it is open, and any other key closes it.
    if (this.screenMode == 0 && currentLevel < 0 && this.menuActions[this.menuCursor] == 5) {
      if (k != -7 && k != KEY_NUM5 && k != -5) {
        if ((k == KEY_NUM4 || k == KEY_NUM6 || k == -3 || k == -4) && this.pausedMenu) {
          if (k != KEY_NUM4 && k != -3) {
            this.menuAltSelected = false;
          } else {
            this.menuAltSelected = true;
          }
          return;
        }
        this.pausedMenu = false;
      } else {
        this.pausedMenu = true;
      }
    }
    // This soft key skips the ending and returns to the title.
    if (k == -6 && this.gamePhase == 6) {
      this.backGraphics.setClip(0, 0, 128, 160);
      this.backGraphics.setColor(0);
      this.backGraphics.fillRect(0, 0, 128, 160);
      this.useScroll = true;
      actionState = 0;
      this.gamePhase = 3;
      resetToTitle();
      stopSounds();
      this.fadeStage = 0;
    }
    switch (k) {
      case KEY_NUM5: this.keysPressed |= 0x200; break;
      case KEY_NUM6: this.keysPressed |= 0x20; break;
      case KEY_NUM4: this.keysPressed |= 0x10; break;
      case KEY_NUM7: this.keysPressed |= 0x40; break;
      case KEY_NUM8: this.keysPressed |= 0x80; break;
      case KEY_NUM9: this.keysPressed |= 0x100; break;
      case KEY_NUM0: this.keysPressed |= 0x1; break;
      case KEY_NUM1: this.keysPressed |= 0x2; break;
      case KEY_NUM2: this.keysPressed |= 0x4; break;
      case KEY_NUM3: this.keysPressed |= 0x8; break;
      case KEY_STAR: this.keysPressed |= 0x400; break;
      case KEY_POUND: this.keysPressed |= 0x800; break;
      case -2: this.keysPressed |= 0x80; break;
      case -4: this.keysPressed |= 0x20; break;
      case -3: this.keysPressed |= 0x10; break;
      case -1: this.keysPressed |= 0x4; break;
      case -5: this.keysPressed |= 0x200; break;
      case -6: this.keysPressed |= 0x20000; break;
      case -7: this.keysPressed |= 0x2040000; break;
      case -13:
        this.keysPressed |= 0x10000;
        this.keysPressed |= 0x40000;
        break;
      case -11: this.keysPressed |= 0x2000000; break;
      default: break;
    }
    // These choices matter only while the exit screen is up. Select picks 1, and any key that sets
    // bits other than 0x2 or 0x4 picks 2.
    if ((this.keysPressed & 0x200) != 0) {
      exitChoice = 1;
    } else if ((this.keysPressed & ~6) != 0) {
      exitChoice = 2;
    }
    if (paused || currentLevel < 0) handleMenuKeys();
    // Billentyűsorozat figyelése, sikeres beírás után minden szint elérhető
    if (!this.cheatUnlocked && currentLevel == 0) {
      String s = "#2542222#";
      // Compares by key name, so the sequence matches however the device numbers its keys. The
      // expected character is turned into the name of its key code.
      String t = String.valueOf(s.charAt(this.keyIndex - 1));
      if (t.equals("0")) {
        t = super.getKeyName(48);
      } else if (t.equals("1")) {
        t = super.getKeyName(49);
      } else if (t.equals("2")) {
        t = super.getKeyName(50);
      } else if (t.equals("3")) {
        t = super.getKeyName(51);
      } else if (t.equals("4")) {
        t = super.getKeyName(52);
      } else if (t.equals("5")) {
        t = super.getKeyName(53);
      } else if (t.equals("6")) {
        t = super.getKeyName(54);
      } else if (t.equals("7")) {
        t = super.getKeyName(55);
      } else if (t.equals("8")) {
        t = super.getKeyName(56);
      } else if (t.equals("9")) {
        t = super.getKeyName(57);
      }
      if (t.equals("*")) {
        t = super.getKeyName(42);
      } else if (t.equals("#")) {
        t = super.getKeyName(35);
      }
      if (this.keyIndex > s.length()) return;
      // A wrong key restarts the match from the first character. A full match sets cheatUnlocked,
      // after which lastLevel is kept at 8.
      if (this.keyIndex < s.length()) {
        if (super.getKeyName(k).equals(t)) {
          this.keyIndex++;
        } else {
          this.keyIndex = 1;
        }
      } else if (this.keyIndex == s.length()) {
        if (super.getKeyName(k).equals(t)) {
          this.cheatUnlocked = true;
          this.keyIndex = 1;
        } else {
          this.keyIndex = 1;
        }
      }
    }
    if (this.cheatUnlocked) lastLevel = 8;
    this.inputTimer = 2;
    this.countersHeld = false;
  }

  /**
   * Clears the bits that keyPressed set for the same key, then schedules two handleInput calls.
   */
  protected void keyReleased(int k) {
    switch (k) {
      case -13:
        this.keysPressed &= 0xFFFEFFFF;
        this.keysPressed &= 0xFFFBFFFF;
        break;
      case -11: this.keysPressed &= 0xFDFFFFFF; break;
      case -7: this.keysPressed &= 0xFFFBFFFF; break;
      case -6: this.keysPressed &= 0xFFFDFFFF; break;
      case -5:
      case KEY_NUM5: this.keysPressed &= 0xFFFFFDFF; break;
      case -4:
      case KEY_NUM6: this.keysPressed &= 0xFFFFFFDF; break;
      case -3:
      case KEY_NUM4: this.keysPressed &= 0xFFFFFFEF; break;
      case -2:
      case KEY_NUM8: this.keysPressed &= 0xFFFFFF7F; break;
      case -1:
      case KEY_NUM2: this.keysPressed &= 0xFFFFFFFB; break;
      case KEY_POUND: this.keysPressed &= 0xFFFFF7FF; break;
      case KEY_STAR: this.keysPressed &= 0xFFFFFBFF; break;
      case KEY_NUM0: this.keysPressed &= 0xFFFFFFFE; break;
      case KEY_NUM1: this.keysPressed &= 0xFFFFFFFD; break;
      case KEY_NUM3: this.keysPressed &= 0xFFFFFFF7; break;
      case KEY_NUM7: this.keysPressed &= 0xFFFFFFBF; break;
      case KEY_NUM9: this.keysPressed &= 0xFFFFFEFF; break;
      default: break;
    }
    this.inputTimer = 2;
  }

  private void initState() {
    this.playerState = -1;
    this.playerStarted = false;
  }

  /**
   * Tracks whether a player is running. On a closed or unavailable device it records the time and
   * plays sound 32 if the ending asked for it. On an error it rebuilds the players for the current
   * context.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.STARTED) {
      this.playerStarted = true;
    } else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
      this.playerStarted = false;
    } else if (event == PlayerListener.CLOSED || event == PlayerListener.DEVICE_UNAVAILABLE) {
      this.playerState = -1;
      this.playerStarted = false;
      this.lastSoundMillis = System.currentTimeMillis();
      if (this.fadeStage == 1) {
        playSound(32, true, 1);
        this.fadeStage = 0;
      }
      this.musicState = 0;
      this.lastSoundMillis = System.currentTimeMillis();
    } else if (event == PlayerListener.ERROR) {
      this.playerState = -1;
      this.playerStarted = false;
      releasePlayers();
      if (currentLevel != -1) {
        loadSoundGroup(1);
      } else {
        loadSoundGroup(0);
      }
    }
  }

  /**
   * Requests the MIDI blobs for a context (0: title, blobs 32, 33 and 37; 1: all of blobs 24-45),
   * loads them, and creates a player for each loaded blob that has none, at players[blob - 24].
   */
  public void loadSoundGroup(int packType) {
    switch (packType) {
      case 0:
        markLoaded(288);
        markLoaded(289);
        markLoaded(293);
        break;
      case 1:
        markLoaded(288);
        markLoaded(289);
        markLoaded(293);
        markLoaded(280);
        markLoaded(281);
        markLoaded(282);
        markLoaded(283);
        markLoaded(284);
        markLoaded(285);
        markLoaded(286);
        markLoaded(287);
        markLoaded(290);
        markLoaded(291);
        markLoaded(292);
        markLoaded(294);
        markLoaded(295);
        markLoaded(296);
        markLoaded(297);
        markLoaded(298);
        markLoaded(299);
        markLoaded(300);
        markLoaded(301);
        break;
      default:
        break;
    }
    reloadResources();
    for (int i = 0; i < 22; i++) {
      if (this.players[i] == null && resourceBlobs[24 + i] != null) {
        try {
          ByteArrayInputStream bais = new ByteArrayInputStream(resourceBlobs[24 + i]);
          this.players[i] = Manager.createPlayer(bais, "audio/midi");
          this.players[i].addPlayerListener(this);
          bais.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Closes every player and unmarks all sound blobs, so a following loadSoundGroup starts from a
   * clean state.
   */
  public void releasePlayers() {
    for (int i = 0; i < 22; i++) {
      if (this.players[i] != null) {
        this.players[i].close();
        this.players[i] = null;
      }
    }
    markUnloaded(288);
    markUnloaded(289);
    markUnloaded(293);
    markUnloaded(280);
    markUnloaded(281);
    markUnloaded(282);
    markUnloaded(283);
    markUnloaded(284);
    markUnloaded(285);
    markUnloaded(286);
    markUnloaded(287);
    markUnloaded(290);
    markUnloaded(291);
    markUnloaded(292);
    markUnloaded(294);
    markUnloaded(295);
    markUnloaded(296);
    markUnloaded(297);
    markUnloaded(298);
    markUnloaded(299);
    markUnloaded(300);
    markUnloaded(301);
    reloadResources();
  }

  /**
   * Plays a short sound on players[soundId - 24], after stopping the previous one. On level 0 only
   * 32 and 33 play. A missing player throws inside the try, and the call then does nothing.
   */
  public void playSound(int soundId, boolean stopPrevious, int maxRepeats) {
    if (currentLevel == 0 && soundId != 32 && soundId != 33 || soundId == -1) return;
    if (soundOn) {
      try {
        int playerIndex = soundId - 24;
        if (currentMusic != null && currentMusic.getState() == Player.STARTED) currentMusic.stop();
        currentMusic = this.players[playerIndex];
        currentMusic.setLoopCount(maxRepeats);
        currentMusic.start();
      } catch (Exception e) {}
    }
  }

  public void playSound(int soundId, boolean stopPrevious) {
    try {
      playSound(soundId, stopPrevious, 1);
    } catch (Exception e) {}
  }

  /**
   * Ids 28, 32, 34, 35, 36 and 37 go through startMusic, which refuses to interrupt a running
   * player. Any other id goes through playSound.
   */
  public void playTrack(int soundId, boolean stopPrevious, int maxRepeats) {
    if (soundId != 37 && soundId != 36 && soundId != 34 && soundId != 32 && soundId != 28 && soundId != 35) {
      playSound(soundId, stopPrevious, maxRepeats);
    } else {
      startMusic(soundId, stopPrevious, maxRepeats);
    }
  }

  public void playTrack(int soundId, boolean stopPrevious) {
    if (soundId != 37 && soundId != 36 && soundId != 34 && soundId != 32 && soundId != 28 && soundId != 35) {
      playSound(soundId, stopPrevious);
    } else {
      startMusic(soundId, stopPrevious);
    }
  }

  public void startMusic(int trackId, boolean stopOthers) {
    startMusic(trackId, stopOthers, 1);
  }

  /**
   * Starts a track only when sound is on, no player is running and at least 10 ms have passed
   * since the last stop. A failed realize or start rebuilds all players, and the track is then not
   * started in this call.
   */
  public void startMusic(int trackId, boolean stopOthers, int repeatCount) {
    if (!soundOn || trackId == -1) return;
    if (this.playerStarted) return;
    if (System.currentTimeMillis() - this.lastSoundMillis < 10L) return;
    for (int i = 0; i < 22; i++) {
      if (this.players[i] != null && this.players[i].getState() == Player.STARTED) return;
    }
    this.musicState = 1;
    stopSounds();
    if (resourceBlobs[trackId] != null) {
      int index = trackId - 24;
      if (this.players[index] == null) {
        try {
          ByteArrayInputStream bais = new ByteArrayInputStream(resourceBlobs[trackId]);
          this.players[index] = Manager.createPlayer(bais, "audio/midi");
          this.players[index].addPlayerListener(this);
          bais.close();
        } catch (Exception e) {}
      }
      try {
        this.players[index].realize();
      } catch (Exception e) {
        releasePlayers();
        if (currentLevel != -1) {
          loadSoundGroup(1);
        } else {
          loadSoundGroup(0);
        }
      }
      try {
        this.players[index].setLoopCount(repeatCount);
        this.players[index].prefetch();
        this.players[index].start();
      } catch (Exception e) {
        releasePlayers();
        if (currentLevel != -1) {
          loadSoundGroup(1);
        } else {
          loadSoundGroup(0);
        }
      }
    }
  }

  public void stopSounds() {
    // On the title and levels 0 and below, players keep running unless a transition or the exit
    // screen is in progress.
    if (currentLevel <= 0 && !inTransition && exitTimer >= 0) return;
    for (int i = 0; i < 22; i++) {
      if (this.players[i] != null) {
        try {
          this.players[i].stop();
          this.players[i].deallocate();
        } catch (Exception e) {
          releasePlayers();
          if (currentLevel != -1) {
            loadSoundGroup(1);
          } else {
            loadSoundGroup(0);
          }
        }
      }
    }
  }

  /**
   * Sets up tile drawing for a map blob and tileset image. The map size in tiles is blocks per
   * axis times the block size. tilesPerRow is the tileset width in 8 px tiles (for example, 128 px
   * gives 16).
   */
  public void setLevel(int imageIndex, int blobIndex) {
    this.offsetX = 0;
    this.offsetY = 0;
    this.levelIndex = blobIndex;
    this.levelImageIndex = imageIndex;
    this.mapWidth = (short)((resourceBlobs[this.levelIndex][4] & 0xFF) * (resourceBlobs[this.levelIndex][0] & 0xFF));
    this.mapHeight = (short)((resourceBlobs[this.levelIndex][5] & 0xFF) * (resourceBlobs[this.levelIndex][1] & 0xFF));
    this.tilesPerRow = images[this.levelImageIndex].getWidth() / 8;
    this.offscreenActive = false;
    this.useScroll = true;
    resetTile();
  }

  /**
   * Returns the layer-1 value of a tile. Outside the map it gives 1, except within 6 rows above
   * the top, where it gives 0.
   */
  byte tileAt(int x, int y) {
    if (y < -6 || x < 0 || x >= this.mapWidth) return 1;
    if (y < 0) return 0;
    if (y >= this.mapHeight) return 1;
    return (byte)tileValue(this.levelIndex, x, y, 1);
  }

  /**
   * Reads blob 69 as rows of 8 values: type 2 uses the row at offset 48, and types 4 and up use
   * row (type-4) % 6. The value is scaled by 16. Example: type 5, dir 3 reads byte 11.
   */
  int slopeHeight(byte groundType, int dir) {
    if (groundType == 2) return resourceBlobs[69][48 + dir] << 4;
    int col = (groundType - 4) % 6;
    return resourceBlobs[69][col * 8 + dir] << 4;
  }

  public void resetTile() {
    this.lastTileX = -1;
    this.lastTileY = -1;
  }

  /**
   * Rounds each side up to a multiple of 8 and always adds at least one extra tile, so 128x160
   * gives 136x168. The spare row and column hold tiles that are only partly visible.
   */
  public void setOffscreen(boolean active, int width, int height) {
    if (active) {
      this.offscreenActive = true;
      if (this.offscreenImage == null) {
        this.offscreenImage = Image.createImage(((width & 0x7) != 0) ? ((width & 0xFFFFFFF8) + 8) : (width + 8), ((height & 0x7) != 0) ? ((height & 0xFFFFFFF8) + 8) : (height + 8));
        this.offscreenGraphics = this.offscreenImage.getGraphics();
      }
    } else {
      this.offscreenActive = false;
      this.offscreenGraphics = null;
      this.offscreenImage = null;
    }
  }

  /**
   * Draws map tiles for the given pixel range into the wrapping buffer at positions taken modulo
   * its size. Tile 37 with 16 tiles per row is copied from (40, 16) of the tileset.
   */
  protected void drawTiles(int startX, int startY, int endX, int endY, int bufferWidth, int bufferHeight) {
    int y, py = startY % bufferHeight;
    for (y = startY; y <= endY; y += 8) {
      int px = startX % bufferWidth;
      for (int x = startX; x <= endX; x += 8) {
        int tile = tileValue(this.levelIndex, x >> 3, y >> 3, 0) & 0xFF;
        this.offscreenGraphics.setClip(px, py, 8, 8);
        this.offscreenGraphics.drawImage(images[this.levelImageIndex], px - (tile % this.tilesPerRow << 3), py - (tile / this.tilesPerRow << 3), Graphics.TOP | Graphics.LEFT);
        px += 8;
        if (px >= bufferWidth) px = 0;
      }
      py += 8;
      if (py >= bufferHeight) py = 0;
    }
  }

  /**
   * Copies the buffer area starting at (clipX, clipY) to the screen position (imageX, imageY),
   * shifted by offsetX and offsetY, using a clip of the given size.
   */
  protected void drawOffscreenTo(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int imageX, int imageY) {
    g.setClip(imageX + this.offsetX, imageY + this.offsetY, clipWidth, clipHeight);
    g.drawImage(this.offscreenImage, imageX + this.offsetX - clipX, imageY + this.offsetY - clipY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Keeps the wrapping tile buffer in step with the view, redrawing only the columns and rows that
   * came into view. It then copies the view to g in one, two or four pieces, depending on whether
   * the view crosses the buffer's wrap seams.
   */
  protected void drawScrolled(Graphics g, int viewWidth, int viewHeight) {
    int x = this.scrollX;
    int y = this.scrollY;
    int bufferWidth = this.offscreenImage.getWidth();
    int bufferHeight = this.offscreenImage.getHeight();
    int startTileX = x & 0xFFFFFFF8;
    int startTileY = y & 0xFFFFFFF8;
    int endTileX = x + bufferWidth - 8 & 0xFFFFFFF8;
    int endTileY = y + bufferHeight - 8 & 0xFFFFFFF8;
    // A buffer körkörösen tárolja a csempéket, csak az újonnan látható sávokat rajzoljuk újra
    if (this.lastTileX < 0) {
      drawTiles(startTileX, startTileY, endTileX, endTileY, bufferWidth, bufferHeight);
      this.lastTileX = startTileX;
      this.lastTileY = startTileY;
      this.lastTileEndX = endTileX;
      this.lastTileEndY = endTileY;
    } else {
      int dstStartX, dstEndX, dstStartY, dstEndY;
      // Scrolling right adds the columns after the previously drawn range, and scrolling left adds
      // those before it. A jump of more than a buffer width is not redrawn in full unless
      // resetTile was called.
      if (this.lastTileX != startTileX) {
        if (this.lastTileX < startTileX) {
          dstStartX = this.lastTileEndX + 8;
          dstEndX = endTileX;
        } else {
          dstStartX = startTileX;
          dstEndX = this.lastTileX - 8;
        }
        drawTiles(dstStartX, startTileY, dstEndX, endTileY, bufferWidth, bufferHeight);
        this.lastTileX = startTileX;
        this.lastTileEndX = endTileX;
      }
      if (this.lastTileY != startTileY) {
        if (this.lastTileY < startTileY) {
          dstStartY = this.lastTileEndY + 8;
          dstEndY = endTileY;
        } else {
          dstStartY = startTileY;
          dstEndY = this.lastTileY - 8;
        }
        drawTiles(startTileX, dstStartY, endTileX, dstEndY, bufferWidth, bufferHeight);
        this.lastTileY = startTileY;
        this.lastTileEndY = endTileY;
      }
    }
    int startOffsetX = x % bufferWidth;
    int startOffsetY = y % bufferHeight;
    int endOffsetX = (x + viewWidth) % bufferWidth;
    int endOffsetY = (y + viewHeight) % bufferHeight;
    // Example: buffer width 136 and scrollX 100 give a start of 100 and an end of 228 % 136 = 92.
    // The view therefore wraps horizontally: 36 px come from the buffer's right end and 92 px from
    // its start.
    if (endOffsetX > startOffsetX) {
      if (endOffsetY > startOffsetY) {
        drawOffscreenTo(g, startOffsetX, startOffsetY, viewWidth, viewHeight, 0, 0);
      } else {
        drawOffscreenTo(g, startOffsetX, startOffsetY, viewWidth, viewHeight - endOffsetY, 0, 0);
        drawOffscreenTo(g, startOffsetX, 0, viewWidth, endOffsetY, 0, viewHeight - endOffsetY);
      }
    } else if (endOffsetY > startOffsetY) {
      drawOffscreenTo(g, startOffsetX, startOffsetY, viewWidth - endOffsetX, viewHeight, 0, 0);
      drawOffscreenTo(g, 0, startOffsetY, endOffsetX, viewHeight, viewWidth - endOffsetX, 0);
    } else {
      drawOffscreenTo(g, startOffsetX, startOffsetY, viewWidth - endOffsetX, viewHeight - endOffsetY, 0, 0);
      drawOffscreenTo(g, startOffsetX, 0, viewWidth - endOffsetX, endOffsetY, 0, viewHeight - endOffsetY);
      drawOffscreenTo(g, 0, startOffsetY, endOffsetX, viewHeight - endOffsetY, viewWidth - endOffsetX, 0);
      drawOffscreenTo(g, 0, 0, endOffsetX, endOffsetY, viewWidth - endOffsetX, viewHeight - endOffsetY);
    }
  }
}
