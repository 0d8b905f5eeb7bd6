/**
 * Holds one sprite set's part, pose, sequence and frame tables.
 */
class AnimationData {
	byte imageIndex;
	byte sequenceCount;
	byte poseCount;
	byte partCount;
	byte flags;
	byte[][] partTable;
	byte[][] poseTable;
	byte[][] sequenceTable;
	byte[][] frameTable;
}
