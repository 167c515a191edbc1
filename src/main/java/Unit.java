public abstract class Unit extends Actor
{

    public byte tier;
    public short baseAttack;
    public byte aimAct;
    public String soundName;
    public byte knockback;
    public short power;
    public byte[] spreadTable;
    public int reloadTime;
    public short clipSize;
    public short shotRange;
    public byte iconFrame;
    public Player owner;
    public byte weaponType;

    public Unit(int id)
    {
        super(id);
        category = 0;
        // All per-item stats are read from parallel ItemData tables at the row whose weaponIds
        // entry matches itemId.
        short index = ItemData.indexOfShort(ItemData.weaponIds, equipId);
        label = ItemData.weaponNames[index];
        tier = ItemData.lockBytes[index];
        baseAttack = ItemData.weaponBaseAttacks[index];
        weaponType = ItemData.weaponTypes[index];
        aimAct = Player.aimActOf(weaponType);
        knockback = ItemData.unlockBytes[index];
        short nameIndex;
        // soundName stays null when questBytes has no match in speedTable2.
        if((nameIndex = ItemData.indexOfShort(ItemData.musicIds, ItemData.weaponSoundIds[index])) >= 0)
            soundName = ItemData.musicFiles[nameIndex];
        spreadTable = GfxUtil.cloneBytes(ItemData.iconBytes[index]);
        reloadTime = ItemData.rewardIds[index];
        clipSize = ItemData.weaponMagazines[index];
        shotRange = ItemData.damageTable[index];
        iconFrame = ItemData.endBytes[index];
        refreshPower();
    }

    public final void refreshPower()
    {
        short index = ItemData.indexOfShort(ItemData.weaponIds, equipId);
        // The product is cast to short and wraps past 32767, and the times-7 for weapon type 3 can
        // wrap again.
        power = (short)(baseAttack * ItemData.rankBytes[index]);
        if(weaponType == 3)
        {
            power *= 7;
        }
    }

    public abstract void trigger();
    public abstract void update();
    public abstract void setFiring(boolean firing);
}
