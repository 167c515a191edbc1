import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * <p>
 * 远程武器
 */
public final class RangedItem extends Actor
{

	/**
	 * Range is read from the table only at construction and is not written by save.
	 */
	private short range;

	/**
	 * 创建远程武器
	 * @param id 远程武器种类编号
	 */
	public RangedItem(int id)
	{
		super(id);
		category = 1;
		// The kind id is looked up in the ratio table to find this weapon's row for name
		// and range.
		final short row = ItemData.indexOfShort(ItemData.ratioTable, equipId);
		label = ItemData.descriptions[row];
		range = ItemData.xpTable[row];

	}

	/**
	 * 获取远程武器的有效距离
	 * @return 远程武器的射程
	 */
	public final short getRange()
	{
		return range;
	}

	public final void save(DataOutputStream baos)
	{
	}

	public final void load(DataInputStream bais)
	{
	}
}
