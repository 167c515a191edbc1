/*
 * Battle actors animate, move, strike and collide on a shared frame-tick schedule. Each frame,
 * update advances the sprite when isFrameTick matches, plays any scripted action set by
 * prepareAction, drops one-shot states back to idle ones, steps the blood overlay, and drives
 * scripted moves set by setMovement or knockback toward a target point. Free movement goes through
 * applyMove: it turns an angle into a one-step vector, tests the swept strip with
 * checkCollisionExcept against other visible actors, the scene and the map, and on a block
 * shortens the step or slides sideways. hitOthers deals damage to other-side actors, and all of
 * this reads global state through CharacterManager, SaveManager and GameCanvas.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BattleActor extends Actor2 {

    /**
     * Current state id, read by update, isFrameTick and isActiveState. States 2, 4 and 5 play once
     * and then fall back (4 to 3, the others to 0), and state 1 is the only one that advances on
     * every frame.
     */
    public byte                  animState;
    /**
     * Compared with the SIDE_ constants. Player and enemy count as the human side, which owns a
     * blood effect; NPCs have none.
     */
    public byte                  side;

    public static byte           SIDE_PLAYER = 0x1;
	public static byte           SIDE_ENEMY  = 0x2;
	public static byte           SIDE_NPC    = 0x3;

    /**
     * Pixels moved per step. setMovement saves it in baseSpeed, and arrival at the move target
     * restores it from there.
     */
    public byte                  stepSize;
    public short                 rawStage;
    public Actor2                target;
    /**
     * Remainder of frameCounter on which this actor ticks. setActionSpeed sets it.
     */
    private byte                 frameOffset;
    /**
     * Last state given to setActionSpeed, so the tick phase is recomputed only when the state
     * changes.
     */
    private byte                 prevAction;
    private boolean              bloodVisible;
    private Animation            bloodEffect;
    /**
     * True while a scripted move toward targetX/targetY is running. applyMove then moves without
     * collision checks.
     */
    private boolean              movePending;
    /**
     * Mode 4 lets the horizontal leg run even while Y still differs from the target. knockback
     * uses it for sideways pushes.
     */
    private byte                 moveMode;
    private short                targetX;
    private short                targetY;
    /**
     * Facing applied on arrival. A negative value keeps the current facing.
     */
    private byte                 nextDirection;
    /**
     * With 1, onActionEnd(1) runs on arrival. With 2, onActionEnd(2) runs as soon as setMovement
     * is called.
     */
    private byte                 endAction;
    private boolean              idleAfterMove;
    private byte                 baseSpeed;
    /**
     * While true, update only loops the scripted action and skips the normal state handling.
     */
    public boolean               performing;
    private byte                 newDirection;
    private byte                 newState;
    private short                endActionIndex;
    /**
     * Remaining loops of the scripted action. It drops by one on each tick that finds the last
     * frame shown.
     */
    private int                  tickCount;
    private byte                 savedDirection;
    private byte                 savedState;
    private short[]              frameRect;
    /**
     * When set, finishing the scripted action also calls menu.advanceStep(2) once.
     */
    private boolean              shouldReset;

    /**
     * -1 means none. Otherwise the next applyMove uses this state instead of state 1 and then
     * clears it.
     */
    private byte                 nextActionId       = -1;

    /**
     * The blood effect is loaded before the null check. A null anim prints a message and returns
     * early, which leaves speed, facing, bounds and position unset.
     */
    public final void initialize(byte side, Animation anim, int speed, int posX, int posY, int animState, int dir) {
        // Tag 1 marks a battle actor. checkCollisionExcept and hitOthers cast to BattleActor on
        // this value.
        this.actorType = 1;
        this.side = side;
        if (this.isHumanSide()) {
            this.bloodEffect = GfxUtil.loadAnimation((Animation) null, "/battle/bulletBlood.av", 1, true);
        }
        this.sprite = anim;
        if (anim == null) {
            System.out.println("人物动画加载失败！");
            return;
        }
        this.stepSize = (byte) speed;
        this.facing = (byte) dir;
        this.setAnim((byte) animState);
        this.frameRect = anim.getBounds();
        // The body height is the height of the default bounds rectangle, element 3.
        this.bodyHeight = this.frameRect[3];
        this.setPosition(posX, posY);
    }

    private boolean isHumanSide() {
        return this.side == SIDE_PLAYER || this.side == SIDE_ENEMY;
    }

    /**
     * Uses the default rectangle of stage 0, frame 0, with its y offset added to posY, and lifts
     * the result 5 pixels. Example: posY 100 with rect[1] -40 gives 55.
     */
    public final short getTopY() {
        short[] frameRect = this.sprite.getDefaultRects(0, 0);
		return (short)(this.posY + frameRect[1] - 5);
    }

    /**
     * Shifts the part-1 rectangle by one step along the facing, with horizontal shifts doubled.
     * Example: stepSize 4 and facing 2 move x by -8, while facing 0 moves y by +4.
     */
    public final short[] getMoveRect() {
        short[] frame = this.getFrameBounds(1);
        if(facing == 0) {
            frame[1] += stepSize;
        }else if(facing == 1){
            frame[1] -= stepSize;
        }else if(facing == 2) {
            frame[0] -= stepSize << 1;
        }else if(facing == 3) {
            frame[0] += stepSize << 1;
        }
        return frame; 
    }

    /**
     * Grows the part-1 rectangle by 15 pixels on each side. A 20×30 box becomes 50×60.
     */
    public final short[] getAttackRect() {
        short[] frame = this.getFrameBounds(1);
        frame[0] -= 15;
        frame[1] -= 15;
        frame[2] += 30;
        frame[3] += 30;
        return frame;
    }

    /**
     * Prefers the part-1 bounds. If both sources are null, it prints a message and returns a
     * zero-size rectangle at the actor's position.
     */
    public final short[] getActionArea() {
        short[] rects = this.sprite.getFrameRects();
        short[] frameRect = this.getFrameBounds(1);
        short[] fallback = new short[] {
            posX, posY, 0, 0,
        };
        if (rects == null && frameRect == null) {
            System.out.println("操作对象的操作区域为空");
        } else {
            // When frameRect is null, a non-null rects is offset to world coordinates and returned.
            if (frameRect == null) {
                if (rects != null) {
                    rects[0] += this.posX;
                    rects[1] += this.posY;
                    return rects;
                }
                if (rects[2] * rects[3] >= frameRect[2] * frameRect[3]) {
                    rects[0] += this.posX;
                    rects[1] += this.posY;
                    return rects;
                }
            }
            return frameRect;
        }
        return fallback;
    }

    /**
     * Stores the position as shorts and moves the sprite with it, so that drawing and collision
     * use the same point.
     */
    public final void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.sprite.setPosition(x, y);
    }

    /**
     * Needs the global manager to allow action and be idle, and this actor to be in one of the
     * states isActiveState accepts.
     */
    public final boolean canAct() {
        return CharacterManager.canAct() && CharacterManager.isIdle() && this.isActiveState();
    }

    public final boolean isActiveState() {
        // Accepts states 0, 1, 3, 6, 7, 8 and 9. The one-shot states 2, 4 and 5, and state 10, are
        // excluded.
        return this.animState == 1 || this.animState == 0 || this.animState == 3 || this.animState == 7 || this.animState == 9 || this.animState == 6 || this.animState == 8;
    }

    public final void update() {
        if (this.sprite != null) {
            if (this.isFrameTick()) {
                // Scripted action: loops the sprite for tickCount passes. Example: repeat 2 goes
                // on until the last frame has been seen on two ticks, then the next tick restores
                // it.
                if (this.performing) {
                    if (this.tickCount > 0) {
                        this.sprite.nextFrame(true);
                        if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
                            --this.tickCount;
                        }
                    } else if (this.tickCount == 0) {
                        // Restores the saved direction and state first. setAction(endActionIndex)
                        // then sets the state and direction that actually apply.
                        this.setDirection(this.savedDirection);
                        this.setAnim(this.savedState);
                        this.performing = false;
                        this.setAction(this.endActionIndex);
                        if (this.shouldReset) {
                            GameCanvas.instance.gameScreen.menu.advanceStep(2);
                            this.shouldReset = false;
                        }
                    }
                } else {
                    boolean ok = true;
                    // For a player attacking (state 4) with a type-1 weapon, the attack goes on
                    // past frames 5 and 11 only while the unit's Animator is firing (the fire key
                    // held), with the unit's sound for the next blow; else it ends there.
                    if (this.side == BattleActor.SIDE_PLAYER && this.animState == 4) {
                        if (SaveManager.player.curWeapon.weaponType == 1
                            && (this.sprite.getFrame() == 5 || this.sprite.getFrame() == 11)) {
                            Animator melee = (Animator) SaveManager.player.curWeapon;
                            if (!melee.firing) {
                                ok = false;
                            } else {
                                GameCanvas.playSoundByName(SaveManager.player.curWeapon.soundName);
                            }
                        }
                    }
                    // One-shot states advance without looping until the last frame, or until ok is
                    // false, and then switch state.
                    if (this.animState == 4 || this.animState == 5 || this.animState == 2) {
                        if (this.sprite.getFrame() < this.sprite.getFrameCount() - 1
                            && ok) {
                            this.sprite.nextFrame(false);
                        } else if (this.animState == 4) {
                            this.setAnim((byte) 3);
                        } else if (this.animState == 5 || this.animState == 2) {
                            this.setAnim((byte) 0);
                        }
                    } else if (this.animState != 6 && this.animState != 8) {
                        if (this.animState == 10) {
                            this.sprite.nextFrame(false);
                        } else {
                            this.sprite.nextFrame(true);
                        }
                    }
                }
            }
            // The blood overlay advances on every update call, not only on frame ticks. After its
            // last frame it hides and rewinds to frame 0.
            if (this.isHumanSide() && this.bloodVisible) {
                if (this.bloodEffect.getFrame() >= this.bloodEffect.getFrameCount() - 1) {
                    this.bloodVisible = false;
                    this.bloodEffect.setFrame(0);
                } else {
                    this.bloodEffect.nextFrame(false);
                }
            }
            if (this.movePending) {
                // Arrival: set the facing, run the end action, go idle if asked, restore the step
                // size, then advance the menu step.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.movePending = false;
                    if (this.nextDirection >= 0) {
                        this.setDirection(this.nextDirection);
                    }
                    if (this.endAction == 1) {
                        this.onActionEnd((byte) 1);
                    }
                    if (this.idleAfterMove) {
                        this.setAnim((byte) 0);
                    }
                    this.stepSize = this.baseSpeed;
                    GameCanvas.instance.gameScreen.menu.advanceStep(2);
                } else if (this.posX != this.targetX && (this.posY == this.targetY || this.moveMode == 4)) {
                    if (this.posX - this.targetX <= -this.stepSize) {
                        this.startAction((byte) 3);
                    } else if (this.posX - this.targetX >= this.stepSize) {
                        this.setAnim((byte) 1);
                        this.startAction((byte) 2);
                    } else {
                        BattleActor.moveUnit(this, this.targetX - this.posX, 0, false);
                    }
                } else if (this.posY != this.targetY) {
                    if (this.posY - this.targetY <= -this.stepSize) {
                        this.setAnim((byte) 1);
                        this.startAction((byte) 0);
                    } else if (this.posY - this.targetY >= this.stepSize) {
                        this.setAnim((byte) 1);
                        this.startAction((byte) 1);
                    } else {
                        BattleActor.moveUnit(this, 0, this.targetY - this.posY, false);
                    }
                }
            }
        }
    }

    /**
     * The blood effect is painted after the sprite, so it appears on top.
     */
    public final void drawSprite(Graphics g) {
        if (this.sprite != null) {
            this.sprite.paint(g);
        }
        if (this.isHumanSide() && this.bloodVisible) {
            this.bloodEffect.paint(g);
        }
    }

    public final void paintOverlay(Graphics g) {
        if (this.sprite != null) {
            this.sprite.paintOverlay(g);
        }
    }

    /**
     * Reapplies the current state so that setAnim can pick frames for the new facing.
     */
    public final void setDirection(int dir) {
        this.facing = (byte)dir;
        this.setAnim(this.animState);
    }

    public final void setPendingAction(byte id) {
        this.nextActionId = id;
    }

    /**
     * Converts a direction code into an angle, then moves one step along it.
     */
    public final void startAction(byte dir) {
        this.applyMove(GfxUtil.angleOfDirection(dir));
    }

    public final void applyMove(int angle) {
        // Builds a fixed-point vector of length stepSize at this angle and truncates it to whole
        // pixels. The facing follows the angle.
        long[] orbit = GfxUtil.polarToFixed(angle, this.stepSize);
		int dx = FixedMath.toInt(orbit[0]);
        int dy = FixedMath.toInt(orbit[1]);
        this.facing = GfxUtil.directionFromAngle(angle, true);
        if (this.nextActionId >= 0) {
            this.setAnim(this.nextActionId);
            this.nextActionId = -1;
        } else {
            this.setAnim((byte) 1);
        }
        if (this.sprite != null) {
            // During a scripted move the step ignores collisions, so that knockbacks and cutscene
            // walks reach their targets.
            if (this.movePending) {
                BattleActor.moveUnit(this, dx, dy, false);
                return;
            }
            short[] move = this.getFrameBounds(1);
            // If blocked, moveStep first tries a shorter step. Some sides then try a sideways
            // slide.
            if (!BattleActor.checkCollision(this, move, dx, dy)) {
                BattleActor.moveUnit(this, dx, dy, true);
            } else {
                BattleActor.moveStep(this, dx, dy);
                boolean chasePlayer = false;
                // Player units slide only while BattleUnit.isHolding() is false. Enemies always
                // slide, and NPCs never do.
                if (this.side == BattleActor.SIDE_PLAYER) {
                    chasePlayer = !BattleUnit.isHolding();
                } else if (this.side == BattleActor.SIDE_ENEMY) {
                    chasePlayer = true;
                }
                if (chasePlayer) {
                    // Slide sideways around the obstacle by up to 15 pixels.
                    short[] r = move;
                    int offset = 0;
                    // For each offset from 0 to 14, it tests the rectangle shifted to the negative
                    // side and then to the positive side, and moves by at most one step toward the
                    // first clear side. Example: a clear offset of 6 with stepSize 4 moves 4
                    // pixels.
                    while (offset < 15) {
                        short[] test;
                        if (this.facing == 1 || this.facing == 0) {
                            test = new short[]{(short)(r[0] - (short)offset), r[1], r[2], r[3]};
                            if (!BattleActor.checkCollision(this, test, 0, this.facing == 1 ? -this.stepSize : this.stepSize)) {
                                BattleActor.moveUnit(this, offset < this.stepSize ? -offset : -this.stepSize, 0, true);
                                break;
                            }
                            test = new short[]{(short)(r[0] + (short)offset), r[1], r[2], r[3]};
                            if (BattleActor.checkCollision(this, test, 0, this.facing == 1 ? -this.stepSize : this.stepSize)) {
                                ++offset;
                                continue;
                            }
                            BattleActor.moveUnit(this, offset < this.stepSize ? offset : this.stepSize, 0, true);
                            break;
                        } else {
                            // Any direction other than 0 to 3 never slides. The loop just counts
                            // offset up to 15 and ends.
                            if (this.facing != 2 && this.facing != 3) {
                                ++offset;
                                continue;
                            }
                            test = new short[]{r[0], (short)(r[1] - (short)offset), r[2], r[3]};
                            if (!BattleActor.checkCollision(this, test, this.facing == 2 ? -this.stepSize : this.stepSize, 0)) {
                                BattleActor.moveUnit(this, 0, offset < this.stepSize ? -offset : -this.stepSize, true);
                                break;
                            }
                            test = new short[]{r[0], (short)(r[1] + (short)offset), r[2], r[3]};
                            if (BattleActor.checkCollision(this, test, this.facing == 2 ? -this.stepSize : this.stepSize, 0)) {
                                ++offset;
                                continue;
                            }
                            BattleActor.moveUnit(this, 0, offset < this.stepSize ? offset : this.stepSize, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parts 1 and 2 use frame 0 of the current stage, so movement and hurt boxes stay steady
     * through an animation. Parts 3 and 4 follow the current frame. Any other part gives null.
     */
    public final short[] getFrameBounds(int part) {
        if (part == 1) {
            return this.getFrameRect(this.sprite.getStage(), 0, part);
        }
        if (part == 2) {
            return this.getFrameRect(this.sprite.getStage(), 0, part);
        }
        if (part == 3) {
            return this.getFrameRect(this.sprite.getStage(), this.sprite.getFrame(), part);
        }
        if (part == 4) {
            return this.getFrameRect(this.sprite.getStage(), this.sprite.getFrame(), part);
        }
        return null;
    }

    /**
     * Returns null when no sprite is set. Callers such as getFrameBounds pass that on.
     */
    public final short[] getFrameRect(int stage, int frame, int part) {
        if (this.sprite != null) {
            return this.sprite.getRectsAt(stage, frame, part);
        }
        return null;
    }

    public final short[] getBounds() {
        return this.frameRect;
    }

    /**
     * Subclasses supply state changes, the direction and state stored for each action index, the
     * filter for what blocks movement, and the reaction to being hit.
     */
    public abstract void setAnim(byte action);

    public abstract byte getFrameDirection(int id);

    public abstract byte getFrameState(int id);

    public abstract boolean canHitTarget(Actor2 actor2);

    public abstract void playAction(int power, int pushX, int pushY, byte fromDirection, int effectX, int effectY);

    public final boolean isFrameTick() {
        int frameDuration = BattleActor.getTickDivisor(this.animState);
        // Example: with divisor 2 and frameOffset 1, the actor ticks on odd frame counts only.
        if (GameCanvas.instance.frameCounter % frameDuration == this.frameOffset) {
            return true;
        }
        return false;
    }

    /**
     * Gives 1 for state 1, so walking advances every frame. Every other state gets 2.
     */
    private static byte getTickDivisor(byte stateId) {
        int divisor = 2;
        if (stateId == 1) {
            divisor = 1;
        }
        return (byte) divisor;
    }

    public final void setActionSpeed(byte stateId) {
        if (stateId != this.prevAction) {
            int divisor = BattleActor.getTickDivisor(stateId);
            // Sets the phase so the current frame count is a tick, which makes the new state's
            // first frame advance without delay.
            this.frameOffset = (byte) (GameCanvas.instance.frameCounter % divisor);
            this.prevAction = stateId;
        }
    }

    /**
     * Hits with the attack box of the current frame, part 3.
     */
    public final void strike(int damage, int push) {
        this.hitOthers(this.getFrameBounds(3), damage, push);
    }

    public final void hitOthers(short[] effectBounds, int damage, int push) {
        // Gated by isFrameTick. An overlapping box therefore hits again on each tick of the
        // attack, not once per swing.
        if (this.isFrameTick() && effectBounds != null) {
            Actor2[] actors = CharacterManager.game.actors;
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] == null || !actors[i].visible) continue;
                if (actors[i].actorType == 1) {
                    BattleActor other = (BattleActor)actors[i];
                    // Only actors on a different side that overlap part-2 rectangles are hit. Push
                    // strength comes from push along the computed angle.
                    if (other.side != this.side && GfxUtil.rectsOverlap(other.getFrameBounds(2), effectBounds)) {
                        // The push vector points from this actor toward the one it hits. Its
                        // length is push, truncated to whole pixels.
                        int angle = MathUtil.angleBetween(this.posX, this.posY, other.posX, other.posY);
                        long[] effect = GfxUtil.polarToFixed(angle, push);
                        other.playAction(damage, FixedMath.toInt(effect[0]), FixedMath.toInt(effect[1]), this.facing, 0, 0);
                    }
                } else if (actors[i].actorType == 12) {
                    // Actors tagged 12 are passed to BattleUnit.applyHit with the effect box and
                    // get no damage value.
                    BattleUnit.applyHit((BattleUnit) actors[i], effectBounds);
                }
            }
        }
    }

    /**
     * Sets up a scripted move of power pixels along the direction. Example: direction 2 and power
     * 20 at x 100 give target x 80 in mode 4. Directions outside 0 to 3 target the current spot,
     * so the move ends on the next update.
     */
    public final void knockback(int direction, int power, int idle) {
        int mode = 5;
        int cx = this.posX;
        int cy = this.posY;
        if (direction == 2) {
            mode = 4;
            cx -= power;
        } else if (direction == 3) {
            mode = 4;
            cx += power;
        } else if (direction == 0) {
            cy += power;
        } else if (direction == 1) {
            cy -= power;
        }
        this.setMovement(mode, cx, cy, -1, (byte) 0, idle);
    }

    /**
     * Only arms the move. update carries it out step by step and keeps the current step size in
     * baseSpeed until arrival.
     */
    public final void setMovement(int mode, int x, int y, int dir, byte action, int idle) {
        this.moveMode = (byte) mode;
        this.targetX = (short)x;
        this.targetY = (short)y;
        this.nextDirection = (byte) dir;
        this.endAction = action;
        if (action == 2) {
            this.onActionEnd((byte) 2);
        }
        this.idleAfterMove = idle == 1;
        this.movePending = true;
        this.baseSpeed = this.stepSize;
    }

    /**
     * Requires a non-null target. Returns a point 32 pixels from the target on an axis chosen by
     * this actor's facing.
     */
    public final int[] getPositionOffset(int dist) {
        int ox = 0;
        int oy = 0;
        if (this.facing == 0) {
            oy = -32;
        } else if (this.facing == 1) {
            oy = 32;
        } else if (this.facing == 2) {
            ox = 32;
        } else if (this.facing == 3) {
            ox = -32;
        }
        return new int[]{this.target.posX + ox, this.target.posY + oy};
    }

    private void onActionEnd(byte id) {
        boolean notFound = false;
        // Id 1 adds the party member with this actorId. An NPC is also unregistered from the HUD
        // and hidden, which casts this actor to BattleHud.
        if (id == 1) {
            short roleId = this.actorId;
            BattleActor member = CharacterManager.findPartyMember(roleId);
            CharacterManager.addMember(member);
            if (this.side == BattleActor.SIDE_NPC) {
                BattleHud.unregister((BattleHud)this);
                this.visible = false;
            }
        } else if (id == 2) {
            // Id 2 does the reverse: an NPC is shown and registered, and this actor is removed
            // from teamRoles.
            if (this.side == BattleActor.SIDE_NPC) {
                BattleHud.register((BattleHud)this);
                this.visible = true;
            }
            short roleId = this.actorId;
            notFound = true;
            if (SaveManager.teamRoles != null) {
                int index = -1;
                // A unit is matched in teamRoles by its actorId value. Removing the last remaining
                // entry sets the array to null rather than leaving an empty array.
                for (int i = 0; i < SaveManager.teamRoles.length; ++i) {
                    if (roleId != SaveManager.teamRoles[i].actorId) continue;
                    index = i;
                    break;
                }
                if (index >= 0) {
                    BattleActor[] shrunk;
                    int i;
                    // Shifts later entries down by one, then copies all but the last into a
                    // shorter array. Example: length 3 with index 0 ends as the old entries 1 and
                    // 2.
                    if (SaveManager.teamRoles.length == 1) {
                        SaveManager.teamRoles = null;
                    } else {
                        for (i = index; i < SaveManager.teamRoles.length - 1; ++i) {
                            SaveManager.teamRoles[i] = SaveManager.teamRoles[i + 1];
                        }
                        shrunk = new BattleActor[SaveManager.teamRoles.length - 1];
                        System.arraycopy(SaveManager.teamRoles, 0, shrunk, 0, SaveManager.teamRoles.length - 1);
                        SaveManager.teamRoles = shrunk;
                    }
                    CharacterManager.logPartySize();
                    notFound = false;
                }
            }
            if (notFound) {
                System.out.println("要移除的人物不存在！");
            }
        }
    }

    /**
     * Zero for both x and y means a default point halfway between posY and the top. Example: posY
     * 100 and top 55 give 100 + (-45)/2 = 78.
     */
    public final void playBloodEffect(byte stageIndex, int x, int y) {
        if (this.isHumanSide()) {
            if (x == 0 && y == 0) {
                this.bloodEffect.setPosition(this.posX, this.posY + (this.getTopY() - this.posY) / 2);
            } else {
                this.bloodEffect.setPosition(x, y);
            }
            this.bloodEffect.setStage(stageIndex);
            this.bloodEffect.setFrame(0);
            this.bloodVisible = true;
        }
    }

    /**
     * Saves the facing and state for restoring later, then applies the action's direction and
     * state. setDirection reapplies the old state before setAnim sets the new one.
     */
    public final void prepareAction(int actionIndex, int repeat, int endIndex, boolean reset) {
        this.savedDirection = this.facing;
        this.savedState = this.animState;
        this.newDirection = this.getFrameDirection(actionIndex);
        this.newState = this.getFrameState(actionIndex);
        this.tickCount = repeat;
        this.endActionIndex = (short) endIndex;
        this.setDirection(this.newDirection);
        this.setAnim(this.newState);
        this.shouldReset = reset;
        this.performing = true;
    }

    public final void setAction(int index) {
        // Indexes past the last stage print a message and change nothing. The state is set first,
        // then setDirection applies it again for the new facing.
        if (index <= this.sprite.getStageCount() - 1) {
            this.setAnim(this.getFrameState(index));
            this.setDirection(this.getFrameDirection(index));
        } else {
            System.out.println("换动作超出动画动作长度！");
        }
    }

    public final int getAngleToTarget() {
        return this.getAngleBetween(this.getFrameBounds(2), this.target.getFrameBounds(2));
    }

    /**
     * Uses the centers of both rectangles when both exist, otherwise the two positions. Example: a
     * = {10, 20, 30, 40} has its center at (25, 40).
     */
    public final int getAngleBetween(short[] a, short[] b) {
        int x0 = this.posX;
        int y0 = this.posY;
        int x1 = this.target.posX;
        int y1 = this.target.posY;
        if (a != null && b != null) {
            x0 = a[0] + a[2] / 2;
            y0 = a[1] + a[3] / 2;
            x1 = b[0] + b[2] / 2;
            y1 = b[1] + b[3] / 2;
        }
        return MathUtil.angleBetween(x0, y0, x1, y1);
    }

    /**
     * First shortens dy toward zero while keeping the full dx, and moves at the first clear
     * length. Then it does the same with dx. Example: dy -4 tries -4, -3, -2 and -1. A zero-length
     * step is never tried.
     */
    private static void moveStep(Actor2 actor, int dx, int dy) {
        short[] rect = actor.getFrameBounds(1);
        if (dy < 0) {
            for (byte step = 0; step > dy; step--) {
                if (!checkCollision(actor, rect, dx, dy - step)) {
                    moveUnit(actor, dx, dy - step, true);
                    break;
                }
            }
        } else if (dy > 0) {
            for (byte step = 0; step < dy; step++) {
                if (!checkCollision(actor, rect, dx, dy - step)) {
                    moveUnit(actor, dx, dy - step, true);
                    break;
                }
            }
        }
        if (dx < 0) {
            for (byte step = 0; step > dx; step--) {
                if (!checkCollision(actor, rect, dx - step, dy)) {
                    moveUnit(actor, dx - step, dy, true);
                    return;
                }
            }
            return;
        }
        if (dx > 0) {
            for (byte step = 0; step < dx; step++) {
                if (!checkCollision(actor, rect, dx - step, dy)) {
                    moveUnit(actor, dx - step, dy, true);
                    return;
                }
            }
        }
    }

    /**
     * With checkFirst, a blocked move does nothing. Without it, the move is applied as given, with
     * coordinates wrapping at the short range.
     */
    public static void moveUnit(Actor2 actor, int dx, int dy, boolean checkFirst) {
        if (checkFirst && checkCollision(actor, actor.getFrameBounds(1), dx, dy)) {
            return;
        }
        actor.posX += (short) dx;
        actor.posY += (short) dy;
        actor.sprite.setPosition(actor.posX, actor.posY);
    }

    /**
     * A zero move does nothing. A blocked move falls back to the shortened steps of moveStep.
     */
    public static void tryMove(Actor2 actor, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        if (checkCollision(actor, actor.getFrameBounds(1), dx, dy)) {
            moveStep(actor, dx, dy);
            return;
        }
        moveUnit(actor, dx, dy, true);
    }

    public static boolean checkCollision(Actor2 actor, short[] rect, int dx, int dy) {
        return checkCollisionExcept(actor, null, rect, dx, dy);
    }

    public static void drawDebug(Graphics g, int x, int y) {}

    public static boolean checkCollisionExcept(Actor2 actor, Actor2[] ignored, short[] rect, int dx, int dy) {
        boolean hit = false;
        if (rect != null) {
            // Probe only the strip the rectangle sweeps through when moving by (dx, dy).
            short[] probe = {rect[0], rect[1], rect[2], rect[3]};
            // Example: rect {10, 20, 16, 30} with dx 4 gives probe x 26 and width 4, while dx -4
            // gives x 6 and width 4. If both dx and dy are set, the probe is a corner box of
            // |dx|×|dy|. If both are zero, it is the whole rectangle.
            if (dx != 0) {
                if (dx > 0) {
                    probe[0] += probe[2];
                } else {
                    probe[0] += dx;
                }
                probe[2] = (short) Math.abs(dx);
            }
            if (dy != 0) {
                if (dy > 0) {
                    probe[1] += probe[3];
                } else {
                    probe[1] += dy;
                }
                probe[3] = (short) Math.abs(dy);
            }
            if (GameCanvas.instance.gameScreen != null) {
                if (CharacterManager.game != null) {
                    for (int i = 0; CharacterManager.game.actors != null && i < CharacterManager.game.actors.length; i++) {
                        Actor2 other;
                        // Units are told apart by their actorId field, so the mover itself is
                        // skipped even when it sits in the same units array.
                        if ((other = CharacterManager.game.actors[i]) != null && other.visible && other.actorId != actor.actorId) {
                            boolean check = true;
                            boolean isIgnored = false;
                            for (short s = 0; ignored != null && s < ignored.length; s++) {
                                if (other.actorId == ignored[s].actorId) {
                                    isIgnored = true;
                                    break;
                                }
                            }
                            if (isIgnored) {
                                check = false;
                            }
                            // Only battle actors (kind tag 1) may filter what blocks them. The
                            // subclass decides through canHitTarget.
                            if (actor.actorType == 1 && !((BattleActor) actor).canHitTarget(other)) {
                                check = false;
                            }
                            if (check && GfxUtil.rectsOverlap(probe, other.getFrameBounds(1))) {
                                hit = true;
                                break;
                            }
                        }
                    }
                    // Scene geometry is checked after the actor scan, whether or not an actor
                    // already blocked the move.
                    if (CharacterManager.game.collidesWithScene(probe, 1)) {
                        hit = true;
                    }
                }
                if (GameCanvas.instance.gameScreen.world.map != null) {
                    if (GameCanvas.instance.gameScreen.world.map.collides(probe, 1)) {
                        hit = true;
                    }
                    // Any part of the probe outside the map area counts as a collision. This check
                    // is made only when a map is loaded.
                    if (probe[0] < 0 || probe[1] < 0 || probe[0] + probe[2] > GameCanvas.instance.gameScreen.world.map.width
                            || probe[1] + probe[3] > GameCanvas.instance.gameScreen.world.map.height) {
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Loads the same blood animation file that initialize uses and discards the returned object.
     */
    public static void preloadBloodEffect() {
        GfxUtil.loadAnimation((Animation) null, "/battle/bulletBlood.av", 1, true);
    }
}
