/*
 * Builds equipment objects from numeric equipment ids, keeps them in a growable team list and
 * answers lookups about them. create picks a concrete subclass from the id range and a weapon type
 * table, and register appends the result to the shared teamEquips array. The search methods scan
 * teamEquips and player.equipSlots. Names, descriptions and icons are read from the ItemData
 * tables by the index found in the matching id table, so each id table must line up with its name,
 * description and icon tables.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Actor extends SaveManager implements ShortProvider {

    public byte category;

    /**
     * Each instance takes its serial number from nextId when constructed; findById searches by
     * this value, while isPresent searches by equipId.
     */
    public int serialNo = nextId();

    public short equipId;

    public String label;

    public Actor(int id) {
        this.equipId = (short) id;
    }

    public final short getValue() {
        return equipId;
    }

    public abstract void save(DataOutputStream dataoutputstream)
            throws IOException;

    public abstract void load(DataInputStream datainputstream)
            throws IOException;

    public static void createAndRegister(int equipId) {
        register(create(equipId));
    }

    public static Actor create(int equipId) {
        Actor result = null;
        // Ids 1 to 100 are weapons and anything above 100 becomes a RangedItem; for example id 40
        // whose weaponTypes entry is 1 becomes an Animator, id 40 with any other type becomes a
        // Weapon, and id 150 becomes a RangedItem.
        if (equipId > 0) {
            if (equipId <= 100) {
                short idx = ItemData.indexOfShort(ItemData.weaponIds, equipId);
                if (ItemData.weaponTypes[idx] == 1) {
                    result = new Animator(equipId);
                } else {
                    result = new Weapon(equipId);
                }
            } else {
                result = new RangedItem(equipId);
            }
        } else {
            // A zero or negative id only logs and returns null; createAndRegister then passes null
            // to appendTo, which leaves teamEquips unchanged.
            System.out.println((new StringBuffer()).append("\u8981\u521B\u9020\u7684\u88C5\u5907\u7684\u7F16\u53F7\u9519\u8BEF\uFF1A").append(equipId).toString());
        }
        return result;
    }

    public static void register(Actor item) {
        teamEquips = appendTo(teamEquips, item);
    }

    /**
     * Returns a new array one slot longer with toAdd at the end, or a one-element array when
     * actors is null, so callers must keep the returned reference.
     */
    public static Actor[] appendTo(Actor actors[], Actor toAdd) {
        Actor result[] = actors;
        if (toAdd != null) {
            if (result == null) {
                result = new Actor[1];
                result[0] = toAdd;
            } else {
                Actor newArray[] = new Actor[result.length + 1];
                System.arraycopy(result, 0, newArray, 0, result.length);
                newArray[newArray.length - 1] = toAdd;
                result = newArray;
            }
        }
        return result;
    }

    public static boolean isPresent(int equipId) {
        return containsId(teamEquips, equipId)
                || containsId(player.equipSlots, equipId);
    }

    public static boolean containsId(Actor actors[], int equipId) {
        for (int i = 0; (actors != null) && (i < actors.length); i++) {
            if ((actors[i] != null) && (actors[i].equipId == equipId)) {
                return true;
            }
        }
        return false;
    }

    public static Actor findById(int serialNo) {
        // Unlike isPresent, this checks the player's slots before the team list, so a match there
        // wins.
        Actor result = findInArray(player.equipSlots, serialNo);
        if (result == null) {
            result = findInArray(teamEquips, serialNo);
        }
        return result;
    }

    public static Actor findInArray(Actor actors[], int serialNo) {
        Actor result = null;
        for (int i = 0; (actors != null) && (i < actors.length); i++) {
            if ((actors[i] != null) && (actors[i].serialNo == serialNo)) {
                result = actors[i];
                break;
            }
        }
        return result;
    }

    public static String getName(int equipId) {
        String result = "";
        // Any id up to 100, including zero and negatives, uses the weapon tables; all others use
        // the armor tables.
        if (equipId <= 100) {
            short idx = ItemData.indexOfShort(ItemData.weaponIds, equipId);
            result = ItemData.weaponNames[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.armorIds, equipId);
            result = ItemData.armorNames[idx];
        }
        return result;
    }

    public static String getDescription(int equipId) {
        String result = "";
        if (equipId <= 100) {
            short idx = ItemData.indexOfShort(ItemData.weaponIds, equipId);
            result = ItemData.weaponDescriptions[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.armorIds, equipId);
            result = ItemData.armorDescriptions[idx];
        }
        return result;
    }

    public static byte[] getIcon(int equipId) {
        byte result[] = null;
        if (equipId <= 100) {
            short idx = ItemData.indexOfShort(ItemData.weaponIds, equipId);
            result = ItemData.weaponIcons[idx];
        } else {
            short idx = ItemData.indexOfShort(ItemData.armorIds, equipId);
            result = ItemData.armorIcons[idx];
        }
        return result;
    }

    public static short[] getActiveBullets(Actor actor) {
        short[] result = null;
        // Only category 0 actors whose weaponType is not 1 are read as a Weapon; null and every
        // other actor give null.
        if ((actor != null) && (actor.category == 0)) {
            Unit unit = (Unit) actor;
            if (unit.weaponType != 1) {
                Weapon weapon = (Weapon) actor;
                result = weapon.activeBullets;
            }
        }
        return result;
    }
}
