/**
 * Plays one actor's animation from a sprite set in Actor.spriteTable and draws its pose.
 * startSequence calls loadSequence, which clears the static stateFlags, may load motion deltas and
 * shows the first pose. advance runs each tick: it reloads if sequenceIndex has changed, and
 * otherwise steps to the next pose once tickCounter reaches frameDuration. The static fields are
 * shared by all players.
 */
class AnimationPlayer {
	int dataIndex;
	int frameCursor;
	int frameDuration;
	int previousSequence;
    int tickCounter;
	int sequenceIndex;
	int poseIndex;
	int lastSequence;
    static int stateFlags;
    static short[] deltaValues = new short[6];
    static byte motionCommand;
    static byte[] poseBounds = new byte[4];
	
	/**
	 * Pose rows hold the duration in ticks at byte 1 and four bound bytes at 2 to 5, and bit 0x2
	 * marks a pose change.
	 */
	void setPose(final int newPose) {
		final byte[] cache = Actor.spriteTable[dataIndex].poseTable[newPose];
		frameDuration = (cache[1] & 0xFF);
		tickCounter = 0;
		stateFlags |= 0x2;
		for (int i = 0; i < 4; ++i) {
			poseBounds[i] = cache[2 + i];
		}
		poseIndex = newPose;
	}
	
	void startSequence(final int dataIndex, final int newSequence) {
		this.dataIndex = dataIndex;
		sequenceIndex = newSequence;
		loadSequence(true);
	}
	
	void loadSequence(final boolean loadDeltas) {
		final AnimationData animationData = Actor.spriteTable[dataIndex];
		final byte[] frameTable = animationData.frameTable[sequenceIndex];
		final int sequenceLength = (animationData.sequenceTable[sequenceIndex][0] & 0xFF);
		stateFlags = 0;
		if (loadDeltas && (animationData.flags & 0x1) != 0x0) {
			AnimationPlayer.stateFlags |= 0x1;
			// The high nibble of the first frame byte is the command, and the next six bytes are
			// deltas.
			AnimationPlayer.motionCommand = (byte)((frameTable[0] & 0xF0) >> 4);
			int i = 0;
			while (i < 6) {
				// Short rows leave the later deltas unchanged, and a byte of -3 gives -96.
				if (i < frameTable.length - 1) {
					// deltas are stored as signed bytes and scaled by 32
					if (frameTable[1 + i] < 0) {
						deltaValues[i] = (short)(-(-frameTable[1 + i] << 5));
					} else {
						deltaValues[i] = (short)(frameTable[1 + i] << 5);
					}
				}
				++i;
			}
		}
		frameCursor = 0;
		lastSequence = sequenceIndex;
		if (sequenceLength > 0) {
			setPose(animationData.sequenceTable[sequenceIndex][1 + frameCursor] & 0xFF);
			return;
		}
		// An empty sequence sets poseIndex to -1 so render draws nothing.
		poseIndex = -1;
	}
	
	void advance(final boolean loadDeltas) {
		++tickCounter;
		// Callers may assign sequenceIndex directly, and the mismatch triggers the reload here.
		if (sequenceIndex != lastSequence) {
			loadSequence(loadDeltas);
		} else if (tickCounter == frameDuration) {
			final byte[] sequenceTable = Actor.spriteTable[dataIndex].sequenceTable[sequenceIndex];
			// With length 3 the cursor goes 0, 1, 2, then wraps to 0.
			if (++frameCursor == (sequenceTable[0] & 0xFF)) {
				frameCursor = 0;
			}
			if ((sequenceTable[0] & 0xFF) > 0) {
				setPose(sequenceTable[1 + frameCursor] & 0xFF);
			}
		}
	}
    
	void render(final int x, final int y, int drawFlags) {
		if (poseIndex < 0) {
			return;
		}
		final AnimationData animationData = Actor.spriteTable[dataIndex];
		final byte[] poseTable = animationData.poseTable[poseIndex];
		// From byte 6 each part takes three bytes: a part index with the sign bit as flip, an x
		// offset and a y offset.
		int partOffset = 0;
		final int partCount = poseTable[0] & 0xFF;
		// for sprite set 0 the first and last parts are hidden depending on the actors' state
		for (int i = 0; i < partCount && (i != partCount - 1 || dataIndex != 0 || GameScreen.fists[1].animation.lastSequence == 0); ++i) {
			boolean visible = true;
			if (i == 0 && dataIndex == 0 && GameScreen.fists[0].animation.lastSequence != 0) {
				visible = false;
			}
			final byte[] part = animationData.partTable[(poseTable[6 + partOffset] & 0x7F)];
			int drawX;
			int transform;
			if ((drawFlags & 0x1) != 0x0) {
				// mirrored: place the part from the right and invert its own flip
				drawX = x - poseTable[6 + partOffset + 1] - (part[2] & 0xFF);
				transform = ((poseTable[6 + partOffset] < 0) ? 0 : 16384);
			} else {
				drawX = x + poseTable[6 + partOffset + 1];
				transform = ((poseTable[6 + partOffset] < 0) ? 16384 : 0);
			}
			final int drawY = y + poseTable[6 + partOffset + 2];
			if (visible) {
				GameMidlet.engine.drawImagePart(
						drawX, drawY, (part[2] & 0xFF), (part[3] & 0xFF), animationData.imageIndex, part[0] & 0xFF, 
						part[1] & 0xFF, (transform | (drawFlags & 0xFFFF0000)));
			}
			partOffset += 3;
		}
	}
}
