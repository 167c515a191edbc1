/*
 * One entry of a ScrollList that holds a slot, a value, a count, a label, optional icon data and
 * an optional image, and draws itself into a cell at a position the caller gives. The owning list
 * decides the drawing style through its layout type (0, 1 or 2) and supplies cellWidth, cellHeight
 * and boxWidth. Layout 2 also reads the list's enabled, show-count and keep-visible flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListItem implements Listable {
	private int slot;
	private short value;
	private short count;
	private String text;
	private byte[] iconData;
	private Image image;
	private byte iconSize;
	private final ScrollList list;

	public ListItem(final ScrollList list, final int slot, final int value, final int count, final String text, final byte[] iconData, final Image image) {
		super();
		this.list = list;
		this.slot = slot;
		// value and count are narrowed to short, so inputs outside the short range wrap.
		this.value = (short) value;
		this.count = (short) count;
		this.text = text;
		this.iconData = iconData;
		this.image = image;
		// iconSize is the ItemData.imgIconSizes entry at the position of iconData[0] in
		// ItemData.imgIconIds. It stays 0 without iconData.
		if (iconData != null) {
			final short indexOfByte = ItemData.indexOfByte(ItemData.imgIconIds, iconData[0]);
			this.iconSize = ItemData.imgIconSizes[indexOfByte];
		}
	}

	public final int getSlot() {
		return this.slot;
	}

	/**
	 * getX returns the stored value and getY the stored count, not pixel coordinates.
	 */
	public final short getX() {
		return this.value;
	}

	public final short getY() {
		return this.count;
	}

	public final String getName() {
		return this.text;
	}

	public final void drawAt(final Graphics graphics, final int x, final int y, final boolean isSelected) {
		// Layout 0 is a text row. When selected, the fill grows by inset on each side: with
		// cellWidth 100 it becomes 104 wide, starting at x - 2. The fill starts at y + 1 and is
		// cellHeight - 2 tall, leaving a one-pixel gap above and below.
		if (ScrollList.getLayoutTypeOf(this.list) == 0) {
			int bgColor = 1055008;
			int textColor = 6456990;
			int edgeColor = 2504256;
			int shadowColor = 6456990;
			int inset = 0;
			if (isSelected) {
				bgColor = 10274526;
				textColor = 12779331;
				edgeColor = 3491679;
				shadowColor = 3491679;
				inset = 2;
			}
			graphics.setColor(bgColor);
			graphics.fillRect(x - inset, y + 1, this.list.cellWidth + (inset << 1), this.list.cellHeight - 2);
			// The label is centred on half of boxWidth rather than half of cellWidth.
			GfxUtil.drawTextColored(graphics, this.text, x + this.list.boxWidth / 2, y, textColor, edgeColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
		} else if (ScrollList.getLayoutTypeOf(this.list) == 1) {
			int bgColor = 1055008;
			int frameColor = 6123136;
			int textColor = 6456990;
			int shadowColor = 6456990;
			if (isSelected) {
				bgColor = 10274526;
				frameColor = 12779331;
				textColor = 12779331;
				shadowColor = 3491679;
			}
			graphics.setColor(bgColor);
			graphics.fillRect(x, y, this.list.cellWidth, this.list.cellHeight);
			graphics.setColor(frameColor);
			GfxUtil.drawFrame(graphics, x, y, this.list.cellWidth, this.list.cellHeight);
			// Text is centred vertically by (cellHeight - lineHeight) / 2. For example, cellHeight
			// 30 and lineHeight 20 place it 5 pixels down.
			GfxUtil.drawTextColored(graphics, this.text, x + this.list.boxWidth / 2, y + (this.list.cellHeight - MathUtil.lineHeight) / 2, textColor, 3491679, shadowColor, Graphics.HCENTER | Graphics.TOP);
			if (this.image != null) {
				// The image sits 5 pixels in from the left edge, on the same top line as the text.
				graphics.drawImage(this.image, x + 5, y + (this.list.cellHeight - MathUtil.lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
			}
		} else if (ScrollList.getLayoutTypeOf(this.list) == 2) {
			// Layout 2 is an icon cell. The choose rectangle appears only when the cell is
			// selected and the list is enabled.
			if (isSelected) {
				graphics.setColor(10274526);
				graphics.fillRect(x, y, this.list.cellWidth, this.list.cellHeight);
				if (ScrollList.isEnabledOf(this.list)) {
					Panel.drawChooseRect(graphics, x + this.list.cellWidth / 2, y + this.list.cellHeight / 2);
				}
			} else {
				graphics.setColor(4150385);
				graphics.fillRect(x, y, this.list.cellWidth, this.list.cellHeight);
			}
			Panel.drawIcon(graphics, this.iconData, x + this.list.cellWidth / 2, y + this.list.cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER, isSelected);
			if (this.image != null) {
				// The image ends just past the icon's lower right corner, iconSize / 2 + 1 from the cell centre.
				graphics.drawImage(this.image, x + this.list.cellWidth / 2 + this.iconSize / 2 + 1, y + this.list.cellHeight / 2 + this.iconSize / 2 + 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
			// The count is drawn under the icon only while isShowCountOf is true.
			if (ScrollList.isShowCountOf(this.list)) {
				// Digits start iconSize / 2 + 2 below the centre, one pixel under the image's
				// bottom edge.
				GfxUtil.drawDigitsByType(graphics, (byte) 1, this.count, x + this.list.cellWidth / 2, y + this.list.cellHeight / 2 + this.iconSize / 2 + 2, Graphics.HCENTER | Graphics.TOP);
			}
			// The name is written 5 pixels below the cell, and only for the selected cell while
			// keep-visible is set.
			if (ScrollList.isKeepVisibleOf(this.list) && isSelected) {
				GfxUtil.drawText(graphics, this.text, x + this.list.cellWidth / 2, y + this.list.cellHeight + 5, 16448250, 2373186, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
}
