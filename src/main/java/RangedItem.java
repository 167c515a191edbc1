import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * <p>
 * 远程武器
 */
public final class RangedItem extends Actor
{

	/**
	 * The defense is read from the table only at construction and is not written by save.
	 */
	private short defense;

	/**
	 * 创建远程武器
	 * @param id 远程武器种类编号
	 */
	public RangedItem(int id)
	{
		super(id);
		category = 1;
		// The kind id is looked up in the ratio table to find this weapon's row for name
		// and defense.
		final short row = ItemData.indexOfShort(ItemData.armorIds, equipId);
		label = ItemData.armorNames[row];
		defense = ItemData.armorRanges[row];

	}

	/**
	 * 获取护甲的防御值
	 * @return 护甲的防御值
	 */
	public final short getDefense()
	{
		return defense;
	}

	public final void save(DataOutputStream baos)
	{
	}

	public final void load(DataInputStream bais)
	{
	}
}
