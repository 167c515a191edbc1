/*
 * Controls the player's battle character. It builds the hero from the role and equipment sections
 * of a team script. It turns key input into walking, dashing, pushing, pulling and firing, and it
 * takes hits, healing and power use through a four-entry stats array. Each tick updates
 * projectiles and weapons, regains power, ends timed buffs and script battles, and picks a target.
 * paint then draws the sprite, the target marker and the reload marker. Weapons sit in three
 * slots, and equipWeapon is how one becomes curWeapon, which sets the aim and attack frames.
 * preload must run first, because it creates the player and the static animations.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player extends BattleActor {
   /**
    * Four entries. stats[0] caps stats[1], which heal raises and hits lower. stats[2] caps
    * stats[3], the power that dashes spend and that regenerates in tick.
    */
   public int[] stats;
   /**
    * Slots 0 and 1 hold weapons, and curWeaponPos picks one of them. Slot 2 holds a RangedItem
    * whose getDefense is used as the shield value against hits.
    */
   public Actor[] equipSlots;
   public Unit curWeapon;
   /**
    * The type-1 weapon found on the first fire press. handleInput swaps it in only while something
    * is close.
    */
   private Animator meleeWeapon;
   /**
    * The part names the sprite currently wears. refreshEquip compares against them so the sprite
    * map is rebuilt only when a name differs.
    */
   private String[] equipNames;
   private byte walkSpeed;
   private byte buffSeconds;
   /**
    * Set by startBuff. tick clears the buff once buffSeconds*1000 ms have passed.
    */
   private long buffStartTime;
   private boolean buffActive;
   private byte idleStep;
   private long idleTime;
   private boolean idleFlag;
   /**
    * Time of the last hit taken. tick ends invincibility 500 ms after it.
    */
   private long hitTime;
   private boolean invincible;
   /**
    * Zero means no regeneration step is pending. Otherwise it holds the time the pending step
    * started.
    */
   private long regenStartTime;
   public byte curWeaponPos;
   /**
    * The item number used by the shortcut. tick replaces it when it is unset or none is left in
    * the inventory.
    */
   private int shortcutItem;
   public boolean loadedFromSave;
   private static Animation indicatorAnim;
   private static Animation proButtonAnim;
   private static Animation loadBulletAnim;
   /**
    * Time and direction of the previous move call. A repeat of the same direction shortly after
    * turns into a dash.
    */
   private long lastMoveTime;
   private int lastMoveDir;
   private boolean dashProbing;
   /**
    * Aim act numbers, as given by aimActOf for weapon types 1 to 6. attackActs holds each of them
    * plus one.
    */
   private static final byte[] aimActs;
   private static final byte[] attackActs;

   public Player(int x, int y, int q) {
      // Reads the role block from the team script. Its numbered key is looked up in
      // GameScene.roleIds, and the resulting row also picks the animation file in roleAnimFiles.
      String script = MathUtil.readText("/data/team.txt", true);
      String block = MathUtil.getSection(script, "role:", "roleEnd");
      short id = ItemData.indexOfShort(GameScene.roleIds, MathUtil.getShort(block, "\u7f16\u53f7"));
      this.actorId = GameScene.roleIds[id];
      this.walkSpeed = MathUtil.getByte(block, "\u901f\u5ea6");
      // Stat slots 2 and 3 both start at 100, and current health starts equal to the maximum read
      // from the block.
      this.stepSize = this.walkSpeed;
      this.stats = new int[4];
      this.stats[0] = MathUtil.getInt(block, "\u8840\u91cf");
      this.stats[1] = this.stats[0];
      this.stats[2] = 100;
      this.stats[3] = this.stats[2];
      SaveManager.teamMoney = MathUtil.getInt(block, "Uang");
      Animation anim = GfxUtil.loadAnimation((Animation)null, "/role/" + GameScene.roleAnimFiles[id], 1, true);
      this.initialize(BattleActor.SIDE_PLAYER, anim, this.walkSpeed, 0, 0, 0, 0);
      // equipNames must be taken from the sprite after initialize, because the sprite map only
      // exists from then on.
      this.equipNames = this.sprite.map.getEquipNames();
      this.loadEquipment(script);
   }

   private void loadEquipment(String script) {
      // Slot rows come from the curEquip section. Rows 0 and 1 become weapons, row 2 becomes a
      // RangedItem, and any later row is ignored.
      this.curWeaponPos = 0;
      this.equipSlots = new Actor[3];
      short[][] pairs = MathUtil.readShortRows(script, "curEquip:", "end", "=");

      for(byte slot = 0; slot < pairs.length; ++slot) {
         if (pairs[slot] != null) {
            short item = pairs[slot][0];
            if (slot != 0 && slot != 1) {
               if (slot == 2) {
                  this.setEquip(slot, new RangedItem(item));
               }
            } else {
               // weaponTypes decides the class. Type 1 gets an Animator and every other type gets
               // a Weapon, the same rule the bag loop below follows.
               short row = ItemData.indexOfShort(ItemData.weaponIds, item);
               if (ItemData.weaponTypes[row] == 1) {
                  this.setEquip(slot, new Animator(item));
               } else {
                  this.setEquip(slot, new Weapon(item));
               }
            }
         }
      }

      short[][] bagPairs = MathUtil.readShortRows(script, "bagEquip:", "end", "=");

      for(int i = 0; i < bagPairs.length; ++i) {
         for(int j = 0; bagPairs[i] != null && j < bagPairs[i].length; ++j) {
            // codes up to 100 are weapons, higher codes are ranged items
            if (bagPairs[i][j] <= 100) {
               short row = ItemData.indexOfShort(ItemData.weaponIds, bagPairs[i][j]);
               if (ItemData.weaponTypes[row] == 1) {
                  Actor.register(new Animator(bagPairs[i][j]));
               } else {
                  Actor.register(new Weapon(bagPairs[i][j]));
               }
            } else {
               Actor.register(new RangedItem(bagPairs[i][j]));
            }
         }
      }

      // Each row of teamItems holds an item number in column 0, which tick reads when choosing a
      // shortcut.
      SaveManager.teamItems = MathUtil.readIntRows(script, "bagItem:", "end", "=");
      // Starts in the idle state, action 0.
      this.setAnim((byte)0);
   }

   public final void paint(Graphics g) {
      this.drawSprite(g);
      if (this.target != null) {
         short targetY = 0;
         // The marker stage follows the enemy's health in thirds. With maxHp 90 and hp 50, 50 is
         // not below 30 but is below 60, so stage 1 is shown.
         if (this.target.actorType == 1) {
            Enemy enemy = (Enemy)this.target;
            if (enemy.hp < enemy.maxHp / 3) {
               indicatorAnim.setStage(2);
            } else if (enemy.hp < (enemy.maxHp << 1) / 3) {
               indicatorAnim.setStage(1);
            } else {
               indicatorAnim.setStage(0);
            }

            targetY = enemy.getTopY();
         } else if (this.target.actorType == 12) {
            // Type-12 units give their own marker height through getMarkerY.
            targetY = ((BattleUnit)this.target).getMarkerY();
         }

         indicatorAnim.setPosition(this.target.posX, targetY);
         indicatorAnim.paint(g);
         // The marker animation advances on every second frame only, which halves its speed.
         if (GameCanvas.instance.frameCounter % 2 == 0) {
            indicatorAnim.nextFrame(true);
         }
      }

      // The reload marker is shown only for weapons other than type 1, which are cast to Weapon to
      // ask whether they are reloading.
      if (this.curWeapon != null && this.curWeapon.weaponType != 1 && ((Weapon)this.curWeapon).isReloading()) {
         loadBulletAnim.setPosition(this.posX, this.getTopY());
         loadBulletAnim.paint(g);
         if (GameCanvas.instance.frameCounter % 2 == 0) {
            loadBulletAnim.nextFrame(true);
         }
      }

      if (GameConfig.debug) {
         g.setColor(16777215);
         g.drawString("\u8840\u91cf\uff1a" + this.stats[1], this.posX, this.getTopY(), Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   public final void tick() {
      // Projectiles move on each player tick, before any weapon update.
      Projectile.updateAll();
      if (this.curWeapon != null) {
         this.curWeapon.update();
         // When a type-1 weapon has been swapped in, the slotted weapon is a different object. It
         // is still updated here so its own timers keep running.
         if (this.equipSlots[this.curWeaponPos] != null && this.curWeapon.serialNo != this.equipSlots[this.curWeaponPos].serialNo) {
            ((Unit)this.equipSlots[this.curWeaponPos]).update();
         }
      }

      this.update();
      // Invincibility set by playAction lasts 500 ms.
      if (this.invincible && System.currentTimeMillis() - this.hitTime >= 500L) {
         this.invincible = false;
      }

      this.updateTarget();
      // Regeneration needs two ticks per point. The first tick records a start time, and a later
      // tick at least 100 ms on adds one point and clears the time. The rate is therefore at most
      // one point per 100 ms, and it stops at stats[2].
      if (this.stats[3] < this.stats[2]) {
         if (this.regenStartTime == 0L) {
            this.regenStartTime = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - this.regenStartTime >= 100L) {
            ++this.stats[3];
            this.regenStartTime = 0L;
         }
      }

      // A script battle ends only when attack mode is off, no enemy is alive, no enemy shot is in
      // flight and the player is not in state 10. The script menu then moves to its next step.
      if (CharacterManager.scriptBattle && !AttackMode.isActive() && !Enemy.anyAlive() && this.animState != 10 && !Projectile.anyEnemyShot()) {
         CharacterManager.scriptBattle = false;
         this.setAnim((byte)0);
         GameCanvas.instance.gameScreen.menu.advanceStep(0);
         System.out.println("\u811a\u672c\u6218\u6597\u7ed3\u675f\uff01");
      }

      // buffSeconds 5 gives 5000 ms. buffSeconds 0 would expire on the next tick.
      if (this.buffActive && System.currentTimeMillis() - this.buffStartTime >= (long)(this.buffSeconds * 1000)) {
         this.buffActive = false;
         this.buffStartTime = 0L;
         this.buffSeconds = 0;
      }

      // Picks the first team item whose kind is 1 and whose first effect value is 1 or 2. If none
      // matches, the shortcut stays as it was.
      if (SaveManager.openShortCutUI && (this.shortcutItem <= 0 || ItemInventory.countItem(this.shortcutItem) == 0)) {
         for(byte i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; ++i) {
            short row = ItemData.indexOfShort(ItemData.itemIds, (short)SaveManager.teamItems[i][0]);
            if (ItemData.itemKinds[row] == 1 && (ItemData.itemEffects[row][0] == 1 || ItemData.itemEffects[row][0] == 2)) {
               this.shortcutItem = SaveManager.teamItems[i][0];
               return;
            }
         }
      }

   }

   public final void move(int dir) {
      if (this.canAct()) {
         long currentTime = System.currentTimeMillis();
         // a second press in the same direction within the window starts a dash
         if (this.lastMoveTime > 0L && currentTime - this.lastMoveTime < 399L && dir == this.lastMoveDir) {
            // Only direction codes 2, 5, 1 and 6 give an offset. Any other code probes the dash
            // with no offset.
            int deltaX = 0;
            int deltaY = 0;
            if (this.lastMoveDir == 2) {
               deltaX = -this.stepSize;
            } else if (this.lastMoveDir == 5) {
               deltaX = this.stepSize;
            } else if (this.lastMoveDir == 1) {
               deltaY = -this.stepSize;
            } else if (this.lastMoveDir == 6) {
               deltaY = this.stepSize;
            }

            // dashProbing is raised only while the collision test runs, so canHitTarget treats the
            // dash probe like a running player.
            this.dashProbing = true;
            // A dash needs at least 30 power and free space one stepSize ahead in the collision
            // frame. If either check fails, the player keeps its state and no power is spent.
            if (this.stats[3] >= 30 && !checkCollision(this, this.getFrameBounds(1), deltaX, deltaY)) {
               this.setAnim((byte)2);
               if (this.buffActive) {
                  System.out.println("\u65e0\u9650\u4f53\u529b\u4e2d\u3002\u3002\u3002");
               } else {
                  // While a buff is active the dash costs nothing.
                  this.stats[3] -= 30;
               }
            }

            this.dashProbing = false;
         } else {
            // A single press, or a repeat that came too late, only walks.
            this.setAnim((byte)1);
         }

         // The time is recorded on every call, so three quick presses test a dash on both the
         // second and the third.
         this.lastMoveTime = currentTime;
         this.lastMoveDir = dir;
      }

   }

   public final void handleInput() {
      if (this.canAct()) {
         int dir = -1;
         // Key codes map to direction codes. Key 2 gives 2, key 5 gives 3, key 1 gives 1 and key 6
         // gives 0. Key 8 fires instead of moving.
         if (GameCanvas.isKeyDown(2)) {
            dir = 2;
         } else if (GameCanvas.isKeyDown(5)) {
            dir = 3;
         } else if (GameCanvas.isKeyDown(1)) {
            dir = 1;
         } else if (GameCanvas.isKeyDown(6)) {
            dir = 0;
         } else if (GameCanvas.isKeyDown(8)) {
            // Picks a type-1 weapon once, first from the team equipment and then from slot 0 or
            // 1. It is then kept for later presses.
            if (this.meleeWeapon == null) {
               for(byte i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i) {
                  if (SaveManager.teamEquips[i].category == 0 && ((Unit)SaveManager.teamEquips[i]).weaponType == 1) {
                     this.meleeWeapon = (Animator)SaveManager.teamEquips[i];
                     break;
                  }
               }

               if (this.meleeWeapon == null) {
                  if (this.equipSlots[0] != null && ((Unit)this.equipSlots[0]).weaponType == 1) {
                     this.meleeWeapon = (Animator)this.equipSlots[0];
                  } else if (this.equipSlots[1] != null && ((Unit)this.equipSlots[1]).weaponType == 1) {
                     this.meleeWeapon = (Animator)this.equipSlots[1];
                  }
               }
            }

            // The type-1 weapon is swapped in only while an enemy or a suitable unit is within
            // 35. Otherwise the slotted weapon returns.
            if (this.meleeWeapon != null) {
               boolean inRange = false;

               for(short i = 0; i < Enemy.enemies.size(); ++i) {
                  Enemy enemy = (Enemy)Enemy.enemies.elementAt(i);
                  if (enemy.isMoveable() && enemy.animState != 10 && enemy.visible && MathUtil.distance(enemy.posX, enemy.posY, this.posX, this.posY) < 35) {
                     inRange = true;
                     break;
                  }
               }

               if (!inRange) {
                  for(short i = 0; CharacterManager.sceneUnits != null && i < CharacterManager.sceneUnits.length; ++i) {
                     if (MathUtil.contains(CharacterManager.sceneUnits[i].actionKeys, 3) && ((BattleUnit)CharacterManager.sceneUnits[i]).sprite.getStage() == 0 && MathUtil.distance(CharacterManager.sceneUnits[i].posX, CharacterManager.sceneUnits[i].posY, this.posX, this.posY) < 35) {
                        inRange = true;
                        break;
                     }
                  }
               }

               if (inRange) {
                  this.equipWeapon(this.meleeWeapon);
               } else {
                  this.equipWeapon(this.equipSlots[this.curWeaponPos]);
               }
            }

            if (this.curWeapon != null) {
               this.updateTarget();
               boolean keepFacing = false;
               // A type-5 weapon whose shop byte is 3 keeps its facing instead of turning
               // toward the target.
               if (this.curWeapon.weaponType == 5) {
                  // A type-5 weapon's row in the bullet table is found by its weapon id.
                  short row = ItemData.indexOfShort(ItemData.bulletIds, ((Weapon)this.curWeapon).getWeaponId());
                  if (ItemData.bulletHomingModes[row] == 3) {
                     keepFacing = true;
                  }
               }

               if (!keepFacing) {
                  byte facing;
                  if (this.target != null) {
                     // map the angle towards the target onto one of eight facings
                     int angle;
                     // Each facing covers a 45-degree band. For example, an angle of 100 lies in
                     // 70 to 114 and gives facing 0, and an angle of 350 wraps into the band
                     // around 0 and gives facing 3.
                     if ((angle = this.getAngleToTarget()) >= 0 && angle < 25 || angle >= 340 && angle <= 359) {
                        facing = 3;
                     } else if (angle >= 25 && angle < 70) {
                        facing = 7;
                     } else if (angle >= 70 && angle < 115) {
                        facing = 0;
                     } else if (angle >= 115 && angle < 160) {
                        facing = 4;
                     } else if (angle >= 160 && angle < 205) {
                        facing = 2;
                     } else if (angle >= 205 && angle < 250) {
                        facing = 6;
                     } else if (angle >= 250 && angle < 295) {
                        facing = 1;
                     } else if (angle >= 295 && angle < 340) {
                        facing = 5;
                     } else {
                        facing = this.facing;
                     }
                  } else {
                     facing = this.facing;
                  }

                  this.setDirection(facing);
               }

               // Firing stays on while the key is held. It is turned off at the end of this method
               // once the key is released.
               this.curWeapon.setFiring(true);
               this.curWeapon.trigger();
            }
         } else if (this.animState == 1) {
            this.setAnim((byte)0);
         }

         if (BattleUnit.isHolding()) {
            // While a unit is held, only directions in BattleUnit.moveDirs move it. Moving along
            // pullDir pulls, using pending action 9, and any other listed direction pushes, using
            // pending action 7. The held unit is moved through moveHeld in both cases.
            if (dir >= 0 && MathUtil.contains(BattleUnit.moveDirs, dir)) {
               if (dir == BattleUnit.pullDir) {
                  if (!BattleUnit.canPull((byte)dir, CharacterManager.sceneUnits[BattleUnit.activeIndex], this)) {
                     this.setPendingAction((byte)9);
                     this.startAction((byte)dir);
                     BattleUnit.moveHeld((byte)dir);
                  } else {
                     System.out.println("\u4e0d\u6ee1\u8db3\u62c9\u52a8\u6761\u4ef6\uff0c\u65b9\u5411 \uff1a " + dir);
                  }
               } else if (!BattleUnit.canPush((byte)dir, this, CharacterManager.sceneUnits[BattleUnit.activeIndex])) {
                  BattleUnit.moveHeld((byte)dir);
                  this.setPendingAction((byte)7);
                  this.startAction((byte)dir);
               } else {
                  System.out.println("\u4e0d\u6ee1\u8db3\u63a8\u52a8\u6761\u4ef6\uff0c\u65b9\u5411 \uff1a " + dir);
               }
            } else if (this.animState == 9) {
               this.setAnim((byte)8);
            } else if (this.animState == 7) {
               this.setAnim((byte)6);
            }
         } else if (dir >= 0) {
            this.startAction((byte)dir);
         }
      } else if (this.animState == 2) {
         this.setPendingAction((byte)2);
         this.startAction(this.facing);
      }

      if (!GameCanvas.isKeyDown(8) && this.curWeapon != null) {
         this.curWeapon.setFiring(false);
      }

   }

   /**
    * Each name in names is compared by index against equipNames, so equipNames must be at least as
    * long. A matching list does nothing.
    */
   private void refreshEquip(String[] actions, String[] names) {
      if (names != null) {
         boolean changed = false;

         for(int i = 0; i < names.length; ++i) {
            if (!names[i].equals(this.equipNames[i])) {
               changed = true;
               break;
            }
         }

         if (changed) {
            this.sprite.map.refreshEquip(actions, names);
            this.equipNames = names;
            System.out.println("\u6267\u884c\u4eba\u7269\u6362\u88c5");
         }
      } else {
         System.out.println("\u68c0\u6d4b\u4eba\u7269\u6362\u88c5\u5931\u8d25\uff0c\u6362\u88c5\u4fe1\u606f\u4e3a\u7a7a\uff01");
      }

   }

   public final void startBuff(int v) {
      this.buffActive = true;
      // The cast keeps only the low byte, so v must lie between 0 and 127 for the duration to come
      // out as given.
      this.buffSeconds = (byte)v;
      this.buffStartTime = System.currentTimeMillis();
   }

   public final boolean hasWeapons() {
      // Switching needs both weapon slots filled. switchWeapon then toggles between slot 0 and
      // slot 1.
      return this.equipSlots[0] != null && this.equipSlots[1] != null;
   }

   public final void switchWeapon() {
      if (this.hasWeapons()) {
         this.selectWeapon(this.otherSlot());
      }

   }

   public final void stopAttack() {
      // Type-1 weapons have no reload, so only other types are cast to Weapon and reloaded.
      if (this.curWeapon != null && this.curWeapon.weaponType != 1) {
         ((Weapon)this.curWeapon).reload();
      }

   }

   public final void setEquip(byte pos, Actor item) {
      // The item leaving the slot, which may be null, is passed to Actor.register before the slot
      // is overwritten.
      Actor.register(this.equipSlots[pos]);
      this.equipSlots[pos] = item;
      if (item != null) {
         if (SaveManager.teamEquips == null) {
            return;
         }

         int index = -1;

         // Removes the new item from teamEquips by serial number. Entries after it shift down one
         // place and the array is rebuilt one shorter. If the list is null or has no match, it
         // stays unchanged.
         for(int i = 0; i < SaveManager.teamEquips.length; ++i) {
            if (item.serialNo == SaveManager.teamEquips[i].serialNo) {
               index = i;
               break;
            }
         }

         if (index < 0) {
            return;
         }

         for(int i = index; i < SaveManager.teamEquips.length - 1; ++i) {
            SaveManager.teamEquips[i] = SaveManager.teamEquips[i + 1];
         }

         Actor[] shrunk = new Actor[SaveManager.teamEquips.length - 1];
         System.arraycopy(SaveManager.teamEquips, 0, shrunk, 0, SaveManager.teamEquips.length - 1);
         SaveManager.teamEquips = shrunk;
      } else {
         System.out.println("\u79fb\u9664\u7684\u88c5\u5907\u4e3a\u7a7a");
      }

   }

   /**
    * Clears slot pos. If that was the held slot, the other weapon slot is taken up when filled,
    * otherwise the player goes idle with no weapon.
    */
   public final void onActionEnd(byte pos) {
      if (this.equipSlots[pos] != null) {
         Actor.register(this.equipSlots[pos]);
         this.equipSlots[pos] = null;
         if (pos == this.curWeaponPos) {
            this.curWeapon = null;
            if (this.equipSlots[this.otherSlot()] != null) {
               this.selectWeapon(this.otherSlot());
            } else {
               this.setAnim((byte)0);
            }
         }
      }

   }

   /**
    * Called after setEquip changed a slot. A weapon put into the active slot, or into slot 0 or 1
    * while no weapon is held, is taken up; the armour slot (2) never is.
    */
   public final void refresh(byte slot) {
      if (slot == this.curWeaponPos || this.curWeapon == null && slot != 2) {
         this.selectWeapon(slot);
      }

   }

   private byte otherSlot() {
      // Toggles 0 and 1. If slot 2 were ever active it would also give 0.
      return (byte)(this.curWeaponPos == 0 ? 1 : 0);
   }

   public final void selectWeapon(byte pos) {
      // Only items of category 0 can be selected, so an empty or non-weapon slot leaves the
      // current choice as it is.
      if (this.equipSlots[pos] != null && this.equipSlots[pos].category == 0) {
         this.curWeaponPos = pos;
         this.equipWeapon(this.equipSlots[pos]);
      }

   }

   private void equipWeapon(Actor item) {
      // The serial check makes re-equipping the held weapon a no-op, which keeps the target and
      // the current animation.
      if (item != null && item.category == 0 && (this.curWeapon == null || item.serialNo != this.curWeapon.serialNo)) {
         this.target = null;
         if (this.curWeapon != null) {
            this.curWeapon.owner = null;
         }

         // curWeapon must be set before setAnim(3), because state 3 reads curWeapon.aimAct to
         // choose the frame.
         this.curWeapon = (Unit)item;
         this.setAnim((byte)3);
         this.curWeapon.owner = this;
         byte tier = this.curWeapon.tier;
         // A positive tier swaps the body to its part swap gear. Tier 0 restores the sprite type's own
         // gear.
         if (tier > 0) {
            // The tier is looked up in partSwapIds. A tier with no row changes nothing.
            short row = ItemData.indexOfByte(ItemData.partSwapIds, tier);
            if (row >= 0) {
               this.refreshEquip(ItemData.partSwapFrom[row], ItemData.partSwapTo[row]);
            }
         } else {
            // Passing the sprite's own names as both lists restores them, and refreshEquip skips
            // the work if they are already worn.
            this.refreshEquip(this.sprite.map.getEquipNames(), this.sprite.map.getEquipNames());
         }
      }

   }

   /**
    * Maps an action number and the current facing to a sprite frame. Actions 0 to 6 have four
    * facings each, so the frame is act*4+facing. For example, action 2 with facing 1 gives frame
    * 9. Actions 7 and up have eight facings and start at frame 28, so action 9 with facing 5 gives
    * 28+16+5 = 49.
    */
   private void applyAction(int act) {
      if (this.sprite != null) {
         int stage;
         if (act <= 6) {
            // Four-facing actions fold the eight facings onto four, and the fold is stored in
            // facing. For example, facing 6 becomes 2.
            if (this.facing > 3) {
               this.facing -= 4;
            }

            stage = (act << 2) + this.facing;
         } else {
            stage = 28 + ((act - 7 << 3) + this.facing);
         }

         // The frame restarts at 0 only when the stage actually changes, so repeated calls with
         // the same action do not restart the loop.
         if (this.sprite.getStage() != stage) {
            this.sprite.setStage(stage);
            this.sprite.setFrame(0);
         }
      }

   }

   public final void setAnim(byte st) {
      // Once stats[1] is zero or less, only state 10 is accepted, and playAction enters it at that
      // point.
      if (this.stats[1] > 0 || st == 10) {
         this.animState = st;
         if (this.animState == 0) {
            this.stepSize = this.walkSpeed;
            this.applyAction(0);
         } else if (this.animState == 1) {
            this.stepSize = this.walkSpeed;
            this.applyAction(1);
         } else if (this.animState == 2) {
            // Running moves at one and a half times walking speed with integer division. For
            // example, walkSpeed 4 gives 6 and walkSpeed 3 gives 4.
            this.stepSize = (byte)(this.walkSpeed * 3 / 2);
            this.applyAction(2);
         } else if (this.animState == 3) {
            this.applyAction(this.curWeapon.aimAct);
         } else if (this.animState == 4) {
            // State 4 plays the weapon's sound and shows its attack act, which is the aim act plus
            // one.
            GameCanvas.playSoundByName(this.curWeapon.soundName);
            this.applyAction(this.curWeapon.aimAct + 1);
         } else if (this.animState == 5) {
            this.applyAction(3);
         } else if (this.animState != 7 && this.animState != 6) {
            if (this.animState != 9 && this.animState != 8) {
               if (this.animState == 10) {
                  this.applyAction(6);
               } else if (this.animState == 12) {
                  this.sprite.setStage(this.rawStage);
                  this.sprite.setFrame(0);
               }
            } else {
               // Pull states 8 and 9 use action 5, and push states 6 and 7 use action 4. All four
               // move at BattleUnit.pushStep.
               this.stepSize = BattleUnit.pushStep;
               this.applyAction(5);
            }
         } else {
            this.stepSize = BattleUnit.pushStep;
            this.applyAction(4);
         }

         // Runs for every accepted state, including states that set no frame.
         this.setActionSpeed(this.animState);
      }
   }

   /**
    * This is the inverse of applyAction. Frames 0 to 31 map to actions 0 to 7 in steps of four,
    * and later frames map in steps of eight from 28. For example, frame 49 gives (49-28)/8+7 =
    * action 9, which is an aim act.
    */
   public final byte getFrameState(int frame) {
      byte act;
      if (frame / 4 <= 7) {
         act = (byte)(frame / 4);
      } else {
         act = (byte)((frame - 28) / 8 + 7);
      }

      byte state;
      if (act == 1) {
         state = 1;
      } else if (act == 2) {
         state = 2;
      } else if (act == 0) {
         state = 0;
      } else if (act == 3) {
         state = 5;
      } else if (act == 4) {
         state = 7;
      } else if (act == 5) {
         state = 9;
      } else if (act == 6) {
         state = 10;
      } else if (MathUtil.contains(aimActs, act)) {
         this.equipWeapon(this.findWeaponByAct(act));
         state = 3;
      } else if (MathUtil.contains(attackActs, act)) {
         this.equipWeapon(this.findWeaponByAct(act));
         state = 4;
      } else {
         // Any unknown act is kept as a raw frame in rawStage. setAnim(12) replays it.
         this.rawStage = (short)frame;
         state = 12;
      }

      return state;
   }

   /**
    * Frames up to 23 take frame%4 as the facing and later frames take (frame-20)%8. For example,
    * frame 49 gives 29%8 = 5. getFrameState runs first and may equip a weapon or set rawStage. For
    * its state 12 the current facing is kept.
    */
   public final byte getFrameDirection(int frame) {
      int dir = this.facing;
      if (this.getFrameState(frame) != 12) {
         if (frame / 4 <= 5) {
            dir = frame % 4;
         } else {
            dir = (frame - 20) % 8;
         }
      }

      return (byte)dir;
   }

   private Unit findWeaponByAct(byte act) {
      // Equipped slots are searched before the team equipment, so a weapon the player holds wins
      // over a bag copy with the same act.
      for(byte i = 0; this.equipSlots != null && i < this.equipSlots.length; ++i) {
         if (this.equipSlots[i] != null && this.equipSlots[i].category == 0) {
            Unit unit = (Unit)this.equipSlots[i];
            if (unit.aimAct == act || unit.aimAct + 1 == act) {
               return unit;
            }
         }
      }

      for(byte i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i) {
         if (SaveManager.teamEquips[i].category == 0) {
            Unit unit = (Unit)SaveManager.teamEquips[i];
            if (unit.aimAct == act || unit.aimAct + 1 == act) {
               return unit;
            }
         }
      }

      System.out.println("getWeaponByAct \u80cc\u5305\u4e2d\u672a\u627e\u5230\u9700\u8981\u7684\u6b66\u5668");
      return null;
   }

   /**
    * Only weapons other than type 1 track targets, and only while aiming (state 3). A kept
    * target is dropped when it becomes invalid or out of maxReach. Otherwise the nearest valid
    * unit within reach is taken. A minDist of 0 means none has been found yet.
    */
   private void updateTarget() {
      if (this.curWeapon != null && this.curWeapon.weaponType != 1) {
         if (CharacterManager.game != null) {
            // Outside aiming and attacking, any target is dropped. While attacking in state 4 the
            // target is left untouched, so it cannot change mid-attack.
            if (this.animState != 3 && this.animState != 4) {
               if (this.target != null) {
                  this.target = null;
               }
            } else if (this.animState == 3) {
               if (this.target != null) {
                  int dist = MathUtil.distance(this.posX, this.posY, this.target.posX, this.target.posY);
                  if (isValidTarget(this.target) && dist < ((Weapon)this.curWeapon).maxReach) {
                     return;
                  }

                  this.target = null;
               }

               if (this.target == null) {
                  int minDist = 0;
                  int targetIndex = -1;
                  Actor2[] units = CharacterManager.game.actors;

                  for(int i = 0; units != null && i < units.length; ++i) {
                     int dist;
                     // Keeps the closest valid unit that is nearer than maxReach. Ties keep the
                     // earlier index because the comparison is strict.
                     if (isValidTarget(units[i]) && (dist = MathUtil.distance(this.posX, this.posY, units[i].posX, units[i].posY)) < ((Weapon)this.curWeapon).maxReach && (minDist == 0 || dist < minDist)) {
                        targetIndex = i;
                        minDist = dist;
                     }
                  }

                  if (targetIndex >= 0) {
                     this.target = units[targetIndex];
                  }
               }
            }
         }
      }
   }

   private static boolean isValidTarget(Actor2 a) {
      boolean ready = false;
      if (a != null) {
         // Type-1 actors count only when visible, on the enemy side, moveable, not in state 10 and
         // holding a hit box (frame bounds 2). Type-12 units need action key 2 and status 0. Any
         // other type never counts.
         if (a.actorType == 1) {
            if (a.visible && ((BattleActor)a).side == BattleActor.SIDE_ENEMY) {
               Enemy enemy = (Enemy)a;
               if (enemy.isMoveable() && enemy.animState != 10 && enemy.getFrameBounds(2) != null) {
                  ready = true;
               }
            }
         } else if (a.actorType == 12) {
            BattleUnit unit = (BattleUnit)a;
            if (MathUtil.contains(unit.actionKeys, 2) && unit.hasStatus((byte)0)) {
               ready = true;
            }
         }
      }

      return ready;
   }

   public final boolean hasMeleeWeapon() {
      boolean ranged = false;
      if (this.curWeapon != null) {
         // The result is true exactly when the held weapon is of type 1.
         ranged = this.curWeapon.weaponType == 1;
      }

      return ranged;
   }

   public final short[] getTargetCenter() {
      short[] box = null;
      if (this.target != null) {
         short[] bounds;
         // Bounds are read as x, y, width and height, and the centre is x+w/2 and y+h/2. For
         // example, {10,20,30,40} gives {25,40}. Null comes back when there is no target or no hit
         // box.
         if ((bounds = this.target.getFrameBounds(2)) == null) {
            this.target.getFrameBounds(1);
            System.out.println("\u76ee\u6807\u65e0\u88ab\u51fb\u78b0\u649e\u6846!!");
         } else {
            box = new short[2];
            box[0] = (short)(bounds[0] + bounds[2] / 2);
            box[1] = (short)(bounds[1] + bounds[3] / 2);
         }
      }

      return box;
   }

   private short getShieldValue() {
      short value = 0;
      if (this.equipSlots[2] != null) {
         value = ((RangedItem)this.equipSlots[2]).getDefense();
      }

      return value;
   }

   public final void playAction(int base, int knockX, int knockY, byte dir, int effectX, int effectY) {
      // Hits are ignored while already in the hit state 5, during the 500 ms invincibility, and
      // for a base of 0 or less.
      if (this.animState != 5 && !this.invincible && base > 0) {
         int dmg = base - this.getShieldValue();
         // Damage is the base minus the shield, at least 1 and at most the remaining health. Base
         // 20 with shield 25 gives 1, and base 20 with shield 5 at 10 health gives 10.
         if (dmg <= 0) {
            dmg = 1;
         } else if (dmg > this.stats[1]) {
            dmg = this.stats[1];
         }

         if (CheatMenu.killEnabled) {
            dmg = 0;
         }

         this.stats[1] -= dmg;
         if (CheatMenu.godEnabled && this.stats[1] <= 0) {
            this.stats[1] = this.stats[0];
         }

         this.playBloodEffect(GfxUtil.directionFromAngle(GfxUtil.angleOfDirection(dir), true), effectX, effectY);
         // Reaching zero health clears the target, enters state 10 and opens the battle menu. The
         // return skips knockback and invincibility.
         if (this.stats[1] <= 0 && this.animState != 10) {
            this.target = null;
            this.setAnim((byte)10);
            GameScene.openBattleMenu();
            return;
         }

         this.setAnim((byte)5);
         // Knockback is scaled by the share of damage the shield let through. For example, knock 8
         // with base 20 and shield 5 moves 8*15/20 = 6; a shield of base or more stops it.
         BattleActor.tryMove(this, knockX * Math.max(base - this.getShieldValue(), 0) / base, knockY * Math.max(base - this.getShieldValue(), 0) / base);
         // Starts the invincibility window that tick ends after 500 ms.
         this.hitTime = System.currentTimeMillis();
         this.invincible = true;
         GameScene.spawnBloodEffects();
      }

   }

   public final void reset() {
      this.resetStats();
      this.animState = 0;
      // Sets the frame directly rather than through setAnim, so it also works when health was zero
      // before resetStats.
      this.applyAction(0);
   }

   public final void resetStats() {
      this.stats[1] = this.stats[0];
      this.stats[3] = this.stats[2];
   }

   public final boolean canHitTarget(Actor2 a) {
      boolean result = true;
      // Enemy-side type-1 actors give false while running in state 2 or during move's dash probe.
      // Everything else gives true.
      if (a.actorType == 1 && ((BattleActor)a).side == BattleActor.SIDE_ENEMY && (this.animState == 2 || this.dashProbing)) {
         result = false;
      }

      return result;
   }

   public final void heal(int v) {
      this.stats[1] += v;
      if (this.stats[1] > this.stats[0]) {
         this.stats[1] = this.stats[0];
      }

   }

   public final void recoverPower(int v) {
      this.stats[3] += v;
      if (this.stats[3] > this.stats[2]) {
         this.stats[3] = this.stats[2];
      }

   }

   public final void resetIdle() {
      this.idleFlag = false;
      this.idleStep = 0;
      this.idleTime = 0L;
   }

   public final void setShortcut(int invIdx) {
      this.shortcutItem = invIdx;
   }

   public final int getShortcut() {
      return this.shortcutItem;
   }

   public final boolean isBuffActive() {
      return this.buffActive;
   }

   public static void paintIndicator(Graphics g, int dx, int dy) {
      // The button is drawn above the player when the script runner is idle and either a matched
      // event of type 1 or an active mechanism exists. The graphics origin is shifted by -dx and
      // -dy for the drawing and shifted back after.
      if (!GameCanvas.instance.gameScreen.menu.busy) {
         ScriptEventRunner ctrl = GameCanvas.instance.gameScreen.menu;
         boolean show = false;
         if (ctrl.hasMatch && ctrl.matchedEvent.type == 1 || MechanismControl.hasActiveMechanism()) {
            show = true;
         }

         if (show) {
            g.translate(-dx, -dy);
            proButtonAnim.setPosition(SaveManager.player.posX, SaveManager.player.getTopY());
            proButtonAnim.paint(g);
            if (GameCanvas.instance.frameCounter % 3 == 0) {
               proButtonAnim.nextFrame(true);
            }

            g.translate(dx, dy);
         }

      }
   }

   /**
    * Writes position, facing, the four stats, then each of the three slots as an id followed by
    * the item's own data, with 0 for an empty slot. Finally it writes the active slot and the
    * shortcut. load reads in the same order.
    */
   public static void save(DataOutputStream os) throws IOException {
      Player p = SaveManager.player;
      SaveManager.writeIntField(os, p.posX, "xPosition");
      SaveManager.writeIntField(os, p.posY, "yPosition");
      SaveManager.writeByteField(os, p.facing, "currentDirect");

      byte i;
      for(i = 0; i < p.stats.length; ++i) {
         SaveManager.writeIntField(os, p.stats[i], "data");
      }

      for(i = 0; i < p.equipSlots.length; ++i) {
         if (p.equipSlots[i] != null) {
            SaveManager.writeShortField(os, p.equipSlots[i].equipId, "number");
            p.equipSlots[i].save(os);
         } else {
            SaveManager.writeShortField(os, (short)0, "number");
         }
      }

      SaveManager.writeByteField(os, p.curWeaponPos, "curUseWeaponPos");
      SaveManager.writeIntField(os, p.shortcutItem, "shortcutItemNum");
   }

   public static void load(DataInputStream os) throws IOException {
      Player p = SaveManager.player;
      int posX = SaveManager.readIntField(os, "xPosition");
      int posY = SaveManager.readIntField(os, "yPosition");
      byte dir = SaveManager.readByteField(os, "currentDirect");
      // SaveManager.player must already exist, because load fills it in rather than creating it.
      SaveManager.player.setPosition(posX, posY);
      SaveManager.player.setDirection(dir);
      p.loadedFromSave = true;
      p.stats = new int[4];

      byte i;
      for(i = 0; i < p.stats.length; ++i) {
         p.stats[i] = SaveManager.readIntField(os, "data");
      }

      p.equipSlots = new Actor[3];

      for(i = 0; i < p.equipSlots.length; ++i) {
         short code = SaveManager.readShortField(os, "number");
         // A code of 0 marks an empty slot, and no item data follows it in the stream.
         if (code > 0) {
            Actor e = Actor.create(code);
            e.load(os);
            p.setEquip(i, e);
         }
      }

      p.curWeaponPos = SaveManager.readByteField(os, "curUseWeaponPos");
      // Clearing curWeapon first makes equipWeapon accept the saved weapon even when its serial
      // number matches the one held before. An empty active slot leaves no weapon held.
      p.curWeapon = null;
      p.equipWeapon(p.equipSlots[p.curWeaponPos]);
      p.shortcutItem = SaveManager.readIntField(os, "shortcutItemNum");
   }

   public static byte getWeaponType(Player p) {
      // curWeapon must be non-null here.
      return p.curWeapon.weaponType;
   }

   /**
    * Maps weapon types 1 to 6 onto the aim act numbers. Any other value gives 0.
    */
   public static byte aimActOf(byte type) {
      int result = 0;
      if (type == 1) {
         result = 7;
      } else if (type == 2) {
         result = 9;
      } else if (type == 3) {
         result = 11;
      } else if (type == 4) {
         result = 15;
      } else if (type == 5) {
         result = 17;
      } else if (type == 6) {
         result = 13;
      }

      return (byte)result;
   }

   public static void preload() {
      // Creating the player reads the team script. The three animations are shared by every paint
      // and paintIndicator call, so they must be loaded before drawing.
      SaveManager.player = new Player(0, 0, 0);
      indicatorAnim = GfxUtil.loadAnimation((Animation)null, "/battle/indicator.av", 1, true);
      proButtonAnim = GfxUtil.loadAnimation((Animation)null, "/battle/pro_button_3.av", 1, true);
      loadBulletAnim = GfxUtil.loadAnimation((Animation)null, "/battle/loadbul.av", 1, true);
   }

   static {
      // Each attack act is its aim act plus one, the same offset used by setAnim state 4 and by
      // findWeaponByAct.
      aimActs = new byte[]{7, 9, 11, 13, 15, 17};
      attackActs = new byte[]{8, 10, 12, 14, 16, 18};
      String[] statNames = new String[]{"\u6700\u5927\u8840\u91cf", "\u5f53\u524d\u8840\u91cf", "\u6700\u5927\u4f53\u529b", "\u5f53\u524d\u4f53\u529b"};
   }
}
