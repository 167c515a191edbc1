/*
 * A homing projectile drawn as a head animation followed by a trail of its earlier positions. The
 * constructor loads both animations, sizes segments to one head slot plus one slot per trail
 * frame, places every slot at the start point and computes the first velocity. Each update shifts
 * the trail back one slot, moves the head by the whole part of the velocity and, after a short
 * delay, turns the heading toward the target by a capped step. updateDirection refreshes the head
 * stage and the velocity only when angle has changed. drawOn paints the trail and then the head,
 * and getCollisionRects moves the head's frame bounds to the head position.
 */
import javax.microedition.lcdui.Graphics;

public final class HomingTrail {
   // Head position at [0], [1]; trail positions follow in pairs.
   private short[] segments;
   /**
    * Set to null when the target reaches the states checked in update; after that the projectile
    * keeps its heading.
    */
   private Actor2 target;
   /**
    * Fixed-point, and recomputed only inside updateDirection; writes to these fields or to angle
    * from outside take effect on the next update.
    */
   public long velX;
   public long velY;
   public short angle;
   /**
    * Starts at 361, which no heading equals, so the first updateDirection always sets the stage
    * and the velocity.
    */
   private short lastAngle;
   /**
    * Largest heading change in degrees per update.
    */
   private byte maxTurnStep;
   private Animation headAni;
   private Animation trailAni;
   private byte speed;
   private byte yOffset;
   /**
    * Number of updates with a target before steering starts; it is never reset, so afterwards
    * steering runs on every update.
    */
   private byte delay;

   public HomingTrail(int startAngle, int startX, int startY, byte speed, byte yOffset, String headFile, String trailFile, Actor2 target) {
      this.maxTurnStep = 30;
      // headAni is used without null checks in update, drawOn and getCollisionRects, so the head
      // file must load.
      this.headAni = GfxUtil.loadAnimation((Animation)null, new StringBuffer().append("/battle/").append(headFile).toString(), 1, false);
      // With no trail file a blank Animation is used so that segments still gets allocated; if a
      // named trail file fails to load, trailAni is null and segments is never allocated.
      if(trailFile != null) {
         this.trailAni = GfxUtil.loadAnimation((Animation)null, new StringBuffer().append("/battle/").append(trailFile).toString(), 1, false);
      } else {
         this.trailAni = new Animation();
      }

      // A negative startAngle stays negative here; update wraps angle only after a steering step.
      this.angle = (short)(startAngle % 360);
      this.lastAngle = 361;
      this.speed = speed;
      this.target = target;
      this.yOffset = yOffset;
      this.delay = 3;
      if(this.trailAni != null) {
         // + binds tighter than <<, so the size is (1 + frames) * 2: 5 trail frames give 12
         // shorts, the head plus 5 trail points.
         this.segments = new short[1 + this.trailAni.getFrameCount() << 1];

         // Every point starts at the start position, so the trail begins stacked under the head.
         for(int i = 0; i < this.segments.length - 1; i += 2) {
            this.segments[i] = (short)startX;
            this.segments[i + 1] = (short)startY;
         }
      }

      this.updateDirection();
   }

   public final void update() {
      // Copies from the tail toward the head so that each point is copied before it is
      // overwritten; the oldest position is dropped.
      for(int i = this.segments.length - 2; i >= 2; i -= 2) {
         this.segments[i] = this.segments[i - 2];
         this.segments[i + 1] = this.segments[i - 1];
      }

      // velX and velY are fixed-point velocities. Only their whole part moves the head each update.
      this.segments[0] = (short)(this.segments[0] + FixedMath.toInt(this.velX));
      this.segments[1] = (short)(this.segments[1] + FixedMath.toInt(this.velY));
      this.headAni.nextFrame(true);
      if(this.target != null) {
         // An actor of type 1 is read as a BattleActor and one of type 12 as a BattleUnit. When
         // the checked state is found, the target is dropped and the method returns before
         // steering.
         if(this.target.actorType == 1) {
            if(((BattleActor)this.target).animState == 10) {
               this.target = null;
               this.updateDirection();
               return;
            }
         } else if(this.target.actorType == 12 && !((BattleUnit)this.target).hasStatus((byte)0)) {
            this.target = null;
            this.updateDirection();
            return;
         }

         if(this.delay != 0) {
            --this.delay;
         } else {
            // Turn toward the target by at most maxTurnStep degrees.
            int targetAngle;
            // diff is targetAngle - angle. A diff in 0..180 or in -359..-180 turns by adding, and
            // one in 180..359 or -180..0 turns by subtracting, which is the shorter way round. A
            // gap smaller than maxTurnStep leaves angle unchanged. For example, angle 350 with
            // target 20 gives diff -330 and a gap of 30, so angle becomes 380, which is wrapped to
            // 20.
            if((targetAngle = MathUtil.angleBetween(this.segments[0], this.segments[1], this.target.posX, this.target.posY)) - this.angle > 0 && targetAngle - this.angle <= 180) {
               if(targetAngle - this.angle >= this.maxTurnStep) {
                  this.angle += this.maxTurnStep;
               }
            } else if(targetAngle - this.angle > 180 && targetAngle - this.angle <= 359) {
               if(360 - (targetAngle - this.angle) >= this.maxTurnStep) {
                  this.angle -= this.maxTurnStep;
               }
            } else if(targetAngle - this.angle < 0 && targetAngle - this.angle >= -180) {
               if(-(targetAngle - this.angle) >= this.maxTurnStep) {
                  this.angle -= this.maxTurnStep;
               }
            } else if(targetAngle - this.angle < -180 && targetAngle - this.angle >= -359 && 360 + (targetAngle - this.angle) >= this.maxTurnStep) {
               this.angle += this.maxTurnStep;
            }

            // One wrap is enough because a step moves a heading in 0..359 by at most maxTurnStep.
            if(this.angle < 0) {
               this.angle += 360;
            } else if(this.angle > 359) {
               this.angle -= 360;
            }
         }
      }

      // Also runs when there is no target, so changes to angle made from outside are applied here.
      this.updateDirection();
   }

   public final void drawOn(Graphics g) {
      // Walks from the oldest point to the head so the head is painted last, on top. The pair at
      // index i uses trail frame i / 2 - 1, so the point next to the head gets frame 0. Every
      // point is drawn yOffset pixels higher.
      for(int i = this.segments.length - 2; i >= 0; i -= 2) {
         if(i > 1) {
            if(this.trailAni != null) {
               this.trailAni.setFrame(i / 2 - 1);
               this.trailAni.drawAt(g, this.segments[i], this.segments[i + 1] - this.yOffset);
            }
         } else {
            this.headAni.drawAt(g, this.segments[i], this.segments[i + 1] - this.yOffset);
         }
      }

   }

   // Picks the head animation stage for the current angle and recomputes the velocity.
   private void updateDirection() {
      if(this.angle != this.lastAngle) {
         int shifted;
         // Each 15-degree band is one of 24 stages, and adding 8 centers the bands: angle 7 gives
         // 15 and stage 1. Angles 352..359 give 360..367, which no branch covers, so the previous
         // stage stays.
         if((shifted = this.angle + 8) < 15) {
            this.headAni.setStage(0);
         } else if(shifted >= 15 && shifted < 30) {
            this.headAni.setStage(1);
         } else if(shifted >= 30 && shifted < 45) {
            this.headAni.setStage(2);
         } else if(shifted >= 45 && shifted < 60) {
            this.headAni.setStage(3);
         } else if(shifted >= 60 && shifted < 75) {
            this.headAni.setStage(4);
         } else if(shifted >= 75 && shifted < 90) {
            this.headAni.setStage(5);
         } else if(shifted >= 90 && shifted < 105) {
            this.headAni.setStage(6);
         } else if(shifted >= 105 && shifted < 120) {
            this.headAni.setStage(7);
         } else if(shifted >= 120 && shifted < 135) {
            this.headAni.setStage(8);
         } else if(shifted >= 135 && shifted < 150) {
            this.headAni.setStage(9);
         } else if(shifted >= 150 && shifted < 165) {
            this.headAni.setStage(10);
         } else if(shifted >= 165 && shifted < 180) {
            this.headAni.setStage(11);
         } else if(shifted >= 180 && shifted < 195) {
            this.headAni.setStage(12);
         } else if(shifted >= 195 && shifted < 210) {
            this.headAni.setStage(13);
         } else if(shifted >= 210 && shifted < 225) {
            this.headAni.setStage(14);
         } else if(shifted >= 225 && shifted < 240) {
            this.headAni.setStage(15);
         } else if(shifted >= 240 && shifted < 255) {
            this.headAni.setStage(16);
         } else if(shifted >= 255 && shifted < 270) {
            this.headAni.setStage(17);
         } else if(shifted >= 270 && shifted < 285) {
            this.headAni.setStage(18);
         } else if(shifted >= 285 && shifted < 300) {
            this.headAni.setStage(19);
         } else if(shifted >= 300 && shifted < 315) {
            this.headAni.setStage(20);
         } else if(shifted >= 315 && shifted < 330) {
            this.headAni.setStage(21);
         } else if(shifted >= 330 && shifted < 345) {
            this.headAni.setStage(22);
         } else if(shifted >= 345 && shifted < 360) {
            this.headAni.setStage(23);
         }

         // speed is the magnitude of the velocity.
         long[] velocity = GfxUtil.polarToFixed(this.angle, this.speed);
         this.velX = velocity[0];
         this.velY = velocity[1];
         this.lastAngle = this.angle;
      }
   }

   public final short[] getCollisionRects() {
      // Only the x and y of each rectangle are moved, by the head position and by -yOffset; widths
      // and heights are kept, and a null array is returned as null.
      short[] rects = this.headAni.getFrameBounds(1);

      for(byte index = 0; rects != null && index < rects.length - 3; index += 4) {
         rects[index] = (short)(rects[index] + this.segments[0]);
         rects[index + 1] = (short)(rects[index + 1] + (this.segments[1] - this.yOffset));
      }

      return rects;
   }

   public final short[] getSegments() {
      // Returns the field itself, so writes by a caller change the trail.
      return this.segments;
   }
}
