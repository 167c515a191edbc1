import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A monster: a BattleActor on the enemy side, built from its row of the data.txt enemy: table
 * (ItemData; the columns are in formats.md). It comes at the player once he is within its
 * approach range (or heads for the route rects in a defence wave), strikes or shoots when he is in
 * reach, takes damage through playAction and dies with its animation, leaving its drops, counting
 * for the kill tasks and, in survive mode, for the challenge points. The live ones are in enemies
 * and in the scene's actors. An enemy whose row allows it is engaged with key 3: the battle view
 * (subState 5) shows it and starts the fight or backs off.
 */
public final class Enemy extends BattleActor {
    /**
     * initList replaces this Vector rather than clearing it, so no reference to it should be kept
     * across scenes.
     */
    public static Vector enemies = new Vector();
    private static Enemy engaged;
    private static Animation marker;
    public int hp;
    public int maxHp;
    private short type;
    private short row;
    private int approachRange;
    private short[] routes;
    private long lastAttack;
    private byte attackKind;

    /**
     * type is the monster id (enemy col 0); mode is the state it starts in (0 idle, 3 ready).
     */
    public Enemy(int type, int x, int y, int dir, int mode) {
        this.type = (short) type;
        // Every ItemData.enemy* array is indexed by this row, not by the monster id.
        this.row = ItemData.indexOfShort(ItemData.enemyIds, type);
        this.actorId = SaveManager.nextId();
        this.maxHp = ItemData.enemyHp[this.row];
        this.hp = this.maxHp;
        this.approachRange = ItemData.enemyApproachRanges[this.row];
        Animation anim = GfxUtil.loadAnimation((Animation) null, "/role/" + ItemData.enemyAnimFiles[this.row], 1, true);
        this.initialize(BattleActor.SIDE_ENEMY, anim, ItemData.enemySpeeds[this.row], x, y, mode, dir);
    }

    public final void paint(Graphics g) {
        this.drawSprite(g);
    }

    /**
     * Hidden or dead monsters neither move nor count as engageable.
     */
    public final boolean isMoveable() {
        return this.visible && this.animState != 10;
    }

    public final void setApproachRange(int range) {
        this.approachRange = range;
    }

    /**
     * The route rects (x, y, w, h each) a defence-wave monster heads for.
     */
    public final void setRoutes(short[] rects) {
        this.routes = rects;
    }

    /**
     * Stages are act*4+facing: act 0 idle (also state 3, ready), 1 walk, 2 attack, 3 hurt, 4 dead;
     * state 12 shows the stage kept in rawStage.
     */
    public final void setAnim(byte st) {
        this.animState = st;
        int act = -1;
        if (st == 0 || st == 3) {
            act = 0;
        } else if (st == 1) {
            act = 1;
        } else if (st == 4) {
            act = 2;
        } else if (st == 5) {
            act = 3;
        } else if (st == 10) {
            act = 4;
        }
        // Example: act 2 (attack) facing 3 gives stage 11. States without an act, such as 12, show
        // rawStage.
        int stage = act >= 0 ? (act << 2) + this.facing : this.rawStage;
        // The animation restarts only when the stage changes, so calling setAnim again with the
        // same state and facing does not reset its frame.
        if (this.sprite.getStage() != stage) {
            this.sprite.setStage(stage);
            this.sprite.setFrame(0);
        }
        this.setActionSpeed(st);
    }

    public final byte getFrameState(int index) {
        int act = index / 4;
        byte st;
        if (act == 0) {
            st = 0;
        } else if (act == 1) {
            st = 1;
        } else if (act == 2) {
            st = 4;
        } else if (act == 3) {
            st = 5;
        } else if (act == 4) {
            st = 10;
        } else {
            // Side effect: a stage above 19 is kept in rawStage so that setAnim(12) can show it
            // again. This inverts setAnim, e.g. index 9 gives state 4.
            this.rawStage = (short) index;
            st = 12;
        }
        return st;
    }

    public final byte getFrameDirection(int index) {
        // Stages 0 to 19 carry their facing in index % 4. Higher stages keep the current facing.
        return (byte) (index / 4 <= 4 ? index % 4 : this.facing);
    }

    public final boolean canHitTarget(Actor2 a) {
        return true;
    }

    /**
     * Damage comes off hp; at 0 the monster dies, else it flinches and is pushed back.
     */
    public final void playAction(int base, int knockX, int knockY, byte dir, int effectX, int effectY) {
        // A dead monster, or damage of 0 or less, gets no blood, no flinch and no knockback.
        if (this.animState != 10 && base > 0) {
            this.hp -= base;
            this.playBloodEffect(GfxUtil.directionFromAngle(GfxUtil.angleOfDirection(dir), true), effectX, effectY);
            if (this.hp <= 0) {
                // Clamped so the battle view never shows a negative HP.
                this.hp = 0;
                this.die();
                return;
            }
            this.setAnim((byte) 5);
            BattleActor.tryMove(this, knockX, knockY);
        }
    }

    /**
     * Each drop row (1,money or 2,item,count) falls with its chance in percent.
     */
    private void die() {
        this.setAnim((byte) 10);
        short[][] drops = ItemData.enemyDrops[this.row];
        for (int k = 0; drops != null && k < drops.length; k++) {
            // With rolls of 1 to 100, a chance of 30 drops on rolls 1 to 30. A chance of 0 never
            // drops and 100 always does.
            if (GfxUtil.randomInRange(1, 100) <= ItemData.enemyDropChances[this.row][k]) {
                PickupEffect.post(drops[k], this.posX, this.posY, true);
            }
        }
        TaskManager.addProgress(this.type);
        if (SaveManager.isSurviveMode()) {
            GameCanvas.instance.gameScreen.challengePoints += ItemData.enemyChallengePoints[this.row];
        }
    }

    // A monster that has not been roused by its row alone: it waits to be engaged.
    private boolean isEngageable() {
        // Engageable means: the row's data byte is 1, there is no approach range, there are no
        // routes, and the monster is visible and alive. Giving it an approach range, as
        // dispatchTap does with 2000, ends that, and it starts to chase.
        return ItemData.dataBytes[this.row] == 1 && this.approachRange == 0 && this.routes == null && this.isMoveable();
    }

    /**
     * One step of the monster's mind: strike when the player is in reach, else come at him within
     * the approach range, else head for the routes, else stand.
     */
    private void think() {
        Player p = SaveManager.player;
        if (CheatMenu.closeAiEnabled || p.animState == 10 || !this.canAct() || this.isEngageable()) {
            if (this.animState == 1) {
                this.setAnim((byte) 0);
            }
            return;
        }
        int dist = MathUtil.distance(this.posX, this.posY, p.posX, p.posY);
        int angle = MathUtil.angleBetween(this.posX, this.posY, p.posX, p.posY);
        // Reach is tested before the approach range, so a monster with range 0 that is not
        // engageable still strikes a player who comes close.
        if (dist <= ItemData.enemyAttackRanges[this.row]) {
            this.setDirection(GfxUtil.directionFromAngle(angle, true));
            // The interval is in milliseconds. lastAttack starts at 0, so the first strike comes
            // at once.
            if (System.currentTimeMillis() - this.lastAttack >= ItemData.enemyAttackIntervals[this.row]) {
                this.attack(angle);
            } else if (this.animState == 1) {
                this.setAnim((byte) 0);
            }
        } else if (dist < this.approachRange) {
            this.applyMove(angle);
        } else if (this.routes != null) {
            int best = -1;
            int bestDist = 0;
            // Rects are four shorts each, and trailing shorts that do not make a full rect are
            // ignored. The nearest centre wins, and ties keep the earlier one. Example: rect
            // 100,40,20,10 has centre 110,45.
            for (int i = 0; i < this.routes.length - 3; i += 4) {
                int d = MathUtil.distance(this.posX, this.posY, this.routes[i] + this.routes[i + 2] / 2, this.routes[i + 1] + this.routes[i + 3] / 2);
                if (best < 0 || d < bestDist) {
                    best = i;
                    bestDist = d;
                }
            }
            if (best >= 0) {
                this.applyMove(MathUtil.angleBetween(this.posX, this.posY, this.routes[best] + this.routes[best + 2] / 2, this.routes[best + 1] + this.routes[best + 3] / 2));
            }
        } else if (this.animState == 1) {
            this.setAnim((byte) 0);
        }
    }

    /**
     * One of the row's attack types (enatktype: kind 1 a blow dealt by the attack frames' type-3
     * rects, kind 2 a shot of its bullet from the type-3 rect or the body's middle).
     */
    private void attack(int angle) {
        this.lastAttack = System.currentTimeMillis();
        byte[] types = ItemData.enemyAttackTypes[this.row];
        // Picks one of the row's attack types at random, each with the same weight.
        short k = ItemData.indexOfByte(ItemData.attackTypeIds, types[GfxUtil.randomInRange(0, types.length - 1)]);
        this.attackKind = (byte) ItemData.attackTypeKinds[k];
        this.setAnim((byte) 4);
        if (this.attackKind == 2) {
            short[] muzzle = this.getFrameBounds(3);
            int x = this.posX;
            // Without a type-3 rect, the shot leaves halfway between the foot and the top of the
            // sprite.
            int y = this.posY + (this.getTopY() - this.posY) / 2;
            if (muzzle != null) {
                x = muzzle[0] + muzzle[2] / 2;
                y = muzzle[1] + muzzle[3] / 2;
            }
            Projectile.spawn(this, ItemData.attackTypeBulletIds[k], ItemData.enemyDamage[this.row], ItemData.enemyKnockback[this.row], ItemData.enemyShotRanges[this.row], x, y, angle, null);
        }
    }

    public static void register(Enemy e) {
        enemies.addElement(e);
        CharacterManager.game.addActor(e);
    }

    public static boolean anyAlive() {
        for (int i = 0; i < enemies.size(); i++) {
            if (((Enemy) enemies.elementAt(i)).animState != 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps every monster; one whose death has played out leaves the scene.
     */
    public static void updateAll() {
        int i = 0;
        while (i < enemies.size()) {
            Enemy e = (Enemy) enemies.elementAt(i);
            e.update();
            if (e.animState == 10) {
                // A dead monster stays in the scene until its death animation reaches its last
                // frame.
                if (e.sprite.getFrame() >= e.sprite.getFrameCount() - 1) {
                    enemies.removeElementAt(i);
                    CharacterManager.game.removeActor(e);
                    // Removal shifts the next monster down to i, so the increment is skipped to
                    // avoid passing over it.
                    continue;
                }
            } else {
                e.think();
                // A blow (kind 1) is dealt on every update spent in state 4. A shot (kind 2) was
                // fired once in attack.
                if (e.animState == 4 && e.attackKind == 1) {
                    e.strike(ItemData.enemyDamage[e.row], ItemData.enemyKnockback[e.row]);
                }
            }
            i++;
        }
    }

    /**
     * The marker over the monster key 3 would engage.
     */
    public static void paint(Graphics g, int cameraX, int cameraY) {
        // Uses the same test as engageAt with the player's attack rect, so the marker shows
        // exactly what key 3 would engage.
        Enemy e = findEngageable(SaveManager.player.getAttackRect());
        if (e != null && marker != null) {
            g.translate(-cameraX, -cameraY);
            marker.setPosition(e.posX, e.getTopY());
            marker.paint(g);
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                marker.nextFrame(true);
            }
            g.translate(cameraX, cameraY);
        }
    }

    private static Enemy findEngageable(short[] rect) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = (Enemy) enemies.elementAt(i);
            if (e.isEngageable() && GfxUtil.rectsOverlap(e.getFrameBounds(2), rect)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Key 3: an engageable monster in the rect opens the battle view.
     */
    public static boolean engageAt(short[] rect) {
        Enemy e = findEngageable(rect);
        if (e == null) {
            return false;
        }
        // engaged stays set until closeBattle. dispatchTap reads it without a null check, so it
        // may only run while subState is 5.
        engaged = e;
        GameCanvas.instance.gameScreen.subState = 5;
        return true;
    }

    // The battle view's box: x, y, w, h, centred.
    private static int[] box() {
        // Example: a 240-pixel-wide screen gives a box 180 wide at x 30.
        int w = GameCanvas.instance.screenWidth * 3 / 4;
        int h = MathUtil.lineHeight * 4 + 20;
        return new int[]{(GameCanvas.instance.screenWidth - w) / 2, (GameCanvas.instance.screenHeight - h) / 2, w, h};
    }

    /**
     * The battle view: the monster's name and HP, fight on the left soft key, back off on the right.
     */
    public static void drawBattle(Graphics g) {
        if (engaged != null) {
            int[] b = box();
            GfxUtil.drawPanel(g, 3, b[0], b[1], b[2], b[3]);
            int cx = b[0] + b[2] / 2;
            GfxUtil.drawText(g, ItemData.enemyNames[engaged.row], cx, b[1] + 10, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawText(g, "HP " + engaged.hp + "/" + engaged.maxHp, cx, b[1] + 10 + MathUtil.lineHeight * 3 / 2, 16776960, 0, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawText(g, "Serang", b[0] + 6, b[1] + b[3] - 6, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
            GfxUtil.drawText(g, "Batal", b[0] + b[2] - 6, b[1] + b[3] - 6, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Fire or the left soft key starts the fight (the monster comes at the player from anywhere),
     * the right soft key backs off.
     */
    public static void dispatchTap(int key) {
        if (key == 8 || key == KeyMap.softLeftCode) {
            engaged.setApproachRange(2000);
            closeBattle();
        } else if (key == KeyMap.softRightCode) {
            closeBattle();
        }
    }

    /**
     * A touch inside the view fights, outside it backs off.
     */
    public static void touchCurrent(int x, int y) {
        int[] b = box();
        // Touches on the edges count as inside.
        if (x >= b[0] && x <= b[0] + b[2] && y >= b[1] && y <= b[1] + b[3]) {
            dispatchTap(8);
        } else {
            dispatchTap(KeyMap.softRightCode);
        }
    }

    private static void closeBattle() {
        engaged = null;
        GameCanvas.instance.gameScreen.subState = 0;
    }

    /**
     * Places the monsters of /bin/s<sceneId>m.txt (rows: monster id, x, y, facing).
     */
    public static void loadScene(short sceneId) {
        // Scene 12 reads /bin/s12m.txt. A missing file or section places no monsters. All of them
        // start idle (mode 0).
        String[][] rows = MathUtil.parseTable(MathUtil.readText("/bin/s" + sceneId + "m.txt", true), "monster:", "monsterEnd", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            register(new Enemy(MathUtil.parseInt(rows[i][0]), MathUtil.parseInt(rows[i][1]), MathUtil.parseInt(rows[i][2]), MathUtil.parseInt(rows[i][3]), 0));
        }
    }

    public static void initList() {
        enemies = new Vector();
        engaged = null;
        // The previous marker is passed in for loadAnimation to reuse.
        marker = GfxUtil.loadAnimation(marker, "/battle/pro_button_3.av", 1, true);
    }
}
