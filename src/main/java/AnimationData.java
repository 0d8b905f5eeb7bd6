class AnimationData {
	byte imageIndex;
	byte frameCount;
	byte originY;
	byte originX;
	byte flags;
	byte[][] partTable;
	byte[][] poseTable;
	byte[][] sequenceTable;
	byte[][] frameTable;
}
