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
        this.state = 0;
        this.hidden = false;
        this.frameTick = 0;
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
        // Position of this group's data, past the header
        int pos = GameCanvas.animOffsets[group] + (GameCanvas.animCount * 4) + 2;
        // The header skipped here is four bytes per group plus two; with 10 groups that is 42
        // bytes.
        short flags = GameCanvas.readU8(GameCanvas.animData, pos++);
        // Bit 0 of the flags widens source X to two bytes and bit 1 widens source Y. Width and
        // height are always one byte each.
        boolean xIs16Bit = (flags & 1) != 0;
        boolean yIs16Bit = (flags & 2) != 0;
        short srcCount = GameCanvas.readU8(GameCanvas.animData, pos++);
        srcX[group] = new short[srcCount];
        srcY[group] = new short[srcCount];
        srcWidth[group] = new byte[srcCount];
        srcHeight[group] = new byte[srcCount];
        // Fields are read strictly in data order, so pos must advance by exactly the bytes each
        // field takes.
        for (int idx = 0; idx < srcCount; idx++) {
            if (xIs16Bit) {
                srcX[group][idx] = GameCanvas.readU16(GameCanvas.animData, pos);
                pos += 2;
            } else {
                srcX[group][idx] = GameCanvas.readU8(GameCanvas.animData, pos++);
            }
            if (yIs16Bit) {
                srcY[group][idx] = GameCanvas.readU16(GameCanvas.animData, pos);
                pos += 2;
            } else {
                srcY[group][idx] = GameCanvas.readU8(GameCanvas.animData, pos++);
            }
            srcWidth[group][idx] = GameCanvas.animData[pos++];
            srcHeight[group][idx] = GameCanvas.animData[pos++];
        }
        short cellCount = GameCanvas.readU8(GameCanvas.animData, pos++);
        cellX[group] = new short[cellCount];
        cellY[group] = new short[cellCount];
        cellOffsetX[group] = new byte[cellCount];
        cellOffsetY[group] = new byte[cellCount];
        pieceIndex[group] = new short[cellCount][];
        pieceOffsetX[group] = new byte[cellCount][];
        pieceOffsetY[group] = new byte[cellCount][];
        // Each cell holds x, y, two offsets and a piece count, followed by three bytes per piece.
        for (int cell = 0; cell < cellCount; cell++) {
            cellX[group][cell] = GameCanvas.readU8(GameCanvas.animData, pos++);
            cellY[group][cell] = GameCanvas.readU8(GameCanvas.animData, pos++);
            cellOffsetX[group][cell] = GameCanvas.animData[pos++];
            cellOffsetY[group][cell] = GameCanvas.animData[pos++];
            short pieces = GameCanvas.readU8(GameCanvas.animData, pos++);
            pieceIndex[group][cell] = new short[pieces];
            pieceOffsetX[group][cell] = new byte[pieces];
            pieceOffsetY[group][cell] = new byte[pieces];
            for (int piece = 0; piece < pieces; piece++) {
                pieceIndex[group][cell][piece] = GameCanvas.readU8(GameCanvas.animData, pos++);
                pieceOffsetX[group][cell][piece] = GameCanvas.animData[pos++];
                pieceOffsetY[group][cell][piece] = GameCanvas.animData[pos++];
            }
        }
        short sequenceCount = GameCanvas.readU8(GameCanvas.animData, pos++);
        sequenceFrames[group] = new short[sequenceCount][];
        sequenceDurations[group] = new byte[sequenceCount][];
        // Each sequence is a frame count followed by a cell index and a duration byte for each
        // frame.
        for (int seq = 0; seq < sequenceCount; seq++) {
            short frames = GameCanvas.readU8(GameCanvas.animData, pos++);
            sequenceFrames[group][seq] = new short[frames];
            sequenceDurations[group][seq] = new byte[frames];
            for (int frame = 0; frame < frames; frame++) {
                sequenceFrames[group][seq][frame] = GameCanvas.readU8(GameCanvas.animData, pos++);
                sequenceDurations[group][seq][frame] = GameCanvas.animData[pos++];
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
            this.frameTick++;
            return;
        }
        // With holdLastFrame set, the player stops on whichever frame has used up its ticks, not
        // only the last one.
        if (this.holdLastFrame) {
            return;
        }
        if (this.frameIndex < sequenceFrames[this.group][this.sequence].length - 1) {
            this.frameIndex++;
            this.frameTick = 0;
        } else if (this.looping) {
            this.frameTick = 0;
            this.frameIndex = 0;
        }
    }

    /**
     * frame is not checked; it must be a valid index in the new sequence, or the next draw or
     * advance throws.
     */
    final void setSequence(int sequence, int frame) {
        this.sequence = sequence;
        this.frameTick = 0;
        this.frameIndex = frame;
    }

    /**
     * True only for a sequence that does not loop and has reached the final tick of its last
     * frame. Sequence -1 is tested first, so no table is indexed with it.
     */
    final boolean isSequenceDone() {
        return !(this.sequence == -1 || this.looping || this.frameIndex < sequenceFrames[this.group][this.sequence].length - 1 || this.frameTick < sequenceDurations[this.group][this.sequence][this.frameIndex] - 1);
    }
}
