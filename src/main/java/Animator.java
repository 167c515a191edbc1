/*
 * Applies an attack from an owner's current animation frame. trigger switches the owner to
 * animation state 4. On each frame tick in that state, update takes the frame's hit rectangles,
 * trims any that cross wall rectangles from map layer 7, and passes them to the owner's hitOthers
 * with baseAttack and knockback. load and save store nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Animator extends Unit {

    public boolean firing;

    public Animator(int id) {
        super(id);
    }

    public final void trigger() {
        // setAnim is skipped when the owner is already in state 4, so a running attack is not
        // restarted.
        if (this.owner != null && this.owner.animState != 4) {
            this.owner.setAnim((byte) 4);
        }
    }

    public final void update() {
        if (this.owner != null && this.owner.isFrameTick() && this.owner.animState == 4) {
            // Both arrays hold rectangles as runs of four shorts: x, y, width, height. The loop
            // bound length - 3 visits only complete runs.
            short[] bounds = this.owner.getFrameBounds(3);
            if (bounds != null) {
                short[] walls = GameCanvas.instance.gameScreen.world.map.getLayerRects((byte) 7);
                for (byte i = 0; walls != null && i < walls.length - 3; i += 4) {
                    for (byte j = 0; bounds != null && j < bounds.length - 3; j += 4) {
                        // A wall counts only when the owner's posY lies strictly between its top
                        // and bottom and the two rectangles intersect.
                        if (this.owner.posY > walls[i + 1] && this.owner.posY < walls[i + 1] + walls[i + 3] && MathUtil.intersects(walls[i], walls[i + 1], walls[i + 2], walls[i + 3], bounds[j], bounds[j + 1], bounds[j + 2], bounds[j + 3])) {
                            // Owner left of the wall: when the box reaches past the wall's right
                            // edge, its width becomes the wall's width, e.g. width 40 against wall
                            // width 16 gives 40 - 24 = 16.
                            if (this.owner.posX < walls[i]) {
                                if (bounds[j] + bounds[j + 2] > walls[i] + walls[i + 2]) {
                                    bounds[j + 2] -= bounds[j + 2] - walls[i + 2];
                                }
                            } else if (bounds[j] < walls[i]) {
                                bounds[j + 2] -= walls[i] - bounds[j];
                                bounds[j] = walls[i];
                            }
                        }
                    }
                }
                // The rectangles are passed on whether or not any were trimmed.
                this.owner.hitOthers(bounds, this.baseAttack, this.knockback);
            }
        }
    }

    public final void load(DataInputStream stream) {
    }

    public final void save(DataOutputStream stream) {
    }

    public final void setFiring(boolean firing) {
        this.firing = firing;
    }
}
