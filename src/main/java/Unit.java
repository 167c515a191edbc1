public abstract class Unit extends Actor
{

    public byte tier;
    public short baseAttack;
    public byte kind;
    public String soundName;
    public byte range;
    public short power;
    public byte[] spriteData;
    public int cost;
    public short hpLimit;
    public short defense;
    public byte grade;
    public Player slot;
    public byte quality;

    public Unit(int i)
    {
        super(i);
        category = 0;
        // All per-item stats are read from parallel ItemData tables at the row whose weaponIds
        // entry matches itemId.
        short index = ItemData.indexOfShort(ItemData.weaponIds, deviceId);
        label = ItemData.weaponNames[index];
        tier = ItemData.lockBytes[index];
        baseAttack = ItemData.weaponBaseAttacks[index];
        quality = ItemData.weaponTypes[index];
        kind = Player.mapDirection(quality);
        range = ItemData.unlockBytes[index];
        short nameIndex;
        // soundName stays null when weaponSoundIds has no match in musicIds.
        if((nameIndex = ItemData.indexOfShort(ItemData.musicIds, ItemData.weaponSoundIds[index])) >= 0)
            soundName = ItemData.musicFiles[nameIndex];
        spriteData = GfxUtil.cloneBytes(ItemData.iconBytes[index]);
        cost = ItemData.rewardIds[index];
        hpLimit = ItemData.weaponMagazines[index];
        defense = ItemData.damageTable[index];
        grade = ItemData.endBytes[index];
        refreshPower();
    }

    public final void refreshPower()
    {
        short index = ItemData.indexOfShort(ItemData.weaponIds, deviceId);
        // The product is cast to short and wraps past 32767, and the times-7 for quality 3 can
        // wrap again.
        power = (short)(baseAttack * ItemData.rankBytes[index]);
        if(quality == 3)
        {
            power *= 7;
        }
    }

    public abstract void tick();
    public abstract void reset();
    public abstract void setEnabled(boolean flag);
}
