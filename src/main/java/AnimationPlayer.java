import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence from a group. The parsed group tables are static and shared by every player.
 */
public final class AnimationPlayer {
    static short[][] srcX;
    static short[][] srcY;
    static byte[][] srcWidth;
    static byte[][] srcHeight;
    static short[][] cellX;
    static short[][] cellY;
    static byte[][] cellOffsetX;
    static byte[][] cellOffsetY;
    static short[][][] pieceIndex;
    static byte[][][] pieceOffsetX;
    static byte[][][] pieceOffsetY;
    static short[][][] sequenceFrames;
    static byte[][][] sequenceDurations;
    int frameIndex;
    short frameTick;
    boolean hidden;
    int baseX;
    int baseY;
    byte layer;
    int transform;
    int sequence;
    int group;
    byte state = 1;
    boolean looping = false;
    boolean holdLastFrame = false;

    public AnimationPlayer(int sequence) {
        this.sequence = sequence;
        this.state = (byte) 0;
        this.hidden = false;
        this.frameTick = (short) 0;
    }

    /**
     * Parses the group's sprite sources, cells and sequences from GameCanvas.animData on first use.
     * The outer table arrays are sized once by GameCanvas.animCount, for all groups.
     */
    final void loadGroup(int group) {
        this.group = group;
        if (srcX == null) {
            srcX = new short[GameCanvas.animCount][];
            srcY = new short[GameCanvas.animCount][];
            srcWidth = new byte[GameCanvas.animCount][];
            srcHeight = new byte[GameCanvas.animCount][];
            cellX = new short[GameCanvas.animCount][];
            cellY = new short[GameCanvas.animCount][];
            cellOffsetX = new byte[GameCanvas.animCount][];
            cellOffsetY = new byte[GameCanvas.animCount][];
            pieceIndex = new short[GameCanvas.animCount][][];
            pieceOffsetX = new byte[GameCanvas.animCount][][];
            pieceOffsetY = new byte[GameCanvas.animCount][][];
            sequenceFrames = new short[GameCanvas.animCount][][];
            sequenceDurations = new byte[GameCanvas.animCount][][];
        }
        // A group that is already parsed is kept; unloadGroup clears it, so the next call parses
        // it again.
        if (srcX[group] != null) {
            return;
        }
        int base = 0;
        // Position of this group's data, past the header
        int pos = GameCanvas.animOffsets[group] + (GameCanvas.animCount * 4) + 2;
        // The header skipped here is four bytes per group plus two; with 10 groups that is 42
        // bytes.
        short flags = GameCanvas.readU8(GameCanvas.animData, pos);
        int pos2 = pos + 1;
        // Bit 0 of the flags widens source X to two bytes and bit 1 widens source Y. Width and
        // height are always one byte each.
        boolean xIs16Bit = (flags & 1) != 0;
        boolean yIs16Bit = (flags & 2) != 0;
        int pad = 0 + 0;
        short srcCount = GameCanvas.readU8(GameCanvas.animData, pos2);
        int pos3 = pos2 + 1;
        srcX[group] = new short[srcCount];
        srcY[group] = new short[srcCount];
        srcWidth[group] = new byte[srcCount];
        srcHeight[group] = new byte[srcCount];
        // Fields are read strictly in data order, so pos3 must advance by exactly the bytes each
        // field takes.
        for (int idx = 0; idx < srcCount; idx++) {
            if (xIs16Bit) {
                srcX[group][idx] = GameCanvas.readU16(GameCanvas.animData, pos3);
                pos3 += 2;
            } else {
                short[] xs = srcX[group];
                short x = GameCanvas.readU8(GameCanvas.animData, pos3);
                pos3++;
                xs[idx] = x;
            }
            if (yIs16Bit) {
                srcY[group][idx] = GameCanvas.readU16(GameCanvas.animData, pos3);
                pos3 += 2;
            } else {
                short[] ys = srcY[group];
                short y = GameCanvas.readU8(GameCanvas.animData, pos3);
                pos3++;
                ys[idx] = y;
            }
            byte[] data = GameCanvas.animData;
            int widthPos = pos3;
            pos3++;
            srcWidth[group][idx] = data[widthPos];
            byte[] heights = srcHeight[group];
            byte[] heightData = GameCanvas.animData;
            int heightPos = pos3;
            pos3++;
            heights[idx] = heightData[heightPos];
        }
        short cellCount = GameCanvas.readU8(GameCanvas.animData, pos3);
        int pos4 = pos3 + 1;
        cellX[group] = new short[cellCount];
        cellY[group] = new short[cellCount];
        cellOffsetX[group] = new byte[cellCount];
        cellOffsetY[group] = new byte[cellCount];
        pieceIndex[group] = new short[cellCount][];
        pieceOffsetX[group] = new byte[cellCount][];
        pieceOffsetY[group] = new byte[cellCount][];
        // Each cell holds x, y, two offsets and a piece count, followed by three bytes per piece.
        for (int idx2 = 0; idx2 < cellCount; idx2++) {
            short[] xs = cellX[group];
            short x = GameCanvas.readU8(GameCanvas.animData, pos4);
            pos4++;
            xs[idx2] = x;
            short[] ys = cellY[group];
            short y = GameCanvas.readU8(GameCanvas.animData, pos4);
            pos4++;
            ys[idx2] = y;
            byte[] offsetsX = cellOffsetX[group];
            byte[] offsetXData = GameCanvas.animData;
            int offsetXPos = pos4;
            pos4++;
            offsetsX[idx2] = offsetXData[offsetXPos];
            byte[] offsetsY = cellOffsetY[group];
            byte[] offsetYData = GameCanvas.animData;
            int offsetYPos = pos4;
            pos4++;
            offsetsY[idx2] = offsetYData[offsetYPos];
            short pieces = GameCanvas.readU8(GameCanvas.animData, pos4);
            pos4++;
            pieceIndex[group][idx2] = new short[pieces];
            pieceOffsetX[group][idx2] = new byte[pieces];
            pieceOffsetY[group][idx2] = new byte[pieces];
            for (int piece = 0; piece < pieces; piece++) {
                short[] pieceIndices = pieceIndex[group][idx2];
                short pieceSprite = GameCanvas.readU8(GameCanvas.animData, pos4);
                pos4++;
                pieceIndices[piece] = pieceSprite;
                byte[] pieceXs = pieceOffsetX[group][idx2];
                byte[] pieceXData = GameCanvas.animData;
                int pieceXPos = pos4;
                pos4++;
                pieceXs[piece] = pieceXData[pieceXPos];
                byte[] pieceYs = pieceOffsetY[group][idx2];
                byte[] pieceYData = GameCanvas.animData;
                int pieceYPos = pos4;
                pos4++;
                pieceYs[piece] = pieceYData[pieceYPos];
            }
        }
        short sequenceCount = GameCanvas.readU8(GameCanvas.animData, pos4);
        int pos5 = pos4 + 1;
        sequenceFrames[group] = new short[sequenceCount][];
        sequenceDurations[group] = new byte[sequenceCount][];
        // Each sequence is a frame count followed by a cell index and a duration byte for each
        // frame.
        for (int idx3 = 0; idx3 < sequenceCount; idx3++) {
            short frames = GameCanvas.readU8(GameCanvas.animData, pos5);
            pos5++;
            sequenceFrames[group][idx3] = new short[frames];
            sequenceDurations[group][idx3] = new byte[frames];
            for (int frame = 0; frame < frames; frame++) {
                short[] frameCells = sequenceFrames[group][idx3];
                short cell = GameCanvas.readU8(GameCanvas.animData, pos5);
                pos5++;
                frameCells[frame] = cell;
                byte[] durations = sequenceDurations[group][idx3];
                byte[] durationData = GameCanvas.animData;
                int durationPos = pos5;
                pos5++;
                durations[frame] = durationData[durationPos];
            }
        }
    }

    /**
     * loadGroup must have run at least once, since the table arrays are created there. Later draws
     * of this group index null until it is loaded again.
     */
    static final void unloadGroup(int group) {
        srcX[group] = null;
        srcY[group] = null;
        srcWidth[group] = null;
        srcHeight[group] = null;
        cellX[group] = null;
        cellY[group] = null;
        cellOffsetX[group] = null;
        cellOffsetY[group] = null;
        pieceIndex[group] = null;
        pieceOffsetX[group] = null;
        pieceOffsetY[group] = null;
        sequenceFrames[group] = null;
        sequenceDurations[group] = null;
    }

    final void renderLayer(Graphics graphics, int targetLayer) {
        if (this.hidden) {
            return;
        }
        if (this.layer != targetLayer) {
            return;
        }
        drawFrame(graphics, this.frameIndex);
    }

    final void drawFrame(Graphics graphics, int unused) {
        short cell = sequenceFrames[this.group][this.sequence][this.frameIndex];
        // Offsets are masked to 0-255. A stored byte of -56 yields 200, so baseY 300 gives originY
        // 100.
        int originY = this.baseY - (255 & cellOffsetY[this.group][cell]);
        int originX = this.baseX - (255 & cellOffsetX[this.group][cell]);
        int drawX = originX - GameCanvas.cameraX;
        int drawY = originY - GameCanvas.cameraY;
        // Pieces are drawn from last to first, so piece 0 lands on top.
        for (int piece = pieceIndex[this.group][cell].length - 1; piece >= 0; piece--) {
            short spriteIndex = pieceIndex[this.group][cell][piece];
            GameCanvas.drawImageRegion(graphics, (byte) this.transform, srcX[this.group][spriteIndex], srcY[this.group][spriteIndex], srcWidth[this.group][spriteIndex] & 255, srcHeight[this.group][spriteIndex] & 255, drawX + (255 & pieceOffsetX[this.group][cell][piece]), drawY + (255 & pieceOffsetY[this.group][cell][piece]), 0, this.group == 20);
        }
    }

    final void advanceFrame() {
        if (this.hidden) {
            return;
        }
        // frameTick runs from 0 to duration-1, so a duration of 3 holds the frame for three calls.
        // A duration of 0, 1 or a negative byte advances on every call.
        if (this.frameTick < sequenceDurations[this.group][this.sequence][this.frameIndex] - 1) {
            this.frameTick = (short) (this.frameTick + 1);
            return;
        }
        // With holdLastFrame set, the player stops on whichever frame has used up its ticks, not
        // only the last one.
        if (this.holdLastFrame) {
            return;
        }
        if (this.frameIndex < sequenceFrames[this.group][this.sequence].length - 1) {
            this.frameIndex++;
            this.frameTick = (short) 0;
        } else if (this.looping) {
            this.frameTick = (short) 0;
            this.frameIndex = 0;
        }
    }

    /**
     * frame is not checked; it must be a valid index in the new sequence, or the next draw or
     * advance throws.
     */
    final void setSequence(int sequence, int frame) {
        this.sequence = sequence;
        this.frameTick = (short) 0;
        this.frameIndex = frame;
    }

    /**
     * True only for a sequence that does not loop and has reached the final tick of its last
     * frame. Sequence -1 is tested first, so no table is indexed with it.
     */
    final boolean isSequenceDone() {
        return (this.sequence == -1 || this.looping || this.frameIndex < sequenceFrames[this.group][this.sequence].length - 1 || this.frameTick < sequenceDurations[this.group][this.sequence][this.frameIndex] - 1) ? false : true;
    }
}
