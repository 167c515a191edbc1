/*
 * Keeps short-lived particles in one static list: spawn adds one, clear drops them all, and
 * drawParticles both draws every particle and advances it one step. Each particle rises and falls
 * under constant gravity until it reaches its ground line, jumps to a random nearby spot there,
 * lies for two seconds and is then removed. The kind sets horizontal speed, ground offset and the
 * shape drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 粒子效果类
 */
public final class Particle {
    private long posX;
    private long posY;
    private long velX;
    private long velY;
    private long gravity;
    private long groundY;
    private byte kind;
    private byte initialKind;
    /**
     * True until the particle lands; cleared so the landing jitter happens only once.
     */
    private boolean bounceReady;
    /**
     * Wall-clock landing time; the two-second rest counts from it.
     */
    private long bounceTime;
    private boolean expired;
    private static Vector particles = new Vector();

    /**
     * 构造函数
     */
    private Particle(byte kind, int x, int y, int groundY) {
        this.posX = FixedMath.fromInt(x);
        this.posY = FixedMath.fromInt(y);
        this.velY = FixedMath.fromInt(-5);
        this.gravity = FixedMath.fromInt(1);
        this.kind = kind;
        this.initialKind = kind;
        // Kinds 0 and 3 land 20 below the given ground, kinds 1, 2, 6 and 7 land 20 above it, and
        // kinds 4 and 5 use it as is; any other kind keeps velX at 0.
        if(this.kind == 0) {
            this.velX = FixedMath.fromInt(-2);
            groundY += 20;
        } else if(this.kind == 1) {
            this.velX = FixedMath.fromInt(2);
            groundY -= 20;
        } else if(this.kind == 2) {
            this.velX = FixedMath.fromInt(-1);
            groundY -= 20;
        } else if(this.kind == 3) {
            this.velX = FixedMath.fromInt(1);
            groundY += 20;
        } else if(this.kind == 6) {
            this.velX = FixedMath.divide(FixedMath.fromInt(3), FixedMath.fromInt(2));
            groundY -= 20;
        } else if(this.kind == 7) {
            this.velX = -FixedMath.divide(FixedMath.fromInt(3), FixedMath.fromInt(2));
            groundY -= 20;
        } else if(this.kind == 4) {
            this.velX = -FixedMath.divide(FixedMath.fromInt(3), FixedMath.fromInt(2));
        } else if(this.kind == 5) {
            this.velX = FixedMath.divide(FixedMath.fromInt(3), FixedMath.fromInt(2));
        }
        this.groundY = FixedMath.fromInt(groundY);
        this.bounceReady = true;
    }

    /**
     * 绘制所有粒子
     * @param g 图形上下文
     * @param mapX 地图X坐标
     * @param mapY 地图Y坐标
     * @param enabled 是否启用
     */
    public static void drawParticles(Graphics g, int mapX, int mapY, boolean enabled) {
        if(enabled && particles.size() > 0) {
            // Particles hold world coordinates, so drawing shifts by the map offset; the translate
            // back at the end restores the Graphics origin.
            g.translate(-mapX, -mapY);
            int i = 0;
            while(i < particles.size()) {
                Particle p = (Particle)particles.elementAt(i);
                int x = FixedMath.toInt(p.posX);
                int y = FixedMath.toInt(p.posY);
                // Each kind pair draws two short lines in two colors: 0 and 1 vertical, 2 and 3
                // horizontal, 6 and 7 one diagonal, 4 and 5 the other; other kinds draw nothing
                // but still move.
                if(p.initialKind != 0 && p.initialKind != 1) {
                    if(p.initialKind != 2 && p.initialKind != 3) {
                        if(p.initialKind != 6 && p.initialKind != 7) {
                            if(p.initialKind == 4 || p.initialKind == 5) {
                                g.setColor(16564232);
                                g.drawLine(x - 1, y + 1, x + 1, y - 1);
                                g.setColor(16608537);
                                g.drawLine(x - 1, y + 2, x + 1, y);
                            }
                        } else {
                            g.setColor(16564232);
                            g.drawLine(x - 1, y - 1, x + 1, y + 1);
                            g.setColor(16608537);
                            g.drawLine(x - 1, y, x + 1, y + 2);
                        }
                    } else {
                        g.setColor(16564232);
                        g.drawLine(x - 1, y, x + 1, y);
                        g.setColor(16608537);
                        g.drawLine(x - 1, y + 1, x + 1, y + 1);
                    }
                } else {
                    g.setColor(16564232);
                    g.drawLine(x, y - 1, x, y + 1);
                    g.setColor(16608537);
                    g.drawLine(x + 1, y - 1, x + 1, y + 1);
                }
                // Motion happens only here, after drawing, so a particle moves once per enabled
                // call. Velocity starts at -5 and gains 1 per call, so height goes -5, -9, -12 and
                // so on. With the ground 20 below the start, it passes the ground on the 14th call
                // and is snapped there on the next.
                if(p.posY < p.groundY) {
                    p.posX += p.velX;
                    p.posY += p.velY;
                    p.velY += p.gravity;
                } else if(p.bounceReady) {
                    p.posY = p.groundY;
                    // Jitter of up to 10 each way, so the resting spot can lie above or below the
                    // ground line.
                    p.posX += FixedMath.fromInt(GfxUtil.randomInRange(-10, 10));
                    p.posY += FixedMath.fromInt(GfxUtil.randomInRange(-10, 10));
                    p.bounceTime = System.currentTimeMillis();
                    p.bounceReady = false;
                } else if(System.currentTimeMillis() - p.bounceTime >= 2000L) {
                    p.expired = true;
                }
                if(p.expired) {
                    particles.removeElement(p);
                } else {
                    // The index advances only when nothing was removed, since removal shifts the
                    // next particle into slot i.
                    i++;
                }
            }
            g.translate(mapX, mapY);
        }
    }

    /**
     * 生成粒子
     * @param kind 粒子类型
     * @param x X坐标
     * @param y Y坐标
     * @param groundY 地面Y坐标
     */
    public static void spawn(byte kind, int x, int y, int groundY) {
        particles.addElement(new Particle(kind, x, y, groundY));
    }

    /**
     * 清空所有粒子
     */
    public static void clear() {
        // Replaces the list rather than emptying it.
        particles = new Vector();
    }
}
