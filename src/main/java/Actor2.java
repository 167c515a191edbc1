/*
 * Holds the shared state of a scene element (position, height, type, id, facing, sprite, visible
 * and active flags) and declares the bounds and painting operations each concrete element
 * supplies.
 */
import javax.microedition.lcdui.Graphics;

// 场景元素基类
public abstract class Actor2 {
    public short posX; // X坐标
    public short posY; // Y坐标
    public short bodyHeight; // 身体高度
    public boolean visible; // 是否可见
    public byte actorType; // 类型标记
    public short actorId; // 编号
    public byte facing; // 朝向
    public Animation sprite; // 动画精灵(帧动画)
    public boolean active; // 是否激活

    /**
     * New elements start visible and active.
     */
    public Actor2() {
        visible = true;
        active = true;
    }

    public abstract short[] getBounds(); // 获取边界矩形

    public abstract short[] getFrameBounds(int frameIndex); // 获取指定帧的边界矩形

    public abstract void paint(Graphics g); // 绘制元素

    public abstract void paintOverlay(Graphics g); // 绘制覆盖层

    /**
     * Both values are cast to short, so coordinates outside -32768..32767 wrap around.
     */
    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }
}
