/**
 * Keeps the party's item bag in the inherited SaveManager.teamItems, where each row is an {itemId,
 * count} pair, and applies item effects. Adding goes through ItemData: an item's index in
 * ItemData.itemIds selects its kind and effect pair in itemKinds and itemEffects. Rows are merged
 * by id on add, drained across all rows with a matching id on remove, and dropped once their count
 * reaches zero. useItem checks the count, applies the effect to SaveManager.player, and consumes
 * one unit through removeItem unless the effect could not apply.
 */
public final class ItemInventory extends SaveManager
{
    public static void addItem(final int itemId, final int count) {
        if (itemId <= 0) {
            return;
        }
        // The item's position in ItemData.itemIds is the shared index into ItemData.itemKinds and
        // ItemData.itemEffects.
        final short index = ItemData.indexOfShort(ItemData.itemIds, itemId);
        // type 6 expands into another item, type 7 acts on an actor instead of going to the bag
        if (ItemData.itemKinds[index] == 6) {
            addItem(ItemData.itemEffects[index][0], ItemData.itemEffects[index][1]);
            return;
        }
        if (ItemData.itemKinds[index] == 7) {
            Actor.createAndRegister(ItemData.itemEffects[index][0]);
            return;
        }
        // An empty bag is null rather than a zero-length array, so the first item creates a
        // one-row table.
        if (SaveManager.teamItems == null) {
            SaveManager.teamItems = new int[1][2];
            SaveManager.teamItems[0][0] = itemId;
            SaveManager.teamItems[0][1] = count;
            return;
        }
        // An existing row with the same id absorbs the count; for example {{5,2}} plus addItem(5,
        // 3) becomes {{5,5}}.
        boolean found = false;
        for (int i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; ++i) {
            if (SaveManager.teamItems[i][0] == itemId) {
                SaveManager.teamItems[i][1] += count;
                found = true;
                break;
            }
        }
        // A new id grows the table by one row at the end: {{5,5}} plus addItem(9, 1) becomes
        // {{5,5},{9,1}}.
        if (!found) {
            final int[][] teamItems = new int[SaveManager.teamItems.length + 1][2];
            System.arraycopy(SaveManager.teamItems, 0, teamItems, 0, SaveManager.teamItems.length);
            teamItems[teamItems.length - 1][0] = itemId;
            teamItems[teamItems.length - 1][1] = count;
            SaveManager.teamItems = teamItems;
        }
    }

    /**
     * Takes count units from rows matching itemId, starting at the first such row, and removes
     * rows left empty. Asking for more than is held empties all matching rows without error.
     */
    public static void removeItem(final int itemId, int count) {
        if (SaveManager.teamItems == null) {
            return;
        }
        // Duplicate rows for one id are drained in order: {{3,2},{3,4}} with count 5 zeroes the
        // first row (count left 3), then leaves 1 in the second.
        for (int i = 0; count > 0 && i < SaveManager.teamItems.length; ++i) {
            if (SaveManager.teamItems[i][0] == itemId) {
                if (SaveManager.teamItems[i][1] >= count) {
                    SaveManager.teamItems[i][1] -= count;
                    count = 0;
                }
                else {
                    count -= SaveManager.teamItems[i][1];
                    SaveManager.teamItems[i][1] = 0;
                }
            }
        }
        // Runs from the end so the rows still to be checked sit below the one just removed. Any
        // row at zero or below is removed, not only rows of this item.
        for (int j = SaveManager.teamItems.length - 1; j >= 0; --j) {
            if (SaveManager.teamItems[j][1] <= 0) {
                SaveManager.teamItems = MathUtil.removeAt(SaveManager.teamItems, j);
            }
        }
    }

    /**
     * Removes only the first row whose id matches, whatever its count.
     */
    public static void removeItemById(final int itemId) {
        for (int i = 0; i < SaveManager.teamItems.length; ++i) {
            if (SaveManager.teamItems[i][0] == itemId) {
                SaveManager.teamItems = MathUtil.removeAt(SaveManager.teamItems, i);
                break;
            }
        }
    }

    /**
     * Sums the counts of every row with this id, skipping null rows, and returns 0 when the bag is
     * null.
     */
    public static short countItem(final int itemId) {
        short total = 0;
        for (int i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; ++i) {
            if (SaveManager.teamItems[i] != null && SaveManager.teamItems[i][0] == itemId) {
                total += (short)SaveManager.teamItems[i][1];
            }
        }
        return total;
    }

    /**
     * Returns the effect message, or null when the id is not positive or none is held. The same
     * text is shown as a loading message when showMessage is true.
     */
    public static String useItem(final int itemId, final boolean showMessage) {
        if (itemId <= 0 || countItem(itemId) <= 0) {
            return null;
        }
        final short index = ItemData.indexOfShort(ItemData.itemIds, itemId);
        // Cleared when the effect cannot apply, so the item stays in the bag; the message still
        // explains why.
        boolean consumed = true;
        String message = null;
        // Kind 1 items are restorative: itemEffects[index][0] picks the effect and
        // itemEffects[index][1] is its amount.
        if (ItemData.itemKinds[index] == 1) {
            if (ItemData.itemEffects[index][0] == 1) {
                // Applies only while stats[1] is below stats[0]; otherwise the item is kept.
                if (SaveManager.player.stats[1] < SaveManager.player.stats[0]) {
                    SaveManager.player.heal(ItemData.itemEffects[index][1]);
                    message = "HP +" + ItemData.itemEffects[index][1];
                }
                else {
                    consumed = false;
                    message = "HP penuh!";
                }
            }
            else if (ItemData.itemEffects[index][0] == 2) {
                // Effect 2 passes the whole of stats[0] to heal rather than a listed amount.
                if (SaveManager.player.stats[1] < SaveManager.player.stats[0]) {
                    SaveManager.player.heal(SaveManager.player.stats[0]);
                    message = "HP terisi!";
                }
                else {
                    consumed = false;
                    message = "HP penuh!";
                }
            }
            else if (ItemData.itemEffects[index][0] == 3) {
                // Effect 3 checks stats[3] against stats[2] the same way effects 1 and 2 check
                // stats[1] against stats[0].
                if (SaveManager.player.stats[3] < SaveManager.player.stats[2]) {
                    SaveManager.player.recoverPower(ItemData.itemEffects[index][1]);
                    message = "Kekuatan fisik +" + ItemData.itemEffects[index][1];
                }
                else {
                    consumed = false;
                    message = "Kekuatan fisik penuh";
                }
            }
            else if (ItemData.itemEffects[index][0] == 4) {
                // Effect 4 always applies and is always consumed, with no limit check.
                SaveManager.player.startBuff(ItemData.itemEffects[index][1]);
                message = ItemData.itemEffects[index][1] + "Stamina penuh!";
            }
            else if (ItemData.itemEffects[index][0] == 5) {
                // Nothing in the game poisons, so the antidote has no state to clear.
                message = "解毒";
            }
        }
        else if (ItemData.itemKinds[index] == 2) {
            // Kind 2 items raise stats permanently. Effect 1 adds to stats[0] and then sets
            // stats[1] equal to it, so using +20 on 100/60 gives 120/120.
            if (ItemData.itemEffects[index][0] == 1) {
                SaveManager.player.stats[0] += ItemData.itemEffects[index][1];
                SaveManager.player.stats[1] = SaveManager.player.stats[0];
                message = "Batas HP +" + ItemData.itemEffects[index][1];
            }
            else if (ItemData.itemEffects[index][0] == 2) {
                SaveManager.player.stats[2] += ItemData.itemEffects[index][1];
                message = "Batasan fisik +" + ItemData.itemEffects[index][1];
            }
        }
        // Kinds and effects not matched above leave message null but still use up one unit.
        if (consumed) {
            removeItem(itemId, 1);
        }
        if (showMessage) {
            MessageBox.showLoading(message);
        }
        return message;
    }
}
