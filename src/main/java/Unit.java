/*
 * Holds one map object's sprite, position, route, health and AI state, along with the static state
 * that all objects and the bottom HUD share. A frame calls update, which first refreshes on-screen
 * status and then dispatches on kind. Moving units run the updateMovement or updateState loop,
 * armed units run updateCombat, and every kind checks the alarm area and the trap table before the
 * sprite advances. setAction turns an action code plus facing into an animation sequence and
 * timer, so the state machines only choose actions. Effects are drawn from the GameCanvas.units
 * pool, which spawnEffect claims by writing the owner into reloadTime. The static draw helpers
 * paint the HUD strip from y 186 down.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One map object or pooled effect; kind and role pick its behaviour in update, draw and setAction.
 * The entries of GameCanvas.units are Units too, and use reloadTime as the owning slot, with -1
 * meaning free.
 */
final class Unit {
	/**
	 * Number of waypoints in pathX/pathY and the current one; the data constructor reads the count
	 * through a byte cast.
	 */
	short pathLength = 0;
	short pathIndex = 0;
	short[] pathX;//x 坐标
	short[] pathY;//y 坐标
	//单位类型
    int kind = 0;
	//子类型
    int role = 0;
	//在GameMap.objects数组中的位置
    short slot = -1;
    /**
     * Index into GameCanvas.units of the latest effect this unit spawned, or -1 for none.
     */
    byte barIndex = -1;
    byte stepCount = 0;
    /**
     * Set by kill, requestExit and markFinished, and by update when a destruction sequence ends;
     * markFinished sets it back to false for the unit in GameCanvas.selectedEntity.
     */
    boolean finished = false;
	//精灵组
    int spriteSet = 0;
    /**
     * For kind 2, the first sequence of its animation block, copied from the loaded sequence;
     * setAction adds facing and an action block to it, and a value of 40 picks different offsets
     * and timers.
     */
    int baseFrame = 0;
	//精灵
    AnimationPlayer sprite = null;
    /**
     * Cached result of updateInRange from the start of update; it gates the health bar,
     * updateState and updateDamageEffect.
     */
    boolean inRange = false;
    int pendingTarget = -1;
    /**
     * For kind 7 effects, the object whose frame they sit on; on GameCanvas.player it is compared
     * with slot to find the object the player is over.
     */
    public int targetSlot = -1;
    /**
     * Only together with inRange does draw show the health bar; kill and markFinished clear it.
     */
    boolean selected = false;
	//当前动作状态
    byte action = 0;
	//状态计时
    short timer = 0;
    /**
     * Direction 0..7 as returned by directionOf; setAction adds it to the sequence base, so the
     * turn picks the sprite column.
     */
    byte facing = 0;
    /**
     * True while walking; updateCombat re-runs chooseTarget only when this unit or the other
     * object has it set, so standing pairs keep their cached rows.
     */
    boolean wantsMove = false;
    /**
     * targetTable has one row per live object, indexed like GameMap.objects; targetIndex is the
     * row of the current best target.
     */
    int targetIndex = 0;
    int targetTable[][] = null;
    /**
     * Column layout of a targetTable row: offset x, offset y, squared distance, and direction,
     * where -1 means not a valid target.
     */
    static int COLUMNS = 4;
    static int COL_DX = 0;
    static int COL_DY = 1;
    static int COL_DIST = 2;
    static int COL_DIR = 3;
    /**
     * drawHealthBar fills only for maxHealth 32, 128, 256 or 512, scaling each to 16 px at full
     * health.
     */
    int maxHealth = 256;
    int health;

    /**
     * Line-stepping state filled by moveTo and consumed by advance: target point, unit steps,
     * doubled absolute deltas and the error term.
     */
    int goalX = -1;
    int goalY = -1;
    int stepX = 0;
    int stepY = 0;
    int deltaX = 0;
    int deltaY = 0;
    int errorTerm = 0;
    byte lastDir = -1;

    /**
     * In data units of kind 2 role 2, the base reload delay copied into timer and rechargeTimer by
     * setAction(6); the first constructor sets it to -1 so pool entries start free.
     */
    short reloadTime = 0;
    /**
     * Two uses: for role 2 enemies a reload countdown that sends them to action 8 when it drops
     * below 0, and on struck units a hit flash set to hitDamage that the slot bar and frames draw
     * while positive.
     */
    short rechargeTimer = 0;

    /**
     * One flag per player slot 0..2; set by splash fire in updateCombat and used by update to skip
     * the next trap hit on that slot.
     */
    public static final boolean[] markedTargets = {false, false, false};
    /**
     * Slot whose bar drawSelectionBar draws; set by kind 2 role 3 and kind 4 role 1 objects when
     * the player is over them.
     */
    public static byte selectedUnit = -1;
    public static byte focusUnit = -1;
    /**
     * Cleared the first time the kind 0 role 3 unit picks a waypoint, after it has placed the
     * player at its start point.
     */
    static boolean introPending = true;
    /**
     * Ammo limits and current counts; drawSlotPanel colours the selected slot's count through
     * healthColor.
     */
    public static short maxRifleAmmo = 100;
    public static short maxSniperAmmo = 25;
    public static short maxAirStrikes = 4;
    public static short rifleAmmo;
    public static short sniperAmmo;
    public static short medKits;
    public static short airStrikes;

    /**
     * Limits for directionOf on |dy| * 256 / |dx|: below 104 counts as horizontal, 603 or more as
     * vertical, between as diagonal.
     */
    static short slopeLow = 104;
    static short slopeHigh = 603;
    /**
     * Weapon effect flags applied in update to the object whose slot equals
     * GameCanvas.player.targetSlot.
     */
    static boolean burning = false;
    static boolean frozen = false;
    static boolean bleeding = false;
    static boolean guarded = false;
    /**
     * Set when the activeSlot countdown ends; a kind 2 role 3 object under the player then calls
     * requestExit.
     */
    static boolean readyToExit = false;
    /**
     * Consumed in the role 2 update: one medKit heals the unit GameMap.objects[2] targets by 200,
     * capped at maxHealth.
     */
    static boolean bonusPending = false;
    /**
     * At 1, objects within 73 px of focusX/focusY take damage or are destroyed; the wave countdown
     * sets it to 2 when it reaches 0.
     */
    static byte alarmState = 0;

    public static boolean holding = false;
    public static boolean canAssist = false;
    public static boolean isSpare = false;
    public static boolean isIdle = false;

    /**
     * Used by the death path of the selected unit: dying stops the death setup from repeating, and
     * exiting makes the next pass finish the unit and move the selection.
     */
    static boolean exiting = false;
    static boolean dying = false;
    /**
     * Nine trap entries. State 0 is free, applyTrap claims an entry as 2 at a position, and update
     * and triggerTraps act on entries in state 1.
     */
    static byte trapState[];
    static short trapX[];
    static short trapY[];

    /**
     * A value of -10 means no wave; while above it, the role 2 update counts it down and fires
     * events at set values.
     */
    static byte waveCountdown = -10;

    /**
     * Centre of the alarm area used by isNearFocus, and the point that the wave effects gather
     * around.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Not GameCanvas.selectedEntity. A countdown ticked by the role 2 unit: from 1 it goes to 0 and
     * then -1 in the same tick and sets readyToExit. While it is 1..15 drawSelectionBar shows it.
     */
    static byte activeSlot = -1;

    static byte respawnTimer = -1;

    /**
     * Squared distance from the latest successful isWithinRange with slot 0 or 1 selected;
     * bleeding and frozen damage fall off with it.
     */
    static int lastDistSq = 0;

    /**
     * Damage per attacker role in updateCombat, indexed by the firing unit's role.
     */
    static final short[] costs = {8, 30, 12};
    /**
     * Colour from the previous drawStatusBar; the left panel is refilled only when the health
     * colour changes.
     */
    static int lastColor;
    /**
     * Per HUD slot 0..2: icon x, panel left edge and health bar x.
     */
    static final short[] iconX = {49, 109, 165};
    static final short[] barX = {0, 59, 118};
    static final short[] barBarX = {37, 96, 154};
    /**
     * drawSpinner state: alternate calls draw the full ellipse or the three rotating arcs, and the
     * arcs move 40 degrees each time.
     */
    static boolean alternateArc = true;
    static int spinAngle = 0;
    /**
     * Pulse ellipse size and step; drawPulse reverses the step at the ends, so the ellipse
     * breathes between about 62 and 146 px wide.
     */
    static int pulseDx = -21;
    static int pulseDy = -14;
    static int pulseW = 146;
    static int pulseH = 110;
    /**
     * The value written into rechargeTimer of any unit that is hit, which sets how long its hit
     * flash lasts.
     */
    static byte hitDamage = 2;
    /**
     * Half-width of the touch band in touchingFocus: attackRanges by role for kind 2, defaultRange
     * for kind 0.
     */
    short[] attackRanges = {10, 10, 10, 4, 0};
    short defaultRange = 10;

    /**
     * Builds a pooled or scripted unit from explicit values. With transform 31 from level 6 on,
     * the image table entry is patched before loadImage. Kind 7 loops, gets slot 127 and returns
     * with reloadTime still 0. Other kinds loop unless role is 0, 1, 5 or 7 (those play once), and
     * end with reloadTime -1 so that spawnEffect sees the entry as free.
     */
    public Unit(int kind, int role, int spriteSet, int sequence, byte transform, int x, int y) {
        this.kind = kind;
        this.role = role;
        this.spriteSet = spriteSet;
        if (sequence != -1) {
            this.sprite = new AnimationPlayer(sequence);
            this.sprite.loadGroup(this.spriteSet);
            this.sprite.sequence = sequence;
            this.sprite.hidden = false;
            this.sprite.transform = transform;
            this.setPosition(x, y);
        }

        if (transform != -1) {
            if (transform == 31 && GameCanvas.level >= 6) {
                GameCanvas.imageDataOffsets[transform] = 161;
                GameCanvas.imageDataSizes[transform] = 36;
            }

            GameCanvas.loadImage(transform);
        }

        switch(this.kind) {
            case 7:
                this.sprite.looping = true;
                this.sprite.state = 2;
                this.slot = 127;
                return;
        }

        if (this.role != 1 && this.role != 0 && this.role != 5 && this.role != 7) {
            this.sprite.looping = true;
            this.sprite.state = 2;
        } else {
            this.sprite.looping = false;
        }

        this.sprite.state = 2;
        this.reloadTime = -1;
    }

    /**
     * Reads one map object from data at cursor[0] and leaves cursor[0] just past it. The layout
     * is: x and y as u16, sequence, kind, role, spriteSet and transform as u8, a reload u8 only
     * for kind 2 role 2, then stepCount and pathLength u8, then pathLength (x, y) u16 pairs. slot
     * is this object's index in GameMap.objects.
     */
    public Unit(byte[] data, int[] cursor, short slot) {
        int offset = cursor[0];
        short x = GameCanvas.readU16(data, offset);
        offset += 2;
        short y = GameCanvas.readU16(data, offset);
        offset += 2;
        this.sprite = new AnimationPlayer(GameCanvas.readU8(data, offset++));
        this.kind = GameCanvas.readU8(data, offset++);
        this.role = GameCanvas.readU8(data, offset++);
        this.spriteSet = GameCanvas.readU8(data, offset++);
        // Sprite set 3 in the data is loaded as set 16, and transform 17 as 31.
        if (this.spriteSet == 3) {
            this.spriteSet = 16;
        }

        this.sprite.loadGroup(this.spriteSet);
        this.setPosition(x, y);
        short transform = GameCanvas.readU8(data, offset++);
        if (transform == 17) {
            transform = 31;
        }

        this.sprite.transform = transform;
        GameCanvas.loadImage(transform);
        this.sprite.looping = true;
        this.sprite.state = 1;
        // Armed kind 2 role 2 objects start in the reload wait, action 6, with the read delay plus
        // a random amount below 20.
        if (this.kind == 2 && this.role == 2) {
            this.reloadTime = GameCanvas.readU8(data, offset++);
            this.reloadTime += Math.abs(GameCanvas.random.nextInt()) % 20;
            this.action = 6;
        }

        this.stepCount = (byte)GameCanvas.readU8(data, offset++);
        this.pathLength = (byte)GameCanvas.readU8(data, offset++);
        if (this.pathLength > 0) {
            this.pathX = new short[this.pathLength];
            this.pathY = new short[this.pathLength];

            for(int point = 0; point < this.pathLength; ++point) {
                this.pathX[point] = GameCanvas.readU16(data, offset);
                offset += 2;
                this.pathY[point] = GameCanvas.readU16(data, offset);
                offset += 2;
            }
        }

        this.baseFrame = this.sprite.sequence;
        // Kind 0 role 3 falls through to the break after switching to state 2.
        switch(this.kind) {
            case 0:
                if (this.role == 3) {
                    this.sprite.state = 2;
                }
            case 1:
            default:
                break;
            case 2:
                switch(this.role) {
                    // Role 3 of kind 2 is hidden and gets no targetTable; updateCombat handles it
                    // through its proximity branch only.
                    case 3:
                        this.sprite.state = 0;
                        this.sprite.hidden = true;
                        cursor[0] = offset;
                        this.slot = slot;
                        return;
                    default:
                        // With a route the unit starts in the patrol wait, action 4, which moves
                        // it to the next waypoint once the timer runs out.
                        if (this.pathLength > 0) {
                            this.action = 4;
                        }

                        // Rows are sized by GameCanvas.liveEntities, so that count and the player
                        // objects must be set before enemies are read.
                        this.targetTable = new int[GameCanvas.liveEntities][COLUMNS];

                        this.targetIndex = 0;

                        for(int unit = 0; unit < GameCanvas.liveEntities; ++unit) {
                            this.targetTable[unit][COL_DIR] = -1;
                            this.targetTable[unit][COL_DIST] = 12544;
                            // The argument is the same on every pass, so the selected object's row
                            // is evaluated against the rows initialised so far;
                            // GameMap.objects[selectedEntity] must already exist.
                            this.chooseTarget(GameCanvas.selectedEntity);
                        }
                }
        }

        cursor[0] = offset;
        this.slot = slot;
    }

    /**
     * Drops the route and sprite; the unit can't be drawn or updated afterwards. images is indexed
     * by transform, so clearImage frees that image for every sprite sharing the transform.
     */
    final void release(boolean clearImage) {
        if (clearImage) GameCanvas.images[this.sprite.transform] = null;

        this.pathX = null;
        this.pathY = null;
        this.sprite = null;
    }

    /**
     * traceLine returns where a trace from this base point toward (x, y) stops; sight holds only
     * if it reaches the exact point. updateCombat passes mode 2, chooseTarget mode 1.
     */
    final boolean hasLineOfSight(int x, int y, byte mode) {
        int[] end = GameMap.traceLine(this.sprite.baseX, this.sprite.baseY, x, y, mode);
        return end[0] == x && end[1] == y;
    }

    /**
     * Re-scores the row for object index and takes it as the best target if it qualifies. Example
     * with range 9409 (97²): dx 60, dy 80 gives 10000, rejected while idle but accepted in actions
     * 2, 3 or 9, where the range is 23716 (154²).
     */
    final void chooseTarget(int index) {
        this.targetTable[index][COL_DX] = GameMap.objects[index].sprite.baseX - this.sprite.baseX;
        this.targetTable[index][COL_DY] = GameMap.objects[index].sprite.baseY - this.sprite.baseY;
        // Cheap box test at 112 px first; the object must lie in front of this facing unless its
        // sprite state is 2, which also waives the sight check.
        if (Math.abs(this.targetTable[index][COL_DX]) < 112 && Math.abs(this.targetTable[index][COL_DY]) < 112 && (isFacingToward(this.facing, this.targetTable[index][COL_DX], this.targetTable[index][COL_DY]) || GameMap.objects[index].sprite.state == 2)) {
            this.targetTable[index][COL_DIST] = this.targetTable[index][COL_DX] * this.targetTable[index][COL_DX] + this.targetTable[index][COL_DY] * this.targetTable[index][COL_DY];
            int range = this.action != 3 && this.action != 9 && this.action != 2 ? 9409 : 23716;
            // The candidate must also be no farther than the current best; when index is
            // targetIndex it compares with itself and passes.
            if (this.targetTable[index][COL_DIST] <= range && this.targetTable[index][COL_DIST] <= this.targetTable[this.targetIndex][COL_DIST] && (GameMap.objects[index].sprite.state == 2 || this.hasLineOfSight(GameMap.objects[index].sprite.baseX, GameMap.objects[index].sprite.baseY, (byte)1))) {
                // Only one row keeps a direction: the old best is cleared before the new one gets
                // its direction.
                this.targetTable[this.targetIndex][COL_DIR] = -1;
                this.targetTable[index][COL_DIR] = directionOf(this.targetTable[index][COL_DX], this.targetTable[index][COL_DY]);
                this.targetIndex = index;
                return;
            }
        }

        // A rejected row gets distance 12544 (112²), the largest the box test lets through, and no
        // direction.
        this.targetTable[index][COL_DIST] = 12544;
        this.targetTable[index][COL_DIR] = -1;
    }

    public final void setPosition(int x, int y) {
        this.sprite.baseX = x;
        this.sprite.baseY = y;
    }

    /**
     * Paints in layers: the selection ellipse under the selected kind 0 unit, then the sprite,
     * then tracer or bar overlays, then the health bar or the pulse.
     */
    final void draw(Graphics graphics) {
        // The bare activeSlot here is Unit's countdown, not GameCanvas.selectedEntity. The ellipse is
        // 17 x 10, centred on the base point.
        if (this.kind == 0 && this.role != 3 && this.slot == GameCanvas.selectedEntity && activeSlot < 0) {
            graphics.setColor(4235280);
            graphics.fillArc(this.sprite.baseX - GameCanvas.cameraX - 8, this.sprite.baseY - GameCanvas.cameraY - 5, 17, 10, 0, 360);
        }

        // Kind 7 effects other than sequences 9 and 10 stay hidden while the countdown is positive
        // or the camera is locked.
        if (this.kind != 7 || this.sprite.sequence == 10 || this.sprite.sequence == 9 || activeSlot <= 0 && !GameCanvas.cameraLocked) {
            this.sprite.renderLayer(graphics, 0);
        }

        if (this.kind == 0) {
            if (this.role == 3) {
                // A tracer from the selected object toward the player, skipped while its sprite
                // holds its last frame.
                if (!GameMap.objects[GameCanvas.selectedEntity].sprite.holdLastFrame) {
                    drawAttackLine(graphics, GameCanvas.selectedEntity, -1);
                }

                this.drawSpinner(graphics);
            } else if (this.role == 1 && bleeding || this.role == 0 && frozen) {
                // Roles 1 and 0 draw their own tracer toward the player only while bleeding or
                // frozen is set.
                drawAttackLine(graphics, this.slot, -1);
            } else if (this.role == 2 && activeSlot > 0 && activeSlot < 16) {
                drawSelectionBar(graphics);
            }
        } else if (this.kind == 2 && this.action == 2 && this.role != 1) {
            // Kind 2 units in action 2 (firing), except role 1, draw a tracer to their current
            // target row.
            drawAttackLine(graphics, this.slot, GameMap.objects[this.slot].targetIndex);
        }

        if (this.selected && this.inRange) {
            this.drawHealthBar(graphics);
        } else if (this.kind == 7 && this.sprite.sequence == 5) {
            // Kind 7 sequence 5 shows the alarm pulse only when the health bar branch did not run.
            drawPulse(graphics);
        }

    }

    static final void drawPulse(Graphics graphics) {
        // The red of healthColor while the wave countdown is positive, another colour once it is
        // spent.
        if (waveCountdown > 0) {
            graphics.setColor(10489866);
        } else {
            graphics.setColor(8387687);
        }

        // Example from 146 x 110: widths go 125, 104, 83, 62, then the step turns and they grow
        // back to 146, where it turns again.
        pulseW += pulseDx;
        pulseH += pulseDy;
        if (pulseW < 73 || pulseW >= 146) {
            pulseDx = -pulseDx;
            pulseDy = -pulseDy;
        }

        // Centred on GameCanvas.player's base point; the half sizes come from the shifts.
        graphics.drawArc(GameCanvas.player.sprite.baseX - GameCanvas.cameraX - (pulseW >> 1), GameCanvas.player.sprite.baseY - GameCanvas.cameraY - (pulseH >> 1), pulseW, pulseH, 0, 360);
    }

    /**
     * Takes only the signs of GameCanvas.directions[direction] and forms a dot product with (dx,
     * dy). Example: for an entry of {1, -1} and dx 4, dy 10, dot is 4 - 10 = -6, so false. A
     * target exactly side-on gives 0 and counts as behind.
     */
    static final boolean isFacingToward(byte direction, int dx, int dy) {
        int dot = 0;
        if (GameCanvas.directions[direction][0] < 0) {
            dot -= dx;
        } else if (GameCanvas.directions[direction][0] > 0) {
            dot += dx;
        }

        if (GameCanvas.directions[direction][1] < 0) {
            dot -= dy;
        } else if (GameCanvas.directions[direction][1] > 0) {
            dot += dy;
        }

        return dot > 0;
    }

    /**
     * Returns the direction 0..7 toward the unit in GameCanvas.selectedEntity, measured from this
     * frame's centre. It returns -1 when that unit is missing or out of range, or when mode is 0
     * or more and the unit is not in front. The 17424 that updateState passes is 132².
     */
    final byte findDirectionToTarget(int maxDistSq, byte mode) {
        if (GameMap.objects[GameCanvas.selectedEntity] == null) {
            return -1;
        } else {
            int dx = GameMap.objects[GameCanvas.selectedEntity].sprite.baseX - this.anchorOffset(true);
            int dy = GameMap.objects[GameCanvas.selectedEntity].sprite.baseY - this.anchorOffset(false);
            // Only the positive sides are bounded here; negative offsets are limited by the
            // squared distance test alone.
            if (dx > 176 || dy > 204) {
                return -1;
            } else if (dx * dx + dy * dy > maxDistSq) {
                return -1;
            } else {
                byte direction = directionOf(dx, dy);
                // updateState passes mode -1, which skips the in-front test and lets a kind 1 unit
                // turn fully around.
                if (mode >= 0 && !isFacingToward(direction, dx, dy)) {
                    return -1;
                } else {
                    return direction;
                }
            }
        }
    }

    /**
     * Centre of the current frame on one axis: the base point minus the frame's cell offset (read
     * unsigned) plus half the cell size. Example: baseX 100, offset 12, width 24 gives 100 - 12 +
     * 12 = 100.
     */
    final int anchorOffset(boolean horizontal) {
        return horizontal ? this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255) + (AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] >> 1) : this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255) + (AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] >> 1);
    }

    //判断当前帧是否在屏幕内
    final boolean updateInRange() {
        // Screen-relative left edge of the current frame; visible when it overlaps x 0..176.
        int left = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255) - GameCanvas.cameraX;
        if (left + AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] >= 0 && left <= 176) {
            int top = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255) - GameCanvas.cameraY;
            // Same test vertically against y 0..186, so the HUD strip below counts as off screen.
            if (top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] >= 0 && top <= 186) {
                this.inRange = true;
                return true;
            }

            this.inRange = false;
            return false;
        }

        this.inRange = false;
        return false;
    }

    /**
     * Maps an action code to a sprite sequence, looping flags and timer by kind; kinds other than
     * 0, 1 and 2 only record the action. The old action is still in place while the code runs, so
     * repeated calls can be told apart from changes.
     */
    final void setAction(byte newAction) {
        int offset = 0;
        int frame = 0;
        switch(this.kind) {
            case 0:
                switch(this.role) {
                    case 1:
                        offset = 24;
                        break;
                    case 2:
                        offset = 48;
                        break;
                    case 3:
                        //状态未变时返回
                        if (this.action == newAction) {
                            return;
                        }
                }

                // Re-setting the current action keeps the current frame index, so a facing update
                // does not restart the walk cycle.
                if (this.action != newAction) {
                    if (newAction == 1) {
                        this.wantsMove = true;//要求移动
                    } else {
                        this.wantsMove = false;
                    }
                } else {
                    frame = this.sprite.frameIndex;
                }

                if (this.role != 3) {
                    // Kind 0 sequence is role offset + action * 8 + facing. Example: role 1,
                    // action 2, facing 5 gives 24 + 16 + 5 = 45; role 3 keeps its sequence.
                    this.sprite.setSequence(offset + (newAction << 3) + this.facing, frame);
                }

                // Firing (2) plays once, walking (1) loops, and other actions keep the current
                // looping flag.
                if (newAction == 2) {
                    this.sprite.looping = false;
                }

                if (newAction == 1) {
                    this.sprite.looping = true;
                }
                break;
            // Kind 1 uses one sequence per set and shows the facing through the frame index; role
            // 0 has a second set from sequence 9 up and stays in whichever set it is in.
            case 1:
                if (newAction == 2) {
                    // Firing picks sequence facing + 1, plus 9 in role 0's second set. Example:
                    // role 0 on sequence 10 with facing 3 fires with sequence 13.
                    offset = this.facing >= 0 ? this.facing + 1 : 0;
                    if (this.role == 0 && this.sprite.sequence > 8) {
                        offset += 9;
                    }

                    this.sprite.looping = false;
                    this.sprite.holdLastFrame = false;
                    this.timer = 1;
                } else if (newAction == 3) {
                    if (this.role == 0) {
                        if (this.sprite.sequence > 8) {
                            offset = 9;
                        } else {
                            offset = 0;
                        }
                    }

                    // Timers: aim (3) 15 ticks, idle (0) 1, alert (9) 12 with the last frame held.
                    // Other action codes fall through with sequence 0, frame 0.
                    frame = this.facing >= 0 ? this.facing : 0;
                    this.timer = 15;
                } else if (newAction == 0) {
                    if (this.role == 0) {
                        if (this.sprite.sequence > 8) {
                            offset = 9;
                        } else {
                            offset = 0;
                        }
                    }

                    frame = this.facing >= 0 ? this.facing : 0;
                    this.sprite.looping = true;
                    this.sprite.holdLastFrame = false;
                    this.timer = 1;
                } else if (newAction == 9) {
                    if (this.role == 0) {
                        if (this.sprite.sequence > 8) {
                            offset = 9;
                        } else {
                            offset = 0;
                        }
                    }

                    frame = this.facing >= 0 ? this.facing : 0;
                    this.sprite.looping = false;
                    this.sprite.holdLastFrame = true;
                    this.timer = 12;
                }

                this.sprite.setSequence(offset, frame);
                break;
            case 2:
                // Kind 2 sequence is baseFrame + facing + an action block, with a negative facing
                // treated as 0.
                int sequenceOffset = this.facing >= 0 ? this.facing : 0;
                this.sprite.looping = false;
                this.sprite.holdLastFrame = false;
                // Idle, alert, aim and patrol wait use block 0 and hold the last frame; aiming
                // takes 27 ticks for baseFrame 40 and 17 for others.
                if (newAction == 9 || newAction == 0 || newAction == 3) {
                    this.sprite.holdLastFrame = true;
                    this.timer = 15;
                    if (newAction == 3) {
                        this.timer = this.baseFrame == 40 ? (short)27 : (short)17;
                    }

                    this.wantsMove = false;
                } else if (newAction == 2) {
                    // Firing block: +8 for baseFrame 40, +16 for others. Example: facing 2 gives
                    // sequence 50 for baseFrame 40 and 18 for baseFrame 0.
                    if (this.baseFrame == 40) {
                        sequenceOffset += 8;
                    } else {
                        sequenceOffset += 16;
                    }

                    this.timer = 1;
                    this.wantsMove = false;
                } else if (newAction == 4) {
                    this.sprite.holdLastFrame = true;
                    this.timer = 50;
                    this.wantsMove = false;
                } else if (newAction == 1) {
                    sequenceOffset += 8;
                    this.sprite.looping = true;
                    this.timer = 1;
                    this.wantsMove = true;
                } else if (newAction != 7 && newAction != 8) {
                    // Reload wait (6): block +24, timer and rechargeTimer both restart from
                    // reloadTime. Action 5 matches no branch and keeps the defaults above.
                    if (newAction == 6) {
                        sequenceOffset += 24;
                        this.sprite.holdLastFrame = true;
                        this.timer = this.reloadTime;
                        this.rechargeTimer = this.reloadTime;
                    }
                } else {
                    // Actions 7 and 8 use block +32 and refill rechargeTimer; 7 holds its last
                    // frame and 8 runs the block once before updateCombat switches to 6.
                    this.rechargeTimer = this.reloadTime;
                    sequenceOffset += 32;
                    if (newAction == 7) {
                        this.sprite.holdLastFrame = true;
                    } else {
                        this.timer = 1;
                    }
                }

                this.sprite.setSequence(this.baseFrame + sequenceOffset, 0);
                break;
            default:
                break;
        }

        this.action = newAction;
    }

    /**
     * AI for kind 1 units in one-live-object mode, aimed at GameCanvas.selectedEntity. Cycle: idle
     * (0) turns toward a seen target, then alert (9) until the frame matches the direction, then
     * aim (3), then fire (2), which deals damage, then back to alert (9).
     */
    final void updateState() {
        // The timer counts every call, even on the skipped half of the frames, so timers run in
        // frames.
        --this.timer;
        // Off screen or without a target, the unit drops to idle once and then does nothing until
        // it is back.
        if (!this.inRange || GameMap.objects[GameCanvas.selectedEntity] == null) {
            if (this.action == 0) {
                return;
            }

            this.setAction((byte)0);
        }

        // Units of odd and even slot think on alternate frames, halving the work per frame.
        if ((this.slot & 1) != GameCanvas.frameFlip) {
            return;
        }

        // Within 132 px the unit turns toward the target whether or not it is in front; a negative
        // result leaves facing as it was.
        byte direction = this.findDirectionToTarget(17424, (byte)-1);
        if (direction >= 0) {
            this.facing = direction;
        }

        switch(this.action) {
            case 0:
                if (direction < 0) {
                    this.timer = 1;
                    return;
                }

                // For kind 1 the frame index is the drawn facing, so a match means the unit
                // already points at the target.
                if (this.sprite.frameIndex == this.facing) {
                    this.setAction((byte)9);
                    return;
                }
                break;
            case 1:
            default:
                break;
            case 2:
                if (!this.sprite.isSequenceDone()) {
                    break;
                }

                // Damage lands when the firing animation ends: 15 for role 1, 25 for others, and
                // the victim's hit flash starts.
                if (this.role == 1) {
                    GameMap.objects[GameCanvas.selectedEntity].health -= 15;
                } else {
                    GameMap.objects[GameCanvas.selectedEntity].health -= 25;
                }

                GameCanvas.hudDirty = true;
                GameMap.objects[GameCanvas.selectedEntity].rechargeTimer = hitDamage;
                this.setAction((byte)9);
                return;
            case 3:
                if (direction >= 0) {
                    this.sprite.frameIndex = this.facing;
                } else {
                    this.setAction((byte)9);
                }

                // The shot is released when the aim timer set by setAction(3) drops below 0, or
                // sooner if the target is lost.
                if (this.timer < 0) {
                    this.setAction((byte)2);
                }
                break;
            case 9:
                if (direction >= 0) {
                    if (direction == this.sprite.frameIndex) {
                        this.setAction((byte)3);
                    } else {
                        this.sprite.frameIndex = this.facing;
                    }

                    // Each sighting restarts the 12-tick alert so the unit keeps watching until
                    // the target has been gone that long.
                    this.timer = 12;
                    return;
                }

                if (this.timer < 0) {
                    this.setAction((byte)0);
                    return;
                }
        }
    }

    /**
     * Frame logic for kind 0 units other than role 3, using the same role offsets as setAction.
     * Walking follows pathX/pathY two pixels a call, then goes idle at the end of the route.
     */
    final void updateMovement() {
        int offset = 0;
        switch(this.role) {
            case 1:
                offset = 24;
                break;
            case 2:
                offset = 48;
                break;
            default:
                break;
        }

        switch(this.action) {
            case 0:
                // Returns to the idle sequence for the facing unless holding is set; sequences
                // from 68 up are allowed to finish first.
                if (this.sprite.sequence - offset != this.facing && !holding && (this.sprite.sequence < 68 || this.sprite.sequence >= 68 && this.sprite.isSequenceDone())) {
                    this.sprite.setSequence(this.facing + offset, 0);
                    return;
                }
                break;
            case 1:
                // The walk sequence is offset + 8 + facing; a mismatch after a turn reapplies it
                // while keeping the frame.
                if (this.sprite.sequence - offset - 8 != this.facing) {
                    this.setAction((byte)1);
                }

                int distY = Math.abs(this.sprite.baseY - this.goalY);
                int distX = Math.abs(this.sprite.baseX - this.goalX);
                // A waypoint counts as reached within 1 px on both axes, since advance can stop
                // just short of the goal.
                if (distY < 2 && distX < 2) {
                    ++this.pathIndex;
                    if (this.pathIndex >= this.pathLength) {
                        this.setAction((byte)0);
                        return;
                    }

                    this.moveTo(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
                    return;
                }

                this.advance((byte)2);
                break;
            case 2:
                if (this.sprite.isSequenceDone()) {
                    this.setAction((byte)0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns toward GameCanvas.selectedIndices[2], [3]. When there is no current target it adopts
     * selectedIndices[0], marks it with this facing, then rechecks it.
     */
    final void chaseTarget() {
        this.facing = directionOf(GameCanvas.selectedIndices[2] - this.sprite.baseX, GameCanvas.selectedIndices[3] - this.sprite.baseY);
        // A negative direction on the current row means no target is held.
        if (this.targetTable[this.targetIndex][COL_DIR] < 0) {
            this.targetIndex = GameCanvas.selectedIndices[0];
            this.targetTable[this.targetIndex][COL_DIR] = this.facing;
            this.chooseTarget(this.targetIndex);
        }

        this.setAction((byte)9);
    }

    /**
     * AI for kind 2 objects. Role 3 only checks whether any object is within 10 px and springs on
     * itself. Others refresh targetTable, then run an action machine: idle (0), walk (1), fire
     * (2), aim (3), patrol wait (4), reload wait (6), reload end (7), reload (8) and alert (9).
     */
    final void updateCombat() {
        int index;
        if (this.role == 3) {
            for(index = 0; index < GameCanvas.liveEntities; ++index) {
                if (GameMap.objects[index] != null && Math.abs(this.sprite.baseX - GameMap.objects[index].sprite.baseX) < 10 && Math.abs(this.sprite.baseY - GameMap.objects[index].sprite.baseY) < 10) {
                    applyTrap(this.slot, (byte)0);
                }
            }

        } else {
            // Rows of gone objects lose their direction; if the current target is gone, the first
            // live index becomes targetIndex.
            for(index = 0; index < GameCanvas.liveEntities; ++index) {
                if (GameMap.objects[index] == null) {
                    this.targetTable[index][COL_DIR] = -1;
                } else {
                    if (GameMap.objects[this.targetIndex] == null) {
                        this.targetIndex = index;
                    }

                    // Rescoring happens on this slot's parity frame and only when one side is
                    // moving.
                    if ((this.slot & 1) == GameCanvas.frameFlip && (this.wantsMove || GameMap.objects[index].wantsMove)) {
                        this.chooseTarget(index);
                    }
                }
            }

            // With no live target at all, timers freeze and nothing else runs.
            if (GameMap.objects[this.targetIndex] == null) {
                return;
            }

            --this.timer;
            if (this.role == 2) {
                --this.rechargeTimer;
            }

            switch(this.action) {
                case 0:
                    // Role 2 goes to reload (8) whenever rechargeTimer has run below 0.
                    if (this.role == 2 && this.rechargeTimer < 0) {
                        this.setAction((byte)8);
                        return;
                    }

                    // A non-negative selectedIndices[0] overrides normal sight and sends every
                    // idle or walking unit toward that point.
                    if (GameCanvas.selectedIndices[0] >= 0) {
                        this.chaseTarget();
                        return;
                    }

                    if (this.targetTable[this.targetIndex][COL_DIR] >= 0) {
                        this.facing = (byte)this.targetTable[this.targetIndex][COL_DIR];
                        this.setAction((byte)9);
                        return;
                    }

                    // 100 minus a value 0..99 is at most 5 only for 95..99, about a 5 percent
                    // chance per call to turn 45 degrees clockwise and start moving.
                    if (100 - Math.abs(GameCanvas.random.nextInt()) % 100 <= 5) {
                        ++this.facing;
                        this.facing &= 7;
                        this.setAction((byte)0);
                        this.wantsMove = true;
                    }

                    this.timer = 5;
                    return;
                case 1:
                    // Walking moves 1 px per call and stops at the first sighting.
                    this.advance((byte)1);
                    if (this.targetTable[this.targetIndex][COL_DIR] >= 0) {
                        this.facing = (byte)this.targetTable[this.targetIndex][COL_DIR];
                        this.setAction((byte)9);
                        return;
                    }

                    if (GameCanvas.selectedIndices[0] >= 0) {
                        this.chaseTarget();
                        return;
                    }
                    break;
                case 2:
                    // The firing sound is requested on every call until the sequence finishes.
                    GameCanvas.playSound(5, false);
                    if (!this.sprite.isSequenceDone()) {
                        break;
                    }

                    if (GameMap.objects[this.targetIndex] != null) {
                        // Role 1 splash: with one live object it only spawns a blast effect on the
                        // target. Otherwise each of player slots 0..2 within 44 px (1936 = 44²) of
                        // the target takes the role's cost and is marked, and the target is marked
                        // as well.
                        if (this.role == 1) {
                            if (GameCanvas.liveEntities == 1) {
                                GameMap.objects[this.targetIndex].spawnEffect((byte)8, (byte)5, (byte)0);
                            } else {
                                for(int unit = 0; unit < 3; ++unit) {
                                    if (unit == GameMap.objects[this.slot].targetIndex) {
                                        markedTargets[unit] = true;
                                    } else if (GameMap.objects[unit] != null) {
                                        int dx = GameMap.objects[GameMap.objects[this.slot].targetIndex].sprite.baseX - GameMap.objects[unit].sprite.baseX;
                                        int dy = GameMap.objects[GameMap.objects[this.slot].targetIndex].sprite.baseY - GameMap.objects[unit].sprite.baseY;
                                        if (dx * dx + dy * dy <= 1936) {
                                            markedTargets[unit] = true;
                                            GameMap.objects[unit].health -= costs[this.role];
                                            GameCanvas.redrawFlags[unit] = true;
                                            GameMap.objects[unit].rechargeTimer = hitDamage;
                                        }
                                    }
                                }

                                // A trap entry is then claimed at the target; the marks set above
                                // stop update from applying that trap's 200 damage a second time.
                                applyTrap(GameMap.objects[this.slot].targetIndex, (byte)0);
                            }

                        }

                        // 对敌人生命造成伤害的机制
                        GameMap.objects[this.targetIndex].health -= costs[this.role];
                        // The direct hit lands even after splash, so the main target takes
                        // costs[role] on top of any trap.
                        GameCanvas.redrawFlags[this.targetIndex] = true;
                        GameCanvas.hudDirty = true;
                        GameMap.objects[this.targetIndex].rechargeTimer = hitDamage;
                    }

                    // After a shot the unit aims again; role 2 with its charge spent reloads
                    // instead.
                    this.setAction((byte)3);
                    if (this.role == 2 && this.rechargeTimer < 0) {
                        this.setAction((byte)8);
                        return;
                    }
                    break;
                case 3:
                    if (this.targetTable[this.targetIndex][COL_DIR] >= 0 && !dying) {
                        if (this.targetTable[this.targetIndex][COL_DIR] != this.facing) {
                            this.facing = (byte)this.targetTable[this.targetIndex][COL_DIR];
                            // A turn while aiming shows the idle block for the new facing
                            // directly, and the aim timer keeps running.
                            this.sprite.setSequence(this.facing + this.baseFrame, 0);
                        }

                        if (this.timer >= 0) {
                            break;
                        }

                        this.setAction((byte)2);
                        return;
                    }
                    this.setAction((byte)9);
                    return;
                case 4:
                    // The wait starts at 50 ticks when advance arrives. Then the next waypoint is
                    // chosen, wrapping to 0, and moveTo starts walking, so patrols loop through
                    // the route.
                    if (this.timer < 0) {
                        ++this.pathIndex;
                        if (this.pathIndex >= this.pathLength) {
                            this.pathIndex = 0;
                        }

                        this.moveTo(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
                    }

                    if (GameCanvas.selectedIndices[0] >= 0) {
                        this.chaseTarget();
                        return;
                    }

                    if (this.targetTable[this.targetIndex][COL_DIR] >= 0) {
                        this.facing = (byte)this.targetTable[this.targetIndex][COL_DIR];
                        this.setAction((byte)9);
                        return;
                    }
                    break;
                case 5:
                default:
                    break;
                case 6:
                    // The reload wait lasts reloadTime ticks and is held while the player stands
                    // on this object.
                    if (this.timer >= 0 || this.slot == GameCanvas.player.targetSlot) {
                        break;
                    }

                    this.setAction((byte)7);
                    return;
                case 7:
                    if (this.timer >= 0) {
                        break;
                    }

                    this.setAction((byte)0);
                    return;
                case 8:
                    // The one-shot reload sequence leads into the timed wait (6).
                    if (this.sprite.isSequenceDone()) {
                        this.setAction((byte)6);
                    }
                    break;
                case 9:
                    // Role 2 reloads early while its charge is spent, unless it has a clear line
                    // (mode 2) to the target.
                    if (this.role == 2 && this.rechargeTimer < 0 && !this.hasLineOfSight(GameMap.objects[this.targetIndex].sprite.baseX, GameMap.objects[this.targetIndex].sprite.baseY, (byte)2)) {
                        this.setAction((byte)8);
                        return;
                    }

                    if (this.targetTable[this.targetIndex][COL_DIR] >= 0) {
                        // Aim only when already facing the target and within 13476 squared px;
                        // otherwise turn and stay alert.
                        if (this.targetTable[this.targetIndex][COL_DIR] == this.facing && this.targetTable[this.targetIndex][COL_DIST] <= 13476) {
                            this.setAction((byte)3);
                        } else {
                            this.facing = (byte)this.targetTable[this.targetIndex][COL_DIR];
                            this.sprite.setSequence(this.facing + this.baseFrame, 0);
                        }

                        this.timer = 15;
                        return;
                    }

                    if (this.timer < 0) {
                        // A target lost for 15 ticks sends a routed unit back toward its current
                        // waypoint; role 2 reloads, and others idle.
                        if (this.pathLength > 0) {
                            this.facing = directionOf(this.pathX[this.pathIndex] - this.sprite.baseX, this.pathY[this.pathIndex] - this.sprite.baseY);
                            this.setAction((byte)1);
                            this.advance((byte)1);
                            return;
                        }

                        if (this.role == 2) {
                            this.setAction((byte)8);
                            return;
                        }

                        this.setAction((byte)0);
                        return;
                    }
            }

        }
    }

    /**
     * Circle test of radius 73 (5329 = 73²) around the unit's frame centre; callers first apply a
     * 73 px box on the base point as a cheap filter.
     */
    static final boolean isNearFocus(int index) {
        int dx = focusX - GameMap.objects[index].anchorOffset(true);
        int dy = focusY - GameMap.objects[index].anchorOffset(false);
        return dx * dx + dy * dy <= 5329;
    }

    //看是否在陷阱范围内
    static final boolean isNearTrap(int index, int trap) {
        // Radius 44 (1936 = 44²) from the trap point to the frame centre, after the callers' 44 px
        // box test.
        int dx = trapX[trap] - GameMap.objects[index].anchorOffset(true);
        int dy = trapY[trap] - GameMap.objects[index].anchorOffset(false);
        return dx * dx + dy * dy <= 1936;
    }

    /**
     * Per-frame entry point. It dispatches on kind, and every path that breaks out of the switch
     * ends with the sprite advancing one frame; the kind 0 role 3 unit reaches that point as well.
     */
    final void update() {
        // Refreshed first, so drawing and the AI below use this frame's on-screen status.
        this.updateInRange();
        int index;
        switch(this.kind) {
            case 0:
                if (this.timer > 0) {
                    --this.timer;
                }

                if (this.rechargeTimer > 0) {
                    --this.rechargeTimer;
                    if (this.role != 3) {
                        GameCanvas.hudDirty = true;
                    }
                }

                if (this.role == 3) {
                    // Horizontal keys are exclusive, the right-hand mask winning, while both
                    // vertical masks can apply in one frame.
                    if ((GameCanvas.heldKeys & 0x2010) != 0) {
                        GameCanvas.movePlayer(7, 0);
                    } else if ((GameCanvas.heldKeys & 0x808) != 0) {
                        GameCanvas.movePlayer(-7, 0);
                    }

                    if ((GameCanvas.heldKeys & 0x202) != 0) {
                        GameCanvas.movePlayer(0, -7);
                    }

                    if ((GameCanvas.heldKeys & 0x8004) != 0) {
                        GameCanvas.movePlayer(0, 7);
                    }

                    this.timer = 10;
                    this.sprite.holdLastFrame = false;
                    this.sprite.looping = false;
                    // Tries each frame to claim pool entry 0 with sequence 4; it stays in place
                    // while the entry is taken.
                    GameCanvas.player.spawnEffect((byte)0, (byte)1, (byte)4);
                    // The one-shot sequence is rewound to frame 0 and held, so it plays once and
                    // then rests.
                    if (this.sprite.isSequenceDone()) {
                        this.sprite.frameIndex = 0;
                        this.sprite.holdLastFrame = true;
                        this.sprite.looping = true;
                    }

                    // When not walking, the next waypoint is chosen, wrapping around the route,
                    // and moveTo starts the next leg.
                    if (this.action != 1) {
                        ++this.pathIndex;
                        if (this.pathIndex >= this.pathLength) {
                            this.pathIndex = 0;
                        }

                        if (introPending) {
                            GameCanvas.player.goalX = 132;
                            GameCanvas.player.goalY = 135;
                            GameCanvas.player.sprite.baseX = GameCanvas.player.goalX;
                            // The first leg also places GameCanvas.player at (132, 135 +
                            // maxScrollY).
                            GameCanvas.player.sprite.baseY = GameCanvas.player.goalY + GameMap.maxScrollY;
                            introPending = false;
                        }

                        this.moveTo(this.pathX[this.pathIndex], this.pathY[this.pathIndex]);
                        this.sprite.sequence = this.facing;
                    } else {
                        // While walking this unit drags the camera; the player is kept at the
                        // camera position plus its goalX/goalY, which are used here as a screen
                        // offset.
                        this.advance((byte)2);
                        GameCanvas.clampCursor(false, 0, 0);
                        GameCanvas.player.sprite.baseX = GameCanvas.cameraX + GameCanvas.player.goalX;
                        GameCanvas.player.sprite.baseY = GameCanvas.cameraY + GameCanvas.player.goalY;
                    }

                    // Keeps the effect this unit spawned on its base point.
                    if (this.barIndex >= 0) {
                        GameCanvas.units[this.barIndex].setPosition(this.sprite.baseX, this.sprite.baseY);
                    }

                    if (this.health <= 0) {
                        this.kill(false);
                        GameCanvas.player.sprite.hidden = true;
                    }
                    break;
                }

                if (respawnTimer > 0) {
                    --respawnTimer;
                }

                if (this.role == 2) {
                    // Countdown events: at the length of sequence 13's first durations, pool entry
                    // 21 goes to the focus point; at the first duration of sequence 12, up to
                    // three entries from 8..12 are placed around it.
                    if (waveCountdown > -10) {
                        --waveCountdown;
                        if (waveCountdown == AnimationPlayer.sequenceDurations[13][0].length) {
                            GameCanvas.units[21].reloadTime = this.slot;
                            GameCanvas.units[21].setPosition(focusX, focusY);
                        }

                        if (waveCountdown == AnimationPlayer.sequenceDurations[12][0][0]) {
                            for(index = 0; index < 3; ++index) {
                                byte effect;
                                for(effect = 8; effect < 13 && GameCanvas.units[effect].reloadTime >= 0; ++effect) {
                                }

                                if (effect < 13) {
                                    GameCanvas.units[effect].reloadTime = this.slot;
                                    // Offsets from focus are (-36, -18), (-18, 36) and (18, -18);
                                    // the first two start at full and half the duration so the
                                    // three do not animate in step.
                                    if (index == 0) {
                                        GameCanvas.units[effect].setPosition(focusX - 36, focusY - 18);
                                        GameCanvas.units[effect].sprite.frameTick = AnimationPlayer.sequenceDurations[12][0][0];
                                    } else if (index == 1) {
                                        GameCanvas.units[effect].setPosition(focusX - 18, focusY + 36);
                                        GameCanvas.units[effect].sprite.frameTick = (short)(AnimationPlayer.sequenceDurations[12][0][0] >> 1);
                                    } else {
                                        GameCanvas.units[effect].setPosition(focusX + 18, focusY - 18);
                                    }
                                }
                            }

                        }

                        // Zero starts the alarm stage 2 and drops the countdown to -1, from where
                        // it runs down to -10 and stops.
                        if (waveCountdown == 0) {
                            alarmState = 2;
                            waveCountdown = -1;
                        }
                    }

                    if (activeSlot > 0) {
                        --activeSlot;
                    }

                    if (activeSlot == 0) {
                        activeSlot = -1;
                        readyToExit = true;
                    }

                    // Example: a unit at 180 of 256 heals to 380, which is capped to 256.
                    if (bonusPending) {
                        --medKits;
                        byte healed = (byte)GameMap.objects[2].targetIndex;
                        if (GameMap.objects[healed] != null) {
                            GameMap.objects[healed].health += 200;
                            if (GameMap.objects[healed].health > GameMap.objects[healed].maxHealth) {
                                GameMap.objects[healed].health = GameMap.objects[healed].maxHealth;
                            }

                            GameCanvas.redrawFlags[healed] = true;
                        }

                        GameMap.objects[GameCanvas.selectedEntity].timer = 30;
                        bonusPending = false;
                    }
                }

                this.updateMovement();

                // A slot marked by splash skips one trap hit and clears the mark; otherwise each
                // nearby active trap takes 200.
                for(index = 0; index < 9; ++index) {
                    if (trapState[index] == 1 && Math.abs(trapX[index] - this.sprite.baseX) < 44 && Math.abs(trapY[index] - this.sprite.baseY) < 44 && isNearTrap(this.slot, index)) {
                        if (markedTargets[this.slot]) {
                            markedTargets[this.slot] = false;
                        } else {
                            this.health -= 200;
                            GameCanvas.redrawFlags[this.role] = true;
                            this.rechargeTimer = hitDamage;
                        }
                    }
                }

                // Inside the alarm circle a kind 0 unit loses 128 each frame while alarmState
                // stays 1.
                if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                    this.health -= 128;
                    GameCanvas.redrawFlags[this.role] = true;
                    this.rechargeTimer = hitDamage;
                }

                if (this.health <= 0) {
                    // Death of the controlled unit: input is dropped and it leaves the screen set;
                    // slot 1 also releases the camera.
                    if (this.slot == GameCanvas.selectedEntity) {
                        GameCanvas.clearKeys();
                        this.inRange = false;
                        if (this.slot == 1) {
                            GameCanvas.cameraLocked = false;
                        }

                        // The first pass asks for a route to its own position and runs
                        // markFinished, which keeps it unfinished for now; dying stops this from
                        // repeating.
                        if (!dying) {
                            dying = true;
                            this.requestPath(this.sprite.baseX, this.sprite.baseY);
                            this.markFinished();
                        }

                        // exiting finishes the unit and moves on; selectNextUnit runs before
                        // focusSelected.
                        if (exiting) {
                            this.finished = true;
                            exiting = false;
                            dying = false;
                            GameCanvas.selectNextUnit();
                            GameCanvas.focusSelected();
                        }
                        break;
                    }

                    this.markFinished();
                }
                break;
            case 1:
                // With a single live object, kind 1 units run full AI and take graded damage; with
                // more, the alarm or a trap destroys them outright.
                if (GameCanvas.liveEntities == 1) {
                    if (this.health <= 0) {
                        this.kill(false);
                    }

                    if (this.role != 2) {
                        this.updateState();
                    }

                    this.updateDamageEffect();
                    if (burning && GameCanvas.player.targetSlot == this.slot) {
                        this.health -= 15;
                    }

                    for(index = 0; index < 9; ++index) {
                        if (trapState[index] == 1 && Math.abs(trapX[index] - this.sprite.baseX) < 44 && Math.abs(trapY[index] - this.sprite.baseY) < 44 && isNearTrap(this.slot, index)) {
                            this.health -= 200;
                        }
                    }

                    break;
                }

                if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                    this.kill(false);
                }

                for(index = 0; index < 9; ++index) {
                    if (trapState[index] == 1 && Math.abs(trapX[index] - this.sprite.baseX) < 44 && Math.abs(trapY[index] - this.sprite.baseY) < 44 && isNearTrap(this.slot, index)) {
                        this.kill(false);
                    }
                }

                break;
            case 2:
                // Kind 2 role 3 objects spring as traps themselves instead of losing health.
                if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                    if (this.role == 3) {
                        applyTrap(this.slot, (byte)2);
                    } else {
                        this.health -= 128;
                    }
                }

                for(index = 0; index < 9; ++index) {
                    if (trapState[index] == 1 && Math.abs(trapX[index] - this.sprite.baseX) < 44 && Math.abs(trapY[index] - this.sprite.baseY) < 44 && isNearTrap(this.slot, index)) {
                        if (this.role == 3) {
                            applyTrap(this.slot, (byte)2);
                        } else {
                            this.health -= 200;
                        }
                    }
                }

                // While the player is over a role 3 object: a running countdown selects it,
                // readyToExit ends it, and holding skips combat for the frame.
                if (this.role == 3 && GameCanvas.player.targetSlot == this.slot) {
                    if (activeSlot > 0) {
                        selectedUnit = (byte)this.slot;
                        break;
                    }

                    if (readyToExit) {
                        this.requestExit();
                        break;
                    }

                    if (holding) {
                        break;
                    }
                }

                // Player sequence 2 over this object records it as focusUnit; guarded deals 60
                // instead of running combat.
                if (GameCanvas.player.sprite.sequence == 2 && GameCanvas.player.targetSlot == this.slot) {
                    focusUnit = (byte)this.slot;
                    if (guarded) {
                        this.health -= 60;
                        break;
                    }
                }

                this.updateCombat();
                if (burning && GameCanvas.player.targetSlot == this.slot) {
                    this.health -= 15;
                    this.spawnEffect((byte)0, (byte)1, (byte)5);
                } else if (bleeding && GameCanvas.player.targetSlot == this.slot) {
                    // Weapon effects scale with the player's last squared distance. Example:
                    // bleeding at 12000 deals 100; frozen below 5202 deals 50, otherwise 25.
                    if (lastDistSq < 11858) {
                        this.health -= 200;
                    } else if (lastDistSq < 17787) {
                        this.health -= 100;
                    } else {
                        this.health -= 50;
                    }

                    this.spawnEffect((byte)0, (byte)1, (byte)5);
                } else if (frozen && GameCanvas.player.targetSlot == this.slot) {
                    if (lastDistSq < 5202) {
                        this.health -= 50;
                    } else {
                        this.health -= 25;
                    }

                    this.spawnEffect((byte)0, (byte)1, (byte)5);
                }

                if (this.health <= 0) {
                    this.markFinished();
                }

                break;
            case 3:
                // Roles 7, 6 and 3 are destroyed by the alarm or by a nearby trap.
                if (this.role == 7 || this.role == 6 || this.role == 3) {
                    if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                        applyTrap(this.slot, (byte)2);
                    } else {
                        this.triggerTraps();
                    }
                }

                // Destroyed kind 3 objects finish when their destruction sequence (1 or 3) has
                // played.
                if (this.role == 3 && this.sprite.sequence == 1 && this.sprite.isSequenceDone()) {
                    this.finished = true;
                }

                if (this.sprite.sequence == 3 && this.sprite.isSequenceDone()) {
                    this.finished = true;
                }
                break;
            case 4:
                if (this.role == 1) {
                    // canAssist lets the first kind 4 role 1 object under the player take
                    // selectedUnit when nothing is selected.
                    if (canAssist && GameCanvas.player.targetSlot == this.slot && selectedUnit == -1) {
                        selectedUnit = (byte)this.slot;
                    }

                    if (this.action == 1) {
                        this.inRange = false;
                    }

                    // The alarm reaching this object switches it to action 1 and the game to state
                    // 4 with a countdown of 2.
                    if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                        this.action = 1;
                        GameCanvas.gameState = 4;
                        GameCanvas.transitionCountdown = 2;
                    }
                }

                // Any kind 4 object finishes once its sequence is done.
                if (this.sprite.isSequenceDone()) {
                    this.finished = true;
                }
                break;
            case 5:
                if (this.role == 2) {
                    if (alarmState == 1 && Math.abs(focusX - this.sprite.baseX) < 73 && Math.abs(focusY - this.sprite.baseY) < 73 && isNearFocus(this.slot)) {
                        applyTrap(this.slot, (byte)2);
                    }

                    this.triggerTraps();
                    // Beyond traps and alarm, this object springs when the player is over it with
                    // guarded, bleeding or burning set.
                    if (!guarded && !bleeding && !burning || GameCanvas.player.targetSlot != this.slot) {
                        break;
                    }

                    applyTrap(this.slot, (byte)0);
                }
                break;
            case 7:
                Unit anchor;
                // Attached effects (sequences 9 and 10) sit directly above the anchor's current
                // frame top; only y is updated.
                if (this.sprite.sequence != 9 && this.sprite.sequence != 10 || (anchor = GameMap.objects[this.targetSlot]) == null) {
                    break;
                }

                this.sprite.baseY = anchor.sprite.baseY - (AnimationPlayer.cellOffsetY[anchor.spriteSet][AnimationPlayer.sequenceFrames[anchor.spriteSet][anchor.sprite.sequence][anchor.sprite.frameIndex]] & 255) - AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]];
                break;
            default:
                break;
        }

        this.sprite.advanceFrame();
    }

    /**
     * Springs this object if any active trap is within 44 px of its frame centre.
     */
    final void triggerTraps() {
        for(int trap = 0; trap < 9; ++trap) {
            if (trapState[trap] == 1 && Math.abs(trapX[trap] - this.sprite.baseX) < 44 && Math.abs(trapY[trap] - this.sprite.baseY) < 44) {
                // Kind 3 roles 7 and 6 already on destruction sequence 3 stop scanning.
                if (this.kind == 3 && (this.role == 7 || this.role == 6) && this.sprite.sequence == 3) {
                    return;
                }

                if (isNearTrap(this.slot, trap)) {
                    applyTrap(this.slot, (byte)2);
                }
            }
        }

    }

    /**
     * Springs the object at index. Kind 3 roles 6 and 3 are destroyed in place with their
     * destruction sequence. Other objects claim the first free trap entry (state 2) at their base
     * point and spawn a blast or are killed; with all nine entries in use, nothing happens.
     */
    static final void applyTrap(int index, byte frameOffset) {
        if (GameMap.objects[index].kind == 3) {
            GameMap.objects[index].kill(false);
            GameMap.objects[index].sprite.looping = false;
            if (GameMap.objects[index].role == 6) {
                GameMap.objects[index].sprite.sequence = 3;
                return;
            }

            if (GameMap.objects[index].role == 3) {
                GameMap.objects[index].sprite.sequence = 1;
                return;
            }
        }

        int trap = 0;
        while (trap < 9) {
            if (trapState[trap] != 0) {
                trap++;
                continue;
            }

            trapState[trap] = 2;
            trapX[trap] = (short)GameMap.objects[index].sprite.baseX;
            trapY[trap] = (short)GameMap.objects[index].sprite.baseY;
            // Kind 0 units, other than role 3, are not killed, only hit by a blast effect; every
            // other kind is killed.
            if (GameMap.objects[index].kind == 0) {
                if (GameMap.objects[index].role != 3) {
                    GameMap.objects[index].spawnEffect((byte)8, (byte)5, (byte)0);
                }
            } else {
                GameMap.objects[index].kill(false);
            }

            // Starts the unit's effect at its sequence-12 duration minus frameOffset; callers pass
            // 0 or 2.
            if (GameMap.objects[index].barIndex != -1) {
                GameCanvas.units[GameMap.objects[index].barIndex].sprite.frameTick = (short)(AnimationPlayer.sequenceDurations[12][0][0] - frameOffset);
            }

            // Role 7 switches to its one-shot destruction sequence 3.
            if (GameMap.objects[index].role == 7) {
                GameMap.objects[index].sprite.sequence = 3;
                GameMap.objects[index].sprite.looping = false;
                return;
            }
            break;
        }
    }

    /**
     * Claims the first free pool entry in units[first .. first+count), where free means reloadTime
     * below 0, and positions it on this unit. Ranges used here are 0, 1..3, 5..7, 8..12, 13..17,
     * 18..20 and 21. If all are taken, nothing is spawned and barIndex is unchanged.
     */
    final void spawnEffect(byte first, byte count, byte sequence) {
        byte effect;
        for(effect = first; effect < first + count && GameCanvas.units[effect].reloadTime >= 0; ++effect) {
        }

        if (effect < first + count) {
            // The kind 0 role 3 unit's blasts are owned by 10000 rather than a slot and are not
            // tracked in barIndex.
            if (this.kind == 0 && this.role == 3 && first == 8) {
                GameCanvas.units[effect].reloadTime = 10000;
                GameCanvas.units[effect].sprite.setSequence(sequence, 0);
                GameCanvas.units[effect].setPosition(this.sprite.baseX, this.sprite.baseY);
                return;
            }

            // The entry records its owner slot, and this unit records the entry so it can move or
            // free it later.
            GameCanvas.units[effect].reloadTime = this.slot;
            GameCanvas.units[effect].sprite.setSequence(sequence, 0);
            this.barIndex = effect;
            short frame = AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][0];
            int lastPiece = AnimationPlayer.pieceIndex[this.spriteSet][frame].length - 1;
            int x;
            int y;
            // The role 3 unit uses its base point. Pools 0, 1 and 5 centre on the last piece of
            // the first frame; others use the cell-0 box minus half that piece's size.
            if (this.kind == 0 && this.role == 3) {
                x = this.sprite.baseX;
                y = this.sprite.baseY;
            } else if (first != 1 && first != 5 && first != 0) {
                x = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][0] & 255) + AnimationPlayer.cellX[this.spriteSet][0] - ((AnimationPlayer.srcWidth[this.spriteSet][AnimationPlayer.pieceIndex[this.spriteSet][frame][lastPiece]] & 255) >> 1);
                y = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][0] & 255) + AnimationPlayer.cellY[this.spriteSet][0] - ((AnimationPlayer.srcHeight[this.spriteSet][AnimationPlayer.pieceIndex[this.spriteSet][frame][lastPiece]] & 255) >> 1);
            } else {
                x = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][0] & 255) + (AnimationPlayer.pieceOffsetX[this.spriteSet][frame][lastPiece] & 255) + ((AnimationPlayer.srcWidth[this.spriteSet][AnimationPlayer.pieceIndex[this.spriteSet][frame][lastPiece]] & 255) >> 1);
                y = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][0] & 255) + (AnimationPlayer.pieceOffsetY[this.spriteSet][frame][lastPiece] & 255) + ((AnimationPlayer.srcHeight[this.spriteSet][AnimationPlayer.pieceIndex[this.spriteSet][frame][lastPiece]] & 255) >> 1);
            }

            //随机偏移
            if (this.kind == 0 && this.role != 3 && first != 18) {
                // Jitter of up to 14 px each way on both axes for kind 0 units, except for the
                // 18..20 effects.
                byte jitterX = (byte)(Math.abs(GameCanvas.random.nextInt()) % 15);
                if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                    jitterX = (byte)-jitterX;
                }

                x += jitterX;
                byte jitterY = (byte)(Math.abs(GameCanvas.random.nextInt()) % 15);
                if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                    jitterY = (byte)-jitterY;
                }

                y += jitterY;
            }

            GameCanvas.units[effect].setPosition(x, y);
            // The 8..12 pool holds blasts, and claiming one plays sound 5.
            if (first == 8) {
                GameCanvas.playSound(5, false);
            }
        }
    }

    /**
     * Shows a damage effect that follows health while on screen. Example for maxHealth 256: from
     * 65 up to 127 an effect from 1..3 with sequence 1; at 64 or less that one is freed and one
     * from 5..7 with sequence 3 is taken. Going off screen frees it.
     */
    final void updateDamageEffect() {
        if (this.inRange) {//在视角范围内

            if (this.health < this.maxHealth >> 1 && this.health > this.maxHealth >> 2) {
                if (this.barIndex < 0) {
                    this.spawnEffect((byte)1, (byte)3, (byte)1);
                    return;
                }
            } else if (this.health <= this.maxHealth >> 2) {
                // Only indices below 5 are light-damage entries, so a heavy effect already held is
                // kept.
                if (this.barIndex >= 0 && this.barIndex < 5) {
                    GameCanvas.units[this.barIndex].reloadTime = -1;
                    this.barIndex = -1;
                }

                if (this.barIndex < 0) {
                    this.spawnEffect((byte)5, (byte)3, (byte)3);
                    return;
                }
            }
        } else if (this.barIndex >= 0) {
            GameCanvas.units[this.barIndex].reloadTime = -1;
            this.barIndex = -1;
        }

    }

    /**
     * Ends this unit with a blast and awards score. Kind 3 roles 3, 6 and 7 stay unfinished so
     * update can finish them after their destruction sequence.
     */
    final void kill(boolean keepFrame) {
        this.selected = false;
        if (this.kind != 3 || this.role != 6 && this.role != 7 && this.role != 3) {
            this.finished = true;
        }

        // The old effect is released before the blast is claimed, so the blast can reuse it.
        if (this.barIndex >= 0) {
            GameCanvas.units[this.barIndex].reloadTime = -1;
        }

        this.spawnEffect((byte)8, (byte)5, (byte)0);
        // Shown callers pass false, which starts the blast from frame 1.
        if (!keepFrame && this.barIndex != -1) {
            GameCanvas.units[this.barIndex].sprite.frameIndex = 1;
        }

        this.awardScore();
    }

    /**
     * Finishes without an effect and awards the score for the kind.
     */
    final void requestExit() {//请求退出
        this.finished = true;
        this.awardScore();
    }

    /**
     * kind 2 leaves a wreck effect: 56 for baseFrame 0, else 57. kind 0 spawns its down effect by
     * role. The active unit stays unfinished and its keys are cleared.
     */
    final void markFinished() {
        this.selected = false;
        this.finished = true;
        if (this.kind == 2) {
            if (this.baseFrame == 0) {
                spawnEffect((byte)13, (byte)5, (byte)56);
            } else {
                spawnEffect((byte)13, (byte)5, (byte)57);
            }
        } else if (this.kind == 0) {
            // Pool 18..20 uses the unit's role as the sequence number.
            spawnEffect((byte)18, (byte)3, (byte)this.role);
            if (this.slot == GameCanvas.selectedEntity) {
                this.finished = false;
                GameCanvas.clearKeys();
            }
        }

        this.awardScore();
    }

    /**
     * Points by kind via addScore(category, amount): kind 1 gives (1, 20), kind 2 role 3 gives (2,
     * 5), other kind 2 gives (0, 10), kind 3 gives (3, 30), and other kinds give none.
     */
    final void awardScore() {
        switch(this.kind) {
            case 1:
                GameCanvas.addScore((short)1, (short)20);
                break;
            case 2:
                if (this.role == 3) {
                    GameCanvas.addScore((short)2, (short)5);
                    return;
                }

                GameCanvas.addScore((short)0, (short)10);
                return;
            case 3:
                GameCanvas.addScore((short)3, (short)30);
                return;
            default:
                break;
        }
    }

    //寻路
    final boolean requestPath(int x, int y) {
        // On success starts toward pathX[0], pathY[0] and resets pathIndex; on failure the current
        // movement is left as it was.
        if (!GameCanvas.levelMap.setRoute(this, (short)this.sprite.baseX, (short)this.sprite.baseY, (short)x, (short)y)) {
            return false;
        }

        this.pathIndex = 0;
        this.moveTo(this.pathX[0], this.pathY[0]);
        return true;
    }

    /**
     * Sets up integer line stepping toward (x, y) and enters walking. A zero offset changes
     * nothing, not even the action.
     */
    final void moveTo(int x, int y) {
        this.goalX = x;
        this.goalY = y;
        this.deltaY = this.goalY - this.sprite.baseY;
        this.deltaX = this.goalX - this.sprite.baseX;
        if (this.deltaX != 0 || this.deltaY != 0) {
            // Facing uses the halved deltas; offsets of 1 px halve to 0 on that axis.
            this.facing = directionOf(this.deltaX >> 1, this.deltaY >> 1);
            this.lastDir = this.facing;
            if (this.deltaY < 0) {
                this.deltaY = -this.deltaY;
                this.stepY = -1;
            } else {
                this.stepY = 1;
            }

            if (this.deltaX < 0) {
                this.deltaX = -this.deltaX;
                this.stepX = -1;
            } else {
                this.stepX = 1;
            }

            // Deltas are doubled so the half-step start of the error term stays an integer.
            // Example from (0, 0) to (10, 4): deltaX 20, deltaY 8, errorTerm 8 - 10 = -2.
            this.deltaY <<= 1;
            this.deltaX <<= 1;
            if (this.deltaX > this.deltaY) {
                this.errorTerm = this.deltaY - (this.deltaX >> 1);
            } else {
                this.errorTerm = this.deltaX - (this.deltaY >> 1);
            }

            this.setAction((byte)1);
        }
    }

    /**
     * Moves up to steps pixels along the longer axis. Within steps of the goal on both axes the
     * unit stops there without snapping: kind 2 enters the patrol wait (4), others idle.
     */
    final void advance(byte steps) {
        int distY = Math.abs(this.sprite.baseY - this.goalY);
        int distX = Math.abs(this.sprite.baseX - this.goalX);
        if (distY < steps && distX < steps) {
            if (this.kind == 2) {
                this.setAction((byte)4);
            } else {
                this.setAction((byte)0);
            }

        } else {
            int remaining = steps;
            // Restores the travel direction if something turned the unit, so the walk sequence
            // matches the motion.
            if (this.facing != this.lastDir) {
                this.facing = this.lastDir;
                this.setAction((byte)1);
            }

            // Continuing the moveTo example with steps 2: x moves to 1 (error 6), then the error
            // is 0 or more, so y moves to 1 (error -14) and x to 2 (error -6), ending at (2, 1).
            if (this.deltaX > this.deltaY) {
                while(this.sprite.baseX != this.goalX && remaining > 0) {
                    if (this.errorTerm >= 0) {
                        this.sprite.baseY += this.stepY;
                        this.errorTerm -= this.deltaX;
                    }

                    this.sprite.baseX += this.stepX;
                    this.errorTerm += this.deltaY;
                    --remaining;
                }
            } else {
                while(this.sprite.baseY != this.goalY && remaining > 0) {
                    if (this.errorTerm >= 0) {
                        this.sprite.baseX += this.stepX;
                        this.errorTerm -= this.deltaY;
                    }

                    this.sprite.baseY += this.stepY;
                    this.errorTerm += this.deltaX;
                    --remaining;
                }
            }
        }
    }

    final void drawSpinner(Graphics graphics) {
        graphics.setColor(9868950);
        // Full ellipse 80 x 47 on one call, and on the next three 40-degree arcs 120 degrees apart
        // on a 60 x 35 ellipse, close to the same centre.
        if (alternateArc) {
            graphics.drawArc(this.sprite.baseX - GameCanvas.cameraX - 40, this.sprite.baseY - GameCanvas.cameraY - 24, 80, 47, 0, 360);
            alternateArc = false;
        } else {
            graphics.drawArc(this.sprite.baseX - GameCanvas.cameraX + 10 - 40, this.sprite.baseY - GameCanvas.cameraY + 5 - 24, 60, 35, spinAngle, 40);
            graphics.drawArc(this.sprite.baseX - GameCanvas.cameraX + 10 - 40, this.sprite.baseY - GameCanvas.cameraY + 5 - 24, 60, 35, 120 + spinAngle, 40);
            graphics.drawArc(this.sprite.baseX - GameCanvas.cameraX + 10 - 40, this.sprite.baseY - GameCanvas.cameraY + 5 - 24, 60, 35, 240 + spinAngle, 40);
            // The arcs advance 40 degrees per pair of calls and wrap at 360.
            spinAngle += 40;
            if (spinAngle == 360) {
                spinAngle = 0;
            }

            alternateArc = true;
        }
    }

    /**
     * Draws one short random dash of a tracer from the muzzle of object from toward object to, or
     * toward GameCanvas.player when to is negative. It skips the draw if either object is gone and
     * puts the caller's colour back afterwards.
     */
    static final void drawAttackLine(Graphics graphics, int from, int to) {
        if ((to < 0 || GameMap.objects[to] != null) && GameMap.objects[from] != null) {
            // startShift is 1..3 and lengthShift 1..9. Example: muzzle x 0, target 80, startShift
            // 2 starts at 20, and lengthShift 3 ends at 20 + (60 >> 3) = 27.
            int startShift = 3 - Math.abs(GameCanvas.random.nextInt()) % 3;
            int lengthShift = Math.abs(GameCanvas.random.nextInt()) % 9 + 1;
            int oldColor = graphics.getColor();//获取当前颜色
            graphics.setColor(16633681);
            int set = GameMap.objects[from].spriteSet;
            int targetX;
            int targetY;
            if (to >= 0) {
                int targetSet = GameMap.objects[to].spriteSet;
                targetX = GameMap.objects[to].sprite.baseX - GameCanvas.cameraX - (AnimationPlayer.cellOffsetX[targetSet][0] & 255) + (AnimationPlayer.cellX[targetSet][0] >> 1);
                targetY = GameMap.objects[to].sprite.baseY - GameCanvas.cameraY - (AnimationPlayer.cellOffsetY[targetSet][0] & 255) + (AnimationPlayer.cellY[targetSet][0] >> 1);
            } else {
                targetX = GameCanvas.player.sprite.baseX - GameCanvas.cameraX;
                targetY = GameCanvas.player.sprite.baseY - GameCanvas.cameraY;
            }

            // The muzzle is the centre of the first piece of the source sequence's second frame.
            short frame = AnimationPlayer.sequenceFrames[set][GameMap.objects[from].sprite.sequence][1];
            int halfWidth = (AnimationPlayer.srcWidth[set][AnimationPlayer.pieceIndex[set][frame][0]] & 255) >> 1;
            int halfHeight = (AnimationPlayer.srcHeight[set][AnimationPlayer.pieceIndex[set][frame][0]] & 255) >> 1;
            int sourceX = GameMap.objects[from].sprite.baseX - GameCanvas.cameraX - (AnimationPlayer.cellOffsetX[set][frame] & 255) + (AnimationPlayer.pieceOffsetX[set][frame][0] & 255) + halfWidth;
            int sourceY = GameMap.objects[from].sprite.baseY - GameCanvas.cameraY - (AnimationPlayer.cellOffsetY[set][frame] & 255) + (AnimationPlayer.pieceOffsetY[set][frame][0] & 255) + halfHeight;
            int startX = sourceX + (targetX - sourceX >> startShift);
            int startY = sourceY + (targetY - sourceY >> startShift);
            graphics.drawLine(startX, startY, startX + (targetX - startX >> lengthShift), startY + (targetY - startY >> lengthShift));
            graphics.setColor(oldColor);
        }
    }

    final void drawHealthBar(Graphics graphics) {
        int barLeft = this.sprite.baseX - GameCanvas.cameraX - 8;
        short frame = AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][0];
        int height = 30;
        // The bar sits above the sprite: 30 px up for most kinds, the height of the first frame's
        // last piece for kind 1.
        if (this.kind == 1) {
            int lastPiece = AnimationPlayer.pieceIndex[this.spriteSet][frame].length - 1;
            height = AnimationPlayer.srcHeight[this.spriteSet][AnimationPlayer.pieceIndex[this.spriteSet][frame][lastPiece]] & 255;
        }

        int barTop = this.sprite.baseY - GameCanvas.cameraY - (AnimationPlayer.cellOffsetY[this.spriteSet][0] & 255) + AnimationPlayer.cellY[this.spriteSet][0] - height - 5;
        graphics.setColor(2101248);
        graphics.drawRect(barLeft, barTop, 17, 2);
        if (this.health > this.maxHealth >> 1) {//使用>>是为了找到二分之一
            graphics.setColor(4235280);
        } else if (this.health > this.maxHealth >> 2) {
            graphics.setColor(15790080);
        } else {
            graphics.setColor(10489866);
        }

        // Full health fills 16 px. Example: maxHealth 256 and health 100 give 100 >> 4 = 6 px in
        // the yellow, since 100 is between a quarter and a half.
        if (this.maxHealth == 128) {
            graphics.fillRect(barLeft + 1, barTop + 1, this.health >> 3, 1);
        } else if (this.maxHealth == 256) {
            graphics.fillRect(barLeft + 1, barTop + 1, this.health >> 4, 1);
        } else if (this.maxHealth == 512) {
            graphics.fillRect(barLeft + 1, barTop + 1, this.health >> 5, 1);
        } else if (this.maxHealth == 32) {
            graphics.fillRect(barLeft + 1, barTop + 1, this.health >> 1, 1);
        }
    }

    static final void drawSelectionBar(Graphics graphics) {
        if (GameMap.objects[selectedUnit] != null) {
            int barLeft = GameMap.objects[selectedUnit].sprite.baseX - GameCanvas.cameraX - 6;
            int barTop = GameMap.objects[selectedUnit].sprite.baseY - GameCanvas.cameraY - (AnimationPlayer.cellOffsetY[GameMap.objects[selectedUnit].spriteSet][0] & 255) - 5;
            // Yellow while more than 8 ticks remain; the fill grows as the countdown falls, (16 -
            // 15) >> 1 = 0 px at 15 up to 7 px at 1.
            if (activeSlot > 8) {
                graphics.setColor(15790080);
            } else {
                graphics.setColor(4235280);
            }

            graphics.drawRect(barLeft, barTop, 13, 2);
            graphics.fillRect(barLeft + 1, barTop + 1, 16 - activeSlot >> 1, 1);
        }

    }

    /**
     * The thresholds are 10 and 20, or 1 and 2 when GameCanvas.selectedEntity is 2. Example: health 15
     * gives the middle colour.
     */
    static final int healthColor(short health, short maxValue) {
        int colorCode = 4235280;
        int warnThreshold = 10;//危险线
        int cautionThreshold = 20;//警告线

        // Slot 2's counts are small, so its limits are 1 and 2.
        if (GameCanvas.selectedEntity == 2) {
            warnThreshold = 1;
            cautionThreshold = 2;
        }

        if (health <= warnThreshold) {
            colorCode = 10489866;//红色
        } else if (health <= cautionThreshold) {
            colorCode = 15790080;//黄色
        }

        return colorCode;
    }

    /**
     * Paints HUD slot index when that unit is alive: background, the selected slot's weapon
     * readout chosen by GameCanvas.player's sequence, then the slot icon through
     * GameCanvas.companion. Frames are drawn in every case.
     */
    static final void drawSlotPanel(Graphics graphics, byte index) {
        if (GameMap.objects[index] != null && GameMap.objects[index].health > 0) {
            graphics.setColor(2101248);
            // Widths come from the next slot's left edge: 59, 59, and 58 for slot 2, which runs to
            // the screen edge at 176.
            graphics.fillRect(barX[index] + 1, 187, index != 2 ? (barX[index + 1] - barX[index]) : (176 - barX[index]), 10);
            if (index == GameCanvas.selectedEntity) {
                // Sequences 6 and 7 have their own cases even though they are listed after
                // default; sequence 2 and an empty count show the icon box.
                switch(GameCanvas.player.sprite.sequence) {
                    case 2:
                        graphics.setColor(4235280);
                        graphics.fillRect(iconX[GameCanvas.selectedEntity], 187, 7, 10);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    default:
                        if (index == GameCanvas.selectedEntity) {
                            switch(index) {
                                case 0:
                                    if (rifleAmmo > 0) {
                                        graphics.setColor(healthColor(rifleAmmo, maxRifleAmmo));
                                        graphics.fillRect(1, 187, 43, 10);
                                    } else {
                                        graphics.setColor(4235280);
                                        graphics.fillRect(iconX[GameCanvas.selectedEntity], 187, 7, 10);
                                    }

                                    break;
                                case 1:
                                    if (sniperAmmo > 0) {
                                        graphics.setColor(healthColor(sniperAmmo, maxSniperAmmo));
                                        graphics.fillRect(58, 187, 46, 10);
                                    } else {
                                        graphics.setColor(4235280);
                                        graphics.fillRect(iconX[GameCanvas.selectedEntity], 187, 7, 10);
                                    }

                                    break;
                                case 2:
                                    if (airStrikes > 0) {
                                        graphics.setColor(healthColor(airStrikes, maxAirStrikes));
                                        graphics.fillRect(124, 187, 5, 10);
                                    } else {
                                        graphics.setColor(4235280);
                                        graphics.fillRect(iconX[GameCanvas.selectedEntity], 187, 7, 10);
                                    }
                            }
                        }
                        break;
                    case 6:
                        graphics.setColor(4235280);
                        graphics.fillRect(151, 187, 8, 10);
                        break;
                    case 7:
                        graphics.setColor(healthColor(medKits, (short)4));
                        graphics.fillRect(135, 187, 12, 10);
                }
            }

            GameCanvas.companion.sprite.setSequence(index, 0);
            GameCanvas.companion.setPosition(GameCanvas.cameraX + barX[index] + 1, GameCanvas.cameraY + 204 - 18 + 1);
            GameCanvas.companion.sprite.renderLayer(graphics, 0);
        }

        drawSlotFrames(graphics);
    }

    /**
     * Draws slot index's 20 x 5 health bar, clipped to itself. The bar is red while the hit flash
     * runs and otherwise follows the half and quarter colours. Example: 96 of 256 gives 96 * 20 /
     * 256 = 7 px.
     */
    static final void drawSlotBar(Graphics graphics, byte index) {
        graphics.setClip(barBarX[index], 199, 20, 5);
        graphics.setColor(2101248);
        graphics.fillRect(barBarX[index], 199, 20, 5);
        int health;
        int maxHealth;
        if (GameMap.objects[index] != null) {
            health = GameMap.objects[index].health;
            maxHealth = GameMap.objects[index].maxHealth;
            if (GameMap.objects[index].rechargeTimer > 0) {
                graphics.setColor(10489866);
            } else if (health > maxHealth >> 1) {
                graphics.setColor(4235280);
            } else if (health > maxHealth >> 2) {
                graphics.setColor(15790080);
            } else {
                graphics.setColor(10489866);
            }

            if (health > 0) {
                graphics.fillRect(barBarX[index], 199, health * 20 / maxHealth, 5);
            } else {
                drawSlotIcon(graphics, index);
            }
        } else {
            drawSlotIcon(graphics, index);
        }

        drawSlotFrames(graphics);
    }

    /**
     * Puts the clip back to the whole HUD strip and draws companion sequence 3 at the slot's
     * corner, for dead or missing units.
     */
    static final void drawSlotIcon(Graphics graphics, byte index) {
        graphics.setClip(0, 186, 176, 18);
        GameCanvas.companion.sprite.setSequence(3, 0);
        GameCanvas.companion.setPosition(GameCanvas.cameraX + barX[index] + 1, GameCanvas.cameraY + 204 - 18);
        GameCanvas.companion.sprite.renderLayer(graphics, 0);
    }

    /**
     * Outlines the three slots. Precedence: a running hit flash calls drawBorder and asks for
     * another redraw; then slot 2's target gets the 16777215 colour; then the selected slot.
     */
    static final void drawSlotFrames(Graphics graphics) {
        graphics.setClip(0, 186, 176, 18);

        for(int index = 0; index < 3; ++index) {
            graphics.setColor(4210704);
            if (GameMap.objects[index] != null) {
                if (GameMap.objects[index].rechargeTimer > 0) {
                    GameCanvas.redrawFlags[index] = true;
                    GameCanvas.drawBorder(graphics);
                } else if (GameMap.objects[2] != null && GameMap.objects[2].targetIndex == index) {
                    graphics.setColor(16777215);
                } else if (GameCanvas.selectedEntity == index) {
                    graphics.setColor(4235280);
                }
            }

            if (index != 2) {
                graphics.drawRect(barX[index], 186, barX[index + 1] - barX[index] - 1, 17);
            } else {
                graphics.drawRect(barX[index], 186, 176 - barX[index] - 1, 17);
            }
        }

    }

    /**
     * The two fills use whatever colour the caller set, then the health colour takes over.
     * Example: 128 of 256 is not above half, so it is yellow, with a 128 * 103 / 256 = 51 px bar.
     */
    static final void drawStatusBar(Graphics graphics) {
        graphics.fillRect(61, 186, 115, 18);
        graphics.fillRect(0, 201, 61, 3);
        int health = GameMap.objects[GameCanvas.selectedEntity].health;
        int maxHealth = GameMap.objects[GameCanvas.selectedEntity].maxHealth;
        if (health > maxHealth >> 1) {
            graphics.setColor(4235280);
        } else if (health > maxHealth >> 2) {
            graphics.setColor(15790080);
        } else {
            graphics.setColor(10489866);
        }

        // The left panel is refilled only when the colour changed since the last call.
        if (graphics.getColor() != lastColor) {
            graphics.fillRect(0, 186, 61, 15);
        }

        lastColor = graphics.getColor();
        graphics.drawImage(GameCanvas.images[9], 0, 186, 0);
        graphics.fillRect(66, 193, health * 103 / maxHealth, 3);
        graphics.setColor(4210704);
        graphics.drawRect(64, 191, 106, 6);
    }

    /**
     * Maps an offset to directions 0..7 going clockwise with 0 at negative y: 2 is +x, 4 is +y and
     * 6 is -x. (0, 0) gives 0. Examples: (10, 3) gives slope 76 and direction 2; (10, -5) gives
     * slope 128 and direction 1; (2, 10) gives slope 1280 and direction 4.
     */
    static final byte directionOf(int dx, int dy) {
        byte direction;
        int slope;
        if (dx == 0) {
            if (dy > 0) {
                direction = 4;
            } else {
                direction = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = 6;
            }
        } else if ((slope = (dy > 0 ? dy : -dy) * 256 / (dx > 0 ? dx : -dx)) < slopeLow) {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = 6;
            }
        } else if (slope < slopeHigh) {
            if (dx > 0) {
                if (dy > 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else if (dy < 0) {
                direction = 7;
            } else {
                direction = 5;
            }
        } else if (dy > 0) {
            direction = 4;
        } else {
            direction = 0;
        }

        return direction;
    }

    /**
     * Tests whether GameCanvas.player's base point is on this unit; hidden units never match.
     * Kinds 1, 3 and 5 and kind 4 role 1 use the full frame box, and other kinds and roles outside
     * the next group give false.
     */
    public final boolean touchingFocus() {
        if (this.sprite.hidden) {
            return false;
        } else {
            int px = GameCanvas.player.sprite.baseX;
            int py = GameCanvas.player.sprite.baseY;
            short range;
            int left;
            int top;
            // Kind 2 and kind 0, except role 3, use a band of plus or minus range around the base
            // x and the frame's vertical extent.
            if (this.kind != 2 && (this.kind != 0 || this.role == 3)) {
                if (this.kind != 5 && this.kind != 3 && this.kind != 1) {
                    if (this.kind == 4 && this.role == 1) {
                        left = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 0xFF);
                        top = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 0xFF);
                        return px >= left && px <= left + AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] && py >= top && py <= top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]];
                    } else {
                        return false;
                    }
                } else {
                    left = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 0xFF);
                    top = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 0xFF);
                    return px >= left && px <= left + AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] && py >= top && py <= top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]];
                }
            } else {
                if (this.kind == 2) {
                    range = this.attackRanges[this.role];
                } else {
                    range = this.defaultRange;
                }

                left = this.sprite.baseX;
                top = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 0xFF);
                return px >= left - range && px <= left + range && py >= top && py <= top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]];
            }
        }
    }

    /**
     * Compares squared distance between frame centres. For GameCanvas.selectedEntity 2 with mode 5 the
     * unit must also be at least 17 px away (289 = 17²).
     */
    public final boolean isWithinRange(int maxDistSq, short mode) {
        int dx = GameMap.objects[GameCanvas.selectedEntity].anchorOffset(true) - this.anchorOffset(true);
        int dy = GameMap.objects[GameCanvas.selectedEntity].anchorOffset(false) - this.anchorOffset(false);
        int distSq = dx * dx + dy * dy;
        if (distSq <= maxDistSq && (GameCanvas.selectedEntity != 2 || mode != 5 || distSq >= 289)) {
            // lastDistSq is stored only for slots 0 and 1, where update's bleeding and frozen
            // falloff reads it.
            if (GameCanvas.selectedEntity == 0 || GameCanvas.selectedEntity == 1) {
                lastDistSq = distSq;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * True when any corner of the current frame box lies on a tile for which GameMap.isSolidAt
     * returns 1.
     */
    public final boolean isBlocked() {
        int left = this.sprite.baseX - (AnimationPlayer.cellOffsetX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255);
        int top = this.sprite.baseY - (AnimationPlayer.cellOffsetY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]] & 255);
        return GameMap.isSolidAt(left, top) == 1 || GameMap.isSolidAt(left + AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]], top) == 1 || GameMap.isSolidAt(left, top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]]) == 1 || GameMap.isSolidAt(left + AnimationPlayer.cellX[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]], top + AnimationPlayer.cellY[this.spriteSet][AnimationPlayer.sequenceFrames[this.spriteSet][this.sprite.sequence][this.sprite.frameIndex]]) == 1;
    }
}
