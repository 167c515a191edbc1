/*
 * Items that draw themselves at a given position, selected or not, and report a name, a slot
 * number and x and y coordinates.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Listable
{
    public abstract void drawAt(Graphics g, int x, int y, boolean isSelected);

    public abstract String getName();

    public abstract int getSlot();

    public abstract short getX();

    public abstract short getY();
}
