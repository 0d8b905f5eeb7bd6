// Builds the game's resource packs (4ab, ogu, wbo) and /pannon.png into the build output.
// Run by Maven before the game is compiled: java src/build/java/Packs.java <output folder>
// The formats are the ones GameScreen.reloadResources, Actor.loadSprite and GameScreen.tileValue read.
// Art is plain single-colour fills, sounds are one short MIDI note each.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

/**
 * Each pack is a list of sized entries and an entry's index is its address, so the slots filled
 * below must stay at the indexes the game and tests read, such as the strings at 4ab entry 46.
 */
public class Packs {
  // Colour cells of the sprite sheet (images[12]): 7 x 3 cells of 32 x 32, the right half mirrors the left
  static final int[] SHEET = { 0x2040C0, 0xF0C090, 0xF0E020, 0x20C040, 0x20C0C0, 0xE02020, 0x905020,
      0xF0F0F0, 0x808080, 0x8020A0, 0x802020, 0xA04060, 0xC0C0C0, 0xF080C0, 0x808020, 0x206020, 0x80C0F0, 0x101010 };
  // Tileset (images[0]): sky, ground, ledge, slope, ladder, hurts, kills, water, bar
  static final int[] TILES = { 0x9CD0F0, 0x8A5A2B, 0x5A3A1B, 0xC8A060, 0xE0C020, 0xE03020, 0x101010, 0x2050D0, 0x707070 };
  // Cell types of both maps: collision type and tile index
  static final int[][] CELLS = { {0, 0}, {1, 1}, {31, 2}, {4, 3}, {5, 3}, {6, 3}, {2, 3}, {16, 4}, {17, 5}, {18, 6},
      {29, 7}, {30, 8}, {20, 0}, {21, 0}, {23, 0}, {27, 0} };
  /**
   * These are indexes into CELLS, in its order, so moving a CELLS row means renumbering these.
   * E.g. LADDER = 7 picks {16, 4}: collision type 16, drawn with tile 4.
   */
  static final int SKY = 0, GROUND = 1, LEDGE = 2, SLOPE_UP = 3, SLOPE_DOWN = 4, SLOPE_FLAT = 5, HALF = 6, LADDER = 7,
      HURT = 8, KILL = 9, WATER = 10, BAR = 11, MARK_20 = 12, MARK_21 = 13, MARK_23 = 14, MARK_27 = 15;

  public static void main(String[] args) throws IOException {
    File out = new File(args[0]);
    out.mkdirs();
    // Entries with no blob stay null and are written with size 0.
    byte[][] data = new byte[49][];
    data[0] = resourceTable();
    spriteBlobs(data);
    // 22 notes go into 4ab entries 24..45, two semitones apart: entry 24 is note 48 and entry 45
    // is note 90.
    for (int i = 0; i < 22; i++) data[24 + i] = midi(48 + 2 * i);
    data[46] = strings();
    data[47] = about();
    data[48] = help();
    write(new File(out, "4ab"), data);

    // Slots 4..18 stay null and are written as empty entries. levelTable refers only to slots
    // 0..3.
    byte[][] levels = new byte[21][];
    levels[0] = worldMap();
    levels[1] = worldActors();
    levels[2] = level1Map();
    levels[3] = level1Actors();
    levels[19] = levelTable();
    levels[20] = slopes();
    write(new File(out, "ogu"), levels);

    byte[][] images = new byte[19][];
    // Every image slot first gets a 1 x 1 black PNG so that none is empty. The slots set below
    // replace theirs.
    for (int i = 0; i < 19; i++) images[i] = png(1, 1, 0, 0, 1, 1, 0);
    images[0] = tileset();
    images[4] = png(16, 16, 0, 0, 16, 16, 0xF08020);
    // Three 64 x 8 bands at y 0, 8 and 16. The HUD parts in spriteBlobs take the digits and marks
    // from the first two bands and the health bar from the third.
    images[6] = png(64, 24, 0, 0, 64, 8, 0xFFFFFF, 0, 8, 64, 8, 0xF8E406, 0, 16, 64, 8, 0xE02020);
    images[12] = sheet();
    images[17] = png(96, 48, 0, 0, 96, 48, 0xE08020);
    images[18] = png(128, 160, 0, 0, 128, 160, 0x203060);
    write(new File(out, "wbo"), images);

    try (FileOutputStream f = new FileOutputStream(new File(out, "pannon.png"))) {
      f.write(png(60, 24, 0, 0, 60, 24, 0x2080E0));
    }
  }

  // A pack: per entry 2 bytes size and 2 bytes kind (0 = data), then the entries in order
  static void write(File file, byte[][] entries) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (byte[] e : entries) {
      int size = e == null ? 0 : e.length;
      // The size field is 16 bits, so an entry may hold at most 65535 bytes. A bigger one stops
      // the build instead of wrapping.
      if (size > 0xFFFF) throw new IOException(file + ": entry too large");
      // Big-endian. ByteArrayOutputStream.write keeps only the low 8 bits, e.g. 308 is written as
      // 0x01 0x34.
      o.write(size >> 8);
      o.write(size);
      o.write(0);
      o.write(0);
    }
    // All headers come first, then the data with no gaps, so an entry starts at the sum of the
    // sizes before it.
    for (byte[] e : entries) if (e != null) o.write(e);
    try (FileOutputStream f = new FileOutputStream(file)) {
      o.writeTo(f);
    }
  }

  // rects: x, y, width, height, colour; each a plain fill
  static byte[] png(int w, int h, int... rects) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    // rects must hold a multiple of five ints.
    for (int i = 0; i < rects.length; i += 5) {
      g.setColor(new Color(rects[i + 4]));
      g.fillRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
    }
    g.dispose();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ImageIO.write(img, "png", o);
    return o.toByteArray();
  }

  static byte[] sheet() throws IOException {
    // Ten ints per colour: the cell on the left and its mirror on the right.
    int[] rects = new int[SHEET.length * 10];
    for (int c = 0; c < SHEET.length; c++) {
      int x = c % 7 * 32, y = c / 7 * 32;
      // The mirror lands at 416 - x: cell 0 (x 0) repeats at 416 and cell 6 (x 192) at 224,
      // filling the right 224 pixels.
      int[] r = { x, y, 32, 32, SHEET[c], 448 - 32 - x, y, 32, 32, SHEET[c] };
      System.arraycopy(r, 0, rects, c * 10, 10);
    }
    // 448 is 14 cells of 32 across and 96 is 3 rows. The 18 colours fill rows of 7, 7 and 4.
    return png(448, 96, rects);
  }

  static byte[] tileset() throws IOException {
    int[] rects = new int[TILES.length * 5];
    for (int t = 0; t < TILES.length; t++) {
      // Tile t covers x t * 8 to t * 8 + 7, e.g. the ladder (t 4) starts at x 32. The 9 tiles make
      // a 72 x 8 strip.
      int[] r = { t * 8, 0, 8, 8, TILES[t] };
      System.arraycopy(r, 0, rects, t * 5, 5);
    }
    return png(TILES.length * 8, 8, rects);
  }

  // A type 0 MIDI file with one short note
  static byte[] midi(int note) {
    // The header gives 6 bytes of data, format 0, one track and 96 ticks a quarter note. The
    // track's 12 bytes are note on at tick 0 (velocity 80), note off 48 ticks later, and end of
    // track. Changing them means changing the length 12.
    return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, (byte) 0x90, (byte) note, 80, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
  }

  static void putInt(ByteArrayOutputStream o, int v) {
    o.write(v >> 24);
    o.write(v >> 16);
    o.write(v >> 8);
    o.write(v);
  }

  // Record i for sprite id i: packed image id, image index, packed animation id, animation blob index, flag
  static byte[] resourceTable() {
    // 28 records of 11 bytes (4 + 1 + 4 + 1 + 1), 308 bytes in all. Ids with no row become all
    // 0xFF bytes.
    int[][] records = new int[28][];
    // Rows are {sprite id, image index, blob index}. The blob index must be the 4ab entry where
    // spriteBlobs stores sprite(id, ...), e.g. id 25 at data[20]. Image 12 is the sheet, 6 the HUD
    // strip and 4 the ring's image.
    int[][] used = { {0, 12, 2}, {1, 12, 3}, {2, 12, 17}, {3, 12, 8}, {4, 12, 1}, {5, 12, 22}, {6, 12, 5}, {7, 12, 6},
        {9, 4, 4}, {10, 12, 9}, {11, 12, 10}, {12, 12, 19}, {15, 12, 11}, {16, 12, 13}, {17, 12, 14}, {18, 12, 15},
        {19, 12, 16}, {22, 12, 18}, {24, 12, 21}, {25, 12, 20}, {26, 6, 7} };
    for (int[] u : used) records[u[0]] = u;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int[] r : records) {
      // E.g. the hero's record holds 0x80C, 12, 0x102, 2, 0.
      putInt(o, r == null ? -1 : 0x800 + r[1]);
      o.write(r == null ? -1 : r[1]);
      putInt(o, r == null ? -1 : 0x100 + r[2]);
      o.write(r == null ? -1 : r[2]);
      o.write(0);
    }
    return o.toByteArray();
  }

  // An animation: its poses draw the same parts inside the same bounds, one pose for each of DURATIONS;
  // each sequence is one pose and a motion record {pose, command, values...}. Parts alone need no poses.
  static byte[] sprite(int id, boolean motion, int[][] parts, int[] bounds, int[][] poseParts, int[][] sequences) {
    // Sprites with no sequences, like the HUD, get no poses at all. Any other sprite gets five
    // poses, one per DURATIONS entry.
    int[] durations = sequences.length == 0 ? new int[0] : DURATIONS;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The top bit marks motion, so ids must stay below 0x80.
    o.write(id | (motion ? 0x80 : 0));
    // Each count is a single byte, so it can be at most 255.
    o.write(parts.length);
    o.write(durations.length);
    o.write(sequences.length);
    // Each part is x, y, width and height in the image, one byte each, so every value must stay
    // within 0..255.
    for (int[] p : parts) for (int v : p) o.write(v);
    for (int d : durations) {
      o.write(poseParts.length);
      o.write(d);
      // Negative offsets go out as their low byte, e.g. -24 as 0xE8.
      for (int v : bounds) o.write(v);
      for (int[] p : poseParts) for (int v : p) o.write(v);
    }
    for (int[] s : sequences) {
      // Each sequence names one pose. The next byte packs the command in the high nibble and the
      // value count in the low nibble, so both must stay below 16. E.g. {4, 3, -8, 8} gives 4,
      // 0x32, 0xF8, 0x08.
      o.write(1);
      o.write(s[0]);
      o.write(s[1] << 4 | (s.length - 2));
      for (int i = 2; i < s.length; i++) o.write(s[i]);
    }
    return o.toByteArray();
  }

  static int[] cell(int c, int w, int h) {
    // Same layout as sheet(): cell 13 starts at x 192, y 32.
    return new int[] { c % 7 * 32, c / 7 * 32, w, h };
  }

  // A sprite of one part of colour cell c, w x h, standing on its position
  static byte[] simple(int id, int c, int w, int h, int[][] sequences) {
    // Bounds are centred on x and end at the feet, e.g. w 8, h 8 gives -4, -8, 4, 0. The one pose
    // draws part 0 at the bounds' top left.
    return sprite(id, false, new int[][] { cell(c, w, h) }, new int[] { -w / 2, -h, w / 2, 0 },
        new int[][] { {0, -w / 2, -h} }, sequences);
  }

  // Durations used by the poses: 0 = 1 tick, 1 = 2, 2 = 4, 3 = 8, 4 = 12
  static final int[] DURATIONS = { 1, 2, 4, 8, 12 };

  static void spriteBlobs(byte[][] data) {
    // Hero: the first and last part are the hands. Base direction is left: negative speedX moves forward.
    int[][] hero = new int[41][];
    // Each of the 41 sequences defaults to pose 4 (12 ticks) with command 0 and no values; only
    // the ones listed below change.
    for (int i = 0; i < hero.length; i++) hero[i] = new int[] { 4, 0 };
    hero[2] = new int[] { 2, 4, -24 };          // walk
    hero[3] = new int[] { 1, 0 };               // crouch down
    hero[5] = new int[] { 2, 4, -8 };           // crawl
    hero[6] = new int[] { 1, 0 };               // stand up
    hero[7] = new int[] { 0, 13, -48, 48, 5 };  // jump: speedY, limitY, gravity
    hero[8] = new int[] { 4, 2 };               // rising
    hero[9] = new int[] { 4, 10, 12, 2 };       // glide / fly
    hero[10] = new int[] { 1, 2 };              // throw in the air
    hero[11] = new int[] { 4, 10, 48, 5 };      // fall
    hero[12] = new int[] { 1, 0 };              // land
    hero[13] = new int[] { 2, 0 };              // throw
    hero[15] = new int[] { 2, 0 };              // start charging
    hero[18] = new int[] { 4, 5, -8 };          // climb up
    hero[19] = new int[] { 4, 3, -8, -8 };      // climb up sideways
    hero[20] = new int[] { 4, 5, 8 };           // climb down
    hero[21] = new int[] { 4, 3, -8, 8 };       // climb down sideways
    hero[22] = new int[] { 4, 4, -8 };          // climb sideways
    hero[23] = new int[] { 2, 0 };              // throw from the ladder
    hero[28] = new int[] { 1, 0 };              // grab a ledge
    hero[31] = new int[] { 4, 4, -8 };          // move along a bar
    hero[34] = new int[] { 1, 2 };
    hero[35] = new int[] { 4, 2 };
    hero[36] = new int[] { 2, 2 };
    hero[37] = new int[] { 3, 0 };              // enter a door
    // The hands are 3 x 3 from cell 1, drawn at x -7 and 4, 14 pixels above the feet. The 8 x 24
    // body fills the bounds.
    data[2] = sprite(0, true, new int[][] { cell(1, 3, 3), cell(0, 8, 24), cell(1, 3, 3) }, new int[] { -4, -24, 4, 0 },
        new int[][] { {0, -7, -14}, {1, -4, -24}, {2, 4, -14} }, hero);
    // Fist: flies out slowing down, comes back
    data[3] = sprite(1, true, new int[][] { cell(1, 6, 6) }, new int[] { -3, -18, 3, -10 }, new int[][] { {0, -3, -17} }, new int[][] { {4, 0}, {4, 9, 64, 7}, {1, 2}, {2, 12, 0, 64, 7}, {4, 2}, {2, 12, 0, 64, 7} });
    int[][] one = { {4, 0} };
    data[17] = simple(2, 2, 6, 6, one);    // collectable
    data[8] = simple(3, 3, 8, 8, one);     // extra life
    data[1] = simple(4, 4, 8, 8, one);     // flying power
    data[22] = simple(5, 5, 8, 8, one);    // health
    data[21] = simple(24, 16, 6, 16, one); // checkpoint
    // The part sits at 0, 0 of images[4], the ring's image in resourceTable, not in a sheet cell.
    // Its bounds are centred on its position.
    data[4] = sprite(9, false, new int[][] { {0, 0, 12, 12} }, new int[] { -6, -6, 6, 6 }, new int[][] { {0, -6, -6} }, one);                              // ring
    data[5] = simple(6, 6, 16, 24, new int[][] { {4, 0}, {4, 0}, {4, 0}, {4, 0}, {2, 0} }); // door, sign
    data[6] = simple(7, 7, 16, 24, one);   // exit
    // Moving platforms: 0 wait, 1..9 the directions the route marks choose, 10 pause
    int[][] route = { {4, 0}, {4, 5, -8}, {4, 5, 8}, {4, 3, 8, -8}, {4, 4, 8}, {4, 5, 16}, {4, 4, -8}, {4, 3, -8, -8},
        {4, 3, -8, 8}, {4, 3, 8, 8}, {4, 0} };
    // Sprite ids 10 and 11 go to entries 9 and 10, as resourceTable expects.
    for (int k = 10; k <= 11; k++) {
      // Bounds run from 0 to 4 down, so the platform hangs below its position.
      data[k - 1] = sprite(k, true, new int[][] { cell(8, 24, 4) }, new int[] { -12, 0, 12, 4 }, new int[][] { {0, -12, 0} }, route);
    }
    data[19] = simple(12, 9, 12, 16,
        new int[][] { {4, 0}, {4, 0}, {4, 0}, {4, 0}, {3, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}, {3, 0} }); // guard
    data[11] = simple(15, 10, 12, 12, new int[][] { {4, 0}, {3, 0} });
    data[13] = simple(16, 11, 12, 16, new int[][] { {4, 0}, {3, 0} });
    data[14] = simple(17, 12, 12, 8, new int[][] { {4, 0}, {2, 0} });
    data[15] = sprite(18, true, new int[][] { cell(13, 10, 10) }, new int[] { -5, -10, 5, 0 }, new int[][] { {0, -5, -10} }, new int[][] { {4, 0}, {4, 2}, {2, 0} });
    data[16] = simple(19, 14, 12, 16,
        new int[][] { {4, 0}, {4, 0}, {3, 0}, {4, 0}, {2, 0}, {3, 0}, {4, 0}, {2, 0} });
    data[18] = sprite(22, true, new int[][] { cell(15, 16, 20) }, new int[] { -8, -20, 8, 0 }, new int[][] { {0, -8, -20} }, new int[][] { {4, 0}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {3, 2}, {3, 2} });
    data[20] = sprite(25, true, new int[][] { cell(17, 4, 4) }, new int[] { -2, -2, 2, 2 }, new int[][] { {0, -2, -2} }, new int[][] { {4, 4, -16} });
    // HUD and menus (images[6]): digits, separator, lives mark, enemies icon, arrows, lives and collectables icons,
    // health bar for health 0..5, soft-key mark
    int[][] hud = new int[24][];
    // Digits are 4 x 7 at a 5-pixel pitch: digit 9 starts at x 45 and the separator at 50.
    for (int d = 0; d < 10; d++) hud[d] = new int[] { d * 5, 0, 4, 7 };
    hud[10] = new int[] { 50, 0, 3, 7 };
    hud[11] = new int[] { 54, 0, 5, 5 };
    hud[12] = new int[] { 0, 8, 8, 8 };
    hud[13] = new int[] { 9, 8, 5, 7 };
    hud[14] = new int[] { 15, 8, 5, 7 };
    hud[15] = new int[] { 21, 8, 8, 8 };
    hud[16] = new int[] { 30, 8, 8, 8 };
    // Width is 2 + 5 * health: 2 pixels at health 0, 27 at health 5.
    for (int h = 0; h <= 5; h++) hud[17 + h] = new int[] { 0, 16, 2 + 5 * h, 5 };
    hud[23] = new int[] { 40, 8, 8, 6 };
    // Parts only: no bounds, no poses and no sequences.
    data[7] = sprite(26, false, hud, new int[0], new int[0][], new int[0][]);
  }

  // Strings table: a length byte at each offset, the text after it
  static byte[] strings() {
    // Each row is offset, room, text. Offset + 1 + room must not pass the next offset; the last
    // row, 197 + 1 + 14, ends exactly at 212. Only the room is checked, and unused room stays 0.
    byte[] b = new byte[212];
    Object[] table = { 0, 9, "New game", 10, 8, "Continue", 19, 5, "About", 25, 4, "Help", 30, 4, "Help",
        35, 14, "Version 1.0.0", 50, 6, "Resume", 57, 7, "Version", 65, 9, "Sound off", 75, 8, "Sound on",
        84, 9, "Main menu", 94, 4, "Exit", 99, 6, "Level ", 106, 4, "--", 111, 7, "Loading", 119, 10, "Demo over!",
        130, 9, "Game over", 140, 11, "Well done!", 152, 10, "Exit game?", 163, 3, "Yes", 167, 2, "No",
        170, 11, "Press 5", 183, 13, "You beat all", 197, 14, "the levels!" };
    for (int i = 0; i < table.length; i += 3) {
      int at = (Integer) table[i];
      String s = (String) table[i + 2];
      if (s.length() > (Integer) table[i + 1]) throw new IllegalStateException("no room for " + s);
      b[at] = (byte) s.length();
      // Only the low 8 bits of each char are kept.
      for (int k = 0; k < s.length(); k++) b[at + 1 + k] = (byte) s.charAt(k);
    }
    return b;
  }

  static void line(ByteArrayOutputStream o, String s) {
    // There is one length byte, so a line may hold at most 255 characters.
    o.write(s.length());
    for (int k = 0; k < s.length(); k++) o.write(s.charAt(k));
  }

  static byte[] about() {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // %gameversion% and %supportemail% are written as they stand; nothing here replaces them.
    String[] lines = { "Platform Game", "Demo edition", "", "Version %gameversion%", "", "Level 1 is free,", "the others",
        "are locked.", "", "Support:", "%supportemail%", "", "Thanks for", "playing!" };
    for (String s : lines) line(o, s);
    return o.toByteArray();
  }

  // Help lines; the sign's and doors' texts stand at the offsets GameScreen.levelData names
  static byte[] help() {
    Deque<String> filler = new ArrayDeque<String>();
    String[] help = { "Move: 4 6", "Jump: 2", "Crouch: 8", "Punch: hold 5,", "then let go", "Pause: right key",
        "_0", "Collect these", "_1", "Heals you", "_2", "Checkpoint", "_3", "Extra life", "_4", "Lets you fly",
        "_5", "Beat the guards", "_6", "Catch the ring", "with your fist", "Climb ladders,", "hang on bars",
        "and ledges.", "Touch the exit", "to end a level.", "Watch out for", "spikes, water", "and pits!",
        "Enemies shoot,", "bite and sting.", "Some take", "several hits." };
    // The lines go in order, and place() takes them from the head.
    for (String s : help) filler.add(s);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Offsets must ascend and leave room for the block before them. Before 22, "Move: 4 6" (10
    // bytes) and "Jump: 2" (8) fill 18; "Crouch: 8" needs 10, so 3 spaces fill the last 4.
    place(o, filler, 22, "Level 1", "The first steps:", "run, jump", "and punch.");
    place(o, filler, 75, "Level 2", "Locked in", "the demo.", "Buy the full", "game to play", "it.");
    place(o, filler, 297, "Level 4", "Locked in", "the demo.", "Buy the full", "game.");
    place(o, filler, 401, "Level 3", "Locked in", "the demo.");
    place(o, filler, 454, "Welcome!", "Doors lead", "to the levels.");
    place(o, filler, 506, "Level 5", "Locked in", "the demo.", "Buy the full");
    while (!filler.isEmpty()) line(o, filler.poll());
    return o.toByteArray();
  }

  // Fills up to offset with help lines, the last one padded with spaces, then writes the lines
  static void place(ByteArrayOutputStream o, Deque<String> filler, int offset, String... lines) {
    // Only the head line is tried. If it does not fit, padding fills the whole gap, which keeps
    // the help lines in order.
    while (o.size() < offset) {
      int gap = offset - o.size();
      if (!filler.isEmpty() && filler.peek().length() + 1 <= gap) {
        line(o, filler.poll());
      } else {
        StringBuilder pad = new StringBuilder();
        while (pad.length() < gap - 1) pad.append(' ');
        line(o, pad.toString());
      }
    }
    // This is reached only if the previous block already ran past this offset.
    if (o.size() != offset) throw new IllegalStateException("help text overran offset " + offset);
    for (String s : lines) line(o, s);
  }

  // Level table: tile map, actor list and tileset of each level, 15 bytes a level
  static byte[] levelTable() {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Rows are {tile map, actor list, tileset}, and the ogu slot is value - 49. So 49 and 50 are
    // the world, 51 and 52 are level 1, and the last row reuses level 1.
    int[][] levels = { {49, 50, 0}, {51, 52, 0}, {51, 52, 0} };
    for (int[] l : levels) {
      // 15 bytes a level: e.g. the world's map gives 0x500, then 49.
      putInt(o, 0x500 + l[0] - 49);
      o.write(l[0]);
      putInt(o, 0x500 + l[1] - 49);
      o.write(l[1]);
      putInt(o, 0x800 + l[2]);
      o.write(l[2]);
    }
    return o.toByteArray();
  }

  // Slope heights, pixels * 16 below the tile's top: types 4..9 at (type - 4) * 8 + x, type 2 at 48 + x
  static byte[] slopes() {
    // Seven rows of 8 columns; the rows for types 6..9 stay 0.
    byte[] b = new byte[56];
    for (int x = 0; x < 8; x++) {
      // The most is 112, so the byte stays positive. Type 5 at x 3 gives 48, 3 pixels below the
      // top.
      b[x] = (byte) ((7 - x) * 16); // type 4 rises to the right
      b[8 + x] = (byte) (x * 16);   // type 5 falls to the right
      b[48 + x] = 4 * 16;           // type 2 is half a tile high
    }
    return b;
  }

  // Tile map of blocks of one cell: header, tile indexes, collision types, blocks, map
  static byte[] tileMap(int w, int h, byte[] cells) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int nc = CELLS.length;
    // These are single bytes, so w and h must stay below 256.
    int[] header = { 1, 1, nc, 1, w, h, nc };
    for (int v : header) o.write(v);
    // One row per CELLS entry in the same order, so a cell byte c picks CELLS[c].
    for (int[] c : CELLS) o.write(c[1]);
    for (int[] c : CELLS) o.write(c[0]);
    for (int c = 0; c < nc; c++) o.write(c);
    o.write(cells, 0, cells.length);
    return o.toByteArray();
  }

  static void fill(byte[] cells, int w, int x0, int y0, int x1, int y1, int type) {
    // Both corners are inclusive. Cells are row-major, at index y * w + x.
    for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) cells[y * w + x] = (byte) type;
  }

  // Actor list: count, then per field one column (extra length, byte 0, kind, x, y), then the extra bytes
  // actors: {byte 0, kind, x, y, extra...}
  static byte[] actorList(int[][] actors) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(actors.length);
    for (int[] a : actors) o.write(a.length - 4);
    for (int[] a : actors) o.write(a[0]);
    for (int[] a : actors) o.write(a[1]);
    for (int[] a : actors) o.write(a[2]);
    // x and y are 16-bit little-endian, e.g. 1240 gives 0xD8, then 0x04.
    for (int[] a : actors) o.write(a[2] >> 8);
    for (int[] a : actors) o.write(a[3]);
    for (int[] a : actors) o.write(a[3] >> 8);
    // The extra bytes of all actors follow in actor order with no separators; the extra lengths
    // written first say where each one starts.
    for (int[] a : actors) for (int i = 4; i < a.length; i++) o.write(a[i]);
    return o.toByteArray();
  }

  static byte[] worldMap() {
    // 40 x 21 cells with ground from row 18, so feet stand at y 144 = 18 * 8, the actors' y.
    byte[] cells = new byte[40 * 21];
    fill(cells, 40, 0, 18, 39, 20, GROUND);
    return tileMap(40, 21, cells);
  }

  static byte[] worldActors() {
    // Door actors (kind 6) carry one extra byte. GameRunner enters level 1 at x 120, the door
    // whose extra byte is 1.
    return actorList(new int[][] { {0x10, 0, 24, 144}, {0, 1, 24, 144}, {0, 1, 24, 144},
        {3, 6, 64, 144, 0}, {1, 6, 120, 144, 1}, {1, 6, 200, 144, 2} });
  }

  static byte[] level1Map() {
    int w = 160;
    byte[] cells = new byte[w * 24];
    // Ground starts at row 20, so feet on it are at y 160, the y of the actors in level1Actors.
    fill(cells, w, 0, 20, w - 1, 23, GROUND);
    fill(cells, w, 16, 19, 17, 19, HURT);           // spikes
    // Column 44 is x 352..359, where LevelTest climbs at 356.
    fill(cells, w, 44, 9, 44, 19, LADDER);          // ladder up to a shelf
    fill(cells, w, 45, 12, 52, 12, GROUND);
    fill(cells, w, 60, 12, 66, 12, BAR);            // bar to hang from
    fill(cells, w, 72, 15, 73, 19, GROUND);         // wall with a ledge on top
    // This comes after the wall fill, so the top row becomes LEDGE. Its top is at y 120, the
    // height LevelTest reaches.
    fill(cells, w, 72, 15, 73, 15, LEDGE);
    fill(cells, w, 80, 20, 82, 21, WATER);          // pool
    cells[19 * w + 88] = SLOPE_UP;                  // hill
    fill(cells, w, 89, 19, 90, 19, SLOPE_FLAT);
    // This comes after the SLOPE_FLAT fill, so cell 89 ends as GROUND and only cell 90 stays flat.
    cells[19 * w + 89] = GROUND;
    cells[19 * w + 91] = SLOPE_DOWN;
    cells[19 * w + 96] = HALF;
    // Cuts x 960..1055 out of the ground; row 23 under it kills.
    fill(cells, w, 120, 20, 131, 22, SKY);          // pit with a moving platform
    fill(cells, w, 120, 23, 131, 23, KILL);
    // Route marks at both ends of the pit, on the platform's row.
    cells[20 * w + 120] = MARK_21;
    cells[20 * w + 131] = MARK_20;
    cells[19 * w + 140] = MARK_27;                  // lift
    cells[9 * w + 140] = MARK_23;
    return tileMap(w, 24, cells);
  }

  static byte[] level1Actors() {
    // The six kind 2 actors make the level's collectable total. The first three, the extra life
    // (kind 3) and the health (kind 5) all lie before x 116, where LevelTest's first walk stops.
    return actorList(new int[][] { {0x10, 0, 24, 160}, {0, 1, 24, 160}, {0, 1, 24, 160},
        {0, 2, 64, 160}, {0, 2, 72, 160}, {0, 2, 80, 160}, {0, 3, 96, 160}, {0, 5, 112, 160},
        {0, 12, 160, 160, 0}, {0, 15, 200, 160}, {0, 16, 224, 160}, {0, 17, 248, 160}, {0, 19, 272, 160},
        {0, 18, 300, 150}, {0, 22, 330, 160, 0, 2, 0, 1, 0}, {0, 25, 320, 150}, {0, 2, 380, 96},
        {0, 12, 600, 160, 1}, {0, 24, 680, 160}, {0, 4, 800, 128}, {0, 9, 880, 146}, {0, 2, 900, 160},
        {0, 10, 964, 160, 4}, {0, 11, 1124, 159, 1}, {0, 2, 1180, 160}, {0, 7, 1240, 160} });
  }
}
