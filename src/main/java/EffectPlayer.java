/*
 * Plays hit effects at projectile positions in two static stages shared by all callers. addEffect
 * first applies the projectile's hits, then queues an effect centred on the projectile's current
 * box. Each drawActive call paints every queued effect and advances its main animation by one
 * frame. When the last frame has been shown, the effect is dropped, or, if it was created with
 * loop set, moved to the fading list. drawFading then keeps painting the second animation of that
 * effect until 2000 ms have passed since the move.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 特效播放器
// 在投射物位置播放特效动画
public final class EffectPlayer {

    private short centerX; // 特效X中心(世界坐标)
    private short centerY; // 特效Y中心(世界坐标)
    private boolean looping; // 播放完毕后是否继续显示附加动画
    private boolean finished; // 播放完毕
    private boolean expired; // 特效过期
    private long startTime; // 持续特效开始时间(ms)
    private Animation mainSprite; // 主动画精灵
    private Animation shadowSprite; // 附加动画精灵(持续特效用)
    private static Vector activeEffects = new Vector(); // 播放中的特效
    private static Vector fadingEffects = new Vector(); // 持续中的特效

    private EffectPlayer(Projectile projectile, boolean loop) {
        looping = loop;
        short[] bounds = projectile.getCurrentBox();
        // Centre of the box {x, y, w, h}: for {100, 40, 30, 20} this gives (115, 50).
        centerX = (short) (bounds[0] + (bounds[2] / 2));
        centerY = (short) (bounds[1] + (bounds[3] / 2));

        mainSprite = GfxUtil.loadAnimation(null, projectile.imageName, 1, true);
        mainSprite.setPosition(centerX, centerY);

        if (loop) {
            shadowSprite = GfxUtil.loadAnimation(null, projectile.imageName, 1, true);
            // The second sprite is loaded from the same image but shows stage 1; only looping
            // effects have it, and drawFading relies on it being present.
            shadowSprite.setStage(1);
            shadowSprite.setPosition(centerX, centerY);
        }
    }

    // 绘制活跃特效，播放完毕后持续特效转入持续列表
    public static void drawActive(Graphics g, int screenX, int screenY) {
        // Shifts the origin so sprites placed in world coordinates land on screen; the matching
        // translate at the end restores the caller's origin.
        g.translate(-screenX, -screenY);

        int idx = 0;
        while (idx < activeEffects.size()) {
            EffectPlayer effect = (EffectPlayer) activeEffects.elementAt(idx);

            if (effect.mainSprite != null) {
                if (effect.looping) {
                    effect.shadowSprite.paint(g);
                    effect.shadowSprite.nextFrame(true);
                }
                effect.mainSprite.paint(g);
                // The effect is marked finished on the call that paints its last frame, so that
                // frame is still shown once.
                if (effect.mainSprite.getFrame() >= effect.mainSprite.getFrameCount() - 1) {
                    effect.finished = true;
                } else {
                    effect.mainSprite.nextFrame(false);
                }
            }

            // The index advances only when nothing was removed, because removeElement shifts the
            // later elements down into this slot.
            if (effect.finished) {
                if (effect.looping) {
                    fadingEffects.addElement(effect);
                    // The 2-second timer starts when the main animation ends, not when the effect
                    // was created.
                    effect.startTime = System.currentTimeMillis();
                }
                activeEffects.removeElement(effect);
            } else {
                idx++;
            }
        }

        g.translate(screenX, screenY);
    }

    // 绘制持续特效(2秒后移除)
    public static void drawFading(Graphics g, int screenX, int screenY) {
        g.translate(-screenX, -screenY);

        int idx = 0;
        while (idx < fadingEffects.size()) {
            EffectPlayer effect = (EffectPlayer) fadingEffects.elementAt(idx);
            effect.shadowSprite.paint(g);
            effect.shadowSprite.nextFrame(true);

            // An expired effect is still painted on the call that detects it; removal follows
            // immediately.
            if (System.currentTimeMillis() - effect.startTime >= 2000L) {
                effect.expired = true;
            }

            if (effect.expired) {
                fadingEffects.removeElement(effect);
            } else {
                idx++;
            }
        }

        g.translate(screenX, screenY);
    }

    // 添加新特效(从投射物位置)
    // @param projectile 投射物(取位置和动画)
    // @param loop       播放完毕后是否继续显示附加动画
    public static void addEffect(Projectile projectile, boolean loop) {
        // Hits are applied when the effect is created, before any frame of it is drawn.
        projectile.hitTargetsInRange();
        activeEffects.addElement(new EffectPlayer(projectile, loop));
    }

    public static void clearActive() {
        // Replaces the list rather than emptying it; effects in it are dropped without being drawn
        // again.
        activeEffects = new Vector();
    }

    public static void clearFading() {
        fadingEffects = new Vector();
    }
}
