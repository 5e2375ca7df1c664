/*
 * Drives a keypad game on one 176×204 full-screen canvas: a thread repaints about every 40 ms,
 * paint turns key events into per-frame pressed bits, and updateScreen dispatches on screenState
 * to the staged startup loader, data-driven menus, staged level loading, the per-frame game loop,
 * the end-of-level curtain or the network activation screens. Almost all state is static and
 * shared by these stages, so each relies on earlier ones having run, such as menus needing the
 * text table read at startup. Data comes from length-prefixed binary resources; settings, progress
 * and high scores persist in one record store, the activation flag in another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas
        implements Runnable {
    /**
     * Alternates between 0 and 1; runGameFrame flips it first thing on every game frame.
     */
    static byte frameFlip = 0;
    /**
     * Map of the current level; built in loading step 8 unless the level is reloaded with
     * skipIntro, and dropped by endLevel after its objects are released.
     */
    static GameMap levelMap = null;
    /**
     * Top-left corner of the view in map pixels; updateCamera keeps it within
     * 0..GameMap.maxScrollX and 0..GameMap.maxScrollY, and runGameFrame hands it to GameMap as the
     * view target each frame.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Number of playable clips, one less than the offset count in the sound resource because the
     * last offset only marks where the final clip ends.
     */
    static int soundCount;
    static boolean soundOn = false;
    /**
     * Each clip sits in its own in-memory stream; startSound rewinds the stream before building a
     * player from it, so a clip can be replayed.
     */
    static ByteArrayInputStream[] soundData = null;
    static int[] soundOffsets = null;
    static Player currentPlayer = null;
    static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    /**
     * Frames since the last startSound; while a player exists, startSound ignores requests made
     * within two frames of the previous one.
     */
    public static int soundTicks = 0;
    /**
     * Set when the pause menu opens so the sound toggle in menus does not restart the tune; menu
     * action 13 clears it again.
     */
    static boolean soundSuppressed = false;
    /**
     * Key bits as of the previous paint; paint compares it with heldKeys to derive pressedKeys.
     */
    static int prevKeys = 0;
    /**
     * Bits that went down in this frame only, computed once per paint; menus and the activation
     * screens read this so a held key acts once.
     */
    static int pressedKeys = 0;
    /**
     * Key bits written by keyPressed and keyRepeated, which replace the whole value with one key's
     * bit, so only the most recent key counts as held.
     */
    static int heldKeys = 0;
    /**
     * Collects the bit of a released key that heldKeys no longer contained; clearKeys resets it.
     */
    static int releasedKeys = 0;
    /**
     * Result text written by the activation thread and laid out by screenState 40.
     */
    public static String statusMessage;
    /**
     * Frame counter of the waiting screen; its value mod 6 gives the number of trailing dots, 0 to
     * 5.
     */
    public static int loadingDots = 0;
    /**
     * Font of the activation screens: face 64, style 0 and size 8 are the platform's proportional
     * face, plain style and small size.
     */
    public static final Font textFont = Font.getFont(64, 0, 8);
    /**
     * Written by the activation thread and polled by screenStates 30 and 40: netDone ends the
     * wait, netSuccess decides whether select leads to the menu or back to the prompt.
     */
    public static boolean netDone = false;
    public static boolean netSuccess = false;
    /**
     * Stream of the resource being read; loadResource nulls it after closing.
     */
    static InputStream resourceStream = null;
    /**
     * Animation table from /a.bin: a 16-bit count then that many 32-bit offsets; it is held during
     * startup and level loading and released once they finish.
     */
    static byte[] animData = null;
    static int animCount = 0;
    static int[] animOffsets = null;
    /**
     * Ends the run loop, which then destroys the MIDlet.
     */
    static boolean exitRequested;
    /**
     * Top-level mode read by updateScreen: 0 and 1 logos with startup loading, 2 playing, 3 menus,
     * 4 level loading, 5 leaving a level, 6 end-of-level curtain, 20, 30 and 40 the activation
     * prompt, wait and result.
     */
    static int screenState = 0;
    /**
     * Step counter shared by startup and level loading; drawProgressBar also advances it, and
     * stepTimer holds the step total the bar is scaled against.
     */
    static short stateStep = 0;
    static byte stepTimer = 0;
    /**
     * Set by pauseGame; makes drawProgressBar repaint the background because loading started from
     * a pause overlay.
     */
    static boolean overlayShown = false;
    /**
     * Set by menu action 8; level loading then skips building the map, its tile images, the sort
     * buffers, the path graph and the animation table, and step 21 clears it again.
     */
    static boolean skipIntro = false;
    static Random random = new Random();
    /**
     * Bresenham state of the camera glide prepared by startPath: error term, unit step per axis,
     * clamped target and doubled deltas.
     */
    static int pathError = 0;
    static int pathStepX;
    static int pathStepY;
    static int targetX;
    static int targetY;
    static int pathDeltaY = 0;
    static int pathDeltaX = 0;
    /**
     * True while the camera glides toward targetX/targetY; during the glide handleInput returns
     * before any cursor movement.
     */
    public static boolean pathActive = false;
    /**
     * Cursor speed: keyReleased resets it to 1 and accelerate adds 3 per frame while it is under
     * 59, so it runs 1, 4, 7 ... 58, 61; movePlayer moves (moveSpeed >> 2) + 1 pixels, from 1 px
     * up to 16 px at 61.
     */
    static short moveSpeed = 4;
    static short maxMoveSpeed = 59;
    static short accelStep = 3;
    /**
     * Cursor position of the last accepted pose-0 order; pressing fire again at the same spot does
     * not repeat it.
     */
    static int lastTargetX = 0;
    static int lastTargetY = 0;
    /**
     * Last shot: [0] the firing object's index, [1] an extra argument, [2] and [3] the aimed
     * position; runGameFrame resets [0] to -1 every frame, so the marker lasts one frame.
     */
    public static int selectedIndices[] = {-1, -1, -1, -1};
    /**
     * Eight facings as unit steps in screen coordinates, clockwise from up: 0 up, 2 right, 4 down,
     * 6 left; camera look-ahead and cursor placement scale them by shifting.
     */
    public static final byte directions[][] = {
            {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };
    /**
     * Cursor pose at the start of handleInput, compared after updateCursor to detect pose changes.
     */
    static int prevPose;
    /**
     * Slot highlighted before the last selection change, so drawHud can repaint just that panel.
     */
    static byte prevSelected;
    /**
     * Three per-slot flags that make drawHud repaint a unit's bar; the array exists only between
     * resetUnitState and clearUnitState, which is why some callers test it for null.
     */
    static boolean[] redrawFlags;
    /**
     * hudDirty asks drawHud to repaint the panels of the bottom strip; hudRefresh widens that to
     * all three slot panels instead of only the changed ones.
     */
    static boolean hudDirty = true;
    static boolean hudRefresh = true;
    /**
     * Incremented once per paint; hint pacing compares it with lastHintTick.
     */
    static long frameTicks = 0L;
    /**
     * Banner state: msgTimer counts frames within a phase, msgFrames counts remaining phases (even
     * phases show text, odd ones hide it).
     */
    static int msgTimer = 0;
    static int msgFrames = 0;
    /**
     * Vertical gap that spreads the banner lines evenly over the 18-pixel strip.
     */
    static int msgLineGap;
    /**
     * Asks drawHud to redraw the slot frames once; raised when the selection or heal target
     * changes.
     */
    static boolean actionDirty = true;
    /**
     * Set by updateCamera when the selected role-1 unit and the cursor cannot both fit on screen;
     * the camera then follows the cursor, drawCrosshair runs and fire is ignored.
     */
    static boolean cameraLocked = false;
    /**
     * True while the canvas is hidden; the run loop then stops repainting.
     */
    static boolean paused = false;
    /**
     * Image slots 0..37; slot i is read from resource /i(i+1) on demand and its width and height
     * are cached in the arrays below.
     */
    static Image[] images = new Image[38];
    static int[] imageWidths = new int[38];
    static int[] imageHeights = new int[38];
    /**
     * Glyph advance tables from /fs and /fss; glyphOffsets and glyphOffsets2 hold their running
     * sums, built in startup step 5.
     */
    static byte[] glyphAdvances = null;
    static byte[] glyphAdvances2 = null;
    /**
     * Maps a character code 0..255 to a glyph index, -1 where no glyph exists; filled in startup
     * step 7.
     */
    static byte[] charCodeMap = null;
    static short[] glyphOffsets = null;
    static short[] glyphOffsets2 = null;
    /**
     * Offset inside an image's bytes to which loadImage copies imageDataSizes*3+4 bytes taken from
     * imageDataOffsets before decoding, so one file decodes differently depending on the copied
     * block.
     */
    static int scratchOffset = 41;
    static short[] imageDataOffsets = new short[38];
    static short[] imageDataSizes = new short[38];
    /**
     * Which version of image 11 is loaded: 0 for levels below 6, 1 for level 6 and up; the initial
     * 2 matches neither, which forces the first load.
     */
    static byte bgVariant = 2;
    /**
     * Number of GameMap.objects slots that the per-frame update and draw loops scan.
     */
    static int entityCount;
    /**
     * Index into GameMap.objects of the unit taking orders; selectNextUnit cycles it through 0..2.
     */
    static byte selectedEntity = -1;
    /**
     * Slots at the start of GameMap.objects counted as survivors and checked for injuries; a value
     * of 1 also enables single-unit target picking in runGameFrame.
     */
    static int liveEntities = 0;
    /**
     * Depth sort buffers: baseY keys and the matching object indices, sized during level loading
     * to the number of objects in draw state 1.
     */
    static int[] sortKeys = null;
    static short[] sortIndices = null;
    /**
     * Despite its use here, counts the draw-state-1 objects found at level load, which sizes the
     * sort buffers.
     */
    int menuCount = 0;
    /**
     * Entries of the sort buffers filled at the last sort; drawing reuses them between sorts.
     */
    int visibleCount = 0;
    /**
     * Out-parameters of partition: [0] start of the right part, [1] end of the left part.
     */
    int[] sortRange = new int[2];
    /**
     * Frames left until the next depth sort: a sort sets it to 3, so sorting happens every fourth
     * frame; removing an object sets it to 0 so the next frame sorts again.
     */
    static byte sortDelay = 0;
    /**
     * Unit used only as a drawable for the star rank on results and record screens; built at
     * startup.
     */
    static Unit rankSprite;
    /**
     * Effect sprites created during level loading in fixed slot groups (0..4, 5..7, 8..12, 13..17,
     * 18..20 on odd levels only, 21); a slot is active while its reloadTime is 0 or more, holding
     * the index of the object it belongs to.
     */
    static Unit[] units = new Unit[22];
    /**
     * Cursor sprite moved by the keypad; its sprite sequence is the pose that tells which order
     * fire gives.
     */
    static Unit player;
    /**
     * Extra unit created only on odd levels.
     */
    static Unit companion;
    /**
     * Set when the cursor moved; handleInput clears it after calling updateCursor, so updateCursor
     * sees the previous frame's value.
     */
    static boolean playerMoved = false;
    static int bgColor = 0;
    /**
     * Current level 0..11; savedLevel is the stored progress and becomes -1 once the campaign is
     * completed.
     */
    static byte level = 0;
    static byte savedLevel = -1;
    /**
     * True in the campaign, false when a single mission was picked from the mission list.
     */
    static boolean inGame = false;
    /**
     * Logo timing: logoStart is when the current logo appeared; logoPause holds the hide timestamp
     * while hidden and becomes the hidden duration in showNotify, so hidden time does not count
     * toward the two seconds.
     */
    static long logoStart = 0L;
    static long logoPause = 0L;
    static long frameStart;
    /**
     * Frames until the end-of-mission tally; onEntityRemoved sets it to 2, runGameFrame counts it
     * down, and at 0 the curtain starts.
     */
    static short transitionCountdown = -1;
    /**
     * Frames, counting down from 10, during which fire is swallowed after a shot pose returns to
     * pose 0; -1 means inactive.
     */
    static byte blockedTicks = -1;
    /**
     * Play time in ms accumulated across pauses; playStart marks when the current stretch began.
     */
    static long playTime;
    static long playStart;
    /**
     * Per-category event counters raised by addScore and shown as result lines.
     */
    static short[] scoreCounters = new short[4];
    /**
     * Frames since the results screen was built; no digit may settle before it reaches 5.
     */
    static short statRefresh = 0;
    /**
     * Six rolling counters of up to ten digits: digit count, digits on display, index of the digit
     * still rolling, and target digits, all least significant first.
     */
    static short[] digitCounts = new short[6];
    static byte[][] digitValues = new byte[6][10];
    static byte[] digitPos = new byte[6];
    static byte[][] digitTargets = new byte[6][10];
    /**
     * score is the current level's score, points the campaign total, stars the rank, also used as
     * the rank sprite's sequence.
     */
    static short score;
    static short points;
    static byte stars;
    /**
     * Survivors counted at the tally; three survivors on a win earn an extra star, and bonusShown
     * then adds the bonus text to the results.
     */
    static byte bonusCount = 0;
    static boolean bonusShown = false;
    /**
     * Width of the closing curtain in drawIntro, growing 10 per frame; introTicks counts frames
     * after it passed 90.
     */
    static short introWidth;
    static long introTicks;
    /**
     * Font height, refreshed every paint; the initial 8 only seeds msgBoxHeight and boxHeight at
     * class load: 5*(8+1)+4 = 49 and 9*(8+1)+8-1 = 88.
     */
    private static int lineHeight = 8;
    static int smallGap = 10;
    static int itemGap = 6;
    static final int msgBoxHeight = 5 * (GameCanvas.lineHeight + 1) + 4;
    static final int boxHeight = 9 * (GameCanvas.lineHeight + 1) + 8 - 1;
    /**
     * Graphics of the current paint, kept so wrapText and measureText can use its font from code
     * outside paint.
     */
    static Graphics graphics;
    Font canvasFont;
    static int currentSoundId = -1;
    /**
     * Per-language strings used to draw the language menu in every language: [0] header, [1]
     * entry, [2] left and [3] right soft key, taken from strings 2, 3, 0 and 63 of each block.
     */
    private static String[][] textTable;
    /**
     * The 152 strings of the selected language, indexed by text id through getText.
     */
    private static String[] textStrings;
    /**
     * Number of language blocks in the string file.
     */
    private static byte textRows;
    private static byte language = 0;
    /**
     * Inverse of soundOn (0 when sound is on), used as the selected index of the sound menu.
     */
    private static byte soundOnFlag = 0;
    /**
     * Three briefing text ids per level, for levels 0..11.
     */
    static final short briefingTextIds[][] = {
            {79, 80, 81}, {82, 83, 84}, {85, 86, 87}, {88, 89, 90}, {91, 92, 93}, {94, 95, 96},
            {97, 98, 99}, {100, 101, 102}, {103, 104, 105}, {106, 107, 108}, {109, 110, 111},
            {112, 113, 114}};
    /**
     * frameTicks at which the last hint dialog closed; a new hint needs 80 more frames.
     */
    static long lastHintTick = 0L;
    /**
     * Bits of hints already shown in this level; showDialog ORs the hint's bit in, and level
     * loading clears it.
     */
    static long actionMask = 0L;
    /**
     * dialogOpen freezes the game frame behind a text box; dialogConfirm adds the choice to end
     * the mission with '0'.
     */
    static boolean dialogOpen = false;
    static boolean dialogConfirm = false;
    /**
     * Toggled by menu action 4; while false no tutorial hints appear.
     */
    static boolean effectsOn = true;
    /**
     * Number of unlocked missions; setScreen enables that many entries of the mission list.
     */
    static byte difficulty = 1;
    /**
     * Menu tables from /menu.bin indexed by screen id: selected entry, title text, left and right
     * soft key texts, back target, layout type, and per entry flags, text id, action and target
     * screen.
     */
    static byte[] menuIndex;
    static short[] menuTextIds;
    static short[][] menuActions;
    static byte[] menuNext;
    static byte[] menuType;
    static byte[][] menuFlags;
    static short[][] menuIds;
    static byte[][] menuArg1;
    static byte[][] menuArg2;
    /**
     * screen is the menu shown in screenState 3; prevScreen the one before, which setScreen uses
     * to tailor the new one.
     */
    static byte prevScreen;
    static byte screen;
    /**
     * menuDirty repaints after input; menuRedraw forces a full rebuild on first display or after
     * the canvas returns.
     */
    static boolean menuDirty = false;
    static boolean menuRedraw = true;
    /**
     * When true list navigation wraps past the ends; when false it stops at the first or last
     * selectable entry.
     */
    static boolean reverseNav = false;
    /**
     * Draws scroll arrows above and below scrolling lists when true.
     */
    static boolean showFrame = false;
    /**
     * Lowest and highest selectable entry of the list last drawn; drawMenuItem picks arrow images
     * from them.
     */
    static int firstSelectable = -1;
    static int lastSelectable = 50;
    /**
     * Counter 0..7 that shifts the selection arrows 0 to 3 pixels.
     */
    static int arrowPhase = 0;
    /**
     * y of the selected row, so the cheap redraw can repaint only that row.
     */
    static int menuY;
    /**
     * Wrapped text lines shared by banners, dialogs and text menus; setScreen, showMessage and
     * showDialog empty it by zeroing lineCount.
     */
    private static String[] lines = new String[150];
    private static int lineCount = 0;
    private static int scrollOffset;
    /**
     * Name entry: four characters, cursor position, allowed characters, edit buffer and the stored
     * name.
     */
    private static byte inputLength = 4;
    private static byte cursorPos;
    private static String charset;
    private static StringBuffer inputBuffer;
    private static String playerName;
    /**
     * First high-score row shown; three rows fit.
     */
    private static byte nameScroll = 0;
    /**
     * High-score table of up to ten entries kept best first; scores are stored as decimal strings.
     */
    static byte maxRecords = 10;
    static byte recordCount = 0;
    static String[] recordNames = new String[GameCanvas.maxRecords];
    static String[] recordScores = new String[GameCanvas.maxRecords];
    static byte[] recordStars = new byte[GameCanvas.maxRecords];
    /**
     * moveClear tells whether the cursor spot can be reached; moveBlocked caches the last
     * isBlocked result between cursor moves.
     */
    boolean moveClear = true;
    boolean moveBlocked = false;
    /**
     * Mission tallies: enemies left, goals and goals done, changed-goal flag and last goal type,
     * pending objects, extras and key objects.
     */
    static byte enemyLeft = 0;
    static byte goalCount = 0;
    static byte doneCount = 0;
    static boolean statChanged = false;
    static short lastStarType = 0;
    static byte pendingCount = 0;
    static byte extraCount = 0;
    static byte keyCount = 0;
    /**
     * Mission outcome: 0 playing, 1 goals done with pending objects left, 2 won, 4 lost, 8 ended
     * by choice, 9 pending objects done with goals left.
     */
    static byte gameState = 0;
    /**
     * Activation order data; the request path and the prompt use entry 2.
     */
    public static final String[] orderCodes = {"SERVICE_ID_1", "SERVICE_ID_2", "SERVICE_ID_3"};
    public static final String[] orderPrices = {"本业务免费。", "本业务5元。", "本业务8元。"};
    /**
     * Request path appended to the host in fetchOrder.
     */
    public static final String orderUrl = new StringBuffer()
            .append("/bizcontrol/OrderSingleGame?sender=202&cpId=CP_ID&cpServiceId=").append(orderCodes[2])
            .append("&channelId=1000").toString();
    /**
     * True until activation succeeds; read from its own record store, and while true startup
     * routes to the activation prompt instead of the menu.
     */
    public static boolean trialOnly = true;

    /**
     * Makes the canvas current, starts the repaint thread, switches to full screen and reads the
     * activation flag; the thread waits 40 ms before its first repaint.
     */
    GameCanvas() {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
        loadTrialFlag();
    }

    /**
     * Loads image slot index once from /i(index+1); a filled slot is kept. When imageDataOffsets
     * is set, a block is copied within the bytes to scratchOffset first. Any failure leaves the
     * slot null and the cached size unchanged.
     */
    static final void loadImage(int index) {
        if (images[index] != null) {
            return;
        }
        try {
            byte data[];
            data = loadResource("/i" + (index + 1));
            if (imageDataOffsets[index] != 0)
                System.arraycopy(data, imageDataOffsets[index], data, scratchOffset, imageDataSizes[index] * 3 + 4);
            images[index] = Image.createImage(data, 0, data.length);
            imageWidths[index] = images[index].getWidth();
            imageHeights[index] = images[index].getHeight();
        } catch (Exception ex) {
        }
    }

    /**
     * Counts one event in a result category and adds its points to the level score.
     */
    static final void addScore(short index, short pts) {
        scoreCounters[index]++;
        score += pts;
    }

    /**
     * Forgets all key state, so a key still down when screens change does not act again on the new
     * screen.
     */
    static final void clearKeys() {
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Draws objects whose sprite state equals layer in slot order; runGameFrame uses layer 0 under
     * the sorted objects and layer 2 above the map's upper layer.
     */
    final void drawLayer(Graphics gfx, byte layer) {
        for (int i = 0; i < entityCount; i++) {
            if (GameMap.objects[i] != null && GameMap.objects[i].sprite.state == layer)
                GameMap.objects[i].draw(gfx);
        }
    }

    /**
     * One Hoare partition step on sortKeys around the middle key, swapping sortIndices alongside.
     * Example keys {5,1,4} over 0..2: pivot 1; left stops at 0, right moves to 1; the swap gives
     * {1,5,4}, left 1, right 0, so sortRange becomes {1,0}.
     */
    final void partition(int left, int right) {
        int pivot = sortKeys[left + right >> 1];
        while (true) {
            if (sortKeys[left] < pivot) {
                left++;
                continue;
            }
            for (; sortKeys[right] > pivot; right--) ;
            if (left <= right) {
                int key = sortKeys[left];
                sortKeys[left] = sortKeys[right];
                sortKeys[right] = key;
                short index = sortIndices[left];
                sortIndices[left] = sortIndices[right];
                sortIndices[right] = index;
                left++;
                right--;
            }
            if (left > right) {
                sortRange[0] = left;
                sortRange[1] = right;
                return;
            }
        }
    }

    /**
     * Sorts keys ascending; sortRange[0] is saved before the first recursive call because that
     * call overwrites the shared sortRange.
     */
    final void quickSort(int low, int high) {
        if (low < high) {
            partition(low, high);
            int next = sortRange[0];
            quickSort(low, sortRange[1]);
            quickSort(next, high);
        }
    }

    /**
     * Draws state-1 objects in range from smallest to largest baseY so lower objects cover higher
     * ones. The list is rebuilt and sorted only when sortDelay is 0; between sorts the previous
     * order is reused, so moving objects can overlap in stale order for up to three frames.
     */
    final void drawSortedEntities(Graphics graphics) {
        int i = 0;
        if (sortDelay == 0) {
            visibleCount = 0;
            for (short i1 = 0; i1 < entityCount; i1++) {
                if (GameMap.objects[i1] != null && GameMap.objects[i1].sprite.state == 1 && GameMap.objects[i1].inRange) {
                    sortKeys[i] = GameMap.objects[i1].sprite.baseY;
                    sortIndices[i++] = i1;
                    visibleCount++;
                }
            }
            quickSort(0, visibleCount - 1);
            sortDelay = 3;
        } else {
            sortDelay--;
        }
        for (int j = 0; j < visibleCount; j++)
            GameMap.objects[sortIndices[j]].draw(graphics);
    }

    /**
     * Closes a curtain over the screen and then tallies the level. While introWidth is 90 or less
     * it grows by 10; after that introTicks counts, and on the third such frame the method sleeps
     * one second, adds score to points and moves to the next screen.
     */
    final void drawIntro(Graphics gfx) {
        bonusShown = false;
        if (introWidth > 90) {
            introTicks++;
            if (introTicks > 2) {
                waitMillis(1000);
                // Lost missions (gameState 4) add nothing; a win (2) with three survivors adds a
                // star.
                if (inGame && gameState != 4) {
                    points += score;
                    if (gameState == 2 && bonusCount == 3) {
                        stars++;
                        bonusShown = true;
                    }
                }
                bonusCount = 0;
                switch (gameState) {
                    case 2:
                    case 8:
                        if (inGame) {
                            level++;
                            // Finishing level 11 ends the campaign: level -1, copied to savedLevel
                            // below, marks it complete, and the name goes into the high scores.
                            if (level == 12) {
                                level = -1;
                                addRecord(playerName);
                            }
                            // Unlocks the next mission: finishing into level 3 with difficulty 3
                            // raises difficulty to 4.
                            if (level > difficulty - 1)
                                difficulty++;
                            savedLevel = level;
                        }
                        persistData(true);
                        setScreen((byte) 15);
                        screenState = 3;
                        return;

                    case 4:
                        setScreen((byte) 14);
                        screenState = 3;
                        return;

                    default:
                        break;
                }
            }
        } else {introWidth += 10;}
        // Each pass paints a 9-pixel band from the left and its mirror from the right edge at 179,
        // then a 1-pixel line; the extra i1 += 9 plus the loop increment advances 10 pixels per
        // pass, so introWidth 50 paints five bands per side.
        for (int i1 = 0; i1 < introWidth; i1++) {
            gfx.setColor(7559982);
            gfx.fillRect(i1, 0, 9, 204);
            gfx.fillRect(179 - i1 - 9, 0, 9, 204);
            i1 += 9;
            gfx.setColor(4465668);
            gfx.fillRect(i1, 0, 1, 204);
            gfx.fillRect(179 - i1 - 1, 0, 1, 204);
        }

        // Text 64 after a loss, 121 otherwise, centred across the full width at y 102.
        drawText(gfx, getText(gameState == 4 ? 64 : 121), 0, 102, (byte) 4, 1, 176);
    }

    /**
     * True when any bit of mask is already recorded in actionMask.
     */
    static final boolean hintShown(int mask) {
        return (actionMask & mask) != 0L;
    }

    // Shows the tutorial hints of the first two levels, each one only once
    static final void checkHints() {
        // Hints wait until effects are on, no banner shows and at least 80 frames passed since the
        // last dialog closed; each branch returns after one hint, so at most one appears per
        // frame.
        if (effectsOn && msgFrames <= 0 && frameTicks > lastHintTick + 80L) {
            // Level 0 has a single hint with bit 1; level 1 stops checking once actionMask equals
            // 12287, which is every bit from 1 to 2048 plus 8192.
            if (level == 0 && actionMask != 1L) {
                if (!hintShown(1)) {
                    showHint(145, 1);
                    return;
                }
            } else if (level == 1 && actionMask != 12287L) {
                Unit focused = GameMap.objects[selectedEntity];
                // Hint 131 appears when the cursor is in pose 0 more than 22 pixels from the
                // selected unit, 484 being 22 squared.
                if (!hintShown(1) && player.sprite.sequence == 0 && focused != null && !cameraLocked
                        && (focused.sprite.baseX - player.sprite.baseX) * (focused.sprite.baseX - player.sprite.baseX)
                        + (focused.sprite.baseY - player.sprite.baseY) * (focused.sprite.baseY - player.sprite.baseY) > 484) {
                    showHint(131, 1);
                    return;
                }
                if (!hintShown(2) && player.sprite.sequence == 1 && !cameraLocked) {
                    showHint(132, 2);
                    return;
                }
                if (!hintShown(4) && hintShown(1) && focused != null && !cameraLocked) {
                    showHint(133, 4);
                    return;
                }
                // findNearby radii are squared pixel distances: 30976 is 176², 21316 is 146²,
                // 15376 is 124², 23716 is 154², 10404 is 102².
                if (!hintShown(8) && focused != null && !cameraLocked && findNearby(focused, 2, 3, 30976) >= 0) {
                    showHint(134, 8);
                    return;
                }
                if (!hintShown(16) && focused != null && focused.role == 2 && findNearby(focused, 2, 3, 21316) >= 0) {
                    showHint(135, 16);
                    return;
                }
                if (!hintShown(32) && focused != null && focused.role == 2 && Unit.holding) {
                    showHint(136, 32);
                    return;
                }
                if (!hintShown(64) && focused != null && focused.role == 1 && !cameraLocked) {
                    if (!cameraLocked) {
                        showHint(137, 64);
                        return;
                    }
                    actionMask |= 0x40L;
                }
                if (!hintShown(128) && focused != null && focused.role == 1 & cameraLocked) {
                    showHint(138, 128);
                    return;
                }
                if (!hintShown(256) && focused != null && !cameraLocked
                        && (player.sprite.sequence == 3 || player.sprite.sequence == 4)) {
                    showHint(139, 256);
                    return;
                }
                if (!hintShown(512) && focused != null && player.sprite.sequence == 8 && !cameraLocked) {
                    showHint(140, 512);
                    return;
                }
                // Hint 141 appears once any map marker is in range.
                if (!hintShown(1024) && !cameraLocked) {
                    for (int i = 0; i < GameMap.markerCount; i++) {
                        if (GameMap.markers[i] != null && GameMap.markers[i].inRange) {
                            showHint(141, 1024);
                            return;
                        }
                    }
                }
                // The radius depends on the selected unit's role: 124 px for role 2, 154 px for
                // role 1, 102 px otherwise.
                if (!hintShown(2048) && !cameraLocked && focused != null
                        && findNearby(focused, 5, 2, focused.role == 2 ? 15376 : focused.role == 1 ? 23716 : 10404) >= 0) {
                    showHint(142, 2048);
                    return;
                }
                // Hint 143 appears for a role-2 unit when any of the first liveEntities objects is
                // below full health.
                if (!hintShown(4096) && focused != null && focused.role == 2) {
                    for (int i = 0; i < liveEntities; i++) {
                        if (GameMap.objects[i] != null && GameMap.objects[i].health < GameMap.objects[i].maxHealth) {
                            showHint(143, 4096);
                            return;
                        }
                    }
                }
                if (!hintShown(8192) && focused != null && focused.role == 2 && findNearby(focused, 3, 7, 15376) >= 0) {
                    showHint(144, 8192);
                    return;
                }
            }
        }
    }

    /**
     * Returns the first object index of the given kind and role that is in range and closer than
     * the square root of maxDistSq to unit, comparing squared distances so no root is taken; -1
     * when none.
     */
    private static int findNearby(Unit unit, int kind, int role, int maxDistSq) {
        for (int i = 0; i < GameMap.objects.length; i++) {
            Unit other = GameMap.objects[i];
            if (other != null && other.kind == kind && other.role == role && other.inRange
                    && (other.sprite.baseX - unit.sprite.baseX) * (other.sprite.baseX - unit.sprite.baseX)
                    + (other.sprite.baseY - unit.sprite.baseY) * (other.sprite.baseY - unit.sprite.baseY) < maxDistSq) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One game frame: handles pause and dialogs, advances end-of-mission timing, updates and
     * removes objects, reports outcome changes, applies input, moves the camera, then paints back
     * to front and draws the HUD.
     */
    final void runGameFrame(Graphics gfx) {
        GameCanvas.frameFlip = (byte) (1 - GameCanvas.frameFlip);
        // Either soft key (bits 32 and 64) pauses and opens menu 8.
        if ((pressedKeys & 0x60) != 0) {
            clearKeys();
            pauseGame();
            setScreen((byte) 8);
            screenState = 3;
            return;
        }
        // An open dialog freezes the world: the frame only repaints the box and waits for fire
        // (bit 1, or 4096 from '5') to close it, or for '0' (bit 128) to end the mission when the
        // dialog offers that choice.
        if (dialogOpen) {
            if ((heldKeys & 0x1001) != 0) {
                dialogOpen = false;
                lastHintTick = frameTicks;
                clearKeys();
                return;
            }
            if (dialogConfirm && (heldKeys & 0x80) != 0) {
                dialogOpen = false;
                gameState = 8;
                transitionCountdown = 2;
                clearKeys();
                return;
            }
            // With boxHeight 88 the panel top is (186 - 88 - 40) >> 1 = 29 and the panel is 148
            // tall.
            int boxTop = (186 - boxHeight - 40) >> 1;
            drawPanel(gfx, 4, boxTop, 168, boxHeight + 60, 16350468, 0, 5185065, true);
            boxTop += 5;
            drawLines(gfx, boxTop, 9);
            return;
        }
        checkHints();
        switch (gameState) {
            case 2:
            case 4:
            case 8:
                // Counts down the two frames set by onEntityRemoved; at zero the tally runs once
                // and screenState 6 starts the curtain.
                transitionCountdown--;
                if (transitionCountdown == 0) {
                    introWidth = 0;
                    introTicks = 0L;
                    loadBackground();
                    if (gameState != 4) {
                        playTime += System.currentTimeMillis() - playStart;
                        int seconds = (int) (playTime / 1000L);
                        // Time bonus: even levels allow 300 s, odd ones 900 s; finishing an odd
                        // level after 600 s adds 300, while overtime adds nothing.
                        int timeLeft = (level % 2 == 0 ? 300 : 900) - seconds;
                        if (timeLeft > 0) {
                            score += timeLeft;
                        }
                        bonusCount = 0;
                        // Each surviving object among the first liveEntities adds its health plus
                        // 100, and a win adds 500 more.
                        for (int i1 = 0; i1 < liveEntities; i1++)
                            if (GameMap.objects[i1] != null) {
                                bonusCount++;
                                score += GameMap.objects[i1].health + 100;
                            }
                        if (gameState == 2)
                            score += 500;
                    }
                    screenState = 6;
                    return;
                }
                break;

            default:
                break;
        }
        // Finished objects free their marker, may change the outcome, are released and their slot
        // emptied; sortDelay 0 forces a fresh depth sort because the sort buffer may still point
        // at the emptied slot.
        int removed = 0;
        for (int k = 0; k < entityCount; k++)
            if (GameMap.objects[k] != null) {
                GameMap.objects[k].update();
                if (GameMap.objects[k].finished) {
                    if (GameMap.objects[k].pendingTarget >= 0) {
                        GameMap.markers[GameMap.objects[k].pendingTarget] = null;
                    }
                    if (onEntityRemoved(GameMap.objects[k])) {removed = 1;}
                    GameMap.objects[k].release(false);
                    GameMap.objects[k] = null;
                    sortDelay = 0;
                }
            }

        for (int k = 0; k < GameMap.markerCount; k++) {
            if (GameMap.markers[k] != null) {GameMap.markers[k].update();}
        }
        // Messages follow an outcome change: dialog 124 with the end-mission choice for state 1, a
        // banner for state 9, and hint 150 on a loss with key objects left and no air strikes.
        if (removed != 0) {
            if (gameState == 1) {
                showDialog(124, 0, true);
            } else if (gameState == 9) {
                showMessage(getText(149));
            } else if (gameState == 4 && keyCount > 0 && Unit.airStrikes <= 0) {
                showHint(150, 0);
            }
        } else if (statChanged && lastStarType != 1) {
            // Otherwise a newly completed goal shows text 126 + type - 2 with c0 replaced by goals
            // done and t0 by the goal total; type 3, for instance, uses text 127, and type 1 shows
            // nothing.
            showMessage(replaceFirst(replaceFirst(getText(126 + lastStarType - 2), "c0", String.valueOf(doneCount)),
                    "t0", String.valueOf(goalCount)));
        }
        statChanged = false;
        // Clears the shot marker recorded last frame; any index from 0 to entityCount-1 matches.
        for (int k = 0; k < entityCount; k++)
            if (selectedIndices[0] == k)
                selectedIndices[0] = -1;

        // Per-frame unit flags are cleared here so input and unit logic can raise them again for
        // this frame only.
        Unit.bonusPending = false;
        Unit.readyToExit = false;
        Unit.guarded = false;
        Unit.frozen = false;
        Unit.bleeding = false;
        // Nine trap timers and the alarm count down one per frame until 0.
        for (int i1 = 0; i1 < 9; i1++) {
            if (Unit.trapState[i1] > 0) {Unit.trapState[i1]--;}
        }
        if (Unit.alarmState > 0) {Unit.alarmState--;}
        handleInput();
        // Effect sprites: when a sequence finishes the slot goes inactive (reloadTime -1), and
        // slots 18..20 owned by the selected unit set Unit.exiting as they finish; active slots
        // advance one frame.
        for (int i1 = 0; i1 < 22; i1++) {
            if (units[i1] == null) {
                continue;
            }
            if (units[i1].sprite.isSequenceDone()) {
                if (units[i1].reloadTime == selectedEntity && i1 >= 18 && i1 < 21) {
                    Unit.exiting = true;
                }
                units[i1].sprite.frameIndex = 0;
                units[i1].reloadTime = -1;
            }
            if (units[i1].reloadTime < 0) {continue;}
            Unit arrow = units[i1];
            // Role-7 effects jump 88 px left and 102 px up on frame 0, then slide 22 right and 25
            // down on each later frame.
            if (arrow.role == 7) {
                if (arrow.sprite.frameIndex == 0) {
                    arrow.sprite.baseX -= 88;
                    arrow.sprite.baseY -= 102;
                } else {
                    arrow.sprite.baseX += 22;
                    arrow.sprite.baseY += 25;
                }
            }
            arrow.sprite.advanceFrame();
        }
        // Paint order: map base, layer-0 objects, depth-sorted objects, the map's upper layer,
        // layer-2 objects, markers, active effects, the cursor, the crosshair when locked, and
        // finally the HUD strip.
        updateCamera();
        GameMap.viewTargetX = cameraX;
        GameMap.viewTargetY = cameraY;
        GameMap.updateViewport();
        GameMap.render(gfx, true);
        drawLayer(gfx, (byte) 0);
        drawSortedEntities(gfx);
        // With a single live unit, the cursor targets the frontmost touching object, scanning the
        // sorted list from the largest baseY down.
        if (liveEntities == 1) {
            player.targetSlot = -1;
            for (int i2 = visibleCount - 1; i2 >= 0; i2--)
                if (GameMap.objects[sortIndices[i2]].touchingFocus()) {
                    player.targetSlot = sortIndices[i2];
                    break;
                }

        }
        GameMap.render(gfx, false);
        drawLayer(gfx, (byte) 2);
        for (int i2 = 0; i2 < GameMap.markerCount; i2++) {
            if (GameMap.markers[i2] != null) {GameMap.markers[i2].draw(gfx);}
        }
        for (int i2 = 0; i2 < 22; i2++) {
            if (units[i2] != null && units[i2].reloadTime >= 0) {units[i2].draw(gfx);}
        }

        player.draw(gfx);

        if (cameraLocked) {drawCrosshair(gfx);}

        drawHud(gfx);
    }

    /**
     * Draws four corner brackets and a centre cross over the 176×186 play area, with a label in
     * the bold medium system font, while the camera is locked.
     */
    static final void drawCrosshair(Graphics gfx) {
        gfx.setClip(0, 0, 176, 186);
        gfx.setColor(8387687);

        gfx.fillRect(10, 10, 44, 2);
        gfx.fillRect(122, 10, 44, 2);
        gfx.fillRect(10, 174, 44, 2);
        gfx.fillRect(122, 174, 44, 2);
        gfx.fillRect(10, 12, 2, 44);
        gfx.fillRect(164, 12, 2, 44);
        gfx.fillRect(10, 130, 2, 44);
        gfx.fillRect(164, 130, 2, 44);
        gfx.fillRect(87, 71, 2, 44);
        gfx.fillRect(66, 92, 44, 2);
        gfx.setFont(Font.getFont(0, 1, 0));
        gfx.drawString("SAT", 14, 14, 20);
    }

    /**
     * Fills the whole 176×204 screen and leaves black as the current color.
     */
    static final void fillScreen(Graphics gfx, int color) {
        gfx.setColor(color);
        gfx.fillRect(0, 0, 176, 204);
        gfx.setColor(0, 0, 0);
    }

    /**
     * One startup step per logo frame, chosen by stateStep: saved data, images, rank sprite, glyph
     * tables, sounds, character map, strings and menus in that order. Later frames fall to default
     * and only raise stateStep, which updateScreen uses as the done signal.
     */
    final void runLoadStep(Graphics gfx) {
        switch (stateStep) {
            case 0:
                playerName = "";
                // Loading saved data first sets level, language and sound before strings and menus
                // are read.
                persistData(false);
                break;

            case 1:
                loadImage(4);
                break;

            case 2:
                loadImage(4);
                break;

            case 3:
                loadRankSprite();
                break;

            case 4:
                glyphAdvances = loadResource("/fs");
                glyphAdvances2 = loadResource("/fss");
                loadImage(25);
                break;

            case 5:
                glyphOffsets = new short[glyphAdvances.length];
                // Running sums give each glyph's x position in its strip: advances {5,3,6} give
                // offsets {0,5,8}.
                for (int i1 = 1; i1 < glyphAdvances.length; i1++) {
                    glyphOffsets[i1] = (short) (glyphOffsets[i1 - 1] + glyphAdvances[i1 - 1]);
                }
                glyphOffsets2 = new short[glyphAdvances2.length];
                for (int i1 = 1; i1 < glyphAdvances2.length; i1++) {
                    glyphOffsets2[i1] = (short) (glyphOffsets2[i1 - 1] + glyphAdvances2[i1 - 1]);
                }
                break;

            case 6:
                loadSounds();
                break;

            case 7:
                // Codes are Latin-1 values: digits map to glyphs 0..9, lowercase letters to
                // 10..35, punctuation and accented letters to 36..67, everything else to -1.
                charCodeMap = new byte[256];
                for (int i1 = 0; i1 < charCodeMap.length; i1++) {
                    charCodeMap[i1] = -1;
                }
                for (int i1 = 48; i1 < 58; i1++) {
                    charCodeMap[i1] = (byte) (i1 - 48);
                }
                for (int i1 = 97; i1 <= 122; i1++) {
                    charCodeMap[i1] = (byte) (10 + (i1 - 97));
                }
                charCodeMap[47] = 36;
                charCodeMap[33] = 37;
                charCodeMap[58] = 38;
                charCodeMap[63] = 39;
                charCodeMap[46] = 40;
                charCodeMap[45] = 41;
                charCodeMap[39] = 42;
                charCodeMap[234] = 43; //ê
                charCodeMap[233] = 44; //é
                charCodeMap[232] = 45;
                charCodeMap[231] = 46; //ç
                charCodeMap[246] = 47; //ö
                charCodeMap[34] = 48; //"
                charCodeMap[224] = 49; //à
                charCodeMap[44] = 50; //,
                charCodeMap[250] = 51; //ú
                charCodeMap[241] = 52; //ñ
                charCodeMap[226] = 53; //â
                charCodeMap[243] = 54; //ó
                charCodeMap[170] = 55; //ª
                charCodeMap[161] = 56; //¡
                charCodeMap[237] = 57; //í
                charCodeMap[242] = 58; //ò
                charCodeMap[228] = 59; //ä
                charCodeMap[252] = 60; //ü
                charCodeMap[236] = 61; //ì
                charCodeMap[249] = 62; //ù
                charCodeMap[191] = 63; //¿
                charCodeMap[244] = 64; //ô
                charCodeMap[223] = 65; //ß
                charCodeMap[156] = 66;
                charCodeMap[225] = 67; //á
                break;

            case 8:
                // Reads every language block and keeps the per-language menu strings in textTable.
                loadTextTable(true);
                break;

            case 9:
                // Must follow step 8 because loadMenus sizes menu 0 from textRows; default high
                // scores fill the table when none were saved, and tune 0 becomes current.
                loadMenus();
                if (recordCount == 0) {
                    loadDefaultRecords();
                }
                currentSoundId = 0;
                break;

            default:
                break;
        }
        stateStep++;
    }

    /**
     * Runs garbage collection and sleeps the calling thread; callers here run inside paint, so no
     * frame appears meanwhile.
     */
    static final void waitMillis(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws the loading bar 13 pixels plus a line above the bottom and advances stateStep, so each
     * call moves loading one step; the fill is stateStep * 168 / stepTimer wide, e.g. step 7 of 21
     * fills 56 pixels.
     */
    final void drawProgressBar(Graphics g) {
        if (overlayShown) {
            fillScreen(g, 3147520);
            drawBackground(g);
        }
        g.setColor(65280);
        int barY = (204 - lineHeight) - 3 - 10;
        g.setClip(4, barY, 169, lineHeight + 1);
        g.drawRect(4, barY, 168, lineHeight);
        g.fillRect(4, barY, (stateStep * 168) / stepTimer, lineHeight);
        stateStep++;
    }

    /**
     * Creates the cursor, the odd-level extra unit and the effect slot groups in six parts, one
     * per level-loading step 2..7.
     */
    static final void createUnits(int step) {
        switch (step) {
            case 0:
                player = new Unit(7, 127, 2, 3, (byte) 7, 100, 285);
                if ((level & 1) == 1) {
                    companion = new Unit(10, 200, 20, 0, (byte) 24, 0, 0);
                    return;
                }
                break;

            case 1:
                for (int i1 = 8; i1 < 13; i1++) {
                    units[i1] = new Unit(6, 1, 12, 0, (byte) 23, 0, 0);
                }
                units[4] = new Unit(6, 3, 12, 2, (byte) 23, 0, 0);
                return;

            case 2:
                for (int i1 = 5; i1 < 8; i1++) {
                    units[i1] = new Unit(6, 3, 12, 3, (byte) 23, 0, 0);
                }
                break;

            case 3:
                for (int i1 = 1; i1 < 4; i1++) {
                    units[i1] = new Unit(6, 2, 12, 1, (byte) 23, 0, 0);
                }
                units[0] = new Unit(6, 0, 12, 4, (byte) 23, 0, 0);
                return;

            case 4:
                for (int i1 = 13; i1 < 18; i1++) {
                    units[i1] = new Unit(6, 5, 16, 56, (byte) 31, 0, 0);
                }
                break;

            case 5:
                if ((level & 1) == 1) {
                    for (int i1 = 18; i1 < 21; i1++) {
                        units[i1] = new Unit(6, 6, 18, 0, (byte) 36, 0, 0);
                        units[i1].sprite.looping = false;
                    }
                }
                units[21] = new Unit(6, 7, 13, 0, (byte) 26, 0, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Releases every effect slot, the cursor and the extra unit and nulls them.
     */
    static final void releaseUnits() {
        for (int i = 0; i < 22; i++) {
            if (units[i] != null) {
                units[i].release(true);
                units[i] = null;
            }
        }
        if (player != null) {
            player.release(true);
            player = null;
        }
        if (companion != null) {
            companion.release(true);
            companion = null;
        }
    }

    /**
     * Even levels use images 9, 7 and 8; odd levels image 24.
     */
    static final void loadLevelImages() {
        if ((level & 1) == 0) {
            loadImage(9);
            loadImage(7);
            loadImage(8);
            return;
        }
        loadImage(24);
    }

    /**
     * Drops image 9 on even levels or 24 on odd ones while paused; loadLevelImages brings it back
     * on resume.
     */
    static final void unloadLevelImages() {
        if ((level & 1) == 0) {
            images[9] = null;
            return;
        }
        images[24] = null;
    }

    /**
     * Tears down a level in order: map data, unit state, animation groups, image 12, map objects,
     * effect units, the animation table and sort buffers. Group 19 stays because the results and
     * records screens draw the rank sprite from sprite set 19. With showMenu it then picks the
     * next screen and saves.
     */
    static final void endLevel(boolean showMenu) {
        if (levelMap != null) {
            GameMap.releaseLevelData();
        }
        clearUnitState();
        for (int i = 0; i < animCount; i++) {
            if (i != 19) {
                AnimationPlayer.unloadGroup(i);
            }
        }
        images[12] = null;
        if (levelMap != null) {
            levelMap.releaseObjects();
            levelMap = null;
        }
        releaseUnits();
        unloadAnimations();
        sortKeys = null;
        sortIndices = null;
        if (showMenu) {
            if (inGame) {
                // A completed campaign (savedLevel -1) opens screen 18 and resets points and
                // stars; an ongoing campaign leaves the screen choice to the caller.
                if (savedLevel == -1) {
                    setScreen((byte) 18);
                    screenState = 3;
                    points = 0;
                    stars = 0;
                }
            } else {
                // Single missions return to the mission list, screen 3.
                setScreen((byte) 3);
                screenState = 3;
            }
            persistData(true);
        }
    }

    static final void unloadBackground() {
        images[2] = null;
    }

    final void loadBackground() {
        loadImage(2);
    }

    /**
     * Draws image 2 centred at the top and fills the rest down to y 204 with the menu background
     * color.
     */
    static final void drawBackground(Graphics graphics) {
        graphics.drawImage(images[2], (176 - imageWidths[2]) >> 1, 0, 20);
        graphics.setColor(3147520);
        graphics.fillRect(0, imageHeights[2], 176, 204 - imageHeights[2]);
    }

    /**
     * Entry point of every frame, called from paint. soundTicks counts frames for startSound's
     * restart guard; each case handles one screenState, and transitions set the next state and
     * return.
     */
    final void updateScreen(Graphics graphics) {
        soundTicks++;
        switch (screenState) {
            case 0:
            case 1: {
                // The logo is image 0 or 1, equal to screenState; image 0 is created on first
                // entry and the timer starts then.
                int logo = screenState;
                if (logo == 0 && images[0] == null) {
                    logoStart = System.currentTimeMillis();
                    try {
                        images[0] = Image.createImage("/logo0.png");
                        imageWidths[0] = images[0].getWidth();
                        imageHeights[0] = images[0].getHeight();
                    } catch (Exception exception) {
                    }
                    bgColor = 16777215;
                    logoPause = 0L;
                }
                fillScreen(graphics, bgColor);
                drawImageRegion(graphics, (byte) logo, 0, 0, imageWidths[logo], imageHeights[logo], (176 - imageWidths[logo]) >> 1, (204 - imageHeights[logo]) >> 1, 0, false);
                // Each logo frame also runs one startup step, so loading happens behind the logos.
                runLoadStep(graphics);
                // Two seconds per logo, not counting time the canvas was hidden.
                if (System.currentTimeMillis() - logoStart - logoPause >= 2000L) {
                    if (screenState == 0) {
                        try {
                            images[1] = Image.createImage("/logo.png");
                            imageWidths[1] = images[1].getWidth();
                            imageHeights[1] = images[1].getHeight();
                        } catch (Exception exception) {
                        }
                        screenState++;
                    } else if (screenState == 1 && stateStep > 11) {
                        // The second logo ends only after stateStep passed 11, so all ten startup
                        // steps ran; the background is loaded and the logo images freed.
                        loadImage(logo + 1);
                        if (logo + 1 == 2) {
                            loadBackground();
                        }
                        screenState++;
                        bgColor = 3147520;
                        images[0] = null;
                        images[1] = null;
                        // Without activation the prompt at screenState 20 comes first; otherwise
                        // menu 1 opens with the saved sound choice selected.
                        if (trialOnly) {
                            screenState = 20;
                        } else {
                            screenState = 3;
                            setScreen((byte) 1);
                            menuIndex[1] = soundOnFlag;
                        }
                    }
                    logoStart = System.currentTimeMillis();
                    logoPause = 0L;
                    return;
                }
                break;
            }

            case 2:
                runGameFrame(graphics);
                return;

            case 3:
                drawMenu(graphics, screen);
                return;

            case 4:
                // Level loading, one step per frame; the cases do not advance stateStep, the
                // drawProgressBar call at the end does.
                switch (stateStep) {
                    case 0:
                        waitMillis(300);
                        stepTimer = 21;
                        fillScreen(graphics, 3147520);
                        drawBackground(graphics);
                        break;

                    case 1:
                        if (!overlayShown)
                            unloadBackground();
                        if (!skipIntro) {
                            if (animData == null)
                                loadAnimations();
                            if (level >= 6) {
                                // Frees image 3 on levels 6 and above and image 29 below.
                                images[3] = null;
                            } else {
                                images[29] = null;
                            }
                        }
                        waitMillis(300);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Steps 2..7 create unit groups 0..5.
                        createUnits(stateStep - 2);
                        break;

                    case 8:
                        if (!skipIntro) {
                            levelMap = new GameMap();
                            levelMap.loadLevel();
                        }
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Tile images load in nine parts over steps 9..17; GameMap.initialized is
                        // cleared after the last part.
                        if (!skipIntro) {levelMap.loadTileImages(levelMap.mapData, stateStep - 9);}
                        if (stateStep == 17) {GameMap.initialized = false;}
                        break;

                    case 18:
                        levelMap.loadMaskData();
                        break;

                    case 19:
                        levelMap.loadObjects();
                        // Counts objects in draw state 1 and sizes the depth-sort buffers to
                        // match.
                        if (!skipIntro) {
                            menuCount = 0;
                            visibleCount = 0;
                            sortKeys = null;
                            sortIndices = null;
                            for (int i1 = 0; i1 < entityCount; i1++)
                                if (GameMap.objects[i1] != null && GameMap.objects[i1].sprite.state == 1)
                                    menuCount++;

                            sortKeys = new int[menuCount];
                            sortIndices = new short[menuCount];
                        }
                        // Image 11 is reloaded only when the level crosses between below 6 and 6
                        // or higher; levels 6+ copy the block at offset 113 before decoding.
                        if (level >= 6 && bgVariant != 1 || level < 6 && bgVariant != 0) {
                            images[11] = null;
                            if (level >= 6) {
                                imageDataOffsets[11] = 113;
                            } else {
                                imageDataOffsets[11] = 0;
                            }
                            imageDataSizes[11] = 20;
                            bgVariant = (byte) (level < 6 ? 0 : 1);
                            loadImage(11);
                        }
                        resetUnitState();
                        // With a role-0 selected unit the camera jumps straight to
                        // targetX/targetY.
                        if (GameMap.objects[selectedEntity].role == 0) {
                            cameraX = targetX;
                            cameraY = targetY;
                        }
                        break;

                    case 20:
                        if (!skipIntro) {levelMap.loadPathGraph();}
                        break;

                    case 21:
                        // Final step: draws the full bar, resets mission counters, tallies goals,
                        // enemies and keys from all objects, clears banner, dialog, hints and
                        // keys, loads per-level images, prepares sound 5 and starts play with the
                        // clock running.
                        drawProgressBar(graphics);
                        skipIntro = false;
                        stateStep = 0;
                        score = 0;
                        for (int i = 0; i < scoreCounters.length; i++) {
                            scoreCounters[i] = 0;
                        }
                        gameState = 0;
                        extraCount = 0;
                        doneCount = 0;
                        goalCount = 0;
                        statChanged = false;
                        enemyLeft = 0;
                        pendingCount = 0;
                        keyCount = 0;
                        for (int i = 0; i < GameMap.objects.length; i++) {
                            onEntityAdded(GameMap.objects[i]);
                        }
                        showMessage(null);
                        dialogOpen = false;
                        actionMask = 0L;
                        clearKeys();
                        if (!skipIntro) {unloadAnimations();}
                        loadLevelImages();
                        startSound(5);
                        screenState = 2;
                        playStart = System.currentTimeMillis();
                        return;

                    default:
                        break;
                }
                drawProgressBar(graphics);
                return;

            case 5:
                // Leaving a level: endLevel picks the follow-up; in the campaign the briefing
                // screen 17 opens unless endLevel already chose screen 18.
                endLevel(true);
                stateStep = 0;
                if (inGame && screen != 18) {
                    setScreen((byte) 17);
                    screenState = 3;
                    return;
                }
                break;

            case 6:
                drawIntro(graphics);
                break;

            case 20:
                // Activation prompt: centred lines with the OK label on the right and exit on the
                // left; select starts the order thread and switches to the wait screen, back ends
                // the app.
                graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0,
                        0,
                        176,
                        204);
                graphics.setColor(16777215);
                graphics.drawString("欢迎使用暴雪",
                        176 - textFont.stringWidth(
                                "欢迎使用暴雪") >> 1,
                        3,
                        20);
                graphics.drawString("正版游戏！请连接",
                        176 - textFont.stringWidth(
                                "正版游戏！请连接") >> 1,
                        20,
                        20);
                graphics.drawString("网络激活游戏!",
                        176 - textFont.stringWidth(
                                "网络激活游戏!") >> 1,
                        45,
                        20);
                graphics.drawString(orderPrices[2],
                        176 - textFont.stringWidth(
                                orderPrices[2]) >> 1,
                        70,
                        20);
                graphics.drawString("一次激活终身使用!",
                        176 - textFont.stringWidth(
                                "一次激活终身使用!") >> 1,
                        95,
                        20);
                graphics.drawString("确定",
                        176 - textFont.
                                stringWidth(
                                        "确定"),
                        204 - textFont.getHeight()
                                - 10,
                        20);
                graphics.drawString("退出",
                        0,
                        204 - textFont.getHeight()
                                - 10,
                        20);
                if (isSelectPressed()) {
                    screenState = 30;
                    fetchOrder();
                    return;
                }
                if (isBackPressed()) {
                    exitRequested = true;
                    return;
                }
                break;

            // Waiting screen shows 0 to 5 dots until the order thread sets netDone.
            case 30: {
                graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0,
                        0,
                        176,
                        204);
                graphics.setColor(16777215);
                graphics.drawString("网络连接中,",
                        176 - textFont.stringWidth(
                                "网络连接中,") >> 1,
                        102,
                        20);
                String ts = "请等待";
                for (int i = 0;
                     i < loadingDots % 6; i++) {
                    ts = new StringBuffer().append(ts).append(".").toString();
                }
                loadingDots++;
                graphics.drawString(ts, 176 - textFont.stringWidth(ts) >> 1,
                        124,
                        20);
                if (netDone) {
                    screenState = 40;
                    return;
                }
                break;
            }

            case 40: {
                graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0,
                        0,
                        176,
                        204);
                graphics.setColor(16777215);
                // Splits the status into as many rows as its pixel width needs at 176 per row,
                // each taking an equal share of characters; a 300-pixel, 20-character message
                // gives two rows of 10, the first one line above y 102.
                int rows = graphics.getFont().stringWidth(statusMessage) / 176 + 1;
                for (int line = 0; line < rows; line++) {
                    int strEnd = (line + 1) * (statusMessage.length() / rows) > statusMessage.length() ? statusMessage.length() - 1 : (line + 1) * (statusMessage.length() / rows);
                    String statusSubStr = statusMessage.substring(line * (statusMessage.length() / rows), strEnd);
                    graphics.drawString(statusSubStr, 176 - textFont.stringWidth(statusSubStr) >> 1,
                            102 + ((rows >> 1) - rows + line) * textFont.getHeight(),
                            20);
                }
                graphics.drawString("继续",
                        176 - textFont.stringWidth("继续"),
                        204 - textFont.getHeight()
                                - 10,
                        20);
                // Select returns to the main menu after success, otherwise to the prompt.
                if (isSelectPressed()) {
                    if (netSuccess) {
                        screenState = 3;
                        setScreen((byte) 1);
                        menuIndex[1] = soundOnFlag;
                        return;
                    }
                    screenState = 20;
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Width of s in the font set on the shared graphics; fontId does not change the result.
     */
    static final int measureText(String s, byte fontId) {
        return graphics.getFont().stringWidth(s);
    }

    /**
     * Draws s with align bit 1 centring it in width, bit 8 right-aligning it, otherwise at x; bit
     * 0x20 lifts it by one font height. Returns the left x, e.g. a 50-pixel text centred in 176
     * from x 0 starts at 63.
     */
    static final int drawText(Graphics g, String s, int x, int y, byte fontId, int align, int width) {
        int offset = 0;
        int left;
        if ((align & 1) != 0) {
            offset = (width - measureText(s, fontId)) >> 1;
            left = x + offset;
        } else if ((align & 8) != 0) {
            offset = width - measureText(s, fontId);
            left = x + offset;
        } else {
            left = x;
        }
        if ((align & 0x20) != 0)
            y -= g.getFont().getHeight();

        g.setColor(15736864);
        g.drawString(s, x + offset, y, 0);
        return left;
    }

    /**
     * Both handlers replace heldKeys with the new key's bit, so holding two keys counts only the
     * last.
     */
    protected final void keyPressed(int i) {
        heldKeys = mapKey(i);
    }

    protected final void keyRepeated(int i) {
        heldKeys = mapKey(i);
    }

    /**
     * Clears the key's bit if held, else records it in releasedKeys; any release resets cursor
     * acceleration.
     */
    protected final void keyReleased(int i) {
        if ((heldKeys & mapKey(i)) != 0)
            heldKeys &= ~mapKey(i);
        else
            releasedKeys |= mapKey(i);
        moveSpeed = 1;
    }

    /**
     * Maps key codes, sign ignored, to game bits: 1 fire, 2 up, 4 down, 8 left, 16 right, 32
     * select soft key, 64 back soft key, and keys '0', '2', '4', '5', '6', '8' to 128, 512, 2048,
     * 4096, 8192 and 32768, which input masks pair with the matching direction, e.g. 0x202 is up
     * or '2'.
     */
    private static int mapKey(int keyCode) {
        switch (Math.abs(keyCode)) {
            case -22:
                return 32;
            case -21:
                return 64;
            case -20:
                return 1;
            case 1:
                return 2;
            case 2:
                return 8;
            case 5:
                return 16;
            case 6:
                return 4;
            case 20:
                return 1;
            case 21:
                return 64;
            case 22:
                return 32;
            case 35:
                return 0x40000; // '#'
            case 42:
                return 0x20000; // '*'
            case 48:
                return 128;
            case 50:
                return 512;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 56:
                return 32768;
            default:
                return 0;
        }
    }

    /**
     * Frame entry: pressedKeys keeps bits that were not down last frame, so '2' held for three
     * frames yields 512 in the first only. It also stores the Graphics for helpers, sets the small
     * italic system font when another font is active, and refreshes lineHeight before dispatching.
     */
    public final void paint(Graphics graphics) {
        pressedKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        frameTicks++;
        GameCanvas.graphics = graphics;
        if (graphics.getFont() != canvasFont) {
            canvasFont = Font.getFont(0, 2, 8);
            graphics.setFont(canvasFont);
        }
        lineHeight = graphics.getFont().getHeight();
        updateScreen(graphics);
    }

    /**
     * Makes the canvas current again unless it is hidden.
     */
    public final void bringToFront() {
        if (!paused) {
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
        }
    }

    /**
     * Marks the canvas paused so the run loop stops repainting.
     */
    public final void pauseRendering() {
        paused = true;
    }

    protected final void showNotify() {
        if (!paused) return; // a show with no hide before it (MicroEmulator, see hideNotify) changes nothing
        // Forces a full repaint of menus, HUD panels and slot bars.
        menuRedraw = true;
        hudRefresh = true;
        hudDirty = true;
        if (redrawFlags != null) {
            redrawFlags[2] = redrawFlags[1] = redrawFlags[0] = true;
        }
        paused = false;
        // Turns the stored hide time into the hidden duration: hidden at 1000 ms and shown at 4000
        // ms leaves 3000 for the logo timer to subtract.
        logoPause = System.currentTimeMillis() - logoPause;
        menuDirty = true;
    }

    protected final void hideNotify() {
        if (isShown()) return; // MicroEmulator shows and then hides the canvas when it is set current again
        // Hiding stops repainting and drops keys; in states 2 and up the level images are swapped
        // for the background, and a running game opens pause menu 8.
        paused = true;
        clearKeys();
        if (screenState >= 2) {
            pauseGame();
        }
        if (screenState == 2) {
            setScreen((byte) 8);
            screenState = 3;
        }
        logoPause = System.currentTimeMillis();
        menuDirty = true;
    }

    /**
     * Drops the per-level slot flags and trap arrays; runMenuAction and showNotify check
     * redrawFlags for null.
     */
    static final void clearUnitState() {
        redrawFlags = null;
        Unit.trapState = null;
        Unit.trapX = null;
        Unit.trapY = null;
    }

    /**
     * Per-level unit state: 100 rifle and 25 sniper ammo, 4 air strikes and 4 med kits, cleared
     * flags, fresh trap arrays and a full HUD redraw.
     */
    static final void resetUnitState() {
        blockedTicks = -1;
        Unit.lastColor = 0;
        Unit.spinAngle = 0;
        Unit.waveCountdown = -10;
        Unit.pulseDx = -28;
        Unit.pulseDy = -21;
        Unit.pulseW = 146;
        Unit.pulseH = 110;
        Unit.maxRifleAmmo = 100;
        Unit.rifleAmmo = 100;
        Unit.maxSniperAmmo = 25;
        Unit.sniperAmmo = 25;
        Unit.maxAirStrikes = 4;
        Unit.airStrikes = 4;
        Unit.medKits = 4;
        for (int i = 0; i < 3; i++)
            Unit.markedTargets[i] = false;

        // Levels 5 and 11 get more: 150 rifle, 30 sniper ammo and 5 air strikes.
        if (level == 5 || level == 11) {
            Unit.maxRifleAmmo += 50;
            Unit.rifleAmmo += 50;
            Unit.maxSniperAmmo += 5;
            Unit.sniperAmmo += 5;
            Unit.maxAirStrikes++;
            Unit.airStrikes++;
        }
        prevPose = 0;
        redrawFlags = new boolean[3];
        redrawFlags[2] = redrawFlags[1] = redrawFlags[0] = true;
        Unit.introPending = true;
        Unit.dying = false;
        Unit.holding = false;
        Unit.canAssist = false;
        Unit.isSpare = false;
        Unit.isIdle = false;
        Unit.readyToExit = false;
        Unit.guarded = false;
        Unit.frozen = false;
        Unit.bleeding = false;
        // Unit.burning starts true on even levels and false on odd ones.
        if ((level & 1) == 1) {
            Unit.burning = false;
        } else {
            Unit.burning = true;
        }
        Unit.trapState = new byte[9];
        Unit.trapX = new short[9];
        Unit.trapY = new short[9];
        for (int i = 0; i < 9; i++) {
            Unit.trapState[i] = 0;
            Unit.trapY[i] = 0;
            Unit.trapX[i] = 0;
        }

        cameraLocked = false;
        hudRefresh = true;
        hudDirty = true;
    }

    /**
     * Frame loop: spins with yields until 40 ms have passed since the frame start, about 25 frames
     * per second, then repaints and waits for paint unless paused; after exitRequested it destroys
     * the MIDlet.
     */
    public final void run() {
        exitRequested = false;
        while (!exitRequested) {
            frameStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - frameStart < 40L)
                Thread.yield();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
        }
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads until the buffer is full, adding each call's count to the position.
     */
    static final void readFully(InputStream inputStream, byte buffer[]) throws IOException {
        int i = 0;
        for (; i < buffer.length; i += inputStream.read(buffer, i, buffer.length - i))
            ;
    }

    /**
     * Reads a resource whose first four bytes give the payload length (bytes 0x10 0x27 0 0 mean
     * 10000), then that many bytes; returns null when anything fails.
     */
    static final byte[] loadResource(String name) {
        byte[] data = null;

        try {
            resourceStream = name.getClass().getResourceAsStream(name);
            // The first four bytes hold the little-endian payload size
            int size = resourceStream.read() & 255;
            size += (resourceStream.read() & 255) << 8;
            size += ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)) << 16;
            data = new byte[size];
            readFully(resourceStream, data);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Draws a width×height region of an image at (x,y) by clipping to the target and offsetting
     * the whole image. Regions wholly off screen are skipped, and y 186 or more counts as off
     * screen unless fullScreen. With flip, srcX counts from the right: image 100 wide, srcX 10,
     * width 20 gives 70. The clip then returns to the play area during play, the full screen
     * otherwise.
     */
    static final void drawImageRegion(Graphics gfx, byte index, int srcX, int srcY, int width, int height, int x, int y,
                                      int flip, boolean fullScreen) {
        if (x + width < 0 || y + height < 0 || x >= 176 || y >= 186 && !fullScreen) {
            return;
        }

        if (flip != 0) {
            srcX = imageWidths[index] - srcX - width;
        }
        gfx.clipRect(x, y, width, height);
        gfx.drawImage(images[index], x - srcX, y - srcY, 20);
        if (screenState == 2 && !fullScreen) {
            gfx.setClip(0, 0, 176, 186);
        } else {
            gfx.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Starts a blinking banner in the HUD strip or, with null, removes it. Lines wrap at 166 px
     * and spread evenly over 18 px; msgFrames is (3 + extra lines) << 1, so one line gives six
     * phases, shown three times.
     */
    static final void showMessage(String s) {
        lineCount = 0;
        if (s != null) {
            addWrapped(s, 166);
            msgLineGap = (18 - lineCount * lineHeight) / (lineCount + 1);
            msgTimer = 10;
            msgFrames = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
            return;
        }
        msgTimer = 0;
        msgFrames = 0;
    }

    /**
     * Fills lines with the text, a blank line, the close prompt 146 and, with confirm, prompt 147,
     * then opens the dialog from its first line and records mask as shown.
     */
    static final void showDialog(int textId, int mask, boolean confirm) {
        actionMask |= mask;
        lineCount = 0;
        dialogConfirm = confirm;
        addWrapped(getText(textId), 160);
        addLine("");
        addWrapped(getText(146), 160);
        if (dialogConfirm) {
            addWrapped(getText(147), 160);
        }
        dialogOpen = true;
        scrollOffset = 0;
    }

    static final void showHint(int textId, int mask) {
        showDialog(textId, mask, false);
    }

    /**
     * Paints the 18-pixel strip at y 186. A banner takes priority and blinks: text shows in even
     * phases, which last 11 frames, odd ones 6. Otherwise panels repaint only when hudDirty, and
     * bars and frames only per their own flags.
     */
    final void drawHud(Graphics graphics) {
        if (msgFrames > 0) {
            graphics.setClip(0, 186, 176, 18);
            graphics.setColor(2101248);
            graphics.fillRect(0, 186, 176, 18);
            if ((msgFrames & 1) == 0) {
                int lineY = 186 + msgLineGap;
                for (int line = 0; line < lineCount; line++) {
                    drawText(graphics, lines[line], 0, lineY, (byte) 4, 1, 176);
                    lineY += lineHeight + msgLineGap;
                }
            }
            msgTimer--;
            if (msgTimer < 0) {
                msgFrames--;
                msgTimer = (msgFrames & 1) == 0 ? 10 : 5;
            }
            // When the banner ends, the strip and all slot bars are marked for repaint.
            if (msgFrames <= 0) {
                Unit.lastColor = 0;
                hudRefresh = true;
                hudDirty = true;
                redrawFlags[2] = redrawFlags[1] = redrawFlags[0] = true;
                return;
            }
        } else {
            if (hudDirty) {
                graphics.setClip(0, 186, 176, 18);
                graphics.setColor(2101248);

                if (GameMap.objects[selectedEntity] != null) {
                    switch (GameMap.objects[selectedEntity].role) {
                        case 3:
                            Unit.drawStatusBar(graphics);
                            GameMap.objects[selectedEntity].updateDamageEffect();
                            break;

                        default:
                            if (hudRefresh) {
                                // A full refresh paints slot panels 2, 1 and 0; otherwise only the
                                // old and new selected panels.
                                for (byte slot = 2; slot >= 0; slot--) {
                                    Unit.drawSlotPanel(graphics, slot);
                                }
                                break;
                            }

                            if (prevSelected != selectedEntity) {
                                Unit.drawSlotPanel(graphics, prevSelected);
                                prevSelected = selectedEntity;
                            }
                            Unit.drawSlotPanel(graphics, selectedEntity);
                            break;
                    }
                }

                hudRefresh = false;
                hudDirty = false;
            }
            if (GameMap.objects[selectedEntity] != null) {
                switch (GameMap.objects[selectedEntity].role) {
                    case 3:
                        // A recharging role-3 unit gets a border around the play area and no slot
                        // bars.
                        if (GameMap.objects[selectedEntity].rechargeTimer > 0) {
                            drawBorder(graphics);
                            return;
                        }
                        break;

                    default:
                        for (byte slot = 0; slot < 3; slot++) {
                            if (redrawFlags[slot]) {
                                Unit.drawSlotBar(graphics, slot);
                                redrawFlags[slot] = false;
                            }
                        }

                        if (actionDirty) {
                            actionDirty = false;
                            Unit.drawSlotFrames(graphics);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Paints a 4-pixel frame around the 176×186 play area.
     */
    static final void drawBorder(Graphics graphics) {
        graphics.setColor(10489866);

        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 4);
        graphics.fillRect(0, 0, 4, 186);
        graphics.fillRect(0, 182, 176, 4);
        graphics.fillRect(172, 0, 4, 186);
    }

    // Keeps the cursor within one screen of the selected unit
    static final void clampPlayer() {
        // Cursor box from the first frame of its sequence; cell offsets are unsigned bytes, hence
        // & 0xff. The cursor is pushed back when it and the unit would span more than 176 wide or
        // 186 high: focusRight 300, width 16, offset 8 and baseX 100 give 208, so baseX becomes
        // 132.
        short offsetX = (short) (AnimationPlayer.cellOffsetX[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff);
        short offsetY = (short) (AnimationPlayer.cellOffsetY[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff);
        short width = AnimationPlayer.cellX[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]];
        short height = AnimationPlayer.cellY[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]];
        short focusLeft = (short) (GameMap.objects[selectedEntity].sprite.baseX - (AnimationPlayer.cellOffsetX[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]] & 0xff));
        short focusTop = (short) (GameMap.objects[selectedEntity].sprite.baseY - (AnimationPlayer.cellOffsetY[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]] & 0xff));
        short focusRight = (short) (focusLeft + AnimationPlayer.cellX[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]]);
        short focusBottom = (short) (focusTop + AnimationPlayer.cellY[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]]);
        if (focusRight - player.sprite.baseX + width - offsetX > 176)
            player.sprite.baseX = focusRight + width - offsetX - 176;
        else if (player.sprite.baseX - focusLeft + width - offsetX > 176) {
            player.sprite.baseX = focusLeft - width + offsetX + 176;
        }
        if (focusBottom - player.sprite.baseY + height - offsetY > 186) {
            // 204 - 18 is the 186-pixel play height.
            player.sprite.baseY = focusBottom + height - offsetY - 204 + 18;
            return;
        }
        if (player.sprite.baseY - focusTop + height - offsetY > 186) {
            player.sprite.baseY = focusTop - height + offsetY + 204 - 18;
        }
    }

    /**
     * Sets the camera in one of three ways: a role-3 unit looks 32 px ahead in its facing, a glide
     * in progress steps toward its target, and otherwise the view centres between cursor and unit.
     * 88 and 93 are half the play width and height, and results are clamped to the map.
     */
    final void updateCamera() {
        if (GameMap.objects[selectedEntity] == null) {
            return;
        }

        int focusX = GameMap.objects[selectedEntity].sprite.baseX;
        int focusY = GameMap.objects[selectedEntity].sprite.baseY;

        int i1;
        int j1;

        if (GameMap.objects[selectedEntity].role == 3) {
            // Look ahead in the direction the unit faces
            i1 = focusX + (directions[GameMap.objects[selectedEntity].facing][0] << 5);
            j1 = focusY + (directions[GameMap.objects[selectedEntity].facing][1] << 5);
            i1 -= 88;
            if (i1 < 0) {i1 = 0;}
            if (i1 > GameMap.maxScrollX) {i1 = GameMap.maxScrollX;}
            j1 -= 93;
            if (j1 <= 0) {
                j1 = 0;
            } else if (j1 >= GameMap.maxScrollY) {
                j1 = GameMap.maxScrollY;
            }
        } else if (!pathActive) {
            short playerLeft = (short) (player.sprite.baseX - (AnimationPlayer.cellOffsetX[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff));
            short playerTop = (short) (player.sprite.baseY - (AnimationPlayer.cellOffsetY[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff));
            short playerRight = (short) (playerLeft + AnimationPlayer.cellX[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]]);
            short playerBottom = (short) (playerTop + AnimationPlayer.cellY[player.spriteSet][AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]]);

            short focusLeft = (short) (GameMap.objects[selectedEntity].sprite.baseX - (AnimationPlayer.cellOffsetX[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]] & 0xff));
            short focusTop = (short) (GameMap.objects[selectedEntity].sprite.baseY - (AnimationPlayer.cellOffsetY[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]] & 0xff));
            short focusRight = (short) (focusLeft + AnimationPlayer.cellX[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]]);
            short focusBottom = (short) (focusTop + AnimationPlayer.cellY[GameMap.objects[selectedEntity].spriteSet][AnimationPlayer.sequenceFrames[GameMap.objects[selectedEntity].spriteSet][GameMap.objects[selectedEntity].sprite.sequence][0]]);

            int pX = player.sprite.baseX;
            int pY = player.sprite.baseY;

            // Midpoint computed as the larger value minus half the gap: pX 200 and focusX 100 give
            // 150, camera x 62.
            i1 = pX > focusX ? pX - ((pX - focusX) >> 1) : focusX - ((focusX - pX) >> 1);
            j1 = pY > focusY ? pY - ((pY - focusY) >> 1) : focusY - ((focusY - pY) >> 1);

            i1 -= 88;
            j1 -= 93;

            // clampPlayer is skipped when slot 1 is selected.
            if (selectedEntity != 1) {clampPlayer();}

            // A role-1 unit and the cursor that do not fit on one screen make the camera align to
            // the cursor's side and set cameraLocked.
            if (GameMap.objects[selectedEntity] != null && GameMap.objects[selectedEntity].role == 1) {
                cameraLocked = false;
                if (focusRight - playerLeft > 176) {
                    i1 = playerLeft;
                    cameraLocked = true;
                } else if (playerRight - focusLeft > 176) {
                    i1 = playerRight - 176;
                    cameraLocked = true;
                }

                if (focusBottom - playerTop > 186) {
                    j1 = playerTop;
                    cameraLocked = true;
                } else if (playerBottom - focusTop > 186) {
                    j1 = (playerBottom - 204) + 18;
                    cameraLocked = true;
                }
            }

            if (i1 < 0) {i1 = 0;}
            if (i1 > GameMap.maxScrollX) {i1 = GameMap.maxScrollX;}
            if (j1 <= 0) {j1 = 0;} else if (j1 >= GameMap.maxScrollY) {j1 = GameMap.maxScrollY;}
        } else {
            // Ends the glide once within 20 px on both axes; the camera keeps its position this
            // frame.
            int distY = Math.abs(cameraY - targetY);
            int distX = Math.abs(cameraX - targetX);
            if (distY < 20 && distX < 20) {
                pathActive = false;
                return;
            }

            // Bresenham step towards the target, at most 20 pixels per frame
            int stepsLeft = 20;
            i1 = cameraX;
            j1 = cameraY;

            if (pathDeltaX > pathDeltaY) {
                while (i1 != targetX && stepsLeft > 0) {
                    if (pathError >= 0) {
                        j1 += pathStepY;
                        pathError -= pathDeltaX;
                    }
                    i1 += pathStepX;
                    pathError += pathDeltaY;
                    stepsLeft--;
                }
            } else {
                while (j1 != targetY && stepsLeft > 0) {
                    if (pathError >= 0) {
                        i1 += pathStepX;
                        pathError -= pathDeltaY;
                    }
                    j1 += pathStepY;
                    pathError += pathDeltaX;
                    stepsLeft--;
                }
            }
        }
        cameraX = i1;
        cameraY = j1;
    }

    /**
     * Adds accelStep while under maxMoveSpeed.
     */
    final void accelerate() {
        if (moveSpeed < maxMoveSpeed)
            moveSpeed += accelStep;
    }

    /**
     * Keeps the aiming goal, in screen coordinates like relX and relY, at least 31 px from the
     * unit on the sides its facing selects. Near map edges facings 0, 2, 4 and 6 also shift the
     * goal by dx or dy and reset it to the cursor's screen position past a limit. With strict, an
     * out-of-bounds goal returns false instead of being clamped.
     */
    static final boolean clampCursor(boolean strict, int dx, int dy) {
        int relX = GameMap.objects[selectedEntity].sprite.baseX - cameraX;
        int relY = GameMap.objects[selectedEntity].sprite.baseY - cameraY;
        int minX = 0;
        int maxX = 176;
        int minY = 0;
        int maxY = 186;
        switch (GameMap.objects[selectedEntity].facing) {
            case 0:
                minX = relX + 31;
                if (player.sprite.baseY < 88) {
                    GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                    player.goalY += dy;
                    if (player.goalY < 88 - cameraY)
                        player.goalY = player.sprite.baseY - cameraY;
                }
                break;

            case 1:
                minX = relX + 31;
                minY = relY + 31;
                GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                break;

            case 2:
                minY = relY + 31;
                if (player.sprite.baseX > GameMap.maxScrollX + 176 - 88) {
                    GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                    player.goalX += dx;
                    if (player.goalX > 88 + GameMap.maxScrollX - cameraX)
                        player.goalX = player.sprite.baseX - cameraX;
                }
                break;

            case 3:
                maxX = relX - 31;
                minY = relY + 31;
                GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                break;

            case 4:
                maxX = relX - 31;
                if (player.sprite.baseY > GameMap.maxScrollY + 204 - 88) {
                    GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                    player.goalY += dy;
                    if (player.goalY > 116 + GameMap.maxScrollY - cameraY)
                        player.goalY = player.sprite.baseY - cameraY;
                }
                break;

            case 5:
                maxX = relX - 31;
                maxY = relY - 31;
                GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                break;

            case 6:
                maxY = relY - 31;
                if (player.sprite.baseX < 88) {
                    GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                    player.goalX += dx;
                    if (player.goalX < 88 - cameraX)
                        player.goalX = player.sprite.baseX - cameraX;
                }
                break;

            case 7:
                minX = relX + 31;
                maxY = relY - 31;
                GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
                break;

            default:
                break;
        }

        if (strict && (player.goalX < minX || player.goalY < minY || player.goalX > maxX || player.goalY > maxY)) {
            return false;
        }
        if (player.goalX < minX)
            player.goalX = minX;
        if (player.goalY < minY)
            player.goalY = minY;
        if (player.goalX >= maxX)
            player.goalX = maxX - 1;
        if (player.goalY >= maxY)
            player.goalY = maxY - 1;
        return true;
    }

    /**
     * Moves either the aiming goal of a role-3 unit, undone when clampCursor rejects it, or the
     * cursor itself. The cursor steps (moveSpeed >> 2) + 1 pixels per axis, stays within the map
     * (maxScrollX + 176 wide, maxScrollY + 186 high), is pulled toward the unit by clampPlayer and
     * turns the unit to face it.
     */
    static final void movePlayer(int dx, int dy) {
        if (GameMap.objects[selectedEntity].role == 3) {
            player.goalX += dx;
            player.goalY += dy;
            if (!clampCursor(true, dx, dy)) {
                player.goalX -= dx;
                player.goalY -= dy;
            }
            GameMap.objects[selectedEntity].sprite.sequence = GameMap.objects[selectedEntity].facing;
        } else {
            playerMoved = true;
            int dxScaled = dx > 0 ? (moveSpeed >> 2) + 1 : dx == 0 ? 0 : -(moveSpeed >> 2) - 1;
            int dyScaled = dy > 0 ? (moveSpeed >> 2) + 1 : dy == 0 ? 0 : -(moveSpeed >> 2) - 1;
            player.sprite.baseX += dxScaled;
            player.sprite.baseY += dyScaled;
            short spriteOffsetX = (short) (AnimationPlayer.cellOffsetX[player.spriteSet]
                    [AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff);
            short spriteOffsetY = (short) (AnimationPlayer.cellOffsetY[player.spriteSet]
                    [AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]] & 0xff);
            short spriteWidth = AnimationPlayer.cellX[player.spriteSet]
                    [AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]];
            short spriteHeight = AnimationPlayer.cellY[player.spriteSet]
                    [AnimationPlayer.sequenceFrames[player.spriteSet][player.sprite.sequence][0]];
            if (player.sprite.baseX < spriteOffsetX)
                player.sprite.baseX = spriteOffsetX;
            if (player.sprite.baseY < spriteOffsetY)
                player.sprite.baseY = spriteOffsetY;
            if (player.sprite.baseX >= GameMap.maxScrollX + 176 - spriteWidth + spriteOffsetX)
                player.sprite.baseX = (GameMap.maxScrollX + 176 - spriteWidth + spriteOffsetX) - 1;
            if (player.sprite.baseY >= GameMap.maxScrollY - 18 + 204 - spriteHeight + spriteOffsetY)
                player.sprite.baseY = (GameMap.maxScrollY - 18 + 204 - spriteHeight + spriteOffsetY) - 1;
            if (selectedEntity != 1) {clampPlayer();}
            // Unless the unit's action is 1, the cursor's action becomes 1 and the unit turns
            // toward the cursor.
            if (GameMap.objects[selectedEntity].action != 1) {
                player.action = 1;
                GameMap.objects[selectedEntity].facing = Unit.directionOf(
                        player.sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX,
                        player.sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY);
            }
        }
    }

    /**
     * Advances to the next non-empty slot among 0, 1 and 2, wrapping from 2 to 0, and marks the
     * HUD for repaint.
     */
    public static final void selectNextUnit() {
        prevSelected = selectedEntity;
        do {
            if (selectedEntity == 2)
                selectedEntity = 0;
            else
                selectedEntity++;
        } while (GameMap.objects[selectedEntity] == null);
        hudDirty = true;
        actionDirty = true;
        Unit.canAssist = false;
    }

    /**
     * Places the cursor 16 px ahead of the selected unit (not for role 3), shows role-3 kind-2
     * objects only while a role-2 unit is selected, resets the cursor pose and glides the camera
     * there.
     */
    public static final void focusSelected() {
        if (GameMap.objects[selectedEntity].role != 3) {
            player.setPosition(GameMap.objects[selectedEntity].sprite.baseX + (directions[GameMap.objects[selectedEntity].facing][0] << 4),
                    GameMap.objects[selectedEntity].sprite.baseY + (directions[GameMap.objects[selectedEntity].facing][1] << 4));
        }
        if (GameMap.objects[selectedEntity].role == 2) {
            for (int i = 0; i < entityCount; i++) {
                if (GameMap.objects[i] == null || GameMap.objects[i].kind != 2 || GameMap.objects[i].role != 3) {continue;}
                GameMap.objects[i].sprite.hidden = false;
            }
        } else {
            for (int j = 0; j < entityCount; j++) {
                if (GameMap.objects[j] == null || GameMap.objects[j].kind != 2 || GameMap.objects[j].role != 3) {continue;}
                GameMap.objects[j].sprite.hidden = true;
            }
        }
        if (GameMap.objects[selectedEntity].role != 3) {
            player.sprite.setSequence(0, 0);
        } else {
            player.sprite.setSequence(4, 0);
        }
        startPath(player.sprite.baseX, player.sprite.baseY);
    }

    /**
     * Per-frame orders: settles heal targets and pending unit flags, then for non-role-3 units
     * with no glide refreshes the cursor pose and applies one key: directions move the cursor with
     * acceleration, fire gives the pose's order, '0' switches units.
     */
    final void handleInput() {
        // In pose 7 the injured unit among slots 0..2 touching the cursor with the largest baseY
        // becomes the heal target.
        if (player.sprite.sequence == 7) {
            boolean found = false;
            for (int i = 0; i < 3; i++) {
                if (GameMap.objects[i] == null || GameMap.objects[i].health >= GameMap.objects[i].maxHealth || !GameMap.objects[i].touchingFocus()) {continue;}
                if (!found) {
                    found = true;
                    GameMap.objects[selectedEntity].targetIndex = i;
                } else {
                    if (GameMap.objects[i].sprite.baseY > GameMap.objects[GameMap.objects[selectedEntity].targetIndex].sprite.baseY)
                        GameMap.objects[selectedEntity].targetIndex = i;
                }
            }

            actionDirty = true;
        } else {
            // Otherwise a leftover heal target on slot 2 is cleared when three units live.
            if (liveEntities == 3 && !Unit.isSpare && GameMap.objects[2] != null && GameMap.objects[2].targetIndex >= 0) {
                GameMap.objects[2].targetIndex = -1;
                actionDirty = true;
            }
        }
        // While the camera is locked, fire does nothing this frame.
        if (cameraLocked && (heldKeys & 0x1001) != 0) {
            return;
        }
        if (player.sprite.sequence != 6 && Unit.activeSlot > 0) {
            Unit.activeSlot = -1;
            Unit.holding = false;
        }
        // Fire in another pose cancels pending flags raised by a different pose's order.
        if ((heldKeys & 0x1001) != 0) {
            if (Unit.canAssist && player.sprite.sequence != 8) {
                Unit.canAssist = false;
            }
            if (Unit.isSpare && player.sprite.sequence != 7) {
                Unit.isSpare = false;
            }
            if (Unit.isIdle && player.sprite.sequence != 2) {
                Unit.isIdle = false;
            }
        }
        // Once the unit stops (action 0) after a pose-8 order, the unit at Unit.selectedUnit steps
        // back one sequence and stops looping.
        if (Unit.canAssist && GameMap.objects[selectedEntity].action == 0) {
            Unit.canAssist = false;
            if (GameMap.objects[selectedEntity].health > 0 && GameMap.objects[Unit.selectedUnit] != null && GameMap.objects[Unit.selectedUnit].sprite.looping) {
                GameMap.objects[Unit.selectedUnit].sprite.setSequence(GameMap.objects[Unit.selectedUnit].sprite.sequence - 1, 0);
                GameMap.objects[Unit.selectedUnit].sprite.looping = false;
            }
        }
        // When slot 2 stops after the med-kit order, bonusPending is raised for this frame.
        if (Unit.isSpare && GameMap.objects[2].action == 0) {
            Unit.bonusPending = true;
            Unit.isSpare = false;
        }
        // When the unit stops after a pose-2 order it turns toward Unit.focusUnit with sequence 68
        // plus direction, plus 8 for role 1 or 16 for role 2, and a 10-frame respawnTimer starts.
        if (Unit.isIdle && GameMap.objects[selectedEntity].action == 0) {
            if (GameMap.objects[Unit.focusUnit] != null) {
                Unit.guarded = true;
                GameMap.objects[selectedEntity].sprite.setSequence(68 + Unit.directionOf(
                        GameMap.objects[Unit.focusUnit].sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX,
                        GameMap.objects[Unit.focusUnit].sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY), 0);
                if (GameMap.objects[selectedEntity].role == 1) {
                    GameMap.objects[selectedEntity].sprite.sequence += 8;
                } else if (GameMap.objects[selectedEntity].role == 2) {
                    GameMap.objects[selectedEntity].sprite.sequence += 16;
                }
                GameMap.objects[selectedEntity].sprite.looping = false;
                Unit.respawnTimer = 10;
            }
            Unit.isIdle = false;
        }
        // When the unit stops after a pose-6 order it takes sequence 64 plus a side picked from
        // the signs of focusX and focusY: 0 up, 1 right, 2 down, 3 left.
        if (Unit.holding && Unit.activeSlot < 0 && GameMap.objects[selectedEntity].action == 0) {
            Unit.activeSlot = 16;

            int i1 = 0;
            if (Unit.focusX > 0)
                i1 = 1;
            else if (Unit.focusY > 0)
                i1 = 2;
            else if (Unit.focusX < 0)
                i1 = 3;
            if (GameMap.objects[selectedEntity].sprite.sequence != 64 + i1)
                GameMap.objects[selectedEntity].sprite.setSequence(64 + i1, 0);
        }
        if (GameMap.objects[selectedEntity] == null || GameMap.objects[selectedEntity].role == 3) {return;}
        player.action = 0;
        // During a glide the cursor stays put.
        if (pathActive) {return;}
        prevPose = player.sprite.sequence;
        // The route check in updateCursor (flag false) runs on the first frame after a release
        // that followed movement, since release resets moveSpeed to 1 and playerMoved still holds
        // last frame's move.
        if (moveSpeed == 1 && playerMoved) {
            updateCursor(false);
        } else {
            updateCursor(true);
        }
        // After a shot fire stays blocked for 10 frames; any other key ends the block early.
        if (blockedTicks >= 0) {
            blockedTicks--;
            if ((heldKeys & 0x1001) != 0) {
                clearKeys();
            } else {
                if (heldKeys != 0) {
                    blockedTicks = -1;
                }
            }
        }
        if ((prevPose == 3 || prevPose == 4) && player.sprite.sequence == 0) {
            blockedTicks = 10;
        }
        // A pose change repaints the panels; returning to pose 0 at crawl speed from poses 2..6
        // also drops held keys.
        if (prevPose != player.sprite.sequence) {
            hudDirty = true;
            if (moveSpeed <= 1 && (prevPose == 4 || prevPose == 3 || prevPose == 5 || prevPose == 2 || prevPose == 6) && player.sprite.sequence == 0)
                clearKeys();
        }
        playerMoved = false;
        input:
        {
            // One key acts per frame, in order right, left, up, down, fire, '0'.
            if ((heldKeys & 0x2010) != 0) {
                accelerate();
                movePlayer(1, 0);
            } else if ((heldKeys & 0x808) != 0) {
                accelerate();
                movePlayer(-1, 0);
            } else if ((heldKeys & 0x202) != 0) {
                accelerate();
                movePlayer(0, -1);
            } else if ((heldKeys & 0x8004) != 0) {
                accelerate();
                movePlayer(0, 1);
            } else if ((heldKeys & 0x1001) != 0) {
                hudDirty = true;
                switch (player.sprite.sequence) {
                    // Move order: the destination is 2 px behind the cursor against the unit's
                    // facing; the same cursor spot twice in a row is ignored.
                    case 0:
                        if (lastTargetX == player.sprite.baseX && lastTargetY == player.sprite.baseY
                                || !GameMap.objects[selectedEntity].requestPath(player.sprite.baseX - (directions[GameMap.objects[selectedEntity].facing][0] << 1), player.sprite.baseY - (directions[GameMap.objects[selectedEntity].facing][1] << 1))) {
                            break input;
                        }
                        lastTargetX = player.sprite.baseX;
                        lastTargetY = player.sprite.baseY;
                        break input;

                    case 2:
                        if (Unit.respawnTimer < 1 && GameMap.objects[Unit.focusUnit] != null && GameMap.objects[selectedEntity] != null && GameMap.objects[selectedEntity].requestPath(player.anchorOffset(true), player.anchorOffset(false)))
                            Unit.isIdle = true;
                        break input;

                    // Pose 3 shot: needs the unit's timer at 0 and rifleAmmo, then sets a 3-frame
                    // timer. This plain break only leaves the switch, so the med-kit check and
                    // clearKeys below still run.
                    case 3:
                        if (GameMap.objects[selectedEntity].timer == 0 && Unit.rifleAmmo > 0) {
                            GameMap.objects[selectedEntity].facing = Unit.directionOf(player.sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX, player.sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY);
                            GameMap.objects[selectedEntity].setAction((byte) 2);
                            Unit.rifleAmmo--;
                            Unit.frozen = true;
                            playSound(5, true);
                            GameMap.objects[selectedEntity].timer = 3;
                            setTarget(selectedEntity, 0, 0, 0);
                        }
                        break;

                    case 4:
                        // Pose 4 shot: like pose 3 but spends sniperAmmo, sets a 16-frame timer
                        // and raises Unit.bleeding.
                        if (GameMap.objects[selectedEntity].timer == 0 && Unit.sniperAmmo > 0) {
                            GameMap.objects[selectedEntity].facing = Unit.directionOf(player.sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX, player.sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY);
                            GameMap.objects[selectedEntity].setAction((byte) 2);
                            Unit.sniperAmmo--;
                            Unit.bleeding = true;
                            playSound(5, true);
                            GameMap.objects[selectedEntity].timer = 16;
                            setTarget(selectedEntity, 0, 0, 0);
                        }
                        break input;

                    case 5:
                        // Pose 5 order: only when waveCountdown is back at -10; it spends an air
                        // strike and counts down from 60 at the cursor position.
                        if (Unit.waveCountdown == -10 && Unit.airStrikes > 0) {
                            Unit.airStrikes--;
                            GameMap.objects[selectedEntity].facing = Unit.directionOf(player.sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX, player.sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY);
                            Unit.waveCountdown = 60;
                            GameMap.objects[selectedEntity].setAction((byte) 0);
                            Unit.focusX = player.sprite.baseX;
                            Unit.focusY = player.sprite.baseY;
                            setTarget(selectedEntity, 0, 0, 0);
                        }
                        break input;

                    case 6:
                        // Pose 6 order: the offset to the cursor is reduced to one axis, 6 px
                        // horizontally or 3 vertically (offset 20,-5 gives 6,0), and the unit
                        // walks to the cursor anchor minus that step.
                        if (Unit.activeSlot < 0) {
                            Unit.focusX = player.sprite.baseX - GameMap.objects[selectedEntity].sprite.baseX;
                            Unit.focusY = player.sprite.baseY - GameMap.objects[selectedEntity].sprite.baseY;
                            if (Math.abs(Unit.focusX) > Math.abs(Unit.focusY)) {
                                Unit.focusY = 0;
                                if (Unit.focusX > 0)
                                    Unit.focusX = 6;
                                else
                                    Unit.focusX = -6;
                            } else {
                                Unit.focusX = 0;
                                if (Unit.focusY > 0)
                                    Unit.focusY = 3;
                                else
                                    Unit.focusY = -3;
                            }
                            if (GameMap.objects[selectedEntity].requestPath(player.anchorOffset(true) - Unit.focusX, player.anchorOffset(false) - Unit.focusY))
                                Unit.holding = true;
                        }
                        break input;

                    case 7:
                        // Pose 7 falls through to the med-kit check below.
                        break;

                    case 8:
                        // Pose 8 order walks to 2 px off the cursor anchor along the facing and
                        // marks the order pending with no unit chosen yet.
                        if (lastTargetX == player.sprite.baseX && lastTargetY == player.sprite.baseY
                                || !GameMap.objects[selectedEntity].requestPath(player.anchorOffset(true) - (directions[GameMap.objects[selectedEntity].facing][0] << 1), player.anchorOffset(false) + (directions[GameMap.objects[selectedEntity].facing][1] << 1))) {
                            break input;
                        }
                        Unit.canAssist = true;
                        Unit.selectedUnit = -1;
                        break input;

                    default:
                        break input;
                }
                // Reached only from poses 3 and 7: with the timer at 0 and med kits left, touching
                // or reaching the cursor spot marks the med-kit order pending.
                if (GameMap.objects[selectedEntity] != null && GameMap.objects[selectedEntity].timer == 0
                        && Unit.medKits > 0 && (GameMap.objects[selectedEntity].touchingFocus()
                        || GameMap.objects[selectedEntity].requestPath(player.anchorOffset(true), player.anchorOffset(false)))) {
                    Unit.isSpare = true;
                }
                clearKeys();
            } else if ((heldKeys & 0x80) != 0) {
                // '0' switches to the next unit unless a role-1 unit holds a locked camera; either
                // way focusSelected then places the cursor and glides the camera.
                heldKeys = 0;
                if (GameMap.objects[selectedEntity].role != 1 || !cameraLocked)
                    selectNextUnit();
                focusSelected();
            }
        }
        player.sprite.advanceFrame();
    }

    /**
     * Records the shot marker; with x of 0 or less the target object's position is used.
     */
    public static final void setTarget(int newIndex, int arg1, int x, int y) {
        selectedIndices[0] = newIndex;
        selectedIndices[1] = arg1;
        if (x > 0) {
            selectedIndices[2] = x;
            selectedIndices[3] = y;
        } else {
            selectedIndices[2] = GameMap.objects[newIndex].sprite.baseX;
            selectedIndices[3] = GameMap.objects[newIndex].sprite.baseY;
        }
    }

    /**
     * Prepares a Bresenham glide centred on (i, j): the target is clamped like the camera, and
     * deltas are doubled so the error term stays integral. Camera (0,0) to target (100,40) gives
     * deltas 200 and 80 and a starting error of 80 - 100 = -20; zero distance starts no glide.
     */
    static final void startPath(int i, int j) {
        if ((i -= 88) < 0)
            i = 0;
        if (i > GameMap.maxScrollX)
            i = GameMap.maxScrollX;
        j -= 93;
        if (j <= 0)
            j = 0;
        else if (j >= GameMap.maxScrollY)
            j = GameMap.maxScrollY;
        targetX = i;
        targetY = j;
        pathDeltaY = targetY - cameraY;
        pathDeltaX = targetX - cameraX;

        if (pathDeltaY < 0) {
            pathDeltaY = -pathDeltaY;
            pathStepY = -1;
        } else {
            pathStepY = 1;
        }

        if (pathDeltaX < 0) {
            pathDeltaX = -pathDeltaX;
            pathStepX = -1;
        } else {
            pathStepX = 1;
        }

        if (pathDeltaX == 0 && pathDeltaY == 0) {
            pathActive = false;
            return;
        }
        pathDeltaY <<= 1;
        pathDeltaX <<= 1;
        if (pathDeltaX > pathDeltaY) {
            pathError = pathDeltaY - (pathDeltaX >> 1);
        } else {
            pathError = pathDeltaX - (pathDeltaY >> 1);
        }
        pathActive = true;
    }

    /**
     * Little-endian readers: bytes 0x34 0x12 read as 0x1234; readU16 returns a short, so values of
     * 32768 and above come back negative.
     */
    static final short readU8(byte buffer[], int off) {
        return (short) (buffer[off] & 0xff);
    }

    static final short readU16(byte buffer[], int offset) {
        return (short) ((buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8));
    }

    static final int readU32(byte buffer[], int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8)
                | ((buffer[offset + 2] & 0xff) << 16)
                | ((buffer[offset + 3] & 0xff) << 24);
    }

    /**
     * Sound resource: a 16-bit count N, N 32-bit offsets relative to the end of that table, then
     * clip data; clip l spans offsets l to l+1, giving N-1 clips, and with N 3 the table ends at
     * byte 14. A clip that fails to copy stays null.
     */
    static final void loadSounds() {
        byte data[] = loadResource("/m");
        int pos = 0;
        short count = readU16(data, 0);
        pos += 2;
        soundOffsets = new int[count];
        for (int k = 0; k < count; k++) {
            soundOffsets[k] = readU32(data, pos);
            pos += 4;
        }
        soundCount = count - 1;
        soundData = new ByteArrayInputStream[soundCount];
        for (int l = 0; l < soundCount; l++)
            try {
                byte clip[] = new byte[soundOffsets[l + 1] - soundOffsets[l]];
                System.arraycopy(data, soundOffsets[l] + pos, clip, 0, clip.length);
                soundData[l] = new ByteArrayInputStream(clip);
            } catch (Exception exception) {
            }

        soundOffsets = null;
    }

    /**
     * Plays clip i when sound is on and i is valid, preparing the player through startSound and
     * starting it; errors are ignored.
     */
    static final void playSound(int i, boolean flag) {
        if (!soundOn || i < 0 || i >= soundCount) {return;}
        startSound(i);
        try {
            currentPlayer.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Prepares currentPlayer for clip i as MIDI: a different clip replaces the old player, the
     * same clip keeps it, and within two frames of the previous call nothing changes. Clip 5 is
     * realized and set to full volume; playback starts only in playSound.
     */
    static final void startSound(int i) {
        try {
            if (currentPlayer != null) {
                if (soundTicks <= 2) {return;}
                if (currentSoundId != i) {
                    currentPlayer.stop();
                    currentPlayer.deallocate();
                    currentPlayer.close();
                    currentPlayer = null;
                }
            }
            if (currentPlayer == null) {
                soundData[i].reset();
                currentPlayer = Manager.createPlayer(soundData[i], mimeTypes[2]);
            }
            if (i == 5) {
                currentPlayer.realize();
                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(100);
            }
            currentSoundId = i;
            soundTicks = 0;
        } catch (Exception e) {}
    }

    /**
     * Clip 5's player is stopped and deallocated but kept for reuse; any other player is closed
     * and dropped.
     */
    static final void stopSound() {
        if (currentPlayer != null) {
            try {
                if (currentSoundId == 5) {
                    if (currentPlayer.getState() == Player.STARTED) {
                        currentPlayer.stop();
                    }
                    if (currentPlayer.getState() == Player.PREFETCHED) {
                        currentPlayer.deallocate();
                    }
                } else {
                    currentPlayer.stop();
                    currentPlayer.close();
                    currentPlayer = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves or loads the single settings record: sound, language, savedLevel, difficulty, stars,
     * name length and name, points length and points as text, record count, then per record name
     * length, name, score length, score and stars. The size adds 3 per record for two length bytes
     * and the star byte. Failures are ignored and the store is closed either way.
     */
    static final void persistData(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BHD", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                int size = 0;
                for (byte r = 0; r < recordCount; r++) {
                    size = size + recordNames[r].length() + recordScores[r].length();
                    size++;
                    size += 2;
                }
                String pointText = String.valueOf(points);
                byte[] data = new byte[6 + playerName.length() + 1 + pointText.length() + 1 + size];
                data[0] = soundOn ? (byte) 1 : (byte) 0;
                data[1] = language;
                data[2] = savedLevel;
                data[3] = difficulty;
                data[4] = stars;
                data[5] = (byte) playerName.length();
                System.arraycopy(playerName.getBytes(), 0, data, 6, data[5]);
                int pos = 6 + data[5];
                data[pos] = (byte) pointText.length();
                pos++;
                System.arraycopy(pointText.getBytes(), 0, data, pos, data[pos - 1]);
                pos += data[pos - 1];
                data[pos++] = recordCount;
                for (byte r = 0; r < recordCount; r++) {
                    data[pos] = (byte) recordNames[r].length();
                    pos++;
                    System.arraycopy(recordNames[r].getBytes(), 0, data, pos, data[pos - 1]);
                    pos += data[pos - 1];
                    data[pos] = (byte) recordScores[r].length();
                    pos++;
                    System.arraycopy(recordScores[r].getBytes(), 0, data, pos, data[pos - 1]);
                    pos += data[pos - 1];
                    data[pos++] = recordStars[r];
                }
                // Overwrites the first existing record or adds one, so the store keeps one record.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                soundOn = record[0] != 0;
                soundOnFlag = (byte) (soundOn ? 0 : 1);
                language = record[1];
                savedLevel = level = record[2];
                difficulty = record[3];
                stars = record[4];
                playerName = new String(record, 6, record[5]);
                // 6 + name length is the index of the points length byte.
                int pos = 5 + (record[5] + 1);
                points = Short.parseShort(new String(record, pos + 1, record[pos]));
                pos = pos + (record[pos] + 1);
                recordCount = record[pos++];
                int length = record.length;
                int slot = 0;
                // Records are read until the data ends.
                while (pos < length) {
                    recordNames[slot] = new String(record, pos + 1, record[pos]);
                    pos = pos + (record[pos] + 1);
                    recordScores[slot] = new String(record, pos + 1, record[pos]);
                    pos = pos + (record[pos] + 1);
                    recordStars[slot] = record[pos++];
                    slot++;
                }
            }
            records.destroy();
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads /sm.bin: a short total, then UTF strings in blocks of 152 per language, all read in
     * order. textStrings ends up holding the selected language's block, and with full the
     * textTable columns get strings 2, 3, 0 and 63 of each block. If language matches no block,
     * the last block read remains.
     */
    private static void loadTextTable(boolean full) {
        System.out.println(new StringBuffer().append("loadStringsAsBytes(").append(full).append(")").toString());
        try {
            resourceStream = "/sm.bin".getClass().getResourceAsStream("/sm.bin");
            DataInputStream stream = new DataInputStream(resourceStream);
            short total = stream.readShort();
            System.out.println(total);
            // The file holds one block of 152 strings per language
            textRows = (byte) (total / 152);
            textStrings = new String[152];
            String[] chosen = textStrings;
            int start = 0;
            int end = 152;
            if (full) {
                textTable = new String[textRows][4];
            }

            for (int row = 0; row < textRows; row++) {
                int index = 0;

                for (int k = start; k < end; k++) {
                    textStrings[index] = stream.readUTF();
                    if (full) {
                        switch (index) {
                            case 0:
                                textTable[row][2] = textStrings[index];
                                break;
                            case 2:
                                textTable[row][0] = textStrings[index];
                                break;
                            case 3:
                                textTable[row][1] = textStrings[index];
                                break;
                            case 63:
                                textTable[row][3] = textStrings[index];
                                break;
                            default:
                                break;
                        }
                    }

                    ++index;
                }

                // Only the block of the chosen language stays in textStrings
                if (row == language) {
                    chosen = textStrings;
                    textStrings = new String[152];
                }
                start += 152;
                end += 152;
            }
            textStrings = chosen;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text id lookup in the selected language; localize returns its input unchanged.
     */
    private static String getText(int index) {
        return localize(textStrings[index]);
    }

    private static String localize(String s) {
        return s;
    }

    /**
     * Adds the running stretch to playTime when called during play, swaps level images for the
     * background, and makes loading repaint it.
     */
    final void pauseGame() {
        if (screenState == 2) {playTime += System.currentTimeMillis() - playStart;}
        unloadLevelImages();
        loadBackground();
        overlayShown = true;
    }

    /**
     * Reads /a.bin and its offset table: a 16-bit count and that many 32-bit offsets.
     */
    static final void loadAnimations() {
        animData = loadResource("/a.bin");
        int i = 0;
        animCount = readU16(animData, 0);
        i += 2;
        animOffsets = new int[animCount];
        for (int j = 0; j < animCount; j++) {
            animOffsets[j] = readU32(animData, i);
            i += 4;
        }
    }

    static final void unloadAnimations() {
        animData = null;
        animOffsets = null;
    }

    /**
     * The animation table is held only while the rank sprite is constructed and released right
     * after.
     */
    static final void loadRankSprite() {
        loadAnimations();
        rankSprite = new Unit(9, 0, 19, 7, (byte) 37, 30, 30);
        unloadAnimations();
    }

    /**
     * Reads /menu.bin: a count, then per menu type, title text, two soft key texts, back target
     * and default index, then per entry text id, flags, target screen and action. Menu 0 is
     * rebuilt with one enabled entry per language running action 2 and opening screen 1, so
     * textRows must be known.
     */
    static final void loadMenus() {
        byte data[] = loadResource("/menu.bin");
        int pos = 0;
        byte count = data[pos++];
        menuType = new byte[count];
        menuTextIds = new short[count];
        menuNext = new byte[count];
        menuActions = new short[count][2];
        menuIndex = new byte[count];
        menuFlags = new byte[count][];
        menuIds = new short[count][];
        menuArg1 = new byte[count][];
        menuArg2 = new byte[count][];
        for (byte menu = 0; menu < count; menu++) {
            menuType[menu] = data[pos++];

            menuTextIds[menu] = readU16(data, pos);
            pos += 2;
            menuActions[menu][0] = readU16(data, pos);
            pos += 2;
            menuActions[menu][1] = readU16(data, pos);
            pos += 2;
            menuNext[menu] = data[pos++];

            menuIndex[menu] = data[pos++];

            byte items = data[pos++];
            menuFlags[menu] = new byte[items];
            menuIds[menu] = new short[items];
            menuArg1[menu] = new byte[items];
            menuArg2[menu] = new byte[items];
            for (byte item = 0; item < items; item++) {
                menuIds[menu][item] = readU16(data, pos);
                pos += 2;
                menuFlags[menu][item] = data[pos++];

                menuArg2[menu][item] = data[pos++];

                menuArg1[menu][item] = data[pos++];

            }

        }

        // Menu 0 lists one entry per language
        menuIds[0] = new short[textRows];
        menuFlags[0] = new byte[textRows];
        menuArg2[0] = new byte[textRows];
        menuArg1[0] = new byte[textRows];
        for (byte row = 0; row < textRows; row++) {
            menuIds[0][row] = 3;
            menuFlags[0][row] = 1;
            menuArg2[0][row] = 1;
            menuArg1[0][row] = 2;
        }
    }

    /**
     * Dispatches on menu type: 0 list, 1 and 4 text, 2 message, 3 name entry, 5 records, 6
     * results; soft key labels are drawn over each.
     */
    static final void drawMenu(Graphics graphics, byte id) {
        if (menuType[id] == 0)
            drawListMenu(graphics, id);
        else if (menuType[id] == 1)
            drawTextMenu(graphics, id);
        else if (menuType[id] == 2)
            drawMessage(graphics, id);
        else if (menuType[id] == 3)
            drawNameEntry(graphics, id);
        else if (menuType[id] == 5)
            drawRecords(graphics, id);
        else if (menuType[id] == 4)
            drawTextMenu(graphics, id);
        else if (menuType[id] == 6)
            drawResults(graphics, id);
        drawSoftKeys(graphics, id);
    }

    /**
     * Runs a menu entry's action and clears keys afterwards; actions 7, 8, 10, 11 and 14 change
     * screenState, handing control from the menu to loading or play.
     */
    static final void runMenuAction(int action) {
        switch (action) {
            case 1:
                persistData(true);
                exitRequested = true;
                break;

            case 2:
                // Changing language reloads only the strings, not textTable, and saves.
                if (language != menuIndex[0]) {
                    language = menuIndex[0];
                    loadTextTable(false);
                    persistData(true);
                }
                break;

            case 3:
                toggleSound();
                if (soundOn && !soundSuppressed) {
                    playSound(currentSoundId, true);
                    break;
                }
                stopSound();
                break;

            case 4:
                effectsOn = !effectsOn;
                break;

            case 5:
                // A new campaign first files the previous run's points as a record when they are
                // nonzero and the run was unfinished, then stores the entered name and starts at
                // level 0.
                if (points != 0 && savedLevel != -1) {
                    addRecord(playerName);
                    persistData(true);
                }
                storeName();
                inGame = true;
                points = 0;
                stars = 0;
                level = 0;
                savedLevel = 0;
                break;

            case 6:
                level = savedLevel;
                inGame = true;
                break;

            case 7:
                stateStep = 0;
                screenState = 5;
                break;

            case 8:
            case 11:
                stateStep = 0;
                // Action 8 reloads the level without rebuilding the map; 11 loads it in full. Both
                // reset playTime.
                skipIntro = action == 8;
                screenState = 4;
                overlayShown = false;
                playTime = 0L;
                break;

            case 9:
                inGame = false;
                level = menuIndex[3];
                break;

            // Resuming from pause: full HUD repaint, play clock restarted, dialog closed, and the
            // background swapped back for level images.
            case 10:
                hudRefresh = true;
                hudDirty = true;
                Unit.lastColor = 0;
                if (redrawFlags != null)
                    redrawFlags[2] = redrawFlags[1] = redrawFlags[0] = true;
                screenState = 2;
                playStart = System.currentTimeMillis();
                dialogOpen = false;
                unloadBackground();
                loadLevelImages();
                break;

            case 12:
                resetNameEntry();
                break;

            case 13:
                // Leaves the level without follow-up screens and plays tune 0.
                soundSuppressed = false;
                playSound(0, true);
                endLevel(false);
                break;

            case 14:
                gameState = 8;
                screenState = 6;
                break;

            default:
                break;
        }
        clearKeys();
    }

    /**
     * Switches menu screens and adjusts menu tables to the context: entries hidden (flag 16) or
     * enabled (flag 1), where back leads, and which tune plays. lineCount is reset so text menus
     * rewrap.
     */
    public static final void setScreen(byte newScreen) {
        prevScreen = screen;
        screen = newScreen;
        menuDirty = true;
        lineCount = 0;
        menuRedraw = true;
        // Screen 5 hides entry 1 when opened from pause past level 1, and gives it the on/off
        // suffix flag 4 when opened from screen 2 or from pause on levels 0 and 1.
        if (newScreen == 5) {
            if (prevScreen == 8 && level > 1) {
                menuFlags[newScreen][1] = 16;
                menuIndex[newScreen] = 0;
            } else if (prevScreen == 2 || prevScreen == 8 && level <= 1) {
                menuFlags[newScreen][1] = 4;
            }
        }
        // Mission list: entries 0 to difficulty-1 become selectable.
        if (newScreen == 3) {
            for (byte mission = 0; mission < difficulty; mission++)
                menuFlags[newScreen][mission] = 1;

        }
        if (newScreen == 0 && prevScreen == 5)
            menuActions[newScreen][1] = 1;
        // Screens 5, 6, 10 and 11 lead back to the menu that opened them when it was one of those
        // listed.
        if ((newScreen == 5 || newScreen == 6) && (prevScreen == 2 || prevScreen == 8)) {
            menuNext[newScreen] = prevScreen;
        }
        if (newScreen == 10 && (prevScreen == 2 || prevScreen == 14 || prevScreen == 8 || prevScreen == 17)) {
            menuNext[newScreen] = prevScreen;
        }
        if (newScreen == 11 && (prevScreen == 2 || prevScreen == 8)) {
            menuNext[newScreen] = prevScreen;
        }
        // Screen 2: entry 1 is hidden when savedLevel is -1 and preselected otherwise; entry 0
        // opens screen 19 with progress past level 0, else 16.
        if (newScreen == 2) {
            if (savedLevel == -1) {
                menuFlags[newScreen][1] = 16;
                menuIndex[newScreen] = 0;
            } else {
                menuFlags[newScreen][1] = 1;
                menuIndex[newScreen] = 1;
            }
            if (savedLevel >= 1) {
                menuArg1[newScreen][0] = 12;
                menuArg2[newScreen][0] = 19;
            } else {
                menuArg1[newScreen][0] = 12;
                menuArg2[newScreen][0] = 16;
            }
            playSound(0, true);
        }
        // Pause menu: entry 1 is enabled only in the campaign with gameState 1, and tune changes
        // are suppressed.
        if (newScreen == 8) {
            menuIndex[newScreen] = 0;
            if (inGame && gameState == 1) {
                menuFlags[newScreen][1] = 1;
            } else {
                menuFlags[newScreen][1] = 16;
            }
            soundSuppressed = true;
        }
        // Language menu preselects the current language; opened from screen 5 its entries lead
        // back to screen 5.
        if (newScreen == 0) {
            menuIndex[screen] = language;
            if (prevScreen == 5) {
                for (int j = 0; j < menuArg2[0].length; j++) {
                    menuArg2[0][j] = 5;
                }
            }
        }
        // Briefing 17: no back label after screen 16, else text 63; back leads to 10 after 15,
        // else to the opener; tune 1 plays.
        if (newScreen == 17) {
            if (prevScreen == 16) {
                menuActions[newScreen][1] = -1;
            } else {
                menuActions[newScreen][1] = 63;
            }
            if (prevScreen == 15) {
                menuNext[newScreen] = 10;
            } else {
                menuNext[newScreen] = prevScreen;
            }
            playSound(1, true);
        }
        if (newScreen == 15) {
            playSound(2, true);
        }
        if (newScreen == 14) {
            playSound(3, true);
        }
    }

    /**
     * Back label on the left, OK on the right, 10 px above the bottom; -1 hides a label. The
     * language menu shows the labels of the highlighted language.
     */
    private static void drawSoftKeys(Graphics graphics, byte id) {
        short backText = menuActions[id][1];
        short okText = menuActions[id][0];
        if (id == 0) {
            drawText(graphics, localize(textTable[menuIndex[id]][2]), 0, 204 - lineHeight - 10, (byte) 4, 4, 176);
            if (okText != -1)
                drawText(graphics, localize(textTable[menuIndex[id]][3]), 0, 204 - lineHeight - 10, (byte) 4, 8, 176);
            return;
        }
        if (backText != -1) {drawText(graphics, getText(backText), 0, 204 - lineHeight - 10, (byte) 4, 4, 176);}
        if (okText != -1) {drawText(graphics, getText(okText), 0, 204 - lineHeight - 10, (byte) 4, 8, 176);}
    }

    /**
     * Select runs the entry's action when an OK label exists and opens its target screen when set;
     * back opens menuNext. Returns true when the caller must stop drawing this menu, including
     * pause entry 0, whose action already resumed play.
     */
    private static boolean handleMenuKeys(byte id) {
        if (isSelectPressed() && menuActions[id][0] != -1) {
            runMenuAction(menuArg1[id][menuIndex[id]]);
            menuDirty = true;
            if (menuArg2[id][menuIndex[id]] != -1) {
                setScreen(menuArg2[id][menuIndex[id]]);
                return true;
            }
            if (id == 8 && menuIndex[id] == 0) {
                return true;
            }
        } else if (isBackPressed() && menuActions[id][1] != -1 && menuNext[id] != -1) {
            setScreen(menuNext[id]);
            return true;
        }
        return false;
    }

    /**
     * Fire, the select soft key or '5'.
     */
    private static boolean isSelectPressed() {
        return (pressedKeys & 0x1021) != 0;
    }

    /**
     * The back soft key.
     */
    private static boolean isBackPressed() {
        return (pressedKeys & 0x40) != 0;
    }

    /**
     * Up or left (0xa0a) and down or right (0xa014) move past hidden entries. Without wrapping, up
     * stops at index 0: with flags {16,1,1} and index 1 the scan ends at 0, which is hidden, so
     * the index stays 1.
     */
    private static void navigateMenu(byte id) {
        byte listLength = (byte) menuIds[id].length;
        if ((pressedKeys & 0xa0a) != 0) {
            menuDirty = true;
            if (reverseNav) {
                do {
                    menuIndex[id]--;
                    if (menuIndex[id] == -1) {
                        menuIndex[id] = (byte) (listLength - 1);
                    }
                } while (menuFlags[id][menuIndex[id]] == 16);
                return;
            }
            byte cursor = menuIndex[id];
            while (--cursor > 0 && menuFlags[id][cursor] == 16) {
                ;
            }
            if (cursor > -1 && menuFlags[id][cursor] != 16) {
                menuIndex[id] = cursor;
            }
            return;
        }
        if ((pressedKeys & 0xa014) != 0) {
            menuDirty = true;
            if (reverseNav) {
                do {
                    menuIndex[id]++;
                    if (menuIndex[id] == listLength) {
                        menuIndex[id] = 0;
                    }
                } while (menuFlags[id][menuIndex[id]] == 16);
                return;
            }
            byte cursor = menuIndex[id];
            while (++cursor < listLength - 1 && menuFlags[id][cursor] == 16) {
                ;
            }
            if (cursor < listLength && menuFlags[id][cursor] != 16) {
                menuIndex[id] = cursor;
            }
        }
    }

    /**
     * Draws the scroll arrows above and below the list area.
     */
    private static void drawScrollArrows(Graphics graphics) {
        loadImage(22);
        loadImage(21);

        graphics.drawImage(images[21], 88, 40, 17);
        graphics.drawImage(images[22], 88, 110, 33);
    }

    /**
     * When nothing changed only the selected row is repainted, animating its arrows; a full draw
     * finds the selectable range, picks up to three visible rows and draws title and entries.
     */
    static final void drawListMenu(Graphics graphics, byte id) {
        if (handleMenuKeys(id)) {
            return;
        }

        navigateMenu(id);
        if (!menuDirty && !menuRedraw) {
            // Only the blinking selection row needs repainting
            graphics.setClip(2, menuY, 172, lineHeight);
            drawBackground(graphics);
            drawMenuItem(graphics, id, menuIndex[id], menuY);
        } else {
            graphics.setClip(0, 0, 176, 204);
            drawBackground(graphics);
            firstSelectable = 50;
            lastSelectable = -1;
            int disabledCount = 0;
            boolean onLast = true;
            for (int j = 0; j < menuIds[id].length; j++) {
                if ((menuFlags[id][j] & 0x10) == 16) {
                    disabledCount++;
                } else {
                    if (j > menuIndex[id]) {
                        onLast = false;
                    }
                    if (j < firstSelectable) {
                        firstSelectable = j;
                    }
                    if (j > lastSelectable) {
                        lastSelectable = j;
                    }
                }
            }

            // More than three selectable entries scroll: the first row shown is one selectable
            // entry above the selection, or two when it is last. With five entries, index 2 shows
            // 1..3, index 4 shows 2..4 and index 0 shows 0..2.
            boolean scrolling = menuIds[id].length - disabledCount > 3;
            int currentY = 40;
            byte scrollTop;
            if (scrolling) {
                scrollTop = menuIndex[id];
                if (!reverseNav) {
                    int itemsToSkip = 1;
                    if (onLast) {
                        itemsToSkip = 2;
                    }
                    do {
                        if (--scrollTop >= 0 && menuFlags[id][scrollTop] != 16) {
                            itemsToSkip--;
                        }
                    } while (scrollTop > 0 && itemsToSkip > 0);
                    if (scrollTop <= -1 || menuFlags[id][scrollTop] == 16) {
                        scrollTop = menuIndex[id];
                    }
                } else {
                    byte itemsToSkip = 1;
                    do {
                        if (--scrollTop == -1) {
                            scrollTop = (byte) (menuIds[id].length - 1);
                        }
                        if (menuFlags[id][scrollTop] != 16) {
                            itemsToSkip--;
                        }
                    } while (itemsToSkip > 0);
                }
                if (showFrame) {
                    drawScrollArrows(graphics);
                }
            } else {
                scrollTop = 0;
            }

            if (menuTextIds[id] >= 0) {
                String headerText = getText(menuTextIds[id]);
                if (id == 0) {
                    headerText = localize(textTable[menuIndex[id]][0]);
                }
                drawText(graphics, headerText, 2, 40 + smallGap, (byte) 4, 1, 172);
                // Entries start below the title; row spacing uses image 4's height.
                currentY = 40 + (smallGap << 1) + imageHeights[4];
            }

            byte displayed = 0;
            byte cursor = scrollTop;
            // Shows up to three selectable entries from scrollTop, wrapping to 0 after the last.
            while (displayed < 3 && displayed < menuIds[id].length - disabledCount) {
                if ((menuFlags[id][cursor] & 0x10) == 0) {
                    drawMenuItem(graphics, id, cursor, currentY);
                    currentY += (itemGap << 1) + imageHeights[4];
                    displayed++;
                }
                if (cursor < menuIds[id].length - 1) {
                    cursor++;
                    continue;
                }
                cursor = 0;
            }
        }
        menuDirty = false;
        menuRedraw = false;
    }

    /**
     * Entries flagged 4 with text 4 or 17 get an on/off suffix from soundOn or effectsOn. The
     * selected row records menuY and gets arrows on both sides whose images mark whether more
     * entries lie beyond; they move 0 to 3 px as arrowPhase runs 0..7.
     */
    static final void drawMenuItem(Graphics g, byte id, byte item, int y) {
        String menuEntryText = getText(menuIds[id][item]);
        if (menuFlags[id][item] == 4) {
            if (menuIds[id][item] == 4) {
                menuEntryText = menuEntryText + " " + getText(GameCanvas.soundOn ? 5 : 6);
            } else if (menuIds[id][item] == 17) {
                menuEntryText = menuEntryText + " " + getText(GameCanvas.effectsOn ? 5 : 6);
            }
        }

        if (id == 0) {
            menuEntryText = localize(textTable[item][1]);
        }
        drawText(g, menuEntryText, 2, y, (byte) 4, 1, 172);
        if (item == menuIndex[id]) {
            menuY = y;
            loadImage(22);
            loadImage(21);

            g.setClip(0, 0, 176, 204);
            g.drawImage(images[item == lastSelectable ? 22 : 21], 2 + (arrowPhase >> 1), y, 20);
            g.drawImage(images[item == firstSelectable ? 21 : 22], 174 - (arrowPhase >> 1), y, 24);
            arrowPhase = (arrowPhase + 1) % 8;
        }
    }

    /**
     * Draws the title and returns the y where content starts, 22 without a title.
     */
    static final int drawMenuTitle(Graphics graphics, byte id) {
        int j = 22;
        if (menuTextIds[id] >= 0) {
            drawText(graphics, getText(menuTextIds[id]), 0, 22, (byte) 4, 1, 176);
            j = 25 + imageHeights[4];
        }
        return j;
    }

    // Digit counters roll random digits until they settle on the target value
    static final void startCounter(byte slot, int value) {
        // Splits value into decimal digits, least significant first, each starting at a random
        // digit 0..8; a value of 0 gets no digits, so its result line is skipped or left empty.
        short digits = 0;
        digitPos[slot] = 0;
        while (value > 0) {
            digitTargets[slot][digits] = (byte) (value % 10);
            digitValues[slot][digits] = (byte) (Math.abs(random.nextInt()) % 9);
            value /= 10;
            digits++;
        }
        digitCounts[slot] = digits;
    }

    /**
     * Rolls one frame: the first unsettled digit advances until, from the fifth frame on, it
     * equals its target and locks, while higher digits keep spinning; for 42 the 2 settles before
     * the 4. Returns false once all digits settled.
     */
    static final boolean stepCounter(byte slot) {
        byte i = digitPos[slot];
        short digits = digitCounts[slot];
        if (digits > 0 && i < digits) {
            if (statRefresh >= 5 && digitValues[slot][i] == digitTargets[slot][i]) {
                digitPos[slot]++;
            } else {
                digitValues[slot][i] = (byte) ((digitValues[slot][i] + 1) % 10);
            }
            for (int j = i + 1; j < digits; j++)
                digitValues[slot][j] = (byte) ((digitValues[slot][j] + 1) % 10);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the shown number most significant digit first.
     */
    static final String counterText(byte slot) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < digitCounts[slot]; i++)
            stringbuffer.insert(0, digitValues[slot][i]);

        return stringbuffer.toString();
    }

    /**
     * Label on the left and value on the right within 160 px from x 8; returns the next line's y.
     */
    static final int drawStatLine(Graphics graphics, int y, String label, String value) {
        drawText(graphics, label, 8, y, (byte) 4, 4, 160);
        drawText(graphics, value, 8, y, (byte) 4, 8, 160);
        return y + (lineHeight + 1);
    }

    /**
     * Rounded panel with an optional fill and horizontal lines every 2 px inside; odd heights are
     * rounded up to even.
     */
    static final void drawPanel(Graphics g, int x, int y, int width, int height, int borderColor, int lineColor, int fillColor, boolean filled) {
        g.setClip(0, 0, 176, 204);
        if (height % 2 != 0) {height++;}
        if (filled) {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, width, height, 8, 8);
        }
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width, height, 8, 8);
        g.setColor(lineColor);
        g.drawLine(x + 1 + 2, y + 2, (x + width - 1) - 2, y + 2);
        for (int row = y + 4; row < (y + height - 2); row += 2) {
            g.drawLine(x + 1, row, x + width - 1, row);
        }
        g.drawLine(x + 1 + 2, y + height - 2, (x + width - 1) - 2, y + height - 2);
    }

    /**
     * Results: counters for four categories, level score and campaign points start rolling on
     * first display and the screen repaints while any still rolls. In the campaign the rank sprite
     * for the current stars is centred above the panel.
     */
    static final void drawResults(Graphics gfx, byte id) {
        if (handleMenuKeys(id)) {
            return;
        }
        if (menuRedraw) {
            statRefresh = 0;
            startCounter((byte) 0, scoreCounters[0]);
            startCounter((byte) 1, scoreCounters[1]);
            startCounter((byte) 2, scoreCounters[2]);
            startCounter((byte) 3, scoreCounters[3]);
            startCounter((byte) 4, score);
            startCounter((byte) 5, points);
        }
        statRefresh++;
        for (byte slot = 0; slot < 6; slot++)
            if (stepCounter(slot)) {menuDirty = true;}

        if (menuRedraw || menuDirty) {
            gfx.setClip(0, 0, 176, 204);
            gfx.setColor(3147520);
            gfx.fillRect(0, 0, 176, 204);
            int titleY;
            if (inGame) {
                titleY = 10;
            } else {
                titleY = 15;
            }
            drawText(gfx, getText(menuTextIds[id]), 0, titleY, (byte) 4, 1, 176);
            int i;
            if (inGame) {
                i = titleY + 10 + imageHeights[4];
            } else {
                i = titleY + 25 + imageHeights[4];
            }
            if (inGame) {
                if (bonusShown) {
                    drawText(gfx, getText(148), 8, i, (byte) 4, 1, 160);
                }
                int next = i + (lineHeight + 1);
                // Sequence 7 plus stars selects the rank picture.
                rankSprite.sprite.setSequence(7 + stars, 0);
                int spriteY = next + 4;
                int left = 176 - (AnimationPlayer.cellX[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff) >> 1;
                int drawY = spriteY - (AnimationPlayer.cellOffsetY[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff);
                int drawX = left - (AnimationPlayer.cellOffsetX[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff);
                rankSprite.setPosition(drawX + cameraX, drawY + cameraY);
                rankSprite.draw(gfx);
                i = spriteY + 4 + (AnimationPlayer.cellY[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff);
            }
            drawPanel(gfx, 4, i, 168, msgBoxHeight, 13462801, 5580324, 0, false);
            i += 2;
            if (digitCounts[0] > 0) {
                i = drawStatLine(gfx, i, getText(117), counterText((byte) 0));
            }
            if (digitCounts[1] > 0) {
                i = drawStatLine(gfx, i, getText(118), counterText((byte) 1));
            }
            if (digitCounts[2] > 0) {
                i = drawStatLine(gfx, i, getText(119), counterText((byte) 2));
            }
            if (digitCounts[3] > 0) {
                i = drawStatLine(gfx, i, getText(120), counterText((byte) 3));
            }
            i += 1;
            int last = drawStatLine(gfx, i, getText(122), counterText((byte) 4));
            if (inGame)
                drawStatLine(gfx, last, getText(123), counterText((byte) 5));
        }

        menuRedraw = false;
        menuDirty = false;
    }

    /**
     * Scrolling text of six lines: briefing screen 17 shows the level's three texts, other screens
     * their entries, with a blank line before entries flagged 17.
     */
    static final void drawTextMenu(Graphics graphics, byte id) {
        if (handleMenuKeys(id))
            return;
        if (!menuRedraw && lineCount > 6) {
            if (scrollOffset < lineCount - 6 && (pressedKeys & 0xa014) != 0) {
                scrollOffset++;
                menuDirty = true;
            }
            if (scrollOffset > 0 && (pressedKeys & 0xa0a) != 0) {
                scrollOffset--;
                menuDirty = true;
            }
        }
        if (menuDirty || menuRedraw) {
            graphics.setClip(0, 0, 176, 204);
            drawBackground(graphics);
            if (lineCount == 0) {
                scrollOffset = 0;
                if (id == 17) {
                    for (int j = 0; j < briefingTextIds[level].length; j++) {
                        addWrapped(getText(briefingTextIds[level][j]), 160);
                    }

                } else {
                    for (int k = 0; k < menuIds[id].length; k++) {
                        if (menuFlags[id][k] == 17)
                            addLine("");
                        if (id == 7 && menuIds[id][k] == 70) {
                            addWrapped(getText(menuIds[id][k]) + " ", 160);
                        } else {
                            addWrapped(getText(menuIds[id][k]), 160);
                        }
                    }

                }
            }
            drawLines(graphics, drawMenuTitle(graphics, id), 6);
            drawArrows(graphics, scrollOffset > 0, scrollOffset + 6 < lineCount);
        }
        menuRedraw = false;
        menuDirty = false;
    }

    /**
     * Draws up to maxLines lines from scrollOffset, centred in 160 px from x 8, and returns the y
     * below them.
     */
    private static int drawLines(Graphics graphics, int y, int maxLines) {
        for (int k = 0; k < maxLines && scrollOffset + k < lineCount; k++) {
            drawText(graphics, lines[scrollOffset + k], 8, y, (byte) 4, 1, 160);
            y += lineHeight + 1;
        }

        return y;
    }

    /**
     * Down arrow at the very bottom, up arrow above it, clipped to the bottom strip.
     */
    public static final void drawArrows(Graphics graphics, boolean up, boolean down) {
        graphics.setClip(0, 204 - (imageHeights[21] << 1) - 1, 176, 204);
        if (down) {
            loadImage(21);
            graphics.drawImage(images[21], 88, 204, 33);
        }
        if (up) {
            loadImage(22);
            graphics.drawImage(images[22], 88, 203 - imageHeights[21], 33);
        }
    }

    /**
     * Replaces the first occurrence of target; returns s unchanged when absent.
     */
    static final String replaceFirst(String s, String target, String replacement) {
        int i = s.indexOf(target);
        if (i == -1)
            return s;

        return s.substring(0, i) + replacement + s.substring(i + target.length());
    }

    /**
     * On menu 1 the selected entry decides (0 means on) and is saved; elsewhere sound flips.
     */
    static final void toggleSound() {
        if (screen == 1) {
            soundOn = menuIndex[screen] == 0;
            persistData(true);
        } else {
            soundOn = !soundOn;
        }
    }

    private static void addLine(String s) {
        lines[lineCount++] = s;
    }

    /**
     * Appends the wrapped lines of s to the shared lines.
     */
    private static void addWrapped(String s, int width) {
        String wrapped[] = wrapText(s, width);
        for (int i1 = 0; i1 < wrapped.length; i1++)
            addLine(wrapped[i1]);

    }

    /**
     * Greedy wrap by pixel width in the current font, breaking between any two characters, not
     * only at spaces; a character too wide to fit even on an empty line is skipped.
     */
    public static final String[] wrapText(String s, int width) {
        Font font = graphics.getFont();
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        int i1 = 0;
        char chars[] = s.toCharArray();
        while (i1 < chars.length) {
            if (font.charWidth(chars[i1]) + font.stringWidth(stringbuffer.toString()) > width) {
                if (stringbuffer.length() > 0) {
                    vector.addElement(stringbuffer.toString());
                    stringbuffer = new StringBuffer();
                    continue;
                }
            } else {
                stringbuffer.append(chars[i1]);
            }
            i1++;
        }
        if (stringbuffer.length() > 0)
            vector.addElement(stringbuffer.toString());
        String result[] = new String[vector.size()];
        vector.copyInto(result);
        for (int j1 = 0; j1 < result.length; j1++)
            System.out.println(result[j1]);

        return result;
    }

    /**
     * Message screen: the entry's text wrapped to 166 px from y 80, drawn once.
     */
    static final void drawMessage(Graphics graphics, byte id) {
        if (handleMenuKeys(id))
            return;
        if (menuRedraw) {
            graphics.setClip(0, 0, 176, 204);
            drawBackground(graphics);
            if (lineCount == 0)
                addWrapped(getText(menuIds[id][0]), 166);
            int i = 80;
            for (int j = 0; j < lineCount; j++) {
                drawText(graphics, lines[j], 5, i, (byte) 4, 1, 166);
                i += lineHeight + 1;
            }

        }
        menuRedraw = false;
    }

    private static void storeName() {
        playerName = inputBuffer.toString();
    }

    /**
     * Up and down cycle the character under the cursor through A..Z and space, wrapping, so 'A'
     * stepped down becomes ' '; left and right move the cursor, wrapped into 0..3 when drawn. The
     * four characters are centred with 2-pixel gaps and the current one boxed.
     */
    private static void drawNameEntry(Graphics graphics, byte id) {
        if (handleMenuKeys(id))
            return;
        int i = charset.indexOf(inputBuffer.charAt(cursorPos));
        if ((pressedKeys & 0x8004) != 0) {
            i--;
            menuDirty = true;
        } else if ((pressedKeys & 0x202) != 0) {
            i++;
            menuDirty = true;
        }
        inputBuffer.setCharAt(cursorPos, charset.charAt((i + charset.length()) % charset.length()));
        if ((pressedKeys & 0x2010) != 0) {
            cursorPos++;
            menuDirty = true;
        } else if ((pressedKeys & 0x808) != 0) {
            cursorPos--;
            menuDirty = true;
        }
        if (menuRedraw || menuDirty) {
            graphics.setClip(0, 0, 176, 204);
            drawBackground(graphics);
            cursorPos = (byte) ((cursorPos + inputLength) % inputLength);
            drawText(graphics, getText(menuIds[id][0]), 0, 65, (byte) 4, 1, 176);
            int i1 = 176 - measureText(inputBuffer.toString(), (byte) 4) - ((inputLength - 1) << 1) >> 1;
            for (int j = 0; j < inputLength; j++) {
                String s = String.valueOf(inputBuffer.charAt(j));
                drawText(graphics, s, i1, 80, (byte) 4, 0, 176);
                int k = measureText(s, (byte) 4);
                if (cursorPos == j) {
                    graphics.setColor(8387687);
                    graphics.drawRect(i1 - 1, 79, k + 2, lineHeight + 2);
                }
                i1 += k + 2;
            }

        }
        menuRedraw = false;
        menuDirty = false;
    }

    /**
     * Builds the 27-character set and fills the buffer with 'A', creating it the first time.
     */
    private static void resetNameEntry() {
        StringBuffer stringbuffer = new StringBuffer(30);
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            stringbuffer.append(letter);
        }
        stringbuffer.append(' ');

        charset = stringbuffer.toString();
        if (inputBuffer == null) {
            inputBuffer = new StringBuffer();
            inputBuffer.setLength(inputLength);
        }
        cursorPos = 0;
        for (int i = 0; i < inputLength; i++)
            inputBuffer.setCharAt(i, 'A');

    }

    /**
     * Seeds ten default entries, best score first, when nothing was saved.
     */
    private static void loadDefaultRecords() {
        recordCount = maxRecords;
        recordNames[9] = "Kim";
        recordNames[8] = "Kim";
        recordNames[7] = "Kim";
        recordNames[6] = "Kim";
        recordNames[5] = "Kim";
        recordNames[4] = "Kim";
        recordNames[3] = "Lou";
        recordNames[2] = "Max";
        recordNames[1] = "Ned";
        recordNames[0] = "Sam";
        recordScores[9] = "100";
        recordScores[8] = "200";
        recordScores[7] = "350";
        recordScores[6] = "400";
        recordScores[5] = "600";
        recordScores[4] = "660";
        recordScores[3] = "710";
        recordScores[2] = "801";
        recordScores[1] = "950";
        recordScores[0] = "1000";
        for (int i = 0; i < maxRecords; i++)
            recordStars[i] = 0;

    }

    /**
     * High scores three rows at a time, each with the rank sprite for its stars, the rank number
     * right-aligned in 30 px, the name at x 40 and the score right-aligned at 166; rows are 15 px
     * apart.
     */
    private static void drawRecords(Graphics graphics, byte id) {
        if (menuRedraw)
            nameScroll = 0;
        if (handleMenuKeys(id))
            return;
        if (3 < recordCount) {
            if (nameScroll < recordCount - 3 && (pressedKeys & 0xa014) != 0) {
                nameScroll++;
                menuDirty = true;
            }
            if (nameScroll > 0 && (pressedKeys & 0xa0a) != 0) {
                nameScroll--;
                menuDirty = true;
            }
        }
        if (menuDirty || menuRedraw) {
            graphics.setClip(0, 0, 176, 204);
            drawBackground(graphics);
            drawText(graphics, getText(menuTextIds[id]), 0, 43, (byte) 4, 1, 176);
            int rowY = 48 + imageHeights[4] - 2;
            int panelY = rowY;
            drawPanel(graphics, 6, panelY, 164, 48, 13462801, 5580324, 0, false);
            rowY += 4;
            int spriteX = 10 - (AnimationPlayer.cellOffsetX[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff);
            for (int row = nameScroll; row < Math.min(nameScroll + 3, recordCount); row++) {
                rankSprite.sprite.setSequence(recordStars[row], 0);
                int spriteY = rowY - (AnimationPlayer.cellOffsetY[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff);
                rankSprite.setPosition(spriteX + cameraX, spriteY + cameraY);
                graphics.setClip(0, 0, 176, 204);
                rankSprite.draw(graphics);
                int textY = spriteY + ((AnimationPlayer.cellY[19][AnimationPlayer.sequenceFrames[19][rankSprite.sprite.sequence][rankSprite.sprite.frameIndex]] & 0xff) - lineHeight >> 1);
                drawText(graphics, String.valueOf(row + 1), 0, textY, (byte) 4, 8, 30);
                drawText(graphics, recordNames[row], 40, textY, (byte) 4, 4, 176);
                drawText(graphics, recordScores[row], 0, textY, (byte) 4, 8, 166);
                rowY += 15;
            }

            drawArrows(graphics, nameScroll > 0, nameScroll + 3 < recordCount);
        }
        menuDirty = false;
        menuRedraw = false;
    }

    /**
     * Chooses the cursor pose from what it touches; the scan prefers an object other than the
     * selected unit. Off-limits targets give pose 1, kind 4 role 1 gives pose 8, role-2 units try
     * support orders and roles 0 and 1 attack orders; with no order the pose shows whether the
     * spot is reachable.
     */
    public final void updateCursor(boolean flag) {
        Unit le = GameMap.objects[selectedEntity];

        int targetIdx = -1;
        for (int i = 0; i < GameMap.objects.length; i++) {
            if (GameMap.objects[i] != null && GameMap.objects[i].inRange && GameMap.objects[i].touchingFocus()) {
                targetIdx = i;
                if (GameMap.objects[i] != le)
                    break;
            }
        }

        // Leaving a target without moving this frame forces the route check below.
        if (player.targetSlot != -1 && targetIdx == -1 && !playerMoved) {
            flag = false;
            playerMoved = true;
        }
        player.targetSlot = targetIdx;
        if (targetIdx != -1) {
            Unit objAtTarget = GameMap.objects[targetIdx];
            // Kind 5 outside role 2, kinds 3 and 1 for non-role-2 units, and kind 3 in sequence 3
            // for role 2 cannot be targeted.
            if (objAtTarget.kind == 5 && objAtTarget.role != 2
                    || le.role != 2 && (objAtTarget.kind == 3 || objAtTarget.kind == 1)
                    || le.role == 2 && objAtTarget.kind == 3 && objAtTarget.sprite.sequence == 3) {
                setCursorPose(false);
                return;
            }
            if (objAtTarget.kind == 4 && objAtTarget.role == 1) {
                if (player.sprite.sequence != 8) {player.sprite.setSequence(8, 0);}
                return;
            }
            if (le.role == 2) {
                if (checkSupportAction(objAtTarget.slot)) {
                    return;
                }
            } else if (le.role == 0 || le.role == 1) {
                // Kind 0 targets only show the reachable pose for roles 0 and 1.
                if (objAtTarget.kind == 0) {
                    moveClear = true;
                    setCursorPose(moveClear);
                    return;
                }
                if ((objAtTarget.kind != 2 || objAtTarget.role != 3) && checkAttackAction(objAtTarget.slot)) {
                    return;
                }
            }
        }

        // isBlocked is asked only when the cursor moved, else the cached moveBlocked stands; an
        // unblocked spot is checked by routeAroundObstacle only when flag is false, otherwise the
        // previous moveClear is kept.
        if (moveBlocked = playerMoved ? player.isBlocked() : moveBlocked) {
            moveClear = false;
        } else if (!flag) {
            moveClear = GameMap.routeAroundObstacle((short) le.sprite.baseX, (short) le.sprite.baseY, (short) player.sprite.baseX, (short) player.sprite.baseY);
        }
        setCursorPose(moveClear);
    }

    /**
     * Support orders: a kind-0 object below full health within 109 px with med kits gives pose 7;
     * kind 2 role 3 within 146 px pose 6; another kind-2 object within 31 px pose 2; else air
     * strikes within 124 px pose 5.
     */
    private boolean checkSupportAction(int i) {
        if (GameMap.objects[i].kind == 0) {
            if (GameMap.objects[i].health != GameMap.objects[i].maxHealth) {
                if (tryAction(11881, (short) 7, i, Unit.medKits)) {
                    return true;
                }
                return false;
            }
        } else if (GameMap.objects[i].kind == 2 && GameMap.objects[i].role == 3) {
            if (tryAction(21316, (short) 6, i, (short) 1)) {
                return true;
            }
        } else {
            if (GameMap.objects[i].kind == 2 && GameMap.objects[i].role != 3 && tryAction(961, (short) 2, i, (short) 1)) {
                return true;
            }
            if (tryAction(15376, (short) 5, i, Unit.airStrikes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attack orders: pose 2 within 31 px first, then pose 3 within 102 px for role 0 or pose 4
     * within 154 px for role 1, each needing its ammo.
     */
    private boolean checkAttackAction(int i) {
        if (tryAction(961, (short) 2, i, (short) 1)) {return true;}
        if (GameMap.objects[selectedEntity].role == 0 && tryAction(10404, (short) 3, i, Unit.rifleAmmo)) {
            return true;
        }
        if (GameMap.objects[selectedEntity].role == 1 && tryAction(23716, (short) 4, i, Unit.sniperAmmo)) {
            return true;
        }
        return false;
    }

    /**
     * A shot is clear when the line traced from the unit reaches the cursor point and
     * findNearestObject finds no kind-2 object along it; targets in action 6 use trace mode 5
     * instead of 1.
     */
    private boolean hasClearShot(int i) {
        int fromX = GameMap.objects[selectedEntity].sprite.baseX;
        int fromY = GameMap.objects[selectedEntity].sprite.baseY;
        int toX = player.sprite.baseX;
        int toY = player.sprite.baseY;
        int hit[];
        if (GameMap.objects[i].action == 6)
            hit = GameMap.traceLine(fromX, fromY, toX, toY, (byte) 5);
        else
            hit = GameMap.traceLine(fromX, fromY, toX, toY, (byte) 1);
        if (hit[0] == toX && hit[1] == toY) {
            return GameMap.findNearestObject(fromX, fromY, toX, toY, (byte) 2) == -1;
        }
        return false;
    }

    /**
     * Sets the cursor to pose action when ammo is positive, the target is within range and, except
     * for poses 5 and 6, the shot is clear; kind 5 role 2 objects never take pose 2.
     */
    private boolean tryAction(int range, short action, int index, short ammo) {
        if (GameMap.objects[index].kind == 5 && GameMap.objects[index].role == 2 && action == 2)
            return false;

        if (ammo > 0 && GameMap.objects[index].isWithinRange(range, action) && (action == 5 || action == 6 || hasClearShot(index))) {
            if (player.sprite.sequence != action) {player.sprite.setSequence(action, 0);}
            return true;
        }
        return false;
    }

    /**
     * Pose 0 for a reachable spot, set only if not already showing; pose 1 otherwise.
     */
    private void setCursorPose(boolean clear) {
        if (clear) {
            if (player.sprite.sequence != 0) {
                player.sprite.setSequence(0, 0);
                return;
            }
        } else {
            player.sprite.setSequence(1, 0);
        }
    }

    /**
     * Updates tallies for a removed object and decides the outcome; once won (2) or ended by
     * choice (8) nothing changes. stepCount bits: low three a goal type 1..6, 0x10 pending, 0x20
     * mission-ending, 0x40 key. Returns true when gameState changed.
     */
    static final boolean onEntityRemoved(Unit le) {
        if (gameState != 2 && gameState != 8) {
            byte before = gameState;
            if (le.kind == 0)
                enemyLeft--;
            byte type = (byte) (le.stepCount & 7);
            if (type >= 1 && type <= 6) {
                doneCount++;
                statChanged = true;
            } else if ((le.stepCount & 0x10) == 16) {
                pendingCount--;
            }

            if ((le.stepCount & 0x40) == 64)
                keyCount--;

            // Play goes on while the object is not mission-ending, enemies remain, and either no
            // key objects remain or air strikes are left: all goals and nothing pending wins after
            // two frames, all goals with pending gives 1, pending cleared first gives 9.
            if ((le.stepCount & 0x20) != 32 && enemyLeft != 0 && (keyCount <= 0 || Unit.airStrikes > 0)) {
                if (goalCount == doneCount) {
                    if (pendingCount == 0) {
                        transitionCountdown = 2;
                        gameState = 2;
                    } else {
                        gameState = 1;
                    }
                } else if (pendingCount == 0) {
                    gameState = 9;
                }
                return gameState != before;
            }
            // Otherwise the mission ends after two frames: won if all goals are done and nothing
            // is pending, lost otherwise.
            transitionCountdown = 2;
            gameState = goalCount == doneCount && pendingCount == 0 ? (byte) 2 : (byte) 4;
            return gameState != before;
        }
        return false;
    }

    /**
     * Counts an object's goal type, extra or pending bit, key bit and enemy kind at level start; a
     * goal type takes priority over the extra and pending bits.
     */
    static final void onEntityAdded(Unit le) {
        byte type = (byte) (le.stepCount & 7);
        if (type >= 1 && type <= 6) {
            goalCount++;
            lastStarType = type;
        } else if ((le.stepCount & 0x20) == 32) {
            extraCount++;
        } else if ((le.stepCount & 0x10) == 16) {
            pendingCount++;
        }
        if ((le.stepCount & 0x40) == 64)
            keyCount++;

        if (le.kind == 0)
            enemyLeft++;
    }

    /**
     * Inserts name, points and stars at the rank findRecordSlot returns, shifting lower entries
     * down and dropping the last when ten are stored; appends when it ranks last and space
     * remains; then saves.
     */
    static final void addRecord(String s) {
        int i = findRecordSlot();
        if (i == recordCount) {
            if (recordCount < maxRecords) {
                recordNames[recordCount] = s;
                recordScores[recordCount] = String.valueOf(points);
                recordStars[recordCount] = stars;
                recordCount++;
            }
        } else {
            if (recordCount < maxRecords)
                recordCount++;
            for (int k = recordCount - 1; k > i; k--) {
                recordNames[k] = recordNames[k - 1];
                recordScores[k] = recordScores[k - 1];
                recordStars[k] = recordStars[k - 1];
            }
            recordNames[i] = s;
            recordScores[i] = String.valueOf(points);
            recordStars[i] = stars;
        }
        persistData(true);
    }

    /**
     * Returns the first position whose score is below points, parsing the decimal string by hand
     * ('801' reads 1 + 0*10 + 8*100); with scores 1000, 950, 801 and points 900 it returns 2, and
     * recordCount when none is lower.
     */
    static final int findRecordSlot() {
        int l;
        for (l = 0; l < recordCount; l++) {
            int i = 0;
            int factor = 1;
            for (int j = recordScores[l].length() - 1; j >= 0; j--) {
                i += (recordScores[l].charAt(j) - 48) * factor;
                factor *= 10;
            }
            if (points > i)
                break;
        }

        return l;
    }

    /**
     * Runs the activation request on a new thread while screenState 30 polls netDone. Up to three
     * attempts; a non-200 reply retries except on the last, which reports failure. The host comes
     * from the Order-Host application property when set.
     */
    private static void fetchOrder() {
        new Thread() {

            public final void run() {
                HttpConnection httpConnection = null;
                DataInputStream inputStream = null;
                netDone = false;
                netSuccess = false;
                for (int i = 0; i < 3; i++) {
                    httpConnection = null;
                    try {
                        String host = CMIDlet.instance.getAppProperty("Order-Host");
                        httpConnection = (HttpConnection) Connector.open(new StringBuffer().append(host != null ? host : "http://10.0.0.172:80").append(orderUrl).toString(), Connector.READ_WRITE, true);
                        httpConnection.setRequestProperty("X-Online-Host", "gmp.i139.cn");
                        httpConnection.setRequestMethod("GET");

                        int rc;
                        if ((rc = httpConnection.getResponseCode()) != 200) {
                            if (i != 2) {
                                httpConnection.close();
                                continue;
                            }

                            netDone = true;
                            netSuccess = false;
                            statusMessage = "网络连接错误!";
                            return;
                        }
                        inputStream = new DataInputStream(httpConnection.openDataInputStream());

                        // Body buffer sized from Content-Length, or 8000 bytes when the length is
                        // unknown.
                        int length = (int) httpConnection.getLength();
                        System.out.println(new StringBuffer().append("contentLength: ").append(length).toString());
                        if (length == -1) {length = 8000;}
                        byte[] tmpBuffer = new byte[length];
                        byte[] dataBuffer = new byte[length];

                        int totalRead = 0, bytesRead;
                        while ((bytesRead = inputStream.read(tmpBuffer)) >= 0) {
                            System.arraycopy(tmpBuffer, 0, dataBuffer, totalRead, bytesRead);
                            totalRead += bytesRead;
                            if (bytesRead <= 0) {
                                break;
                            }
                        }
                        byte[] dataCopy2 = new byte[totalRead];
                        System.arraycopy(dataBuffer, 0, dataCopy2, 0, totalRead);
                        String response = new String(dataCopy2);

                        httpConnection.close();
                        String resultStr;
                        // The reply is read as key=value lines ending in carriage returns: hRet 0
                        // means success, status picks the message.
                        resultStr = getValue(response, "hRet=", "\r");
                        String statusStr = getValue(response, "status=", "\r");
                        if (!resultStr.equals("") && (resultStr.equals("") || Integer.parseInt(resultStr) == 0)) {
                            // Success waits five seconds, then clears trialOnly; the flag is saved
                            // to its store unless status is 1301, which shows a different message.
                            try {
                                Thread.sleep(5 * 1000);
                            } catch (Exception e) {
                            }

                            netDone = true;
                            netSuccess = true;
                            trialOnly = false;
                            if (!statusStr.equals("1301")) {
                                statusMessage = new StringBuffer().append("您已购买成功，请继续游戏。").append(orderPrices[2]).toString();
                                saveTrialFlag();
                            } else {
                                statusMessage = "激活成功，本次激活不扣费，"
                                        + "请继续游戏。";

                            }
                            return;
                        } else if (i == 2) {
                            // On the last attempt a nonzero hRet maps known status codes to
                            // specific messages; an empty hRet reports a connection error.
                            if (!resultStr.equals("")) {
                                netDone = true;
                                netSuccess = false;
                                if (statusStr.equals("1874")) {
                                    statusMessage = "不支持此服务！";
                                } else if (statusStr.equals("114")) {
                                    statusMessage = "暂停服务！";
                                } else if (statusStr.equals("102")) {
                                    statusMessage = "用户停机！";
                                } else if (statusStr.equals("103")) {
                                    statusMessage = "用户欠费！";
                                } else if (statusStr.equals("105")) {
                                    statusMessage = "业务代码错误！";
                                } else if (statusStr.equals("127")) {
                                    statusMessage = "余额不足！";
                                } else if (statusStr.equals("115")) {
                                    statusMessage = "未订购该套餐！";
                                } else if (statusStr.equals("1832")) {
                                    statusMessage = "该业务未上线！";
                                } else {
                                    statusMessage = "激活失败！请重试！";
                                }
                                return;
                            } else {
                                netDone = true;
                                netSuccess = false;
                                statusMessage = "网络连接错误，请重试";
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends all attempts with a connection error message.
                        netDone = true;
                        netSuccess = false;
                        statusMessage = "网络连接错误，请重试。";
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the text after begin up to end, searching end from one past begin's end, or to the
     * end of s; empty when begin is absent.
     */
    private static String extractValue(String s, String begin, String end) {
        int i;
        if ((i = s.indexOf(begin)) == -1)
            return "";
        i += begin.length();
        int j;
        if ((j = s.indexOf(end, i + 1)) == -1)
            j = s.length();
        return s.substring(i, j);
    }

    /**
     * A missing activation store means trial mode; otherwise its first record's boolean decides,
     * and an unreadable record keeps the current value.
     */
    public static final void loadTrialFlag() {
        byte record[];
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MOLOON_Bhd", false);
            record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            trialOnly = true;
            return;
        }
        ByteArrayInputStream isByStr = new ByteArrayInputStream(record);
        DataInputStream diInput = new DataInputStream(isByStr);
        try {
            trialOnly = diInput.readBoolean();
            diInput.close();
            isByStr.close();
        } catch (IOException ioe) {
            return;
        }
    }

    /**
     * Writes a single false boolean as the activation record, recreating the store so it holds
     * only that record.
     */
    public static final void saveTrialFlag() {
        ByteArrayOutputStream bosOut = new ByteArrayOutputStream();
        DataOutputStream dosOutput = new DataOutputStream(bosOut);
        try {
            dosOutput.writeBoolean(false);
            dosOutput.close();
            bosOut.close();
        } catch (IOException e) {
        }
        byte data[] = bosOut.toByteArray();
        try {
            RecordStore.deleteRecordStore("MOLOON_Bhd");
        } catch (RecordStoreException rse) {
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("MOLOON_Bhd", true);
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Same as extractValue.
     */
    static final String getValue(String text, String begin, String end) {
        return extractValue(text, begin, end);
    }

}
