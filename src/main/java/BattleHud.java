/*
 * Scene actors built from a scene's role file, held in one static list and driven as a group.
 * loadRoles picks, for each listed role, the first group whose phase and event conditions hold,
 * builds the actor at that group's position and direction, and registers it with both the game and
 * the list. updateAll updates and strikes each active actor, selectByIds stores the first friendly
 * actor whose action area overlaps the given rectangle as the world's nearbyNpc, and drawSelected
 * draws a button animation above that actor. initRoles must run before the other static methods
 * that use the list, because the list is null until then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleHud extends BattleActor {
    public boolean active;
    private boolean friendly;
    /**
     * Created by initRoles; register and unregister keep it in step with the game's actor list.
     */
    private static Vector roles;
    private static Animation buttonAnim;

    public BattleHud(int roleId, int x, int y, int dir) {
        // loadRoles checks that this lookup is not negative before it constructs an actor.
        short index = ItemData.indexOfShort(GameScene.roleIds, roleId);
        this.actorId = GameScene.roleIds[index];
        this.friendly = GameScene.roleFriendly[index] == 1;
        Animation anim = new Animation();
        // A positive level selects the part swap lists by finding that level in partSwapIds.
        // Otherwise the animation file is loaded directly.
        if (GameScene.roleLevels[index] > 0) {
            short labelIndex = ItemData.indexOfByte(ItemData.partSwapIds, GameScene.roleLevels[index]);
            anim.loadArrays(new StringBuffer().append("/role/").append(GameScene.roleAnimFiles[index]).toString(), "pics", ItemData.partSwapFrom[labelIndex], ItemData.partSwapTo[labelIndex], 0);
        } else {
            anim = GfxUtil.loadAnimation((Animation) null, new StringBuffer().append("/role/").append(GameScene.roleAnimFiles[index]).toString(), 0, true);
        }
        // dir is split into an animation state and a facing; getFrameState is evaluated first and
        // may store rawStage.
        this.initialize(BattleActor.SIDE_NPC, anim, 5, x, y, this.getFrameState(dir), this.getFrameDirection(dir));
        // Starts active; loadRoles then overwrites this with the role's autoPlay flag.
        this.active = true;
    }

    @Override
    public final void paint(Graphics graphics) {
        this.drawSprite(graphics);
        if (GameConfig.debug) {
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("编号：").append(this.actorId).toString(), this.posX, this.posY - this.actorId / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void setFrame(int index) {
        if (this.sprite != null) {
            // Each state owns four stages, one per facing, so state 1 with facing 2 gives stage 6.
            // The frame is reset only when the stage changes, so repeated calls do not restart the
            // animation.
            int stage = (index << 2) + this.facing;
            if (this.sprite.getStage() != stage) {
                this.sprite.setStage(stage);
                this.sprite.setFrame(0);
            }
        }
    }

    public final void setAnim(byte anim) {
        this.animState = anim;
        if (this.animState == 0) {
            this.setFrame(0);
        } else if (this.animState == 1) {
            this.setFrame(1);
        } else if (this.animState == 12) {
            // State 12 uses rawStage, stored by getFrameState, as the stage number directly.
            this.sprite.setStage(this.rawStage);
            this.sprite.setFrame(0);
        }
        // Speed follows the state even when it matched none of the branches above.
        this.setActionSpeed(this.animState);
    }

    @Override
    public final byte getFrameState(int index) {
        byte quarterCode;
        int state;
        // Index 0 to 3 gives state 0 and 4 to 7 gives state 1. Any other quarter gives state 12
        // and stores the raw index, so 9 gives state 12 with rawStage 9.
        if ((quarterCode = (byte) (index / 4)) == 1) {
            state = 1;
        } else if (quarterCode == 0) {
            state = 0;
        } else {
            this.rawStage = (byte) index;
            state = 12;
        }
        return (byte) state;
    }

    @Override
    public final byte getFrameDirection(int index) {
        int dir;
        // In state 12 the current facing is kept; otherwise the facing is the index modulo 4, so 6
        // gives facing 2.
        if (this.animState == 12) {
            dir = this.facing;
        } else {
            dir = index % 4;
        }
        return (byte) dir;
    }

    @Override
    public final boolean canHitTarget(Actor2 target) {
        return true;
    }

    @Override
    public final void playAction(int power, int pushX, int pushY, byte fromDirection, int effectX, int effectY) {
    }

    public final boolean isFriendly() {
        return this.friendly;
    }

    public static void updateAll() {
        // Only active actors are updated, and each update is followed by strike(0, 0).
        for (int i = 0; i < roles.size(); ++i) {
            BattleHud hud;
            if ((hud = (BattleHud) roles.elementAt(i)).active) {
                hud.update();
                hud.strike(0, 0);
            }
        }
    }

    public static void selectByIds(short[] ids) {
        BattleHud hud = null;
        for (int i = 0; i < roles.size(); ++i) {
            BattleHud candidate;
            // Only friendly actors are tested and list order decides ties; when none overlaps,
            // nearbyNpc becomes null, clearing any earlier choice.
            if ((candidate = (BattleHud) roles.elementAt(i)).friendly && GfxUtil.rectsOverlap(candidate.getActionArea(), ids)) {
                hud = candidate;
                break;
            }
        }
        GameCanvas.instance.gameScreen.world.nearbyNpc = hud;
    }

    public static void preloadButton() {
        BattleHud.buttonAnim = GfxUtil.loadAnimation((Animation) null, "/battle/pro_button_3.av", 1, true);
    }

    public static void drawSelected(Graphics graphics, int dx, int dy) {
        // Nothing is drawn while the menu is busy.
        if (GameCanvas.instance.gameScreen.menu.busy) {
            return;
        }
        BattleHud hud;
        if (GameCanvas.instance.gameScreen.world.nearbyNpc != null && (hud = GameCanvas.instance.gameScreen.world.nearbyNpc).friendly) {
            // The graphics origin is shifted by the negated offset and restored afterwards, so the
            // button is placed at the actor's x and top y without that offset.
            graphics.translate(-dx, -dy);
            // buttonAnim must be loaded through preloadButton before this is drawn.
            BattleHud.buttonAnim.setPosition(GameCanvas.instance.gameScreen.world.nearbyNpc.posX, GameCanvas.instance.gameScreen.world.nearbyNpc.getTopY());
            BattleHud.buttonAnim.paint(graphics);
            // The animation advances only on even frame counts, at half the frame rate.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                BattleHud.buttonAnim.nextFrame(true);
            }
            graphics.translate(dx, dy);
        }
    }

    public static void register(BattleHud role) {
        // The game's actor list and this list must stay paired, so removal has to go through
        // unregister.
        CharacterManager.game.addActor(role);
        roles.addElement(role);
    }

    public static void unregister(BattleHud role) {
        CharacterManager.game.removeActor(role);
        roles.removeElement(role);
    }

    public static void initRoles() {
        roles = new Vector<>();
    }

    public static void loadRoles(short sceneId) {
        String text;
        // Scene 3, for example, reads /bin/s3r.txt; a missing file adds no roles.
        if ((text = MathUtil.readText(new StringBuffer().append("/bin/s").append(sceneId).append("r.txt").toString(), true)) == null) {
            return;
        }
        short[] roleList = MathUtil.getShortArray(text, "roles");
        for (byte idx = 0; roleList != null && idx < roleList.length; ++idx) {
            String roleText;
            // Each role's text lies between role<id>: and role<id>End; a role without such a
            // section is skipped.
            if ((roleText = MathUtil.getSection(text, new StringBuffer().append("role").append(roleList[idx]).append(":").toString(), new StringBuffer().append("role").append(roleList[idx]).append("End").toString())) != null) {
                short roleId = roleList[idx];
                int found = 0;
                short[] pos = null;
                byte autoPlay = 0;
                byte amount = MathUtil.getByte(roleText, "amount");
                // Groups are numbered from 1 and tried in order; the first whose conditions hold
                // wins.
                for (byte group = 0; group < amount; ++group) {
                    String groupText;
                    if ((groupText = MathUtil.getSection(roleText, new StringBuffer().append("group").append(group + 1).append(":").toString(), new StringBuffer().append("group").append(group + 1).append("End").toString())) != null) {
                        short[] phase = MathUtil.getShortArray(groupText, "phase");
                        short[] preEvent = MathUtil.getShortArray(groupText, "preEvent");
                        // A phase list holding only 0 means no phase restriction; the same holds
                        // for preEvent below.
                        if (phase != null && phase.length == 1 && phase[0] == 0) {
                            phase = null;
                        }
                        int phaseMatch = 1;
                        if (phase != null && !MathUtil.contains(phase, SaveManager.phase)) {
                            phaseMatch = 0;
                        }
                        if (preEvent != null && preEvent.length == 1 && preEvent[0] == 0) {
                            preEvent = null;
                        }
                        // Pre-events are checked only when the phase already matched.
                        if (phaseMatch != 0 && preEvent != null && !ScriptEventRunner.checkPreEvents(preEvent)) {
                            phaseMatch = 0;
                        }
                        if (phaseMatch != 0) {
                            found = 1;
                            pos = MathUtil.getShortArray(groupText, "pos");
                            // autoPlay is read from the role section, not the group, so every
                            // group of a role shares it.
                            autoPlay = MathUtil.getByte(roleText, "autoPlay");
                            break;
                        }
                    }
                }
                short index;
                // The role is built only if a group matched, it is not among the save's deleted
                // roles and its id is in roleIds; pos must then hold x, y and direction.
                if (found != 0 && !MathUtil.contains(SaveManager.deleteRoleIds, roleId) && (index = ItemData.indexOfShort(GameScene.roleIds, roleId)) >= 0) {
                    BattleHud hud = new BattleHud(roleId, pos[0], pos[1], pos[2]);
                    boolean isAuto = autoPlay == 1;
                    hud.active = isAuto;
                    BattleHud.register(hud);
                }
            }
        }
    }
}
