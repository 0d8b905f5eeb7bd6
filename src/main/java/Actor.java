/*
 * Simulates every object of a tile-map game in one class, with behaviour chosen by the kind byte:
 * the hero (kind 0), its two fists (kind 1), pickups, doors, carriers and the other kinds each get
 * an update routine that tick dispatches to. Positions are fixed point with 8 fractional bits over
 * 8-pixel tiles. Collision reads the map through tileAt and a small per-actor tile cache, and
 * shared state lives in static fields of GameScreen, AnimationPlayer and GameMidlet.engine.
 * Behaviour is a state machine over animation sequences: update routines request a sequence by
 * setting animation.sequenceIndex, and moveStep advances the animation, which reports motion
 * commands and pose bounds back through AnimationPlayer's static fields. The constructor reads
 * each record once and takes a snapshot that resetToSpawn restores.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  /**
   * params holds kind-specific state whose layout the constructor sets up, and initialParams is a
   * copy taken at the end of construction so resetToSpawn can restore it. For the hero, slots 3, 4
   * and 5 hold the held, newly pressed and newly released key masks of the current tick. Slot 12
   * counts invulnerability ticks, slot 1 is a blink counter that render reads, and slot 16 is a
   * pixel y saved when a fall or knock-back starts.
   */
  int[] params, initialParams;
  // positions and velocities are fixed point with 8 fractional bits
  long xFixed, yFixed;
  /**
   * velX and velY are the displacement the next moveStep adds to the position. speedX and speedY
   * are what moveStep copies into them, mirrored when flag 1 or 4 is set, and accel, limit and
   * phase drive stepMotion. In flags, bit 1 mirrors horizontally, bit 4 vertically, bit 2 counts
   * the actor as a goal, bit 8 is set once an actor is finished (and on idle fists), and bit 0x10
   * means a motion command is active.
   */
  short velX, velY, phase, speedX, speedY, accelX, accelY, limitX, limitY, flags;
  /**
   * Snapshot of position, starting sequence and flags taken at the end of construction;
   * resetToSpawn copies these back.
   */
  long spawnX, spawnY;
  int spawnState;
  short spawnFlags;
  /**
   * Collision box as pixel offsets from the position, in the order left, top, right, bottom,
   * filled from the current pose and mirrored with the flags.
   */
  final byte[] bounds = new byte[4];
  /**
   * Shared by all actors and indexed by the 7-bit sprite id in the first byte of each resource
   * blob; loadSprite fills each slot once.
   */
  static AnimationData[] spriteTable = new AnimationData[28];
  final AnimationPlayer animation = new AnimationPlayer();
  Actor target;
  /**
   * tileWindow is a small row-major cache of map tiles around the actor, allocated only for kinds
   * 0, 10 and 11; tileAt reads it when a cell lies inside.
   */
  byte kind, tileWindow[][];
  /**
   * windowX and windowY are the cell the window was last built around; windowLeft and windowUp are
   * how many columns and rows of the window lie left of and above that cell.
   */
  short windowX, windowY, windowLeft, windowUp;
  boolean facingLeft;
  /**
   * facingCount and verticalCount are hysteresis counters that updateDirection turns into
   * facingLeft and verticalTrend, so one tick of motion does not flip them.
   */
  int facingCount, verticalTrend, verticalCount;
  /**
   * Charge ticks per fist, counted up by updateHero while the hero is in a charging sequence and
   * turned into launch power.
   */
  static int[] chargeFrames = new int[2];
  /**
   * Index of the fist used for the current throw, shared across calls; findFreeFist may store -1
   * here.
   */
  static int fistIndex = 0;
  boolean spareFlag = false;

  /**
   * Reads the common header through loadState, then kind-specific bytes starting at offset 6,
   * right after the header's flags, kind and two 16-bit coordinates.
   */
  public Actor(byte[] data) {
    int cursor = 6;
    loadState(data);
    switch (kind) {
      case 0:
        params = new int[17];
        params[1] = 0;
        params[12] = 0;
        params[0] |= 2; // state flags
        target = null;
        // The hero window is 6 rows by 5 columns: with windowLeft 2 and windowUp 4 it caches cells
        // from two left to two right of the hero's cell and from four above to one below.
        tileWindow = new byte[6][5];
        windowX = -20;
        windowY = -20;
        windowLeft = 2;
        windowUp = 4;
        facingLeft = true;
        break;
      case 6:
        params = new int[1];
        params[0] = data[cursor++] & 0xff; // target level
        break;
      case 1:
        flags |= 8;
        animation.sequenceIndex = 0;
        target = null;
        break;
      case 12:
        params = new int[1];
        params[0] = 2; // health
        // A nonzero data byte starts this kind on sequence 5, the second set of sequences
        // updateGuard handles (5, 7, 9) instead of 0, 2, 4.
        if (data[cursor++] != 0) animation.sequenceIndex = 5;
        break;
      case 19:
        params = new int[2];
        params[0] = 30;
        break;
      case 22:
        params = new int[6];
        params[0] = (data[cursor++] & 0xff); // projectile pool index
        params[1] = (data[cursor++] & 0xff); // hit points
        params[2] = (data[cursor++] & 0xff); // fire pattern
        // Packs two 8-bit patterns: the first byte goes to bits 16 to 23 and the second to bits 0
        // to 7, and the OR with a copy shifted by 8 repeats each byte once. For example, bytes
        // 0x05 and 0x03 give 0x05050303. updateThrower reads bits 16 and 0 once per 15-tick slot
        // and shifts right after each slot.
        params[2] <<= 16;
        params[2] |= data[cursor++] & 0xff;
        params[2] |= params[2] << 8;
        params[5] = data[cursor++] & 0xff;

        // 240 ticks is 16 slots of 15 ticks, one per bit of each 16-bit half of the pattern; when
        // it reaches 0, both values are reloaded from initialParams.
        params[3] = 240; // pattern countdown
        // params[4] is a cooldown during which fists cannot hit this actor; at 0 it can be hit.
        params[4] = 0;
        break;
      case 10:
      case 11:
        params = new int[2];
        // Signed byte giving the sequence updateRoute starts once the hero is caught; params[1] is
        // later used as a pause counter.
        params[0] = data[cursor++];
        // A 1-by-1 window caches only the cell under the actor, which updateRoute refreshes before
        // each tile read.
        tileWindow = new byte[1][1];
        windowX = -10;
        windowY = -10;
        windowLeft = 0;
        windowUp = 0;
        break;
      case 7:
        flags |= 2;
        break;
      case 25:
        flags |= 8;
        break;
      default:
        break;
    }
    // Each actor with flag 2, set here for kind 7 or taken from the header, adds to the goal count
    // that tryConsume later lowers.
    if ((flags & 2) != 0) GameScreen.goalsLeft++;
    // The snapshot comes after the kind-specific setup, so a reset also restores those values,
    // such as the guard's starting sequence.
    spawnX = xFixed;
    spawnY = yFixed;
    spawnState = animation.sequenceIndex;
    spawnFlags = flags;
    // Only kinds that allocated params get a copy; resetToSpawn checks initialParams for null.
    if (params != null) {
      initialParams = new int[params.length];
      System.arraycopy(params, 0, initialParams, 0, params.length);
    }
  }

  /**
   * Tests this actor's box against the other's box in world pixels; a null other never overlaps.
   */
  boolean overlapsActor(Actor other) {
    if (other == null) return false;
    return overlapsRect((int) (other.xFixed >> 8) + other.bounds[0], (int) (other.yFixed >> 8) + other.bounds[1],
            other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1]);
  }

  /**
   * Edges are inclusive, so boxes that only touch still count: with this box's right edge at x 20
   * and a rectangle starting at x 20, the first test fails to reject and the result is true.
   */
  boolean overlapsRect(int x, int y, int w, int h) {
    if ((int) (xFixed >> 8) + bounds[2] < x) return false;
    if (x + w < (int) (xFixed >> 8) + bounds[0]) return false;
    if (y + h < (int) (yFixed >> 8) + bounds[1]) return false;
    if ((int) (yFixed >> 8) + bounds[3] < y) return false;
    return true;
  }

  /**
   * Applies a motion command from the animation data. Command 2 changes nothing, not even phase.
   * Commands 11, 12 and 13 set speeds and acceleration together and then fold into phases 8, 9 and
   * 10, the only phases stepMotion accelerates. Command 0 stops all motion, and other codes only
   * store the phase. values must hold as many entries as the command reads, up to six for command
   * 11.
   */
  void applyCommand(byte command, short[] values) {
    if (command == 2) return;
    phase = command;
    switch (phase) {
      case 3:
        speedX = values[0];
        speedY = values[1];
        break;
      case 4:
        speedX = values[0];
        speedY = 0;
        break;
      case 5:
        speedY = values[0];
        speedX = 0;
        break;
      case 6:
        speedX = values[0];
        break;
      case 7:
        speedY = values[0];
        break;
      case 9:
        limitX = values[0];
        accelX = values[1];
        break;
      case 10:
        limitY = values[0];
        accelY = values[1];
        break;
      case 13:
        speedY = values[0];
        limitY = values[1];
        accelY = values[2];
        phase = 10;
        break;
      case 8:
        limitX = values[0];
        accelX = values[1];
        limitY = values[2];
        accelY = values[3];
        break;
      case 12:
        speedX = values[0];
        limitX = values[1];
        accelX = values[2];
        phase = 9;
        break;
      case 11:
        speedX = values[0];
        speedY = values[1];
        limitX = values[2];
        accelX = values[3];
        limitY = values[4];
        accelY = values[5];
        phase = 8;
        break;
      case 0:
        speedY = 0;
        speedX = 0;
        accelY = 0;
        accelX = 0;
        break;
    }
  }

  /**
   * Adds acceleration to speed on the axes the phase selects (8 both, 9 horizontal, 10 vertical)
   * and clamps at the limit in the limit's own direction, then sets acceleration to 0 so later
   * ticks stay at the limit. Example: speedX 700, accelX 100 and limitX 768 give 800, which
   * exceeds 768, so speedX becomes 768. A zero limit never clamps, so acceleration goes on.
   */
  void stepMotion() {
    if ((phase == 8 || phase == 9) && accelX != 0) {
      speedX +=accelX;
      if (limitX > 0 && speedX > limitX || limitX < 0 && speedX < limitX) {
        speedX = limitX;
        accelX = 0;
      }
    }
    if ((phase == 8 || phase == 10) && accelY != 0) {
      speedY += accelY;
      if (limitY > 0 && speedY > limitY || limitY < 0 && speedY < limitY) {
        speedY = limitY;
        accelY = 0;
      }
    }
  }

  /**
   * Parses sprite blob spriteIndex into spriteTable under the id from its first byte, recording
   * imageIndex as the image to draw from. A missing blob is ignored. An id already loaded only
   * gets its loaded bit set again, so the image index from the first load stays.
   */
  static void loadSprite(int spriteIndex, int imageIndex) {
    byte[] raw = GameScreen.resourceBlobs[spriteIndex];
    if (raw == null) return;
    // The low seven bits are the id; the high bit becomes flag bit 1.
    int id = raw[0] & 0x7f;
    if (spriteTable[id] != null) {
      spriteTable[id].flags |= 2;
      return;
    }
    AnimationData data = new AnimationData();
    spriteTable[id] = data;
    data.imageIndex = (byte) imageIndex;
    data.flags = (byte) ((raw[0] & 0x80) != 0 ? 1 : 0); // type
    data.partCount = raw[1];
    data.poseCount = raw[2];
    data.sequenceCount = raw[3];

    data.flags |= 2; // loaded

    // The header is four bytes: id and type, part count, pose count and sequence count, each count
    // read as unsigned.
    int cursor = 4;
    // part table: 4 bytes: x, y, width, height per part
    data.partTable = new byte[data.partCount & 0xff][];
    for (int partIndex = 0; partIndex < data.partTable.length; partIndex++) {
      data.partTable[partIndex] = new byte[4];
      System.arraycopy(raw, cursor, data.partTable[partIndex], 0, 4);
      cursor += 4;
    }
    // pose table: first byte is the part count, the record holds 6 bytes plus 3 per part
    data.poseTable = new byte[data.poseCount & 0xff][];
    for (int poseIndex = 0; poseIndex < data.poseTable.length; poseIndex++) {
      // A pose with 2 parts takes 6 + 2 * 3 = 12 bytes, its count byte included.
      int parts = raw[cursor] & 0xff;
      data.poseTable[poseIndex] = new byte[6 + parts * 3];
      System.arraycopy(raw, cursor, data.poseTable[poseIndex], 0, data.poseTable[poseIndex].length);
      cursor += data.poseTable[poseIndex].length;
    }
    // sequence table: frame count, then one pose index per frame;
    // each is followed by a frame record whose length is in the low nibble of its first byte
    data.sequenceTable = new byte[data.sequenceCount & 0xff][];
    data.frameTable = new byte[data.sequenceCount & 0xff][];
    for (int frameIndex = 0; frameIndex < data.sequenceTable.length; frameIndex++) {
      // The first byte is the frame count, so a sequence of 3 frames copies 4 bytes; a following
      // frame record whose low nibble is 2 copies 3 bytes.
      int parts = raw[cursor] & 0xff;
      int offset;
      data.sequenceTable[frameIndex] = new byte[1 + parts];
      System.arraycopy(raw, cursor, data.sequenceTable[frameIndex], 0, data.sequenceTable[frameIndex].length);
      cursor += data.sequenceTable[frameIndex].length;
      data.frameTable[frameIndex] = new byte[1 + (offset = (raw[cursor] & 0xf))];
      System.arraycopy(raw, cursor, data.frameTable[frameIndex], 0, data.frameTable[frameIndex].length);
      cursor += 1 + offset;
    }
  }

  /**
   * True only on the last tick of the last frame of the sequence being played, and only when no
   * different sequence has been requested. The update routines use it to chain one sequence into
   * the next once it finishes. Byte 0 of a sequence record is its frame count.
   */
  boolean atFrameEnd() {
    if (animation.sequenceIndex != animation.lastSequence) return false;
    return animation.tickCounter + 1 >= animation.frameDuration
            && animation.frameCursor + 1 >= spriteTable[animation.dataIndex].sequenceTable[animation.sequenceIndex][0];
  }

  /**
   * Draws one part rectangle of the sprite at x, y. Part bytes 0 and 1 are the source corner in
   * the sprite's image and bytes 2 and 3 its size, all unsigned.
   */
  static void drawFrame(AnimationData sprite, int partIndex, int x, int y, int transform, Graphics graphics) {
    byte[] part = sprite.partTable[partIndex];
    GameMidlet.engine.drawImagePart(x, y, part[2] & 0xff, part[3] & 0xff, sprite.imageIndex, part[0] & 0xff, part[1] & 0xff, transform);
  }

  /**
   * Advances one tick. The position first moves by the velocity chosen on the previous tick. The
   * animation then advances and may report a new motion command (state bit 1) or new pose bounds
   * (state bit 2) through AnimationPlayer's static fields, which is why stateFlags is cleared
   * first. Only afterwards is the next velocity taken from speed, so a speed change shows in the
   * position one tick later.
   */
  void moveStep() {
    xFixed += velX;
    yFixed += velY;
    AnimationPlayer.stateFlags = 0;
    animation.advance(true);
    if ((AnimationPlayer.stateFlags & 1) != 0) {
      applyCommand(AnimationPlayer.motionCommand, AnimationPlayer.deltaValues);
      flags |= 0x10;
    }
    if ((AnimationPlayer.stateFlags & 2) != 0) {
      // Mirroring swaps and negates the opposite edges: pose bounds -4 to 10 become -10 to 4 when
      // flag 1 is set.
      if ((flags & 1) != 0) {
        bounds[0] = (byte) - AnimationPlayer.poseBounds[2];
        bounds[2] = (byte) - AnimationPlayer.poseBounds[0];
      } else {
        bounds[0] = AnimationPlayer.poseBounds[0];
        bounds[2] = AnimationPlayer.poseBounds[2];
      }
      if ((flags & 4) != 0) {
        bounds[1] = (byte) - AnimationPlayer.poseBounds[3];
        bounds[3] = (byte) - AnimationPlayer.poseBounds[1];
      } else {
        bounds[1] = AnimationPlayer.poseBounds[1];
        bounds[3] = AnimationPlayer.poseBounds[3];
      }
    }
    // Speeds are stored for the unmirrored direction; a mirrored actor with an active motion
    // command moves the opposite way.
    if ((flags & 0x10) != 0 && (flags & 1) != 0) velX = (short) -speedX; else velX = speedX;
    if ((flags & 0x10) != 0 && (flags & 4) != 0) velY = (short) -speedY; else velY = speedY;
    if ((flags & 0x10) != 0) stepMotion();
  }

  /**
   * Skipped on ticks where the hero's blink counter params[1] or the thrower's cooldown params[4]
   * is odd, which makes them flash. flags & 5 passes both mirror bits as the draw transform.
   */
  void render() {
    if (this.kind == 0 && (this.params[1] & 1) == 1 ||
        this.kind == 22 && (this.params[4] & 1) == 1) return;
    animation.render((int) (xFixed >> 8), (int) (yFixed >> 8), flags & 0x05);
  }

  /**
   * Reads the 6-byte header: the low nibble of byte 0 picks the starting sequence, the high nibble
   * becomes the flags, byte 1 is the kind, and bytes 2 to 5 are pixel x and y, shifted into fixed
   * point. Motion state is cleared before startSequence, so a command issued by the first sequence
   * lands on a clean state. Velocity is zeroed at the end, so nothing moves until the first
   * moveStep sets it.
   */
  void loadState(byte[] data) {
    kind = data[1];
    xFixed = GameScreen.readShort(data, 2);
    xFixed <<= 8;
    yFixed = GameScreen.readShort(data, 4);
    yFixed <<= 8;
    short shape = (short) (data[0] & 0xf);
    flags = (short) ((data[0] & 0xf0) >> 4);
    speedY = 0;
    speedX = 0;
    accelY = 0;
    accelX = 0;
    limitY = 0;
    limitX = 0;
    AnimationPlayer.stateFlags = 0;
    animation.startSequence(this.kind, shape);
    if ((AnimationPlayer.stateFlags & 1) != 0) {
      applyCommand(AnimationPlayer.motionCommand, AnimationPlayer.deltaValues);
      flags |= 0x10;
    }
    if ((AnimationPlayer.stateFlags & 2) != 0) {
      if ((flags & 1) != 0) {
        bounds[0] = (byte) - AnimationPlayer.poseBounds[2];
        bounds[2] = (byte) - AnimationPlayer.poseBounds[0];
      } else {
        bounds[0] = AnimationPlayer.poseBounds[0];
        bounds[2] = AnimationPlayer.poseBounds[2];
      }
      if ((flags & 4) != 0) {
        bounds[1] = (byte) - AnimationPlayer.poseBounds[3];
        bounds[3] = (byte) - AnimationPlayer.poseBounds[1];
      } else {
        bounds[1] = AnimationPlayer.poseBounds[1];
        bounds[3] = AnimationPlayer.poseBounds[3];
      }
    }
    velX = 0;
    velY = 0;
  }

  /**
   * Snaps the next vertical step onto ground under the position point and reports whether any was
   * found; it does nothing while rising. If the cell the step reaches is empty, a second probe
   * reaches further down by the horizontal speed, so moving down a slope keeps contact. Tiles 1
   * and 31 set velY to land on top of that cell and repeat one cell up, so the actor ends on top
   * of a column of them. Tiles 2 and 4 to 9 add the engine's slope height at the x within the cell
   * and stop.
   */
  boolean settleVertical() {
    if (velY < 0) return false;
    int cellX = (int) ((xFixed + velX >> 8) >> 3);
    int cellY = (int) ((yFixed + velY >> 8) >> 3);
    byte tile = tileAt(cellX, cellY);
    if (tile == 0) {
      cellY = (int) ((yFixed + velY + Math.abs(velX) >> 8) >> 3);
      tile = tileAt(cellX, cellY);
      if (tile == 0) return false;
    }
    boolean landed = false;
    while (true) {
      if (tile == 1 || tile == 31) {
        landed = true;
        // Example: y 100 px and velY 4 px reach cell 13, so velY becomes 13 * 8 * 256 - 25600 =
        // 1024, landing at 104 px. If cell 12 is also solid, the next pass gives -1024 and lifts
        // the actor to 96 px.
        velY = (short) ((cellY << 8 << 3) - yFixed);
        cellY--;
        tile = tileAt(cellX, cellY);
        continue;
      }
      if (tile == 2) {
        velY = (short) ((cellY << 8 << 3) + GameMidlet.engine.slopeHeight(tile, (int) ((xFixed + velX >> 8) & 7)) - yFixed);
        return true;
      }
      if (tile >= 4 && tile <= 9) {
        velY = (short) ((cellY << 8 << 3) + GameMidlet.engine.slopeHeight(tile, (int) ((xFixed + velX >> 8) & 7)) - yFixed);
        return true;
      }
      break;
    }
    return landed;
  }

  /**
   * Checks the column of cells the leading edge enters after the next horizontal step, from just
   * below the top to just above the bottom, for tiles 1 or 31. A hit is ignored when a slope tile
   * (2 or 4 to 9) lies between it and the trailing edge, so slopes do not block. On a wall it
   * replaces velX with a step based on the edge's offset inside the wall cell and returns true;
   * updateHero then zeroes velX.
   */
  boolean hitsWall() {
    byte offsetX;
    // Moving right tests the right edge; moving left or standing still tests the left edge.
    if (velX <= 0) offsetX = bounds[0]; else offsetX = bounds[2];
    int cellX = (int) ((xFixed + velX >> 8) + offsetX) >> 3;
    // Shrinking the range by one pixel at top and bottom keeps floor and ceiling contact from
    // reading as a wall.
    int maxY = (int) ((yFixed + velY >> 8) + bounds[3] - 1) >> 3;
    int cellY = (int) ((yFixed + velY >> 8) + bounds[1] + 1) >> 3;
    while (true) {
      if (cellY > maxY) return false;
      byte tile = tileAt(cellX, cellY);
      if (tile == 1 || tile == 31) {
        byte neighbor;
        if (velX < 0) neighbor = tileAt(cellX + 1, cellY); else neighbor = tileAt(cellX - 1, cellY);
        if (velX < 0) {
          int endX = (int) ((xFixed + velX >> 8) + bounds[2]) >> 3;
          int nextX = cellX;
          while (true) {
            if (nextX >= endX) break;
            byte support = tileAt(nextX + 1, cellY);
            if (support == 2 || support >= 4 && support <= 9) return false;
            nextX++;
          }
        } else {
          for (int nextX = cellX; nextX > (int) ((xFixed + velX >> 8) + bounds[0]) >> 3; nextX--) {
            byte support = tileAt(nextX - 1, cellY);
            if (support == 2 || support >= 4 && support <= 9) return false;
          }
        }
        velX = (short) ((8 - (char) ((xFixed >> 8) + offsetX - (cellX << 3)) << 8));
        return true;
      }
      cellY++;
    }
  }

  /**
   * Kind 17. In sequence 0, touching the hero costs a life and starts sequence 1, and a fist grab
   * starts it too with a sound; sequence 1 marks the actor finished when it ends. Because of the
   * early return, only the first fist that grabs records the target.
   */
  void updateFragile() {
    switch (this.animation.lastSequence) {
      case 0:
        if (this.overlapsActor(GameScreen.hero)) {
          GameScreen.hero.loseLife();
          this.animation.sequenceIndex = 1;
        }
        int idx = 0;
        while (idx <= 1) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            this.animation.sequenceIndex = 1;
            GameMidlet.engine.playTrack(27, true);
            return;
          }
          idx++;
        }
        return;
      case 1:
        if (this.atFrameEnd()) this.flags |= 8;
        break;
    }
  }

  /**
   * Kinds 15 and 16. A fist grab moves sequence 0 to 1, and sequence 1 returns to 0 after it ends
   * only once both fists are idle (flag 8), so it stays stunned while a fist is out. Touching the
   * hero costs a life in both sequences.
   */
  void updateStunnable() {
    switch (this.animation.lastSequence) {
      case 0:
        int idx = 0;
        while (idx <= 1) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            this.animation.sequenceIndex = 1;
            break;
          }
          ++idx;
        }
        if (this.overlapsActor(GameScreen.hero)) GameScreen.hero.loseLife();
        break;
      case 1:
        if (this.atFrameEnd()) {
          if ((GameScreen.fists[0].flags & 8) != 0 && (GameScreen.fists[1].flags & 8) != 0) {
            this.animation.sequenceIndex = 0;
          }
        }
        if (this.overlapsActor(GameScreen.hero)) GameScreen.hero.loseLife();
        break;
    }
  }

  /**
   * Kind 19 works in two parallel sets of sequences, 0, 2, 3, 4 and 1, 5, 6, 7. At rest, params[1]
   * counts ticks, and once it passes params[0] (30 from the constructor) the actor strikes when
   * the hero is within 64 px across and 80 px up or down (16384 and 20480 in fixed point). A fist
   * grab during the strike or the sequence after it sends the actor to recoil and restarts the
   * count, and recoil returns it to rest.
   */
  void updateAmbusher() {
    int idx;
    int n = this.animation.lastSequence;
    switch (n) {
      case 0:
      case 1:
        // The counter keeps rising past the threshold, so the distance test repeats every tick
        // after the first 30.
        if (++this.params[1] <= this.params[0]) break;
        if (Math.abs(GameScreen.hero.xFixed - this.xFixed) >= 16384 || Math.abs(GameScreen.hero.yFixed - this.yFixed) >= 20480) break;
        if (n == 1) this.animation.sequenceIndex = 5; else this.animation.sequenceIndex = 2;
        break;
      case 2:
      case 5:
        if (this.overlapsActor(GameScreen.hero)) {
          GameScreen.hero.loseLife();
        }
        idx = 0;
        while (idx < 2) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            if (n == 5) {
              this.animation.sequenceIndex = 7;
            } else {
              this.animation.sequenceIndex = 4;
            }
            GameMidlet.engine.playTrack(27, true);
            this.params[1] = 0;
            break;
          }
          ++idx;
        }
        if (!this.atFrameEnd()) break;
        if (n == 5) {
          this.animation.sequenceIndex = 6;
        } else {
          this.animation.sequenceIndex = 3;
        }
        break;
      case 3:
      case 6:
        if (this.overlapsActor(GameScreen.hero)) {
          GameScreen.hero.loseLife();
        }
        idx = 0;
        while (idx < 2) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            this.params[1] = 0;
            if (n == 6) {
              this.animation.sequenceIndex = 7;
            } else {
              this.animation.sequenceIndex = 4;
            }
            GameMidlet.engine.playTrack(27, true);
            break;
          }
          ++idx;
        }
        break;
      case 4:
      case 7:
        if (!this.atFrameEnd()) break;
        if (n == 7) {
          this.animation.sequenceIndex = 1;
        } else {
          this.animation.sequenceIndex = 0;
        }
        break;
    }
  }

  /**
   * Kind 18. At rest it waits for the hero to come within 64 px across and 80 px up or down, then
   * heads toward where the hero was, covering 1/32 of the gap per tick: a hero 48 px away gives
   * 12288 / 32 = 384, or 1.5 px per tick. Its speed is set once, so it keeps that line. It is
   * finished when it leaves the screen or after hit sequence 2 ends, and touching the hero costs a
   * life.
   */
  void updateApproach() {
    switch (this.animation.lastSequence) {
      case 0:
        if (this.overlapsActor(GameScreen.hero)) GameScreen.hero.loseLife();
        int idx = 0;
        while (idx < 2) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            this.animation.sequenceIndex = 2;
            GameMidlet.engine.playTrack(27, true);
            break;
          }
          ++idx;
        }
        if (Math.abs(GameScreen.hero.xFixed - this.xFixed) >= 16384L || Math.abs(GameScreen.hero.yFixed - this.yFixed) >= 20480L) break;
        this.animation.sequenceIndex = 1;
        this.speedX = (short) ((GameScreen.hero.xFixed - this.xFixed) / 32L);
        this.speedY = (short) ((GameScreen.hero.yFixed - this.yFixed) / 32L);
        break;
      case 1:
        if (this.overlapsActor(GameScreen.hero)) {
          GameScreen.hero.loseLife();
        }
        idx = 0;
        while (idx < 2) {
          if (GameScreen.fists[idx].tryGrab(this)) {
            this.animation.sequenceIndex = 2;
            GameMidlet.engine.playTrack(27, true);
            break;
          }
          ++idx;
        }
        if (GameMidlet.engine.isOnScreen(this)) break;
        this.flags |= 8;
        break;
      case 2:
        if (!this.atFrameEnd()) break;
        this.flags |= 8;
        break;
    }
  }

  /**
   * Kind 9 reacts to either active fist. It frees both fists, puts the hero into sequence 27 at
   * this actor's position, and stores that position in pixels in hero params 13 and 14, which
   * applyInput uses to place the hero when sequence 27 is left. The other kinds react to the hero,
   * mark themselves finished and apply their effect once.
   */
  void applyPickup() {
    Actor other;
    if (this.kind == 9) {
      int idx = 0;
      while (idx < 2) {
        other = GameScreen.fists[idx];
        if ((other.flags & 8) == 0 && this.overlapsActor(other)) {
          GameScreen.fists[0].flags |= 8;
          GameScreen.fists[1].flags |= 8;
          fistIndex = 0;
          GameScreen.fists[0].animation.lastSequence = 0;
          GameScreen.fists[1].animation.lastSequence = 0;
          GameScreen.hero.target = null;
          GameScreen.hero.animation.sequenceIndex = 27;
          GameMidlet.engine.stopSounds();
          // moveStep runs before the position is overwritten, so the new sequence takes effect
          // this tick while its movement is discarded.
          GameScreen.hero.moveStep();
          GameScreen.hero.xFixed = this.xFixed;
          GameScreen.hero.yFixed = this.yFixed;
          GameScreen.hero.params[13] = (int)this.xFixed >> 8;
          GameScreen.hero.params[14] = (int)this.yFixed >> 8;
        }
        ++idx;
      }
      return;
    }
    if (!this.overlapsActor(GameScreen.hero)) return;
    this.flags |= 8;
    switch (this.kind) {
    case 2:
      GameScreen.collected++;
      GameMidlet.engine.showCounter(2);
      GameMidlet.engine.playTrack(29, true);
      break;
    case 3:
      // Lives stop at 99 and health at 5; a pickup at the cap is still consumed.
      GameScreen.lives += GameScreen.lives < 99 ? 1 : 0;
      GameMidlet.engine.showCounter(0);
      GameMidlet.engine.playTrack(31, true);
      break;
    case 4:
      // A nonzero hero params[7] changes how sequence 9 handles vertical keys and throws in
      // applyInput.
      GameScreen.hero.params[7] = -1;
      GameScreen.hero.animation.sequenceIndex = 9;
      GameMidlet.engine.playTrack(29, true);
      break;
    case 5:
      GameScreen.health += GameScreen.health < 5 ? 1 : 0;
      GameMidlet.engine.showCounter(0);
      GameMidlet.engine.playTrack(30, true);
      break;
    case 24:
      // Remembered so that resetToSpawn puts the hero here instead of at its spawn point.
      GameScreen.checkpoint = this;
      GameMidlet.engine.playTrack(29, true);
    }
  }

  /**
   * Kind 12 takes params[0] hits (2 from the constructor). A grab in sequence 0 or 5 plays hit
   * sequence 2 or 7. When that ends, the guard either returns to idle or, on the last hit, counts
   * into guardsBeaten and plays defeat sequence 4 or 9, after which it is finished once that
   * sequence ends or it leaves the screen.
   */
  void updateGuard() {
    switch (this.animation.lastSequence) {
  case 0:
    int idx = 0;
    while (idx <= 1) {
      if (GameScreen.fists[idx].tryGrab(this)) {
        GameMidlet.engine.playTrack(25, true);
        this.animation.sequenceIndex = 2;
        return;
      }
      ++idx;
    }
    return;
  case 2:
    if (this.atFrameEnd()) {
      if (--this.params[0] != 0) {
        this.animation.sequenceIndex = 0;
      } else {
        GameMidlet.engine.playTrack(24, true);
        ++GameScreen.guardsBeaten;
        this.animation.sequenceIndex = 4;
        GameMidlet.engine.showCounter(1);
      }
    }
    return;
  case 4:
    if (this.atFrameEnd() || !GameMidlet.engine.isOnScreen(this)) {
      this.flags |= 8;
    }
    return;
  case 5:
    idx = 0;
    while (idx < 2) {
      if (GameScreen.fists[idx].tryGrab(this)) {
        GameMidlet.engine.playTrack(25, true);
        this.animation.sequenceIndex = 7;
        return;
      }
      ++idx;
    }
    return;
  case 7:
    if (this.atFrameEnd()) {
      if (--this.params[0] != 0) {
        this.animation.sequenceIndex = 5;
      } else {
        GameMidlet.engine.playTrack(24, true);
        ++GameScreen.guardsBeaten;
        this.animation.sequenceIndex = 9;
        GameMidlet.engine.showCounter(1);
      }
    }
    return;
  case 9:
    if (this.atFrameEnd() || !GameMidlet.engine.isOnScreen(this)) {
      this.flags |= 8;
    }
    return;
  default:
    return;
      }
  }

  /**
   * Kinds 10 and 11 follow a route drawn into the tile map. The hero is offered to captureBy every
   * tick unless it is in sequence 27. In sequence 0 the actor waits until it catches the hero,
   * then starts the sequence stored in params[0]. In most other sequences the tile under its
   * position picks the next sequence, with tiles 20 to 28 each naming one. Sequence 10 pauses for
   * params[1] ticks, then falls through to the tile check.
   */
  void updateRoute() {
    int n = this.animation.lastSequence;
    boolean caught = false;
    if (GameScreen.hero.animation.lastSequence != 27) {
      caught = GameScreen.hero.captureBy(this);
    }
    switch (n) {
      case 0:
        if (caught) {
          this.animation.sequenceIndex = this.params[0];
        }
        break;
      case 5:
        if (!GameMidlet.engine.isOnScreen(this)) {
          this.resetToSpawn();
        }
        break;
      case 10:
        // Reaching tile 20 while in sequence 4, or tile 21 while in sequence 6, starts a 20-tick
        // pause in sequence 10 instead of switching.
        if (--this.params[1] > 0) {
          break;
        }
      default:
        int cellX = (int) (this.xFixed >> 8 >> 3);
        int cellY =  (int) (this.yFixed >> 8 >> 3);
        // The window is refreshed before tileAt, because the 1-by-1 cache would otherwise return
        // the tile of the previous cell.
        this.refreshTileWindow(cellX, cellY);
        byte tile = this.tileAt(cellX, cellY);
        switch (tile) {
          case 20:
            if (n == 4) {
              this.params[1] = 20;
              this.animation.sequenceIndex = 10;
              break;
            }
            this.animation.sequenceIndex = 6;
            break;
          case 21:
            if (n == 6) {
              this.params[1] = 20;
              this.animation.sequenceIndex = 10;
              break;
            }
            this.animation.sequenceIndex = 4;
            break;
          case 22:
            this.animation.sequenceIndex = 8;
            break;
          case 23:
            this.animation.sequenceIndex = 2;
            break;
          case 24:
            this.animation.sequenceIndex = 9;
            break;
          case 25:
            this.animation.sequenceIndex = 7;
            break;
          case 26:
            this.animation.sequenceIndex = 3;
            break;
          case 27:
            this.animation.sequenceIndex = 1;
            break;
          case 28:
            this.animation.sequenceIndex = 5;
        }
        break;
    }
  }

  /**
   * Steers a returning fist. If it has grabbed something, it stops and plays sequence 5. Otherwise
   * it is finished and set back to sequence 0 when it is within 12 px of the hero horizontally
   * (3072), more than 256 px away (65536), or on the wrong side of the hero for its mirror bit.
   * Else velY gains dy * 1024 / dx: a fist 32 px away and 8 px above gets 2048 * 1024 / 8192 =
   * 256, one more pixel per tick.
   */
  void returnToHero() {
    Actor hero = GameScreen.hero;
    if (this.target != null) {
      this.velX = 0;
      this.animation.sequenceIndex = 5;
    } else {
        int dist = (int)(this.xFixed - hero.xFixed);
      if (dist < 0) {
        dist *= -1;
      }
      if (dist < 3072
              || ((this.flags & 1) == 0 && this.xFixed > hero.xFixed)
              || ((this.flags & 1) != 0 && this.xFixed < hero.xFixed)
              || dist > 65536) {
        this.flags |= 8;
        this.animation.lastSequence = 0;
      } else {
        // dist is at least 3072 here, so the divisor is never zero.
        int delta = (int)(hero.yFixed - this.yFixed) * 1024 / dist;
        this.velY += delta;
      }
    }
  }

  /**
   * Kind 1 sequences: 1 flies out; 2, 3 and 5 play once and lead to 4; and 4 flies back through
   * returnToHero. In sequence 1, a grab stops the fist, as does a tile 1 at its top edge while
   * speedX is negative, and speedX reaching 0 or more sends it back. target is cleared at the end
   * of every call, so a grab recorded by tryGrab counts only until the next update.
   */
  void updateFist() {
    switch (this.animation.lastSequence) {
      case 1:
        if (this.target != null) {
          this.velX = 0;
          this.animation.sequenceIndex = 3;
          break;
        }
        if (this.speedX >= 0) {
          this.animation.sequenceIndex = 4;
          break;
        }
        if (this.tileAt((int) (this.xFixed >> 8 >> 3), (int) ((this.yFixed >> 8) + bounds[1] >> 3)) != 1) break;
        this.animation.sequenceIndex = 3;
        break;
      case 2:
        if (this.atFrameEnd()) {
          this.animation.sequenceIndex = 4;
        }
        break;
      case 3:
        this.returnToHero();
        if (this.atFrameEnd()) {
          this.animation.sequenceIndex = 4;
        }
        break;
      case 4:
        this.returnToHero();
        break;
      case 5:
        if (!this.atFrameEnd()) break;
        this.animation.sequenceIndex = 4;
    }
    this.target = null;
  }

  /**
   * Throws this fist from the hero. mode becomes the mirror bit, and the hero is turned toward the
   * throw with its facing counter set past the flip threshold. The fist starts 2 px to one side of
   * the hero's next position. power is capped at 3840 (15 px per tick) and stored negated in
   * speedX. Clearing flag 8 makes the fist busy for findFreeFist and able to grab.
   */
  void launchAt(int mode, int power) {
    int disp;
    Actor hero = GameScreen.hero;
    // (byte)(mode | flags & -6) clears bits 1 and 4 and sets the mirror bit from mode; -6 keeps
    // every other bit, and the byte cast drops bits above 0x80. Example: flags 0x15 with mode 1
    // give 0x11. The same pattern sets or clears the mirror bit throughout this class.
    flags = (short) (byte) (mode | this.flags & -6);
    if ((hero.flags & 1) == 0) {
      hero.facingLeft = false;
      hero.facingCount = -2;
      disp = -512;
    } else {
      hero.facingLeft = true;
      hero.facingCount = 2;
      disp = 512;
    }
    if (power > 3840) {
      power = 3840;
    }
    this.speedX = (short) (-power);
    this.velY = 0;
    this.velX = 0;
    this.xFixed = hero.xFixed + hero.velX + disp;
    this.yFixed = hero.yFixed - hero.velY;
    this.flags &= -9;
    this.animation.sequenceIndex = 1;
    GameMidlet.engine.playTrack(39, false);
  }

  /**
   * A fist with flag 8 grabs nothing; a hit stores the other actor in target for updateFist.
   */
  boolean tryGrab(Actor other) {
    if ((flags & 8) != 0) return false;
    if (overlapsActor(other)) {
      target = other;
      return true;
    }
    return false;
  }

  /**
   * A fist with flag 8 is idle. Fist 0 is preferred, and -1 means both are out.
   */
  int findFreeFist() {
    if ((GameScreen.fists[0].flags & 8) != 0) return 0;
    if ((GameScreen.fists[1].flags & 8) != 0) return 1;
    return -1;
  }

  /**
   * Kind 6. In sequences 0 and 2 it makes itself the hero's target while they overlap and, when
   * they stop overlapping, releases only its own claim. Sequence 1 waits until params[0] is at
   * most 8 and at most GameScreen.lastLevel, or until at least 140 are collected and 12 guards
   * beaten, then plays sequence 4 into 2. In sequence 3 the claim also needs the hero in one of
   * the listed sequences, and a new claim sets the engine's frameTick to 16.
   */
  void updateDoor() {
    switch (this.animation.lastSequence) {
      case 0:
      case 2:
        if (this.overlapsActor(GameScreen.hero)) {
          GameScreen.hero.target = this;
        } else {
          if (!(GameScreen.hero.target == this)) break;
          GameScreen.hero.target = null;
        }
        break;
      case 1:
        if ((this.params[0] <= 8 && this.params[0] <= GameScreen.lastLevel) || ((GameScreen.collected &
                0xff) >= 140 && GameScreen.guardsBeaten >= 12)) {
          this.animation.sequenceIndex = 4;
        }
        break;
      case 3:
        int heroSeq = GameScreen.hero.animation.lastSequence;
        if (overlapsActor(GameScreen.hero) && (
                heroSeq == 0
                        || heroSeq == 2
                        || heroSeq == 4
                        || heroSeq == 3
                        || heroSeq == 5
                        || heroSeq == 6
                        || heroSeq == 15
                        || heroSeq == 16
                        || heroSeq == 13
                        || heroSeq == 39
                        || heroSeq == 40)) {
          if (GameScreen.hero.target != this) {
            GameScreen.hero.target = this;
            GameMidlet.engine.frameTick = 16;
          }
        } else {
          if (GameScreen.hero.target == this) {
            GameScreen.hero.target = null;
          }
        }
        break;
      case 4:
        if (this.atFrameEnd()) {
          this.animation.sequenceIndex = 2;
        }
        break;
    }
  }

  /**
   * Kind 7. The hero touching it in one of the listed sequences tries tryConsume, which succeeds
   * only when this is the last goal left; success sets the engine's menuActive.
   */
  void updateExit() {
    switch (this.animation.lastSequence) {
      case 0:
        if (!this.overlapsActor(GameScreen.hero)) {
          return;
        }
        if (!(GameScreen.hero.animation.lastSequence == 0
                || GameScreen.hero.animation.lastSequence == 2
                || GameScreen.hero.animation.lastSequence == 5
                || GameScreen.hero.animation.lastSequence == 4
                || GameScreen.hero.animation.lastSequence == 12
                || GameScreen.hero.animation.lastSequence == 7)) {
          return;
        }
        if (!this.tryConsume()) {
          return;
        }
        GameMidlet.engine.menuActive = true;
        break;
    }
  }

  /**
   * Kind 25: finished once it is off screen or after touching the hero, which costs a life.
   */
  void updateProjectile() {
    if (!GameMidlet.engine.isOnScreen(this)) {
      this.flags |= 8;
    }
    if (this.overlapsActor(GameScreen.hero)) {
      GameScreen.hero.loseLife();
      this.flags |= 8;
    }
  }

  /**
   * Kind 22. It first settles on the ground or falls, with speedY growing by 1 px per tick up to 7
   * px (0x700). Sequence 0 runs the fire pattern packed by the constructor: at each 15-tick slot
   * boundary, bit 16 starts sequence 1 and bit 0 starts sequence 3, each firing the projectile
   * from pool slot params[0] when it ends, and then the pattern shifts one bit. Sequence 5 is the
   * hit recoil and 6 the defeat. Outside the defeat, fists can grab it while the cooldown
   * params[4] is 0, and each grab costs a hit point from params[1].
   */
  void updateThrower() {
    Actor other;
    if (this.settleVertical()) {
      this.phase = 0;
    } else {
      this.limitY = 0x700;
      this.accelY = 256;
      this.phase = 10;
    }
    switch (this.animation.lastSequence) {
      case 0 : 
        if ((GameScreen.hero.flags & 8) != 0) break;
        // A firing slot subtracts 15 at once, so the count stays on a multiple of 15 and the next
        // slot is read as soon as the actor is back in sequence 0. A silent slot steps down one
        // tick at a time: 240 becomes 239 and reaches 225 after 15 ticks.
        if (this.params[3] % 15 == 0) {
          if ((this.params[2] & 0x10000) != 0) {
            this.animation.sequenceIndex = 1;
            this.params[3] -= 15;
          } else if ((this.params[2] & 1) != 0) {
            this.animation.sequenceIndex = 3;
            this.params[3] -= 15;
          } else {
            this.params[3]--;
          }
          this.params[2] >>= 1;
        } else {
          this.params[3]--;
        }
        if (this.params[3] != 0) break;
        this.params[2] = this.initialParams[2];
        this.params[3] = this.initialParams[3];
        break;
      case 1 : 
        if (!this.atFrameEnd()) break;
        other = GameMidlet.engine.sprites[this.params[0]];
        // Turns the projectile's speed away from the thrower: negative when the thrower is
        // unmirrored, positive when it is mirrored.
        if ((this.flags & 1) == 0 && other.speedX > 0 || (this.flags & 1) != 0 && other.speedX < 0) {
          other.speedX = (short)(- other.speedX);
        }
        // Places the projectile 20 px to the side (1280 * 4 = 5120) and 16 px up (4096), plus this
        // tick's velocity; clearing flag 8 activates it. Sequence 3 below uses 14 px and 7 px
        // instead.
        other.xFixed = this.xFixed - (1280 * ((this.flags & 1) == 0 ? 4 : -4)) + this.velX;
        other.yFixed = this.yFixed - 4096L + this.velY;
        other.flags &= -9;
        // Clearing the cooldown lets fists hit the thrower again right after a throw.
        this.params[4] = 0;
        this.animation.sequenceIndex = 2;
        break;
      case 2 : 
        if (!this.atFrameEnd()) break;
        this.animation.sequenceIndex = 0;
        break;
      case 3 : 
        if (!this.atFrameEnd()) break;
        other = GameMidlet.engine.sprites[this.params[0]];
        if ((this.flags & 1) == 0 && other.speedX > 0 || (this.flags & 1) != 0 && other.speedX < 0) {
          other.speedX = (short)(- other.speedX);
        }
        other.xFixed = this.xFixed - (896 * ((this.flags & 1) == 0 ? 4 : -4)) + this.velX;
        other.yFixed = this.yFixed - 1792L + this.velY;
        other.flags &= -9;
        this.params[4] = 0;
        this.animation.sequenceIndex = 4;
        break;
      case 4 : 
        if (!this.atFrameEnd()) break;
        this.animation.sequenceIndex = 0;
        break;
      case 5 : 
        if (!this.atFrameEnd()) break;
        // Rounds the countdown down to a slot boundary, then skips slots with neither bit set, up
        // to 16, reloading the pattern if the countdown runs out, so the next sequence-0 tick
        // reads a firing slot.
        while (this.params[3] % 15 != 0) {
          this.params[3]--;
        }
        // skip silent slots of the fire pattern
        for (int idx = 0; idx < 16 && (this.params[2] & 0x10000) == 0 && (this.params[2] & 1) == 0; idx++) {
          this.params[2] >>= 1;
          this.params[3] -= 15;
          if (this.params[3] == 0) {
            this.params[2] = this.initialParams[2];
            this.params[3] = this.initialParams[3];
          }
        }
        this.animation.sequenceIndex = 0;
        break;
      case 6 : 
        if (this.atFrameEnd()) {
          // With flag 0x20 set, the end of the defeat sets flag 0x40 instead of calling
          // tryConsume.
          if ((this.flags & 0x20) != 0) {
            this.flags |= 0x40;
          } else {
            this.tryConsume();
          }
        }
        return;
    }
    boolean caught = false;
    // Grabs are tested only while the cooldown is 0; otherwise the cooldown drops by one per tick.
    if (this.params[4] == 0) {
      int idx = 0;
      while (idx < 2) {
        caught = GameScreen.fists[idx].tryGrab(this);
        if (caught) break;
        ++idx;
      }
    } else {
      this.params[4]--;
    }
    if (caught) {
      this.params[1]--;
      if (this.params[1] > 0) {
        this.animation.sequenceIndex = 5;
        // After a hit, grabs are ignored for the next 50 ticks.
        this.params[4] = 50;
        GameMidlet.engine.playTrack(27, true);
      } else {
        this.animation.sequenceIndex = 6;
        // A defeat on level 4 or 8 also sets menuActive.
        if (GameScreen.currentLevel == 8 || GameScreen.currentLevel == 4) {
          GameMidlet.engine.menuActive = true;
        }
        GameMidlet.engine.playTrack(26, true);
      }
    } else if (this.overlapsActor(GameScreen.hero)) {
      GameScreen.hero.loseLife();
      // When the hero's mirror bit differs from the thrower's, the hero's horizontal motion is
      // stopped.
      if ((this.flags & 1) == 0 && (GameScreen.hero.flags & 1) != 0 || (this.flags & 1) != 0 && (GameScreen.hero.flags & 1) == 0) {
        GameScreen.hero.speedX = 0;
        GameScreen.hero.velX = 0;
      }
    }
  }

  /**
   * Looks for tiles 1 or 31 in the cells directly above the actor's cell. The number of cells is
   * the height read from byte 3 of the first pose of sprite 0's sequence 0, rounded up to whole
   * cells. Example: a value of -20 gives |-20 / 8| = 2, plus one for the remainder, so three cells
   * are checked.
   */
  boolean ceilingAbove() {
    int cellX = (int) (this.xFixed >> 8 >> 3);
    int cellY = (int) (this.yFixed >> 8 >> 3);
    int dist = spriteTable[0].poseTable[spriteTable[0].sequenceTable[0][1]][3];
    int distTiles = Math.abs(dist / 8);
    if (dist % 8 != 0) {
      ++distTiles;
    }
    for (int i = 1; i <= distTiles; ++i) {
      byte tile = this.tileAt(cellX, cellY - i);
      if (tile != 1 && tile != 31) continue;
      return true;
    }
    return false;
  }

  /**
   * Starts the hero's knock-back sequence 7. A target of kind 10 or 11 is released and velY drops
   * by 512. A positive push sets the mirror bit and changes speedX by -(push - pull); a negative
   * one clears it and changes speedX by push + pull; on a tile-16 wall found by snapToWall the
   * speed is replaced rather than adjusted. The result is clamped to 7 px per tick (1792), and
   * params[16] records the starting height.
   */
  void knockBack(int push, int pull) {
    if (this.target != null && (this.target.kind == 11 || this.target.kind == 10)) {
      this.target = null;
      this.velY -= 512;
    }
    if (push > 0) {
      if (this.snapToWall()) {
        this.speedX = (short)(-(push - pull));
      } else {
        this.speedX = (short)(this.speedX - (push - pull));
      }
      this.flags = (short)(byte)(1 | this.flags & -6);
    } else if (push < 0) {
      if (this.snapToWall()) {
        this.speedX = (short)(push + pull);
      } else {
        this.speedX = (short)(this.speedX + (push + pull));
      }
      this.flags = (short)(byte)(0 | this.flags & -6);
    } else {
      // With no push, pull alone sets the speed, negated when either mirror bit is set.
      this.speedX = (short)((this.flags & 5) != 0 ? -pull : pull);
    }
    this.animation.sequenceIndex = 7;
    if (this.speedX > 1792) {
      this.speedX = 1792;
    } else if (this.speedX < -1792) {
      this.speedX = -1792;
    }
    this.params[16] = (int)(this.yFixed >> 8);
    this.params[15] = 0;
    this.accelX = 0;
  }

  /**
   * Starts sequence 9 with speed away from the push, but only when bit 2 of params[0] is set. It
   * then clears that bit, so it works once until updateHero sets it again in certain sequences. A
   * speed of 0 keeps the current speedX and mirror bit.
   */
  void pushAway(int speed) {
    if ((this.params[0] & 2) != 2) {
      return;
    }
    this.animation.sequenceIndex = 9;
    this.accelX = 0;
    if (speed > 0) {
      this.speedX = (short)(-speed);
      this.flags = (short)(byte)(1 | this.flags & -6);
    } else if (speed < 0) {
      this.speedX = (short)speed;
      this.flags = (short)(byte)(0 | this.flags & -6);
    }
    this.params[6] = 0;
    this.params[0] &= -3;
  }

  /**
   * Turns the key masks stored by updateHero into sequence changes, with one case per current
   * sequence. params[3] holds keys held down, params[4] keys pressed this tick and params[5] keys
   * released this tick. Facing changes go through the mirror bit and facingCount, and throws go
   * through findFreeFist, chargeFrames and launchAt.
   */
  void applyInput() {
    switch (this.animation.lastSequence) {
      case 0:
      case 12:
      case 39:
      case 40:
        // The ground sequences react only while a fist is idle; with both fists out, the hero
        // ignores input here.
        if (this.findFreeFist() != -1) {
            if (this.params[3] == 0 && this.params[4] == 0) {
               verticalTrend = 0;
               verticalCount = 0;
            }
          int mask = 14;
          // Mask 14 covers bits 2, 4 and 8. One of them held and one newly pressed starts a
          // knock-back: straight for bit 4, a negative push for bit 2 and a positive one for bit
          // 8.
          if ((this.params[3] & mask) != 0 && (this.params[4] & mask) != 0) {
            if ((this.params[4] & 4) != 0) {
              this.knockBack(0, 0);
            } else if ((this.params[4] & 2) != 0) {
              this.knockBack(-768, 0);
            } else {
              if ((this.params[4] & 8) != 0) {
                this.knockBack(768, 0);
              }
            }
          }
          if ((this.params[3] & 256) != 0 && (this.params[4] & 256) != 0) {
            this.animation.sequenceIndex = 3;
          }
          if ((this.params[3] & 16) != 0) {
            // Holding bit 16 while unmirrored and already turned (facingCount below -1) starts
            // sequence 2. Otherwise it clears the mirror bit and moves facingCount one step, or
            // straight to -2 when riding a kind 10 or 11 target that moves only vertically.
            if ((this.flags & 1) == 0 && this.facingCount < -1) {
              this.animation.sequenceIndex = 2;
            } else {
              this.flags = (short)(byte)(0 | this.flags & -6);
              if (this.target != null && (this.target.kind == 11 || this.target.kind == 10) && this.target.velY != 0 && this.target.velX == 0) {
                this.facingLeft = false;
                this.facingCount = -2;
              } else {
                this.facingCount--;
              }
            }
          }
          if ((this.params[3] & 64) != 0) {
            if ((this.flags & 1) != 0 && this.facingCount > 1) {
              this.animation.sequenceIndex = 2;
            } else {
              this.flags = (short)(byte)(1 | this.flags & -6);
              if (this.target != null && (this.target.kind == 11 || this.target.kind == 10) && this.target.velY != 0 && this.target.velX == 0) {
                this.facingLeft = true;
                this.facingCount = 2;
              } else {
                this.facingCount++;
              }
            }
          }
          if ((this.params[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.animation.sequenceIndex = 3;
          }
          if ((this.params[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.animation.sequenceIndex = 3;
          }
          if ((this.params[4] & 32) != 0) {
            // Newly pressed bit 32 next to a kind-6 target in sequence 0 or 2 whose params[0] is
            // at most 1 starts sequence 37. Without such a target, it starts charging a throw in
            // sequence 15 with an idle fist.
            if (this.target != null && this.target.kind == 6 && (this.target.animation.lastSequence == 2 || this.target.animation.lastSequence == 0)) {
              if (this.target.params[0] <= 1) {
                if (this.target.animation.lastSequence == 2 || this.target.animation.lastSequence == 0) {
                  GameMidlet.engine.playTrack(30, true);
                }
                this.animation.sequenceIndex = 37;
              }
            } else {
              fistIndex = this.findFreeFist();
              if (fistIndex != -1) {
                this.animation.sequenceIndex = 15;
                chargeFrames[fistIndex] = 0;
              }
            }
          }
          // params[10] counts ticks with no new key press; updateHero starts an idle sequence
          // after 75.
          if (this.params[4] == 0) {
            this.params[10]++;
            break;
          }
          this.params[10] = 0;
        }
        break;
      case 2: 
        if ((this.params[3] & 16) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
        } else if ((this.params[3] & 64) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
        }
        if ((this.params[4] & 4) != 0) {
          this.knockBack(0, 0);
        } else if ((this.params[4] & 256) != 0) {
          this.animation.sequenceIndex = 3;
        } else if ((this.params[4] & 8) != 0) {
          // Passing -speedX as pull cancels the current speed, so both of these calls leave speedX
          // at -768 and the mirror bit decides the direction.
          this.knockBack(768, -this.speedX);
        } else if ((this.params[4] & 2) != 0) {
          this.knockBack(-768, -this.speedX);
        } else if ((this.params[4] & 128) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          this.animation.sequenceIndex = 3;
        } else if ((this.params[4] & 512) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          this.animation.sequenceIndex = 3;
        } else if ((this.params[3] & 64) == 0 && (this.params[3] & 16) == 0) {
          this.animation.sequenceIndex = 0;
        }
        if ((this.params[4] & 32) == 0 || (fistIndex = this.findFreeFist()) == -1) break;
        this.animation.sequenceIndex = 15;
        chargeFrames[fistIndex] = 0;
        break;
      case 4: 
        if ((this.params[3] & 16) != 0 || (this.params[3] & 128) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          this.animation.sequenceIndex = 5;
        } else {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.animation.sequenceIndex = 5;
          }
        }
        // With none of bits 128, 256 and 512 held, sequence 4 moves on to 6 unless ceilingAbove
        // finds a tile over the hero.
        if ((this.params[3] & 256) == 0 && (this.params[3] & 128) == 0 && (this.params[3] & 512) == 0) {
          if (this.ceilingAbove()) break;
          this.animation.sequenceIndex = 6;
          break;
        }
        break;
      case 5: 
        if ((this.params[3] & 128) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
        } else if ((this.params[3] & 512) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
        } else if ((this.params[3] & 256) != 0) {
          this.animation.sequenceIndex = 4;
        }
        if ((this.params[3] & 256) == 0 && (this.params[3] & 128) == 0 && (this.params[3] & 512) == 0) {
          if (this.ceilingAbove()) {
            this.animation.sequenceIndex = 4;
            break;
          }
          this.animation.sequenceIndex = 6;
          break;
        }
        break;
      case 6: 
        if ((this.params[4] & 32) == 0 || this.ceilingAbove() || (fistIndex = this.findFreeFist()) == -1) break;
        this.animation.sequenceIndex = 15;
        chargeFrames[fistIndex] = 0;
        break;
      case 7: 
        // Entering 7 from 28 or 29 adds 1 px per tick of upward speed and sets params[9] so high
        // (134217727) that the boost in sequence 8 cannot apply.
        if (this.animation.previousSequence == 28 || this.animation.previousSequence == 29) {
          this.speedY -= 256;
          this.params[9] = 134217727;
          break;
        }
        this.params[9] = 0;
        break;
      case 8: 
        if ((this.params[4] & 4) != 0) {
          if (this.speedX < 0) {
            this.speedX = 0;
          }
          this.speedY = 0;
          this.accelY = 0;
          this.pushAway(0);
        } else if ((this.params[4] & 8) != 0) {
          this.speedY = 0;
          this.accelY = 0;
          this.pushAway(768);
        } else if ((this.params[4] & 2) != 0) {
          this.speedY = 0;
          this.accelY = 0;
          this.pushAway(-768);
        }
        // Holding bit 2, 4 or 8 lowers speedY by 153 for at most 8 ticks, counted in params[9].
        if (((this.params[3] & 4) != 0 || (this.params[3] & 2) != 0 || (this.params[3] & 8) != 0) && this.params[9]++ < 8) {
          this.speedY -= 153;
        }
        // Horizontal steering: bits 16, 2 and 128 clear the mirror bit, and bits 64, 8 and 512 set
        // it. Either way speedX moves 256 toward -768 (3 px per tick), and moveStep mirrors it.
        if ((this.params[3] & 16) == 0 && (this.params[3] & 2) == 0 && (this.params[3] & 128) == 0) {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 8) != 0 || (this.params[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if (this.speedX > -768) {
              this.speedX -= 256;
              if (this.speedX < -768) {
                this.speedX = -768;
              }
            }
          }
        } else {
          this.flags = (short)(byte)(0 | this.flags & -6);
          if (this.speedX > -768) {
            this.speedX -= 256;
            if (this.speedX < -768) {
              this.speedX = -768;
            }
          }
        }
        if ((this.params[4] & 32) == 0 || (fistIndex = this.findFreeFist()) == -1) break;
        this.animation.sequenceIndex = 10;
        // A throw from here uses sequence 10 and a fixed power of 2880 instead of a charged one.
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, 2880);
        break;
      case 9: 
        if (this.findFreeFist() == -1) break;
        // With params[7] nonzero, holding bit 2, 4 or 8 sets speedY to -512; otherwise speedY
        // starts from at least 0 and grows by 128 per tick to at most 512.
        if (this.params[7] != 0) {
          if ((this.params[3] & 4) != 0 || (this.params[3] & 2) != 0 || (this.params[3] & 8) != 0) {
            this.speedY = -512;
          } else {
            if (this.speedY < 0) {
              this.speedY = 0;
            }
            this.speedY += 128;
            if (this.speedY > 512) {
              this.speedY = 512;
            }
          }
        }
        if ((this.params[3] & 16) == 0 && (this.params[3] & 2) == 0 && (this.params[3] & 128) == 0) {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 8) != 0 || (this.params[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if (this.speedX > -768) {
              this.speedX -= 256;
              if (this.speedX < -768) {
                this.speedX = -768;
              }
            }
          }
        } else {
          this.flags = (short)(byte)(0 | this.flags & -6);
          if (this.speedX > -768) {
            this.speedX -= 256;
            if (this.speedX < -768) {
              this.speedX = -768;
            }
          }
        }
        // With no horizontal key held, sequence 9 stops horizontal motion.
        if ((this.params[3] & 16) == 0 && (this.params[3] & 2) == 0 && (this.params[3] & 128) == 0 && (this.params[3] & 64) == 0 && (this.params[3] & 8) == 0 && (this.params[3] & 512) == 0) {
          this.speedX = 0;
        }
        if ((this.params[3] & 4) == 0 && (this.params[3] & 2) == 0 && (this.params[3] & 8) == 0) {
          // With params[7] set and none of bits 2, 4 and 8 held, vertical motion is frozen for the
          // first 5 ticks, counted in params[8]; holding one of them resets that count.
          if (this.params[7] != 0 && this.params[8]++ < 5) {
            this.speedY = 0;
            this.velY = 0;
          }
        } else {
          this.params[8] = 0;
        }
        if ((this.params[4] & 32) == 0 || (fistIndex = this.findFreeFist()) == -1) break;
        if (this.params[7] != 0) {
          this.animation.sequenceIndex = 34;
          break;
        }
        this.animation.sequenceIndex = 10;
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, 2880);
        break;
      // Steers and throws the same way as sequence 8.
      case 11: 
        if ((this.params[4] & 4) == 0 && (this.params[4] & 8) == 0 && (this.params[4] & 2) == 0) {
          if ((this.params[4] & 8) != 0) {
            this.pushAway(768);
          } else if ((this.params[4] & 2) != 0) {
            this.pushAway(-768);
          }
        } else {
          this.pushAway(0);
        }
        if ((this.params[3] & 16) == 0 && (this.params[3] & 2) == 0 && (this.params[3] & 128) == 0) {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 8) != 0 || (this.params[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if (this.speedX > -768) {
              this.speedX -= 256;
              if (this.speedX < -768) {
                this.speedX = -768;
              }
            }
          }
        } else {
          this.flags = (short)(byte)(0 | this.flags & -6);
          if (this.speedX > -768) {
            this.speedX -= 256;
            if (this.speedX < -768) {
              this.speedX = -768;
            }
          }
        }
        if ((this.params[4] & 32) == 0 || (fistIndex = this.findFreeFist()) == -1) break;
        this.animation.sequenceIndex = 10;
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, 2880);
        break;
      // Sequence 13 acts on one key in a fixed priority order: newly pressed bit 4, held bit 256,
      // then newly pressed bits 16, 64, 8, 2, 128 and 512.
      case 13: 
        if ((this.params[4] & 4) != 0) {
          this.knockBack(0, 0);
          break;
        }
        if ((this.params[3] & 256) != 0) {
          this.animation.sequenceIndex = 3;
          break;
        }
        if ((this.params[4] & 16) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          this.animation.sequenceIndex = 2;
          break;
        }
        if ((this.params[4] & 64) != 0) {
          this.animation.sequenceIndex = 2;
          this.flags = (short)(byte)(1 | this.flags & -6);
          break;
        }
        if ((this.params[4] & 8) != 0) {
          this.knockBack(768, 0);
          break;
        }
        if ((this.params[4] & 2) != 0) {
          this.knockBack(-768, 0);
          break;
        }
        if ((this.params[4] & 128) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          this.animation.sequenceIndex = 3;
          break;
        }
        if ((this.params[4] & 512) == 0) break;
        this.flags = (short)(byte)(1 | this.flags & -6);
        this.animation.sequenceIndex = 3;
        break;
      case 15: 
        // Releasing bit 32 ends the charge. Power is 2256 plus 80 per charged tick and reaches the
        // 3840 cap in launchAt after 20 ticks (2256 + 20 * 80 = 3856).
        if ((this.params[5] & 32) == 0) break;
        this.animation.sequenceIndex = 13;
        fistIndex = this.findFreeFist();
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, chargeFrames[fistIndex] * 80 + 2256);
        break;
      case 16: 
        if ((this.params[5] & 32) == 0) break;
        this.animation.sequenceIndex = 13;
        fistIndex = this.findFreeFist();
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, chargeFrames[fistIndex] * 80 + 2256);
        break;
      // Sequence 17 and its neighbours 18 to 22 use canOccupy to probe cells next to the hero. In
      // 17, a newly pressed key whose probe is free moves the hero or knocks it off, while a held
      // key whose probe is blocked switches to one of 18 to 22.
      case 17: {
        if (this.animation.previousSequence == 11 || this.animation.previousSequence == 9 || this.animation.previousSequence == 7 || this.animation.previousSequence == 8
                || this.animation.previousSequence == 10) {
          this.verticalTrend = 0;
          this.verticalCount = 0;
        }
        // A throw from here needs fist 1 to be idle, and sequence 25 later launches fist 1.
        if ((this.params[4] & 32) != 0 && (fistIndex = this.findFreeFist()) != -1 && (GameScreen.fists[1].flags & 8) != 0) {
          this.animation.sequenceIndex = 25;
          chargeFrames[fistIndex] = 0;
          return;
        }
        if ((this.params[3] & 4) != 0) {
          boolean free = this.canOccupy(4);
          if ((this.params[4] & 4) != 0) {
            if (free) {
              this.yFixed -= 2048L;
              this.knockBack(0, 0);
            }
          } else if (!free) {
            this.animation.sequenceIndex = 18;
          }
        }
        if ((this.params[3] & 256) != 0) {
          boolean free = this.canOccupy(8);
          if ((this.params[4] & 256) != 0) {
            if (free) {
              this.animation.sequenceIndex = 11;
              this.params[15] = 0;
              this.yFixed += 3072L;
            }
          } else if (!free) {
            this.animation.sequenceIndex = 20;
          }
        }
        if ((this.params[3] & 16) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          boolean free = this.canOccupy(1);
          if ((this.params[4] & 16) != 0) {
            if (free) {
              this.facingCount += -2;
            }
          } else if (!free) {
            this.animation.sequenceIndex = 22;
          }
        }
        if ((this.params[3] & 64) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          boolean free = this.canOccupy(2);
          if ((this.params[4] & 64) != 0) {
            if (free) {
              this.facingCount += 2;
            }
          } else if (!free) {
            this.animation.sequenceIndex = 22;
          }
        }
        if ((this.params[3] & 8) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          boolean free = this.canOccupy(6);
          if ((this.params[4] & 8) != 0) {
            if (free) {
              this.yFixed -= 2048L;
              this.xFixed += 2048L;
              // Keeps the right edge inside the map, which is mapWidth cells of 8 px. On a map 40
              // cells wide, an edge past 320 px moves the hero back to 320 - (right + 2) px and
              // uses a straight knock-back instead.
              if (this.xFixed + (this.bounds[2] << 8) > (GameMidlet.engine.mapWidth << 3 << 8)) {
                this.xFixed = (GameMidlet.engine.mapWidth << 3) - (this.bounds[2] + 2) << 8;
                this.knockBack(0, 0);
              } else {
                this.knockBack(768, 0);
              }
            }
          } else if (!free) {
            this.animation.sequenceIndex = 19;
          }
        }
        if ((this.params[3] & 2) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          boolean free = this.canOccupy(5);
          if ((this.params[4] & 2) != 0) {
            if (free) {
              this.xFixed -= 2048L;
              this.yFixed -= 2048L;
              // The same check on the left: a left edge below 0 puts the hero at -left px.
              if (this.xFixed + (this.bounds[0] << 8) < 0L) {
                this.xFixed = -this.bounds[0] << 8;
                this.knockBack(0, 0);
              } else {
                this.knockBack(-768, 0);
              }
            }
          } else if (!free) {
            this.animation.sequenceIndex = 19;
          }
        }
        if ((this.params[3] & 512) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          boolean free = this.canOccupy(8);
          boolean freeSide = this.canOccupy(2);
          if ((this.params[4] & 512) != 0) {
            if (free) {
              this.animation.sequenceIndex = 11;
              this.params[15] = 0;
              this.yFixed += 3072L;
            }
          } else if (!(free | freeSide)) {
            this.animation.sequenceIndex = 21;
          }
        }
        if ((this.params[3] & 128) == 0) break;
        this.flags = (short)(byte)(0 | this.flags & -6);
        boolean free = this.canOccupy(8);
        boolean freeSide = this.canOccupy(1);
        if ((this.params[4] & 128) != 0) {
          if (free) {
            this.animation.sequenceIndex = 11;
            this.params[15] = 0;
            this.yFixed += 3072L;
          }
          break;
        }
        if (free | freeSide) break;
        this.animation.sequenceIndex = 21;
        break;
      }
      case 18: 
        if ((this.params[3] & 14) != 0 && this.canOccupy(4)) {
          if ((this.params[4] & 4) != 0) {
            this.knockBack(0, 0);
          } else if ((this.params[4] & 2) != 0) {
            this.knockBack(-768, 0);
          } else if ((this.params[4] & 8) != 0) {
            this.knockBack(768, 0);
          } else {
            this.animation.sequenceIndex = 17;
          }
        }
        if ((this.params[3] & 4) == 0) {
          this.animation.sequenceIndex = 17;
        }
        break;
      case 19: {
        if ((this.params[3] & 2) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          boolean free = this.canOccupy(4);
          boolean freeSide = this.canOccupy(1);
          // The probe pair picks what to cancel: only the vertical probe free stops vertical
          // speed, only the side probe free stops horizontal speed, and both free returns to 17.
          if (free && !freeSide) {
            this.speedY = 0;
          } else if (!free && freeSide) {
            this.speedX = 0;
          } else if (free && freeSide) {
            this.animation.sequenceIndex = 17;
          }
        }
        if ((this.params[3] & 8) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          boolean free = this.canOccupy(4);
          boolean freeSide = this.canOccupy(2);
          if (free && !freeSide) {
            this.speedY = 0;
          } else if (!free && freeSide) {
            this.speedX = 0;
          } else if (free && freeSide) {
            this.animation.sequenceIndex = 17;
          }
        }
        // Returns to 17 once the key matching the current mirror bit is no longer held.
        int mask = (this.flags & 1) == 0 ? 2 : 8;
        if ((this.params[3] & mask) != 0) break;
        this.animation.sequenceIndex = 17;
        break;
      }
      case 20: {
        // 896 is bits 128, 256 and 512.
        int mask = 896;
        if ((this.params[3] & mask) != 0 && this.canOccupy(8)) {
          if ((this.params[4] & mask) != 0) {
            this.animation.sequenceIndex = 11;
            this.params[15] = 0;
            this.yFixed += 2048L;
          } else {
            this.animation.sequenceIndex = 17;
          }
        }
        if ((this.params[3] & 256) != 0) break;
        this.animation.sequenceIndex = 17;
        break;
      }
      case 21: {
        if ((this.params[3] & 128) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          boolean free = this.canOccupy(8);
          boolean freeSide = this.canOccupy(1);
          if (free && !freeSide) {
            this.speedY = 0;
          } else if (!free && freeSide) {
            this.speedX = 0;
          } else if (free && freeSide) {
            this.animation.sequenceIndex = 17;
          }
        }
        if ((this.params[3] & 512) != 0) {
          this.flags = (short)(byte)(1 | this.flags & -6);
          boolean free = this.canOccupy(8);
          boolean freeSide = this.canOccupy(2);
          if (free && !freeSide) {
            this.speedY = 0;
          } else if (!free && freeSide) {
            this.speedX = 0;
          } else if (free && freeSide) {
            this.animation.sequenceIndex = 17;
          }
        }
        int mask = (this.flags & 1) == 0 ? 128 : 512;
        if ((this.params[3] & mask) != 0) break;
        this.animation.sequenceIndex = 17;
        break;
      }
      case 22: {
        if ((this.params[3] & 16) != 0) {
          boolean free = this.canOccupy(1);
          this.flags = (short)(byte)(0 | this.flags & -6);
          if (free) {
            this.animation.sequenceIndex = 17;
          }
        }
        if ((this.params[3] & 64) != 0) {
          boolean free = this.canOccupy(2);
          this.flags = (short)(byte)(1 | this.flags & -6);
          if (free) {
            this.animation.sequenceIndex = 17;
          }
        }
        int mask = (this.flags & 1) == 0 ? 16 : 64;
        if ((this.params[3] & mask) != 0) break;
        this.animation.sequenceIndex = 17;
        break;
      }
      case 25: 
        if ((this.params[5] & 32) == 0) break;
        this.animation.sequenceIndex = 23;
        GameScreen.fists[1].launchAt(this.flags & 1, chargeFrames[fistIndex] * 80 + 2256);
        break;
      case 27: 
        if ((this.params[4] & 4) != 0) {
          this.knockBack(0, 0);
        } else if ((this.params[4] & 8) != 0) {
          this.knockBack(768, 0);
        } else {
          if ((this.params[4] & 2) == 0) return;
          this.knockBack(-768, 0);
        }
        // Leaving sequence 27 places the hero at the pixel position stored in params 13 and 14 by
        // applyPickup, offset by the box's midpoint, then runs moveStep so the new sequence takes
        // effect at once.
        this.xFixed = this.params[13] + (this.bounds[0] + this.bounds[2] >> 1);
        this.yFixed = this.params[14] + (this.bounds[1] + this.bounds[3] >> 1);
        this.xFixed <<= 8;
        this.yFixed <<= 8;
        this.moveStep();
        this.target = null;
        break;
      case 28: 
        this.verticalTrend = 0;
        this.verticalCount = 0;
        // Sequences 28 and 29 push off with a small speed of 256 (1 px per tick), or drop 8 px
        // into falling sequence 11, shifted 2 px along the mirror direction.
        if ((this.params[4] & 4) != 0) {
          if ((this.flags & 1) == 0) {
            this.knockBack(-256, 0);
            break;
          }
          this.knockBack(256, 0);
          break;
        }
        if ((this.params[4] & 256) != 0) {
          this.yFixed += 2048L;
          if ((this.flags & 1) == 0) {
            this.xFixed += 512L;
          } else {
            this.xFixed -= 512L;
          }
          this.animation.sequenceIndex = 11;
          break;
        }
        if ((this.params[4] & 8) != 0) {
          this.knockBack(256, 0);
          break;
        }
        if ((this.params[4] & 2) == 0) break;
        this.knockBack(-256, 0);
        break;
      case 29: 
        if ((this.params[4] & 4) != 0) {
          if ((this.flags & 1) == 0) {
            this.knockBack(-256, 0);
            break;
          }
          this.knockBack(256, 0);
          break;
        }
        if ((this.params[4] & 256) != 0) {
          this.yFixed += 2048L;
          if ((this.flags & 1) == 0) {
            this.xFixed += 512L;
          } else {
            this.xFixed -= 512L;
          }
          this.animation.sequenceIndex = 11;
          break;
        }
        if ((this.params[4] & 8) != 0) {
          this.knockBack(256, 0);
          break;
        }
        if ((this.params[4] & 2) == 0) break;
        this.knockBack(-256, 0);
        break;
      case 30: 
        if ((this.params[3] & 16) != 0 || (this.params[3] & 2) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
          this.animation.sequenceIndex = 31;
        } else {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.animation.sequenceIndex = 31;
          }
        }
        // Sequence 30 drops when any of bits 128, 256 and 512 is held, moving 8 px down and
        // presetting verticalTrend to 1 with verticalCount 5.
        if ((this.params[3] & 256) != 0 || (this.params[3] & 128) != 0 || (this.params[3] & 512) != 0) {
          this.verticalTrend = 1;
          this.verticalCount = 5;
          this.animation.sequenceIndex = 11;
          this.yFixed += 2048L;
          break;
        }
        break;
      case 31: 
        if ((this.params[3] & 16) != 0 || (this.params[3] & 2) != 0) {
          this.flags = (short)(byte)(0 | this.flags & -6);
        } else {
          if ((this.params[3] & 64) != 0 || (this.params[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
          }
        }
        // Unlike sequence 30, this one drops on keys released this tick (params[5]).
        if ((this.params[5] & 256) != 0 || (this.params[5] & 128) != 0 || (this.params[5] & 512) != 0) {
          this.verticalTrend = 1;
          this.verticalCount = 5;
          this.animation.sequenceIndex = 11;
          this.yFixed += 2048L;
          break;
        }
        if ((this.params[3] & 16) != 0 || (this.params[3] & 2) != 0 || (this.params[3] & 64) != 0 || (this.params[3] & 8) != 0) break;
        this.animation.sequenceIndex = 30;
        break;
      case 34: 
      case 35: 
        if ((this.params[5] & 32) == 0) break;
        this.animation.sequenceIndex = 36;
        fistIndex = this.findFreeFist();
        // A charged throw from sequence 34 or 35 gains only 10 per tick over a base of 2880.
        GameScreen.fists[fistIndex].launchAt(this.flags & 1, chargeFrames[fistIndex] * 10 + 2880);
        break;
      default:
        break;
    }
    // 146 is bits 2, 16 and 128, and 584 is bits 8, 64 and 512; every newly pressed key in either
    // group moves facingCount one step.
    if ((this.params[4] & 146) != 0) {
      this.facingCount--;
    }
    if ((this.params[4] & 584) != 0) {
      this.facingCount++;
    }
  }

  /**
   * If the top edge after the next vertical step lies in tile 1, walks down to the first other
   * tile, puts the top 2 px below that cell's top and zeroes velY. Example: top edge in cell 10
   * with cell 11 free gives y = 88 - top + 2 px.
   */
  boolean checkLedgeUp() {
    int cellX = (int) (this.xFixed >> 8 >> 3);
    int cellY = (int) (((this.yFixed + this.velY >> 8) + bounds[1]) >> 3);

    byte tile = this.tileAt(cellX, cellY);
    if (tile == 1) {
      while (tile == 1) {
        tile = this.tileAt(cellX, ++cellY);
      }
      this.yFixed = (cellY << 3) - (long) bounds[1] + 2 << 8;
      this.velY = 0;
      return true;
    }
    return false;
  }

  /**
   * Probes 40 px above the position after the next step; tile 30 there snaps the position to 44 px
   * below that cell's top and stops vertical motion.
   */
  boolean snapCeilingUp() {
    int cellX = (int) (((this.xFixed + this.velX) >> 8) >> 3);
    int cellY = (int) (((this.yFixed + this.velY >> 8) - 40L) >> 3);

    byte tile = this.tileAt(cellX, cellY);
    if (tile == 30) {
      this.yFixed = (cellY << 3) + 40 + 4 << 8;
      this.velY = 0;
      return true;
    }
    return false;
  }

  /**
   * Checks whether the top edge is on tile 16 with tile 16 below it too. If so, it aligns a side
   * of the box with the column edge that has no tile 16 beyond it, snaps the top to the cell's top
   * when the cell past it in the direction of vertical motion is not 16, stops motion and stores 1
   * in params[15]; otherwise it stores 0. It writes params[15], so it needs a params array of at
   * least 16 slots, as the hero has.
   */
  boolean snapToWall() {
    int cellX = (int) (((this.xFixed + this.velX) >> 8) >> 3);
    int cellY = (int) (((this.yFixed + this.velY >> 8) + bounds[1]) >> 3);
    int cellBottom = (int) (((this.yFixed + this.velY >> 8) + bounds[3]) >> 3);

    if (tileAt(cellX, cellY) == 16 && tileAt(cellX, cellY + 1) == 16) {
      if (tileAt(cellX + 1, cellY) != 16) {
        this.xFixed = (cellX << 3) + 8 - bounds[2] << 8;
      } else {
        if (tileAt(cellX - 1, cellY) != 16) {
          this.xFixed = (cellX << 3) - bounds[0] << 8;
        }
      }
      if (velY > 0 && tileAt(cellX, cellY - 1) != 16) {
        this.yFixed = (cellY << 3) - bounds[1] << 8;
      } else if (velY < 0 && tileAt(cellX, cellY + 2) != 16) {
        this.yFixed = (cellY << 3) - bounds[1] << 8;
      }
      this.velY = 0;
      this.velX = 0;
      params[15] = 1;
    } else {
      params[15] = 0;
    }

    return params[15] == 1;
  }

  /**
   * Probes one cell near the box after the next step and returns true when it holds tile 0. Bits 1
   * and 2 pick the column at the right or left edge, stepped one cell back inward; bit 4 picks the
   * row 4 px below the top, moved up one; bit 8 picks the top row, moved down two. Without a
   * horizontal bit the column under the position is used, and without a vertical bit the top row.
   * The -100 values only mark which coordinates are still unset.
   */
  boolean canOccupy(int mask) {
    int cellX = -100;
    int cellY = -100;
    if ((mask & 1) != 0) cellX = (int) (((this.xFixed + velX >> 8) + bounds[2]) >> 3);
    if ((mask & 2) != 0) cellX = (int) ((((this.xFixed + velX >> 8) + bounds[0]) - 1) >> 3);
    if ((mask & 4) != 0) cellY = (int) ((((this.yFixed + velY >> 8) + bounds[1]) + 4) >> 3);
    if ((mask & 8) != 0) cellY = (int) (((this.yFixed + velY >> 8) + bounds[1]) >> 3);
    if (cellX == -100) cellX = (int) ((this.xFixed + velX >> 8) >> 3);
    if (cellY == -100) cellY = (int) (((this.yFixed + velY >> 8) + bounds[1]) >> 3);
    if ((mask & 1) != 0) cellX--;
    if ((mask & 2) != 0) cellX++;
    if ((mask & 4) != 0) cellY--;
    if ((mask & 8) != 0) cellY += 2;

    return tileAt(cellX, cellY) == 0;
  }

  /**
   * Looks for tile 31 in the cell 4 px beyond the front edge, or in the cell next to it toward the
   * actor, 8 px below the top. Unmirrored actors probe left of the left edge and mirrored ones
   * right of the right edge. A hit starts sequence 28 and snaps the actor to that cell's column
   * with its top 4 px above the cell. The snap is computed in pixels and shifted to fixed point at
   * the end.
   */
  boolean checkLedge() {
    boolean leftSide = (this.flags & 1) == 0;
    int baseX = (int) (this.xFixed + (long) velX) >> 8;
    int baseY = (int) (this.yFixed + (long) velY) >> 8;
    int probeX;
    if (leftSide) {
      probeX = baseX + (this.bounds[0] - 4);
    } else {
      probeX = baseX + (this.bounds[2] + 4);
    }

    int cellX = probeX >> 3;
    int cellY = ((int) ((this.yFixed + this.velY >> 8) + this.bounds[1] + 8L)) >> 3;
    byte tile = this.tileAt(cellX, cellY);
    byte support = this.tileAt(leftSide ? cellX + 1 : cellX - 1, cellY);
    if (tile != 31 && support != 31) return false;
    this.animation.sequenceIndex = 28;
    if (support == 31) {
      this.xFixed = (cellX + (leftSide ? 1 : -1)) << 3;
    } else {
      this.xFixed = cellX << 3;
    }
    this.yFixed = (cellY << 3) - this.bounds[1] - 4;
    if (leftSide) {
      this.xFixed -= this.bounds[0] - 8;
    } else {
      this.xFixed -= this.bounds[2];
    }
    this.velY = 0;
    this.velX = 0;
    this.xFixed <<= 8;
    this.yFixed <<= 8;
    return true;
  }

  /**
   * Removes one health point from GameScreen, never going below 0, unless params[12] shows
   * invulnerability or flag 8 is set. At 0 health it starts sequence 33. Otherwise params[1] and
   * params[12] start counting, and updateHero advances them until they reach 15 and 25.
   */
  void loseLife() {
    if (this.params[12] > 0 || (this.flags & 8) != 0) return;
    GameScreen.health -= GameScreen.health > 0 ? 1 : 0;
    if (GameScreen.health == 0) {
      this.animation.sequenceIndex = 33;
      GameMidlet.engine.playTrack(41, true);
    } else {
      this.params[1] = 1;
      this.params[12] = 1;
      GameMidlet.engine.playTrack(43, true);
    }
    GameMidlet.engine.showCounter(0);
  }

  boolean checkHazard() {
    // Samples the tile column at the position's x from the top edge to the bottom edge every 8 px
    // (2048), so a box exactly 24 px tall is sampled 4 times. Tile 18 starts sequence 33, tile 29
    // starts 32 and tile 17 costs a life, and the first match ends the scan. Zero health also
    // starts 33.
    for (int sampleY = (int) (this.yFixed + ((long) bounds[1] << 8)); sampleY <= this.yFixed + ((long) bounds[3] << 8); sampleY += 2048L) {
      byte tile = this.tileAt((int) (this.xFixed >> 8 >> 3), sampleY >> 8 >> 3);
      if (tile == 18) {
        this.animation.sequenceIndex = 33;
        GameMidlet.engine.playTrack(41, true);
        return true;
      }
      if (tile == 29) {
        this.animation.sequenceIndex = 32;
        GameMidlet.engine.playTrack(45, true);
        return true;
      }
      if (tile == 17) {
        this.loseLife();
        return true;
      }
    }
    if (GameScreen.health <= 0) {
      this.animation.sequenceIndex = 33;
      GameMidlet.engine.playTrack(41, true);
      return true;
    }
    return false;
  }

  /**
   * Lets the other actor carry this one when the position point lies within the other's horizontal
   * span and less than 10 px below its top, while this actor is not rising and has no target. On
   * capture, motion stops, the position sits on the other's top plus its current vertical step,
   * and sequence 12 starts.
   */
  boolean captureBy(Actor other) {
    if (target != null || velY < 0) return false;
    int px = (int) (xFixed >> 8);
    int py = (int) (yFixed >> 8);
    int left = (int) (other.bounds[0] + (other.xFixed >> 8));
    int top = (int) (other.bounds[1] + (other.yFixed >> 8));
    int right = (int) (other.bounds[2] + (other.xFixed >> 8));
    if (px < left || px >= right || py < top || py >= top + 10) return false;
    target = other;
    velY = 0;
    velX = 0;
    this.speedY = 0;
    this.speedX = 0;
    this.accelY = 0;
    this.accelX = 0;
    yFixed = other.yFixed + ((long) other.bounds[1] << 8) + other.velY;
    this.animation.sequenceIndex = 12;
    GameMidlet.engine.stopSounds();
    return true;
  }

  /**
   * Runs each tick while carried, adding the target's horizontal step and copying its vertical
   * one. Leaving the target's horizontal span starts sequence 11 and drops the target. If the
   * target moves only horizontally, the actor is placed the target's height plus 2 px lower and 4
   * px back against its own mirror direction.
   */
  void followTarget() {
    int px = (int) (xFixed >> 8);
    int left = (int) (target.bounds[0] + (target.xFixed >> 8));
    int right = (int) (target.bounds[2] + (target.xFixed >> 8));
    if (px < left || px >= right) {
      animation.sequenceIndex = 11;
      if (target.velY == 0 && target.velX != 0) {
        yFixed = yFixed + ((long) (target.bounds[3] - target.bounds[1]) + 2 << 8);
        if ((flags & 1) == 0) {
          xFixed -= 1024;
        } else {
          xFixed += 1024;
        }
      }
      target = null;
    } else {
      yFixed = target.yFixed + ((long) target.bounds[1] << 8);
      velY = target.velY;
      velX += target.velX;
    }
  }

  /**
   * Per-tick logic for kind 0, in a fixed order: refresh the tile cache, latch the key masks, run
   * the counters, chain sequences whose end is reached, run applyInput and updateDirection, then
   * the carry, wall, ledge and ground checks, hazards, and finally sounds on a sequence change.
   * Each step writes animation.sequenceIndex, so a later step overrides an earlier one in the same
   * tick.
   */
  void updateHero() {
    int n = this.animation.lastSequence;
    this.refreshTileWindow((int) (this.xFixed >> 8 >> 3), (int) (this.yFixed >> 8 >> 3));
    this.params[4] = GameMidlet.engine.newlyPressedKeys;
    this.params[5] = GameMidlet.engine.newlyReleasedKeys;
    this.params[3] = GameMidlet.engine.pressedKeys;
    // On any level but 0, when no goals are left and the hero is in sequence 0, 2, 4 or 5, input
    // is blanked and sequence 38 starts; when that ends, it unlocks the next level and posts
    // request 2.
    if (GameScreen.currentLevel > 0 && GameScreen.goalsLeft == 0 && (n == 0 || n == 2 || n == 5 || n == 4)) {
      this.params[5] = this.params[4] = this.params[3] = 0;
      this.animation.sequenceIndex = 38;
    }
    // Counters started by loseLife: params[12] resets at 25 and params[1] at 15, and both run only
    // while params[12] is nonzero.
    if (this.params[12] > 0) {
      this.params[12]++;
      if (this.params[12] == 25) {
        this.params[12] = 0;
      }
      if (this.params[1] > 0) {
        this.params[1]++;
        if (this.params[1] == 15) {
          this.params[1] = 0;
        }
      }
    }
    // Both charge counters run during the charging sequences, whichever fist is used.
    if (n == 15 || n == 16 || n == 25 || n == 35) {
      chargeFrames[0]++;
      chargeFrames[1]++;
    }
    if (this.atFrameEnd()) {
      switch (n) {
        case 3:
          this.animation.sequenceIndex = 4;
          break;
        case 6:
        case 12:
          this.animation.sequenceIndex = 0;
          break;
        case 7:
          this.animation.sequenceIndex = 8;
          break;
        case 10:
          this.animation.sequenceIndex = 8;
          break;
        case 13:
          this.animation.sequenceIndex = 0;
          break;
        case 15:
          this.animation.sequenceIndex = 16;
          break;
        case 23:
          this.animation.sequenceIndex = 17;
          break;
        case 27:
          // Flips the mirror bit and applies sequence 27 again at once through moveStep.
          this.flags = (this.flags & 1) == 0 ? (short)(byte)(1 | this.flags & -6) : (short)(byte)(0 | this.flags & -6);
          this.moveStep();
          this.animation.sequenceIndex = 27;
          break;
        case 28:
          this.animation.sequenceIndex = 29;
          break;
        case 32:
        case 33:
          this.flags |= 8;
          // Sequences 32 and 33 end the hero: flag 8 is set, request 1 is posted, and nothing else
          // runs this tick.
          GameScreen.setRequest(1, 0);
          return;
        case 34:
          this.animation.sequenceIndex = 35;
          chargeFrames[fistIndex] = 0;
          break;
        case 36:
          if (this.params[7] != 0) {
            this.animation.sequenceIndex = 9;
            break;
          }
          this.animation.sequenceIndex = 8;
          break;
        case 37:
          this.animation.sequenceIndex = 0;
          // Takes the kind-6 target's position as the new spawn point and posts request 2 with
          // that target's params[0].
          this.spawnX = this.target.xFixed;
          this.spawnY = this.target.yFixed;
          GameScreen.setRequest(2, this.target.params[0]);
          break;
        case 38:
          // lastLevel only grows: it becomes currentLevel + 1 unless it is already past
          // currentLevel.
          if (GameScreen.lastLevel <= GameScreen.currentLevel) {
            GameScreen.lastLevel = (byte)(GameScreen.currentLevel + 1);
          }
          GameScreen.setRequest(2, 0);
          this.animation.sequenceIndex = 0;
          break;
        case 39:
        case 40:
          this.animation.sequenceIndex = 0;
          this.params[10] = 0;
          break;
        default:
          break;
      }
    }
    // In sequences 7 and 8, a downward speed switches to sequence 11.
    if ((n == 8 || n == 7) && this.speedY > 0) {
      this.animation.sequenceIndex = 11;
    }
    this.applyInput();
    this.updateDirection();
    // More than 75 ticks without a new key start idle sequences 39 and 40 in turn, with params[11]
    // alternating between them.
    if (this.params[10] > 75) {
      GameMidlet.engine.holdCounters();
      if ((this.params[11]++ & 1) == 0) {
        this.animation.sequenceIndex = 39;
      } else {
        this.animation.sequenceIndex = 40;
        this.params[11] = 0;
      }
      this.params[10] = 0;
    }
    if (this.target != null && (this.target.kind == 11 || this.target.kind == 10)) {
      this.followTarget();
    }
    if (n == 9 || n == 8 || n == 7 || n == 10) {
      this.checkLedgeUp();
    }
    // Wall contact cancels horizontal motion, except in sequence 27, which loses both components.
    if (n != 27 && this.hitsWall()) {
      this.velX = 0;
    }
    if (n == 27) {
      this.velY = 0;
      this.velX = 0;
    } else if (this.params[15] == 1 || this.snapToWall()) {
      switch (n) {
        case 8: 
        case 9: 
        case 10: 
        case 11: {
          this.animation.sequenceIndex = 17;
        }
      }
    } else if (this.snapCeilingUp()) {
      switch (n) {
        case 7: 
        case 8: 
        case 9: 
        case 11: {
          this.animation.sequenceIndex = 30;
        }
      }
    } else {
      switch (n) {
        case 7:
        case 8: {
          if (!this.checkLedgeUp()) break;
          this.animation.sequenceIndex = 11;
          break;
        }
        case 31: {
          this.animation.sequenceIndex = 11;
          this.yFixed += 1024L;
        }
      }
    }
    // Ground checks are skipped in sequences 7 and 8. Landing from 9 to 11 starts 12, and being
    // carried by kind 10 or 11 does the same from 9, 28 and 29. With no ground, the ground
    // sequences start falling (11), and sequence 9 falls after params[6] passes 25 unless a ledge
    // or params[7] holds it.
    if (this.animation.sequenceIndex != 8 && this.animation.sequenceIndex != 7) {
      if (this.settleVertical()) {
        switch (n) {
          case 9:
          case 10:
          case 11: {
            this.animation.sequenceIndex = 12;
          }
        }
      } else if (this.target != null && (this.target.kind == 11 || this.target.kind == 10)) {
        switch (n) {
          case 9:
          case 28:
          case 29: {
            this.animation.sequenceIndex = 12;
          }
        }
      } else {
        switch (n) {
          case 0:
          case 2:
          case 4:
          case 5: {
            this.animation.sequenceIndex = 11;
            break;
          }
          case 9: {
            if (this.checkLedge() || this.params[7] != 0) break;
            if (++this.params[6] <= 25) break;
            this.animation.sequenceIndex = 11;
            this.params[0] &= -3;
            break;
          }
          case 10:
          case 11: {
            this.checkLedge();
          }
        }
      }
    }
    // These sequences set bit 2 of params[0] again, which pushAway needs and clears.
    if (this.animation.sequenceIndex == 28 || this.animation.sequenceIndex == 12 || this.animation.sequenceIndex == 30 || this.animation.sequenceIndex == 27 || this.animation.sequenceIndex == 7 || this.animation.sequenceIndex >= 17 && this.animation.sequenceIndex <= 22) {
      this.params[0] |= 2;
    }
    if (!(n == 33 || n == 32)) {
      this.checkHazard();
    }
    // Entering sequence 11 from a ground sequence sets horizontal speed to 2 px per tick, keeping
    // its sign.
    if (n == 11 && (this.animation.previousSequence == 2 || this.animation.previousSequence == 0 || this.animation.previousSequence == 5 || this.animation.previousSequence == 5 || this.animation.previousSequence == 4)) {
      if (this.speedX < 0) {
        this.speedX = -512;
      } else if (this.speedX > 0) {
        this.speedX = 512;
      }
    }
    // The looped sounds for sequence 9 and the charging sequences start again whenever the
    // engine's playerStarted is false.
    if (this.animation.lastSequence == 9 && !GameMidlet.engine.playerStarted) {
      GameMidlet.engine.playTrack(42, true, -1);
    }
    if ((this.animation.lastSequence == 16 || this.animation.lastSequence == 25) && !GameMidlet.engine.playerStarted) {
      GameMidlet.engine.playTrack(38, true, -1);
    }
    // On a change of sequence, previousSequence records the old one for applyInput's checks, and
    // one sound starts for the new one. Starting 11 from any sequence but 7 or 8 records the
    // height in params[16] and sets horizontal speed to 3 px per tick in its current direction.
    if (this.animation.lastSequence != this.animation.sequenceIndex) {
      this.animation.previousSequence = this.animation.lastSequence;
      if (this.animation.lastSequence == 9) {
        GameMidlet.engine.stopSounds();
      }
      switch (this.animation.sequenceIndex) {
        case 3:
          GameMidlet.engine.playTrack(40, false);
          break;
        case 10:
        case 13:
        case 23:
          GameMidlet.engine.playTrack(39, true);
          break;
        case 7:
          GameMidlet.engine.playTrack(44, true);
          break;
        case 9: {
          if (GameMidlet.engine.playerStarted) break;
          GameMidlet.engine.playTrack(42, true, -1);
          break;
        }
        case 11: {
          if (this.animation.lastSequence == 7 || this.animation.lastSequence == 8) break;
          this.params[16] = (int)(this.yFixed >> 8);
          if (this.speedX < 0) {
            this.speedX = -768;
            break;
          }
          if (this.speedX <= 0) break;
          this.speedX = 768;
          break;
        }
        case 16:
        case 25:
        case 35: {
          if (GameMidlet.engine.playerStarted) break;
          GameMidlet.engine.playTrack(38, true, -1);
        }
      }
    }
  }

  /**
   * Dispatches the per-kind update; kinds without a case here have no update of their own.
   */
  void tick() {
    switch (this.kind) {
      case 1: {
        this.updateFist();
        break;
      }
      case 12: {
        this.updateGuard();
        break;
      }
      case 10: 
      case 11: {
        this.updateRoute();
        break;
      }
      case 6: {
        this.updateDoor();
        break;
      }
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 9: 
      case 24: {
        this.applyPickup();
        break;
      }
      case 0: {
        this.updateHero();
        break;
      }
      case 7: {
        this.updateExit();
        break;
      }
      case 22: {
        this.updateThrower();
        break;
      }
      case 25: {
        this.updateProjectile();
        break;
      }
      case 17: {
        this.updateFragile();
        break;
      }
      case 16: 
      case 15: {
        this.updateStunnable();
        break;
      }
      case 19: {
        this.updateAmbusher();
        break;
      }
      case 18: {
        this.updateApproach();
      }
    }
  }

  /**
   * Restores the construction snapshot for the listed kinds, clears the tile cache and stops
   * motion; unlisted kinds, such as 2, 9, 12 and 25, keep their state. params gets its initial
   * values back in place. For the hero, a set checkpoint replaces the spawn position and sets the
   * mirror bit. Facing is then rebuilt from the mirror bit, and both fists are put back to
   * sequence 0.
   */
  public void resetToSpawn() {
    switch (kind) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 22:
      case 24:
        xFixed = spawnX;
        yFixed = spawnY;
        animation.sequenceIndex = spawnState;
        flags = spawnFlags;
        if (initialParams != null) {
          System.arraycopy(initialParams, 0, params, 0, params.length);
        }
        velX = 0;
        velY = 0;
        windowX = -10;
        windowY = -10;
        if (tileWindow != null) {
          for (int row = 0; row < tileWindow.length; row++) {
            for (int col = 0; col < tileWindow[row].length; col++) {
              tileWindow[row][col] = 0;
            }
          }
        }
        break;
      default:
        break;
    }

    if (kind == 0) {
      if (GameScreen.checkpoint != null) {
        this.xFixed = GameScreen.checkpoint.xFixed;
        this.yFixed = GameScreen.checkpoint.yFixed;
        this.flags = (short)(byte)(1 | this.flags & -6);
        this.facingLeft = true;
      }
      this.facingLeft = (this.flags & 1) != 0;
      GameScreen.fists[0].animation.lastSequence = 0;
      GameScreen.fists[1].animation.lastSequence = 0;
      this.facingCount = this.facingLeft ? 2 : -2;
    }
  }

  /**
   * Refills the whole cache around cell cellX, cellY. The fill reads through tileAt, which still
   * answers from the old window, so the fill order makes each cached cell be read before it is
   * overwritten: on a move right or down, rows and columns are filled in increasing order, and on
   * a move left or up in decreasing order. Example: a shift of +1 column makes column c read the
   * value stored in column c + 1, which has not been written yet.
   */
  void refreshTileWindow(int cellX, int cellY) {
    short shiftX = (short) (cellX - windowX);
    short shiftY = (short) (cellY - windowY);
    int minX = -windowLeft;
    int maxX = tileWindow[0].length - 1 - windowLeft;
    int minY = -windowUp;
    int maxY = tileWindow.length - 1 - windowUp;

    if (shiftX < 0) {
      if (shiftY < 0) {
        for (int row = tileWindow.length - 1, y = cellY + maxY; y >= cellY + minY; row--, y--) {
          for (int col = tileWindow[row].length - 1, x = cellX + maxX; x >= cellX + minX; col--, x--) {
            tileWindow[row][col] = tileAt(x, y);
          }
        }
      } else {
        for (int row = 0, y = cellY + minY; y <= cellY + maxY; row++, y++) {
          for (int col = tileWindow[row].length - 1, x = cellX + maxX; x >= cellX + minX; col--, x--) {
            tileWindow[row][col] = tileAt(x, y);
          }
        }
      }
    } else {
      if (shiftY < 0) {
        for (int row = tileWindow.length - 1, y = cellY + maxY; y >= cellY + minY; row--, y--) {
          for (int col = 0, x = cellX + minX; x <= cellX + maxX; col++, x++) {
            tileWindow[row][col] = tileAt(x, y);
          }
        }
      } else {
        for (int row = 0, y = cellY + minY; y <= cellY + maxY; row++, y++) {
          for (int col = 0, x = cellX + minX; x <= cellX + maxX; col++, x++) {
            tileWindow[row][col] = tileAt(x, y);
          }
        }
      }
    }
    // The new origin is stored only after the fill, so that tileAt reads the old window during it.
    windowX = (short) cellX;
    windowY = (short) cellY;
  }

  /**
   * Returns the cached tile when (x, y) lies inside the window around windowX, windowY, and asks
   * the engine otherwise; actors without a window always ask the engine. Hero example: origin (10,
   * 20) covers x 8 to 12 and y 16 to 21, and (12, 21) maps to row 5, column 4.
   */
  byte tileAt(int x, int y) {
    if (tileWindow == null
            || x < windowX - windowLeft
            || x > windowX + (tileWindow[0].length - 1 - windowLeft)
            || y < windowY - windowUp
            || y > windowY + (tileWindow.length - 1 - windowUp)) {
      return GameMidlet.engine.tileAt(x, y);
    }
    return tileWindow[y - windowY + windowUp][x - windowX + windowLeft];
  }

  /**
   * Kinds other than 7 always succeed and are marked finished. Kind 7 succeeds only when it is the
   * single goal left, and it is not marked finished. A goal actor (flag 2) lowers goalsLeft by one
   * on success.
   */
  boolean tryConsume() {
    if (kind != 7) {
      flags |= 8;
    } else {
      if (GameScreen.goalsLeft != 1) return false;
    }
    if ((flags & 2) != 0) GameScreen.goalsLeft--;
    return true;
  }

  /**
   * Updates two hysteresis states. verticalTrend starts at 0 and becomes 1 or -1 once net vertical
   * steps pass 4 in that direction; after that it flips only when verticalCount crosses -1 or 1
   * the other way. Example: a trend of 1 reached at count 5 needs 7 upward ticks to flip. The
   * trend is not updated in sequences 7 and 8, and in 9, 10 and 11 only once y passes params[16]
   * (in 9 also when params[7] is -1). facingLeft flips once facingCount passes -1 or 1. Throw
   * sequences lock it to the mirror bit at ±4, and any fist not in sequence 0 turns the hero
   * toward it.
   */
  void updateDirection() {
    if (
            animation.lastSequence != 8
                    && animation.lastSequence != 7
                    && (animation.lastSequence != 11 && animation.lastSequence != 10 || yFixed >> 8 > params[16])
                    && (animation.lastSequence != 9 || params[7] == -1 || yFixed >> 8 > params[16])
    ) {
      if (verticalTrend == 0) {
        if (velY < 0) {
          verticalCount--;
        } else if (velY > 0) {
          verticalCount++;
        }
        if (verticalCount > 4) {
          verticalTrend = 1;
        } else if (verticalCount < -4) {
          verticalTrend = -1;
        }
      } else {
        if (verticalTrend == 1) {
          if (velY < 0) {
            verticalCount--;
          }
          if (verticalCount < -1) {
            verticalTrend = -1;
          }
        } else {
          if (verticalTrend == -1) {
            if (velY > 0) {
              verticalCount++;
            }
            if (verticalCount > 1) {
              verticalTrend = 1;
            }
          }
        }
      }
    }
    if (facingLeft) {
      if (
              velX < 0
                      || target != null
                      && (target.kind == 11 || target.kind == 10)
                      && target.velX < 0
      ) {
        facingCount--;
      }
      if (facingCount < -1) {
        facingLeft = false;
      }
    } else {
      if (
              velX > 0
                      || target != null
                      && (target.kind == 11 || target.kind == 10)
                      && target.velX > 0
      ) {
        facingCount++;
      }
      if (facingCount > 1) {
        facingLeft = true;
      }
    }
    if (animation.lastSequence == 16 || animation.lastSequence == 35 || animation.lastSequence == 34 || animation.lastSequence == 10 || animation.lastSequence == 25 || animation.lastSequence == 24 || animation.lastSequence == 23
    ) {
      facingLeft = (flags & 1) != 0;
      facingCount = facingLeft ? 4 : -4;
    }
    for (int idx = 0; idx < 2; idx++) {
      if (GameScreen.fists[idx].animation.lastSequence != 0) {
        if (GameScreen.fists[idx].xFixed < xFixed) {
          facingLeft = false;
          facingCount = -4;
        } else if (GameScreen.fists[idx].xFixed > xFixed) {
          facingLeft = true;
          facingCount = 4;
        }
      }
    }
  }
}
