/*
 * Runs the projectiles that battle actors fire. spawn builds a shot from per-type tables and tests
 * it once against the attacker's own frame box; only a shot that hits nothing there joins the
 * static shot list and the game's actor list. Each updateAll call moves every shot. A straight
 * shot (kind 1) steps by its fixed-point velocity, and a homing shot (kind 2) copies its position,
 * velocity and angle from its HomingTrail. checkHits then tests the shot against actors, shown map
 * pieces, map layers and its range. A shot that hits plays its sound and leaves both lists.
 * resetAll starts a new empty list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor2 {
    /**
     * 1 for a straight shot, 2 for a shot driven by a HomingTrail; paint and the box methods draw
     * or return nothing for any other value.
     */
    private byte kind;
    private byte speed;
    private int damage;
    private short size;
    public String imageName;
    private byte offset;
    /**
     * Fixed-point position that accumulates velocity; screenX and screenY are read from it after
     * each step.
     */
    private long posXFixed;
    private long posYFixed;
    private short screenX;
    private short screenY;
    private short originX;
    private short originY;
    private long velXFixed;
    private long velYFixed;
    private short angle;
    private byte teamId;
    private byte knockback;
    private short range;
    private boolean pierce;
    /**
     * Ids of the actors a piercing shot has already struck; it stays null until the first such
     * hit.
     */
    private short[] hitList;
    /**
     * The last rectangle that checkHits tested; a homing shot reports it as its current box.
     */
    private short[] lastBounds;
    private HomingTrail trail;
    private Ammo hitSound;
    private static Vector shots;

    private Projectile(BattleActor attacker, short bulletId, short bonusDamage, byte knockback, short range, short startX, short startY, int launchAngle, Ammo ammo) {
        this.actorType = 8;
        this.hitSound = ammo;
        // Every per-type property below is read at the same index, found by looking up bulletId in
        // the bullet id table.
        short typeIndex = ItemData.indexOfShort(ItemData.bulletIds, bulletId);
        this.speed = ItemData.bulletSpeeds[typeIndex];
        // The per-type damage plus the bonus is narrowed to short.
        this.damage = (short) (ItemData.bulletDamage[typeIndex] + bonusDamage);
        this.size = ItemData.bulletSizes[typeIndex];
        this.imageName = ItemData.bulletAnimFiles[typeIndex];
        short homingMode = ItemData.bulletHomingModes[typeIndex];
        // The vertical offset is the y of the attacker's frame box 1 minus startY. It shifts posY
        // and is handed to the trail, while posYFixed and screenY start at the unshifted startY.
        this.offset = (byte) (attacker.getFrameBounds(1)[1] - startY);
        this.posX = startX;
        this.posY = (short) (startY + this.offset);
        this.originX = startX;
        this.originY = startY;
        this.posXFixed = FixedMath.fromInt(startX);
        this.posYFixed = FixedMath.fromInt(startY);
        this.screenX = startX;
        this.screenY = startY;
        this.angle = (short) launchAngle;
        this.knockback = knockback;
        this.range = range;
        this.teamId = attacker.side;
        String trailFrames = ItemData.bulletHeadFiles[typeIndex];
        String targetSelector = ItemData.bulletTrailFiles[typeIndex];
        Actor2 target = null;
        // Mode 3 homes on the attacker's current target and takes its launch angle from the
        // attacker's facing. Mode 4 instead makes the shot piercing.
        if (homingMode == 3) {
            target = attacker.target;
            launchAngle = GfxUtil.angleOfDirection(attacker.facing);
        }
        else if (homingMode == 4) {
            this.pierce = true;
        }

        // A trail definition selects the homing kind; without one, the velocity is computed once
        // from the angle and the per-type speed.
        if (trailFrames != null) {
            this.trail = new HomingTrail(launchAngle, this.posX, this.posY, this.speed, this.offset, trailFrames, targetSelector, target);
            this.kind = 2;
        }
        else {
            long[] velocity = GfxUtil.polarToFixed(launchAngle, this.speed);
            this.velXFixed = velocity[0];
            this.velYFixed = velocity[1];
            this.kind = 1;
        }
    }

    public final void paint(Graphics g) {
        // A straight shot is drawn as a line from its screen point to the point one velocity step
        // ahead.
        if (this.kind != 1) {
            if (this.kind == 2) {
                this.trail.drawOn(g);
            }
        }
        else {
            g.setColor(16776960);
            g.drawLine(FixedMath.toInt(FixedMath.fromInt(this.screenX) + this.velXFixed), FixedMath.toInt(FixedMath.fromInt(this.screenY) + this.velYFixed), this.screenX, this.screenY);
        }

    }

    public final void paintOverlay(Graphics g) {
        short[] boxes = this.getFrameBounds(-1);
        int i = 0;

        // The bound length minus 3 skips any trailing group of fewer than four values, and a null
        // array draws nothing; drawing happens only in debug mode.
        for(int h = (boxes == null ? 0 : boxes.length - 3); i < h; i += 4) {
            CheatMenu.drawDebugRect(g, boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
        }

    }

    public final short[] getFrameBounds(int frameIndex) {
        short[] bounds = null;
        // Only index -1 yields a box; every other index returns null.
        if (frameIndex == -1) {
            if (this.kind != 1) {
                if (this.kind != 2) {
                    return bounds;
                }

                short[] rectangles;
                // A homing shot uses the trail's rectangles when there are any, and otherwise
                // falls through to the same small box as a straight shot.
                if ((rectangles = this.trail.getCollisionRects()) != null) {
                    return rectangles;
                }
            }

            // A 5 by 5 box centred on the screen point; for screenX 100 it starts at x 98 and
            // covers 98 to 102.
            bounds = new short[]{(short) (this.screenX - 2), (short) (this.screenY - 2), 5, 5};
        }

        return bounds;
    }

    public final short[] getBounds() {
        return new short[]{-2, -5, 5, 5};
    }

    public final short[] getCurrentBox() {
        // For a homing shot this is null until checkHits has set lastBounds.
        return this.kind == 1 ? this.getFrameBounds(-1) : (this.kind == 2 ? this.lastBounds : null);
    }

    /**
     * Tests each four-value rectangle in turn, and stops at the first rectangle that causes a hit.
     * The stages run in order: actors first, then map pieces, then map layers, then range. A later
     * stage runs only when the earlier ones did not stop the shot.
     */
    private boolean checkHits(short[] frameRects) {
        boolean hit = false;

        for (byte i = 0; frameRects != null && i < frameRects.length - 3; i += 4) {
            // Setting lastBounds first ensures getCurrentBox is non-null for a homing shot in the
            // playAction call below.
            this.lastBounds = new short[]{frameRects[i], frameRects[i + 1], frameRects[i + 2], frameRects[i + 3]};
            short[] box = this.lastBounds;
            Projectile shot = this;
            boolean stopped = false;
            Actor2[] actors = CharacterManager.game.actors;
            if (actors != null) {
                for (int j = 0; j < actors.length; ++j) {
                    if (actors[j] != null) {
                        if (actors[j].visible) {
                            BattleActor actor;
                            // Type 1 marks battle actors, 5 mechanisms, and 12 battle units;
                            // actors with other values are ignored.
                            if (actors[j].actorType == 1) {
                                actor = (BattleActor) actors[j];
                                // a piercing shot remembers every actor it hit so each is struck only once
                                if ((!shot.pierce || !MathUtil.contains(shot.hitList, actor.actorId)) && actor.side != shot.teamId && GfxUtil.rectsOverlap(actor.getFrameBounds(2), box)) {
                                    byte direction = GfxUtil.directionFromAngle(shot.angle, false);
                                    // Knockback is its strength times velocity divided by the speed,
                                    // converted back from fixed point.
                                    actor.playAction(shot.damage, FixedMath.toInt(shot.knockback * shot.velXFixed / shot.speed), FixedMath.toInt(shot.knockback * shot.velYFixed / shot.speed), direction, shot.getCurrentBox()[0], shot.getCurrentBox()[1]);
                                    EffectPlayer.addEffect(shot, false);
                                    // A non-piercing shot leaves the actor loop at its first
                                    // victim. A piercing shot records the id and keeps going, so
                                    // only a mechanism, a unit, the map or the range can stop it.
                                    if (!shot.pierce) {
                                        stopped = true;
                                        break;
                                    }

                                    shot.hitList = MathUtil.append(shot.hitList, actor.actorId);
                                }
                            }
                            else if (actors[j].actorType != 12) {
                                if (actors[j].actorType == 5 && MechanismControl.hitsProjectile((MechanismControl) actors[j], shot, box)) {
                                    EffectPlayer.addEffect(shot, false);
                                    stopped = true;
                                    break;
                                }
                            }
                            else if (BattleUnit.collidesWith((BattleUnit) actors[j], box)) {
                                EffectPlayer.addEffect(shot, false);
                                stopped = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (stopped) {
                hit = true;
            }
            else {
                box = this.lastBounds;
                shot = this;
                stopped = false;
                // Each entry holds a sprite index and an x and y. Hit boxes of kind 6 go through
                // the one-way rule in intersects, while boxes of kind 7 block on any overlap.
                short[][] tiles = CharacterManager.game.shownPieces;
                if (tiles != null) {
                    // The loop does not break, so an effect is added for every piece box that
                    // matches.
                    for (int k = 0; k < tiles.length; ++k) {
                        Sprite sprite = CharacterManager.game.sprites[tiles[k][0]];
                        if (intersects(shot, box, sprite.getTransformedHitBoxes(tiles[k][1], tiles[k][2], 6))) {
                            EffectPlayer.addEffect(shot, false);
                            stopped = true;
                        }

                        if (overlaps(box, sprite.getTransformedHitBoxes(tiles[k][1], tiles[k][2], 7))) {
                            EffectPlayer.addEffect(shot, false);
                            stopped = true;
                        }
                    }
                }

                if (stopped) {
                    hit = true;
                }
                else {
                    box = this.lastBounds;
                    shot = this;
                    stopped = false;
                    if (GameCanvas.instance.gameScreen.world.map != null) {
                        if (intersects(shot, box, GameCanvas.instance.gameScreen.world.map.getLayerRects(6))) {
                            // The effect flag is true only for angles strictly between 180 and
                            // 360.
                            if (shot.angle > 180 && shot.angle < 360) {
                                EffectPlayer.addEffect(shot, true);
                            }
                            else {
                                EffectPlayer.addEffect(shot, false);
                            }

                            stopped = true;
                        }

                        if (overlaps(box, GameCanvas.instance.gameScreen.world.map.getLayerRects(7))) {
                            EffectPlayer.addEffect(shot, false);
                            stopped = true;
                        }
                    }

                    if (stopped) {
                        hit = true;
                    }
                    else if (MathUtil.distance(this.originX, this.originY, this.screenX, this.screenY) > this.range) {
                        // out of range
                        EffectPlayer.addEffect(this, true);
                        hit = true;
                    }
                }
            }

            if (hit) {
                break;
            }
        }

        return hit;
    }

    public final void hitTargetsInRange() {
        // A size of zero or less does nothing. Otherwise, with integer halving, a size of 9 gives
        // a square that starts 4 pixels left of and above the screen point.
        if (this.size > 0) {
            Actor2[] actors = CharacterManager.game.actors;
            short[] lastBounds = new short[]{(short) (this.screenX - this.size / 2), (short) (this.screenY - this.size / 2), this.size, this.size};
            int i = 0;
            BattleActor actor;
            byte direction;
            for (; actors != null && i < actors.length; ++i) {
                // Unlike checkHits, this strikes every overlapping battle actor of another side.
                // It ignores visibility and the hit list, and does not remove the shot.
                if (actors[i] != null && actors[i].actorType == 1) {
                    actor = (BattleActor) actors[i];
                    if (GfxUtil.rectsOverlap(actor.getFrameBounds(2), lastBounds) && actor.side != this.teamId) {
                        // The direction points from the shot to each actor, not along the shot's
                        // flight.
                        int angle = MathUtil.angleBetween(this.screenX, this.screenY, actor.posX, actor.posY);
                        direction = GfxUtil.directionFromAngle(angle, false);
                        actor.playAction(this.damage, FixedMath.toInt(this.knockback * this.velXFixed / this.speed), FixedMath.toInt(this.knockback * this.velYFixed / this.speed), direction, this.getCurrentBox()[0], this.getCurrentBox()[1]);
                    }
                }
            }
        }

    }

    public static void resetAll() {
        shots = new Vector();
    }

    /**
     * Checks whether any live shot belongs to the enemy side.
     */
    public static boolean anyEnemyShot() {
        boolean found = false;

        for (short i = 0; i < shots.size(); ++i) {
            if (((Projectile) shots.elementAt(i)).teamId == BattleActor.SIDE_ENEMY) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static void updateAll() {
        if (shots.size() > 0) {
            int i = 0;

            // The index advances only when a shot stays. Removal shifts later shots down, so the
            // same index is read again next.
            while (i < shots.size()) {
                Projectile projectile = (Projectile) shots.elementAt(i);
                projectile.posXFixed += projectile.velXFixed;
                projectile.posYFixed += projectile.velYFixed;
                if (projectile.kind == 1) {
                    // posX is rebuilt each step from its own truncated value. screenX comes from
                    // the untruncated accumulator, so the two can differ; hit tests use screenX.
                    projectile.posX = (short) FixedMath.toInt(FixedMath.fromInt(projectile.posX) + projectile.velXFixed);
                    projectile.posY = (short) FixedMath.toInt(FixedMath.fromInt(projectile.posY) + projectile.velYFixed);
                }
                else if (projectile.kind == 2) {
                    projectile.posX = projectile.trail.getSegments()[0];
                    projectile.posY = projectile.trail.getSegments()[1];
                    // The velocity is copied before trail.update, so the fixed position advances
                    // by the trail's velocity from the previous step.
                    projectile.velXFixed = projectile.trail.velX;
                    projectile.velYFixed = projectile.trail.velY;
                    projectile.angle = projectile.trail.angle;
                    projectile.trail.update();
                }

                projectile.screenX = (short) FixedMath.toInt(projectile.posXFixed);
                projectile.screenY = (short) FixedMath.toInt(projectile.posYFixed);
                if (projectile.checkHits(projectile.getFrameBounds(-1))) {
                    GameCanvas.playSoundPlayer(projectile.hitSound);
                    shots.removeElement(projectile);
                    CharacterManager.game.removeActor(projectile);
                }
                else {
                    i++;
                }
            }
        }
    }

    public static void spawn(BattleActor attacker, int bulletId, int bonusDamage, int knockback, int range, int startX, int startY, int launchAngle, Ammo ammo) {
        Projectile projectile;
        // The first test uses the attacker's frame box 3. A shot that hits there is never listed,
        // and this path plays no hit sound.
        if (!(projectile = new Projectile(attacker, (short) bulletId, (short) bonusDamage, (byte) knockback, (short) range, (short) startX, (short) startY, launchAngle, ammo)).checkHits(attacker.getFrameBounds(3))) {
            shots.addElement(projectile);
            CharacterManager.game.addActor(projectile);
        }

    }

    public static boolean intersects(Projectile projectile, short[] sourceBounds, short[] targetBounds) {
        boolean hit = false;
        int i = 0;
        if (targetBounds != null) {
            for (; i < targetBounds.length - 3; i += 4) {
                // A target rectangle is skipped when the shot's origin y lies strictly inside its
                // vertical span and the angle is within 0 to 180. For a box from y 50 to 70,
                // origin y 60 at angle 90 passes through, but origin y 40 counts.
                if ((projectile.originY <= targetBounds[1 + i] || projectile.originY >= targetBounds[1 + i] + targetBounds[3 + i] || projectile.angle > 180 || projectile.angle < 0) && GfxUtil.rectsOverlap(sourceBounds, new short[]{targetBounds[i], targetBounds[1 + i], targetBounds[2 + i], targetBounds[3 + i]})) {
                    hit = true;
                    break;
                }
            }
        }

        return hit;
    }

    public static boolean overlaps(short[] first, short[] second) {
        boolean hit = false;
        if (GfxUtil.rectsOverlap(first, second)) {
            hit = true;
        }

        return hit;
    }

    static {
        // Ensures the list exists before the first spawn or update, even if resetAll was never
        // called.
        shots = new Vector();
    }
}
